/*
 * Reads and writes values in one private SharedPreferences file through the application context.
 * The typed getter or putter is chosen from the value's runtime class.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in one SharedPreferences file.
 */
public class PrefsUtil {

    private static final String FILE_NAME = "UserData";

    private static SharedPreferences prefs(Context ctx) {
        // The application context makes the result independent of which activity asks;
        // MODE_PRIVATE limits the file to this app.
        return ctx.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value typed like the default (Boolean, Float, Integer, Long or String).
     * A missing key, or one stored with another type, gives the default; a null default returns
     * whatever is stored.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context ctx, String key, T def) {
        SharedPreferences sp = prefs(ctx);
        // getAll sidesteps the typed getters, which throw ClassCastException on a type mismatch;
        // values come back boxed.
        Object value = sp.getAll().get(key);
        if (value == null) {
            return def;
        }
        // Example: a stored Integer 5 with default 0L returns 0L, since Integer and Long differ; a
        // stored "en" with default "" returns "en".
        if (def == null || def.getClass() == value.getClass()) {
            return (T) value;
        }
        return def;
    }

    /**
     * Stores the value under its runtime type; any type other than Boolean, Float, Integer and
     * Long is stored as its String form, and null removes the key.
     */
    public static void put(Context ctx, String key, Object value) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // A Double such as 1.5 is stored as the String "1.5", so a later get with a Float
            // default returns that default.
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }
}
