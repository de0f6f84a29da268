/*
 * A store's balloon, inflated from a layout, that tells the map geometry where it belongs: at the
 * store's text point, with offsets taken from its own measured size. A message line can be shown
 * until it is replaced, or for a set time, through one shared hide runnable posted on this view.
 */
package com.nornera.android.maps.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nornera.android.R;
import com.nornera.android.models.Store;
import com.nornera.android.private_.MapGeometry;
import com.nornera.android.private_.MapInteractionListener;

/**
 * The balloon shown over a tapped store, pointing at the store's label point. Its layout (see
 * IndoorMapView.setBalloonLayoutResId) holds the views R.id.ilm_balloon_title (the store name),
 * R.id.ilm_balloon_message (messages, hidden until one is shown) and R.id.ilm_balloon_button
 * (the route button).
 */
public class BalloonView extends FrameLayout implements MapInteractionListener, MapGeometry
{
    private final Store store;
    private final TextView messageView;
    private final Runnable hideMessage = new Runnable()
    {
        @Override
        public void run()
        {
            messageView.setVisibility(View.GONE);
        }
    };

    public BalloonView(Context context, Store store, int layoutResId)
    {
        super(context);
        this.store = store;
        // The layout is attached to this view, so the findViewById calls here and later find its
        // views.
        LayoutInflater.from(context).inflate(layoutResId, this, true);
        ((TextView) findViewById(R.id.ilm_balloon_title)).setText(store.getName());
        messageView = findViewById(R.id.ilm_balloon_message);
    }

    public void setButtonClickListener(View.OnClickListener listener)
    {
        findViewById(R.id.ilm_balloon_button).setOnClickListener(listener);
    }

    public void showMessage(String message)
    {
        // A pending hide from an earlier timed message is cancelled, so it cannot hide this one.
        removeCallbacks(hideMessage);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the message for the given time.
     */
    public void showMessage(String message, long durationMs)
    {
        showMessage(message);
        // Example: showMessage("a", 3000) and then showMessage("b") within 3 s leaves "b" shown
        // until a later timed call.
        postDelayed(hideMessage, durationMs);
    }

    @Override
    public float getXOnMap()
    {
        return store.getTextRectX();
    }

    @Override
    public float getYOnMap()
    {
        return store.getTextRectY();
    }

    @Override
    public float getXOffset()
    {
        // Half the measured width, paired with the full measured height below. A 200 by 80 view
        // gives 100 and 80; both are 0 before the view is measured.
        return getMeasuredWidth() / 2f;
    }

    @Override
    public float getYOffset()
    {
        return getMeasuredHeight();
    }

    @Override
    public boolean isScalable()
    {
        return false;
    }

    @Override
    public float getRealWidth()
    {
        // Reports no real size, consistent with hasRealDimens returning false below.
        return 0;
    }

    @Override
    public float getRealHeight()
    {
        return 0;
    }

    @Override
    public float getRealX()
    {
        return store.getTextRectX();
    }

    @Override
    public float getRealY()
    {
        return store.getTextRectY();
    }

    @Override
    public boolean hasRealDimens()
    {
        return false;
    }

    @Override
    public boolean limitsMinScale()
    {
        return false;
    }
}
