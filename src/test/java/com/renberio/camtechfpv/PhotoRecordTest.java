/*
 * Exercises photo capture, recording and gesture triggers on NewControlActivity, linked to a Drone
 * object that serves a generated JPEG on a local port. The port reaches the SDK through a system
 * property. open sets up that link and waits until the picture shown through the lxEglView shadow
 * matches the source pixel, so every test starts with frames arriving. tap clicks buttons held as
 * fields of the lxCtrlView child and drains the looper. Saved files are then read back from the
 * PIC and REC folders and checked for size, content, sounds, toasts and the commands the drone
 * logged.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briviLio.ShadowLxEglView;
import com.briviLio.lxEglView;
import com.briviLio.midea.ShadowHwEncoderCodec;
import com.briviLio.midea.lxHwEncoder;
import com.example.drone.Drone;
import com.example.sdk.UAVSDK;
import com.lcfld.hawkeye.R;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import unnamed.FileUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo, recording and gesture control through the real NewControlActivity, with the drone stand-in sending the test's pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoRecordTest {
    // The four quadrants of the test picture: none is a gesture colour.
    private static final int[] QUAD = {Color.rgb(220, 40, 40), Color.rgb(230, 210, 40),
            Color.rgb(200, 40, 200), Color.rgb(240, 240, 240)};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created only by open when a picture is given, so it stays null in the no-link test; tearDown
     * checks for that.
     */
    private Drone drone;
    private ActivityController<NewControlActivity> controller;
    private NewControlActivity act;
    /**
     * The first child of the lxCtrlView inside ctrlView. tap and the recordTimeText lookup read
     * its fields by name through reflection.
     */
    private View fld;
    /**
     * Shadow of the sView lxEglView. It gives the last picture shown and the recording flag.
     */
    private ShadowLxEglView egl;

    @After
    public void tearDown() {
        // The activity is closed before the drone is stopped. The null check covers tests that
        // fail before open finishes.
        if (controller != null) controller.pause().stop().destroy();
        // Hands over a frame still posted, so the next test's frames are posted again.
        shadowOf(Looper.getMainLooper()).idle();
        if (drone != null) drone.stop();
    }

    /** A 640x360 JPEG: the quadrants, or one colour. */
    private File picture(int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        for (int i = 0; i < 4; i++) {
            // A colour of 0 selects the four QUAD colours; any other value fills all four
            // rectangles with that one colour.
            p.setColor(color != 0 ? color : QUAD[i]);
            // i % 2 picks the column and i / 2 the row, so i = 3 fills x 320 to 640 and y 180 to
            // 360, the bottom-right quadrant.
            c.drawRect(i % 2 * 320, i / 2 * 180, i % 2 * 320 + 320, i / 2 * 180 + 180, p);
        }
        // The picture goes to a temp file outside the app folders, so it never counts as a saved
        // photo.
        File f = File.createTempFile("pic", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    /** Opens the control screen linked to a drone sending the picture (none: no drone answers). */
    private void open(File pic, boolean storage) throws Exception {
        if (storage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int port;
        if (pic != null) {
            // The drone is created with 0, and the port it actually listens on is read back from
            // port().
            drone = new Drone(0, pic.getPath()).start();
            port = drone.port();
        } else {
            // With no picture, a socket is bound to a free port and closed at once. The property
            // then names a port where nothing answers.
            try (DatagramSocket free = new DatagramSocket(0)) { port = free.getLocalPort(); }
        }
        // Set before the activity is built, so the link it opens uses this port.
        System.setProperty(UAVSDK.PORT_PROPERTY, String.valueOf(port));
        controller = Robolectric.buildActivity(NewControlActivity.class).setup();
        act = controller.get();
        ViewGroup box = act.findViewById(R.id.ctrlView);
        // If several children are lxCtrlView, the last match wins. fld is that view's first child.
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof lxCtrlView) fld = ((lxCtrlView) box.getChildAt(i)).getChildAt(0);
        }
        lxEglView view = act.findViewById(R.id.sView);
        egl = Shadow.extract(view);
        if (pic != null) {
            // The expected pixel is decoded from the JPEG rather than taken from QUAD, because
            // compression shifts colours; near then allows a small gap.
            int want = color(pic, 100, 100);
            await(() -> egl.getPicture() != null && near(egl.getPicture().getPixel(100, 100), want));
        }
    }

    private static int color(File jpg, int x, int y) {
        return BitmapFactory.decodeFile(jpg.getPath()).getPixel(x, y);
    }

    /** Idles the main looper (clock included) until the condition holds, at most 10 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 30 ms of real time for other threads and advances the looper clock by
        // 100 ms, so delayed posts also run. The test fails after 10 s of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void tap(String button) {
        ((View) ReflectionHelpers.getField(fld, button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File[] files(String folder, String ext) {
        // Files are matched by suffix only. A missing folder makes listFiles return null, which
        // becomes an empty array so counts read 0.
        File[] all = new File(FileUtil.getStorageDir(app, folder)).listFiles((d, n) -> n.endsWith(ext));
        return all == null ? new File[0] : all;
    }

    private static boolean near(int a, int b) {
        // Each of red, green and blue must differ by under 40, and alpha is ignored. For example,
        // (220,40,40) against (200,60,30) passes.
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    /** The saved picture shows the drone's quadrants at its own size. */
    private static void assertQuadrants(Bitmap shot) {
        int w = shot.getWidth(), h = shot.getHeight();
        for (int i = 0; i < 4; i++) {
            // Samples the centre of each quadrant. For i = 1 on a 1920x1080 shot, x = 480 + 960 =
            // 1440 and y = 270. Because the points are fractions of the size, the check holds at
            // any scale.
            int px = shot.getPixel(w / 4 + i % 2 * w / 2, h / 4 + i / 2 * h / 2);
            assertTrue("quadrant " + i + ": " + Integer.toHexString(px), near(px, QUAD[i]));
        }
    }

    private static Point size(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only decode yields width and height without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return new Point(o.outWidth, o.outHeight);
    }

    private boolean played(int raw) {
        // Reads MyApplication's static SoundPool and asks its Robolectric shadow whether the raw
        // resource was played.
        SoundPool pool = ReflectionHelpers.getStaticField(MyApplication.class, "soundPool");
        return shadowOf(pool).wasResourcePlayed(raw);
    }

    private boolean droneSaw(String line) {
        // The drone's log holds the command lines it received, such as "CAMERA 1".
        return drone.log.contains(line);
    }

    @Test
    public void photoButtonSavesJpegOfPicture() throws Exception {
        open(picture(0), true);
        tap("photoBtn");
        File[] shots = files("LiveCamCam PIC", ".jpg");
        assertEquals(1, shots.length);
        // The name must be at least eight digits followed by .jpg.
        assertTrue(shots[0].getName().matches("\\d{8,}\\.jpg"));
        // The photo is saved at 1920x1080 even though the source picture is 640x360.
        assertEquals(new Point(1920, 1080), size(shots[0]));
        assertEquals(act.getString(R.string.snapshot), ShadowToast.getTextOfLatestToast());
        assertTrue(played(R.raw.takephoto));
        await(() -> droneSaw("CAMERA 1"));

        // After the WiFi SSID changes, the second photo must be 3840x2160.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("leggero_A1");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Thread.sleep(2);
        tap("photoBtn");
        shots = files("LiveCamCam PIC", ".jpg");
        assertEquals(2, shots.length);
        // listFiles gives no order, so either entry may be the new 3840x2160 shot.
        assertTrue(size(shots[0]).equals(3840, 2160) || size(shots[1]).equals(3840, 2160));
    }

    @Test
    public void photoAndRecordNeedStorageAndLink() throws Exception {
        open(null, false);
        tap("photoBtn");
        // Without storage permission, the photo button requests it and saves nothing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, files("LiveCamCam PIC", ".jpg").length);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap("photoBtn");
        // With permission but no drone answering, both buttons only show plsConnect. The recording
        // state stays 0 and no file is written.
        assertEquals(act.getString(R.string.plsConnect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, files("LiveCamCam PIC", ".jpg").length);
        ShadowToast.reset();
        tap("recordBtn");
        assertEquals(act.getString(R.string.plsConnect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, files("LiveCamCam REC", ".mp4").length);
        assertEquals(0, ((lxEglView) act.findViewById(R.id.sView)).getRecState());
    }

    @Test
    public void recordButtonWritesSamplesOfShownPictures() throws Exception {
        open(picture(0), true);
        lxEglView view = act.findViewById(R.id.sView);
        tap("recordBtn");
        File[] mp4 = files("LiveCamCam REC", ".mp4");
        assertEquals(1, mp4.length);
        // The snapshot saved next to the recording, named after it plus .pic, is 1920x1080.
        assertEquals(new Point(1920, 1080), size(new File(mp4[0] + ".pic")));
        assertTrue(played(R.raw.recode_start));
        await(() -> droneSaw("RECORD 1"));

        // The overlay shows the running time once a second has passed.
        TextView time = ReflectionHelpers.getField(fld, "recordTimeText");
        // Waiting past 1.8 s, and until data has been written, lets the overlay show at least
        // 00:01; the pattern allows 00:01 to 00:09.
        long end = System.currentTimeMillis() + 1800;
        await(() -> System.currentTimeMillis() > end && mp4[0].length() > 0);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(time.getText().toString(), time.getText().toString().matches("00:0[1-9]"));
        // Waits until the encoder shadow has no frames pending before stopping.
        await(ShadowHwEncoderCodec::isDrained);

        tap("recordBtn");
        assertEquals(0, view.getRecState());
        assertTrue(played(R.raw.recode_stop));
        await(() -> droneSaw("RECORD 0"));
        byte[] data = Files.readAllBytes(mp4[0].toPath());
        // At least two JPEG samples must be in the file. The decoded image must be 1920 wide and
        // show the quadrants.
        assertTrue("samples " + samples(mp4[0]), samples(mp4[0]) >= 2);
        Bitmap first = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(1920, first.getWidth());
        assertQuadrants(first);
    }

    /** The JPEG samples (one a picture) in a recording. */
    private static int samples(File mp4) throws Exception {
        byte[] data = Files.readAllBytes(mp4.toPath());
        int samples = 0;
        // Counts each FF D8 FF byte run: the JPEG start-of-image marker followed by the next
        // marker's first byte. The bound i + 2 < length keeps the three-byte window inside the
        // array.
        for (int i = 0; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == 0xd8 && (data[i + 2] & 0xff) == 0xff) samples++;
        }
        return samples;
    }

    @Test
    public void stopWritesThePicturesTheEncoderStillHolds() throws Exception {
        open(picture(0), true);
        tap("recordBtn");
        File mp4 = files("LiveCamCam REC", ".mp4")[0];
        await(() -> mp4.length() > 0);
        // Stopping the drone ends new pictures, so the sample count is stable once the encoder is
        // drained.
        drone.stop();
        await(ShadowHwEncoderCodec::isDrained);
        int before = samples(mp4);
        lxHwEncoder encoder = ReflectionHelpers.getField(act.findViewById(R.id.sView), "mHwEncoder");
        Bitmap small = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // Posts 60 frames straight to the encoder's input surface, with microsecond timestamps.
        // Stop must write all of them, hence the check for before + 60.
        for (int i = 0; i < 60; i++) {
            ShadowHwEncoderCodec.postFrame(encoder.getInputSurface(), small, System.nanoTime() / 1000);
        }
        tap("recordBtn");
        assertTrue("samples " + samples(mp4), samples(mp4) >= before + 60);
    }

    @Test
    public void recordFallsBackTo720pWhenRefused() throws Exception {
        // The codec shadow refuses 1920x1080, so both the snapshot and the samples must come out
        // at 1280x720.
        ShadowHwEncoderCodec.setRefusedSize(new Point(1920, 1080));
        open(picture(0), true);
        tap("recordBtn");
        File[] mp4 = files("LiveCamCam REC", ".mp4");
        assertEquals(1, mp4.length);
        assertEquals(new Point(1280, 720), size(new File(mp4[0] + ".pic")));
        await(() -> mp4[0].length() > 0 && ShadowHwEncoderCodec.isDrained());
        tap("recordBtn");
        byte[] data = Files.readAllBytes(mp4[0].toPath());
        assertEquals(1280, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
    }

    @Test
    public void palmGestureStartsRecording() throws Exception {
        // An all-green picture is used. moreBtn is tapped first, then gestureBtn turns gesture
        // control on, and the test waits until recording starts.
        open(picture(Color.rgb(20, 230, 20)), true);
        lxEglView view = act.findViewById(R.id.sView);
        tap("moreBtn");
        tap("gestureBtn");
        await(() -> view.getRecState() != 0);
        assertEquals(1, files("LiveCamCam REC", ".mp4").length);
        // The record button must show as selected, matching the recording that the gesture
        // started.
        assertTrue(((com.renberio.camtechfpv.myview.lxBtn) ReflectionHelpers.getField(fld, "recordBtn")).getSel());
    }

    @Test
    public void yesGestureTakesPhoto() throws Exception {
        // An all-blue picture must lead to a saved photo while recording stays off.
        open(picture(Color.rgb(20, 20, 230)), true);
        tap("moreBtn");
        tap("gestureBtn");
        await(() -> files("LiveCamCam PIC", ".jpg").length > 0);
        assertEquals(0, ((lxEglView) act.findViewById(R.id.sView)).getRecState());
    }

    @Test
    public void photoAndRecordShowTheDronePicture() throws Exception {
        open(picture(0), true);
        tap("photoBtn");
        // Both the saved photo and the recording's snapshot must show the drone's quadrants in
        // place.
        assertQuadrants(BitmapFactory.decodeFile(files("LiveCamCam PIC", ".jpg")[0].getPath()));
        tap("recordBtn");
        File pic = new File(files("LiveCamCam REC", ".mp4")[0] + ".pic");
        assertNotNull(BitmapFactory.decodeFile(pic.getPath()));
        assertQuadrants(BitmapFactory.decodeFile(pic.getPath()));
        tap("recordBtn");
        // After the second record tap, the shadow reports that recording has stopped.
        assertFalse(egl.isRecording());
    }
}
