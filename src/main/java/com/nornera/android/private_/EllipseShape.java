/*
 * Builds an ellipse from an SVG circle or ellipse node and stores its transformed bounding box as
 * the element's bounds. It keeps the inverse transform so points are tested in the shape's own
 * coordinates.
 */
package com.nornera.android.private_;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Map;

/**
 * A circle or ellipse of the map, for hit-testing.
 */
public class EllipseShape extends SvgElement
{
    private final float cx, cy, rx, ry;
    private final Matrix inverse = new Matrix();

    public EllipseShape(SvgNode element, Matrix transform)
    {
        super(element);
        Map<String, String> attrs = element.getAttributes();
        cx = number(attrs.get("cx"));
        cy = number(attrs.get("cy"));
        // A circle uses r for both radii, and an absent attribute counts as 0.
        rx = number(attrs.get(element.getName().equals("circle") ? "r" : "rx"));
        ry = number(attrs.get(element.getName().equals("circle") ? "r" : "ry"));
        RectF bounds = new RectF(cx - rx, cy - ry, cx + rx, cy + ry);
        transform.mapRect(bounds);
        left = bounds.left;
        top = bounds.top;
        right = bounds.right;
        bottom = bounds.bottom;
        transform.invert(inverse);
    }

    private static float number(String value)
    {
        return value == null ? 0 : Float.parseFloat(value);
    }

    @Override
    public boolean containsPoint(PointF point)
    {
        // A zero radius would divide by zero below, so such a shape contains no point.
        if (!super.containsPoint(point) || rx <= 0 || ry <= 0)
        {
            return false;
        }
        float[] local = {point.x, point.y};
        inverse.mapPoints(local);
        float dx = (local[0] - cx) / rx;
        float dy = (local[1] - cy) / ry;
        // Example: with cx=0, cy=0, rx=10 and ry=5, the point (6, 3) gives 0.36 + 0.36 = 0.72,
        // which is inside.
        return dx * dx + dy * dy <= 1;
    }
}
