/*
 * Builds a tree of SVG elements from parsed nodes, passing each node's accumulated transform down
 * to its children, and finds the id of the deepest matching element under a point. Rect, polygon
 * and path nodes become SvgPathElement, and circle and ellipse become EllipseShape. Any other node
 * stays a plain element whose bounds never contain a point.
 */
package com.nornera.android.private_;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SvgElement {
	protected String id;
	
	/**
	 * Because bottom is less than top and right is less than left, the base containsPoint is
	 * always false.
	 */
	protected float top=0, left=0, bottom=-1, right=-1;
	
	protected List<SvgElement> children = new ArrayList<SvgElement>();
	
	public SvgElement(SvgNode element) {
		id = element.getAttributes().get("id");
	}
	
	public static SvgElement parseElement(SvgNode element) throws SvgException {
		return parseElement(element, new Matrix());
	}

	public static SvgElement parseElement(SvgNode element, Matrix transform) throws SvgException {
		// A copy is used, so this element's transform does not leak into the matrix its siblings
		// receive.
		Matrix t = new Matrix(transform);
		//update current transform
		if(element.getAttributes().get("transform")!=null) {
			t.preConcat(SvgPathParser.parseTransform(
							element.getAttributes().get("transform")));
		}
		
		SvgElement newElement = new SvgElement(element);
		
		if(element.getName().equals("rect") ||  
		   element.getName().equals("polygon") || 
		   element.getName().equals("path")) {
			newElement = new SvgPathElement(element, t);
		} else if(	element.getName().equals("circle") ||
					element.getName().equals("ellipse")) {
			newElement = new EllipseShape(element, t);
		}
		
		for(SvgNode child : element.getChildren()) {
			newElement.children.add(parseElement(child, t));
		}
		
		return newElement;
	}
	
	public String findIdAt(PointF point, Pattern pattern, Pattern excludePattern) {
		String foundChild = null;
		
		// An excluded id prunes the whole subtree, so neither it nor any descendant can match.
		if(id != null && excludePattern.matcher(id).matches()) {
			return foundChild;
		}
		
		for(SvgElement child : children) {
			// Once a child returns an id, the remaining children are not searched, so the earlier
			// child in document order wins.
			foundChild = foundChild==null ? child.findIdAt(point, pattern, excludePattern) : foundChild;
		}
		// The element's own id is used only when no descendant matched, which makes the deepest
		// match win.
		if(foundChild==null && id != null && pattern.matcher(id).matches() && containsPoint(point)) {
			foundChild = id;
		}
		return foundChild;
	}
	
	public void transformPoint(PointF point, Matrix transform) {
		float[] values = new float[2];
		values[0]=point.x;
		values[1]=point.y;
		transform.mapPoints(values);
		point.set(values[0], values[1]);
	}
	
	public boolean containsPoint(PointF point) {
		return left <= point.x && right >= point.x &&
				top <= point.y && bottom >= point.y;
	}
	
	@Override
	public String toString() {
		return id + " ("+left+","+top+")-("+right+","+bottom+")";
	}
}
