/*
 * Turns an XML stream into an SvgNode tree with a pull parser: each start tag becomes a node
 * carrying its attributes, attached under the element still open above it, and each end tag closes
 * that element. Only start and end tags are acted on, so text, comments and processing
 * instructions leave nothing in the tree.
 */
package com.nornera.android.private_;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an SVG document into a tree of {@link SvgNode}: elements and attributes only, text is
 * skipped.
 */
public final class SvgParser
{
    public static SvgNode parse(InputStream in) throws XmlPullParserException, IOException
    {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the pull parser detect the encoding from the stream itself.
        parser.setInput(in, null);
        SvgNode root = null;
        // Elements whose end tag has not been seen yet, innermost on top; the top is the parent of
        // the next start tag.
        Deque<SvgNode> open = new ArrayDeque<SvgNode>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                SvgNode element = new SvgNode(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++)
                {
                    element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                // An empty stack means this is the outermost element, which becomes the returned
                // root.
                if (open.isEmpty())
                {
                    root = element;
                }
                else
                {
                    open.peek().addChild(element);
                }
                open.push(element);
            }
            else if (event == XmlPullParser.END_TAG)
            {
                open.pop();
            }
        }
        // Reached when the stream held no start tag at all.
        if (root == null)
        {
            throw new XmlPullParserException("The SVG document is empty");
        }
        return root;
    }
}
