/*
 * Keeps an app id in a PersistentModel at version 0, either loading it from storage or storing a
 * given value at construction.
 */
package com.nornera.android.core.communication;

import android.content.Context;

import com.nornera.android.models.util.JsonModel;
import com.nornera.android.models.util.PersistentModel;

/**
 * Persistent model holding the app id used for authentication.
 */
public abstract class AuthenticationBase extends PersistentModel {

    @JsonModel.JsonField(key = "app_id")
    private String appId;

    /**
     * Only reads the saved model; nothing is written.
     */
    public AuthenticationBase(Context context) {
        super(0);
        restore(context);
    }

    /**
     * Persistent AuthenticationBase.
     *
     * @param context to save to.
     * @param appId to store.
     */
    public AuthenticationBase(Context context, final String appId) {
        super(0);
        // The field is set before save, so the stored JSON carries the new value under app_id.
        this.appId = appId;
        save(context);
    }

    public String getAppId() {
        return this.appId;
    }

    /**
     * Both version hooks are empty, so stored JSON from another version gets no migration here.
     */
    @Override
    protected void onDowngrade(int finalVersion, String json) {

    }

    @Override
    protected void onUpgrade(int storedVersion, String json) {

    }

    @Override
    public synchronized boolean restore(Context context) {
        return super.restore(context);
    }

    @Override
    public boolean clear(Context context) {
        return super.clear(context);
    }
}
