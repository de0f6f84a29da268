/*
 * A FrameLayout whose close button sits at the top right and starts hidden; setCloseEnabled shows
 * or hides it and setOnCloseListener sets its click handler.
 */
package com.nornera.android.ads.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.nornera.android.R;

/**
 * A frame with a "Close" button at its top right corner, hidden until close is enabled.
 */
public class CloseableLayout extends FrameLayout
{
    private final Button closeButton;

    public CloseableLayout(Context context)
    {
        this(context, null);
    }

    public CloseableLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The button is the first child, so views added later are drawn over it in the frame; GONE
        // keeps it out of the layout until close is enabled.
        closeButton = new Button(context);
        closeButton.setText(R.string.ilm_close);
        closeButton.setVisibility(GONE);
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
    }

    public void setCloseEnabled(boolean enabled)
    {
        closeButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setOnCloseListener(OnClickListener listener)
    {
        closeButton.setOnClickListener(listener);
    }
}
