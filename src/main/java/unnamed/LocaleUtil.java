/*
 * Stores a language code under one settings key and applies it by replacing the locale in a copy
 * of an activity's configuration. getLanguage resolves the code on every call, so a saved choice
 * overrides the system language at the next apply.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The app's chosen language: saved through PrefsUtil and applied to an activity's resources so
 * its strings come in that language.
 */
public class LocaleUtil {

    /** Further language codes the help screen knows: Spanish, Russian, Portuguese. */
    public static final String LANG_A = "es";
    public static final String LANG_B = "ru";
    public static final String LANG_C = "pt";

    /**
     * Stored through PrefsUtil, so it lives in that class's single preferences file.
     */
    private static final String KEY_LANGUAGE = "UserDataLanguage";

    /**
     * The saved language code, else the system's, else "en"; never empty.
     */
    public static String getLanguage(Context ctx) {
        String lang = PrefsUtil.get(ctx, KEY_LANGUAGE, "");
        if (TextUtils.isEmpty(lang)) {
            // The system resources are read rather than the activity's, since apply may already
            // have overridden the activity's locale.
            lang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        }
        return TextUtils.isEmpty(lang) ? Locale.ENGLISH.getLanguage() : lang;
    }

    public static void saveLanguage(Context ctx, String lang) {
        PrefsUtil.put(ctx, KEY_LANGUAGE, lang);
    }

    /**
     * Sets the activity's resources to the current language, so getString and later inflation
     * use it.
     */
    public static void apply(Activity act) {
        Resources res = act.getResources();
        // A copy is edited so the configuration held by the resources is not changed before
        // updateConfiguration applies it.
        Configuration cfg = new Configuration(res.getConfiguration());
        cfg.setLocale(new Locale(getLanguage(act)));
        res.updateConfiguration(cfg, res.getDisplayMetrics());
    }
}
