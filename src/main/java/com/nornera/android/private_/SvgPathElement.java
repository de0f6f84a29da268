/*
 * Turns rect, polygon and path SVG elements into a list of points in transformed coordinates,
 * records their bounding box, and tests whether a point lies inside the polygon those points form.
 * Paths and rounded rects are sampled along their length, plain rects become four corners, and
 * polygons keep their listed vertices. Hit testing checks the bounding box first, then the edges,
 * then a crossing count.
 */
package com.nornera.android.private_;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SvgPathElement extends SvgElement {
	private List<PointF> points = new ArrayList<PointF>();
	
	public SvgPathElement(SvgNode element, Matrix transform) throws SvgException {
		super(element);
		if(element.getName().equals("rect")) {
			parseRect(element);
		} else if(element.getName().equals("polygon")) {
			parsePolygon(element);
		} else if(element.getName().equals("path")) {
			parsePathData(element);
		}
		
		// Points are transformed before computeBounds runs, so both the bounds and the hit test
		// work in the final coordinate space.
		for(PointF point : points) {
			transformPoint(point, transform);
		}
		
		computeBounds(element);
	}
	
	private PointF subtract(PointF p0, PointF p1) {	
		return new PointF(p0.x - p1.x, p0.y - p1.y);
	}
	
	private List<PointF> samplePath(Path p) {
		List<PointF> points = new ArrayList<PointF>();
		final float SAMPLE_SIZE = 300f;
		PathMeasure measure = new PathMeasure(p, false);
		// Splits the path into 300 equal steps, giving up to 301 points; a length of 150 gives a
		// step of 0.5. A zero-length path gives a step of 0 and no points, which also keeps the
		// loop from running forever.
		float step = measure.getLength() / SAMPLE_SIZE;
		if(step > 0) {
			for(float i=0;i<=measure.getLength();i+=step) {
		    	float[] vec = new float[]{0f, 0f};
		    	measure.getPosTan(i, vec, null);
		    	PointF point = new PointF(vec[0], vec[1]);
				points.add(point);
			}
		}
		return points;
	}
	
	private boolean isOnSegment(PointF start, PointF end, PointF point) {
		// The point is on the segment when the cross product shows it is collinear within 1e-8 and
		// it lies inside the segment's axis-aligned box.
		return 	Math.abs(cross(subtract(point, start), subtract(end, start))) < 0.00000001 &&
				point.x >= Math.min(start.x, end.x) && point.x <= Math.max(start.x, end.x) &&
				point.y >= Math.min(start.y, end.y) && point.y <= Math.max(start.y, end.y);
	}
    
	private double cross(PointF start, PointF JP) {
		// This is the z part of the 2D cross product: its sign tells which side of the first
		// vector the second one lies on.
		return  ((double)start.x*(double)JP.y) -
				((double)start.y*(double)JP.x);
	}
	
	private void computeBounds(SvgNode element) {
		// The bounds start inverted so the first point sets them; with no points they stay
		// inverted and containsPoint is always false.
		top=Float.MAX_VALUE;
		left=Float.MAX_VALUE;
		bottom=-Float.MAX_VALUE;
		right=-Float.MAX_VALUE;
		for(PointF point : points) {
			left=Math.min(point.x, left);
			top=Math.min(point.y, top);
			right=Math.max(point.x, right);
			bottom=Math.max(point.y, bottom);
		}
	}
	
	private void parsePathData(SvgNode element) {
		points = samplePath(SvgPathParser.parsePath(element.getAttributes().get("d")));
	}
	
	private void parsePolygon(SvgNode element) throws SvgException {
		String pointsAttr = element.getAttributes().get("points");
		// Commas and spaces both separate values, so "1,2 3,4" gives the points (1,2) and (3,4);
		// an odd count throws.
		StringTokenizer tokens = new StringTokenizer(pointsAttr, ", ", false);
		while(tokens.hasMoreTokens()) {
			String x = tokens.nextToken();
			if(tokens.hasMoreTokens()) {
				String y = tokens.nextToken();
				points.add(new PointF(Float.parseFloat(x), Float.parseFloat(y)));
			} else {
				throw new SvgException("a polygon should have an even number of coordinates");
			}
		}
	}
	
	private void parseRect(SvgNode element) throws SvgException {
		validateRect(element);
		
		float x = Float.parseFloat(element.getAttributes().get("x"));
		float y = Float.parseFloat(element.getAttributes().get("y"));
		float width = Float.parseFloat(element.getAttributes().get("width"));
		float height = Float.parseFloat(element.getAttributes().get("height"));
		
		if(element.getAttributes().get("rx")!=null || element.getAttributes().get("ry")!=null) {
			//this is a rounded rect
			
			float rx, ry; 
			// When only one radius is given, it is used for both; rx="5" alone gives rx = ry = 5.
			if(element.getAttributes().get("rx")==null) {
				rx = Float.parseFloat(element.getAttributes().get("ry"));
			} else {
				rx = Float.parseFloat(element.getAttributes().get("rx"));
			}
			if(element.getAttributes().get("ry")==null) {
				ry = Float.parseFloat(element.getAttributes().get("rx"));
			} else {
				ry = Float.parseFloat(element.getAttributes().get("ry"));
			}
			
			StringBuilder d = new StringBuilder("");
			// Builds path data that runs clockwise from the top edge with four corner arcs, then
			// samples it like any other path.
			d.append("M ").append((x+rx)+" ").append((y)+" ").//start on the top side after the top left corner
			  append("L ").append((x+width-rx)+" ").append((y)+" ").//line along the top side
	          append("A ").append(rx+" ").append(ry+" ").append("0 0 1 ").//arc around the top right corner
	          				append((x+width)+" ").append((y+ry)+" ");//ends on the right side
			d.append("L ").append((x+width)+" ").append((y+height-ry)+" ").//line along the right side
			  append("A ").append(rx+" ").append(ry+" ").append("0 0 1 ").//arc around the bottom right corner
			  				append((x+width-rx)+" ").append((y+height)+" ");//ends on the bottom side
			d.append("L ").append((x+rx)+" ").append((y+height)+" ").//line along the bottom side
			  append("A ").append(rx+" ").append(ry+" ").append("0 0 1 ").//arc around the bottom left corner
	          				append(x+" ").append((height+y-ry)+" ");//ends on the left side

			d.append("L ").append(x+" ").append((y+ry)+" ").//line along the left side
			  append("A ").append(rx+" ").append(ry+" ").append("0 0 1 ").//arc around the top left corner
	          				append((rx+x)+" ").append((y)+" ");//ends at the start point
			
			points = samplePath(SvgPathParser.parsePath(d.toString()));
		} else {
			// Corners are added in order around the rectangle, so consecutive points form its four
			// edges.
			points.add(new PointF(x, y));
			points.add(new PointF(x+width, y));
			points.add(new PointF(x+width, y+height));
			points.add(new PointF(x, y+height));
		}
	}
	
	private void validateRect(SvgNode element) {
		if(element.getAttributes().get("x")==null) {
			throw new SvgException("a rect element should have a 'x' parameter");
		}
		if(element.getAttributes().get("y")==null) {
			throw new SvgException("a rect element should have a 'y' parameter");
		}
		if(element.getAttributes().get("width")==null) {
			throw new SvgException("a rect element should have a 'width' parameter");
		}
		if(element.getAttributes().get("height")==null) {
			throw new SvgException("a rect element should have a 'height' parameter");
		}
	}
	
	@Override
	public boolean containsPoint(PointF point) {
		if(super.containsPoint(point)) {//bounding box check
			boolean contained = false;
			
			// j trails i, so each pair (j, i) is one edge, and the first pass tests the closing
			// edge from the last point back to the first.
			int j = points.size()-1;
			for(int i=0;i<points.size();i++) {
				// A point lying exactly on an edge counts as inside.
				if(isOnSegment(points.get(j), points.get(i), point)) {
					return true;
				}
				// Counts edges that cross the horizontal line through the point on one side of it;
				// each crossing flips the result. Testing > on one end and <= on the other counts
				// a vertex lying exactly at point.y only once.
				if (points.get(i).y>point.y && points.get(j).y<=point.y) {
					if(cross(subtract(points.get(i), points.get(j)), subtract(point, points.get(j))) < 0) {
						contained = !contained;
					}
				} else if(points.get(j).y>point.y && points.get(i).y<=point.y) {
					if(cross(subtract(points.get(j), points.get(i)), subtract(point, points.get(i))) < 0) {
			    		contained = !contained;
			    	}
				}
				j=i;
			}
			return contained;
		}
		return false;
	}
}
