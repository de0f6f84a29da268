/*
 * Draws a retail floor map from an SVG object in three layers: a base picture, a highlight picture
 * for the tapped store, and rotated store name labels shown only when zoomed in far enough. setMap
 * stores the map, first writes any hall or store fill colours set earlier onto the SVG nodes, then
 * renders the base picture and asks for a layout sized to the SVG. A tap goes through selectAt,
 * which finds the SVG element under the point, matches it to a Store by SVG id and map id,
 * recolours that element and renders it alone as the highlight layer. The zoom value held in scale
 * decides whether labels are drawn and whether labels that are too small are skipped or truncated.
 */
package com.nornera.android.resources.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;
import android.view.View;

import com.nornera.android.models.RetailMap;
import com.nornera.android.models.Store;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.private_.MapGeometry;
import com.nornera.android.private_.MapInteractionListener;
import com.nornera.android.private_.MapDrawable;
import com.nornera.android.private_.ColorUtils;
import com.nornera.android.private_.SvgNode;
import com.nornera.android.private_.CommonUtils;

import java.util.Iterator;
import java.util.List;

public class MapImageView extends View implements MapGeometry,
                                                  MapInteractionListener,
                                                  MapViewControls
{

    /**
     * Zoom factor set only by setZoom; it starts at 0, so no labels are drawn until a zoom above
     * 0.55 is set.
     */
    private float scale;
    private final Paint textPaint;

    private RetailMap retailMap;
    private MapSvgObject svgMap;
    private PictureDrawable baseDrawable;
    private PictureDrawable highlightDrawable;
    private Store selectedStore;
    /**
     * The element whose fill selectAt overwrote, with its earlier fill in the next field, so
     * clearSelection can put that fill back.
     */
    private SvgNode selectedElement;
    private String selectedElementFill;

    /**
     * Hex fill used for the next selection; a change does not recolour a store that is already
     * highlighted.
     */
    private String highlightColor = "#E59933";
    /**
     * Hall and store colours stay null until their setters run; setMap applies only those that are
     * non-null.
     */
    private String hallColor;
    private String storesColor;

    /**
     * Stores of every map; each lookup keeps only those whose retail map id equals the current
     * map's id.
     */
    private List<Store> stores;

    private final Matrix matrix = new Matrix();

    public MapImageView(Context context)
    {
        super(context);

        this.textPaint = new Paint();
        this.textPaint.setColor(Color.DKGRAY);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setAntiAlias(true);
    }

    /**
     * Limits and density are computed once per draw, and only when the first store on the current
     * map is found, so maps with no matching stores skip the matrix work.
     */
    private void drawStoreLabels(Canvas canvas)
    {
        if (stores != null && retailMap != null)
        {
            float[] limits = null;
            float density = 1;

            for (Store store : stores)
            {
                // Stores without a name or map id are skipped, which also keeps the equals call
                // below from running on a null id.
                if (CommonUtils.isEmpty(store.getName())) continue;
                if (CommonUtils.isEmpty(store.getRetailMapId())) continue;

                if (store.getRetailMapId().equals(retailMap.getId()))
                {
                    if (limits == null)
                    {
                        limits = getParentLimits();
                        density = getContext().getResources().getDisplayMetrics().density;
                    }

                    // limits holds {left, top, right, bottom} in this view's coordinates, as built
                    // by getParentLimits.
                    if (isStoreVisible(store, limits[0], limits[1], limits[2], limits[3]))
                    {
                        drawStoreLabel(canvas, store, density);
                    }
                }
            }
        }
    }

    /**
     * Starts at the store's text-rect height capped at 48 and shrinks the text to fit with 20%
     * width and 10% height padding. For example, a 200x30 rect with text measuring 300x22 at size
     * 30 gives padding 40 and 3; 300+40 is over 200, so fittedSize = 30*160/300 = 16 and
     * fittedSizeY = 30*27/22 ≈ 36.8, and the smaller value, 16, is used.
     */
    private void drawStoreLabel(final Canvas canvas,
                                final Store store,
                                final float density)
    {

        String text = store.getName();
        Rect textRect = new Rect();

        // Set the text size

        float textSize = Math.min(store.getTextRectHeight(), 48);

        this.textPaint.setTextSize(textSize);
        this.textPaint.getTextBounds(text, 0, text.length(), textRect);

        // Check if the text fits in its bounding box; shrink or truncate if not

        final float xPadding = store.getTextRectWidth() * .2f;
        final float yPadding = store.getTextRectHeight() * .1f;

        if (!textFits(textRect, store.getTextRectWidth(), store.getTextRectHeight(), xPadding, yPadding))
        {
            float width = textRect.right - textRect.left;
            float height = textRect.bottom - textRect.top;

            float fittedSize = this.textPaint.getTextSize() * (store.getTextRectWidth() - xPadding) / width;
            float fittedSizeY = this.textPaint.getTextSize() * (store.getTextRectHeight() - yPadding) / height;

            fittedSize = Math.min(fittedSize, fittedSizeY);

            // Below the minimum size the label is skipped unless zoomed in,
            // in which case it is drawn at the minimum size and truncated

            if (fittedSize < 16)
            {
                // Only when zoomed past 1.1 is an undersized label drawn at all.
                if (this.scale < 1.1f) return;

                textSize = 16;
                this.textPaint.setTextSize(textSize);
                this.textPaint.getTextBounds(text, 0, text.length(), textRect);

                width = textRect.right - textRect.left;
                height = textRect.bottom - textRect.top;

                // Estimates how many characters fit by proportion. For example, 20 characters
                // measuring 200 wide at size 16 in a 100-wide rect give 10, capped by the height
                // estimate and by the text length.
                int chars = (int)(text.length() * store.getTextRectWidth() / width);
                int charsY = (int)(text.length() * store.getTextRectHeight() / height);

                chars = Math.min(chars, charsY);
                chars = Math.min(text.length(), chars);
                // Removes two characters to leave room for the ellipsis, and never goes below 0,
                // so substring always gets a valid end.
                chars = Math.max(chars, 2)-2;

                text = text.substring(0, chars) + "…";
            }
            else
            {
                this.textPaint.setTextSize(fittedSize);
            }
        }

        // Apply rotation and draw

        canvas.save();

        // The text is measured again with its final size and content, so the vertical centring
        // matches what is actually drawn.
        this.textPaint.getTextBounds(text, 0, text.length(), textRect);

        float textHeight = textRect.bottom - textRect.top;

        // Converts the stored angle from radians to degrees and rotates around the label anchor.
        // Paint.Align.CENTER centres the text horizontally, and the half-height offset below moves
        // the baseline so the text sits roughly centred vertically.
        canvas.rotate((float) (store.getTextRectAngle() * 180 / Math.PI),
                      store.getTextRectX(),
                      store.getTextRectY());

        canvas.drawText(text,
                        store.getTextRectX(),
                        store.getTextRectY() + textHeight / 2,
                        this.textPaint);

        canvas.restore();
    }

    private void loadBaseDrawable(final boolean drawAll)
    {
        // drawAll is passed straight to the SVG renderer. Whatever was drawn before is shown again
        // only after invalidate. Colours may be set before any map is.
        if (this.svgMap == null) return;
        this.baseDrawable = this.svgMap.render(drawAll);
        invalidate();
    }

    /**
     * Measured text plus padding must fit inside the rect on both axes; a value exactly equal to
     * the limit counts as fitting.
     */
    private boolean textFits(final Rect rect, final float storeWidth, final float storeHeight,
                             final float xPadding, final float yPadding)
    {
        return (rect.right - rect.left + xPadding <= storeWidth) &&
               (rect.bottom - rect.top + yPadding <= storeHeight);
    }

    /**
     * Tests only the label's anchor point, with strict bounds, so an anchor lying exactly on an
     * edge counts as not visible.
     */
    private boolean isStoreVisible(final Store store,
                                   final float x,
                                   final float y,
                                   final float x2,
                                   final float y2)
    {
        float posX = store.getTextRectX();
        float posY = store.getTextRectY();

        return (posX > x && posX < x2 &&
                posY > y && posY < y2);
    }

    /**
     * Tapping empty space, or tapping while no stores or map are set, clears the selection.
     * Tapping the element already selected returns without re-rendering. Tapping an element that
     * belongs to no store still clears the old highlight.
     */
    private void selectAt(final PointF coords)
    {
        final SvgNode element = this.svgMap == null ? null : this.svgMap.getElementAt(coords);

        if (element == null ||
            stores == null ||
            retailMap == null)
        {
            clearSelection();
        }
        else
        {
            final String elementName = element.getId();

            if (this.selectedStore != null &&
                this.selectedStore.getRetailMapId().equals(retailMap.getId()) &&
                this.selectedStore.getSvgId().equals(elementName))
            {
                return;
            }

            Store selected = null;

            for (Store store : stores)
            {
                if (elementName.equals(store.getSvgId()) &&
                    retailMap.getId().equals(store.getRetailMapId()))
                {
                    selected = store;
                    break;
                }
            }

            // The previous element gets its fill back before a new element is recoloured and its
            // fill saved.
            resetSelection();

            if (selected == null) return;

            this.selectedStore = selected;

            // The fill is changed on the element itself before only that element is rendered into
            // the highlight layer; clearSelection gives the element its own fill back.
            this.selectedElement = element;
            this.selectedElementFill = element.getAttributes().get("fill");
            element.setAttribute("fill", this.highlightColor);
            highlightDrawable = this.svgMap.renderElement(element.getId());
        }

        invalidate();
    }

    /**
     * Only writes node attributes; callers re-render through loadBaseDrawable so the change shows.
     */
    private void applyStoresColor()
    {
        if (this.svgMap == null) return;

        for (SvgNode svgElement : this.svgMap.getStores())
        {
            svgElement.setAttribute("fill", this.storesColor);
        }
    }

    private void applyHallColor()
    {
        if (this.svgMap == null) return;

        this.svgMap.getHall().setAttribute("fill", this.hallColor);
    }

    /**
     * Maps the parent's bounds, widened by 100 px on each side, through the inverse of this view's
     * own transform. The result is the visible region in map coordinates, returned as {x1, y1, x2,
     * y2}.
     */
    @SuppressLint("NewApi")
    private float[] getParentLimits()
    {
        final Matrix matrix = new Matrix(getMatrix());

        matrix.invert(matrix);

        final View parent = (View) getParent();
        final float[] limit1 = new float[]{-100, -100};
        final float[] limit2 = new float[]{parent.getWidth() + 100,
                                           parent.getHeight() + 100};

        matrix.mapPoints(limit1);
        matrix.mapPoints(limit2);

        return new float[] {limit1[0], limit1[1], limit2[0], limit2[1]};
    }

    private void clearSelection()
    {
        this.selectedStore = null;
        this.highlightDrawable = null;
        if (this.selectedElement != null)
        {
            this.selectedElement.setAttribute("fill", this.selectedElementFill);
            this.selectedElement = null;
        }
    }

    public void onTap(PointF coords)
    {
        selectAt(coords);
    }

    /**
     * Colours are written onto the SVG before rendering so the base picture already shows them.
     * requestLayout is needed because onMeasure takes its size from the SVG.
     */
    public void setMap(RetailMap retailMap, MapSvgObject svgMap)
    {
        this.retailMap = retailMap;
        this.svgMap = svgMap;
        if (storesColor != null)
        {
            applyStoresColor();
        }
        if (hallColor != null)
        {
            applyHallColor();
        }
        // Renders again when a colour was applied; otherwise the SVG's own drawing is used.
        loadBaseDrawable(hallColor != null || storesColor != null);

        requestLayout();
    }

    @Override
    public boolean isZoomable()
    {
        return true;
    }

    /**
     * Stores the scale and rebuilds the scale matrix only when the value changes; it returns false
     * in every case.
     */
    @Override
    public boolean setZoom(final float scale)
    {
        if (this.scale != scale)
        {
            this.scale = scale;
            this.matrix.reset();
            this.matrix.setScale(this.scale, this.scale);
        }

        return false;
    }

    /**
     * Uses the SVG's name lookup instead of selectAt's element lookup and returns the first store
     * on the current map with that SVG id, without touching the selection.
     */
    public Store findStoreAt(final PointF coords)
    {
        if (this.svgMap != null && stores != null)
        {
            String id = this.svgMap.findNameAt(coords);
            if (id != null)
            {
                for (Store store : stores)
                {
                    if (retailMap.getId().equals(store.getRetailMapId()) &&
                        id.equals(store.getSvgId()))
                    {
                        return store;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public boolean isPannable()
    {
        return true;
    }

    @Override
    public boolean isRotatable()
    {
        return true;
    }

    public void resetSelection()
    {
        clearSelection();
    }

    /**
     * Dropping svgMap makes the real-dimension getters return 0 and hasRealDimens return false.
     */
    public void clearMap()
    {
        this.svgMap = null;
        this.baseDrawable = null;
        invalidate();
    }

    @Override
    public boolean hasRealDimens()
    {
        return this.svgMap != null && getRealWidth() > 0 && getRealHeight() > 0;
    }

    @Override
    public boolean limitsMinScale()
    {
        return true;
    }

    @Override
    public boolean isScalable()
    {
        return true;
    }

    public MapDrawable getMapDrawable()
    {
        return this.svgMap;
    }

    @Override
    public float getRealHeight()
    {
        return this.svgMap != null ? this.svgMap.getFloorHeight() : 0;
    }

    @Override
    public float getRealWidth()
    {
        return this.svgMap != null ? this.svgMap.getFloorWidth() : 0;
    }

    @Override
    public float getRealX()
    {
        return this.svgMap != null ? this.svgMap.getFloorX() : 0;
    }

    @Override
    public float getRealY()
    {
        return this.svgMap != null ? this.svgMap.getFloorY() : 0;
    }

    public float getScale()
    {
        return this.scale;
    }

    @Override
    public float getXOffset()
    {
        return 0;
    }

    @Override
    public float getXOnMap()
    {
        return 0;
    }

    @Override
    public float getYOffset()
    {
        return 0;
    }

    @Override
    public float getYOnMap()
    {
        return 0;
    }

    /**
     * The highlight is drawn over the base picture and the labels over both. The highlight is
     * drawn only while the selected store belongs to the current map.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (this.baseDrawable != null)
        {
            canvas.drawPicture(this.baseDrawable.getPicture());
        }

        if (this.highlightDrawable != null && this.selectedStore != null &&
            this.selectedStore.getRetailMapId().equals(retailMap.getId()))
        {
            canvas.drawPicture(this.highlightDrawable.getPicture());
        }

        if (scale > 0.55f)
        {
            drawStoreLabels(canvas);
        }
    }

    /**
     * When a map is set, the measure specs are ignored and the view takes the SVG's width and
     * height, truncated to whole pixels.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (this.svgMap != null)
        {
            setMeasuredDimension((int)this.svgMap.getWidth(),
                                 (int)this.svgMap.getHeight());
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Does nothing if the hex value is unchanged, which avoids a full SVG re-render; otherwise it
     * recolours the hall and renders everything again.
     */
    public void setHallColor(final int color)
    {
        String hex = ColorUtils.toHex(color);

        if (!hex.equals(this.hallColor))
        {
            this.hallColor = hex;
            applyHallColor();
            loadBaseDrawable(true);

        }
    }

    public void setHighlightColor(final int color)
    {
        this.highlightColor = ColorUtils.toHex(color);
    }

    public void setStores(List<Store> stores)
    {
        this.stores = stores;
    }

    public void setStoresColor(final int color)
    {
        String hex = ColorUtils.toHex(color);

        if (!hex.equals(this.storesColor))
        {
            this.storesColor = hex;
            applyStoresColor();
            loadBaseDrawable(true);
        }
    }

    /**
     * Changes the label colour from the next draw on; this method does not call invalidate.
     */
    public void setTextColor(final int color)
    {
        this.textPaint.setColor(color);
    }
}
