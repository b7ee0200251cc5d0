/*
 * Holds one step value, changes it on taps and draws it. onTouchEvent steps the value through
 * setValue, which clamps it and redraws, and then tells listener only if the value really moved.
 * onDraw reads the value as a fraction through getSeekPrecent.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Trim bar, 0..64 with 32 at centre. A tap on the left half steps the value down by one, on the
 * right half up by one, and the listener hears each step.
 */
public class lgCarSlider extends View {

    public interface Listener {
        void onTuningChanged(lgCarSlider slider, float value);
    }

    public static final float MAX = 64f;

    public Listener listener = null;

    /**
     * Starts at the centre, 32.
     */
    private float value = MAX / 2f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public lgCarSlider(Context context) {
        super(context);
    }

    /** Sets the value (clamped to 0..64) without telling the listener. */
    public void setValue(float value) {
        // For example, 70 becomes 64 and -3 becomes 0.
        this.value = Math.max(0f, Math.min(MAX, value));
        invalidate();
    }

    /** The value as a fraction of the range: 0.5 at centre. */
    public float getSeekPrecent() {
        return value / MAX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press counts, so each tap is one step and holding the finger down does not
        // repeat.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final float before = value;
            // The direction depends only on which half of the full width is touched, not on the
            // drawn buttons.
            setValue(value + (event.getX() < getWidth() / 2f ? -1f : 1f));
            // At either end the clamp leaves the value as it was, so a right tap at 64 tells no
            // one.
            if (value != before && listener != null) listener.onTuningChanged(this, value);
        }
        // Every event is consumed, so later touches keep coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth();
        final float h = getHeight();
        // Each step button is a square as wide as the bar is high.
        final float btn = h;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x80000000);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);

        // Step buttons: minus at the left end, plus at the right end.
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(Math.max(2f, h * 0.08f));
        canvas.drawLine(btn * 0.25f, h / 2f, btn * 0.75f, h / 2f, paint);
        canvas.drawLine(w - btn * 0.75f, h / 2f, w - btn * 0.25f, h / 2f, paint);
        canvas.drawLine(w - btn / 2f, h * 0.25f, w - btn / 2f, h * 0.75f, paint);

        // Track between the buttons, with the centre tick and the value marker.
        final float left = btn;
        final float right = w - btn;
        canvas.drawLine(left, h / 2f, right, h / 2f, paint);
        canvas.drawLine((left + right) / 2f, h * 0.2f, (left + right) / 2f, h * 0.8f, paint);
        paint.setColor(Color.GREEN);
        // The marker sits at left + span * fraction: with w 400 and h 50 the track runs from 50 to
        // 350, and value 32 (0.5) puts the marker at 200.
        canvas.drawCircle(left + (right - left) * getSeekPrecent(), h / 2f, h * 0.25f, paint);
    }
}
