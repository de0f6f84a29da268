/*
 * Runs an OAuth token request and stores the token it gets back in the shared credentials.
 * createRequest builds a request to the credentials' endpoint, with a JSON body made from the app
 * id and app secret. parseResponse turns the reply bytes into a JSONObject. onSuccess hands that
 * object to credentials.parseToken, so the same OAuthCredentials instance carries the new token
 * afterwards. addAccessToken later copies that token onto other requests.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.core.communication.OAuthCredentials;
import com.nornera.android.core.communication.RequestCallback;
import com.nornera.android.core.communication.ResponseParser;

import org.json.JSONObject;

public class AuthenticationTask extends RequestCallback<JSONObject>
{
    private final Context appContext;
    private final OAuthCredentials credentials;

    public AuthenticationTask(Context appContext, OAuthCredentials credentials)
    {
        // Only the application context is kept, so the task does not hold on to a shorter-lived
        // Activity or Service context.
        this.appContext = appContext.getApplicationContext();
        this.credentials = credentials;
    }

    @Override
    public HttpRequest createRequest() throws Throwable
    {
        // Fails before any request is built when no credentials were supplied, so the endpoint, id
        // and secret getters below never run on null.
        CommonUtils.checkNotNull(credentials, "Authentication Token");
        AuthenticationRequest request = new AuthenticationRequest(appContext, new RequestConfig(1,
                credentials.getEndpoint()));
        request.setBody(ContentTypeUtils.buildAuthBody(credentials.getAppId(), credentials.getAppSecret()));
        request.setContentType(ContentTypeUtils.jsonContentType());
        return request;
    }

    public JSONObject parseJson(byte[] bytes) throws Exception
    {
        return ResponseParser.JSON_OBJECT_PARSER.parse(bytes);
    }

    /**
     * The stored access token is put on the request as a header, but only when a header key is
     * set.
     */
    @Override
    public void addAccessToken(HttpRequest request)
    {
        // Attach the current access token, if there is one
        if (!CommonUtils.isBlank(credentials.getAccessTokenKey()))
        {
            request.setHeader(credentials.getAccessTokenKey(), credentials.getAccessToken());
        }
    }

    @Override
    public void onSuccess(JSONObject result)
    {
        // Success is routed through deliver, so parsing the token happens in one place that a
        // subclass can override.
        deliver(result);
    }

    public void deliver(JSONObject result)
    {
        // The token is written into the credentials object itself, and later addAccessToken calls
        // read it from there.
        credentials.parseToken(result);
    }

    @Override
    public JSONObject parseResponse(byte[] body) throws Throwable
    {
        return parseJson(body);
    }

    @Override
    public OAuthCredentials getAuthentication()
    {
        return credentials;
    }
}
