/*
 * Static helpers for the screens: layout params built in code, rounded backgrounds and a single
 * shared toast. Also activity starts with optional extras, extension checks, clock text, the
 * connected Wi-Fi name and the navigation bar size. The only state is the current toast, so
 * showToast and cancelToast belong on the main thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * View placement, toasts, activity starts and small device queries shared by the screens.
 */
public class UiUtil {

    /** The one toast shown at a time; a new text replaces it. */
    private static Toast toast = null;

    /**
     * Places a view by FrameLayout margins: x and y become leftMargin and topMargin, w and h the
     * size, truncated to whole pixels. A w or h of -1 means MATCH_PARENT. Fresh params are always
     * set, so views that override setLayoutParams see every change.
     */
    public static void setFrame(float x, float y, float w, float h, View view) {
        // Only exactly -1 maps to MATCH_PARENT; any other value is truncated, e.g. 120.7 becomes
        // 120 and -2 becomes WRAP_CONTENT.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                w == -1 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) w,
                h == -1 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) h);
        // Truncated, not rounded: x of 10.9 gives a 10 px margin.
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        view.setLayoutParams(params);
    }

    /** Placement with double arguments, taken as floats. */
    public static void setFrame(double x, double y, double w, double h, View view) {
        // Narrowing to float keeps about seven significant digits, far more than pixel values
        // need.
        setFrame((float) x, (float) y, (float) w, (float) h, view);
    }

    /**
     * Gives the view a rounded rectangle: fillColor inside, a strokeWidth px border of
     * strokeColor (no border when strokeWidth is not positive) and corner radius in px.
     */
    public static void setRoundBackground(int fillColor, int strokeWidth, int strokeColor, float radius, View view) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        // The radius applies to all four corners.
        drawable.setCornerRadius(radius);
        view.setBackground(drawable);
    }

    /**
     * Sets the four margins in px; Integer.MIN_VALUE keeps that margin as it is.
     */
    public static void setViewMargins(float left, float top, float right, float bottom, View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view without margin params (null included) gets fresh wrap-content FrameLayout params,
        // which replace any size it had.
        ViewGroup.MarginLayoutParams params = lp instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) lp
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Integer.MIN_VALUE converts to float exactly (-2^31), so the sentinel compares equal
        // whether passed as an int or a float.
        if (left != Integer.MIN_VALUE) {
            params.leftMargin = (int) left;
        }
        if (top != Integer.MIN_VALUE) {
            params.topMargin = (int) top;
        }
        if (right != Integer.MIN_VALUE) {
            params.rightMargin = (int) right;
        }
        if (bottom != Integer.MIN_VALUE) {
            params.bottomMargin = (int) bottom;
        }
        view.setLayoutParams(params);
    }

    /**
     * Shows a short toast, cancelling the one shown before. Call on the main thread.
     */
    public static void showToast(Context ctx, String text) {
        cancelToast();
        // The application context keeps the toast from holding the calling activity.
        toast = Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public static void startActivity(Activity act, Class<?> cls, Bundle bundle) {
        act.startActivity(makeIntent(act, cls, bundle));
    }

    public static void startActivityForResult(Activity act, Class<?> cls, Bundle bundle, int requestCode) {
        act.startActivityForResult(makeIntent(act, cls, bundle), requestCode);
    }

    private static Intent makeIntent(Activity act, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(act, cls);
        // A null bundle starts the activity with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    /**
     * True when the name ends with "." and one of the extensions, ignoring case.
     */
    public static boolean hasExtension(String name, String... extensions) {
        if (name == null) {
            return false;
        }
        // Lowercasing in English keeps the result the same under every device language, e.g.
        // Turkish, which maps 'I' to a dotless 'ı'.
        String lower = name.toLowerCase(Locale.ENGLISH);
        for (String ext : extensions) {
            // The dot is required: "A.MP4" matches "mp4", but "xmp4" does not.
            if (lower.endsWith("." + ext.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The current time with seconds, as "HH:mm:ss" or "hh:mm:ss a" after the device's 24-hour
     * setting.
     */
    public static String formatTime(Context ctx) {
        String pattern = android.text.format.DateFormat.is24HourFormat(ctx) ? "HH:mm:ss" : "hh:mm:ss a";
        // A new formatter each call, since SimpleDateFormat keeps mutable state between uses.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * The SSID of the Wi-Fi the phone is on, without quotes; the drone's SSID starts with its
     * model name. Empty when unknown or not connected.
     */
    public static String getModelName(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            String ssid = info == null ? null : info.getSSID();
            // UNKNOWN_SSID is what the platform reports when not connected or when location access
            // is not granted.
            if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
                return "";
            }
            // getSSID wraps names it can decode in double quotes, e.g. "\"abc\"" becomes abc. The
            // length check keeps a lone '"' from being cut with a negative end.
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static boolean isMainThread() {
        // myLooper is null on a thread without a looper, which gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * True when the display's real size is larger than the size apps get, which is the space a
     * navigation bar takes.
     */
    public static boolean hasNavBar(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        // getRealMetrics includes the system bars and getMetrics excludes them. Example: a real
        // 1080x2400 against a usable 1080x2280 gives true.
        display.getRealMetrics(real);
        display.getMetrics(usable);
        return real.widthPixels > usable.widthPixels || real.heightPixels > usable.heightPixels;
    }

    /**
     * The system's navigation bar height in px, 0 when the platform defines none.
     */
    public static int getNavBarHeight(Activity act) {
        // getIdentifier returns 0 when the platform defines no such dimension.
        int id = act.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? act.getResources().getDimensionPixelSize(id) : 0;
    }
}
