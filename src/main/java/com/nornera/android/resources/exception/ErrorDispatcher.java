/*
 * Turns the "errors" array of a JSON response into a NorneRaException. Each error string is passed
 * to the registered handlers whose context code matches it. The first NorneRaException a handler
 * throws gets the whole response attached as extras and is returned. If no handler throws, a
 * generic exception built from the first entry is returned. A response with no "errors" key or an
 * empty array gives null.
 */
package com.nornera.android.resources.exception;

import android.util.Log;

import com.nornera.android.private_.LogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorDispatcher
{

    private static final String TAG = ErrorDispatcher.class.getSimpleName();

    private final List<ErrorHandler> handlers;

    {
        handlers = new ArrayList<>();
    }

    public NorneRaException extractResponseError(JSONObject responseData) throws JSONException
    {
        if (responseData.has("errors")) {
            JSONArray errors = responseData.getJSONArray("errors");
            if (LogConfig.isDebugEnabled()) Log.d(TAG, "Response errors: " + errors);
            if (errors.length() > 0) {
                try {
                    for (int i = 0; i < errors.length(); i++) {
                        // The loop stops at the first NorneRaException thrown, so later entries
                        // are never dispatched.
                        dispatch(errors.getString(i));
                    }
                    // Fallback
                    return new NorneRaException(
                            "Request error: " + errors.getString(0));
                } catch (NorneRaException error) {
                    error.setExtras(responseData);
                    return error;
                }
            }
        }
        return null;
    }

    public void addHandler(ErrorHandler errorHandler)
    {
        handlers.add(errorHandler);
    }

    public void dispatch(String errorCode) throws NorneRaException
    {
        // Text after the first '#' is dropped and the context is the first dot-separated token,
        // e.g. "auth.expired#42" gives "auth.expired" and context "auth". A code that is empty or
        // only dots makes nextToken throw NoSuchElementException, which is not caught here.
        String errorCodeFull = errorCode.split("#", 2)[0];
        StringTokenizer tokenizer = new StringTokenizer(errorCodeFull, ".");
        String contextCode = tokenizer.nextToken();
        for (ErrorHandler handler : handlers) {
            if (handler.shouldHandler(contextCode)) {
                // Matching handlers run in the order they were added, until one throws.
                handler.handle(errorCodeFull);
            }
        }
    }

}
