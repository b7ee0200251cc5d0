/*
 * Keeps two boxes given as fractions of the view, draws them scaled to its current size, and turns
 * a finished tap into a clamped fraction for callback. Each setter changes its box under that
 * box's own lock and asks for a redraw with postInvalidate, which works from any thread. onDraw
 * takes the same lock while it copies a box into pixels, so a box is never drawn half updated.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay for the tracker: draws the detected box (green) and the tracked box (red), both in
 * 0..1 fractions of the view, and reports a tap as a point in 0..1 of the view. The setters may be
 * called from any thread.
 */
public class lxRectView extends View {

    public interface lxRectViewCallback {
        void onlxRectViewClickCbk(PointF ptPercent);
    }

    public lxRectViewCallback callback = null;

    private final RectF detectRect = new RectF();
    private final RectF trackRect = new RectF();
    /**
     * The pixel copy of the box being drawn; only onDraw uses it.
     */
    private final RectF drawRect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public lxRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
    }

    public void setDetectRect(float l, float t, float r, float b) {
        synchronized (detectRect) {
            detectRect.set(l, t, r, b);
        }
        postInvalidate();
    }

    public void setTrackRect(float l, float t, float r, float b) {
        synchronized (trackRect) {
            trackRect.set(l, t, r, b);
        }
        postInvalidate();
    }

    /** Removes both boxes. */
    public void clearRect() {
        synchronized (detectRect) {
            detectRect.setEmpty();
        }
        synchronized (trackRect) {
            trackRect.setEmpty();
        }
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fires only when the finger lifts; a zero size is skipped so nothing is divided by zero.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && callback != null
                && getWidth() > 0 && getHeight() > 0) {
            // Clamped because a finger lifted outside the view gives values beyond 0..1: at width
            // 800, x=200 gives 0.25 and x=-50 gives 0.
            final float x = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
            final float y = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            callback.onlxRectViewClickCbk(new PointF(x, y));
        }
        // Every touch is consumed, so the ACTION_UP that follows the press reaches this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBox(canvas, detectRect, Color.GREEN);
        drawBox(canvas, trackRect, Color.RED);
    }

    private void drawBox(Canvas canvas, RectF box, int color) {
        synchronized (box) {
            // An empty box is not drawn, whether it was cleared or has left >= right.
            if (box.isEmpty()) return;
            // In a 1000 px wide view, left 0.1 and right 0.5 become 100 and 500.
            drawRect.set(box.left * getWidth(), box.top * getHeight(),
                    box.right * getWidth(), box.bottom * getHeight());
        }
        paint.setColor(color);
        canvas.drawRect(drawRect, paint);
    }
}
