/*
 * Turns finger drags, or gyro values while gyoEnabled is set, into a knob position held in knobX
 * and knobY, each -1..1. setKnob clamps that position to the enabled directions and is the only
 * place it changes. Each change, and each setTrim call, runs notifyChanged, which redraws and
 * reports the trimmed percents mapped into the setRange scale. Touches record the finger and knob
 * at ACTION_DOWN so that moves are relative, and refresh sends the knob back to rest once touching
 * is cleared. radius() sizes both the drawing and the drag travel, so a one-radius drag equals the
 * knob's full drawn reach.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stick pad. The knob follows the finger from where it lands (one guide radius of travel is full
 * deflection) and springs back to centre when the finger lifts; with setMiddleEyVl off the Y axis
 * keeps its height instead. While gyoEnabled is set the finger is ignored and setGyoValue places
 * the knob. Each axis reads 0..1 with 0.5 at centre, 1 = right / up.
 */
public class lxHraeSlider extends View {

    /** Guide centre offset from the view centre, as fractions of the view width and height. */
    public static class Ofst {
        /**
         * Only onDraw reads the offset; drags are measured relative to where the finger landed, so
         * the offset moves the drawing but not the values.
         */
        public final float x, y;

        public Ofst(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /** Which directions the knob may move: left, right, up, down. */
    public static class EnMg {
        public final boolean left, right, up, down;

        public EnMg(boolean left, boolean right, boolean up, boolean down) {
            this.left = left;
            this.right = right;
            this.up = up;
            this.down = down;
        }
    }

    /** The knob position in the setRange scale. */
    public static class ChangedValue {
        public final float x, y;

        public ChangedValue(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public interface Listener {
        void onSliderChanged(lxHraeSlider slider, ChangedValue changedValue);
    }

    public Listener listener = null;
    /** While true, touches are ignored and the knob is set from outside (gyro values). */
    public boolean gyoEnabled = false;

    /**
     * The output range is used only by notifyChanged, and the value range only by setGyoValue.
     */
    private float rangeMin = 0f, rangeMax = 1f;
    private float valueMin = 0f, valueMax = 1f;
    private Ofst ofst = new Ofst(0f, 0f);
    private EnMg enMg = new EnMg(true, true, true, true);
    /**
     * At 0.5 a trim adds nothing in getXPercent and getYPercent.
     */
    private float trimX = 0.5f, trimY = 0.5f;
    private boolean bHidden = false;
    private boolean middleEyVl = true;

    // Knob position, -1..1 per axis, y up.
    private float knobX = 0f, knobY = 0f;
    /**
     * True from ACTION_DOWN until up or cancel; while it is set, refresh leaves the knob where the
     * finger holds it.
     */
    private boolean touching = false;
    /**
     * Captured at ACTION_DOWN so each move is an offset from the landing point added to the knob's
     * position at that moment, for example a Y height kept with middleEyVl off.
     */
    private float downX, downY, downKnobX, downKnobY;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public lxHraeSlider(Context context) {
        super(context);
    }

    /** The scale ChangedValue reports in (min at left / bottom, max at right / top). */
    public void setRange(float min, float max) {
        rangeMin = min;
        rangeMax = max;
    }

    /** The scale setGyoValue takes its values in. */
    public void setValueRange(float min, float max) {
        valueMin = min;
        valueMax = max;
    }

    public void setOfst(Ofst ofst) {
        this.ofst = ofst;
        invalidate();
    }

    public void setEnMg(EnMg enMg) {
        this.enMg = enMg;
        // Re-clamps the current knob, so turning off a direction the knob sits in snaps that axis
        // to 0 and notifies.
        setKnob(knobX, knobY);
    }

    /** Trims added to the reported percents; 0..1 with 0.5 = no trim. */
    public void setTrim(float lr, float ud) {
        trimX = lr;
        trimY = ud;
        // Notifies even though the knob has not moved, because the reported percents include the
        // trims.
        notifyChanged();
    }

    /** Hides the guide drawing (circle, cross and knob). */
    public void setbHidden(boolean hidden) {
        bHidden = hidden;
        invalidate();
    }

    /** On: Y springs back to centre on release; off: Y keeps its height. */
    public void setMiddleEyVl(boolean middle) {
        middleEyVl = middle;
    }

    /** Places the knob from outside (values in the setValueRange scale); only while gyoEnabled. */
    public void setGyoValue(float x, float y) {
        // Returns on an empty value range to avoid dividing by zero.
        if (!gyoEnabled || valueMax == valueMin) return;
        // Example: value range 0..200 and x = 150 give fx = 0.75, which becomes knob 0.5.
        final float fx = (x - valueMin) / (valueMax - valueMin);
        final float fy = (y - valueMin) / (valueMax - valueMin);
        setKnob(fx * 2f - 1f, fy * 2f - 1f);
    }

    /** Applies the current modes: a pad no finger or gyro holds returns to its rest place. */
    public void refresh() {
        if (!touching && !gyoEnabled) {
            // With middleEyVl off, knobY passes through unchanged, so only X returns to centre.
            setKnob(0f, middleEyVl ? 0f : knobY);
        }
        invalidate();
    }

    public float getXPercent() {
        // Example: knobX 0.5 and trimX 0.6 give 0.5 + 0.25 + 0.1 = 0.85; the clamp stops a trim
        // from pushing the result past 0 or 1.
        return clamp(0.5f + knobX / 2f + (trimX - 0.5f), 0f, 1f);
    }

    public float getYPercent() {
        return clamp(0.5f + knobY / 2f + (trimY - 0.5f), 0f, 1f);
    }

    private float radius() {
        // A fifth of the shorter side; it is 0 before layout, which the ACTION_MOVE branch checks
        // for.
        return Math.min(getWidth(), getHeight()) * 0.2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed without moving the knob, so the gyro alone places it.
        if (gyoEnabled) return true;
        final float r = radius();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                downX = event.getX();
                downY = event.getY();
                downKnobX = knobX;
                downKnobY = knobY;
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Skips a move with no preceding down, and a zero radius that would divide by
                // zero.
                if (!touching || r <= 0) return true;
                // Y is subtracted because screen y grows downward while knob y grows up. Example:
                // with r = 100, moving 50 px right and 30 px down shifts the knob by +0.5 and
                // -0.3.
                setKnob(downKnobX + (event.getX() - downX) / r, downKnobY - (event.getY() - downY) / r);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // touching is cleared first, so refresh treats the pad as released.
                refresh();
                return true;
        }
        return true;
    }

    private void setKnob(float x, float y) {
        // A disabled direction's bound becomes 0; with left off, x ranges 0..1.
        x = clamp(x, enMg.left ? -1f : 0f, enMg.right ? 1f : 0f);
        y = clamp(y, enMg.down ? -1f : 0f, enMg.up ? 1f : 0f);
        // Unchanged values return early, so repeated moves to the same place do not call the
        // listener again.
        if (x == knobX && y == knobY) return;
        knobX = x;
        knobY = y;
        notifyChanged();
    }

    private void notifyChanged() {
        invalidate();
        if (listener != null) {
            // Both axes share one span. Example: range 0..200 and a percent of 0.75 report 150.
            final float span = rangeMax - rangeMin;
            listener.onSliderChanged(this, new ChangedValue(rangeMin + getXPercent() * span,
                    rangeMin + getYPercent() * span));
        }
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bHidden) return;
        final float r = radius();
        // The guide centre is moved from the view centre by the Ofst fractions of the width and
        // height.
        final float cx = getWidth() * (0.5f + ofst.x);
        final float cy = getHeight() * (0.5f + ofst.y);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, r * 0.03f));
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        canvas.drawLine(cx - r, cy, cx + r, cy, paint);
        canvas.drawLine(cx, cy - r, cx, cy + r, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(gyoEnabled ? Color.YELLOW : Color.LTGRAY);
        // The knob is drawn at knobX·r to the right and knobY·r upward, the minus turning knob-up
        // into canvas-up.
        canvas.drawCircle(cx + knobX * r, cy - knobY * r, r * 0.35f, paint);
    }
}
