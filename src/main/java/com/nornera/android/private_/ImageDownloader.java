package com.nornera.android.private_;

import android.content.Context;

public final class ImageDownloader
{
    /**
     * An ad may store a picture only when the app may write to the shared storage.
     */
    public static boolean canStorePicture(Context context)
    {
        // Only the write-external-storage permission decides this.
        return ManifestValidator.hasWriteExternalStoragePermission(context);
    }
}
