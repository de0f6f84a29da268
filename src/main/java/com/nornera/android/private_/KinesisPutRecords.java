/*
 * Sends a list of strings to a Kinesis stream in one PutRecords call. putRecords first checks that
 * there are 1 to 500 records. It then hands Communicator.executeSync an anonymous RequestTask.
 * That task's createRequest builds the regional endpoint URL and the JSON body, then signs them
 * into headers. The response body is discarded. encodeRecords, buildRequestBody, getEndpointUrl
 * and buildSignedHeaders are the steps of createRequest, called in that order.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.nornera.android.log.LogTagUtils;
import com.nornera.android.core.communication.Communicator;
import com.nornera.android.resources.exception.NorneRaException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class KinesisPutRecords
{
    private static final String logTag = LogTagUtils.getTag(KinesisPutRecords.class);

    /**
     * Each record becomes one JSON object with the same partition key and its UTF-8 bytes in
     * Base64. The objects are joined by commas with no trailing comma. For example, "hi" encodes
     * to "aGk=", and three records give three objects and two commas.
     */
    private static String encodeRecords(List<String> records, String partitionKey)
            throws UnsupportedEncodingException
    {
        String dataField = "{\"PartitionKey\":\"%s\",\"Data\":\"%s\"}";
        int numRecords = records.size();
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < numRecords; i++)
        {
            // NO_WRAP keeps the Base64 text on one line, so no line break ends up inside the JSON
            // string value.
            String encodedString = Base64.encodeToString(records.get(i).getBytes("UTF-8"), Base64.NO_WRAP);
            buffer.append(String.format(dataField, partitionKey, encodedString));
            if (i == numRecords - 1)
            {
                continue;
            }
            else
            {
                buffer.append(",");
            }
        }

        return buffer.toString();

    }

    public static void putRecords(final Context context, final String streamName, final String partitionKey,
                                  final List<String> records, final String region, final String accessKey,
                                  final String secretKey) throws NorneRaException
    {
        // Both size checks run before the task is created, so a list that is too large or empty
        // never reaches the network.
        if (records.size() > 500)
        {
            throw new InvalidRecordsException("Kinesis 'PutRecords' method only accepts 500 records, but " +
                    records.size() + " records were given.");
        }
        if (records.size() == 0)
        {
            throw new InvalidRecordsException("Kinesis 'PutRecords' required at least one record, but no records were given.");
        }

        Communicator.executeSync(new RequestTask()
        {
            @Override
            public HttpRequest createRequest() throws Throwable
            {
                // The URL is built first because the signer needs it. The body must be final
                // before signing, because its hash is part of the signature.
                URL url = getEndpointUrl(region);
                String body = buildRequestBody(streamName, partitionKey, records);
                HashMap<String, String> headers = buildSignedHeaders(url, body, region, accessKey, secretKey);
                HttpRequest request = new HttpRequest(context, RequestConfig.forUrl(url.toString()));
                // The headers set here include the Authorization value computed over this exact
                // body, so changing the body after this point would leave the signature stale.
                request.setHeaders(headers);
                request.setBody(body);
                return request;
            }

            // The response body is not used
            public Void parseBody(byte[] bytes) throws Throwable
            {
                return null;
            }

            @Override
            public Object parseResponse(byte[] bytes) throws Throwable
            {
                return parseBody(bytes);
            }
        });
    }

    /**
     * The encoding failure is logged and then rethrown, so createRequest fails instead of sending
     * a body without records.
     */
    private static String buildRequestBody(String streamName, String partitionKey, List<String> records)
            throws UnsupportedEncodingException
    {
        String encodedRecords = null;
        try
        {
            encodedRecords = encodeRecords(records, partitionKey);
        }
        catch (UnsupportedEncodingException e)
        {
            if (LogConfig.isLoggingEnabled())
            {
                Log.w(logTag, "UTF-8 encoding is not supported.", e);
            }
            throw e;
        }
        return String.format(
                "{\"StreamName\":\"%s\",\"Records\":[%s]}", streamName, encodedRecords);
    }

    /**
     * The region is placed between the fixed kinesis host prefix and domain. A region that makes
     * the URL unparsable surfaces as an unchecked RuntimeException.
     */
    private static URL getEndpointUrl(String region)
    {
        // Construct the endpoint url based on the region.
        URL url;
        try
        {
            String endpointUrl = "https://kinesis." + region + ".amazonaws.com/";
            url = new URL(endpointUrl);
        }
        catch (MalformedURLException e)
        {
            throw new RuntimeException("Unable to parse service endpoint: " + e.getMessage());
        }
        return url;
    }


    /**
     * The payload hash is the hex SHA-256 of the body string.
     */
    private static HashMap<String, String> buildSignedHeaders(URL url, String body, String region, String accessKey, String secretKey)
    {
        // Compute the request content hash.
        String payloadHash = HashUtils.hex(RequestSigner.sha256(body));

        // Put together a default (unsigned) set of canonical headers.
        HashMap<String, String> headers = new HashMap<>();
        // Both headers are put in the map before sign is called, so they are among the headers the
        // signer receives. A header added after signing would not be part of what sign was given.
        headers.put("content-type", "application/x-amz-json-1.1");
        headers.put("x-amz-target", "Kinesis_20131202.PutRecords");

        // Prepare data for the signer.
        RequestSigner signer = new RequestSigner(url, "POST", "kinesis", region);

        // Sign the request.
        String authHeader = signer.sign(headers, null, payloadHash, accessKey, secretKey);
        // The result from sign is stored under Authorization, and the map is returned as the
        // request's complete header set.
        headers.put("Authorization", authHeader);
        return headers;
    }
}
