package com.nornera.android.maps.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nornera.android.R;

/**
 * The bar shown while a route is traced. Its layout (see IndoorMapView.setCloseRouteLayout) holds
 * R.id.ilm_close_route_label, which tells whether the user is on the way or has arrived, and
 * R.id.ilm_close_route_button, which ends the route. The parent places it with the gravity; the
 * offsets move it from there.
 */
public class CloseRouteView extends FrameLayout
{
    private final TextView label;

    public CloseRouteView(Context context, int layoutResId, int gravity, int xOffset, int yOffset)
    {
        super(context);
        // Inflated into this view itself, so the label and the button are found as its children.
        LayoutInflater.from(context).inflate(layoutResId, this, true);
        label = findViewById(R.id.ilm_close_route_label);
        // Translation shifts the drawn bar from where the parent's gravity put it, without
        // changing its layout.
        setTranslationX(xOffset);
        setTranslationY(yOffset);
    }

    public void setButtonClickListener(View.OnClickListener listener)
    {
        findViewById(R.id.ilm_close_route_button).setOnClickListener(listener);
    }

    public void setGoalReached(boolean goalReached)
    {
        // True shows the arrived text, false the on-the-way text.
        label.setText(goalReached ? R.string.ilm_route_arrived : R.string.ilm_route_navigating);
    }
}
