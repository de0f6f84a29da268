/*
 * Shrinks a bitmap to fit a view by its longer side. The bitmap is left at its own size when the
 * view has no size yet or when the bitmap does not exceed the view in both dimensions.
 */
package com.nornera.android.private_;

import android.graphics.Bitmap;
import android.view.View;

public final class BitmapScaler
{
    /**
     * Returns 1 unless both targets are positive and both source sides exceed them. For example,
     * 2000x1000 into 500x400 takes the wider side and gives 500/2000 = 0.25.
     */
    private static float calculateScale(int width, int height, int targetWidth, int targetHeight)
    {
        float result = 1;
        if (targetWidth > 0 && targetHeight > 0)
        {
            if (width > targetWidth && height > targetHeight)
            {
                int originSize, targetSize;
                if (width > height)
                {
                    originSize = width;
                    targetSize = targetWidth;
                }
                else
                {
                    originSize = height;
                    targetSize = targetHeight;
                }
                result = (float) targetSize / originSize;
            }
        }

        return result;
    }

    public static Bitmap scaleBitmapToView(Bitmap bitmap, View view)
    {
        float scaleFactor = calculateScale(bitmap.getWidth(), bitmap.getHeight(), view.getWidth(), view.getHeight());
        // Rounded, so 2000x1000 at 0.25 becomes 500x250; a factor of 1 keeps the original size.
        int targetWidth = Math.round(bitmap.getWidth() * scaleFactor);
        int targetHeight = Math.round(bitmap.getHeight() * scaleFactor);

        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }
}
