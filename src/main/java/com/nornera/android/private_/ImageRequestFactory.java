package com.nornera.android.private_;

import android.content.Context;
import android.graphics.Bitmap;

import com.nornera.android.core.communication.Communicator;
import com.nornera.android.core.communication.Request;
import com.nornera.android.core.communication.ResponseParser;
import com.nornera.android.resources.exception.NorneRaException;

import org.json.JSONObject;

/**
 * Builds the requests for images and remote config files.
 */
public final class ImageRequestFactory
{
    /**
     * Static factory only; never instantiated.
     */
    private ImageRequestFactory()
    {
    }

    /**
     * Fetches a config file synchronously, on the calling thread.
     */
    public static JSONObject requestConfig(final Context context, final AbstractConfig config) throws NorneRaException
    {
        // Blocks the calling thread until the response arrives, and casts the parsed result to a
        // JSON object.
        return (JSONObject) Communicator.executeSync(new JsonRequestTask(null)
        {
            @Override
            public HttpRequest createRequest() throws Throwable
            {
                return new HttpRequest(context, config.getCommunicationConfig());
            }
        });
    }

    /**
     * Loads an image in the background. The bytes are disk-cached under the URL; cacheKey names the
     * scaled bitmap, which the caller keeps itself.
     */
    public static Request createRequest(final Context context, final String url, String cacheKey,
                                        ResultListener<Bitmap> callback)
    {
        // The request is sent in the background, and the result or error goes to the callback. The
        // returned Request wraps the pending call.
        return Request.get(Communicator.sendRequest(new TypedRequestTask<Bitmap>()
        {
            @Override
            public HttpRequest createRequest() throws Throwable
            {
                // Only the URL is requested here. Scaling the bitmap is left to the caller.
                return new HttpRequest(context, RequestConfig.of(url));
            }

            @Override
            public Bitmap parseResponse(byte[] bytes) throws Throwable
            {
                // The response bytes are decoded into a Bitmap before the callback receives them.
                return ResponseParser.BITMAP_PARSER.parse(bytes);
            }
        }, callback));
    }
}
