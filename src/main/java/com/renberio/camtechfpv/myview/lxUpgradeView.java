/*
 * Builds its children in code: a centred vertical box holding a horizontal ProgressBar above a
 * white TextView. Their sizes come from the display's pixel size. setProgess clamps the percent
 * once and writes it to both children.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Full-screen overlay shown during a firmware upgrade: a dimmed background that takes every
 * touch, with a progress bar and its "N%" text in the middle. It starts hidden.
 */
public class lxUpgradeView extends FrameLayout {

    private final ProgressBar progressBar;
    private final TextView percentText;

    public lxUpgradeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Translucent black in ARGB, so the screen behind stays faintly visible.
        setBackgroundColor(0xB0000000);
        // Touches stop here, so the settings below cannot be used during an upgrade.
        setClickable(true);

        // The sizes use the display, not this view. The box is half the long side wide, the bar is
        // 1/25 of the short side tall, and the text is 5% of the short side. Example: 1080×2340
        // gives a 1170 px box, a 43 px bar, and 54 px text.
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        int shortSide = Math.min(m.widthPixels, m.heightPixels);
        int longSide = Math.max(m.widthPixels, m.heightPixels);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // FrameLayout's LayoutParams with Gravity.CENTER centre the box in the overlay.
        addView(box, new LayoutParams(longSide / 2, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        box.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, shortSide / 25));

        percentText = new TextView(context);
        percentText.setTextColor(Color.WHITE);
        percentText.setGravity(Gravity.CENTER);
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, shortSide * 0.05f);
        box.addView(percentText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The text starts as "0%". The overlay starts GONE, so a caller must make it visible to
        // show it.
        setProgess(0);
        setVisibility(GONE);
    }

    /** Shows percent (kept within 0..100) on the bar and as "N%". */
    public void setProgess(int percent) {
        // Example: 120 shows 100% and -5 shows 0%.
        int p = Math.max(0, Math.min(100, percent));
        progressBar.setProgress(p);
        percentText.setText(p + "%");
    }
}
