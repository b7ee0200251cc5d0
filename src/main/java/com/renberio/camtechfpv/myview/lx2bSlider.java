/*
 * Maps a touch's x position onto an integer range and draws the value as a knob on a bar, with the
 * number above it when the title is shown. Every change goes through setValue, which clamps and
 * redraws; only touches call callback, and only when the value changed.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal value slider with an optional title showing the value. Dragging sets `value`
 * within the range and tells the callback.
 */
public class lx2bSlider extends View {

    public interface Callback {
        void onlx2bSliderValueChange(lx2bSlider slider);
    }

    public Callback callback = null;
    /**
     * The field is public, so code that writes it directly skips both the clamp and the redraw.
     */
    public int value = 0;

    private int min = 0, max = 100;
    private boolean titleShow = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public lx2bSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        // Re-clamps the current value into the new range: 150 becomes 100 after setRange(0, 100),
        // and callback is not called.
        setValue(value);
    }

    /** Sets the value (clamped to the range) without telling the callback. */
    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    public void setTitleShow(boolean show) {
        titleShow = show;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // x as a fraction of the width, where max(1, ..) avoids dividing by zero before
                // layout. At width 200, x 50 gives 0.25, which is 25 in a 0..100 range; setValue
                // clamps touches beyond the edges.
                final float f = event.getX() / Math.max(1, getWidth());
                final int before = value;
                setValue(min + Math.round(f * (max - min)));
                if (value != before && callback != null) callback.onlx2bSliderValueChange(this);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth();
        final float h = getHeight();
        // With a title shown, the bar moves down to leave room for the number above it.
        final float barY = titleShow ? h * 0.75f : h / 2f;
        final float r = h * 0.15f;
        // 0 when the range is empty or inverted, which avoids a divide by zero and puts the knob
        // at the left end.
        final float f = max > min ? (value - min) / (float) (max - min) : 0f;
        paint.setStrokeWidth(Math.max(2f, h * 0.05f));
        paint.setColor(Color.WHITE);
        canvas.drawLine(r, barY, w - r, barY, paint);
        canvas.drawCircle(r + (w - 2 * r) * f, barY, r, paint);
        if (titleShow) {
            paint.setTextSize(h * 0.35f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(value), w / 2f, h * 0.4f, paint);
        }
    }
}
