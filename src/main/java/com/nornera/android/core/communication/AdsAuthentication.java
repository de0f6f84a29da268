package com.nornera.android.core.communication;

import android.content.Context;

/**
 * Persistent app id used to authenticate ad requests.
 */
public class AdsAuthentication extends AuthenticationBase {

    /**
     * Persistent AdsAuthentication.
     *
     * @param context to restore from.
     */
    public AdsAuthentication(Context context) {
        super(context);
    }

    /**
     * Creates an AdsAuthentication with the given app id and saves it.
     *
     * @param context to save to.
     */
    public AdsAuthentication(Context context, final String appId) {
        super(context, appId);
    }

    /**
     * Gets the unique name of this AdsAuthentication.
     */
    @Override
    public String getUniqueName() {
        // This name is returned unchanged, so every AdsAuthentication instance uses the same name.
        return "AdsAuthenticationId";
    }
}
