/*
 * Renders an SVG into a PictureDrawable through three calls that must come in order: load parses
 * the stream into an SvgNode tree, setup reads the root's width and height, and build records the
 * tree into a Picture of that size. Drawing walks the tree recursively, and each element copies
 * its parent's fill and stroke paints and multiplies its opacity, so group attributes reach
 * descendants without touching siblings. A canvas save and restore around every element scopes
 * transforms the same way. Parse and drawing failures reach the caller as IOException.
 */
package com.nornera.android.private_;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Draws an SVG document into a Picture: g, rect, circle, ellipse, line, polyline, polygon and path,
 * with fill, stroke, stroke-width, opacity, fill-opacity and transform (inherited as SVG says).
 * Text and other elements are skipped.
 */
public class SvgPictureBuilder
{
    /**
     * Set by load; setup and build read it, so they need load to have run first.
     */
    private SvgNode document;
    /**
     * Picture size in whole pixels, rounded up by setup.
     */
    private int width;
    private int height;

    public SvgPictureBuilder load(InputStream svg) throws IOException
    {
        try
        {
            document = SvgParser.parse(svg);
        }
        catch (XmlPullParserException e)
        {
            throw new IOException("The SVG could not be parsed", e);
        }
        return this;
    }

    /**
     * Reads the picture size from the document's width and height.
     */
    public SvgPictureBuilder setup() throws IOException
    {
        // "100.5px" loses its unit and rounds up to 101; a missing attribute reads as 0 and is
        // rejected below.
        width = (int) Math.ceil(length(document.getAttributes(), "width"));
        height = (int) Math.ceil(length(document.getAttributes(), "height"));
        if (width <= 0 || height <= 0)
        {
            throw new IOException("The SVG has no width or height");
        }
        return this;
    }

    public PictureDrawable build() throws IOException
    {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        // Root defaults as SVG has them: fill black, stroke transparent at width 1.
        fill.setColor(Color.BLACK);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.TRANSPARENT);
        stroke.setStrokeWidth(1);
        try
        {
            // Bad numbers or colours raise runtime exceptions such as NumberFormatException,
            // rewrapped here; finally still ends the recording.
            draw(canvas, document, fill, stroke, 1f);
        }
        catch (RuntimeException e)
        {
            throw new IOException("The SVG could not be drawn", e);
        }
        finally
        {
            picture.endRecording();
        }
        return new PictureDrawable(picture);
    }

    private void draw(Canvas canvas, SvgNode element, Paint parentFill, Paint parentStroke, float parentOpacity)
    {
        Map<String, String> attrs = element.getAttributes();
        Paint fill = new Paint(parentFill);
        Paint stroke = new Paint(parentStroke);
        // Opacity multiplies down the tree: a group at 0.5 holding a shape at 0.5 paints at 0.25.
        float opacity = parentOpacity * (attrs.containsKey("opacity") ? length(attrs, "opacity") : 1f);
        if (attrs.containsKey("fill"))
        {
            fill.setColor(color(attrs.get("fill")));
        }
        if (attrs.containsKey("stroke"))
        {
            stroke.setColor(color(attrs.get("stroke")));
        }
        if (attrs.containsKey("stroke-width"))
        {
            stroke.setStrokeWidth(length(attrs, "stroke-width"));
        }
        // fill-opacity is not passed to children; it only scales this element's own fill.
        float fillOpacity = attrs.containsKey("fill-opacity") ? length(attrs, "fill-opacity") : 1f;

        // The transform is applied after save, so the restore at the end removes it before
        // siblings draw.
        canvas.save();
        if (attrs.containsKey("transform"))
        {
            canvas.concat(SvgPathParser.parseTransform(attrs.get("transform")));
        }
        // shape returns null for containers and unsupported elements, and only svg and g recurse,
        // so children of any other element are not drawn.
        Path path = shape(element.getName(), attrs);
        if (path != null)
        {
            // Fill is painted before stroke so the outline lies on top.
            paint(canvas, path, fill, opacity * fillOpacity);
            paint(canvas, path, stroke, opacity);
        }
        else if (element.getName().equals("svg") || element.getName().equals("g"))
        {
            for (SvgNode child : element.getChildren())
            {
                draw(canvas, child, fill, stroke, opacity);
            }
        }
        canvas.restore();
    }

    private static void paint(Canvas canvas, Path path, Paint paint, float opacity)
    {
        // A transparent colour, as "none" gives, or zero opacity skips the draw.
        if (Color.alpha(paint.getColor()) != 0 && opacity > 0)
        {
            Paint drawn = paint;
            if (opacity < 1)
            {
                // The paint is copied before lowering its alpha so the caller's paint keeps its
                // value; alpha 255 at opacity 0.4 becomes 102.
                drawn = new Paint(paint);
                drawn.setAlpha((int) (paint.getAlpha() * opacity));
            }
            canvas.drawPath(path, drawn);
        }
    }

    private static Path shape(String name, Map<String, String> attrs)
    {
        Path path = new Path();
        switch (name)
        {
            case "rect":
                // Width and height are added to x and y to get the right and bottom edges.
                RectF rect = new RectF(length(attrs, "x"), length(attrs, "y"),
                        length(attrs, "x") + length(attrs, "width"), length(attrs, "y") + length(attrs, "height"));
                // A missing corner radius takes the other one; with neither, both are 0 and the
                // corners are square.
                float rx = length(attrs, attrs.containsKey("rx") ? "rx" : "ry");
                float ry = length(attrs, attrs.containsKey("ry") ? "ry" : "rx");
                path.addRoundRect(rect, rx, ry, Path.Direction.CW);
                return path;
            case "circle":
                path.addCircle(length(attrs, "cx"), length(attrs, "cy"), length(attrs, "r"), Path.Direction.CW);
                return path;
            case "ellipse":
                path.addOval(new RectF(length(attrs, "cx") - length(attrs, "rx"), length(attrs, "cy") - length(attrs, "ry"),
                        length(attrs, "cx") + length(attrs, "rx"), length(attrs, "cy") + length(attrs, "ry")), Path.Direction.CW);
                return path;
            case "line":
                path.moveTo(length(attrs, "x1"), length(attrs, "y1"));
                path.lineTo(length(attrs, "x2"), length(attrs, "y2"));
                return path;
            case "polyline":
            case "polygon":
                float[] points = SvgPathParser.numbers(attrs.containsKey("points") ? attrs.get("points") : "");
                // Points are read in pairs; an odd trailing number is ignored, and fewer than two
                // numbers leave the path empty.
                for (int i = 0; i + 1 < points.length; i += 2)
                {
                    if (i == 0)
                    {
                        path.moveTo(points[i], points[i + 1]);
                    }
                    else
                    {
                        path.lineTo(points[i], points[i + 1]);
                    }
                }
                if (name.equals("polygon"))
                {
                    path.close();
                }
                return path;
            case "path":
                // A path without d returns null and so draws nothing.
                return attrs.containsKey("d") ? SvgPathParser.parsePath(attrs.get("d")) : null;
            default:
                return null;
        }
    }

    /**
     * "none" is transparent; "#rgb" is widened; anything else as Color.parseColor reads it
     * (#rrggbb, #aarrggbb, names).
     */
    private static int color(String value)
    {
        value = value.trim();
        if (value.equals("none"))
        {
            return Color.TRANSPARENT;
        }
        // Each digit of #rgb is doubled, so "#f80" becomes "#ff8800", which parseColor accepts.
        if (value.length() == 4 && value.charAt(0) == '#')
        {
            value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2)
                    + value.charAt(3) + value.charAt(3);
        }
        return Color.parseColor(value);
    }

    /**
     * A number attribute, 0 when absent; a unit such as "px" is dropped.
     */
    private static float length(Map<String, String> attrs, String key)
    {
        String value = attrs.get(key);
        // Trailing letters and percent signs are stripped, so "12px" reads 12 and "50%" reads 50,
        // not 0.5.
        return value == null ? 0 : Float.parseFloat(value.trim().replaceAll("[a-zA-Z%]+$", ""));
    }
}
