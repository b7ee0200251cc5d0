/*
 * Drives NewControlActivity under Robolectric at 1920x1080 landscape, with lxEglView replaced by
 * ShadowLxEglView. The tests check the overlay's layout, button states, stick values, drawing and
 * saved preferences. Each test opens the screen through open, which sets up the activity, runs a
 * layout pass and finds the lxCtrlView inside ctrlView and its first child lxFldCtrlView. Widgets
 * are then reached by private field name through w. One test starts a Drone server on a free port,
 * passes the port through the uavsdk.port system property and waits for the control frames the
 * drone logs. tearDown closes any screen a test left open.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.briviLio.ShadowLxEglView;
import com.briviLio.lxEglView;
import com.example.drone.Drone;
import com.lcfld.hawkeye.R;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;
import com.renberio.camtechfpv.lxCtrlView.lxFldCtrlView;
import com.renberio.camtechfpv.myview.lxSclSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import unnamed.DeviceManager;
import unnamed.PrefsUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The control screen through the real NewControlActivity and its control overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = {ShadowLxEglView.class})
public class ControlScreenTest {

    // Set by open and cleared by close; tearDown relies on null meaning that no screen is open.
    private ActivityController<NewControlActivity> controller;
    private NewControlActivity act;
    private lxCtrlView ctrl;
    private lxFldCtrlView fld;

    private void open(ActivityController<NewControlActivity> c) {
        controller = c.setup();
        act = c.get();
        // The layout pass runs before the search, so widgets have their sizes by the time tests
        // read getLeft or getWidth.
        layout();
        ViewGroup box = act.findViewById(R.id.ctrlView);
        // When several children are lxCtrlView, the last one wins; with none, ctrl keeps its old
        // value, and on a first open the next line throws a NullPointerException.
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof lxCtrlView) ctrl = (lxCtrlView) box.getChildAt(i);
        }
        fld = (lxFldCtrlView) ctrl.getChildAt(0);
    }

    private void open() {
        open(Robolectric.buildActivity(NewControlActivity.class));
    }

    private void close() {
        controller.pause().stop().destroy();
        controller = null;
    }

    @After
    public void tearDown() {
        if (controller != null) close();
    }

    /** A widget of the overlay by its field name. */
    @SuppressWarnings("unchecked")
    private <T extends View> T w(String name) {
        // Reads a private field of the overlay by reflection; because the cast is unchecked, a
        // wrong T fails only where the result is used, not here.
        return (T) ReflectionHelpers.getField(fld, name);
    }

    private void click(String name) {
        // Idles first so that visibility and enabled changes posted by the previous step are in
        // place before the click.
        shadowOf(Looper.getMainLooper()).idle();
        w(name).performClick();
    }

    /** Lets a layout pass run (views shown since the last one get their size). */
    private static void layout() {
        // Advances Robolectric's clock by 50 ms, running everything due in that span, including
        // the traversal that measures newly shown views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private lxEglView egl() {
        return act.findViewById(R.id.sView);
    }

    /** Runs the main looper for ms of real time (the overlay's poll thread uses the real clock). */
    private static void runFor(long ms) throws InterruptedException {
        // Paced by the wall clock, not the looper's clock, so it takes at least ms. Idling every
        // 10 ms lets callbacks the poll thread posts run on the main thread in between.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; the event goes back to the
        // pool after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Finger down at (x, y), moved by (dx, dy); lifted when lift is set. */
    private static void drag(View v, float x, float y, float dx, float dy, boolean lift) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        // Without lift, the finger stays down and the stick keeps its offset; several tests depend
        // on this to read the held value in later frames.
        if (lift) touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Waits (running the main looper) until the drone has printed the control frame line. */
    private static void waitFrame(Drone drone, String line) throws InterruptedException {
        // Cleared first, so a frame logged before this call cannot satisfy the wait.
        drone.log.clear();
        for (long end = System.currentTimeMillis() + 5000; !drone.log.contains(line); ) {
            // Fails after 5 s of real time, and the message shows at most the first three lines
            // logged since the clear.
            assertTrue("no frame " + line + " in " + drone.log.subList(0, Math.min(3, drone.log.size())), System.currentTimeMillis() < end);
            runFor(20);
        }
    }

    private static int left(View v) {
        // Reads the layout margin rather than getLeft, so the position is known before a layout
        // pass has placed the view.
        return ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin;
    }

    @Test
    public void startOpensTheLaidOutControlScreenWithTheStartImage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.act_main_start).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NewControlActivity.class.getName(), next.getComponent().getClassName());
        // The control screen is built from the recorded intent, so it gets whatever MainActivity
        // put in it.
        open(Robolectric.buildActivity(NewControlActivity.class, next));

        assertEquals(1920, fld.getWidth());
        assertEquals(1080, fld.getHeight());
        // Button columns: 108 px squares with a 25.92 px gap, left and right.
        String[] leftCol = {"returnBtn", "photoBtn", "recordBtn", "pathBtn", "speedBtn", "filesBtn"};
        String[] rightCol = {"moreBtn", "hlBtn", "gyoBtn", "onoffBtn", "sclBtn", "swCamBtn"};
        for (int i = 0; i < 6; i++) {
            assertEquals(25, w(leftCol[i]).getLeft());
            // 1786 is 1920 - 25.92 - 108 = 1786.08, truncated; the right column mirrors the left
            // one across the gap.
            assertEquals(1786, w(rightCol[i]).getLeft());
            // Each step is a 108 px button plus the 25.92 px gap; for i = 2, 25.92 + 2 * 133.92 =
            // 293.76, which truncates to 293.
            assertEquals((int) (25.92f + i * 133.92f), w(leftCol[i]).getTop());
            assertEquals(108, w(rightCol[i]).getWidth());
        }
        // Sticks fill the two halves; the trim bars sit in the bottom row.
        assertEquals(0, w("trSlider").getLeft());
        // eaSlider covers the right half, from 960 to 1920.
        assertEquals(960, w("eaSlider").getLeft());
        assertEquals(960, w("eaSlider").getWidth());
        assertTrue(w("aileSlider").getWidth() > 300 && w("aileSlider").getTop() > 900);
        assertTrue(w("ruddSlider").getLeft() > 960);
        ShadowLxEglView egl = Shadow.extract(egl());
        Bitmap start = egl.getPicture();
        // The shadow's picture has the width of the activity's private startBitmap, which shows
        // the start image was handed to the view.
        assertEquals(ReflectionHelpers.<Bitmap>getField(act, "startBitmap").getWidth(), start.getWidth());
        // main is not held in controller, so tearDown would not close it; it is taken down here.
        main.pause().stop().destroy();
    }

    @Test
    public void onOffSpeedAndSelfResettingButtons() throws Exception {
        open();
        View layer = w("ctrlLayer");
        // The stick layer stays hidden and the speed button disabled until onoffBtn is clicked.
        assertEquals(View.INVISIBLE, layer.getVisibility());
        assertFalse(w("speedBtn").isEnabled());
        click("onoffBtn");
        assertEquals(View.VISIBLE, layer.getVisibility());
        for (String b : new String[]{"speedBtn", "hlBtn", "gyoBtn", "headlessBtn", "gyoCheckBtn", "pathBtn"}) {
            assertTrue(b, w(b).isEnabled());
        }
        // Starting from 0, three clicks step the speed state through 1, 2 and back to 0.
        for (int expect : new int[]{1, 2, 0}) {
            click("speedBtn");
            assertEquals(expect, ctrl.getSpeedBtnState());
        }

        click("upBtn");
        click("downBtn");
        click("stopBtn");
        // All three flags are set at once. Up still holds after 500 ms, and by about 2000 ms all
        // three have cleared by themselves.
        assertTrue(ctrl.getUpBtnState() && ctrl.getDownBtnState() && ctrl.getStopBtnState());
        runFor(500);
        assertTrue(ctrl.getUpBtnState());
        runFor(1500);
        assertFalse(ctrl.getUpBtnState() || ctrl.getDownBtnState() || ctrl.getStopBtnState());

        // Roll takes its direction from the right pad (eaSlider), then ends 500 ms later.
        click("rollBtn");
        View pad = w("eaSlider");
        // 192 px to the right of the pad's centre, with the finger kept down; this direction reads
        // as roll flag 1.
        drag(pad, 480, 540, 192, 0, false);
        assertEquals(1, ctrl.getXyRollFlag());
        // Both the roll button and the direction flag have cleared within 1200 ms without another
        // touch.
        runFor(1200);
        assertFalse(ctrl.getRollBtnState());
        assertEquals(0, ctrl.getXyRollFlag());

        // A second click hides the layer again and disables the buttons that the first click
        // enabled.
        click("onoffBtn");
        assertEquals(View.INVISIBLE, layer.getVisibility());
        assertFalse(w("pathBtn").isEnabled());
    }

    @Test
    public void sticksTrimsAndButtonsReachTheFrameAndTrimsAreSaved() throws Exception {
        // Port 0 lets the Drone take a free port. The property is set before open so that the
        // screen's connection uses this port.
        Drone drone = new Drone(0).start();
        System.setProperty("uavsdk.port", String.valueOf(drone.port()));
        try {
            open();
            click("onoffBtn");
            View throttle = w("trSlider");
            View right = w("eaSlider");
            // Throttle moved 96 px left and 192 px up, the right pad 192 px right and 192 px down;
            // neither finger lifts.
            drag(throttle, 480, 540, -96, -192, false);
            drag(right, 480, 540, 192, 192, false);
            // Speed 30: ail 128+38, ele 128-38; throttle full; rudder half left at 30% range.
            waitFrame(drone, "CTRL ail=166 ele=90 thr=255 rud=109 flags=hl checksum=ok");
            // From speed state 0, two clicks give state 2, and the same held sticks now reach the
            // extremes shown in the next frame.
            click("speedBtn");
            click("speedBtn");
            waitFrame(drone, "CTRL ail=255 ele=1 thr=255 rud=65 flags=hl checksum=ok");

            // Lifting centres the right pad; with hl on the throttle springs back too.
            touch(right, MotionEvent.ACTION_UP, 672, 732);
            touch(throttle, MotionEvent.ACTION_UP, 384, 348);
            click("upBtn");
            View aile = w("aileSlider");
            // Two taps near the right end of the aile trim bar: the frame's ail reads 130, and the
            // saved trim goes from the default 32 passed to get up to 34.
            touch(aile, MotionEvent.ACTION_DOWN, aile.getWidth() - 5, 5);
            touch(aile, MotionEvent.ACTION_DOWN, aile.getWidth() - 5, 5);
            waitFrame(drone, "CTRL ail=130 ele=128 thr=128 rud=128 flags=up+hl checksum=ok");
            assertEquals(34f, (float) PrefsUtil.get(act, "UserDataAILETun", 32f), 0f);

            // Up ends by itself; a roll direction patches its axis; a drone not ready gets the idle frame.
            waitFrame(drone, "CTRL ail=130 ele=128 thr=128 rud=128 flags=hl checksum=ok");
            assertEquals(View.VISIBLE, w("rollBtn").getVisibility());
            click("rollBtn");
            drag(right, 480, 540, -192, 0, false);
            waitFrame(drone, "CTRL ail=0 ele=128 thr=128 rud=128 flags=roll+hl checksum=ok");
            // With the drone's ready bit cleared, the frame falls back to all axes at 128,
            // although a roll is still held.
            drone.command("set ready 0");
            waitFrame(drone, "CTRL ail=128 ele=128 thr=128 rud=128 flags=hl checksum=ok");

            // Reopening reloads the saved trim: 34 / 64 = 0.53125 is the percent the overlay
            // reports.
            close();
            open();
            assertEquals(34f / 64f, ctrl.getATuningVpercent(), 1e-6);
        } finally {
            // The finally block releases the DeviceManager singleton and clears the property even
            // when an assertion fails, so later tests do not inherit the link or the port.
            if (controller != null) close();
            DeviceManager.getInstance().release();
            drone.stop();
            System.clearProperty("uavsdk.port");
        }
    }

    @Test
    public void handModeSwapsPadsAndTrimsAndUdrlHidesGuides() {
        open();
        assertEquals(960, left(w("eaSlider")));
        assertTrue(left(w("aileSlider")) < 960 && left(w("ruddSlider")) > 960);
        // Two circles are drawn on the pad while the guides are shown.
        assertEquals(2, circles(w("eaSlider")));
        close();

        // Both preferences are written while the screen is closed, and the reopened screen reads
        // them as it builds its layout.
        PrefsUtil.put(RuntimeEnvironment.getApplication(), "UserDataRLHand", true);
        PrefsUtil.put(RuntimeEnvironment.getApplication(), "UserDataUdrlMode", true);
        open();
        // With RLHand set, the pads swap halves: eaSlider moves to 0 and trSlider to 960, and the
        // two trim bars change sides too.
        assertEquals(0, left(w("eaSlider")));
        assertEquals(960, left(w("trSlider")));
        assertTrue(left(w("ruddSlider")) < 960 && left(w("aileSlider")) > 960);
        // With UdrlMode set, neither pad draws any circle.
        assertEquals(0, circles(w("eaSlider")));
        assertEquals(0, circles(w("trSlider")));
    }

    private static int circles(View v) {
        // Draws the view into an off-screen bitmap of its own size and counts the drawCircle calls
        // recorded by Robolectric's canvas shadow. The view must already be laid out, because a
        // zero size makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return shadowOf(canvas).getCirclePaintHistoryCount();
    }

    @Test
    public void morePanelMirrorVrAndZoom() {
        open();
        click("moreBtn");
        assertEquals(View.VISIBLE, w("morePanel").getVisibility());
        ShadowLxEglView egl = Shadow.extract(egl());
        click("mirrorBtn");
        // One click mirrors both axes on the view and stores true under UserDataMirrorFldMc.
        assertTrue(egl.isMirrorX() && egl.isMirrorY());
        assertTrue(PrefsUtil.get(act, "UserDataMirrorFldMc", false));
        click("vr3DBtn");
        assertTrue(egl().getVr3d());
        // VR mode splits the picture 2 by 1 in the shadow.
        assertArrayEquals(new int[]{2, 1}, egl.getSplit());
        click("gestureBtn");
        click("headlessBtn");
        click("gyoCheckBtn");
        assertTrue(ctrl.getGestureBtnState() && ctrl.getHeadlessBtnState() && ctrl.getGyoCheckBtnState());

        // Zoom: the slider shows and the (hidden) stick layer moves below the screen.
        click("sclBtn");
        layout();
        lxSclSlider scl = w("sclSlider");
        assertEquals(View.VISIBLE, scl.getVisibility());
        // A top margin of 1080, the screen height, places the layer just below the visible area.
        assertEquals(1080, ((FrameLayout.LayoutParams) w("ctrlLayer").getLayoutParams()).topMargin);
        // After onSetScale(0.5, ...) the view reads 1.5 and the slider shows the same value, so a
        // scale change in the view reaches the slider.
        egl().onSetScale(0.5f, new lxEglView.lxPt2f(0.5f, 0.5f), 2);
        assertEquals(1.5f, egl().getScale(), 1e-4);
        assertEquals(1.5f, scl.getValue(), 1e-4);
        // A tap in the middle of the slider sets the view's scale to 3.45.
        touch(scl, MotionEvent.ACTION_DOWN, scl.getWidth() / 2f, 5);
        assertEquals(3.45f, egl().getScale(), 1e-3);

        close();
        open();
        // The mirror state comes back from the saved preference after a reopen.
        assertTrue(ctrl.getMirrorBtnState());
    }

    @Test
    public void gravityDrivesTheRightStickAndPathOffsetsIt() {
        open();
        click("onoffBtn");
        click("gyoBtn");
        assertTrue(ctrl.getGyoBtnState());
        // Gyro mode changes the requested orientation away from USER_LANDSCAPE, and turning it off
        // at 445 restores it.
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, act.getRequestedOrientation());
        // An acceleration of (2, 3) puts the right stick at 0.8 across and 0.3 down.
        act.onAccelerateCallback(2f, 3f);
        assertEquals(0.8f, ctrl.getEaSliderXpercent(), 1e-4);
        assertEquals(0.3f, ctrl.getEaSliderYpercent(), 1e-4);
        // A drag and lift on the pad leaves X at 0.8, because gravity keeps driving the stick.
        drag(w("eaSlider"), 480, 540, -192, 0, true);
        assertEquals(0.8f, ctrl.getEaSliderXpercent(), 1e-4);

        click("gyoBtn");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, act.getRequestedOrientation());
        // Turning gravity off recentres the stick at 0.5.
        assertEquals(0.5f, ctrl.getEaSliderXpercent(), 1e-4);

        click("pathBtn");
        layout();
        View path = w("pathView");
        assertEquals(View.VISIBLE, path.getVisibility());
        // In path mode the pad is hidden and drags go to pathView, whose offset adds to the
        // stick's value.
        assertEquals(View.GONE, w("eaSlider").getVisibility());
        drag(path, 960, 540, 96, -108, false);
        // A 96 px right, 108 px up drag from the centre gives sums of 0.58 and 0.66.
        assertEquals(0.58f, ctrl.getEaSliderXpercent() + ctrl.getPathPercentX(), 1e-4);
        assertEquals(0.66f, ctrl.getEaSliderYpercent() + ctrl.getPathPercentY(), 1e-4);
        // A long drag stops at the same 0.4 offset on both axes.
        drag(path, 960, 540, 960, -540, false);
        assertEquals(0.9f, ctrl.getEaSliderXpercent() + ctrl.getPathPercentX(), 1e-4);
        assertEquals(0.9f, ctrl.getEaSliderYpercent() + ctrl.getPathPercentY(), 1e-4);
    }

    @Test
    public void filesOpensFilesAndReturnCloses() {
        open();
        click("filesBtn");
        Intent next = shadowOf(act).getNextStartedActivity();
        // The files screen is only recorded as started; the control screen stays open until return
        // finishes it.
        assertEquals(FilesActivity.class.getName(), next.getComponent().getClassName());
        click("returnBtn");
        assertTrue(act.isFinishing());
    }
}
