/*
 * Builds the BaseResponseHandler that performs an HttpRequest; the handler here drives
 * HttpURLConnection. performRequest marks the handler RUNNING unless it is already canceled. It
 * then reports cancellation, answers from the disk cache, or sends over the network. It returns an
 * HttpResponse whose exception field carries any failure, instead of throwing. The state field and
 * the connection are guarded by the handler's own monitor, which cancel shares, so a cancel from
 * another thread can change the state and disconnect the live connection.
 */
package com.nornera.android.private_;

import com.nornera.android.resources.exception.ErrorDispatcher;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Creates the handlers that perform requests.
 */
public final class BaseResponseHandlerFactory
{
    /**
     * Used for both connecting and reading, so neither the connect nor a single read waits longer
     * than 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private BaseResponseHandlerFactory()
    {
    }

    public static BaseResponseHandler createResponseHandler(HttpRequest request, ErrorDispatcher errorHandler)
    {
        return new UrlConnectionHandler(request, errorHandler);
    }

    /**
     * Performs the request over HttpURLConnection. A config that caches is answered from DiskCache
     * when it holds the key, and a successful response is stored there.
     */
    private static class UrlConnectionHandler extends BaseResponseHandler
    {
        /**
         * Set in send once the connection is opened, and read by cancel under the same lock.
         */
        private HttpURLConnection connection;

        UrlConnectionHandler(HttpRequest request, ErrorDispatcher errorHandler)
        {
            super(request, errorHandler);
        }

        @Override
        public HttpResponse performRequest()
        {
            String url = request.getUrl();
            HttpResponse response = new HttpResponse(url);
            RequestConfig config = request.getConfig();
            try
            {
                synchronized (this)
                {
                    if (!isCanceled())
                    {
                        state = RequestState.RUNNING;
                    }
                }
                // The disk read happens outside the lock, so cancellation is checked again right
                // after it.
                byte[] cached = config.shouldCache()
                        ? DiskCache.getInstance(request.getContext()).get(request.getCacheKey()) : null;
                if (isCanceled())
                {
                    response.setException(new NetworkException("Request canceled", url));
                }
                else if (cached != null)
                {
                    // A cached body is served as a 200 with no content type set.
                    response.setStatus(200, "OK");
                    response.setBody(cached);
                }
                else
                {
                    send(response);
                }
            }
            catch (Throwable t)
            {
                // Exceptions from the cache, the connection or the stream reads become the
                // response's error instead of propagating.
                response.setException(createErrorFromException(url, t));
            }
            finally
            {
                synchronized (this)
                {
                    // Once the handler is canceled, state is left as cancel set it and is not
                    // overwritten with FINISHED.
                    if (!isCanceled())
                    {
                        state = RequestState.FINISHED;
                    }
                }
            }
            return response;
        }

        private void send(HttpResponse response) throws Exception
        {
            logRequest();
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            synchronized (this)
            {
                this.connection = connection;
            }
            try
            {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestMethod(request.getMethod());
                for (Map.Entry<String, String> header : request.getHeaders().entrySet())
                {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (request.getBody() != null)
                {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream())
                    {
                        out.write(request.getBody());
                    }
                }
                int status = connection.getResponseCode();
                response.setStatus(status, connection.getResponseMessage());
                response.setContentType(connection.getContentType());
                // Statuses of 400 and above carry their body on the error stream, which may be
                // null; a null stream becomes an empty body.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                response.setBody(in == null ? new byte[0] : StreamUtils.readFully(in));
            }
            finally
            {
                connection.disconnect();
            }

            // Any status outside 200 to 299, such as 304 or 404, is turned into an error, so only
            // 2xx bodies reach the content-type check and the cache.
            if (response.getStatusCode() < 200 || response.getStatusCode() >= 300)
            {
                response.setException(createError(response.getUrl(), response));
            }
            else
            {
                checkContentType(response);
                // isSuccessful also requires that no exception is set on the response, so a body
                // is cached only if none was set after the status check.
                if (response.isSuccessful() && request.getConfig().shouldCache())
                {
                    DiskCache.getInstance(request.getContext()).put(request.getCacheKey(),
                            response.getBody());
                }
            }
        }

        /**
         * Also drops the connection, so a blocked read ends at once.
         */
        @Override
        public synchronized void cancel()
        {
            super.cancel();
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
