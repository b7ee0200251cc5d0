/*
 * Gallery screen that lists either photos or videos from one storage folder in a grid, with a
 * selection mode for deleting several files. A boolean intent extra picks the folder and icon.
 * FileAdapter holds the list and the selection, and the back, select and delete buttons and the
 * grid taps act on it. Outside select mode, a tap opens ActPhoto under request code 202, and the
 * paths it returns are passed to the adapter's removeFiles. The delete button is enabled only
 * while the adapter reports a selected item.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lcfld.hawkeye.R;
import com.lgphotoview.ActPhoto;

import java.util.List;

import unnamed.FileAdapter;
import unnamed.FileUtil;
import unnamed.LocaleUtil;
import unnamed.MediaFiles;
import unnamed.UiUtil;

public class MyScanActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView backButton;
    private ImageView photoIcon;
    private ImageView selectButton;
    private ImageView deleteButton;

    private GridView filesGrid;
    private FileAdapter fileAdapter;

    /**
     * True for photos, false for videos; set from the intent in onCreate.
     */
    public boolean photoMode = false;
    private Intent launchIntent = new Intent();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the gallery is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The locale is set before setContentView so the layout's strings use the chosen language.
        LocaleUtil.apply(this);
        setContentView(R.layout.activity_scan_video);
        backButton = findViewById(R.id.scanback);
        photoIcon = findViewById(R.id.photoicon);
        deleteButton = findViewById(R.id.deletebtn);
        selectButton = findViewById(R.id.selectbtn);
        filesGrid = findViewById(R.id.filesGridView);

        // The adapter must exist before layoutButtons, which passes it the item width.
        fileAdapter = new FileAdapter(this, filesGrid);
        filesGrid.setAdapter(fileAdapter);

        layoutButtons();

        filesGrid.setOnItemClickListener(this);

        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);

        // A missing extra defaults to photo mode.
        photoMode = getIntent().getBooleanExtra("PHOTONAME", true);

        List<String> files;
        if (photoMode) {
            files = MediaFiles.listPhotos(FileUtil.getStorageDir(this, "LiveCamCam PIC"));
            photoIcon.setImageResource(R.drawable.folerimg_view_photo);
        } else {
            files = MediaFiles.listVideos(FileUtil.getStorageDir(this, "LiveCamCam REC"));
            photoIcon.setImageResource(R.drawable.folerimg_view_video);
        }

        // An empty or missing list only shows a toast; the adapter still receives the list as it
        // is.
        if (files == null || files.size() == 0) {
            Toast.makeText(this, getString(R.string.tip_NoFile), Toast.LENGTH_SHORT).show();
        }

        fileAdapter.setData(files);

        // Initial button states: delete follows the selection, and select is dimmed and disabled
        // when there are no files.
        setDeleteEnabled(fileAdapter.hasSelected());
        selectButton.setEnabled(fileAdapter.getCount() > 0);
        selectButton.setAlpha(fileAdapter.getCount() > 0 ? 1.0f : 0.3f);
    }

    @Override
    protected void onStart() {
        LocaleUtil.apply(this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the grid when returning from another screen such as the viewer.
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Places the top button row and the grid from the landscape screen size. At 1920x1080: margin
     * 21.6, buttons 97.2, top 64.8, edges at 124.8 and 1795.2, grid 1728 wide at left 96.
     */
    private void layoutButtons() {
        float screenWidth = MyApplication.screenLong;
        float screenHeight = MyApplication.screenShort;
        float margin = screenHeight * 0.02f;
        float buttonSize = screenHeight * 0.09f;
        // Buttons never go below 40 px, which applies when the short side is under about 445 px,
        // since 40 / 0.09 is about 444.
        if (buttonSize < 40) {
            buttonSize = 40;
        }
        float left = screenWidth * 0.065f;
        float right = screenWidth - left;
        float top = screenHeight * 0.06f;
        float between = margin * 2;
        float gridTop = top + buttonSize;
        // Height left below the button row minus twice the margin: at 1080 this is 1080 - 162 -
        // 43.2 = 874.8.
        float gridHeight = screenHeight - gridTop - between;
        float gridWidth = screenWidth * 0.9f;
        float gridLeft = (screenWidth - gridWidth) / 2;
        UiUtil.setFrame(left, top, buttonSize, buttonSize, backButton);
        UiUtil.setFrame(left + buttonSize + margin, top, buttonSize, buttonSize, photoIcon);
        UiUtil.setFrame(right - buttonSize, top, buttonSize, buttonSize, selectButton);
        UiUtil.setFrame(right - buttonSize * 2 - between, top, buttonSize, buttonSize, deleteButton);
        UiUtil.setFrame(gridLeft, top + buttonSize + margin, gridWidth, gridHeight, filesGrid);
        // Spacing is 2% of the grid height, truncated: 874.8 * 0.6 / 30 = 17.5, giving 17 px.
        filesGrid.setHorizontalSpacing((int)(gridHeight * 0.6 / 30));
        filesGrid.setVerticalSpacing((int)(gridHeight * 0.6 / 30));
        fileAdapter.setItemWidth(gridWidth);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileAdapter.Item item = (FileAdapter.Item)fileAdapter.getItem(position);
        // In select mode a tap toggles the item and refreshes the delete button; otherwise it
        // opens the viewer.
        if (fileAdapter.isSelectMode()) {
            item.selected = !item.selected;
            fileAdapter.updateItem(item);
            setDeleteEnabled(fileAdapter.hasSelected());
        } else {
            Bundle bundle = null;
            try {
                bundle = new Bundle();
                bundle.putString("eCurSelItem", item.path);
                // If building the bundle throws, the viewer still opens with whatever the bundle
                // holds, or with null when new Bundle itself failed.
                bundle.putSerializable("ePathListKey", fileAdapter.getSelectedPaths());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Code 202 routes the viewer's result to onActivityResult.
            UiUtil.startActivityForResult(this, ActPhoto.class, bundle, 202);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanback:
                finish();
                break;
            case R.id.deletebtn:
                // Delete asks for confirmation only when something is selected; otherwise the
                // toast names photos or videos to match the mode.
                if (fileAdapter.hasSelected()) {
                    confirmDelete();
                } else {
                    Toast.makeText(this, photoMode ? getString(R.string.tip_noSelPic) : getString(R.string.tip_noSelRec), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.selectbtn:
                if (fileAdapter.getCount() > 0) {
                    // With files present, each tap toggles select mode.
                    setSelectMode(!fileAdapter.isSelectMode());
                } else {
                    Toast.makeText(this, getString(R.string.tip_NoFile), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Switches the adapter mode, the select icon and the delete button state together so they stay
     * in step.
     */
    private void setSelectMode(boolean active) {
        fileAdapter.setSelectMode(active);
        selectButton.setImageResource(active ? R.drawable.selbtn_sel : R.drawable.selbtn_nor);
        setDeleteEnabled(fileAdapter.hasSelected());
    }

    private void setDeleteEnabled(boolean enabled) {
        deleteButton.setEnabled(enabled);
        deleteButton.setAlpha(enabled ? 1.0f : 0.3f);
    }

    private void confirmDelete() {
        AlertDialog.Builder dlgBld = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tip_deletefile));
        // The negative button shows the Yes text, deletes the selection and leaves select mode;
        // the positive button shows No and only closes the dialog.
        dlgBld.setNegativeButton(getString(R.string.tip_YesBtn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fileAdapter.deleteSelected();
                setSelectMode(false);
            }
        });
        dlgBld.setPositiveButton(getString(R.string.tip_NoBtn), null);
        dlgBld.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fileAdapter = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("MyScanActivity", "onActivityResult: "+resultCode+"   requestCode:"+requestCode);

        // Only the viewer's result, code 202, is handled.
        switch (requestCode) {
        case 202:
            // paths stays null when the viewer returns no intent, and it is passed to removeFiles
            // that way.
            String[] paths = null;
            if (data != null) {
                paths = data.getStringArrayExtra("DelPaths");
            }
            fileAdapter.removeFiles(paths);
            break;
        }
    }
}
