/*
 * Turns SVG attribute strings into Android graphics objects: a transform list into one Matrix,
 * path data into a Path, and number lists into float arrays, which SvgPictureBuilder also uses for
 * polygon points. Both string readers first split the text with a regular expression and then walk
 * the pieces, so spacing and commas between values are loose. parse runs the whole load, size and
 * draw sequence of SvgPictureBuilder and wraps the resulting drawable in an SvgDocument.
 */
package com.nornera.android.private_;

import android.graphics.Matrix;
import android.graphics.Path;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

/**
 * Reads the SVG attribute languages the maps use: transform lists and path data.
 */
public final class SvgPathParser
{
    /**
     * Captures a function name and its raw argument text: "rotate(45, 10, 20)" gives "rotate" and
     * "45, 10, 20"; separators between functions are skipped by find.
     */
    private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
    /**
     * A token is a single command letter or a number with optional sign, fraction and exponent, so
     * "M10-5" splits into "M", "10", "-5", and "1.5.5" into "1.5" and ".5".
     */
    private static final Pattern PATH_TOKEN = Pattern.compile("[A-Za-z]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    /**
     * Options of {@link #parse(InputSource, ParseOptions)}; the defaults are the only ones used.
     */
    public static class ParseOptions
    {
    }

    public static SvgDocument parse(InputSource source, ParseOptions options) throws SvgException, IOException
    {
        // The options are not read; the source must carry a byte stream, which is parsed, sized
        // from its width and height, and recorded into a Picture.
        return new SvgDocument(new SvgPictureBuilder().load(source.getByteStream()).setup().build());
    }

    /**
     * @param transform an SVG transform list, e.g. "translate(10 20) rotate(45)"
     */
    public static Matrix parseTransform(String transform)
    {
        // Starts as identity, so an empty string or one with no function yields the identity
        // matrix.
        Matrix result = new Matrix();
        Matcher matcher = TRANSFORM.matcher(transform);
        while (matcher.find())
        {
            float[] v = numbers(matcher.group(2));
            Matrix m = new Matrix();
            String name = matcher.group(1);
            if (name.equals("matrix") && v.length == 6)
            {
                // SVG lists matrix(a b c d e f) column by column while setValues takes rows, so
                // the values are reordered into [a c e; b d f; 0 0 1].
                m.setValues(new float[]{v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1});
            }
            else if (name.equals("translate") && v.length > 0)
            {
                // A missing y translation is 0, and a missing y scale copies x: scale(2) doubles
                // both axes.
                m.setTranslate(v[0], v.length > 1 ? v[1] : 0);
            }
            else if (name.equals("scale") && v.length > 0)
            {
                m.setScale(v[0], v.length > 1 ? v[1] : v[0]);
            }
            else if (name.equals("rotate") && v.length > 0)
            {
                // The pivot is used only when both centre values are given: rotate(90 5 5) turns
                // about (5, 5), otherwise the turn is about the origin.
                m.setRotate(v[0], v.length > 2 ? v[1] : 0, v.length > 2 ? v[2] : 0);
            }
            else if (name.equals("skewX") && v.length > 0)
            {
                // Skew angles are in degrees and become the tangent factor Matrix expects:
                // skewX(45) gives a factor of 1.
                m.setSkew((float) Math.tan(Math.toRadians(v[0])), 0);
            }
            else if (name.equals("skewY") && v.length > 0)
            {
                m.setSkew(0, (float) Math.tan(Math.toRadians(v[0])));
            }
            else
            {
                // Unknown names and too few values, such as matrix with five numbers, both end up
                // here.
                throw new SvgException("Invalid transform " + matcher.group());
            }
            // preConcat makes later functions act on points first, as SVG orders them:
            // "translate(10 0) scale(2)" maps (1, 0) to (12, 0).
            result.preConcat(m);
        }
        return result;
    }

    /**
     * @param d SVG path data, absolute or relative: M L H V C S Q T A Z
     */
    public static Path parsePath(String d)
    {
        // Splitting into tokens first lets numbers run together without separators, as the path
        // grammar allows.
        List<String> tokens = new ArrayList<String>();
        Matcher matcher = PATH_TOKEN.matcher(d);
        while (matcher.find())
        {
            tokens.add(matcher.group());
        }
        Path path = new Path();
        // The current point, the start of the current subpath for Z, and the last control point
        // that S and T reflect.
        float x = 0, y = 0, startX = 0, startY = 0, controlX = 0, controlY = 0;
        // command stays in force when numbers repeat without a new letter; previous is the
        // upper-case command last drawn, which decides whether reflection applies.
        char command = 'M', previous = ' ';
        int i = 0;
        while (i < tokens.size())
        {
            if (Character.isLetter(tokens.get(i).charAt(0)))
            {
                command = tokens.get(i++).charAt(0);
            }
            else if (command == 'M' || command == 'm')
            {
                // Pairs that follow a moveto are linetos
                command = command == 'M' ? 'L' : 'l';
            }
            // Relative commands add the current point to every coordinate through dx and dy;
            // absolute ones add zero.
            boolean relative = Character.isLowerCase(command);
            float dx = relative ? x : 0, dy = relative ? y : 0;
            char upper = Character.toUpperCase(command);
            // Z consumes no numbers and moves the pen back to the subpath start, so a following
            // relative command counts from there.
            if (upper == 'Z')
            {
                path.close();
                x = startX;
                y = startY;
                previous = upper;
                continue;
            }
            // Numbers consumed per repetition: 7 for A, 6 for C, 4 for S and Q, 1 for H and V, and
            // 2 for M, L, T and any other letter.
            int count = upper == 'A' ? 7 : upper == 'C' ? 6 : upper == 'S' || upper == 'Q' ? 4 : upper == 'H' || upper == 'V' ? 1 : 2;
            // A truncated argument list such as "L 10" is rejected here instead of reading past
            // the last token.
            if (i + count > tokens.size())
            {
                throw new SvgException("Invalid path data " + d);
            }
            float[] v = new float[count];
            for (int k = 0; k < count; k++)
            {
                v[k] = Float.parseFloat(tokens.get(i++));
            }
            // The reflected control point of S and T
            boolean smooth = (upper == 'S' && (previous == 'C' || previous == 'S'))
                    || (upper == 'T' && (previous == 'Q' || previous == 'T'));
            // Reflection mirrors the last control point through the current point: current (10,
            // 10) and control (5, 8) give (15, 12); without a matching previous curve the current
            // point itself is used.
            float reflectedX = smooth ? 2 * x - controlX : x, reflectedY = smooth ? 2 * y - controlY : y;
            switch (upper)
            {
                case 'M':
                    // M also records the subpath start that Z returns to.
                    x = startX = v[0] + dx;
                    y = startY = v[1] + dy;
                    path.moveTo(x, y);
                    break;
                case 'L':
                    x = v[0] + dx;
                    y = v[1] + dy;
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = v[0] + dx;
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = v[0] + dy;
                    path.lineTo(x, y);
                    break;
                case 'C':
                    // The second control point is kept so that a following S can reflect it.
                    controlX = v[2] + dx;
                    controlY = v[3] + dy;
                    path.cubicTo(v[0] + dx, v[1] + dy, controlX, controlY, x = v[4] + dx, y = v[5] + dy);
                    break;
                case 'S':
                    controlX = v[0] + dx;
                    controlY = v[1] + dy;
                    path.cubicTo(reflectedX, reflectedY, controlX, controlY, x = v[2] + dx, y = v[3] + dy);
                    break;
                case 'Q':
                    controlX = v[0] + dx;
                    controlY = v[1] + dy;
                    path.quadTo(controlX, controlY, x = v[2] + dx, y = v[3] + dy);
                    break;
                case 'T':
                    // T stores its implied control point so that a chain of T segments keeps
                    // reflecting.
                    controlX = reflectedX;
                    controlY = reflectedY;
                    path.quadTo(controlX, controlY, x = v[0] + dx, y = v[1] + dy);
                    break;
                case 'A':
                    // Flags count as set for any non-zero number; the end point is passed already
                    // made absolute.
                    arcTo(path, x, y, v[0], v[1], v[2], v[3] != 0, v[4] != 0, v[5] + dx, v[6] + dy);
                    x = v[5] + dx;
                    y = v[6] + dy;
                    break;
                default:
                    throw new SvgException("Invalid path command " + command);
            }
            previous = upper;
        }
        return path;
    }

    /**
     * Appends an elliptical arc as line segments, finding its centre as SVG 1.1 appendix F.6.5 says.
     */
    private static void arcTo(Path path, float x0, float y0, float rx, float ry, float angle,
                              boolean largeArc, boolean sweep, float x, float y)
    {
        // An arc whose end equals its start draws nothing.
        if (x0 == x && y0 == y)
        {
            return;
        }
        // A zero radius turns the arc into a straight line to the end point.
        if (rx == 0 || ry == 0)
        {
            path.lineTo(x, y);
            return;
        }
        double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
        double halfX = (x0 - x) / 2.0, halfY = (y0 - y) / 2.0;
        // The half-chord is rotated by minus the ellipse angle, giving (x1, y1) in the ellipse's
        // own axes.
        double x1 = cos * halfX + sin * halfY, y1 = -sin * halfX + cos * halfY;
        double a = Math.abs(rx), b = Math.abs(ry);
        // Above 1 the radii cannot reach both ends, so they grow just enough: rx = ry = 1 from (0,
        // 0) to (4, 0) gives lambda 4 and radii of 2.
        double lambda = x1 * x1 / (a * a) + y1 * y1 / (b * b);
        if (lambda > 1)
        {
            a *= Math.sqrt(lambda);
            b *= Math.sqrt(lambda);
        }
        double num = a * a * b * b - a * a * y1 * y1 - b * b * x1 * x1;
        // The sign picks one of the two possible centres from the flags; max(0, ...) keeps a tiny
        // negative left by rounding, after radii were scaled up, from becoming NaN.
        double coef = (largeArc == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / (a * a * y1 * y1 + b * b * x1 * x1)));
        double cx1 = coef * a * y1 / b, cy1 = -coef * b * x1 / a;
        // The centre is rotated back by the ellipse angle and moved to the chord midpoint.
        double cx = cos * cx1 - sin * cy1 + (x0 + x) / 2.0, cy = sin * cx1 + cos * cy1 + (y0 + y) / 2.0;
        double start = Math.atan2((y1 - cy1) / b, (x1 - cx1) / a);
        double delta = Math.atan2((-y1 - cy1) / b, (-x1 - cx1) / a) - start;
        // delta is forced positive for sweep and negative otherwise by adding or subtracting one
        // full turn.
        if (sweep && delta < 0)
        {
            delta += 2 * Math.PI;
        }
        else if (!sweep && delta > 0)
        {
            delta -= 2 * Math.PI;
        }
        // One line segment per at most 11.25 degrees of arc, so a half ellipse becomes 16 segments
        // and even a tiny arc gets one.
        int segments = (int) Math.ceil(Math.abs(delta) / (Math.PI / 16));
        for (int k = 1; k <= segments; k++)
        {
            double t = start + delta * k / segments;
            double ex = a * Math.cos(t), ey = b * Math.sin(t);
            // Each point is rotated by the ellipse angle and shifted by the centre; the last one,
            // k = segments, falls on the end point up to rounding.
            path.lineTo((float) (cx + cos * ex - sin * ey), (float) (cy + sin * ex + cos * ey));
        }
    }

    static float[] numbers(String list)
    {
        // Values may be separated by any mix of whitespace and commas: " 1, 2 3" gives [1, 2, 3].
        String[] parts = list.trim().split("[\\s,]+");
        // Splitting a blank string yields one empty part, which is read as no numbers rather than
        // a parse error.
        if (parts.length == 1 && parts[0].isEmpty())
        {
            return new float[0];
        }
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            values[i] = Float.parseFloat(parts[i]);
        }
        return values;
    }
}
