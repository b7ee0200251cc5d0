/*
 * Shows one saved picture at a time and lets the user delete it. onCreate merges the path extra
 * into the path list, builds the layout in code and calls show, and the buttons lead to
 * deleteCurrent and leave. The fields paths, current and deleted are shared: deleteCurrent takes
 * from paths and adds to deleted, and leave hands deleted back. Every way out (Back, the back key,
 * or deleting the last file) goes through leave.
 */
package com.lgphotoview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.UiUtil;

/**
 * Viewer for one saved file: shows the photo, or a video's ".pic" snapshot, fitted to the screen,
 * with a Delete and a Back button. Extras: "eCurSelItem" (the path) and "ePathListKey" (a list of
 * paths, may be empty). Delete removes the file and its ".pic"; the next path of the list is
 * shown, or the viewer leaves when none is left. Leaving returns RESULT_OK with "DelPaths"
 * (String[]) holding every deleted path.
 */
public class ActPhoto extends Activity {

    /**
     * The paths Delete can step through, in order; onCreate makes sure the starting path is among
     * them, so indexOf in deleteCurrent finds it.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Every path deleted so far, in order of deletion; leave returns it, and it is empty if
     * nothing was deleted.
     */
    private final ArrayList<String> deleted = new ArrayList<>();
    /**
     * The path on screen, or null when none was given.
     */
    private String current = null;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen from turning off while the viewer is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        current = getIntent().getStringExtra("eCurSelItem");
        Serializable list = getIntent().getSerializableExtra("ePathListKey");
        if (list instanceof List) {
            // Each entry becomes text through String.valueOf, so a null entry turns into the text
            // "null".
            for (Object o : (List<?>) list) {
                paths.add(String.valueOf(o));
            }
        }
        // The starting path goes first when the list lacks it, so Delete can find it and move on
        // from it.
        if (current != null && !paths.contains(current)) {
            paths.add(0, current);
        }

        DisplayMetrics m = getResources().getDisplayMetrics();
        // The button sizes come from the short side, which stays the same in either orientation.
        float shortSide = Math.min(m.widthPixels, m.heightPixels);
        float longSide = Math.max(m.widthPixels, m.heightPixels);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Two word buttons along the top, 0.18 x 0.09 of the short side, with 0.03 margins.
        float bh = shortSide * 0.09f;
        float bw = bh * 2;
        float pad = shortSide * 0.03f;
        TextView backButton = makeButton("Back", bh);
        TextView deleteButton = makeButton("Delete", bh);
        root.addView(backButton);
        root.addView(deleteButton);
        UiUtil.setFrame(pad, pad, bw, bh, backButton);
        // Back sits at the top-left corner; Delete's right edge sits pad in from the long side.
        UiUtil.setFrame(longSide - pad - bw, pad, bw, bh, deleteButton);

        backButton.setOnClickListener(v -> leave());
        deleteButton.setOnClickListener(v -> deleteCurrent());

        setContentView(root);
        // With no starting path, show(null) leaves the image empty.
        show(current);
    }

    private TextView makeButton(String text, float height) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        // Text is 40% of the button height in pixels; a 97 px button gets 38.8 px text.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.4f);
        UiUtil.setRoundBackground(0x99000000, 2, Color.WHITE, height / 2, button);
        return button;
    }

    /**
     * Shows the file at path (a video by its ".pic"), decoded at about the screen size.
     */
    private void show(String path) {
        current = path;
        if (path == null) {
            imageView.setImageBitmap(null);
            return;
        }
        // Videos are shown through their snapshot, so "a.mp4" is read from "a.mp4.pic".
        String src = UiUtil.hasExtension(path, "mp4", "mov", "avi") ? path + ".pic" : path;
        DisplayMetrics m = getResources().getDisplayMetrics();
        int target = Math.max(m.widthPixels, m.heightPixels);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the picture's size and decodes no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, opts);
        int sample = 1;
        // Doubles the sample while the image halved once more still reaches the target. A
        // 4000x3000 photo on a 1920 px screen gets 2 (2000 >= 1920), then stops (1000 < 1920), and
        // decodes at 2000x1500. A file that can't be read reports -1 sizes, so the sample stays 1.
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= target) {
            sample *= 2;
        }
        // Fresh options, so inJustDecodeBounds from the first pass does not carry over and this
        // pass decodes pixels.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(src, opts);
        // A null bitmap from a failed decode clears the view.
        imageView.setImageBitmap(bmp);
    }

    /**
     * Deletes the shown file and its ".pic", then shows the next path or leaves.
     */
    private void deleteCurrent() {
        // With nothing shown there is nothing to delete, so the viewer just leaves.
        if (current == null) {
            leave();
            return;
        }
        new File(current).delete();
        new File(current + ".pic").delete();
        deleted.add(current);
        // The index is taken before removal, so afterwards it points at the path that followed.
        int index = paths.indexOf(current);
        paths.remove(current);
        if (paths.isEmpty()) {
            leave();
        } else {
            // Paths [a,b,c]: deleting b gives index 1 and shows c; deleting c gives index 2,
            // clamped to 1, and shows b.
            show(paths.get(Math.min(Math.max(index, 0), paths.size() - 1)));
        }
    }

    private void leave() {
        Intent data = new Intent();
        // toArray(new String[0]) gives an empty array, not null, when nothing was deleted.
        data.putExtra("DelPaths", deleted.toArray(new String[0]));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key also goes through leave, so the caller always gets RESULT_OK and the
        // deleted list.
        leave();
    }
}
