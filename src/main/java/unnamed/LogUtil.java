/*
 * Thin wrappers over android.util.Log that run String.format only when arguments are given.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

/**
 * Logcat lines built from a format and its arguments.
 */
public class LogUtil {

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, text(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, text(format, args));
    }

    /** Without arguments the format is logged as it is, so a '%' in it is harmless. */
    private static String text(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        // The English locale keeps ASCII digits and '.' decimals whatever the device language.
        return String.format(Locale.ENGLISH, format, args);
    }
}
