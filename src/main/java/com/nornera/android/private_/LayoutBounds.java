/*
 * Keeps an ad's size and its default, resized and expanded rectangles, each in pixels and, through
 * DisplayUtils.convertToDp, in dp. Each setter writes the pixel value and then refreshes its dp
 * twin, so each pair stays in step. The dp fields have no setters of their own. Getters return the
 * live mutable objects, so a caller that changes one skips that conversion. copy() builds a
 * separate instance by replaying the setters.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.nornera.android.models.Size;

public class LayoutBounds
{

    @NonNull
    private final Context context;
    @NonNull
    private final Size size;
    @NonNull
    private final Size maxSize;
    @NonNull
    private final Rect defaultRect;
    @NonNull
    private final Rect defaultRectDp;
    @NonNull
    private final Rect resizedRect;
    @NonNull
    private final Rect resizedRectDp;
    @NonNull
    private final Rect expandedRect;
    @NonNull
    private final Rect expandedRectDp;

    public LayoutBounds(Context context)
    {
        // The application context is kept, so this object does not hold an Activity. equals also
        // compares this context.
        this.context = context.getApplicationContext();
        // Every field starts as an empty Size or Rect and is mutated in place, never replaced.
        // That is why each field can be final and @NonNull.
        this.size = new Size();
        this.maxSize = new Size();
        this.defaultRect = new Rect();
        this.defaultRectDp = new Rect();
        this.resizedRect = new Rect();
        this.resizedRectDp = new Rect();
        this.expandedRect = new Rect();
        this.expandedRectDp = new Rect();
    }

    /**
     * Return the size of current ad unit.
     *
     * @return size
     */
    @NonNull
    public Size getSize()
    {
        return size;
    }

    /**
     * Method to update the ad unit size setting
     *
     * @param width  the int value to define ad unit's width
     * @param height the int value to define ad unit's height
     */
    public void setSize(int width, int height)
    {
        // maxSize is filled by DisplayUtils.convertToDp from size on every call, so it follows
        // each size change.
        this.size.setSize(width, height);
        DisplayUtils.convertToDp(context, this.size, this.maxSize);
    }

    /**
     * ad unit default rect
     *
     * @param rect to define the ad unit's default rect
     */
    public void setDefaultRect(Rect rect)
    {
        // Rect.set copies the coordinates, so later changes to the argument do not affect this
        // object.
        defaultRect.set(rect);
        DisplayUtils.convertToDp(context, defaultRect, defaultRectDp);
    }

    /**
     * Get ads unit maxSize
     *
     * @return maxSize
     */
    @NonNull
    public Size getMaxSize()
    {
        return maxSize;
    }

    public void setResizedRect(Rect rect)
    {
        resizedRect.set(rect);
        DisplayUtils.convertToDp(context, resizedRect, resizedRectDp);
    }

    @NonNull
    public Rect getDefaultRect()
    {
        return defaultRect;
    }

    public void setExpandedRect(Rect expandedRect)
    {
        this.expandedRect.set(expandedRect);
        DisplayUtils.convertToDp(context, this.expandedRect, this.expandedRectDp);
    }

    @NonNull
    public Rect getDefaultRectDp()
    {
        return defaultRectDp;
    }

    @NonNull
    public Rect getResizedRect()
    {
        return resizedRect;
    }

    @NonNull
    public Rect getResizedRectDp()
    {
        return resizedRectDp;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        LayoutBounds layoutBounds = (LayoutBounds) o;

        // Compares every stored field, including the dp forms, in the same order that hashCode
        // combines them.
        if (!context.equals(layoutBounds.context))
        {
            return false;
        }
        if (!size.equals(layoutBounds.size))
        {
            return false;
        }
        if (!maxSize.equals(layoutBounds.maxSize))
        {
            return false;
        }
        if (!defaultRect.equals(layoutBounds.defaultRect))
        {
            return false;
        }
        if (!defaultRectDp.equals(layoutBounds.defaultRectDp))
        {
            return false;
        }
        if (!resizedRect.equals(layoutBounds.resizedRect))
        {
            return false;
        }
        if (!resizedRectDp.equals(layoutBounds.resizedRectDp))
        {
            return false;
        }
        if (!expandedRect.equals(layoutBounds.expandedRect))
        {
            return false;
        }
        return expandedRectDp.equals(layoutBounds.expandedRectDp);

    }

    @NonNull
    public Rect getExpandedRect()
    {
        return expandedRect;
    }

    @NonNull
    public Rect getExpandedRectDp()
    {
        return expandedRectDp;
    }

    @Override
    public int hashCode()
    {
        // Combines the same nine fields that equals checks, using the 31 multiplier, so equal
        // objects get equal hashes.
        int result = context.hashCode();
        result = 31 * result + size.hashCode();
        result = 31 * result + maxSize.hashCode();
        result = 31 * result + defaultRect.hashCode();
        result = 31 * result + defaultRectDp.hashCode();
        result = 31 * result + resizedRect.hashCode();
        result = 31 * result + resizedRectDp.hashCode();
        result = 31 * result + expandedRect.hashCode();
        result = 31 * result + expandedRectDp.hashCode();
        return result;
    }

    /**
     * The dp fields are not copied directly; each setter recomputes them from the pixel values.
     * The (int) casts drop any fraction of the size, for example 320.7 becomes 320.
     */
    public LayoutBounds copy()
    {
        LayoutBounds layoutBounds = new LayoutBounds(context);
        layoutBounds.setSize((int) getSize().width, (int) getSize().height);
        layoutBounds.setDefaultRect(getDefaultRect());
        layoutBounds.setExpandedRect(getExpandedRect());
        layoutBounds.setResizedRect(getResizedRect());
        return layoutBounds;
    }
}
