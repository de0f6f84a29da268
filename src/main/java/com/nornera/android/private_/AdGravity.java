/*
 * Maps textual ad positions such as "bottom-right" to Android Gravity flag combinations, so a
 * layout can place an ad from a string setting. Unknown names give null, or a default chosen by
 * the caller.
 */
package com.nornera.android.private_;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;

public enum AdGravity
{

    /**
     * Each constant ORs one vertical and one horizontal flag, except CENTER, which uses
     * Gravity.CENTER for both axes.
     */
    TOP_LEFT(Gravity.LEFT | Gravity.TOP), TOP_CENTER(Gravity.CENTER_HORIZONTAL | Gravity.TOP), TOP_RIGHT(
            Gravity.RIGHT | Gravity.TOP), CENTER(Gravity.CENTER), BOTTOM_LEFT(
            Gravity.LEFT | Gravity.BOTTOM), BOTTOM_CENTER(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM), BOTTOM_RIGHT(
            Gravity.RIGHT | Gravity.BOTTOM);

    private final int gravity;

    AdGravity(int gravity)
    {
        this.gravity = gravity;
    }

    @Nullable
    public static AdGravity fromPosition(String position)
    {
        // Matching is exact and case-sensitive, so "Top-Left" returns null. A null position throws
        // NullPointerException, because a String switch calls hashCode.
        switch (position)
        {
            case "top-left":
                return TOP_LEFT;

            case "top-center":
                return TOP_CENTER;

            case "top-right":
                return TOP_RIGHT;

            case "center":
                return CENTER;

            case "bottom-left":
                return BOTTOM_LEFT;

            case "bottom-center":
                return BOTTOM_CENTER;

            case "bottom-right":
                return BOTTOM_RIGHT;

            default:
                return null;
        }
    }

    @NonNull
    public static AdGravity fromPositionOrDefault(String position, AdGravity defaultValue)
    {
        // Example: "middle" is not listed, so fromPosition gives null and defaultValue is returned
        // as passed.
        AdGravity adGravity = fromPosition(position);

        if (null != adGravity)
        {
            return adGravity;
        }

        return defaultValue;
    }

    public int getGravity()
    {
        return this.gravity;
    }
}
