/*
 * Writes the device id, the fixed os value "android" and the OS version, model and manufacturer
 * into a JSON object; putOpt leaves out any of these that is null.
 */
package com.nornera.android.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the device's fields into an ad request.
 */
public final class DeviceInfoProvider
{
    public static void collectInfo(Context context, JSONObject out) throws JSONException
    {
        out.putOpt("device_id", DeepLinkResolver.getDeviceId(context));
        out.put("os", "android");
        out.putOpt("os_version", DeepLinkResolver.osVersion);
        out.putOpt("device_model", DeepLinkResolver.deviceModel);
        out.putOpt("device_manufacturer", DeepLinkResolver.deviceManufacturer);
    }
}
