package com.nornera.android.private_;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an SVG document into a tree of {@link SvgElement2}: elements and attributes only, text is
 * skipped.
 */
public final class SvgParser
{
    public static SvgElement2 parse(InputStream in) throws XmlPullParserException, IOException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        SvgElement2 root = null;
        Deque<SvgElement2> open = new ArrayDeque<SvgElement2>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                SvgElement2 element = new SvgElement2(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++)
                {
                    element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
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
        if (root == null)
        {
            throw new XmlPullParserException("The SVG document is empty");
        }
        return root;
    }
}
