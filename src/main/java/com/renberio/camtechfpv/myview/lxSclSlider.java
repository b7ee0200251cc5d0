/*
 * Keeps one value clamped to MIN..MAX. A touch sets it from the finger's x across the width and
 * reports the knob position as a whole percent. setScale changes the value and pinch state without
 * calling the listener. onDraw places the knob using fraction() along a track inset by the knob
 * radius.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Zoom slider over the picture's scale limits 1.0..5.9. Dragging sets the scale and tells the
 * listener the knob position in percent; setScale makes it follow a pinch.
 */
public class lxSclSlider extends View {

    public interface Listener {
        void onSclChanged(lxSclSlider slider, int total);
    }

    public static final float MIN = 1.0f, MAX = 5.9f;

    public Listener listener = null;

    private float value = MIN;
    // The pinch state last handed in: 0 stopped, 1 started, 2 scaling.
    private int pinchState = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public lxSclSlider(Context context) {
        super(context);
    }

    /** Follows the picture's scale; state is the pinch state (the knob is lit while pinching). */
    public void setScale(float scale, int state) {
        // The listener is not called here, so following a pinch does not echo back as a drag.
        value = clamp(scale);
        pinchState = state;
        invalidate();
    }

    /** The scale, 1.0..5.9. */
    public float getValue() {
        return value;
    }

    private static float clamp(float v) {
        return v < MIN ? MIN : (v > MAX ? MAX : v);
    }

    private float fraction() {
        // The value's place in MIN..MAX as 0..1; for example, 3.45 gives 2.45 / 4.9 = 0.5.
        return (value - MIN) / (MAX - MIN);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Up and cancel change nothing; every event is still consumed.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A finger beyond either edge gives f outside 0..1, which clamp then bounds.
                // Example: width 490 and x 245 give f 0.5, value 3.45, and total 50.
                final float f = event.getX() / Math.max(1, getWidth());
                value = clamp(MIN + f * (MAX - MIN));
                invalidate();
                // Reports the knob position as a rounded percent of the track, not the scale
                // value.
                if (listener != null) listener.onSclChanged(this, Math.round(fraction() * 100f));
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth();
        final float h = getHeight();
        final float r = h * 0.3f;
        paint.setStrokeWidth(Math.max(2f, h * 0.08f));
        paint.setColor(Color.WHITE);
        canvas.drawLine(r, h / 2f, w - r, h / 2f, paint);
        paint.setColor(pinchState != 0 ? Color.YELLOW : Color.GREEN);
        // The knob centre runs from r to w - r, so the whole knob stays inside the view.
        canvas.drawCircle(r + (w - 2 * r) * fraction(), h / 2f, r, paint);
    }
}
