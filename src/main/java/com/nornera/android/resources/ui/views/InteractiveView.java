/*
 * A FrameLayout that pans and zooms its children through one Matrix mapping map coordinates to
 * screen coordinates. Pinch and drag gestures edit the matrix directly. Double taps, zoom buttons,
 * flings and boundary corrections start a Zoomer or Scroller animation, which dispatchDraw
 * advances every frame while ViewInvalidator keeps redrawing. When drawn, each child implementing
 * MapInteractionListener is moved to its mapped position, and scalable children are scaled by the
 * total scale. setCenterView supplies the content whose bounds limit panning and the minimum zoom.
 * Taps and long presses reach subclasses in map coordinates.
 */
package com.nornera.android.resources.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.nornera.android.private_.MapGeometry;
import com.nornera.android.private_.MapInteractionListener;
import com.nornera.android.private_.ScaleProvider;
import com.nornera.android.private_.Zoomer;
import com.nornera.android.private_.TimeUtils;

import java.util.concurrent.atomic.AtomicLong;

abstract public class InteractiveView
        extends FrameLayout
        implements ScaleProvider
{
    /**
     * The content's edges are held this many pixels inside the view's edges, unless the content is
     * centered instead.
     */
    private final static int BOUNDARY_MARGIN = 10;
    /**
     * Both maxima are Integer.MAX_VALUE as a float, which leaves zooming in effectively unbounded.
     */
    private final static float SCALE_MAX = Integer.MAX_VALUE;
    private final static float HARD_SCALE_MAX = Integer.MAX_VALUE;
    private float coordinateX;
    private float coordinateY;
    private boolean eventChanged;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private ViewInvalidator viewInvalidator;
    /**
     * isFlinging is set by onFling and cleared by onDown or when ViewInvalidator runs out;
     * isScrolling is set by onScroll and cleared on ACTION_UP.
     */
    private boolean isScalling, isFlinging, isScrolling;
    /**
     * All pan and zoom state lives in this matrix; the children's own layout positions are not
     * changed.
     */
    private Matrix matrix;
    private Scroller scroller;
    private Zoomer zoomer;
    private View centerView;
    /**
     * Both stay 0 until setCenterView computes them for a view that limits its minimum scale.
     */
    private float scaleMin, hardScaleMin;
    /**
     * Focus of the last accepted pinch step, used as the pivot when returnToZoomBoundaries
     * animates back.
     */
    private float zoomPreviousFocusX;
    private float zoomPreviousFocusY;
    private long lastInvalidateTime;
    private boolean boundariesActivated;
    /**
     * Set in onLayout: the max values are the left/top margin (10) and the min values are the size
     * minus the margin, e.g. 1070 for a 1080-pixel width.
     */
    private int maxScreenBoundaryX;
    private int maxScreenBoundaryY;
    private int minScreenBoundaryX;
    private int minScreenBoundaryY;
    private boolean isFlingActivated;
    private boolean isScaleActivated;

    public InteractiveView(Context context)
    {
        super(context);
        init(context);
    }

    public InteractiveView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public InteractiveView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Fills result[0..3] with width, height, x and y, so result needs at least four entries.
     * Non-MapGeometry children report their measured size at origin 0,0 and return false, so
     * centralize never fits them to the view.
     */
    private boolean calculateDimensOfView(View child, float[] result)
    {
        child.requestLayout();
        float childWidth = 0f, childHeight = 0f, childX = 0f, childY = 0f;
        boolean hasChildDimens = false;
        if (child instanceof MapGeometry) {
            childWidth = ((MapGeometry) child).getRealWidth();
            childHeight = ((MapGeometry) child).getRealHeight();
            childX = ((MapGeometry) child).getRealX();
            childY = ((MapGeometry) child).getRealY();
            hasChildDimens = ((MapGeometry) child).hasRealDimens();
        } else {
            hasChildDimens = false;
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
        }
        result[0] = childWidth;
        result[1] = childHeight;
        result[2] = childX;
        result[3] = childY;
        return hasChildDimens;
    }

    /**
     * scaleMin is the soft floor that returnToZoomBoundaries and zoomFadeOut animate back to.
     * hardScaleMin is the hard floor that gestures cannot cross. For a fit ratio of 0.8 these are
     * 0.75 and 0.55.
     */
    private void calculateMinLimitScalesByView(View view)
    {
        // The cast requires the center view to implement MapGeometry; any other view makes
        // setCenterView throw ClassCastException.
        if (((MapGeometry) view).limitsMinScale()) {
            float minRatio = calculateMinRatioOfView(view);
            scaleMin = minRatio - .05f;
            hardScaleMin = minRatio - .25f;
            // Only a scale below the hard floor is corrected at once; for example, with scaleMin
            // 0.75, a scale of 0.4 is multiplied by 1.875. A scale between the two floors is left
            // as it is.
            if (getTotalScaled() < hardScaleMin) {
                // postScale multiplies the current scale, so the factor that sets it to scaleMin
                // is used.
                float factor = scaleMin / getTotalScaled();
                // The postScale here has no pivot, so it scales about the view origin.
                matrix.postScale(factor, factor);
            }
        }

    }

    /**
     * Returns the scale at which the whole view fits inside this one: content of 2000x2000 in a
     * 1080x1920 view gives min(0.54, 0.96) = 0.54.
     */
    private float calculateMinRatioOfView(View view)
    {
        float width, height;

        view.requestLayout();
        if (view instanceof MapGeometry) {
            width = ((MapGeometry) view).getRealWidth();
            height = ((MapGeometry) view).getRealHeight();
        } else {
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }

        float ratioX = (float) getMeasuredWidth() / width;
        float ratioY = (float) getMeasuredHeight() / height;
        return Math.min(ratioX, ratioY);
    }

    /**
     * Zoomer receives this view as its ScaleProvider. Children are not clipped, so content scaled
     * or moved beyond its laid-out bounds is still drawn.
     */
    private void init(Context context)
    {
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        matrix = new Matrix();
        matrix.reset();
        zoomer = new Zoomer(this);
        scroller = new Scroller(getContext());
        viewInvalidator = new ViewInvalidator();
        boundariesActivated = true;
        setClipChildren(false);
        isFlingActivated = true;
        isScaleActivated = true;
    }

    /**
     * Redraws at most once per 17 ms during gestures; calls inside that window are dropped, not
     * queued.
     */
    private void invalidateWithTimmer()
    {
        long now = SystemClock.elapsedRealtime();
        if (TimeUtils.hasElapsed(lastInvalidateTime, 17)) {
            invalidate();
            lastInvalidateTime = now;
        }
    }

    private boolean isInZoomBoundaries(float scale)
    {
        // Both ends are exclusive. Before setCenterView, hardScaleMin is 0, so any positive scale
        // passes.
        return scale > hardScaleMin && HARD_SCALE_MAX > scale;
    }

    /**
     * Converts screen points to map coordinates in place. If the matrix cannot be inverted, invert
     * leaves invertMatrix as identity and the points are unchanged.
     */
    private void mapInv(float[] points)
    {
        Matrix invertMatrix = new Matrix();
        matrix.invert(invertMatrix);
        invertMatrix.mapPoints(points);
    }

    /**
     * The left/top corner of the mapped rect is the mapped map origin, which is what the scroller
     * animates. Each edge that drifts past its margin is pulled to the margin or to the centered
     * position, whichever leaves the content further in. For example, with a 1080-pixel view and
     * content 2000 pixels wide whose left edge is at 100, the centered left is -460, so dX =
     * max(10, -460) - 100 = -90.
     */
    private void returnToBoundariesIfNecessary(boolean animated)
    {
        if (centerView == null || !boundariesActivated) {
            return;
        }
        float[] rectf = {0, 0, centerView.getMeasuredWidth(), centerView.getMeasuredHeight()};
        this.matrix.mapPoints(rectf);

        float width = (rectf[2] - rectf[0]) / 2;
        float height = (rectf[3] - rectf[1]) / 2;
        float middleWidth = getWidth() / 2f;
        float middleHeight = getHeight() / 2f;

        float dX = 0, dY = 0;
        if (rectf[0] > maxScreenBoundaryX && rectf[0] > middleWidth - width) {
            dX = Math.max(maxScreenBoundaryX, middleWidth - width) - rectf[0];
        } else if (rectf[2] < minScreenBoundaryX && rectf[2] < middleWidth + width) {
            dX = Math.min(minScreenBoundaryX, width + middleWidth) - rectf[2];
        }

        if (rectf[1] > maxScreenBoundaryY && rectf[1] > middleHeight - height) {
            dY = Math.max(maxScreenBoundaryY, middleHeight - height) - rectf[1];
        } else if (rectf[3] < minScreenBoundaryY && rectf[3] < middleHeight + height) {
            dY = Math.min(minScreenBoundaryY, height + middleHeight) - rectf[3];
        }

        if (dX == 0 && dY == 0) {
            return;
        }

        // dispatchDraw applies the scroller's position through translateTo, and extendDuration
        // keeps frames coming until it ends.
        scroller.startScroll((int) rectf[0], (int) rectf[1], Math.round(dX), Math.round(dY));
        viewInvalidator.extendDuration(scroller.getDuration());
    }

    private void setBoundaries()
    {
        maxScreenBoundaryX = BOUNDARY_MARGIN;
        maxScreenBoundaryY = BOUNDARY_MARGIN;
        minScreenBoundaryX = getMeasuredWidth() - BOUNDARY_MARGIN;
        minScreenBoundaryY = getMeasuredHeight() - BOUNDARY_MARGIN;
    }

    /**
     * Rebuilds the matrix from scratch, keeping the old scale unless fitting is requested for a
     * view with real dimensions. It then puts the content's center on the view's center. For
     * example, content of 2000x1000 at 0,0 fitted into a 1000x800 view gets scale 0.5 and spans
     * 0..1000 horizontally and 150..650 vertically.
     */
    public void centralize(View content, boolean scaleToFit)
    {
        if (content != null) {
            // The old scale is read before reset, which sets the scale back to 1.
            float oldScale = getTotalScaled();
            matrix.reset();

            float childWidth = 0, childHeight = 0, childX = 0, childY = 0;
            float[] dimens = new float[4];
            boolean hasChildDimens = calculateDimensOfView(content, dimens);
            childWidth = dimens[0];
            childHeight = dimens[1];
            childX = dimens[2];
            childY = dimens[3];
            if (hasChildDimens && scaleToFit) {
                float scaleX = (float) getMeasuredWidth() / childWidth;
                float scaleY = (float) getMeasuredHeight() / childHeight;
                float scalefactor = Math.min(scaleX, scaleY);
                matrix.postScale(scalefactor, scalefactor);
            } else {
                matrix.postScale(oldScale, oldScale);
            }

            // A non-scalable listener child is not resized by the scale, so its size is ignored
            // and its origin is what gets centered.
            if (!(content instanceof MapInteractionListener) || ((MapInteractionListener) content).isScalable()) {
                childWidth = matrix.mapRadius(childWidth);
                childHeight = matrix.mapRadius(childHeight);
            } else {
                childWidth = 0;
                childHeight = 0;
            }
            childX = matrix.mapRadius(childX);
            childY = matrix.mapRadius(childY);
            float width = getWidth();
            float height = getHeight();
            matrix.postTranslate(-childX, -childY);
            matrix.postTranslate(-childWidth / 2f, -childHeight / 2f);
            matrix.postTranslate(width / 2f, height / 2f);
            invalidate();
        }
    }

    /**
     * Animations are advanced before the children are positioned, so each frame draws the updated
     * matrix.
     */
    @Override
    @SuppressLint("NewApi")
    protected void dispatchDraw(@NonNull Canvas canvas)
    {
        // A zoom frame is applied only while the animated scale stays strictly inside the hard
        // limits; other frames are skipped. Because scaleTo goes through postScale, every applied
        // frame can also start a corrective scroll.
        if (zoomer.computeZoom() && isInZoomBoundaries(zoomer.getCurrZoom())) {
            scaleTo(zoomer.getCurrZoom(), zoomer.getFocusX(), zoomer.getFocusY());
        }
        if (scroller.computeScrollOffset()) {
            translateTo(scroller.getCurrX(), scroller.getCurrY());
        }

        float totalScaled = getTotalScaled();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // A pivot of 0 makes scaling grow from the child's top-left corner, which the
            // translation below places.
            child.setPivotX(0);
            child.setPivotY(0);
            if (child instanceof MapInteractionListener) {
                MapInteractionListener localMapInteractionListener = (MapInteractionListener) child;
                float[] location = {localMapInteractionListener.getXOnMap(), localMapInteractionListener.getYOnMap()};
                this.matrix.mapPoints(location);
                // The child's map point lands on its mapped screen position, shifted back by the
                // offsets the child reports.
                child.setTranslationX(location[0] - localMapInteractionListener.getXOffset());
                child.setTranslationY(location[1] - localMapInteractionListener.getYOffset());
            }
            if (child instanceof MapViewControls) {
                // setZoom returning false means the control did not scale itself, so the
                // default view scale is applied.
                if (!((MapViewControls) child).setZoom(totalScaled)) {
                    child.setScaleX(totalScaled);
                    child.setScaleY(totalScaled);
                }
            } else if (child instanceof MapInteractionListener && ((MapInteractionListener) child).isScalable()) {
                child.setScaleX(totalScaled);
                child.setScaleY(totalScaled);
            }
            // Invisible children are still positioned and scaled, but not drawn.
            if (child.getVisibility() == View.VISIBLE) {
                drawChild(canvas, child, 0L);
            }
        }
    }

    /**
     * mapRadius ignores translation, so for a uniform scale s it returns 1000*s; a scale of 2
     * gives 2000 / 1000 = 2.
     */
    @Override
    @SuppressWarnings("unused")
    public float getTotalScaled()
    {
        return matrix.mapRadius(1000) / 1000;
    }

    /**
     * Children see touches first, and this view only receives the events no child consumes.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Boundaries are recomputed after every layout pass, so they follow size changes.
        setBoundaries();
    }

    /**
     * onLongPress and onPointClick receive map coordinates; onScroll receives the raw screen
     * distances from GestureDetector.
     */
    public abstract void onLongPress(PointF pointF);

    public abstract void onPointClick(PointF pointF);

    public abstract void onScroll(float distanceX, float distanceY);

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event)
    {
        if (eventChanged) {
            event.setLocation(coordinateX, coordinateY);
        }
        // The scale detector sees every event, but the gesture detector is skipped during a pinch
        // so that the pinch does not also pan. Returning true keeps this view receiving the rest
        // of the gesture.
        scaleGestureDetector.onTouchEvent(event);
        if (!scaleGestureDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // onFling runs inside gestureDetector on this same ACTION_UP, so a fling has already
            // set isFlinging. Its correction waits for ViewInvalidator to finish, and only a plain
            // drag is pulled back here.
            if (!scaleGestureDetector.isInProgress() && !isFlinging && isScrolling) {
                returnToBoundariesIfNecessary(true);
            }
            isScrolling = false;
            // The last move may have come within the redraw throttle, so the end position is drawn.
            invalidate();
        }

        eventChanged = false;
        return true;
    }

    /**
     * Scales about the pivot (x, y), then starts a pan correction if the content has left its
     * bounds. It returns the Matrix.postScale result.
     */
    @SuppressWarnings("unused")
    public boolean postScale(float scaleX, float scaleY, float x, float y)
    {
        boolean ok = matrix.postScale(scaleX, scaleY, x, y);
        returnToBoundariesIfNecessary(true);
        return ok;
    }

    @SuppressWarnings("unused")
    public void returnToZoomBoundaries()
    {
        if (!boundariesActivated) {
            return;
        }

        float scale = getTotalScaled();

        if (scale > SCALE_MAX) {
            // Zoomer takes a scale delta, not a target: a scale of 0.6 with scaleMin 0.75 starts a
            // zoom of +0.15 about the last pinch focus.
            zoomer.startZoom(SCALE_MAX - scale, zoomPreviousFocusX, zoomPreviousFocusY);
            viewInvalidator.extendDuration(zoomer.getDuration());
        } else if (scale < scaleMin) {
            zoomer.startZoom(scaleMin - scale, zoomPreviousFocusX, zoomPreviousFocusY);
            viewInvalidator.extendDuration(zoomer.getDuration());
        }
    }

    /**
     * Turns an absolute target into a factor: going from 1.5 to 3 at (x, y) posts a factor of 2
     * about that point.
     */
    public void scaleTo(float scale, float x, float y)
    {
        float currentScale = getTotalScaled();
        float modification = scale / currentScale;
        postScale(modification, modification, x, y);
    }

    public void setBoundariesActivated(boolean activated)
    {
        this.boundariesActivated = activated;
    }

    /**
     * Passing null turns off pan correction and flings, while the previously computed minimum
     * scales are kept.
     */
    public void setCenterView(View centerView)
    {
        this.centerView = centerView;
        if (centerView != null) {
            calculateMinLimitScalesByView(centerView);
        }
    }

    /**
     * Turning this off stops both flings and drag panning.
     */
    public void setFlingActivated(boolean activated)
    {
        this.isFlingActivated = activated;
    }

    /**
     * Gates pinch and double-tap zoom only; the zoomFadeIn and zoomFadeOut methods still work.
     */
    public void setScaleActivated(boolean activated)
    {
        this.isScaleActivated = activated;
    }

    /**
     * Moves the map origin to (x, y) without changing the scale: with the origin at (100, 50),
     * translateTo(40, 50) posts a translation of (-60, 0).
     */
    public void translateTo(float x, float y)
    {
        float[] pointsToTranslate = {0, 0};
        matrix.mapPoints(pointsToTranslate);
        float deltaX = x - pointsToTranslate[0];
        float deltaY = y - pointsToTranslate[1];

        matrix.postTranslate(deltaX, deltaY);
    }

    @SuppressWarnings("unused")
    public void zoomFadeIn()
    {
        zoomFadeIn(getWidth() / 2f, getHeight() / 2f);
    }

    @SuppressWarnings("unused")
    public void zoomFadeIn(float x, float y)
    {
        float scale = getTotalScaled();
        // Steps in by a scale delta of 0.5, clamped so the result does not pass HARD_SCALE_MAX.
        if (scale + .5f < HARD_SCALE_MAX) {
            zoomer.startZoom(.5f, x, y);
        } else {
            zoomer.startZoom(HARD_SCALE_MAX - scale, x, y);
        }
        viewInvalidator.extendDuration(zoomer.getDuration());
    }

    @SuppressWarnings("unused")
    public void zoomFadeOut()
    {
        zoomFadeOut(getWidth() / 2f, getHeight() / 2f);
    }

    @SuppressWarnings("unused")
    public void zoomFadeOut(float x, float y)
    {
        float scale = getTotalScaled();
        // Steps out by 0.5 unless that would land on or below scaleMin, in which case it goes
        // exactly there: from 1.0 with scaleMin 0.75 the delta is -0.25. A scale already below
        // scaleMin gives a positive delta, which zooms back in.
        if (scale - .5f > scaleMin) {
            zoomer.startZoom(-.5f, x, y);
        } else {
            zoomer.startZoom(scaleMin - scale, x, y);
        }
        viewInvalidator.extendDuration(zoomer.getDuration());
    }

    // Keeps invalidating the view roughly every 17 ms while an animation is running.
    class ViewInvalidator
            implements Runnable
    {
        /**
         * Milliseconds of animation still to be redrawn; 0 means no invalidation chain is running.
         */
        private final AtomicLong remainingDuration;

        public ViewInvalidator()
        {
            remainingDuration = new AtomicLong();
        }

        public void extendDuration(long duration)
        {
            // Only the 0-to-duration transition of a positive duration posts the runnable, so at
            // most one chain runs at a time. Otherwise the remaining time is raised to the longer of
            // the two.
            if (duration > 0 && remainingDuration.compareAndSet(0, duration)) {
                post(this);
            } else {
                synchronized (this) {
                    remainingDuration.set(Math.max(duration, remainingDuration.get()));
                }
            }
        }

        @Override
        public void run()
        {
            // With 10 ms left, the value drops to 0 and the re-feed of 0 posts nothing. The
            // delayed run then sees 0, draws once more and ends any fling.
            if (remainingDuration.get() > 0) {
                // Consumes one 17 ms frame, then re-feeds the value. Once the time is used up the
                // re-feed is 0 and posts nothing; the postDelayed below runs the last frame.
                remainingDuration.set(Math.max(remainingDuration.get() - 17, 0));
                extendDuration(Math.max(remainingDuration.get() - 17, 0));
                invalidate();
                postDelayed(this, 17);
            } else {
                invalidate();
                if (isFlinging) {
                    isFlinging = false;
                    // A fling's limits allow positions that still break the margins, so the
                    // content is pulled back once the fling ends.
                    returnToBoundariesIfNecessary(true);
                }
            }
        }

    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // A step that would leave the hard limits is dropped. Returning true still makes the
            // detector take the current span as its new baseline, so that step is lost rather than
            // saved up.
            if (isScaleActivated &&
                    isInZoomBoundaries(getTotalScaled() * detector.getScaleFactor())) {
                zoomPreviousFocusX = detector.getFocusX();
                zoomPreviousFocusY = detector.getFocusY();
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                invalidateWithTimmer();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            super.onScaleEnd(detector);
            // The zoom animation toward the soft floor starts first; the pan check then runs
            // against the matrix as it is now, before that animation moves it.
            returnToZoomBoundaries();
            returnToBoundariesIfNecessary(true);
        }

    }

    private class GestureListener
            extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTapEvent(MotionEvent event)
        {
            // The second tap's down, moves and up all come here; the zoom starts once, on the up.
            if (!isScaleActivated || event.getActionMasked() != MotionEvent.ACTION_UP) {
                return true;
            }
            zoomFadeIn(event.getX(), event.getY());
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event)
        {
            // A new touch stops any running zoom or scroll animation, so the finger takes over
            // from wherever the content currently is.
            zoomer.forceFinished(true);
            scroller.forceFinished(true);
            isFlinging = false;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
            if (isFlingActivated && centerView != null && !isScalling) {
                float[] rectf = {0, 0, centerView.getMeasuredWidth(), centerView.getMeasuredHeight()};
                matrix.mapPoints(rectf);

                float totalWidth = rectf[2] - rectf[0];
                float totalHeight = rectf[3] - rectf[1];
                float middleWidth = getWidth() / 2f;
                float middleHeight = getHeight() / 2f;

                // The limits apply to the content's left/top corner. With a 1080-pixel view and
                // content 2000 pixels wide, x ranges from min(1070-2000, 540-1000) = -930 to
                // max(10, -460) = 10. Content only 600 pixels wide gives 240 for both limits, so
                // it can only settle centered.
                int minX = (int) Math.min(minScreenBoundaryX - totalWidth,
                        middleWidth - totalWidth / 2f);
                int maxX = (int) Math.max(maxScreenBoundaryX,
                        middleWidth - totalWidth / 2f);

                int minY = (int) Math.min(minScreenBoundaryY - totalHeight,
                        middleHeight - totalHeight / 2f);
                int maxY = (int) Math.max(maxScreenBoundaryY,
                        middleHeight - totalHeight / 2f);

                scroller.fling((int) rectf[0], (int) rectf[1],
                        (int) velocityX, (int) velocityY,
                        minX, maxX, minY, maxY);
                viewInvalidator.extendDuration(scroller.getDuration());
                isFlinging = true;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            super.onLongPress(e);
            float[] originalLocation = {e.getX(), e.getY()};
            // Long presses and taps are reported in map coordinates, so subclasses get positions
            // that do not depend on the current pan or zoom.
            mapInv(originalLocation);
            InteractiveView.this.onLongPress(new PointF(originalLocation[0], originalLocation[1]));
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Panning follows the same switch as flinging.
            if (!isFlingActivated) {
                return true;
            }
            // GestureDetector gives distances as previous minus current position, so they are
            // negated to move the content with the finger.
            matrix.postTranslate(-distanceX, -distanceY);
            invalidateWithTimmer();
            InteractiveView.this.onScroll(distanceX, distanceY);
            isScrolling = true;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // This callback fires only once no second tap has followed, so a double tap does not
            // also report a click.
            float[] originalLocation = {e.getX(), e.getY()};
            mapInv(originalLocation);
            onPointClick(new PointF(originalLocation[0], originalLocation[1]));
            return true;
        }
    }

}
