/*
 * Base activity that keeps the screen on, tracks storage and location permission state, and
 * measures the screen in pixels including a shown navigation bar. onCreate checks both permissions
 * without prompting, then runs updateScreenMetrics, which fills the public size fields and turns
 * the orientation listener on only in landscape. onConfigurationChanged reapplies the locale and
 * repeats that measurement. The listener logs sizes when the display rotation changes to a
 * landscape side, and onDestroy switches it off. The request methods refresh the permission flags,
 * and onRequestPermissionsResult raises them when the system dialog answers.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.LocaleUtil;
import unnamed.LogUtil;
import unnamed.UiUtil;

public class ActBasic extends Activity {

    /**
     * Shared formatters with a fixed English locale, so their output does not depend on the device
     * locale: an eight-digit date, a nine-digit time down to milliseconds, and a readable
     * timestamp.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);
    public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Pixel size that includes a shown navigation bar, filled by updateScreenMetrics; both stay
     * zero until onCreate has run it.
     */
    public float screenWidth = 0, screenHeight = 0;
    /**
     * Set to 2% of the shorter display side, e.g. 21.6 for a 1080x2160 display.
     */
    public float edgeMargin = 0.0f;

    /**
     * Last display rotation seen by the orientation listener; it starts at 0 (Surface.ROTATION_0),
     * so the first callback in a landscape rotation counts as a change.
     */
    private int lastRotation = 0;

    private OrientationEventListener orientationListener = null;

    //权限
    private boolean locationGranted = false;
    private boolean storageGranted =false;

    /**
     * Returns whether the permission is already held. The system dialog is shown only when it is
     * not held and isNeedRequest is true. Its answer arrives later in onRequestPermissionsResult
     * under permissionId, so this return value never reflects that answer.
     */
    private boolean requestPermission(String permissionName, int permissionId, boolean isNeedRequest) {
        boolean permissionGranted = true;
        int permissionResult = ContextCompat.checkSelfPermission(this, permissionName);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            if(isNeedRequest) {
                ActivityCompat.requestPermissions(this, new String[]{permissionName}, permissionId);
            }
        }
        return permissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // True if any entry in the answer was granted. Flags are only raised here and never
        // cleared, so a denial keeps the value from the last check.
        boolean granted = false;
        for (int i = 0; i < permissions.length; i++) {
            int result = grantResults[i];
            if(result == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                break;
            }
        }

        if(granted) {
            // Request codes match the ids sent by requestStoragePermission (1) and
            // requestLocationPermission (2).
            switch(requestCode) {
                case 2:
                    locationGranted = true;
                    break;
                case 1:
                    storageGranted = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Overwrites locationGranted with the current check; pass false to check silently, as onCreate
     * does.
     */
    public boolean requestLocationPermission(boolean doRequest) {
        locationGranted = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 2, doRequest);
        return locationGranted;
    }

    public boolean requestStoragePermission(boolean doRequest) {
        storageGranted = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, doRequest);
        return storageGranted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtil.apply(this);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Created and then disabled; updateScreenMetrics enables it in landscape and disables it
        // in portrait.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Reads the display rotation rather than the raw sensor angle, so work happens
                // only when the window rotation changes, e.g. from ROTATION_90 to ROTATION_270.
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                int windowRotation = windowManager.getDefaultDisplay().getRotation();
                if(lastRotation == windowRotation) {
                    return;
                }
                lastRotation = windowRotation;
                if(windowRotation == Surface.ROTATION_90 || windowRotation == Surface.ROTATION_270) {
                    // Passes true only for ROTATION_270, the one case where a bar height is
                    // reported.
                    logLandscapeBarSize(windowRotation == Surface.ROTATION_270);
                }
            }
        };
        orientationListener.disable();

        requestStoragePermission(false);

        requestLocationPermission(false);

        // Must run after the listener is created, because it enables or disables it.
        updateScreenMetrics();

        LogUtil.info("ActBasic", "onCreate");

    }

    protected void onResume() {
        super.onResume();
        Log.d("ActBasic", "onResume: " + Locale.SIMPLIFIED_CHINESE.getLanguage() + " " + Locale.CHINESE.getDisplayName() + " " + Locale.TRADITIONAL_CHINESE.getCountry());

    }
    protected void onPause()
    {
        Log.d("ActBasic", "onPause: ");
        super.onPause();

    }

    protected void onDestroy() {
        Log.d("ActBasic", "onDestroy: ");
        orientationListener.disable();
        super.onDestroy();
    }

    boolean navBarShown = false;
    float navBarHeight = 0;
    public void onConfigurationChanged(Configuration cfg) {
        // The locale and metrics are refreshed before super, so the size fields already match the
        // new configuration.
        LocaleUtil.apply(this);
        updateScreenMetrics();

        super.onConfigurationChanged(cfg);
    }

    private void updateScreenMetrics() {
        navBarShown = UiUtil.hasNavBar(this);
        navBarHeight = UiUtil.getNavBarHeight(this);

        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        edgeMargin = Math.min(metrics.widthPixels, metrics.heightPixels) * 0.020f;
        // Portrait adds the bar height to the height, and landscape adds it to the width; e.g. a
        // 2040x1080 landscape display with a shown 120-pixel bar gives screenWidth 2160.
        if(portrait) {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels + (navBarShown ? navBarHeight : 0);
            logPortraitSize(screenWidth, screenHeight);
        } else {
            screenWidth = metrics.widthPixels + (navBarShown ? navBarHeight : 0);
            screenHeight = metrics.heightPixels;
            logLandscapeSize(screenWidth, screenHeight);
        }

        // The listener runs only in landscape, and only if the device can report orientation.
        if(portrait) {
            orientationListener.disable();
        } else {
            if(orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        }
    }

    private void logPortraitSize(float w, float h) {
        LogUtil.info("ActBasic", "竖屏 WxH:%.0fx%.0f", w, h);
    }

    private void logLandscapeSize(float w, float h) {
        LogUtil.info("ActBasic", "横屏 WxH:%.0fx%.0f", w, h);
    }

    protected void logLandscapeBarSize(boolean landscape) {
        // Zero unless the bar is shown and the caller passed true.
        float barHeight = navBarShown && landscape ? navBarHeight : 0;
        LogUtil.warn("ActBasic", "横屏[%d] WxH:%.0fx%.0f  barH:%.0f", landscape ? 1 : 0, screenWidth, screenHeight, barHeight);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
