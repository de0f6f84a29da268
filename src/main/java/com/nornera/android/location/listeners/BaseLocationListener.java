package com.nornera.android.location.listeners;

/**
 * The common type of every listener that a location request can be registered with.
 */
public interface BaseLocationListener
{
}
