/*
 * Holds persisted app credentials plus the current access token and its lifetime, with subclasses
 * supplying the token endpoint. setCredentials stores new credentials with an empty token, which
 * Communicator treats as a cue to authenticate first. parseToken then fills in the token and its
 * lifetime from a token response.
 */
package com.nornera.android.core.communication;

import android.content.Context;
import android.util.Log;

import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.util.JsonModel;
import com.nornera.android.models.util.PersistentModel;
import com.nornera.android.private_.LogConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent OAuth credentials: app id, app secret and the
 * access token with its lifetime.
 *
 * Must be extended to provide your own endpoint for authentication
 * token retrieval.
 */
public abstract class OAuthCredentials extends PersistentModel {

    private static final String logTag = LogTagUtils.getTag(OAuthCredentials.class);

    @JsonModel.JsonField(key = "app_id")
    private String appId;

    @JsonModel.JsonField(key = "app_secret")
    private String appSecret;

    @JsonModel.JsonField(key = "access_token")
    private String accessToken = "";

    @JsonModel.JsonField(key = "expires_in")
    private long expiresIn = 7000000;

    /**
     * Unlike the fields above, this one has no JSON key. parseToken sets it to the time the token
     * arrived, and setCredentials sets it to 1.
     */
    private long expiryTime = 0;

    public abstract String getEndpoint();

    public OAuthCredentials(int version) {
        super(version);
    }

    public OAuthCredentials(Context context, int version,
                            final String appId, final String appSecret) {
        super(version);
        setCredentials(context, appId, appSecret);
    }

    public void setCredentials(Context context, final String appId, final String appSecret) {
        // A null app id or secret leaves every field unchanged and saves nothing.
        if (appId != null && appSecret != null) {
            this.appId = appId;
            this.appSecret = appSecret;
            this.accessToken = "";
            this.expiresIn = 7000000;
            this.expiryTime = 1;
            save(context);
        }
    }

    public void parseToken(JSONObject json) {
        try {
            // A missing access_token keeps the previous token, and a missing expires_in restores
            // the default lifetime.
            if (json.has("access_token")) {
                accessToken = json.getString("access_token");
            }
            if (json.has("expires_in")) {
                // For example, expires_in 3600 gives 3600000 ms.
                expiresIn = json.getLong("expires_in") * 1000;
            } else {
                resetExpiry();
            }
            expiryTime = System.currentTimeMillis();
        } catch (JSONException e) {
            // A malformed value, such as a non-numeric expires_in, is only logged, and fields
            // assigned before the failure keep their new values.
            if (LogConfig.isLoggingEnabled()) {
                Log.w(logTag, "Authentication Error", e);
            }
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public boolean clear(Context context) {
        return super.clear(context);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void resetExpiry() {
        expiresIn = 7000000;
    }

    public boolean hasCredentials() {
        return appId != null && appSecret != null;
    }

    public String getAccessTokenKey() {
        return "access_token";
    }

    @Override
    public synchronized boolean restore(Context context) {
        return super.restore(context);
    }

}
