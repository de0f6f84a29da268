/*
 * Builds an AWS Signature Version 4 Authorization value for one endpoint and HTTP method. sign
 * turns the caller's headers, query parameters and body hash into a canonical request, hashes it
 * into the string to sign, and then signs that with a key derived from the secret. The private
 * helpers handle the fixed formats each step needs: encode for percent-escaping, canonicalQuery
 * and join for sorted lists, format for UTC timestamps, and hmac for keyed hashes. The fields are
 * fixed per instance, and the clock is read once on each sign call.
 */
package com.nornera.android.private_;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request with AWS Signature Version 4 for the Authorization header.
 */
public class RequestSigner
{
    private final URL endpointUrl;
    private final String httpMethod;
    private final String serviceName;
    private final String regionName;

    public RequestSigner(URL endpointUrl, String httpMethod, String serviceName, String regionName)
    {
        this.endpointUrl = endpointUrl;
        this.httpMethod = httpMethod;
        this.serviceName = serviceName;
        this.regionName = regionName;
    }

    public static byte[] sha256(String text)
    {
        try
        {
            // Hashes the UTF-8 bytes of the text. A failure to obtain the digest is rethrown
            // unchecked.
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to compute hash: " + e.getMessage(), e);
        }
    }

    /**
     * Adds the x-amz-date and host headers to the given map, then returns the Authorization value
     * that signs the method, path, query, those headers and the payload hash.
     */
    public String sign(Map<String, String> headers, Map<String, String> queryParameters, String bodyHash,
                       String accessKey, String secretKey)
    {
        // The same instant feeds both strings, so the day in the scope always matches the day in
        // x-amz-date, even when a call spans midnight.
        Date now = new Date();
        String dateTime = format("yyyyMMdd'T'HHmmss'Z'", now);
        String dateStamp = format("yyyyMMdd", now);
        // getPort is -1 when the URL names no port, so the host header carries ":port" only for an
        // explicit one, such as "example.com:8443".
        int port = endpointUrl.getPort();
        // These go into the caller's map before canonicalising, so they are signed and the caller
        // must send that same map.
        headers.put("x-amz-date", dateTime);
        headers.put("host", endpointUrl.getHost() + (port == -1 ? "" : ":" + port));

        TreeMap<String, String> sortedHeaders = new TreeMap<>();
        for (Map.Entry<String, String> header : headers.entrySet())
        {
            // Keys are lower-cased and values trimmed before the TreeMap sorts them. Two headers
            // that differ only in case end up as a single entry.
            sortedHeaders.put(header.getKey().toLowerCase(Locale.US), header.getValue().trim());
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        for (Map.Entry<String, String> header : sortedHeaders.entrySet())
        {
            canonicalHeaders.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        // Gives the sorted lower-case names, such as "host;x-amz-date".
        String signedHeaders = join(new ArrayList<>(sortedHeaders.keySet()), ";");

        String path = endpointUrl.getPath();
        String canonicalRequest = httpMethod + "\n"
                + (path.isEmpty() ? "/" : encode(path).replace("%2F", "/")) + "\n"
                + canonicalQuery(queryParameters) + "\n"
                + canonicalHeaders + "\n"
                + signedHeaders + "\n"
                + bodyHash;

        String scope = dateStamp + "/" + regionName + "/" + serviceName + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + dateTime + "\n" + scope + "\n"
                + HashUtils.hex(sha256(canonicalRequest));

        // Each HMAC result is the key of the next one, so the signing key depends in turn on the
        // date stamp, region, service and the literal "aws4_request".
        byte[] key = hmac(dateStamp, ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8));
        key = hmac(regionName, key);
        key = hmac(serviceName, key);
        key = hmac("aws4_request", key);
        String signature = HashUtils.hex(hmac(stringToSign, key));

        return "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + signature;
    }

    private static String canonicalQuery(Map<String, String> parameters)
    {
        // A null map gives an empty query line, and so does an empty map through join.
        if (parameters == null)
        {
            return "";
        }
        List<String> pairs = new ArrayList<>();
        // Copying into a TreeMap sorts the parameters by key before they are encoded.
        for (Map.Entry<String, String> parameter : new TreeMap<>(parameters).entrySet())
        {
            pairs.add(encode(parameter.getKey()) + "=" + encode(parameter.getValue()));
        }
        return join(pairs, "&");
    }

    private static String join(List<String> parts, String separator)
    {
        StringBuilder builder = new StringBuilder();
        for (String part : parts)
        {
            // The separator is added only once something has been written, so it appears between
            // parts and not before the first.
            builder.append(builder.length() == 0 ? "" : separator).append(part);
        }
        return builder.toString();
    }

    private static String encode(String text)
    {
        try
        {
            // URLEncoder does form encoding, which writes a space as "+", leaves "*" unescaped and
            // escapes "~". The replacements turn this into percent-encoding, so "a b*~" becomes
            // "a%20b%2A~". A literal "+" is already "%2B" before the "+" replacement runs.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to encode: " + e.getMessage(), e);
        }
    }

    private static String format(String pattern, Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // The formatter uses a zero-offset zone and the US locale, so the digits are ASCII and the
        // time is UTC. The quoted 'T' and 'Z' in the pattern are literals.
        format.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return format.format(date);
    }

    private static byte[] hmac(String data, byte[] key)
    {
        try
        {
            // A new Mac is made on each call, so no state is shared between steps or threads.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to calculate a request signature: " + e.getMessage(), e);
        }
    }
}
