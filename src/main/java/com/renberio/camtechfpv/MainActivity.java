/*
 * Start screen of the app: it sizes and places the logo, the start and settings buttons and a
 * Wi-Fi box from the screen size that MyApplication stores, and opens NewControlActivity or
 * SetActivity on taps. It drives the shared DeviceManager singleton through the activity
 * lifecycle. It attaches itself as callback in onCreate and onResume, detaches in onPause, and
 * releases the controller and the native SDK in onDestroy. Two background threads run beside the
 * UI. A one-shot copy thread waits for write permission and then copies bundled files into the
 * external files directory. A StatusThread refreshes the Wi-Fi button text about once a second;
 * onPause pauses it and onDestroy stops it. A language change made in SetActivity recreates the
 * screen.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.sdk.UAVSDK;
import com.lcfld.hawkeye.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.DeviceManager;
import unnamed.FileUtil;
import unnamed.LocaleUtil;
import unnamed.UiUtil;
import unnamed.UpgradePackage;

public class MainActivity extends Activity implements View.OnClickListener, DeviceManager.Callback {

    /**
     * Static, so it holds for every instance; when false, onCreate starts no copy thread.
     */
    public static boolean copyEnabled = true;
    /**
     * One DeviceManager shared by the whole process; this activity calls its start, stop, pause,
     * resume, release and destroy from the matching lifecycle methods.
     */
    private static DeviceManager videoController = DeviceManager.getInstance();
    /**
     * Asked for together in onResume under request code 3.
     */
    private static final String[] requiredPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private FrameLayout mainView;
    private TextView startButton;
    private TextView settingsButton;
    private ImageView logoImage;
    /**
     * Read by the copy thread and cleared by onDestroy; volatile so the thread sees the change on
     * its next 20 ms poll.
     */
    private volatile boolean copying = true;
    private Thread copyThread = null;

    /**
     * The Wi-Fi box size is set by layoutMainButtons and read by layoutWifiButton, so
     * layoutMainButtons must run first.
     */
    private float wifiViewWidth = 0;
    private float wifiViewHeight = 0;
    private FrameLayout wifiView = null;
    private TextView wifiButton = null;
    /**
     * Updated both by the direct checks in the request methods and by onRequestPermissionsResult
     * for request codes 2 and 1.
     */
    private boolean hasLocationPermission = false;
    private boolean hasStoragePermission = false;
    /**
     * Language setting read in onCreate; onActivityResult compares it with the current one to
     * decide whether to recreate.
     */
    private String savedSetting = null;

    /**
     * topOffset and margin are set by layoutMainButtons and used by layoutWifiButton to place the
     * Wi-Fi box vertically.
     */
    float topOffset = 0;
    float margin = 0;

    /**
     * Time of the back press that showed the exit toast; it starts at 0, so the first press only
     * ever shows the toast.
     */
    private long lastBackPressTime = 0;

    /**
     * Returns true when the permission is already granted. Otherwise it returns false and, only
     * when request is true, opens the system dialog; the answer arrives later in
     * onRequestPermissionsResult, so false does not mean refused.
     */
    private boolean requestPermission(String permission, int requestCode, boolean request) {
        if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
            if (request) {
                ActivityCompat.requestPermissions(this, new String[]{ permission }, requestCode);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks each permission and asks only for the missing ones in a single dialog. Returns false
     * for a null or empty array, and true only when every permission is already granted.
     */
    private boolean requestPermissions(String[] permissions, int requestCode, boolean request) {
        if (permissions == null || permissions.length == 0) {
            return false;
        }

        ArrayList<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }

        if (missing.size() == 0) {
            return true;
        }

        if (request) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One granted entry is enough; an empty result, as when the dialog is dismissed, leaves
        // granted false and sets nothing.
        boolean granted = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                break;
            }
        }

        if (!granted) {
            return;
        }

        // Code 1 is storage and 2 is location, as sent by the two request methods. Code 3 from
        // onResume's combined request changes no flag here; the checks in onResume refresh the
        // flags instead.
        switch (requestCode) {
        case 1:
            hasStoragePermission = true;
            break;
        case 2:
            hasLocationPermission = true;
            break;
        }
    }

    /**
     * Checks location, stores the result in the flag and, with request true, also asks for it when
     * missing.
     */
    public boolean requestLocationPermission(boolean request) {
        hasLocationPermission = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 2, request);
        return hasLocationPermission;
    }

    public boolean requestStoragePermission(boolean request) {
        hasStoragePermission = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, request);
        return hasStoragePermission;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the chosen locale before the superclass handles the new configuration.
        LocaleUtil.apply(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The locale is set before setContentView so the inflated layout's strings use the chosen
        // language.
        LocaleUtil.apply(this);
        setContentView(R.layout.activity_main);

        mainView = findViewById(R.id.ActMainView);
        // Copies the pixel sizes measured in MyApplication.onCreate into this class's static
        // fields.
        screenLong = MyApplication.screenLong;
        screenShort = MyApplication.screenShort;
        savedSetting = LocaleUtil.getLanguage(this);

        wifiView = findViewById(R.id.ActMainWiFiView);
        wifiButton = findViewById(R.id.ActMainWiFiBtn);

        logoImage = findViewById(R.id.mainlogicimg);
        settingsButton = findViewById(R.id.mainSet);
        startButton = findViewById(R.id.act_main_start);

        // Both calls need the views found above. layoutMainButtons also computes the sizes that
        // layoutWifiButton uses.
        setupWifiButton();
        layoutMainButtons();

        startButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        // Registers through addCallback and also sets the callback field directly; onPause clears
        // that field and onResume sets it again.
        videoController.addCallback(this);
        videoController.restoreState(savedInstanceState);
        videoController.callback = this;
        // Used only in the log line at the end of onCreate.
        int connectState = videoController. getConnectState();
        if(copyEnabled)
        {
            // Wait for the storage permission, then copy the bundled files into the external files dir
            copyThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 20 ms. The loop ends once write access is granted, when
                    // onDestroy clears copying, or on interrupt (which only onDestroy sends).
                    while (copying) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            break;
                        }
                        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            continue;
                        }
                        break;
                    }
                    // Left because onDestroy cleared copying: the screen is gone, nothing is copied.
                    if (!copying) {
                        return;
                    }

                    String[] srcFileNames = new String[]{
                            "JL_ACSFC_pk.bfu"
                    };
                    // Each target is the external files dir plus the source name, so the file
                    // keeps its name in the new folder.
                    String[] dstFilePaths = new String[srcFileNames.length];

                    File ext = getExternalFilesDir(null);
                    // External storage may be unavailable; then nothing is copied.
                    if (ext == null) {
                        return;
                    }
                    for (int i = 0; i < srcFileNames.length; i++) {
                        String srcFileName = srcFileNames[i];
                        dstFilePaths[i] = ext.getAbsolutePath() + "/" + srcFileName;
                        // Existence is only logged, as 1 or 0 with the path; the copy runs whether
                        // or not the file is already there.
                        boolean exist = FileUtil.exists(dstFilePaths[i]);
                        Log.d("MainActivity", String.format(Locale.ENGLISH, "删除:%d  拷贝: %s", exist ? 1 : 0, dstFilePaths[i]));
                        FileUtil.copyFile(MainActivity.this, srcFileName, dstFilePaths[i]);
                    }
                }
            });
            // Set before the thread starts, so an onDestroy that comes first is not lost.
            copying = true;
            copyThread.start();
        }
        // Must run before onResume, which sets statusThread.paused and would throw
        // NullPointerException on a null thread.
        startStatusThread();
        Log.d("MainActivity", "onCreate  cnnect:"+connectState+"  "+getExternalFilesDir(Environment.DIRECTORY_PICTURES));

    }

    private void setupWifiButton() {
        // Opens the system Wi-Fi settings screen.
        wifiButton.setOnClickListener(v -> {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });
        // Starts empty; StatusThread fills it with UiUtil.formatTime about once a second.
        wifiButton.setText("");
    }

    @Override
    public void onUpgradeStatus(UpgradePackage pkg, UpgradePackage.State status) {
        
    }

    @Override
    public void onDeviceEvent(DeviceManager.Event evt) {

    }

    // Refreshes the Wi-Fi button text about once per second while not paused
    public class StatusThread extends Thread {

        /**
         * running ends the loop; paused skips updates but keeps the thread alive between onPause
         * and onResume.
         */
        public boolean running = true;
        public boolean paused = false;
        private long lastUpdate = 0;
        private long startedAt = 0;

        @Override
        public void run() {
            while (running) {
                try {
                    // Wakes every 10 ms; an interrupt from stopStatusThread throws here and ends
                    // the thread.
                    Thread.sleep(10);
                } catch (Exception e) {
                    break;
                }

                long now = System.currentTimeMillis();
                if (paused) {
                    continue;
                }
                // lastUpdate starts at 0, so the first pass updates at once; after that the text
                // refreshes about every 1000 ms, give or take one 10 ms tick.
                if (now - lastUpdate > 1000) {
                    lastUpdate = now;

                    // Views may only be touched on the UI thread, so the update is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.wifiButton.setText(UiUtil.formatTime(MainActivity.this));
                        }
                    });
                }
            }
        }
    }
    private StatusThread statusThread = null;

    private void startStatusThread() {
        // Stopping first leaves statusThread null, so a fresh thread always starts.
        stopStatusThread();
        if (statusThread == null) {
            statusThread = new StatusThread();
            statusThread.start();
        }
    }

    private void stopStatusThread() {
        if (statusThread != null) {
            // Clearing running and interrupting together makes the thread leave its sleep at once
            // instead of after its next tick.
            statusThread.running = false;
            statusThread.interrupt();
            statusThread = null;
        }
    }

    /**
     * Centers the Wi-Fi box horizontally and within topOffset vertically, shifted down by margin.
     * With a 1920x1080 screen: box 540x108, left (1920 - 540) / 2 = 690, top (129.6 - 108) / 2 +
     * 86.4 = 97.2, button inset 5.4 on each side, text 43.2 px.
     */
    private void layoutWifiButton(boolean animate) {
        float screenWidth = Math.max(MyApplication.screenLong, MyApplication.screenShort);
        float wifiSettingsViewLeft = (screenWidth - wifiViewWidth) / 2;
        float wifiSettingsViewTop = (topOffset - wifiViewHeight) / 2 + margin;
        float wifiButtonPadding = wifiViewHeight * 0.05f;
        UiUtil.setFrame(wifiSettingsViewLeft, wifiSettingsViewTop, wifiViewWidth, wifiViewHeight, wifiView);
        UiUtil.setFrame(wifiButtonPadding, wifiButtonPadding, wifiViewWidth - 2 * wifiButtonPadding, wifiViewHeight - 2 * wifiButtonPadding, wifiButton);
        // Pill shape: the corner radius is half the height.
        UiUtil.setRoundBackground(Color.TRANSPARENT, 2, Color.WHITE, wifiViewHeight / 2, wifiButton);
        wifiButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiViewHeight / 2.5f);
        UiUtil.setRoundBackground(Integer.MIN_VALUE, -1, 2, wifiViewHeight / 2, wifiView);

    }

    private void layoutMainButtons() {
        // The long and short sides serve as width and height whatever the current orientation, so
        // the layout is computed for landscape.
        float screenWidth = Math.max(MyApplication.screenLong, MyApplication.screenShort);
        float screenHeight = Math.min(MyApplication.screenLong, MyApplication.screenShort);
        topOffset = (float)Math.min(MyApplication.screenLong, MyApplication.screenShort) * 0.12f;



        // All sizes scale with the short side. At 1080 the Wi-Fi box is 108 high and 540 wide,
        // margin is 86.4 and topOffset is 129.6.
        wifiViewHeight = screenHeight * 0.1f;
        wifiViewWidth = wifiViewHeight * 5;
        margin = screenHeight * 0.08f;

        // The logo spans the full width and is centered vertically: at 1080 its height is 210.6
        // and its top is 434.7.
        float logoHeight = screenHeight * 0.195f;
        float logoTop = screenHeight / 2 - logoHeight / 2;
        UiUtil.setFrame(0, logoTop, screenWidth, logoHeight, logoImage);

        // Button height is 150 px at 1080, that is 75 px per 540 px of the short side; each button
        // is 3.7 times as wide, 555 px.
        float commonWidth = screenHeight * 2 * 75 / 1080;
        // The two buttons sit side by side, with a gap of twice margin centered on the screen. At
        // 1920x1080, start spans 318.6 to 873.6 and settings spans 1046.4 to 1601.4, both at top
        // 1080 - 270 = 810.
        float left = (float)(screenWidth / 2 - margin - commonWidth * 3.7);
        float top = screenHeight - 1.8f * commonWidth;
        UiUtil.setFrame(left, top, commonWidth * 3.7f, commonWidth, startButton);
        UiUtil.setFrame(left + commonWidth * 3.7f + margin * 2, top, commonWidth * 3.7f, commonWidth, settingsButton);

        settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, commonWidth * 0.35f);
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, commonWidth * 0.35f);

        UiUtil.setRoundBackground(0xFF333333, 3, 0xFF000000, commonWidth / 2, settingsButton);
        UiUtil.setRoundBackground(0xFF9900CC, 3, 0xFF000000, commonWidth / 2, startButton);

        // Runs last because it reads topOffset, margin and the Wi-Fi sizes set above.
        layoutWifiButton(false);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_main_start:
                // Settings opens for a result under code 300, so onActivityResult can check for a
                // language change.
                UiUtil.startActivity(this, NewControlActivity.class, null);
                break;
            case R.id.mainSet:
                UiUtil.startActivityForResult(this, SetActivity.class, null, 300);
                break;
        }
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoController.resume();

        videoController.callback = this;
        // Each visit to this screen starts with no selected device.
        videoController.selectedDevice = null;

        // Resumes the label updates that onPause paused.
        statusThread.paused = false;

        // Asks for any missing required permissions in one dialog, then rechecks each one without
        // asking so the two flags match the current grant state.
        requestPermissions(requiredPermissions, 3, true);
        requestStoragePermission(false);
        requestLocationPermission(false);
        Log.d("MainActivity", "onResume: ");
    }

    @Override
    protected void onStart() {
        // Reapplies the locale before the superclass starts the activity.
        LocaleUtil.apply(this);

        super.onStart();
        videoController.start();
        Log.d("MainActivity", "onStart: ");
    }


    @Override
    protected void onStop() {
        // Stops the shared controller before the superclass; onStart starts it again.
        videoController.stop();
        Log.d("AAA ", "onStop: ");
        super.onStop();
    }


    @Override
    protected void onPause() {
        videoController.pause();
        // Detaches this activity so the controller does not call into a paused screen; onResume
        // reattaches it.
        videoController.callback = null;
        videoController.selectedDevice = null;
        statusThread.paused = true;
        Log.d("MainActivity", "onPause: ");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "onDestroy: ");
        // The flag is cleared before the interrupt, so the copy thread sees it whether it is
        // sleeping or between polls and returns without copying.
        copying = false;
        if (copyThread != null) {
            copyThread.interrupt();
            copyThread = null;
        }
        // Releases the shared controller and then the native SDK instance created in
        // MyApplication.onCreate.
        videoController.release();
        videoController.destroy();
        stopStatusThread();
        UAVSDK.getInstance().nativeDestroy();
        super.onDestroy();
    }

    private void handleBackPress() {
        // A press exits only within 2000 ms of the press that showed the toast. Presses at 0 s and
        // 1.5 s exit; presses at 0 s and 2.5 s show the toast twice.
        boolean lgExitApp = System.currentTimeMillis() - lastBackPressTime > 2000;
        Log.d("AAA ", "lgExitApp: " + lgExitApp);
        if (lgExitApp) {
            lastBackPressTime = System.currentTimeMillis();
            UiUtil.showToast(this, getString(R.string.ShowMsg_DClickExit));
            return;
        }
        UiUtil.cancelToast();
        finish();
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the settings screen, code 300, can change the language; with no saved setting
        // nothing is compared.
        if (300 == requestCode) {
            if (savedSetting == null) {
                return;
            }
            String setting = LocaleUtil.getLanguage(this);
            if (!savedSetting.equals(setting)) {
                // Recreating reloads layout and strings in the new language, and the new onCreate
                // stores the new setting.
                recreate();
            }
        }
    }

    /**
     * Filled in onCreate from MyApplication's values.
     */
    public static int screenLong = 0, screenShort = 0;
}
