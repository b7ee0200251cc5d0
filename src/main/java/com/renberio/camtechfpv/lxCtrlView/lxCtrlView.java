/*
 * Wraps one control overlay and stands between it and the control screen. The constructor builds
 * the only overlay type at once, so basicView is set before any other method runs, and the
 * forwarding methods use it without a null check. Button events come in through basicListener and
 * go out through callback. busy and deviceReady are kept here, so they apply to the overlay in
 * place and, for deviceReady, to any overlay built later. Layout params set on this view also size
 * the overlay to the same width and height.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import unnamed.UiUtil;

/**
 * The control overlay the control screen adds. It holds the overlay for the current view type,
 * sizes it to its own layout params, hands the screen's getters and setters on to it, and turns
 * the overlay's button events into lxCtrlViewCallback calls.
 */
public class lxCtrlView extends FrameLayout {

    /**
     * There is only one value, so after the constructor the reuse check in setViewType always
     * keeps the overlay.
     */
    public enum ViewType {
        elxCtrlViewTypeFld
    }

    /** What the control screen does for the overlay's buttons. */
    public interface lxCtrlViewCallback {
        void onBackClick(lxBasicView v);

        void onPhotoClick(lxBasicView v);

        /** Returns the record state that took effect. */
        boolean onRecordClick(lxBasicView v, boolean isOn);

        void onFilesClick(lxBasicView v);

        void onExtraBtnClick(lxBasicView v);

        void onOrientationToggle(lxBasicView v, boolean isOn);

        void onMirrorToggle(lxBasicView v, boolean isOn);

        void onVr3dToggle(lxBasicView v, boolean isOn);

        /** Returns whether the camera switch was accepted. */
        boolean onFlagToggle(lxBasicView v, boolean isOn);

        void lxCtrlViewSclChangeCbk(lxBasicView v, float scale);
    }

    /**
     * Null until setCallback is called; while it is null, taps are dropped and the record and
     * camera-switch answers are false.
     */
    private lxCtrlViewCallback callback = null;
    private lxBasicView basicView = null;
    /**
     * Set by setBusy and read by both touch overrides.
     */
    private boolean busy = false;
    /**
     * Kept so setViewType can give a newly built overlay the current ready state; false until
     * setDeviceReady is called.
     */
    private boolean deviceReady = false;

    /**
     * Forwards each overlay event to callback and renames some of them: close goes to
     * onExtraBtnClick, gyro to onOrientationToggle, and the camera switch to onFlagToggle, with
     * cam2 passed as isOn.
     */
    private final lxBasicView.Listener basicListener = new lxBasicView.Listener() {
        @Override
        public void onReturnBtnClick(lxBasicView v) {
            if (callback != null) callback.onBackClick(v);
        }

        @Override
        public void onPhotoBtnClick(lxBasicView v) {
            if (callback != null) callback.onPhotoClick(v);
        }

        @Override
        public boolean onRecordBtnClick(lxBasicView v, boolean isOn) {
            // With no callback the overlay is told false, meaning no recording took effect.
            return callback != null && callback.onRecordClick(v, isOn);
        }

        @Override
        public void onFilesBtnClick(lxBasicView v) {
            if (callback != null) callback.onFilesClick(v);
        }

        @Override
        public void onCloseBtnClick(lxBasicView v) {
            if (callback != null) callback.onExtraBtnClick(v);
        }

        @Override
        public void onGyoBtnClick(lxBasicView v, boolean isOn) {
            if (callback != null) callback.onOrientationToggle(v, isOn);
        }

        @Override
        public void onMirrorBtnClick(lxBasicView v, boolean isOn) {
            if (callback != null) callback.onMirrorToggle(v, isOn);
        }

        @Override
        public void onVr3DBtnClick(lxBasicView v, boolean isOn) {
            if (callback != null) callback.onVr3dToggle(v, isOn);
        }

        @Override
        public boolean onSwCamBtnClick(lxBasicView v, boolean cam2) {
            // Short-circuits to false with no callback, so the switch counts as refused.
            return callback != null && callback.onFlagToggle(v, cam2);
        }

        @Override
        public void onSclValueChanged(lxBasicView v, float scale) {
            if (callback != null) callback.lxCtrlViewSclChangeCbk(v, scale);
        }
    };

    public lxCtrlView(Context context) {
        super(context);
        // The overlay is built here while the layout params are still null, so setLayoutParams
        // sizes it later.
        setViewType(ViewType.elxCtrlViewTypeFld);
    }

    public void setCallback(lxCtrlViewCallback callback) {
        this.callback = callback;
    }

    /** Keeps the overlay when it already is of this type, else builds a new one. */
    public void setViewType(ViewType type) {
        // An overlay that is already of the wanted type is kept as it is, together with its state.
        if (basicView != null && basicView.getViewType() == type) return;
        if (basicView != null) {
            // release runs while the old overlay is still in the layout, before removeView.
            basicView.release();
            removeView(basicView);
        }
        // elxCtrlViewTypeFld is the only type.
        basicView = new lxFldCtrlView(getContext());
        // The listener is set before addView, so the overlay reports through basicListener from
        // the moment it is shown.
        basicView.listener = basicListener;
        addView(basicView);
        // Sizes the new overlay to the params this view already has; this is skipped while they
        // are unset.
        sizeChild(getLayoutParams());
        // The new overlay starts with the stored ready state rather than its own.
        basicView.setCtrlEnabled(deviceReady);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Every new size set on this view is passed to the overlay as well.
        sizeChild(params);
    }

    private void sizeChild(ViewGroup.LayoutParams params) {
        // Only fixed sizes apply: MATCH_PARENT and WRAP_CONTENT are negative and 0 means no size,
        // and these leave the overlay as it is. Params of 1280x720 give the overlay a frame at 0,0
        // sized 1280x720.
        if (basicView == null || params == null || params.width <= 0 || params.height <= 0) return;
        UiUtil.setFrame(0, 0, params.width, params.height, basicView);
    }

    /** While busy the overlay is dimmed and takes no touches. */
    public void setBusy(boolean busy) {
        this.busy = busy;
        // Half alpha shows the busy state, while the touch overrides below refuse the taps.
        setAlpha(busy ? 0.5f : 1.0f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While busy, every touch is taken from the children, so no button or stick sees it.
        return busy || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While busy, the taken touches are consumed, so views behind the overlay don't get them
        // either.
        return busy || super.onTouchEvent(event);
    }

    /** Whether the device takes control frames; the overlay enables its controls to match. */
    public void setDeviceReady(boolean ready) {
        deviceReady = ready;
        // Stored first, so an overlay built later gets the same state.
        basicView.setCtrlEnabled(ready);
    }

    /** Gyro values 0..100; they move the stick that gravity mode drives. */
    public void setGyoValues(float x, float y) {
        basicView.setGyoValues(x, y);
    }

    /** The mirror state for the given camera. */
    public boolean updateMirror(boolean cam) {
        return basicView.isMirrorForCam(cam);
    }

    /** The zoom slider follows a pinch: scale and the pinch state. */
    public void updateScale(float scale, int state) {
        basicView.setSclValue(scale, state);
    }

    public void release() {
        basicView.release();
    }

    public void setRecordText(String text) {
        basicView.setRecordText(text);
    }

    public void setRecordBtnState(boolean isselected) {
        basicView.setRecordBtnState(isselected);
    }

    public void setOnoffBtnState(boolean isselected) {
        basicView.setOnoffBtnState(isselected);
    }

    public int getXyRollFlag() {
        return basicView.getXyRollFlag();
    }

    public boolean getHandFlowState() {
        return basicView.getHandFlowState();
    }

    public boolean getSwCamBtnState() {
        return basicView.getSwCamBtnState();
    }

    public boolean getGestureBtnState() {
        return basicView.getGestureBtnState();
    }

    public boolean getBackBtnState() {
        return basicView.getBackBtnState();
    }

    public boolean getRollBtnState() {
        return basicView.getRollBtnState();
    }

    public boolean getUpBtnState() {
        return basicView.getUpBtnState();
    }

    public boolean getDownBtnState() {
        return basicView.getDownBtnState();
    }

    public boolean getStopBtnState() {
        return basicView.getStopBtnState();
    }

    public boolean getRecordBtnState() {
        return basicView.getRecordBtnState();
    }

    public int getSpeedBtnState() {
        return basicView.getSpeedBtnState();
    }

    public boolean getHlBtnState() {
        return basicView.getHlBtnState();
    }

    public boolean getGyoBtnState() {
        return basicView.getGyoBtnState();
    }

    public boolean getOnoffBtnState() {
        return basicView.getOnoffBtnState();
    }

    public boolean getMirrorBtnState() {
        return basicView.getMirrorBtnState();
    }

    public boolean getHeadlessBtnState() {
        return basicView.getHeadlessBtnState();
    }

    public boolean getGyoCheckBtnState() {
        return basicView.getGyoCheckBtnState();
    }

    public float getTrSliderYpercent() {
        return basicView.getTrSliderYpercent();
    }

    public float getTrSliderXpercent() {
        return basicView.getTrSliderXpercent();
    }

    public float getEaSliderXpercent() {
        return basicView.getEaSliderXpercent();
    }

    public float getEaSliderYpercent() {
        return basicView.getEaSliderYpercent();
    }

    public float getPathPercentX() {
        return basicView.getPathPercentX();
    }

    public float getPathPercentY() {
        return basicView.getPathPercentY();
    }

    public float getRTuningVpercent() {
        return basicView.getRTuningVpercent();
    }

    public float getATuningVpercent() {
        return basicView.getATuningVpercent();
    }

    public float getETuningVpercent() {
        return basicView.getETuningVpercent();
    }

    public float getTTuningVpercent() {
        return basicView.getTTuningVpercent();
    }
}
