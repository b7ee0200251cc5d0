/*
 * Touches build a Path that onDraw strokes. ACTION_DOWN resets the path and stores the start
 * point; each ACTION_MOVE extends the path and reports the offset from that point. Up or cancel
 * reports zero but leaves the stroke drawn until the next down or clear().
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Finger path. Draws the path the finger takes and, while it moves, reports its offset from
 * where it landed in percent of the view size (x right, y up). Lifting reports 0,0.
 */
public class lxPathView extends View {

    public interface Listener {
        void onPathChanged(lxPathView view, PointF pathPoint);
    }

    public Listener listener = null;

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set at each ACTION_DOWN; every move offset is measured from here.
     */
    private float startX, startY;

    public lxPathView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.CYAN);
        paint.setStrokeWidth(6f);
    }

    /** Removes the drawn path. */
    public void clear() {
        path.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                startX = x;
                startY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                // Math.max(1, …) avoids dividing by zero before layout. Example: a 1000 px wide
                // view and a finger 250 px right of its start report 25; y is startY - y so that
                // upward is positive.
                report((x - startX) * 100f / Math.max(1, getWidth()),
                        (startY - y) * 100f / Math.max(1, getHeight()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                report(0f, 0f);
                break;
        }
        // Redraws after every event, so the stroke stays visible after the finger lifts.
        invalidate();
        return true;
    }

    private void report(float dx, float dy) {
        if (listener != null) listener.onPathChanged(this, new PointF(dx, dy));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
