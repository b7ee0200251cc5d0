/*
 * Drives SetActivity under Robolectric against a Drone on a free loopback port, whose port is
 * published in the uavsdk.port system property. setUp resets the shared DeviceManager singleton
 * and starts a fresh Drone, and tearDown takes the open activity down, releases the link and stops
 * the Drone, in that order. Each test checks both sides: UI state and toasts through Robolectric
 * shadows, and what reached the drone through the lines in drone.log. Because the drone answers on
 * its own threads, drone-side results are polled with waitFor rather than asserted at once.
 */
package com.renberio.camtechfpv;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.briviLio.lxPro;
import com.example.drone.Drone;
import com.lcfld.hawkeye.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.DeviceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's firmware upgrade and Wi-Fi SSID against the drone stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SettingsLinkTest {
    /**
     * The one DeviceManager instance is shared by every test and activity, so its link and
     * listeners are reset in setUp and released in tearDown.
     */
    private final DeviceManager dm = DeviceManager.getInstance();
    private Drone drone;
    private ActivityController<SetActivity> ctl;
    private SetActivity act;

    @Before
    public void setUp() throws Exception {
        // Drops any link and listeners left over from an earlier test, so each test starts
        // unconnected.
        dm.release();
        dm.upgradeListener = null;
        dm.stateListener = null;
        MainActivity.copyEnabled = true;
        // Port 0 lets the Drone take a free port. start() binds the socket, which port() below
        // needs; calling port() before start() would fail.
        drone = new Drone(0).start();
        System.setProperty("uavsdk.port", String.valueOf(drone.port()));
    }

    @After
    public void tearDown() {
        // The activity goes first, then the link it uses, then the drone's socket.
        if (ctl != null) ctl.pause().stop().destroy();
        dm.release();
        drone.stop();
        // Cleared so no later test sees the port of a stopped drone.
        System.clearProperty("uavsdk.port");
    }

    private void open() {
        // Keeps at most one SetActivity alive. setup() runs it through create, start and resume.
        if (ctl != null) ctl.pause().stop().destroy();
        ctl = Robolectric.buildActivity(SetActivity.class).setup();
        act = ctl.get();
    }

    private static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        // Checks the condition every 10 ms for up to 5 s. A condition that is already true passes
        // without sleeping; otherwise the test fails naming the awaited event.
        for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
        }
    }

    private boolean logged(String line) {
        return count(line) > 0;
    }

    private int count(String line) {
        // Drone threads append to the log while the test reads it, so the count runs on a copy
        // made through the synchronized list. Only whole lines that match exactly are counted.
        return Collections.frequency(new ArrayList<>(drone.log), line);
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        // Runs what the click posted to the main looper, such as toasts, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertToast(String text) {
        // Only the latest toast is compared, so each check must directly follow the action that
        // shows it.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeShowsProgressDoneErrorBackAndNotConnected() throws Exception {
        // Connects before the screen opens, so the screen starts with a live link.
        dm.connect();
        assertTrue(dm.isConnected());
        open();
        File pkg = new File(act.getExternalFilesDir(null), "JL_ACSFC_pk.bfu");
        // 5000 zero bytes: four full 1024-byte chunks and one of 904.
        Files.write(pkg.toPath(), new byte[5000]);
        View overlay = act.findViewById(R.id.upgradeView);
        // Reads the overlay's private progressBar field by name, so renaming that field breaks the
        // test at runtime.
        ProgressBar bar = ReflectionHelpers.getField(overlay, "progressBar");

        // The main looper is not idled here, so the upgrade callbacks queue up and are replayed
        // one task at a time below.
        act.findViewById(R.id.act_set_upgrade).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        waitFor("package sent", () -> logged("UPGRADE done 5000 bytes"));
        // Each 1024-byte chunk the drone took shows as a percent, one main-thread task at a time.
        List<Integer> shown = new ArrayList<>(Arrays.asList(bar.getProgress()));
        while (overlay.getVisibility() == View.VISIBLE && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (bar.getProgress() != shown.get(shown.size() - 1)) shown.add(bar.getProgress());
        }
        // Progress is 1024/5000 = 0.2048 → 20, 3072/5000 = 0.6144 → 61 and 4096/5000 = 0.8192 →
        // 81, not 82. The expected list therefore assumes the percent is cut down, not rounded;
        // 5000/5000 gives 100.
        assertEquals(Arrays.asList(0, 20, 40, 61, 81, 100), shown);
        assertEquals(View.GONE, overlay.getVisibility());
        assertToast(act.getString(R.string.Update_UpEd));

        // With the package file gone, the upgrade fails with the error toast and the overlay never
        // appears.
        assertTrue(pkg.delete());
        click(R.id.act_set_upgrade);
        assertToast("error:0xfffffffe");
        assertEquals(View.GONE, overlay.getVisibility());

        Files.write(pkg.toPath(), new byte[5000]);
        // While stall is set the drone ignores every chunk, so the upgrade hangs after its start
        // and Back can be pressed mid-upgrade.
        drone.stall = true;
        act.findViewById(R.id.act_set_upgrade).performClick();
        // Two start lines are expected, because the first upgrade already logged one.
        waitFor("upgrade started", () -> count("UPGRADE start 5000 bytes") == 2);
        // Back hides the overlay and keeps the screen open. The drone then logs an abort, so Back
        // cancels the upgrade on the link too.
        act.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(act.isFinishing());
        waitFor("abort", () -> logged("UPGRADE abort"));

        // With no link, the upgrade button asks for a connection and never shows the overlay.
        dm.release();
        click(R.id.act_set_upgrade);
        assertToast(act.getString(R.string.plsConnect));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void secretWifiCardAndSsid() throws Exception {
        open();
        View card = act.findViewById(R.id.act_set_wifi_view);
        assertEquals(View.GONE, card.getVisibility());
        // Each round of ten taps on the title followed by a long press flips the card: shown,
        // hidden, shown again.
        for (int visible : new int[] {View.VISIBLE, View.GONE, View.VISIBLE}) {
            View title = act.findViewById(R.id.act_set_title);
            for (int i = 0; i < 10; i++) title.performClick();
            title.performLongClick();
            assertEquals(visible, card.getVisibility());
        }
        // Nine taps are not enough.
        View title = act.findViewById(R.id.act_set_title);
        for (int i = 0; i < 9; i++) title.performClick();
        title.performLongClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        // A new SetActivity still shows the card, so the flag outlives the activity.
        open();
        assertEquals(View.VISIBLE, act.findViewById(R.id.act_set_wifi_view).getVisibility());

        // The plain EditText is taken from the custom input view's editText field by reflection.
        EditText input = ReflectionHelpers.getField(act.findViewById(R.id.act_set_wifi_ipt), "editText");
        // An empty SSID gives the prompt toast, checked before the link is.
        click(R.id.act_set_wifi_btn);
        assertToast("请输入WiFi SSID.");
        input.setText("Drone-12");
        // The white text stands on a dark field.
        assertTrue(Color.luminance(((ColorDrawable) input.getBackground()).getColor()) < 0.1f);
        // A filled SSID without a link gives the connect prompt, and nothing is sent.
        click(R.id.act_set_wifi_btn);
        assertToast(act.getString(R.string.plsConnect));

        dm.connect();
        click(R.id.act_set_wifi_btn);
        assertToast("设置:成功");
        assertTrue(logged("SSID set Drone-12"));
        // 33 bytes is over the drone's 1 to 32 limit. The drone answers -3, and the toast shows
        // lxPro.GetEidInFo(-3) after the same prefix.
        input.setText("123456789012345678901234567890123");
        click(R.id.act_set_wifi_btn);
        assertToast("设置:" + lxPro.GetEidInFo(-3));
        assertTrue(logged("SSID refused 123456789012345678901234567890123"));
    }
}
