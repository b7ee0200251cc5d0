/*
 * Checks SetActivity with no drone link: how it is reached from MainActivity, layout sizes derived
 * from the fixed 1920x1080 landscape screen, saved control options, language switching and the
 * help screen. Activities are built with Robolectric and read back through their views, PrefsUtil
 * and LocaleUtil. Preferences written by one activity are seen by the next one built in the same
 * test. Work that runs off a posted task, such as recreation after a language change, happens only
 * at idle(), so the assertions on it follow an idle() call.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lcfld.hawkeye.R;
import com.renberio.camtechfpv.myview.lxVTextBtn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import unnamed.LocaleUtil;
import unnamed.PrefsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SettingsScreenTest {

    /**
     * The text colour of the selected option; unselected options are white.
     */
    private static final int RED = 0xFFFF6B6B;

    /**
     * The application context reads the same preferences the activities write, so PrefsUtil and
     * LocaleUtil reads see the screen's choices.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Text options show their selection by text colour, so this reads the current colour.
     */
    private static int color(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void settingsOpensFromHomeLaidOutFromScreenSize() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.mainSet).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // Settings is started for a result with request code 300; the language test later delivers
        // a result for it back to home.
        assertEquals(300, started.requestCode);
        assertEquals(SetActivity.class.getName(), started.intent.getComponent().getClassName());

        // Building SetActivity from the captured intent reproduces the launch from home.
        SetActivity set = Robolectric.buildActivity(SetActivity.class, started.intent).setup().get();
        FrameLayout.LayoutParams title = (FrameLayout.LayoutParams) set.findViewById(R.id.act_set_title_view).getLayoutParams();
        assertEquals(1920, title.width);
        assertEquals(118, title.height);
        FrameLayout.LayoutParams scroll = (FrameLayout.LayoutParams) set.findViewById(R.id.act_set_scrollview).getLayoutParams();
        assertEquals(118, scroll.topMargin);
        // Starts under the 118-pixel title.
        assertEquals(961, scroll.height);
        // Control card: pad 27, width (1920 - 3 * 27) / 2, height 2.8 * 0.7 * 0.15 * 1080.
        FrameLayout.LayoutParams ctrl = (FrameLayout.LayoutParams) set.findViewById(R.id.act_set_ctrlView).getLayoutParams();
        assertEquals(27, ctrl.leftMargin);
        // Both values are truncated: 1839 / 2 = 919.5 gives 919, and 317.52 gives 317.
        assertEquals(919, ctrl.width);
        assertEquals(317, ctrl.height);
        main.pause().stop().destroy();
    }

    @Test
    public void controlHandAndUdrlAreSavedAndComeBack() {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        // The left hand is the default.
        assertEquals(RED, color(set, R.id.act_set_ctrlMode_l));
        set.findViewById(R.id.act_set_ctrlMode_r).performClick();
        assertEquals(RED, color(set, R.id.act_set_ctrlMode_r));
        assertEquals(Color.WHITE, color(set, R.id.act_set_ctrlMode_l));
        // The default here is false, so the check passes only if true was actually stored.
        assertTrue(PrefsUtil.get(app(), "UserDataRLHand", false));

        lxVTextBtn show = set.findViewById(R.id.act_set_UdrlShow);
        lxVTextBtn hide = set.findViewById(R.id.act_set_UdrlHidn);
        // Show is selected by default.
        assertTrue(show.isSelected() && !hide.isSelected());
        hide.performClick();
        assertTrue(hide.isSelected() && !show.isSelected());
        assertTrue(PrefsUtil.get(app(), "UserDataUdrlMode", false));

        // A fresh instance reads the saved hand and mode back.
        SetActivity again = Robolectric.buildActivity(SetActivity.class).setup().get();
        assertEquals(RED, color(again, R.id.act_set_ctrlMode_r));
        assertTrue(((View) again.findViewById(R.id.act_set_UdrlHidn)).isSelected());
        assertFalse(((View) again.findViewById(R.id.act_set_UdrlShow)).isSelected());
        again.findViewById(R.id.act_set_UdrlShow).performClick();
        // The default here is true, so the check passes only if false was actually stored.
        assertFalse(PrefsUtil.get(app(), "UserDataUdrlMode", true));
    }

    @Test
    public void languageIsSavedAppliedAndRecreatesSettingsAndHome() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = main.get();
        home.findViewById(R.id.mainSet).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        ActivityController<SetActivity> c = Robolectric.buildActivity(SetActivity.class, started.intent).setup();
        SetActivity first = c.get();
        assertEquals("Settings", ((TextView) first.findViewById(R.id.act_set_title)).getText().toString());

        first.findViewById(R.id.act_set_language_zh).performClick();
        // The click saves "zh" and the activity is recreated; after idle() the controller hands
        // back the new instance.
        idle();
        assertEquals("zh", LocaleUtil.getLanguage(app()));
        SetActivity zh = c.get();
        assertNotSame(first, zh);
        assertEquals("设置", ((TextView) zh.findViewById(R.id.act_set_title)).getText().toString());
        assertEquals(RED, color(zh, R.id.act_set_language_zh));
        assertEquals(Color.WHITE, color(zh, R.id.act_set_language_en));

        // The current language again: nothing happens.
        zh.findViewById(R.id.act_set_language_zh).performClick();
        idle();
        // The same instance proves no recreation took place.
        assertSame(zh, c.get());

        zh.findViewById(R.id.act_set_language_jp).performClick();
        idle();
        // The jp button leads to the Japanese title; the language code it saves shows up as "ja"
        // in home's locale below.
        assertEquals("設定", ((TextView) c.get().findViewById(R.id.act_set_title)).getText().toString());

        // Even a cancelled result for the settings request makes home recreate in the newly chosen
        // language.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNotSame(home, main.get());
        assertEquals("ja", main.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        main.pause().stop().destroy();
    }

    /**
     * The language is saved before any activity is built, so settings and help both start in it.
     * null keeps whatever is already saved.
     */
    private static ImageView openHelp(String lang) {
        if (lang != null) {
            LocaleUtil.saveLanguage(app(), lang);
        }
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        set.findViewById(R.id.act_set_help).performClick();
        // Captures the started intent and builds HelpActivity from it by hand.
        Intent intent = shadowOf(set).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        idle();
        ViewPager pager = help.findViewById(R.id.viewPager);
        assertEquals(1, pager.getAdapter().getCount());
        // Exact text, including the two trailing spaces.
        assertEquals("v1.0.3(11)  ", ((TextView) help.findViewById(R.id.versionText)).getText().toString());
        ImageView image = help.findViewById(R.id.helpImg);
        // Back finishes the help screen; the returned ImageView still holds its drawable for the
        // caller to inspect.
        help.findViewById(R.id.helpback).performClick();
        assertTrue(help.isFinishing());
        return image;
    }

    @Test
    public void helpShowsTheImageOfTheCurrentLanguage() {
        // null leaves no language saved, which gives English. "fr" has no image of its own and
        // falls back to English even right after "ja" was saved, so the order of the calls
        // matters.
        assertEquals(R.drawable.help_fld_en, shadowOf(openHelp(null).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.help_fld_zh, shadowOf(openHelp("zh").getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.help_fld_ja, shadowOf(openHelp("ja").getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.help_fld_en, shadowOf(openHelp("fr").getDrawable()).getCreatedFromResId());
    }
}
