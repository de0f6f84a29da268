package com.nornera.android.models;

import android.content.Context;

import com.nornera.android.core.communication.ApiEndpoints;
import com.nornera.android.core.communication.OAuthCredentials;

/**
 * Credentials stored under the fixed unique name below, with version 0; upgrade and downgrade do
 * nothing, so stored data of another version is not migrated.
 */
public class MapsAuthenticationToken
        extends OAuthCredentials
{

    /**
     * Constructs a {@link MapsAuthenticationToken} restored from the stored credentials
     *
     * @param context our application's context
     */
    public MapsAuthenticationToken(Context context)
    {
        // Loads the previously stored credentials for this unique name instead of taking them as
        // arguments.
        super(0);
        restore(context);
    }

    /**
     * Constructs a {@link MapsAuthenticationToken} with the OAuth credentials
     * specified on the method's arguments.
     *
     * @param context the application's context
     * @param clientId the application's client id
     * @param clientSecret the application's client secret
     * 
     * @hide
     */
    public MapsAuthenticationToken(Context context, String clientId,
                                   String clientSecret)
    {
        super(context, 0, clientId, clientSecret);
    }

    @Override
    protected void onDowngrade(int version, String data)
    {

    }

    @Override
    protected void onUpgrade(int version, String data)
    {

    }

    @Override
    public String getUniqueName()
    {
        // Stored credentials are keyed on this name, so changing it orphans existing ones.
        return "MapsAuthenticationToken";
    }

    @Override
    public String getEndpoint()
    {
        return ApiEndpoints.mapsOauthTokenRequest.getEndpoint();
    }

}
