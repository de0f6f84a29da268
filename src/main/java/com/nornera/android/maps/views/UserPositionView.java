/*
 * Draws the user's marker in a square view twice the pin size across and tells the map where to
 * place it; setUserPosition and the pin setters only store state and redraw. onDraw paints the
 * shadow disc first, then the arrow pin, the plain pin or a filled dot. The position getters fall
 * back to 0 while the position or a coordinate is unknown.
 */
package com.nornera.android.maps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nornera.android.models.Location;
import com.nornera.android.private_.MapGeometry;
import com.nornera.android.private_.MapInteractionListener;

/**
 * The user's pin, centred on their position on the map, over a shadow. Without pin resources it
 * is a plain dot. With an arrow pin and a known heading, the arrow is shown turned to it.
 */
public class UserPositionView extends View implements MapInteractionListener, MapGeometry
{
    /**
     * Scaled by display density, e.g. 24 dp at density 2 gives a pinSize of 48 px and a 96 px
     * view.
     */
    private static final int PIN_SIZE_DP = 24;

    private final int pinSize;
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable pin;
    private Drawable arrowPin;
    private Location userPosition;

    public UserPositionView(Context context)
    {
        super(context);
        pinSize = (int) (PIN_SIZE_DP * context.getResources().getDisplayMetrics().density);
        pinPaint.setColor(Color.rgb(0xD8, 0x1B, 0x60));
        shadowPaint.setColor(Color.argb(0x50, 0xD8, 0x1B, 0x60));
    }

    public Location getUserPosition()
    {
        return userPosition;
    }

    public void setUserPosition(Location location)
    {
        userPosition = location;
        invalidate();
    }

    public void setUserNavigationPin(int drawableRes)
    {
        pin = getContext().getResources().getDrawable(drawableRes, null);
        invalidate();
    }

    public void setUserNavigationArrowPin(int drawableRes)
    {
        arrowPin = getContext().getResources().getDrawable(drawableRes, null);
        invalidate();
    }

    public void setUserShadowColor(int color)
    {
        shadowPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Ignores the parent's specs, so the view's centre always lies at (pinSize, pinSize).
        setMeasuredDimension(pinSize * 2, pinSize * 2);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float centre = pinSize;
        // Radius pinSize fills the whole view, under whichever pin is drawn next.
        canvas.drawCircle(centre, centre, pinSize, shadowPaint);
        Float angle = userPosition != null ? userPosition.getAngle() : null;
        // The arrow needs both a heading and an arrow resource; otherwise the plain pin is used,
        // and if that is unset too the dot is drawn.
        Drawable drawable = angle != null && arrowPin != null ? arrowPin : pin;
        if (drawable == null)
        {
            canvas.drawCircle(centre, centre, pinSize / 2f, pinPaint);
            return;
        }
        canvas.save();
        if (drawable == arrowPin)
        {
            // The heading is taken as radians and turned about the view centre; save and restore
            // keep the turn off later drawing.
            canvas.rotate((float) Math.toDegrees(angle), centre, centre);
        }
        // A pinSize square centred in the view, e.g. 24 to 72 for a pinSize of 48.
        drawable.setBounds(pinSize / 2, pinSize / 2, pinSize * 3 / 2, pinSize * 3 / 2);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public float getXOnMap()
    {
        return getRealX();
    }

    @Override
    public float getYOnMap()
    {
        return getRealY();
    }

    @Override
    public float getXOffset()
    {
        // Half the measured size, the distance from the view's corner to the centre where the pin
        // is drawn.
        return pinSize;
    }

    @Override
    public float getYOffset()
    {
        return pinSize;
    }

    @Override
    public boolean isScalable()
    {
        return false;
    }

    @Override
    public float getRealWidth()
    {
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
        return userPosition != null && userPosition.getX() != null ? userPosition.getX() : 0;
    }

    @Override
    public float getRealY()
    {
        return userPosition != null && userPosition.getY() != null ? userPosition.getY() : 0;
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
