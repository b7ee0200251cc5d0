/*
 * Runs NewControlActivity and the DeviceManager singleton against a Drone server on loopback,
 * whose port reaches the code through the uavsdk.port system property. The tests check what the
 * drone logs and what the screen shows. setUp grants permissions and releases the manager so each
 * test starts without a link; tearDown closes the screen, releases again, stops the drone and
 * clears the property. Drone commands make it send data, JSON, track boxes and status changes.
 * Replies arrive on other threads, so waitFor polls in real time while idling the main looper.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.briviLio.ShadowLxEglView;
import com.example.drone.Drone;
import com.lcfld.hawkeye.R;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import unnamed.DeviceManager;
import unnamed.PalmTracker;
import unnamed.UpgradePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The control screen and DeviceManager against the drone stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class DroneLinkTest {
    /**
     * The frame logged before the controls are switched on: every axis at 128 and only hl set.
     */
    private static final String FIXED = "CTRL ail=128 ele=128 thr=128 rud=128 flags=hl checksum=ok";
    /**
     * One instance is shared by every test, so it is released in both setUp and tearDown.
     */
    private final DeviceManager dm = DeviceManager.getInstance();
    private Drone drone;
    private ActivityController<NewControlActivity> ctl;
    private NewControlActivity act;
    private lxCtrlView ctrl;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        dm.release();
    }

    @After
    public void tearDown() {
        if (ctl != null) ctl.pause().stop().destroy();
        dm.release();
        if (drone != null) drone.stop();
        System.clearProperty("uavsdk.port");
    }

    private void startDrone(String... files) throws Exception {
        // Port 0 picks a free port; the files are handed to the Drone, which the first test uses
        // to serve one JPEG and one YUV frame.
        drone = new Drone(0, files).start();
        System.setProperty("uavsdk.port", String.valueOf(drone.port()));
    }

    private void open() {
        ctl = Robolectric.buildActivity(NewControlActivity.class).setup();
        act = ctl.get();
        ViewGroup box = act.findViewById(R.id.ctrlView);
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof lxCtrlView) ctrl = (lxCtrlView) box.getChildAt(i);
        }
        // Unlike ControlScreenTest, there is no timed layout pass here, only a drain of the main
        // looper.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls (idling the main looper) until ok, at most 5 s. */
    private static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        // Sleeps 10 ms between checks and fails once 5 s of real time have passed.
        for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    private List<String> log() {
        // Copied so that streams read a fixed snapshot while the drone thread keeps appending.
        return new ArrayList<>(drone.log);
    }

    private int count(String prefix) {
        return (int) log().stream().filter(l -> l.startsWith(prefix)).count();
    }

    private void click(String button) {
        idle();
        View v = ReflectionHelpers.getField(ctrl.getChildAt(0), button);
        v.performClick();
    }

    private static void drag(View v, float x, float y, float dx, float dy) {
        // Events carry time 0 and are not recycled; no ACTION_UP is sent, so the stick stays held.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    }

    private ShadowLxEglView egl() {
        return Shadow.extract(act.findViewById(R.id.sView));
    }

    private PointF frameSize() {
        return ReflectionHelpers.getField(act, "frameSize");
    }

    @Test
    public void connectsOnResumeShowsFramesAndReconnects() throws Exception {
        File dir = Files.createTempDirectory("drone").toFile();
        File jpg = new File(dir, "a.jpg");
        // A 64x48 all-black image, so a frame size of 64x48 can only come from this file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        File yuv = new File(dir, "b_32x16.yuv");
        // 32 * 16 * 3 / 2 = 768 bytes, one 32x16 frame at 1.5 bytes per pixel.
        Files.write(yuv.toPath(), new byte[32 * 16 * 3 / 2]);
        startDrone(jpg.getPath(), yuv.getPath());
        open();
        // Already connected after setup, so the link is made while the activity starts and
        // resumes.
        assertTrue(dm.isConnected());
        waitFor("session", () -> count("SESSION start") == 1);
        waitFor("jpeg", () -> frameSize().equals(64, 48) && egl().getPicture().getWidth() == 64);
        waitFor("yuv", () -> frameSize().equals(32, 16) && egl().getPicture().getWidth() == 32);

        // Pausing drops the link at once, and the drone logs BYE and SESSION stop.
        ctl.pause();
        assertFalse(dm.isConnected());
        waitFor("bye", () -> count("BYE") == 1 && count("SESSION stop") == 1);
        ctl.resume();
        assertTrue(dm.isConnected());
        waitFor("session again", () -> count("SESSION start") == 2);

        ctl.pause();
        // The drone is stopped while the screen is paused, so the resume fails to connect, and the
        // screen falls back to a 640 px picture and a 640x360 frame size.
        drone.stop();
        ctl.resume();
        assertFalse(dm.isConnected());
        assertEquals(640, egl().getPicture().getWidth());
        assertTrue(frameSize().equals(640, 360));
    }

    @Test
    public void fixedFramesThenZeroThenLiveFrames() throws Exception {
        startDrone();
        open();
        waitFor("zero frame", () -> count("CTRL zero") == 1);
        // The extra 200 ms shows that no further CTRL line follows: exactly 10 fixed frames, then
        // the zero frame.
        Thread.sleep(200);
        List<String> ctrlLines = new ArrayList<>();
        for (String l : log()) if (l.startsWith("CTRL")) ctrlLines.add(l);
        assertEquals(11, ctrlLines.size());
        assertEquals(10, count(FIXED));
        assertEquals("CTRL zero", ctrlLines.get(10));

        click("onoffBtn");
        int before = count("CTRL");
        long t0 = System.currentTimeMillis();
        waitFor("20 frames", () -> count("CTRL") >= before + 20);
        // Twenty frames taking at least 900 ms means one frame per 45 ms or slower.
        assertTrue(System.currentTimeMillis() - t0 >= 900);
        drag(ReflectionHelpers.getField(ctrl.getChildAt(0), "trSlider"), 480, 540, -96, -192);
        click("upBtn");
        // The held full throttle and the up flag must appear in the same frame with a valid
        // checksum.
        waitFor("throttle and up", () -> log().stream().anyMatch(
                l -> l.contains("thr=255") && l.contains("flags=up") && l.endsWith("checksum=ok")));
    }

    @Test
    public void dataPacketsAndJsonReachTheScreenOnTheMainThread() throws Exception {
        startDrone();
        open();
        AtomicInteger got = new AtomicInteger();
        boolean[] offMain = {false};
        // Wraps the manager's listener to count deliveries and check which thread they arrive on,
        // then forwards each call so the screen still reacts.
        DeviceManager.DataListener real = dm.dataListener;
        dm.dataListener = new DeviceManager.DataListener() {
            public void onDataReceived(UpgradePackage p, byte[] d) {
                // Latches: one call that arrives off the main looper leaves the flag true.
                offMain[0] |= Looper.myLooper() != Looper.getMainLooper();
                got.incrementAndGet();
                real.onDataReceived(p, d);
            }

            public void onSdkCommand(UpgradePackage p, int type, String json) {
                got.incrementAndGet();
                real.onSdkCommand(p, type, json);
            }

            // Palm callbacks are forwarded but not counted, so send does not wait for them.
            public void onPalmTrack(int type, PalmTracker.PalmBox b) {
                real.onPalmTrack(type, b);
            }
        };
        send(got, "data 01");
        send(got, "data 00 71");
        // This payload makes the screen ask the drone once, which logs CAMERA 1.
        assertEquals(1, count("CAMERA 1"));
        send(got, "data 00 72");
        assertTrue(ctrl.getRecordBtnState());
        // The same payload sent twice leaves recording off.
        send(got, "data 00 66 05 00 00 04", "data 00 66 05 00 00 04");
        assertFalse(ctrl.getRecordBtnState());
        send(got, "data 00 66 05 00 00 00", "data 00 66 05 00 00 02", "data 00 66 05 00 00 02");
        assertEquals(2, count("CAMERA 1"));
        assertFalse(offMain[0]);

        waitFor("countdown", () -> count("CTRL zero") == 1);
        // busy shows devBusyTextV and ended hides it again; after ended, the 10 fixed frames and
        // the zero frame are sent a second time.
        drone.command("busy");
        View busy = act.findViewById(R.id.devBusyTextV);
        waitFor("busy", () -> busy.getVisibility() == View.VISIBLE);
        drone.command("ended");
        waitFor("ended", () -> busy.getVisibility() == View.GONE);
        waitFor("countdown again", () -> count(FIXED) == 20 && count("CTRL zero") == 2);

        send(got, "data 00 72");
        assertTrue(ctrl.getRecordBtnState());
        drone.command("disconnect");
        // A disconnect report from the drone clears the record state.
        waitFor("disconnect", () -> !ctrl.getRecordBtnState());

        send(got, "json {\"cmd\":1,\"pic\":1}");
        assertEquals(3, count("CAMERA 1"));
        send(got, "json {\"cmd\":1,\"rec\":1}");
        assertTrue(ctrl.getRecordBtnState());
        ctrl.setRecordBtnState(false);
        // Once the state has been cleared locally, a repeated rec 1 does not set it again; only
        // rec 0 followed by rec 1 does.
        send(got, "json {\"cmd\":1,\"rec\":1}");
        assertFalse(ctrl.getRecordBtnState());
        send(got, "json {\"cmd\":1,\"rec\":0}", "json {\"cmd\":1,\"rec\":1}");
        assertTrue(ctrl.getRecordBtnState());
    }

    /** Has the drone send each line and waits until the screen got them all. */
    private void send(AtomicInteger got, String... lines) throws InterruptedException {
        // The target is taken before sending, and the check is for equality, so a delivery not
        // caused by these lines makes the wait time out.
        int want = got.get() + lines.length;
        for (String l : lines) drone.command(l);
        waitFor(Arrays.toString(lines), () -> got.get() == want);
    }

    @Test
    public void palmBoxesFollowValuesLossFailureAndTimeout() throws Exception {
        startDrone();
        open();
        View rect = act.findViewById(R.id.track_RectView);
        drone.command("track 200 0.2 0.2 0.4 0.6");
        drone.command("track 200 0.4 0.2 0.6 0.6");
        RectF detect = ReflectionHelpers.getField(rect, "detectRect");
        RectF track = ReflectionHelpers.getField(rect, "trackRect");
        // The detect box takes the latest values: left 0.4 from the second line.
        waitFor("palm boxes", () -> Math.abs(detect.left - 0.4f) < 1e-4);
        // 0.3 and 0.5 are the means of the two lines' first values (0.2, 0.4) and third values
        // (0.4, 0.6).
        assertEquals(0.3f, track.left, 1e-4);
        assertEquals(0.5f, track.right, 1e-4);

        click("onoffBtn");
        drone.command("track 300 0 0 0 0");
        // Box centre (0.8, 0.2): follow azimuth 0.7 and altitude 0.74 at full range.
        waitFor("follow values", () -> {
            // Resent on every poll, so boxes keep arriving until a logged frame carries the follow
            // values.
            drone.command("track 301 0.7 0.1 0.9 0.3");
            return log().stream().anyMatch(l -> l.contains("ele=189") && l.contains("rud=179"));
        });
        drone.command("track 302 0 0 0 0");
        // An all-zero box after following shows the loss toast, and a later frame returns ele and
        // rud to 128.
        waitFor("loss toast", () -> act.getString(R.string.lossFollowing).equals(ShadowToast.getTextOfLatestToast()));
        int n = log().size();
        waitFor("reset", () -> log().subList(n, log().size()).stream()
                .anyMatch(l -> l.contains("ele=128") && l.contains("rud=128")));

        drone.command("track 303 0 0 0 0");
        // A second all-zero box cancels following on the drone and shows the failure toast.
        waitFor("failed", () -> count("FOLLOW cancel") == 1
                && act.getString(R.string.lossFollowfailed).equals(ShadowToast.getTextOfLatestToast()));

        // The click flag is forced on so that a tap at the centre sends a follow request; with no
        // box in answer, the timeout toast comes after at least 1.4 s.
        ReflectionHelpers.setField(act, "rectClickEnabled", true);
        act.onlxRectViewClickCbk(new PointF(0.5f, 0.5f));
        waitFor("follow request", () -> count("FOLLOW 0.50 0.50") == 1);
        long t0 = System.currentTimeMillis();
        waitFor("timeout", () -> act.getString(R.string.lossFollowTimeOut).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(System.currentTimeMillis() - t0 >= 1400);
    }

    @Test
    public void mirrorWithFlipBitsModelNameAndCameraSwitch() throws Exception {
        startDrone();
        // The drone reports flip bits before the screen opens, and the screen starts mirrored on X
        // only.
        drone.flips = 1;
        drone.flipsReported = true;
        open();
        assertTrue(egl().isMirrorX() && !egl().isMirrorY());
        click("mirrorBtn");
        assertTrue(!egl().isMirrorX() && egl().isMirrorY());

        WifiManager wifi = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With this network name set, the same click mirrors both axes instead.
        shadowOf(info).setSSID("ghosteye_1080P_12");
        shadowOf(wifi).setConnectionInfo(info);
        click("mirrorBtn");
        assertTrue(egl().isMirrorX() && egl().isMirrorY());

        click("swCamBtn");
        // Switching the camera sends FLAG 1, and the manager then reports the threshold flag.
        waitFor("flag", () -> count("FLAG 1") == 1 && dm.hasThresholdFlag());
        drone.command("set linked 0");
        waitFor("unlinked", () -> !dm.isLinked());
        // While the drone is unlinked, the switch sends no FLAG 0 within the 100 ms wait, yet the
        // button state still toggles back on.
        click("swCamBtn");
        Thread.sleep(100);
        assertEquals(0, count("FLAG 0"));
        assertTrue(ctrl.getSwCamBtnState());
    }

    @Test
    public void qrPanelAndTestButton() throws Exception {
        startDrone();
        open();
        int[] ids = {R.id.setQRtestQ1, R.id.setQRtestQ2, R.id.setQRtestTh1, R.id.setQRtestTh2};
        String[] texts = {"12", "", "abc", "7"};
        for (int i = 0; i < 4; i++) ((EditText) act.findViewById(ids[i])).setText(texts[i]);
        act.findViewById(R.id.setQRtestOk).performClick();
        // The empty field and the non-numeric one go out as 0, giving QR 12 0 0 7.
        waitFor("qr", () -> count("QR 12 0 0 7") == 1);

        View test = act.findViewById(R.id.testBtn);
        // The test button toggles the session: the first click starts a second session, and the
        // next click stops it.
        test.performClick();
        waitFor("session start", () -> count("SESSION start") == 2);
        test.performClick();
        waitFor("session stop", () -> count("SESSION stop") == 1);
    }
}
