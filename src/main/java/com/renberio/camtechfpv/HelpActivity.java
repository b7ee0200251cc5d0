/*
 * Help screen that shows help images in a ViewPager, chosen by the app language, under a top bar
 * with a back button, title and version text. onCreate fills helpImages, inflates one page per
 * image and, only when there is more than one page, adds one square indicator dot per page to the
 * main layout. Every view is sized in pixels from MyApplication.screenShort and screenLong. Page
 * changes recolour the dots so the current page is red. Both the back press and the back button
 * finish the activity.
 */
package com.renberio.camtechfpv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lcfld.hawkeye.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.LocaleUtil;
import unnamed.UiUtil;

public class HelpActivity extends Activity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ImageView backButton;
    /**
     * Pre-inflated pages, kept for the activity's life and handed to the adapter.
     */
    private List<View> pageViews = null;
    /**
     * Indicator dots, matched to pageViews by index; this list stays empty when there is a single
     * page.
     */
    private List<View> dotViews = null;
    private FrameLayout mainView = null;
    /**
     * Drawable ids of the help pages, refilled by fillHelpImages.
     */
    private final List<Integer> helpImages = new ArrayList<>();

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    @SuppressLint("ResourceAsColor")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Applied before the layout is inflated and before fillHelpImages reads the language.
        LocaleUtil.apply(this);
        setContentView(R.layout.activity_help);
        pageViews = new ArrayList<>();
        dotViews = new ArrayList<>();

        mainView = findViewById(R.id.act_help_main_view);
        viewPager = findViewById(R.id.viewPager);

        TextView versionText = findViewById(R.id.versionText);
        TextView titleText = findViewById(R.id.helptitle);

        navBarShown = UiUtil.hasNavBar(this);

        fillHelpImages(helpImages, LocaleUtil.getLanguage(this));

        for (int imgId : helpImages) {
            // Inflated without a parent; the adapter attaches each page to the pager later.
            View view = LayoutInflater.from(this).inflate(R.layout.help_item, null);
            ImageView imageView = view.findViewById(R.id.helpImg);
            imageView.setImageResource(imgId);
            pageViews.add(view);

            if (helpImages.size() > 1) {
                View dotView = new View(this);
                mainView.addView(dotView);
                dotViews.add(dotView);
            }
        }

        viewPager.setAdapter(new MyPageAdapter(pageViews));
        viewPager.addOnPageChangeListener(this);

        // The top bar is 11% of the short side tall, and the back button is a square of that size,
        // 2.5% of the short side in from the left; for a 1080 short side, top is 118 and left is
        // 27 after truncation.
        int top = (int) (MyApplication.screenShort * 0.11f);
        int left = (int) (MyApplication.screenShort * 0.025f);
        backButton = findViewById(R.id.helpback);
        UiUtil.setFrame(left, 0, top, top, backButton);
        UiUtil.setFrame(0, 0, -1, top, titleText);
        UiUtil.setFrame(0, 0, -1, top, versionText);
        // The pager fills the area below the bar.
        UiUtil.setFrame(0, top, -1, MyApplication.screenShort - top, viewPager);

        versionText.setText("v1.0.3(11)  ");
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, top * 0.33f);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, top * 0.4f);

        if (dotViews.size() > 0) {
            // centre the page indicator dots along the bottom edge
            float off = MyApplication.screenLong;
            float w = 8f;
            float h = 8f;
            float spacing = 10f;
            // The row width is n dots of 8 plus n-1 gaps of 10; for 3 dots and a long side of
            // 1920, the start is (1920-24-20)/2 = 938, giving dots at 938, 956 and 974, 15 above
            // the bottom.
            off -= dotViews.size() * w;
            off -= (dotViews.size() - 1) * spacing;
            off /= 2;
            float t = MyApplication.screenShort - h - 15;
            for (View v : dotViews) {
                UiUtil.setFrame(off, t, w, h, v);
                off += w + spacing;
            }
            // Marks the first page, matching the pager's starting position.
            selectDot(0);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Red for index n, grey for every other dot; an empty list does nothing.
     */
    private void selectDot(int n) {
        for (int i = 0; i < dotViews.size(); i++) {
            View v = dotViews.get(i);
            v.setBackgroundColor(n == i ? 0xFFFF0000 : 0xFF999999);
        }
    }

    /**
     * Picks one image by testing whether each locale's language code starts with lang, e.g. "zh"
     * matches Chinese and "ja" matches Japanese. Every other branch and the fallback choose the
     * English image, so a non-null list always ends with exactly one entry.
     */
    private void fillHelpImages(List<Integer> images, String lang) {
        if (images == null) {
            return;
        }
        images.clear();
        if (Locale.CHINESE.getLanguage().startsWith(lang)) {
            images.add(R.drawable.help_fld_zh);
        } else if (Locale.ENGLISH.getLanguage().startsWith(lang)) {
            images.add(R.drawable.help_fld_en);
        } else if (Locale.JAPANESE.getLanguage().startsWith(lang)) {
            images.add(R.drawable.help_fld_ja);
        } else if (Locale.GERMAN.getLanguage().startsWith(lang)) {
            images.add(R.drawable.help_fld_en);
        } else if (Locale.FRENCH.getLanguage().startsWith(lang)) {
            images.add(R.drawable.help_fld_en);
        } else if (Locale.ITALIAN.getLanguage().startsWith(lang)) {
            images.add(R.drawable.help_fld_en);
        } else if (LocaleUtil.LANG_A.startsWith(lang)) {
            images.add(R.drawable.help_fld_en);
        } else if (Locale.KOREAN.getLanguage().startsWith(lang)) {
            images.add(R.drawable.help_fld_en);
        } else if (LocaleUtil.LANG_B.startsWith(lang)) {
            images.add(R.drawable.help_fld_en);
        } else if (LocaleUtil.LANG_C.startsWith(lang)) {
            images.add(R.drawable.help_fld_en);
        } else {
            images.add(R.drawable.help_fld_en);
        }
    }

    /**
     * Adapter over a fixed page list. instantiateItem attaches the stored view and returns it as
     * the page key, so isViewFromObject is an identity check. destroyItem only detaches the view,
     * so the same view can be attached again.
     */
    public class MyPageAdapter extends PagerAdapter {
        private List<View> pageViews;

        public MyPageAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the dot colours in step with the pager.
        selectDot(position);
    }

    private boolean navBarShown = false;
}
