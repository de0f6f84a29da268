package com.nornera.android.private_;

/**
 * What a map view shows: a parsed map (see MapSvgObject).
 */
public interface MapDrawable
{
}
