package com.nornera.android.resources.exception;

/**
 * Turns server error codes of one context (the part before the first '.') into exceptions.
 */
public interface ErrorHandler
{
    /**
     * Receives only the part of the code before the first '.'; handle then gets the whole code.
     */
    boolean shouldHandler(String contextCode);

    void handle(String fullCode) throws NorneRaException;
}
