package com.nornera.android.core.permissions;

/**
 * Hears the outcome of a permission request.
 */
public interface PermissionsListener
{
    /**
     * Every requested permission is granted.
     */
    void onPermissionsGranted(String[] permissions);

    /**
     * The given permissions were refused.
     */
    void onPermissionsDenied(String[] permissions);
}
