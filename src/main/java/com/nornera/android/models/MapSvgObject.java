/*
 * Loads an SVG map, finds its floor group, and provides sizes, rendering and hit testing on it.
 * The constructor parses the stream into an SvgNode tree, finds the child matching floorPattern,
 * checks the required attributes, builds a locator from the floor group and renders the whole
 * document once. Width, height and floor offsets are read lazily from attributes and cached in
 * float fields, where 0 means "not read yet". Store and hall lookups, by name or by point, all go
 * through the floor group.
 */
package com.nornera.android.models;

import android.graphics.PointF;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;

import com.nornera.android.exception.MapInvalidImageException;
import com.nornera.android.private_.LogConfig;
import com.nornera.android.private_.MapDrawable;
import com.nornera.android.private_.SvgElement;
import com.nornera.android.private_.SvgNode;
import com.nornera.android.private_.SvgException;
import com.nornera.android.private_.SvgParser;
import com.nornera.android.private_.SvgPictureBuilder;
import com.nornera.android.private_.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class MapSvgObject
        implements MapDrawable
{

    private SvgNode mapDocument;
    private SvgNode floorDocument;
    private SvgElement locator;
    private PictureDrawable svgDrawable;
    private float width;
    private float height;
    private float floorWidth;
    private float floorHeight;
    private float floorX;

    public MapSvgObject()
    {

    }

    /**
     * Wraps the bytes in a stream and delegates, so both constructors share one parsing path.
     */
    public MapSvgObject(byte[] svg)
            throws MapInvalidImageException
    {
        this(StreamUtils.toInputStream(svg));
    }

    /**
     * Usual constructor... specifies the SVG to be rendered.
     *
     * @param imageAsStream the SVG representation
     */
    public MapSvgObject(InputStream imageAsStream)
            throws MapInvalidImageException
    {
        super();

        // Parser and I/O errors are wrapped in MapInvalidImageException. The ones
        // validateAttributes throws pass through unchanged.
        try
        {
            floorWidth = 0;
            floorHeight = 0;
            this.mapDocument =
                    SvgParser.parse(imageAsStream);
            this.floorDocument = mapDocument.findChild(floorPattern);
            // Must run before parseElement, which needs the floor node to be non-null.
            validateAttributes();
            this.locator = SvgElement.parseElement(floorDocument);
            // Forces the first render so that a drawable is cached before any caller asks for one.
            render(true);
        }
        catch (XmlPullParserException | IOException e)
        {
            throw new MapInvalidImageException("The InputStream could not be parsed into a MapSvgObject", e);
        }
    }

    /**
     * Requires width and height on the root, and m_x, m_y, m_w and m_h on the floor group. The
     * lazy getters later read exactly these attributes.
     */
    private void validateAttributes()
            throws MapInvalidImageException
    {
        if (this.floorDocument == null)
        {
            throw new MapInvalidImageException("The image does not have the floor attribute");
        }
        if (!this.mapDocument.getAttributes().containsKey("width"))
        {
            throw new MapInvalidImageException("The image does not have the width attribute");
        }
        if (!this.mapDocument.getAttributes().containsKey("height"))
        {
            throw new MapInvalidImageException("The image does not have the height attribute");
        }

        if (!this.floorDocument.getAttributes().containsKey("m_x"))
        {
            throw new MapInvalidImageException("The image does not have the floor translation X attribute");
        }
        if (!this.floorDocument.getAttributes().containsKey("m_y"))
        {
            throw new MapInvalidImageException("The image does not have the floor translation Y attribute");
        }
        if (!this.floorDocument.getAttributes().containsKey("m_w"))
        {
            throw new MapInvalidImageException("The image does not have the floor width attribute");
        }
        if (!this.floorDocument.getAttributes().containsKey("m_h"))
        {
            throw new MapInvalidImageException("The image does not have the floor height attribute");
        }

    }

    public float getWidth() {
        // Cached after the first read, so a real width of 0 is read again on every call. For a
        // value such as "1024px", the suffix is cut and 1024.0 is stored.
        if (this.width == 0 && this.mapDocument.getAttributes().containsKey("width")) {
            String width = this.mapDocument.getAttributes().get("width");
            // Drops the two-character unit suffix
            this.width = Float.valueOf(width.substring(0, width.length()-2));
        }
        return width;
    }

    public float getHeight() {
        if (this.height == 0 && this.mapDocument.getAttributes().containsKey("height")) {
            String height = this.mapDocument.getAttributes().get("height");
            // Uses the same trimming as getWidth, so "768px" gives 768.0.
            this.height = Float.valueOf(height.substring(0, height.length()-2));
        }
        return height;
    }

    /**
     * With render true, a new drawable is always built; with false, the cached one is reused if
     * present. On an I/O error the message is logged and the previous drawable, possibly null, is
     * returned.
     */
    public PictureDrawable render(boolean render) {

        if (render || svgDrawable == null) {
            try {
                svgDrawable = new SvgPictureBuilder().load(this.mapDocument.getContent()).setup().build();
                return svgDrawable;

            } catch (IOException e) {
                if (LogConfig.isErrorLoggingEnabled())
                {
                    Log.e("MapSvgObjectManager", "Error to generate SVG image: " + e.getMessage());
                }
            }
        }

        return svgDrawable;
    }

    /**
     * Builds a separate drawable for just the named element. Any parse or I/O failure prints a
     * stack trace and returns null.
     */
    public PictureDrawable renderElement(String name)
    {
        try
        {
            return new SvgPictureBuilder().load(this.mapDocument.getElementSvg(name)).setup().build();
        }
        catch (SvgException | IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the floor group again when it is null, then reads m_w as a plain number with no unit
     * trimming, unlike getWidth.
     */
    public float getFloorWidth() {
        if (this.floorWidth == 0) {
            if (floorDocument == null) {
                floorDocument = mapDocument.findChild(floorPattern);
            }
            if ((floorDocument != null) && (floorDocument.getAttributes().containsKey("m_w"))) {
                this.floorWidth = Float.valueOf(floorDocument.getAttributes().get("m_w"));
            }
        }
        return this.floorWidth;
    }

    public float getFloorHeight() {
        if (this.floorHeight == 0) {
            if (floorDocument == null) {
                floorDocument = mapDocument.findChild(floorPattern);
            }
            if ((floorDocument != null) && (floorDocument.getAttributes().containsKey("m_h"))) {
                this.floorHeight = Float.valueOf(floorDocument.getAttributes().get("m_h"));
            }
        }
        return this.floorHeight;
    }

    /**
     * Works like getFloorWidth but reads m_x. getFloorY follows the same pattern with m_y.
     */
    public float getFloorX() {
        if (this.floorX == 0) {
            if (floorDocument == null) {
                floorDocument = mapDocument.findChild(floorPattern);
            }
            if ((floorDocument != null) && (floorDocument.getAttributes().containsKey("m_x"))) {
                this.floorX = Float.valueOf(floorDocument.getAttributes().get("m_x"));
            }
        }
        return this.floorX;
    }

    public float getFloorY() {
        if (this.floorY == 0) {
            if (floorDocument == null) {
                floorDocument = mapDocument.findChild(floorPattern);
            }
            if ((floorDocument != null) && (floorDocument.getAttributes().containsKey("m_y"))) {
                this.floorY = Float.valueOf(floorDocument.getAttributes().get("m_y"));
            }
        }
        return this.floorY;
    }

    /**
     * Cached offset read from m_y, where 0 means not read yet.
     */
    private float floorY;
    public SvgNode getElement(String name) {
        return this.floorDocument.getChild(name);
    }

    public SvgNode getMapDocument() {
        return mapDocument;
    }

    /**
     * The floor group id is "floor", a dot and one or more digits, as in floor.3. Store ids are
     * "store" followed by anything, and the hall id is "hall".
     */
    private static final Pattern floorPattern = Pattern.compile("floor\\.\\d+");
    private static final Pattern storePattern = Pattern.compile("store.*");
    private static final Pattern hallPattern = Pattern.compile("hall");

    /**
     * Passes the point test to the locator built from the floor group, limited to ids matching the
     * store and hall patterns.
     */
    public String findNameAt(PointF coordinate) {
        return locator.findIdAt(coordinate, MapSvgObject.storePattern, MapSvgObject.hallPattern);
    }

    /**
     * Looks up the id found at the point and returns its node in the floor group.
     */
    public SvgNode getElementAt(PointF coordinate) {
        return getElement(findNameAt(coordinate));
    }

    /**
     * Returns the children of the floor group's "stores" child.
     */
    public List<SvgNode> getStores () {

        return this.floorDocument.getChild("stores").getChildren();
    }

    public SvgNode getHall() {
        return getElement("hall");
    }
}
