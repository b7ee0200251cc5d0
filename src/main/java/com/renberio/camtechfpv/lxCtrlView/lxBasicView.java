/*
 * Holds what every control overlay shares: the Listener that reports button taps, a gyro routine
 * that searches the whole view tree for stick pads, and the abstract state setters and getters.
 * lxCtrlView builds one concrete overlay, sets its listener, forwards its own setters and getters
 * to it unchanged, and calls release before it drops the overlay.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renberio.camtechfpv.myview.lxHraeSlider;

/**
 * Base of the control overlays. Subclasses build the buttons and sticks, answer the getters the
 * control screen polls, and report taps through `listener`.
 */
public abstract class lxBasicView extends FrameLayout {

    /** What the overlay's buttons ask of the screen that holds it. */
    public interface Listener {
        void onReturnBtnClick(lxBasicView v);

        void onPhotoBtnClick(lxBasicView v);

        /** Returns the record state that took effect. */
        boolean onRecordBtnClick(lxBasicView v, boolean isOn);

        void onFilesBtnClick(lxBasicView v);

        void onCloseBtnClick(lxBasicView v);

        void onGyoBtnClick(lxBasicView v, boolean isOn);

        void onMirrorBtnClick(lxBasicView v, boolean isOn);

        void onVr3DBtnClick(lxBasicView v, boolean isOn);

        /** Returns whether the camera switch was accepted. */
        boolean onSwCamBtnClick(lxBasicView v, boolean cam2);

        /**
         * scale is handed on unchanged to lxCtrlViewSclChangeCbk.
         */
        void onSclValueChanged(lxBasicView v, float scale);
    }

    /**
     * Stays null until the holder sets it. lxCtrlView assigns its forwarding listener right after
     * it builds the overlay, so code that reports a tap must allow for null.
     */
    public Listener listener = null;

    public lxBasicView(@NonNull Context context) {
        super(context);
    }

    public lxBasicView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public lxBasicView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gyro values, 0..100 per axis with 50 at centre: placed on every stick pad that is in gyro
     * mode (gyoEnabled); pads the finger drives are left alone.
     */
    public void setGyoValues(float x, float y) {
        // The search starts at this overlay, so every pad anywhere below it is reached.
        setGyoValues(this, x, y);
    }

    private static void setGyoValues(ViewGroup group, float x, float y) {
        // A depth-first walk of the children, so a pad at any depth gets the values, such as a pad
        // inside a layout inside this overlay.
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            // A child that is a lxHraeSlider is handled here, and its own children are never
            // searched, because the ViewGroup branch is the else.
            if (child instanceof lxHraeSlider) {
                final lxHraeSlider slider = (lxHraeSlider) child;
                if (slider.gyoEnabled) slider.setGyoValue(x, y);
            } else if (child instanceof ViewGroup) {
                setGyoValues((ViewGroup) child, x, y);
            }
        }
    }

    /**
     * lxCtrlView calls this before it removes the overlay from the layout, and also from its own
     * release.
     */
    public abstract void release();

    /**
     * lxCtrlView compares this with the wanted type to decide whether to keep this overlay or
     * build a new one.
     */
    public abstract lxCtrlView.ViewType getViewType();

    /**
     * Reached through lxCtrlView.setRecordText with the text as given.
     */
    public abstract void setRecordText(String text);

    public abstract void setCtrlUdrlRLmode(boolean bRLmode);

    public abstract void setDeviceOrientation(int deviceOrientation);

    public abstract void setTrimPercent(float lr, float ud);

    public abstract int getXyRollFlag();

    public abstract void setRollBtnState(boolean isselected);

    public abstract void setUpBtnState(boolean isselected);

    public abstract void setDownBtnState(boolean isselected);

    public abstract void setStopBtnState(boolean isselected);

    public abstract void setRecordBtnState(boolean isselected);

    public abstract void setPathBtnState(boolean isselected);

    public abstract void setHlBtnState(boolean isselected);

    public abstract void setGyoBtnState(boolean isselected);

    public abstract void setOnoffBtnState(boolean isselected);

    public abstract void setMoreBtnState(boolean isselected);

    public abstract void setMirrorBtnState(boolean isselected);

    public abstract void setVr3DBtnState(boolean isselected);

    /**
     * lxCtrlView.updateMirror returns this value unchanged.
     */
    public abstract boolean isMirrorForCam(boolean cam);

    public abstract void setSwCamBtnState(boolean cam2);

    /**
     * lxCtrlView calls this with its stored ready flag each time it builds an overlay and each
     * time the flag changes.
     */
    public abstract void setCtrlEnabled(boolean canBeUsed);

    /**
     * Reached from lxCtrlView.updateScale with the pinch scale and the pinch state.
     */
    public abstract void setSclValue(float scale, int state);

    public abstract void setSwCamBtnVisible(boolean b);

    public abstract void setHandFlowBtnState(boolean isselected);

    public abstract void setPersonFlowBtnState(boolean isselected);

    /**
     * Most getters from here on are reached through the lxCtrlView getters of the same name, which
     * return the value as it is.
     */
    public abstract boolean getHandFlowState();

    public abstract boolean getSwCamBtnState();

    public abstract boolean getGestureBtnState();

    public abstract boolean getBackBtnState();

    public abstract boolean getRollBtnState();

    public abstract boolean getUpBtnState();

    public abstract boolean getDownBtnState();

    public abstract boolean getStopBtnState();

    public abstract boolean getRecordBtnState();

    public abstract int getSpeedBtnState();

    public abstract boolean getPathBtnState();

    public abstract boolean getHlBtnState();

    public abstract boolean getGyoBtnState();

    public abstract boolean getOnoffBtnState();

    public abstract boolean getMoreBtnState();

    public abstract boolean getMirrorBtnState();

    public abstract boolean getVr3DBtnState();

    public abstract boolean getHeadlessBtnState();

    public abstract boolean getGyoCheckBtnState();

    public abstract float getTrSliderYpercent();

    public abstract float getTrSliderXpercent();

    public abstract float getEaSliderXpercent();

    public abstract float getEaSliderYpercent();

    public abstract float getPathPercentX();

    public abstract float getPathPercentY();

    public abstract float getRTuningVpercent();

    public abstract float getATuningVpercent();

    public abstract float getETuningVpercent();

    public abstract float getTTuningVpercent();
}
