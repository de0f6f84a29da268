/*
 * Shows remote images in ImageViews and keeps each view's load state in its view tags. loadImage
 * first looks in BitmapCache under a key made from the view id and the URL. On a miss it builds a
 * request with an ImageLoadCallback and stores the URL, request and callback as tags, so a later
 * call can cancel them. The callback holds the view weakly and checks that the view still wants
 * its URL. It then scales the bitmap to the view, caches it and sets it on the main thread,
 * restoring a saved drawable if that fails.
 */
package com.nornera.android.private_;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import com.nornera.android.R;
import com.nornera.android.core.communication.Request;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.resources.exception.NorneRaException;
import com.nornera.android.resources.exception.NotFoundException;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ImageViewLoader
{
    private static final String TAG = LogTagUtils.getTag(ImageViewLoader.class);

    /**
     * The view tag keys, borrowed from the ids of the ad's views: whether the first drawable was
     * saved, that drawable's state, the URL being loaded, the pending Request and its callback.
     */
    private final static int DRAWABLE_SAVED_TAG_KEY = R.id.ilm_icon,
            DRAWABLE_STATE_TAG_KEY = R.id.ilm_highlight,
            IMAGE_TAG_KEY = R.id.ilm_image,
            REQUEST_TAG_KEY = R.id.ilm_call_to_action,
            CALLBACK_TAG_KEY = R.id.ilm_expiration;

    /**
     * Does nothing while the view's URL tag already equals imageUrl, so repeated calls neither
     * restart the load nor reset the bitmap. Any throwable, including the NullPointerException
     * from a null imageUrl, is reported rather than thrown.
     */
    public static void loadImage(ImageView imageView, String imageUrl)
    {
        try
        {
            if (!imageUrl.equals(imageView.getTag(IMAGE_TAG_KEY)))
            {
                // Must come before the new tags are set. The posted main-thread task checks only
                // the cancelled flag, so an uncancelled older callback could still set its bitmap
                // over the new one.
                cancelPendingLoad(imageView);

                imageView.setTag(IMAGE_TAG_KEY, imageUrl);

                // A view with id 42 and URL a.png gives 42_a.png, so the same URL in two views is
                // cached once per view, each copy scaled to its own view.
                String cacheKey = buildCacheKey(imageView, imageUrl);
                Bitmap bitmap = BitmapCache.getInstance().get(cacheKey);

                if (bitmap != null)
                {
                    // On a cache hit the bitmap is set without animation and the URL tag stays in
                    // place, so the same URL stays a no-op for this view.
                    imageView.setImageBitmap(bitmap);
                }
                else
                {
                    ImageLoadCallback callback = new ImageLoadCallback(imageView, imageUrl);
                    Request request = ImageRequestFactory.createRequest(imageView.getContext(), imageUrl, cacheKey, callback);
                    imageView.setTag(CALLBACK_TAG_KEY, callback);
                    imageView.setTag(REQUEST_TAG_KEY, request);
                }
            }
        }
        catch (Throwable t)
        {
            ErrorReporter.reportError(TAG, t);
        }
    }

    /**
     * Cancels any running animation before resetting alpha, so a fade already under way cannot
     * override the jump to 0.
     */
    private static void animateIn(@NonNull ImageView view, boolean animated)
    {
        if (animated)
        {
            ViewPropertyAnimator animator = view.animate();
            animator.cancel();
            view.setAlpha(0.f);
            animator.alpha(1.f).start();
        }
        else
        {
            view.setAlpha(1.f);
        }
    }

    /**
     * Cancels both the request and the callback. A tag of another type makes the cast fail, and
     * that throwable is swallowed so the new load still goes ahead.
     */
    private static void cancelPendingLoad(ImageView imageView)
    {
        try
        {
            Request pendingRequest = (Request) imageView.getTag(REQUEST_TAG_KEY);
            if (pendingRequest != null)
            {
                pendingRequest.cancel();
            }

            ImageLoadCallback pendingCallback = (ImageLoadCallback) imageView.getTag(CALLBACK_TAG_KEY);
            if (pendingCallback != null)
            {
                pendingCallback.cancel();
            }
        }
        catch (Throwable e)
        {
            // do nothing
        }
    }

    private static void animateOut(ImageView imageView, boolean animated)
    {
        if (animated)
        {
            ViewPropertyAnimator animator = imageView.animate();
            animator.cancel();
            animator.alpha(0.f).start();
        }
        else
        {
            imageView.setAlpha(0.f);
        }
    }

    /**
     * Receives the loaded bitmap for one view and one URL. cancel only sets a flag, which is
     * checked before work starts and again inside the posted main-thread task.
     */
    static class ImageLoadCallback
            implements ResultListener<Bitmap>
    {
        final WeakReference<ImageView> imageViewRef;
        final String expectedImageUrl;
        boolean cancelled;

        public ImageLoadCallback(ImageView imageView, String imageUrl)
        {
            this.imageViewRef = new WeakReference<>(imageView);
            this.expectedImageUrl = imageUrl;
            this.cancelled = false;
        }

        public void cancel()
        {
            cancelled = true;
        }

        @Override
        public void onSuccess(final Bitmap result)
        {
            if (!cancelled)
            {
                // The view may be gone by the time the bitmap arrives, so it is held weakly
                try
                {
                    final ImageView imageView = imageViewRef.get();
                    // The result is dropped uncached if the view was collected or its URL tag now
                    // holds another URL, as happens after loadImage for a new image.
                    if (imageView != null && imageView.getTag(IMAGE_TAG_KEY) != null && imageView.getTag(
                            IMAGE_TAG_KEY).equals(expectedImageUrl))
                    {
                        // Clearing the tag marks the load finished, so a later loadImage with this
                        // URL runs again and finds the cached copy.
                        imageView.setTag(IMAGE_TAG_KEY, null);
                        // Scaling and caching run on the thread that delivered the result, before
                        // the hop to the main thread; the view's current width and height set the
                        // size.
                        final Bitmap scaledBitmap = BitmapScaler.scaleBitmapToView(result, imageView);
                        // Stored under the key loadImage reads, so the next call for this view and
                        // URL skips the request.
                        BitmapCache.getInstance().put(
                                buildCacheKey(imageView, expectedImageUrl),
                                scaledBitmap);
                        TaskScheduler.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Checked again because loadImage may cancel this callback between
                                // posting the task and running it.
                                if (!cancelled)
                                {
                                    final ImageView imageView = imageViewRef.get();
                                    if (imageView != null)
                                    {
                                        try
                                        {
                                            imageViewRef.get().setImageBitmap(scaledBitmap);
                                        }
                                        catch (Throwable exception)
                                        {
                                            Log.w(TAG, "Cannot set bitmap. MainQueue.execute() " +
                                                       "has failed: " +
                                                       NorneRaException.getFormattedMessage(exception));
                                            restoreDrawable(imageView);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
                catch (Throwable t)
                {
                    // Errors are reported only while the view is still alive.
                    if (imageViewRef.get() != null)
                    {
                        ErrorReporter.reportError(TAG, t);
                    }
                }
            }
        }

        @Override
        public void onError(NorneRaException exception)
        {
            if (!cancelled)
            {
                // As on success, clearing the tag lets a later loadImage with the same URL try again.
                ImageView imageView = imageViewRef.get();
                if (imageView != null && expectedImageUrl.equals(imageView.getTag(IMAGE_TAG_KEY)))
                {
                    imageView.setTag(IMAGE_TAG_KEY, null);
                }
                // Only NotFoundException is reported; other errors end silently once the tag has
                // been cleared.
                boolean isNotFound = exception instanceof NotFoundException;
                if (isNotFound && imageViewRef.get() != null)
                {
                    ErrorReporter.reportError(TAG, exception);
                }
            }
        }
    }

    /**
     * Every view with View.NO_ID (-1) gets the prefix -1_, so those views share cache entries per
     * URL.
     */
    private static String buildCacheKey(ImageView imageView, String imageUrl)
    {
        return String.format("%d_%s", imageView.getId(), imageUrl);
    }

    /**
     * With a saved drawable it sets that drawable and fades it in; otherwise it makes the view
     * transparent at once.
     */
    private static void restoreDrawable(@NonNull ImageView view)
    {
        try
        {
            Drawable cachedDrawable = getCachedDrawable(view);
            if (cachedDrawable != null)
            {
                view.setImageDrawable(cachedDrawable);
                animateIn(view, true);
            }
            else
            {
                animateOut(view, false);
            }
        }
        catch (Throwable e)
        {
            // do nothing
        }
    }

    /**
     * The first call on a view with an id marks the view, saves the constant state of its current
     * drawable and returns that drawable. Later calls return a fresh drawable from the saved
     * state, so every restore brings back what the view showed at its first restore. Views without
     * an id, a missing state and any throwable all give null.
     */
    private static Drawable getCachedDrawable(ImageView imageView)
    {
        Drawable drawable = null;

        try
        {
            if (imageView.getId() != View.NO_ID)
            {
                boolean wasSet = (imageView.getTag(DRAWABLE_SAVED_TAG_KEY) != null);

                // Set even when the drawable is null, so later calls read the saved state instead
                // of saving whatever drawable is current then.
                imageView.setTag(DRAWABLE_SAVED_TAG_KEY, true);

                if (!wasSet)
                {
                    drawable = imageView.getDrawable();

                    if (drawable != null)
                    {
                        imageView.setTag(DRAWABLE_STATE_TAG_KEY, drawable.getConstantState());
                    }
                }
                else
                {
                    Drawable.ConstantState constantState = (Drawable.ConstantState) imageView.getTag(DRAWABLE_STATE_TAG_KEY);
                    if (constantState != null)
                    {
                        drawable = constantState.newDrawable();
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // do nothing
        }

        return drawable;
    }
}
