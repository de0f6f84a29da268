package com.nornera.android.private_;

/**
 * Lets a caller read the content's scale without knowing the type that holds it.
 */
public interface ScaleProvider
{
    /**
     * @return the current total scale of the content
     */
    float getTotalScaled();
}
