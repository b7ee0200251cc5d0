/*
 * Checks the home screen MainActivity in a fixed 1920x1080 landscape configuration. Views are
 * placed from the screen size stored in MyApplication, the WiFi button shows a clock only while
 * the screen is resumed, a bundled asset is copied to external files once storage permission is
 * granted, and back exits only on a second press within two seconds. Time-based behaviour is
 * awaited with real sleeps plus main-looper idling. The copy is awaited by polling the file length
 * alone.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lcfld.hawkeye.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class HomeScreenTest {

    /**
     * Margins and size are compared with a tolerance of one pixel, so fractional expectations such
     * as 318.6 still match a rounded integer. Only views with FrameLayout.LayoutParams can be
     * checked.
     */
    private static void assertFrame(View v, float left, float top, float width, float height) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
        assertEquals(left, p.leftMargin, 1f);
        assertEquals(top, p.topMargin, 1f);
        assertEquals(width, p.width, 1f);
        assertEquals(height, p.height, 1f);
    }

    /**
     * Lets real time pass in 20 ms steps and runs whatever was posted to the main looper in
     * between, since idle alone does not let wall-clock time go by.
     */
    private static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startsToHomeScreenLaidOutFromScreenSize() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The frames asserted below depend on these sizes being stored during setup; for example,
        // mainlogicimg spans the full width of 1920.
        assertEquals(1920, MyApplication.screenWidth);
        assertEquals(1080, MyApplication.screenHeight);
        assertFrame(a.findViewById(R.id.act_main_start), 318.6f, 810f, 555f, 150f);
        assertFrame(a.findViewById(R.id.mainSet), 1046.4f, 810f, 555f, 150f);
        assertFrame(a.findViewById(R.id.mainlogicimg), 0f, 434.7f, 1920f, 210.6f);
        assertFrame(a.findViewById(R.id.ActMainWiFiView), 690f, 97.2f, 540f, 108f);
        assertEquals(a.getString(R.string.main_start), ((TextView) a.findViewById(R.id.act_main_start)).getText().toString());
    }

    @Test
    public void wifiButtonShowsTimeWhileInFrontAndOpensWifiSettings() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TextView wifi = c.get().findViewById(R.id.ActMainWiFiBtn);
        // Waits over a second so the screen has written the clock. The pattern accepts H:MM or
        // HH:MM anywhere in the text.
        idleFor(1300);
        assertTrue(wifi.getText().toString().matches(".*\\d{1,2}:\\d{2}.*"));

        c.pause();
        // Overwriting the text while paused detects any update: it must still read "paused" until
        // resume, and differ after it.
        wifi.setText("paused");
        idleFor(1300);
        assertEquals("paused", wifi.getText().toString());
        c.resume();
        idleFor(1300);
        assertNotEquals("paused", wifi.getText().toString());

        wifi.performClick();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next.getAction());
        c.pause().stop().destroy();
    }

    @Test
    public void firmwareIsCopiedOnceStorageIsGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission is denied first, so nothing may be copied at startup. The target is deleted
        // so a file left by another run cannot pass the check.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dst = new File(app.getExternalFilesDir(null), "JL_ACSFC_pk.bfu");
        dst.delete();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(300);
        assertFalse(dst.exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Polls at most 100 times 20 ms, about 2 s, until the copy reaches 4096 bytes. The whole
        // file is then compared with the asset, so a partial copy still fails.
        for (int i = 0; i < 100 && dst.length() < 4096; i++) {
            Thread.sleep(20);
        }
        byte[] expected;
        try (InputStream in = app.getAssets().open("JL_ACSFC_pk.bfu")) {
            expected = in.readAllBytes();
        }
        assertArrayEquals(expected, Files.readAllBytes(dst.toPath()));
        c.pause().stop().destroy();
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String hint = a.getString(R.string.ShowMsg_DClickExit);

        a.onBackPressed();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // A press more than 2 s after the hint shows the hint again.
        long hintAt = ReflectionHelpers.getField(a, "lastBackPressTime");
        ReflectionHelpers.setField(a, "lastBackPressTime", hintAt - 2500);
        ShadowToast.reset();
        a.onBackPressed();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // This press follows the re-shown hint at once, inside the window, so the activity
        // finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
