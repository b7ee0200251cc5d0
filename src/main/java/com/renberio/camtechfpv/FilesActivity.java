/*
 * Screen showing two tiles, photos and recordings, each with a count of the files in its storage
 * folder. onCreate places every view in absolute pixels derived from MyApplication.screenShort and
 * screenLong. onResume recounts both folders each time the screen returns, and counting recordings
 * also deletes stray files. Tapping a tile opens MyScanActivity with the boolean extra PHOTONAME,
 * which tells it whether to show images or videos.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lcfld.hawkeye.R;

import java.io.File;

import unnamed.FileUtil;
import unnamed.UiUtil;

public class FilesActivity extends Activity {
    private ImageView photoView, recordView, backButton;
    private TextView photoCountView, recordCountView;

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_files);

        photoCountView = findViewById(R.id.poto_file_count);
        recordCountView = findViewById(R.id.record_file_count);
        photoView = findViewById(R.id.files_poto);
        recordView = findViewById(R.id.files_record);
        backButton = findViewById(R.id.files_back_btn);

        // The back button is a square 12% of the short side, placed near the right edge; for
        // 1080x1920 it is 129.6 wide at left 1685.6 and top 64.8.
        float backSize = MyApplication.screenShort * 0.12f;
        float backLeft = MyApplication.screenLong - backSize * 3 / 2 - 40;
        UiUtil.setFrame(backLeft, backSize / 2, backSize, backSize, backButton);

        // Tiles are squares 40% of the short side, vertically centred, with a gap of 2w/5 around
        // the horizontal centre; for 1080x1920, w is 432, the tiles start at x 441.6 and 1046.4,
        // and y is 324.
        float w = 0.40f * MyApplication.screenShort;
        float h = w * 0.14f;
        float l1 = MyApplication.screenLong / 2 - w;
        float r2 = MyApplication.screenLong / 2 + w / 5;
        float t2 = (MyApplication.screenShort - w) / 2;
        UiUtil.setFrame(MyApplication.screenLong / 2 - w - w / 5, t2, w, w, photoView);
        UiUtil.setFrame(MyApplication.screenLong / 2 + w / 5, t2, w, w, recordView);
        // Each count label shares its tile's left edge and sits 65% of the way down the tile; its
        // text is 70% of the label height.
        UiUtil.setFrame(l1 - w / 5, t2 + w * 0.65f, w, h, photoCountView);
        UiUtil.setFrame(r2, t2 + w * 0.65f, w, h, recordCountView);
        photoCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.7f);
        recordCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.7f);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounted on every resume, so the counts reflect files that changed while the screen was
        // away.
        photoCountView.setText("" + countPhotos());
        recordCountView.setText("" + countRecords());
    }
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.files_back_btn:
                finish();
                break;
            case R.id.files_poto:
                openScanner(true);
                break;
            case R.id.files_record:
                openScanner(false);
                break;
        }
    }

    private void openScanner(boolean isImage) {
        Intent intent = new Intent(this, MyScanActivity.class);
        // True for photos, false for recordings.
        intent.putExtra("PHOTONAME", isImage);
        startActivity(intent);
    }

    /**
     * Counts non-empty files with a jpg, jpeg or png extension, creating the folder first if
     * needed. Any exception, including a null listing from listFiles, is caught, and the count
     * reached so far is returned.
     */
    public long countPhotos() {
        int count = 0;
        try {
            String dir = FileUtil.getStorageDir(this, "LiveCamCam PIC");
            FileUtil.ensureDir(dir);
            File d = new File(dir);
            for(File f : d.listFiles()) {
                if(f.isFile() && f.length() > 0 && UiUtil.hasExtension(f.getName(), "jpg", "jpeg", "png")) {
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts non-empty mov, mp4 and avi files. A video without a "<path>.pic" marker is deleted
     * and not counted. Any other entry that is not jpg, png, jpeg or pic is deleted as
     * well, including empty video files.
     */
    public long countRecords() {
        int count = 0;
        try {
            String dir = FileUtil.getStorageDir(this, "LiveCamCam REC");
            FileUtil.ensureDir(dir);
            File d = new File(dir);
            for(File f : d.listFiles()) {
                if(f.isFile() && f.length() > 0 && UiUtil.hasExtension(f.getName(), "mov", "mp4", "avi")) {
                    String path = f.getAbsolutePath();
                    // The marker is the video path plus .pic, e.g. clip.mp4 needs clip.mp4.pic.
                    if(!FileUtil.hasPicMarker(path + ".pic")) {
                        FileUtil.deleteFile(path);
                    } else {
                        count++;
                    }
                } else if(!UiUtil.hasExtension(f.getName(), "jpg", "png", "jpeg", "pic")) {
                    //删除临时文件
                    f.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
