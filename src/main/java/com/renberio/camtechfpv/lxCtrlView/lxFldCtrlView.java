/*
 * Builds a full-screen flight control overlay and keeps its state: two touch pads, three trim
 * sliders, a zoom slider, a path drawing view, and columns of image buttons. Its own children
 * report touches, path points, trim changes and zoom changes back through the listener interfaces
 * it implements. Button clicks go through onClick to the matching set…State methods, which update
 * visibility and tell the inherited listener. Layout runs only from setLayoutParams once
 * construction is done. It sizes everything from the given width and height, then restores trim,
 * hand mode and mirror from preferences. A background thread started in init posts a check to the
 * UI thread every 5 ms that clears held buttons after a timeout, and it stops once release() sets
 * runState to 2.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lcfld.hawkeye.R;
import com.renberio.camtechfpv.myview.lgCarSlider;
import com.renberio.camtechfpv.myview.lxBtn;
import com.renberio.camtechfpv.myview.lxHraeSlider;
import com.renberio.camtechfpv.myview.lxPathView;
import com.renberio.camtechfpv.myview.lxSclSlider;

import unnamed.AnimUtil;
import unnamed.PrefsUtil;
import unnamed.UiUtil;

/**
 * Every child created here gets this instance as its listener, so this one object handles clicks,
 * pad moves, path points, trim changes and zoom changes. Callers read the results through the
 * overridden getters or get them pushed through the inherited listener field.
 */
public class lxFldCtrlView extends lxBasicView implements View.OnClickListener, lgCarSlider.Listener, lxHraeSlider.Listener, lxPathView.Listener, lxSclSlider.Listener {

    /**
     * Kept for preference access and system services. init sets it before any child is built.
     */
    private Context context = null;

    private lxSclSlider sclSlider;
    private lxPathView pathView;
    /**
     * The two half-screen pads. Which pad feeds which X axis depends on rlFlipped and the gyro
     * button; see getTrSliderXpercent.
     */
    private lxHraeSlider trSlider, eaSlider;
    /**
     * Trim sliders. Their values are saved by onTuningChanged and restored by loadUserData.
     */
    private lgCarSlider elevSlider, aileSlider, ruddSlider;

    /**
     * Holds the five extra toggles in one row. setMoreBtnState shows and hides it.
     */
    private FrameLayout morePanel;
    private lxBtn mirrorBtn;
    private lxBtn gestureBtn;
    private lxBtn vr3DBtn;
    private lxBtn headlessBtn;
    private lxBtn gyoCheckBtn;
    /**
     * Holds the pads, trim sliders, path view and the four flight buttons, so on/off and the zoom
     * slide hide or move all of them together.
     */
    private FrameLayout ctrlLayer;

    private lxBtn swCamBtn, closeBtn;
    private lxBtn upBtn, downBtn, stopBtn, rollBtn;
    private lxBtn returnBtn, photoBtn, recordBtn, pathBtn, speedBtn, filesBtn;
    private lxBtn hlBtn, gyoBtn, onoffBtn, moreBtn, sclBtn;
    private TextView recordTimeText;

    /**
     * Vertical offset given to both pads when they are created. setCtrlUdrlRLmode later replaces
     * it on both.
     */
    private static float ofstScale;
    /**
     * Latest scaled path offset, read by getPathPercentX/Y. It is reset to 0,0 whenever path mode
     * or on/off changes.
     */
    private final PointF pathPoint = new PointF(0f, 0f);

    // 0: thread stopped, 1: running, 2: stop requested
    private volatile int runState;
    /**
     * Set last in init. Until it is true, setLayoutParams only records the size and lays nothing
     * out.
     */
    boolean initialized;

    public lxFldCtrlView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxFldCtrlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxFldCtrlView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 0 means no roll direction has been picked yet. 1 or -1 is a roll along X on eaSlider, and 2
     * or -2 is a roll along Y. It is set in onSliderChanged and cleared when rollBtn is reset.
     */
    private int xyRollFlag;
    /**
     * Always 0, 1 or 2 after setSpeedLevel. It picks the speed icon and is returned by
     * getSpeedBtnState.
     */
    private int speedIndex;

    /**
     * Children must exist before the initial states are applied, because setHlBtnState and
     * setOnoffBtnState touch the buttons, pads and path view.
     */
    private void init(Context context) {
        this.context = context;

        setBackgroundColor(Color.TRANSPARENT);

        initViews();
        initRecordText();
        initMoreButtons();

        // The view starts with the four flight buttons shown, ctrlLayer invisible, and gyro
        // cleared through setOnoffBtnState.
        setHlBtnState(true);
        setOnoffBtnState(false);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Single-element arrays serve as mutable timestamps that the inner Runnable can
                // capture and update. Each holds the last time its button was seen unselected.
                long[] upTimes = new long[]{0};
                long[] downTimes = new long[]{0};
                long[] stopTimes = new long[]{0};
                long[] rollOffTimes = new long[]{0};
                long[] rollOnTimes = new long[]{0};
                long[] gyoTimes = new long[]{0};
                // Loops until release() changes runState from 1, or the sleep is interrupted.
                while (runState == 1) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ex) {
                        break;
                    }

                    // Read on the background thread. The posted task stores it into the roll
                    // timestamps, while checkHoldTimeout reads its own current time.
                    final long now = System.currentTimeMillis();
                    // Posted so that every button change and every read of xyRollFlag here happens
                    // on the UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Up, down and stop clear themselves once they have stayed selected
                            // for more than 1200 since they were last seen unselected.
                            checkHoldTimeout(upBtn, upTimes, 1200);
                            checkHoldTimeout(downBtn, downTimes, 1200);
                            checkHoldTimeout(stopBtn, stopTimes, 1200);

                            // While a roll direction is set, rollBtn is cleared 500 after the flag
                            // last was 0. For example, a flag set at t=1000 clears the button and
                            // the flag just after t=1500. rollOnTimes is kept current meanwhile,
                            // so the 3000 check below does not fire.
                            if (xyRollFlag != 0) {
                                rollOnTimes[0] = now;
                                checkHoldTimeout(rollBtn, rollOffTimes, 500);
                            } else {
                                rollOffTimes[0] = now;
                            }
                            // With rollBtn selected but no direction chosen, rollOnTimes stops
                            // advancing, and the button clears itself after 3000.
                            checkHoldTimeout(rollBtn, rollOnTimes, 3000);

                            // The gyro check toggle also acts as a 1200 pulse.
                            checkHoldTimeout(gyoCheckBtn, gyoTimes, 1200);
                        }
                    });
                }
                // Back at 0, so a later release() returns at once.
                runState = 0;
                Log.d("lxFldCtrlView", "退出线程 onThread:" + "lxFldCtrlView");
            }
        });
        // Running before the thread starts, so a release() that comes first is not lost.
        runState = 1;
        t.start();
        initialized = true;
    }

    /**
     * startTime[0] follows the current time while bt is unselected. Once bt is selected, the gap
     * grows until it passes plusT and the button is reset. For example, if startTime was 1000 and
     * plusT is 1200, the reset happens on the first tick after 2200. Null arguments are ignored.
     */
    private void checkHoldTimeout(lxBtn bt, long[] startTime, long plusT) {
        if(bt==null || startTime==null)return;
        final long now = System.currentTimeMillis();
        if (bt.getSel()) {
            if (now - startTime[0] > plusT) resetBtn(bt);
        } else {
            startTime[0] = now;
        }
    }

    private void resetBtn(lxBtn bt) {
        if(bt==null)return;
        // Clearing the roll flag together with rollBtn lets onSliderChanged detect a new direction
        // the next time the button is selected.
        if (bt == rollBtn) xyRollFlag = 0;
        bt.setSel(false);
    }

    /**
     * In a FrameLayout, later children draw above earlier ones. So sclSlider lies beneath
     * ctrlLayer, and the buttons added to this draw over ctrlLayer.
     */
    private void initViews() {
        sclSlider = createSclSlider(context, this);
        sclSlider.listener = this;
        sclSlider.setVisibility(GONE);

        ctrlLayer = createLayer(context, this, Color.TRANSPARENT);

        // The path view is added first inside ctrlLayer, so the pads, sliders and flight buttons
        // draw over it.
        pathView = createPathView(context, ctrlLayer, this);
        trSlider = createHraeSlider(context, ctrlLayer, 0, 100, this);
        trSlider.setAlpha(0.6f);
        eaSlider = createHraeSlider(context, ctrlLayer, 0, 100, this);
        eaSlider.setAlpha(0.6f);
        elevSlider = createCarSlider(context, ctrlLayer, this);
        aileSlider = createCarSlider(context, ctrlLayer, this);
        ruddSlider = createCarSlider(context, ctrlLayer, this);

        // Buttons inside ctrlLayer are hidden along with it when control is switched off.
        upBtn = createButton(context, ctrlLayer, true, this, R.drawable.takeoff_nor, R.drawable.takeoff_sel);
        downBtn = createButton(context, ctrlLayer, true, this, R.drawable.landing_nor, R.drawable.landing_sel);
        stopBtn = createButton(context, ctrlLayer, true, this, R.drawable.stop_btn_nor, R.drawable.stop_btn_sel);
        rollBtn = createButton(context, ctrlLayer, true, this, R.drawable.roll360_nor, R.drawable.roll360_sel);

        // Buttons added directly to this stay on screen when ctrlLayer is hidden. Return, photo,
        // speed and files pass false as the fifth argument of createButton. The toggle buttons
        // pass true.
        returnBtn = createButton(context, this, false, this, R.drawable.return_btn_nor, R.drawable.return_btn_sel);
        photoBtn = createButton(context, this, false, this, R.drawable.photo_nor, R.drawable.photo_sel);
        recordBtn = createButton(context, this, true, this, R.drawable.record_off, R.drawable.record_press);
        pathBtn = createButton(context, this, true, this, R.drawable.path_off, R.drawable.path_on);
        // Both images start as the first speed icon. setSpeedLevel swaps them later.
        speedBtn = createButton(context, this, false, this, R.drawable.ctrl_speed_30, R.drawable.ctrl_speed_30);
        filesBtn = createButton(context, this, false, this, R.drawable.files_off, R.drawable.files_press);

        hlBtn = createButton(context, this, true, this, R.drawable.hl_nor, R.drawable.hl_sel);
        gyoBtn = createButton(context, this, true, this, R.drawable.gravity_nor, R.drawable.gravity_sel);
        onoffBtn = createButton(context, this, true, this, R.drawable.ctrl_off_btn_1, R.drawable.ctrl_on_btn_1);
        sclBtn=createButton(context,this,true,this,R.drawable.btn_scl1,R.drawable.btn_scl_pre1);
        moreBtn = createButton(context, this, true, this, R.drawable.ctrl_menu_btn_0, R.drawable.ctrl_menu_btn_1);
        swCamBtn=createButton(context,this,true,this,R.drawable.btn_qiehuan,R.drawable.btn_qiehuan_pre);

        // Shares sclBtn's images and starts hidden. Its click closes the more panel and tells the
        // listener.
        closeBtn=createButton(context,this,false,this,R.drawable.btn_scl1,R.drawable.btn_scl_pre1);
        closeBtn.setVisibility(GONE);

        pathView.setVisibility(GONE);
    }

    private void initRecordText() {
        recordTimeText = new TextView(context);
        // Shown and reset to this text by setRecordBtnState.
        recordTimeText.setText("00:00");
        recordTimeText.setTextColor(Color.RED);
        recordTimeText.setVisibility(View.GONE);
        addView(recordTimeText);
    }

    /**
     * The more panel starts hidden. Its buttons are positioned relative to the panel in
     * layoutMoreButtons.
     */
    private void initMoreButtons() {
        morePanel = createLayer(context, this, Color.TRANSPARENT);
        morePanel.setVisibility(View.GONE);

        mirrorBtn = createButton(context, morePanel, true, this, R.drawable.rev_nor, R.drawable.rev_sel);

        gestureBtn = createButton(context, morePanel, true, this, R.drawable.gesture_off,
                R.drawable.gesture_on);

        vr3DBtn = createButton(context, morePanel, true, this, R.drawable.d3_nor, R.drawable.d3_sel);

        headlessBtn = createButton(context, morePanel, true, this, R.drawable.nohead_nor, R.drawable.nohead_sel);

        gyoCheckBtn = createButton(context, morePanel, true, this, R.drawable.checkout_nor, R.drawable.checkout_sel);
    }

    /**
     * Sizes copied straight from the layout params' width and height. All layout math uses them as
     * pixel sizes.
     */
    private float viewWidth = 0;
    private float viewHeight = 0;

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        viewWidth = params.width;
        viewHeight = params.height;

        // Only the size is stored until init has finished.
        if (!initialized) return;

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int deviceOrientation = wm.getDefaultDisplay().getRotation();

        // Order matters. layoutButtons sets lastWidth and lastHeight, and loadUserData reads them
        // through setCtrlUdrlRLmode.
        layoutRecordText();
        layoutButtons();
        layoutMoreButtons(deviceOrientation);
        loadUserData();
    }

    /**
     * With height 1000, btnH is 100, margin 24 and textH 50. That gives a frame at x 124, y 49,
     * 148 wide and 50 high, with 35 px text. Its center, 74, lines up with the center of the
     * top-left button.
     */
    private void layoutRecordText() {
        final float totleH = viewHeight;
        final float btnH = totleH * 0.1f;
        final float margin = totleH * 0.024f;
        final float textH = totleH * 0.05f;
        UiUtil.setFrame(margin + btnH, (btnH - textH) / 2 + margin, margin * 2 + btnH, textH, recordTimeText);
        recordTimeText.setPadding((int) (margin), 0, 0, 0);
        recordTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textH * 0.7f));
    }

    /**
     * Snapshot of the size at the last layoutButtons. setCtrlUdrlRLmode uses it to size the pads
     * and trim sliders.
     */
    private float lastWidth = 0;
    private float lastHeight = 0;

    /**
     * Everything scales from height. For height 1000, min_unit is 100 and S is 24. Each column
     * then puts six 100-px buttons at tops 24, 148, 272, 396, 520 and 644, with the left column at
     * x 24 and the right column at width-124.
     */
    private void layoutButtons() {
        final float width = viewWidth;
        final float heigth = viewHeight;

        float min_unit = heigth * (0.4f / 4f);
        float S = heigth * 0.024f;

        lastWidth = viewWidth;
        lastHeight = heigth;

        float sclH = heigth * 0.6f;
        float sclTop = (heigth - min_unit) / 2;
        // For height 1000, the frame is 600 by 100 at y 450 and x width-522. Rotating by 270
        // around its center turns it into a vertical bar centered 222 px from the right edge and
        // spanning y 200 to 800.
        UiUtil.setFrame(width - S * 3 - min_unit - sclH / 2 - min_unit / 2, sclTop, sclH, min_unit, sclSlider);
        sclSlider.setRotation(270);

        float top = S;
        UiUtil.setFrame(S, top, min_unit, min_unit, returnBtn);
        UiUtil.setFrame(S, top+=min_unit+S, min_unit, min_unit, photoBtn);
        UiUtil.setFrame(S, top+=min_unit+S, min_unit, min_unit, recordBtn);
        UiUtil.setFrame(S, top+=min_unit+S, min_unit, min_unit, pathBtn);
        UiUtil.setFrame(S, top+=min_unit+S, min_unit, min_unit, speedBtn);
        UiUtil.setFrame(S, top+=min_unit+S, min_unit, min_unit, filesBtn);

        top = S;
        UiUtil.setFrame(width - min_unit - S, top, min_unit, min_unit, moreBtn);
        UiUtil.setFrame(width - min_unit - S, top+=min_unit+S, min_unit, min_unit, hlBtn);
        UiUtil.setFrame(width - min_unit - S, top+=min_unit+S, min_unit, min_unit, gyoBtn);
        UiUtil.setFrame(width - min_unit - S, top+=min_unit+S, min_unit, min_unit, onoffBtn);
        UiUtil.setFrame(width - min_unit - S, top+=min_unit+S, min_unit, min_unit, sclBtn);
        UiUtil.setFrame(width - min_unit - S, top+=min_unit+S, min_unit, min_unit, swCamBtn);

        // ctrlLayer and the path view cover the whole view, so their children can use full-view
        // coordinates.
        UiUtil.setFrame(0, 0, width, heigth, ctrlLayer);
        UiUtil.setFrame(0, 0, width, heigth, pathView);

        // The bottom row holds up on the left, down on the right and stop in the center, each S
        // above the bottom edge.
        UiUtil.setFrame(S, heigth - S - min_unit, min_unit, min_unit, upBtn);
        UiUtil.setFrame(width - min_unit - S, heigth - S - min_unit, min_unit, min_unit, downBtn);
        UiUtil.setFrame(width / 2 - min_unit / 2, heigth - S - min_unit, min_unit, min_unit, stopBtn);
        // Roll sits at top center, only S/2 from the top.
        UiUtil.setFrame(width / 2 - min_unit / 2, S / 2, min_unit, min_unit, rollBtn);
    }

    /**
     * The panel is 5*(min_unit+S) wide and ends at the right column's left edge. For height 1000,
     * it spans width-744 to width-124. Its buttons sit at panel x 0, 124, 248, 372 and 496.
     */
    private void layoutMoreButtons(int deviceOrientation) {
        final float width = viewWidth;
        final float heigth = viewHeight;

        float min_unit = heigth * (0.4f / 4f);
        float S = heigth * 0.024f;

        UiUtil.setFrame(width - min_unit - S - (min_unit + S) * 5,S, 5 * (min_unit + S), min_unit, morePanel);

        float left = 0;
        UiUtil.setFrame(left, 0, min_unit, min_unit, mirrorBtn);
        UiUtil.setFrame(left +=(min_unit + S), 0, min_unit, min_unit, gestureBtn);
        UiUtil.setFrame(left +=(min_unit + S), 0, min_unit, min_unit, vr3DBtn);
        UiUtil.setFrame(left +=(min_unit + S), 0, min_unit, min_unit, headlessBtn);
        UiUtil.setFrame(left +=(min_unit + S), 0, min_unit, min_unit, gyoCheckBtn);
    }

    /**
     * Defaults apply when a key is missing. When auto-save is off, the stored trims are skipped
     * and every trim slider goes back to 32.
     */
    private void loadUserData() {
        final boolean autoSaveFlg = PrefsUtil.get(context, "UserDataAudoSave", true);
        final float eleVal = PrefsUtil.get(context, "UserDataELEVTun", 32f);
        final float aleVal = PrefsUtil.get(context, "UserDataAILETun", 32f);
        final float ruddVal = PrefsUtil.get(context, "UserDataRUDDTun", 32f);

        final boolean rlHand = PrefsUtil.get(context, "UserDataRLHand", false);
        final boolean udrl = PrefsUtil.get(context, "UserDataUdrlMode", false);

        final boolean mirrorFlag = PrefsUtil.get(context, "UserDataMirrorFldMc", false);

        // Runs first, so the trim sliders are in place before they get their values.
        setCtrlUdrlRLmode(rlHand);
        elevSlider.setValue(autoSaveFlg ? eleVal : 32f);
        aileSlider.setValue(autoSaveFlg ? aleVal : 32f);
        ruddSlider.setValue(autoSaveFlg ? ruddVal : 32f);
        trSlider.setbHidden(udrl);
        eaSlider.setbHidden(udrl);
        setMirrorBtnState(mirrorFlag);
    }

    /**
     * Only asks the thread to stop. The thread itself sets runState to 0 when its loop ends.
     */
    @Override
    public void release() {
        if (runState == 0) return;
        if (runState == 1) runState = 2;
    }

    @Override
    public lxCtrlView.ViewType getViewType() {
        return lxCtrlView.ViewType.elxCtrlViewTypeFld;
    }

    @Override
    public void setRecordText(String text) {
        recordTimeText.setText(text);
    }

    /**
     * Positions the pads and trim sliders for right-hand or left-hand mode, using lastWidth and
     * lastHeight from layoutButtons. Take width 2000 and height 1000. Then dt is 600, baseW is
     * 444, bianHighPx is about 66.4, and the elevation slider frame starts at y ≈ 550.8.
     */
    @Override
    public void setCtrlUdrlRLmode(boolean bRLmode) {
        final float width = viewWidth;
        final float heigth = viewHeight;
        final float S = heigth * 0.024f;
        final float min_unit = heigth * (0.4f / 4f);
        final float dt = Math.min(lastHeight, lastWidth / 2f) * 0.6f;
        final float baseW = dt - dt * 0.13f * 2;
        final float bianHighPx = 88 * baseW / 588;

        // The elevation slider is rotated upright. It sits just inside the left button column in
        // right-hand mode, with its frame at x ≈ -11.5 for the example above, or just inside the
        // right column otherwise, at x ≈ 1567.5.
        UiUtil.setFrame(bRLmode ? -baseW / 2 + bianHighPx * 0.7f + min_unit + S + 40 : width - baseW / 2 - bianHighPx * 0.7f - 40 - min_unit - S, (heigth - bianHighPx) / 2 + dt * 0.14f, baseW, bianHighPx, elevSlider);
        elevSlider.setRotation(270);

        eaSlider.setEnMg(new lxHraeSlider.EnMg(true, true, true, true));
        trSlider.setEnMg(new lxHraeSlider.EnMg(true, true, true, true));

        // The two branches swap the pads' halves and offsets and swap the aileron and rudder
        // slider positions. rlFlipped records which layout is active for the X-axis getters.
        if (bRLmode) {
            rlFlipped = false;
            eaSlider.setOfst(new lxHraeSlider.Ofst(0.25f, 0.2f));
            trSlider.setOfst(new lxHraeSlider.Ofst(-0.25f, 0.2f));

            // After layoutButtons, lastWidth equals width, so left is 0 and each pad covers
            // exactly half of the view.
            float left = (width / 2 - lastWidth / 2) / 2;
            UiUtil.setFrame(left, (heigth - lastHeight) / 2, lastWidth / 2, lastHeight, eaSlider);
            UiUtil.setFrame(left + width / 2, (heigth - lastHeight) / 2, lastWidth / 2, lastHeight, trSlider);
            // The y value centers the slider on the bottom button row. For the example, that is
            // 876 + 16.8 = 892.8. The two x values center the sliders on each quarter line.
            UiUtil.setFrame(width / 4 - baseW / 2, (heigth - S - min_unit) + (min_unit - bianHighPx) / 2, baseW, bianHighPx, ruddSlider);
            UiUtil.setFrame(width / 2 + width / 4 - baseW / 2, (heigth - S - min_unit) + (min_unit - bianHighPx) / 2, baseW, bianHighPx, aileSlider);
        } else {
            rlFlipped = true;
            trSlider.setOfst(new lxHraeSlider.Ofst(0.25f, 0.2f));
            eaSlider.setOfst(new lxHraeSlider.Ofst(-0.25f, 0.2f));

            float left = (width / 2 - lastWidth / 2) / 2;
            UiUtil.setFrame(left, (heigth - lastHeight) / 2, lastWidth / 2, lastHeight, trSlider);
            UiUtil.setFrame(left + width / 2, (heigth - lastHeight) / 2, lastWidth / 2, lastHeight, eaSlider);
            UiUtil.setFrame(width / 4 - baseW / 2, (heigth - S - min_unit) + (min_unit - bianHighPx) / 2, baseW, bianHighPx, aileSlider);
            UiUtil.setFrame(width / 2 + width / 4 - baseW / 2, (heigth - S - min_unit) + (min_unit - bianHighPx) / 2, baseW, bianHighPx, ruddSlider);
        }

        Log.d("lxFldCtrlView", "setCtrlUdrlRLmode: " + ((min_unit - bianHighPx) / 2));
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        layoutMoreButtons(deviceOrientation);
    }

    @Override
    public void setTrimPercent(float lr, float ud) {
        // Trim is applied to eaSlider only.
        eaSlider.setTrim(lr, ud);
    }

    @Override
    public int getXyRollFlag() {
        return xyRollFlag;
    }

    @Override
    public void setRollBtnState(boolean isselected) {
        rollBtn.setSel(isselected);
    }

    @Override
    public void setUpBtnState(boolean isselected) {
        upBtn.setSel(isselected);
    }

    @Override
    public void setDownBtnState(boolean isselected) {
        downBtn.setSel(isselected);
    }

    @Override
    public void setStopBtnState(boolean isselected) {
        stopBtn.setSel(isselected);
    }

    @Override
    public void setRecordBtnState(boolean isselected) {
        // The listener may refuse or change the requested state, and its return value is what gets
        // shown. Without a listener, the requested state is used as is.
        if (listener != null) isselected = listener.onRecordBtnClick(this, isselected);

        recordBtn.setSel(isselected);
        recordTimeText.setVisibility(isselected ? View.VISIBLE : View.GONE);
        recordTimeText.setText("00:00");
    }

    /**
     * Negative levels become 0, and any level wraps modulo 3. So a click on level 2 asks for 3,
     * which becomes 0.
     */
    public void setSpeedLevel(int level){
        if(level<0)level=0;
        speedIndex = level % 3;
        final int[]iconIds=new int[]{
                R.drawable.ctrl_speed_30,
                R.drawable.ctrl_speed_60,
                R.drawable.ctrl_speed_100,
        };
        int iconId =  iconIds[speedIndex];
        // Both images get the same icon, so the button shows the level and no pressed look.
        speedBtn.setImgs(false,false,iconId,iconId);
        Log.d("lxFldCtrlView", "onSpeedBtnState: "+speedIndex);
    }

    @Override
    public void setPathBtnState(boolean isselected) {
        pathBtn.setSel(isselected);
        pathView.setVisibility(isselected ? View.VISIBLE : View.GONE);
        // Clearing the drawing and the point makes getPathPercentX/Y return 0 until the next
        // onPathChanged.
        pathView.clear();
        pathPoint.x = 0;
        pathPoint.y = 0;

        // eaSlider shows only while path mode is off and control is on.
        eaSlider.setVisibility(!pathBtn.getSel() && onoffBtn.getSel() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setHlBtnState(boolean isselected) {
        hlBtn.setSel(isselected);
        // The four flight buttons in ctrlLayer follow this toggle. The state is also passed to
        // trSlider, which is then redrawn.
        upBtn.setVisibility(isselected ? View.VISIBLE : View.GONE);
        downBtn.setVisibility(isselected ? View.VISIBLE : View.GONE);
        stopBtn.setVisibility(isselected ? View.VISIBLE : View.GONE);
        rollBtn.setVisibility(isselected ? View.VISIBLE : View.GONE);
        trSlider.setMiddleEyVl(isselected);
        trSlider.refresh();
    }

    /**
     * Slides ctrlLayer down by the view's measured height when selected, moving it off screen
     * below the view, and back to top 0 when deselected. The zoom slider shows only while
     * selected.
     */
    public void setSclBtnState(boolean isselected) {
        sclBtn.setSel(isselected);
        sclSlider.setVisibility(sclBtn.getSel() ? View.VISIBLE : View.GONE);
        final boolean selected = sclBtn.getSel();
        final float shift = getHeight();

        float start_x=0;
        float start_y=0;
        float end_x=0;
        float end_y=0;

        float lastMgLeft = ctrlLayer.getLeft();
        float lastMgTop = ctrlLayer.getTop();

        // A hidden ctrlLayer is moved at once without animation. Only the start_y target is used.
        if (ctrlLayer.getVisibility() != View.VISIBLE) {

            UiUtil.setFrame(start_x, start_y = selected ? shift : 0, ctrlLayer.getWidth(), ctrlLayer.getHeight(), ctrlLayer);
        }else{
            start_x = 0;
            start_y = selected ? 0 : shift;
            end_x = 0;
            end_y = selected ? shift : 0;
            // The offsets are relative to ctrlLayer's current left and top. For height 1000,
            // selecting from top 0 moves it from 0 to 1000, and deselecting from top 0 moves it
            // from 1000 back to 0. The duration argument is 200.
            AnimUtil.translate(start_x - lastMgLeft, end_x - lastMgLeft, start_y - lastMgTop, end_y - lastMgTop, 200, ctrlLayer, null, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ctrlLayer.getLayoutParams();
                    Log.d("lxFldCtrlView", "Animation End  : " + params.leftMargin + "  " + params.topMargin);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @Override
    public void setGyoBtnState(boolean isselected) {
        gyoBtn.setSel(isselected);
        // The pad is told whether gyro input is on and is redrawn before the listener hears of the
        // change.
        eaSlider.gyoEnabled = isselected;
        eaSlider.refresh();
        if (listener != null)
            listener.onGyoBtnClick(this, isselected);
    }

    @Override
    public void setOnoffBtnState(boolean isselected) {
        onoffBtn.setSel(isselected);
        ctrlLayer.setVisibility(isselected ? View.VISIBLE : View.INVISIBLE);

        // With control off, these buttons are disabled. Return, photo, record, files, mirror, 3D
        // and gesture stay usable.
        speedBtn.setEnable(isselected);
        hlBtn.setEnable(isselected);
        gyoBtn.setEnable(isselected);
        headlessBtn.setEnable(isselected);
        gyoCheckBtn.setEnable(isselected);
        pathBtn.setEnable(isselected);

        pathPoint.x = 0;
        pathPoint.y = 0;
        pathView.clear();
        // Any on/off change also clears gyro, so the listener hears gyro off each time.
        setGyoBtnState(false);
    }

    @Override
    public void setMoreBtnState(boolean isselected) {
        moreBtn.setSel(isselected);
        morePanel.setVisibility(isselected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMirrorBtnState(boolean isselected) {
        mirrorBtn.setSel(isselected);
        if (listener != null)
            listener.onMirrorBtnClick(this, isselected);
    }

    @Override
    public void setVr3DBtnState(boolean isselected) {
        vr3DBtn.setSel(isselected);
        if (listener != null)
            listener.onVr3DBtnClick(this, isselected);
    }

    @Override
    public boolean isMirrorForCam(boolean cam) {
        return getMirrorBtnState();
    }

    @Override
    public void setSwCamBtnState(boolean cam2) {
        // The button and mirror state change only when a listener exists and accepts the camera
        // switch.
        final boolean ok = listener != null && listener.onSwCamBtnClick(this, cam2);
        if (ok) {
            Log.e("lxFldCtrlView", "setSwCamBtnState 0: "+cam2);
            swCamBtn.setSel(cam2);
            setMirrorBtnState(isMirrorForCam(cam2));
        }
    }

    @Override
    public void setCtrlEnabled(boolean canBeUsed) {
    }

    @Override
    public void setSclValue(float scale,int state){
        sclSlider.setScale(scale,state);
    }

    @Override
    public void setSwCamBtnVisible(boolean b) {
        swCamBtn.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setHandFlowBtnState(boolean isselected) {
    }

    @Override
    public void setPersonFlowBtnState(boolean isselected) {
    }

    @Override
    public boolean getHandFlowState() {
        // Fixed value; no hand-flow button exists in this view.
        return false;
    }

    @Override
    public boolean getSwCamBtnState() {
        return swCamBtn.getSel();
    }

    @Override
    public boolean getGestureBtnState() {
        return gestureBtn.getSel();
    }

    @Override
    public boolean getBackBtnState() {
        return false;
    }

    @Override
    public boolean getRollBtnState() {
        return rollBtn.getSel();
    }

    @Override
    public boolean getUpBtnState() {
        return upBtn.getSel();
    }

    @Override
    public boolean getDownBtnState() {
        return downBtn.getSel();
    }

    @Override
    public boolean getStopBtnState() {
        return stopBtn.getSel();
    }

    @Override
    public boolean getRecordBtnState() {
        return recordBtn.getSel();
    }

    @Override
    public int getSpeedBtnState() {
        return speedIndex;
    }

    @Override
    public boolean getPathBtnState() {
        return pathBtn.getSel();
    }

    @Override
    public boolean getHlBtnState() {
        return hlBtn.getSel();
    }

    @Override
    public boolean getGyoBtnState() {
        return gyoBtn.getSel();
    }

    @Override
    public boolean getOnoffBtnState() {
        return onoffBtn.getSel();
    }

    @Override
    public boolean getMoreBtnState() {
        return moreBtn.getSel();
    }

    @Override
    public boolean getMirrorBtnState() {
        return mirrorBtn.getSel();
    }

    @Override
    public boolean getVr3DBtnState() {
        return vr3DBtn.getSel();
    }

    @Override
    public boolean getHeadlessBtnState() {
        return headlessBtn.getSel();
    }

    @Override
    public boolean getGyoCheckBtnState() {
        return gyoCheckBtn.getSel();
    }

    @Override
    public float getTrSliderYpercent() {
        return trSlider.getYPercent();
    }

    private boolean rlFlipped = false;

    @Override
    public float getTrSliderXpercent() {
        // In right-hand mode with gyro off, the two pads' X axes are swapped. trSlider's X is then
        // reported as eaSlider's, and eaSlider's X as trSlider's.
        return (rlFlipped || gyoBtn.getSel()) ? trSlider.getXPercent() : eaSlider.getXPercent();
    }

    @Override
    public float getEaSliderXpercent() {
        return (rlFlipped || gyoBtn.getSel()) ? eaSlider.getXPercent() : trSlider.getXPercent();
    }

    @Override
    public float getEaSliderYpercent() {
        return eaSlider.getYPercent();
    }

    @Override
    public float getPathPercentX() {
        return pathPoint.x;
    }

    @Override
    public float getPathPercentY() {
        return pathPoint.y;
    }

    @Override
    public float getRTuningVpercent() {
        // Raw percentages from the three trim sliders. Their saved values are restored in
        // loadUserData.
        return ruddSlider.getSeekPrecent();
    }

    @Override
    public float getATuningVpercent() {
        return aileSlider.getSeekPrecent();
    }

    @Override
    public float getETuningVpercent() {
        return elevSlider.getSeekPrecent();
    }

    @Override
    public float getTTuningVpercent() {
        // Fixed midpoint; this view has no throttle trim slider.
        return 0.5f;
    }

    @Override
    public void onSliderChanged(lxHraeSlider slider, lxHraeSlider.ChangedValue changedValue) {
        if (slider == null) return;
        // A roll direction is chosen only once per roll selection, from eaSlider moving more than
        // 0.25 away from its center. X is checked first. For example, X at 0.8 gives 0.3 > 0.25,
        // so the flag becomes 1, and X at 0.1 gives -1. If X stays within 0.25 and Y is at 0.9,
        // the flag becomes 2.
        if (slider == eaSlider && rollBtn.getSel() && xyRollFlag == 0) {
            if (Math.abs(eaSlider.getXPercent() - 0.5f) > 0.25f) {
                float sign = eaSlider.getXPercent() - 0.5f;
                xyRollFlag = sign > 0 ? 1 : -1;
            } else if (Math.abs(eaSlider.getYPercent() - 0.5f) > 0.25f) {
                float sign = eaSlider.getYPercent() - 0.5f;
                xyRollFlag = sign > 0 ? 2 : -2;
            }
        }
    }

    @Override
    public void onPathChanged(lxPathView pathView, PointF pathPoint) {
        // X and Y are each scaled and clamped to [-0.4, 0.4].
        // Example: x 10 gives 10/20*0.8 = 0.4, times 0.4 = 0.16. x 40 gives 1.6, clamped to 1, so
        // 0.4. y 40 gives 0.4 as well.
        this.pathPoint.set(
                clamp(pathPoint.x / 20f * 0.8f) * 0.4f,
                clamp(pathPoint.y / 20f * 0.8f) * 0.4f);
    }

    /**
     * Limits v to the range -1 to 1. Values inside it pass through unchanged.
     */
    private float clamp(float v) {
        if(v<-1)return -1;
        if(v> 1)return 1;
        return v;
    }

    @Override
    public void onTuningChanged(lgCarSlider slider, float value) {
        if (slider == null) return;
        if (context == null) return;
        // Trims are saved only while auto-save is on, which is the default. Values from the other
        // sliders are ignored.
        if (PrefsUtil.get(context, "UserDataAudoSave", true)) {
            if (slider == elevSlider) {
                PrefsUtil.put(context, "UserDataELEVTun", value);
            } else if (slider == aileSlider) {
                PrefsUtil.put(context, "UserDataAILETun", value);
            } else if (slider == ruddSlider) {
                PrefsUtil.put(context, "UserDataRUDDTun", value);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only lxBtn instances are handled. Any other view is logged and dropped.
        final boolean isBtn = view instanceof lxBtn;
        Log.d("lxFldCtrlView", "onClick: xxx "+isBtn+"  "+listener);
        if (!isBtn) return;
        final lxBtn ctrl = (lxBtn) view;

        if (ctrl == rollBtn) {
            // Up, down, stop and roll just toggle here. The thread in init clears them again after
            // their timeouts.
            ctrl.toggle();
        } else if (ctrl == upBtn) {
            ctrl.toggle();
        } else if (ctrl == downBtn) {
            ctrl.toggle();
        } else if (ctrl == stopBtn) {
            ctrl.toggle();
        } else if (ctrl == returnBtn) {
            if (listener != null) listener.onReturnBtnClick(this);
        } else if (ctrl == photoBtn) {
            if (listener != null) listener.onPhotoBtnClick(this);
        } else if (ctrl == recordBtn) {
            setRecordBtnState(!ctrl.getSel());
        } else if (ctrl == pathBtn) {
            // Path mode and gyro are mutually exclusive. Each click clears the other one.
            setPathBtnState(!ctrl.getSel());
            setGyoBtnState(false);
        } else if (ctrl == speedBtn) {
            setSpeedLevel(speedIndex+1);
        } else if (ctrl == filesBtn) {
            if (listener != null) listener.onFilesBtnClick(this);
        } else if (ctrl == hlBtn) {
            setHlBtnState(!ctrl.getSel());
        } else if (ctrl == gyoBtn) {
            setGyoBtnState(!ctrl.getSel());
            setPathBtnState(false);
        } else if (ctrl == onoffBtn) {
            setOnoffBtnState(!ctrl.getSel());
        } else if (ctrl == moreBtn) {
            setMoreBtnState(!ctrl.getSel());
        } else if (ctrl == mirrorBtn) {
            setMirrorBtnState(!ctrl.getSel());
            // Only a mirror change made by a click is saved. loadUserData restores it on the next
            // layout.
            PrefsUtil.put(context, "UserDataMirrorFldMc", mirrorBtn.getSel());
        } else if (ctrl == vr3DBtn) {
            setVr3DBtnState(!ctrl.getSel());
        } else if (ctrl == headlessBtn) {
            ctrl.toggle();
        } else if (ctrl == gyoCheckBtn) {
            ctrl.toggle();
        } else if (ctrl == sclBtn) {
            setSclBtnState(!ctrl.getSel());
        }else if(ctrl==gestureBtn){
            ctrl.toggle();
        }else if(ctrl==closeBtn){
            setMoreBtnState(false);
            if (listener != null) listener.onCloseBtnClick(this);
        }else if(ctrl==swCamBtn){
            setSwCamBtnState(!swCamBtn.getSel());
        }
    }

    private lxSclSlider createSclSlider(Context context, FrameLayout rootLayout) {
        lxSclSlider r = new lxSclSlider(context);
        rootLayout.addView(r);
        return r;
    }

    /**
     * Adds a plain FrameLayout with the given background to rootLayout and returns it for later
     * layout.
     */
    private FrameLayout createLayer(Context context, FrameLayout rootLayout, int background) {
        FrameLayout r = new FrameLayout(context);
        r.setBackgroundColor(background);
        rootLayout.addView(r);
        return r;
    }

    private lxPathView createPathView(Context context, FrameLayout rootLayout, lxPathView.Listener pathViewListener) {
        lxPathView r = new lxPathView(context);
        r.listener = pathViewListener;
        rootLayout.addView(r);
        return r;
    }

    /**
     * The same pair is used as both the range and the value range. Both pads pass 0 and 100.
     */
    private lxHraeSlider createHraeSlider(Context context, FrameLayout rootLayout,
                                          float LRValue, float UDValue,
                                          lxHraeSlider.Listener hraeSliderListener) {
        lxHraeSlider r = new lxHraeSlider(context);
        r.setRange(LRValue, UDValue);
        r.setValueRange(LRValue, UDValue);
        r.setOfst(new lxHraeSlider.Ofst(0, ofstScale));
        r.listener = hraeSliderListener;
        rootLayout.addView(r);
        return r;
    }

    private lgCarSlider createCarSlider(Context context, FrameLayout rootLayout, lgCarSlider.Listener carSliderListener) {
        lgCarSlider r = new lgCarSlider(context);
        r.listener = carSliderListener;
        rootLayout.addView(r);
        return r;
    }

    /**
     * Clicks from every button created here go to l, which is always this view. imgNor and imgPre
     * are the two images handed to setImgs.
     */
    private lxBtn createButton(Context context, FrameLayout rootLayout,
                               boolean preUpdown, View.OnClickListener l,
                               int imgNor, int imgPre) {
        lxBtn r = new lxBtn(context);
        r.setImgs(false, preUpdown, imgNor, imgPre);
        r.setOnClickListener(l);
        rootLayout.addView(r);
        return r;
    }

    @Override
    public void onSclChanged(lxSclSlider sclSlider, int total) {
        // Forwards the slider's current value from getValue(). The total argument is not passed
        // on.
        if (listener != null)
            listener.onSclValueChanged(this,sclSlider.getValue());
    }
}
