package com.nornera.android.location;

/**
 * A part of the location engine that is started and stopped with it.
 */
public interface LocationModule
{
    void start();

    void stop();

    /**
     * Optional hooks; a module that does not pause or refresh keeps these empty.
     */
    default void pause()
    {
    }

    default void refresh()
    {
    }
}
