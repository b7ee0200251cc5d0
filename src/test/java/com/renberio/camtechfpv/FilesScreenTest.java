/*
 * Drives the gallery screens end to end under Robolectric: the FilesActivity hub that counts
 * photos and recordings, the MyScanActivity grid opened for one folder, and the ActPhoto viewer.
 * Each test seeds the picture and recording folders with write, which fixes each file's content
 * and modification time, then builds the activities and reads grid items, thumbnails, button
 * states, dialogs and toasts. cleanFolders runs before every test, so counts always start from
 * empty folders. The helpers grid, item, tap and thumb all find the GridView by its id, so they
 * work on any activity whose layout has it. idle runs after dialog clicks so that work the screen
 * posts to the main looper finishes before the asserts.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lcfld.hawkeye.R;
import com.lgphotoview.ActPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.FileAdapter;
import unnamed.FileUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class FilesScreenTest {

    /**
     * Absolute folder paths, resolved from the application before every test. The screens under
     * test list these same folders, as the counts asserted below show.
     */
    private String picDir, recDir;

    @Before
    public void cleanFolders() {
        picDir = FileUtil.getStorageDir(RuntimeEnvironment.getApplication(), "LiveCamCam PIC");
        recDir = FileUtil.getStorageDir(RuntimeEnvironment.getApplication(), "LiveCamCam REC");
        for (String d : new String[]{picDir, recDir}) {
            // The folder is created first because listFiles returns null for a missing directory,
            // which would throw in the loop below.
            FileUtil.ensureDir(d);
            // Only plain files and empty subfolders go away, because File.delete fails on a
            // directory that still holds files.
            for (File f : new File(d).listFiles()) {
                f.delete();
            }
        }
    }

    /** Writes a small PNG (or, for bytes 0, an empty file) with the given age in seconds. */
    private static String write(String dir, String name, int bytes, long time) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Any positive value writes the same 64x36 PNG. Only whether bytes is zero matters,
            // which lets tests create the empty files that the screens must skip or remove.
            if (bytes > 0) {
                Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // time is in seconds and File wants milliseconds, so 200 becomes 200000. Tests rely on
        // these stamps for the newest-first order: 2.jpg at 200 lists before 1.jpg at 100.
        f.setLastModified(time * 1000);
        // The absolute path is returned so it can be compared with FileAdapter.Item.path and
        // checked for existence later.
        return f.getAbsolutePath();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work a screen posts after a click is done
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MyScanActivity openScan(boolean photos) {
        // The PHOTONAME flag picks the folder: true gives the picture grid and false the recording
        // grid, as the openScan(true) and openScan(false) callers show.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyScanActivity.class).putExtra("PHOTONAME", photos);
        // setup takes the activity through create, start and resume, so the grid adapter is filled
        // before this returns.
        return Robolectric.buildActivity(MyScanActivity.class, i).setup().get();
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.filesGridView);
    }

    private static FileAdapter.Item item(Activity a, int i) {
        // The cast assumes the grid's adapter holds FileAdapter.Item objects, which the tests use
        // to read path and selected.
        return (FileAdapter.Item) grid(a).getAdapter().getItem(i);
    }

    private static void tap(Activity a, int position) {
        // A null view works here because only the position is passed on to the grid's item click
        // listener. The id simply mirrors the position.
        grid(a).performItemClick(null, position, position);
    }

    private static Bitmap thumb(Activity a, int i) {
        // A new cell is built with no convertView, so the drawable reflects what the adapter binds
        // right now. Child 0 of the cell is taken to be the ImageView.
        ViewGroup cell = (ViewGroup) grid(a).getAdapter().getView(i, null, grid(a));
        BitmapDrawable d = (BitmapDrawable) ((ImageView) cell.getChildAt(0)).getDrawable();
        // A null result means no thumbnail was set; callers turn that into a failure with
        // assertNotNull.
        return d == null ? null : d.getBitmap();
    }

    @Test
    public void filesScreenCountsAndCleansAndRecountsOnReturn() throws Exception {
        // Expected counts follow from this seed. a.jpg and b.PNG count as photos, so the
        // extension's case is ignored; empty.jpg does not count, giving 2. Of the recordings only
        // v1.mp4, which has its .pic snapshot, is kept, giving 1.
        write(picDir, "a.jpg", 1, 1);
        write(picDir, "b.PNG", 1, 2);
        write(picDir, "empty.jpg", 0, 3);
        String kept = write(recDir, "v1.mp4", 1, 1);
        write(recDir, "v1.mp4.pic", 1, 1);
        String noPic = write(recDir, "v2.mov", 1, 2);
        String tmp = write(recDir, "x.tmp", 1, 3);
        String emptyVideo = write(recDir, "e.mp4", 0, 4);

        // Opening the hub removes the video without a snapshot, the .tmp file and the empty video,
        // as the asserts below prove. For empty.jpg nothing is checked beyond it not being
        // counted.
        ActivityController<FilesActivity> c = Robolectric.buildActivity(FilesActivity.class).setup();
        TextView photos = c.get().findViewById(R.id.poto_file_count);
        TextView videos = c.get().findViewById(R.id.record_file_count);
        assertEquals("2", photos.getText().toString());
        assertEquals("1", videos.getText().toString());
        assertTrue(new File(kept).exists() && new File(kept + ".pic").exists());
        assertFalse(new File(noPic).exists() || new File(tmp).exists() || new File(emptyVideo).exists());

        write(picDir, "c.jpeg", 1, 5);
        // A full trip through pause, stop, restart and resume must refresh the counts. The new
        // c.jpeg raises photos to 3 on the same TextView objects.
        c.pause().stop().restart().start().resume();
        assertEquals("3", photos.getText().toString());
        assertEquals("1", videos.getText().toString());
    }

    @Test
    public void tilesOpenGridsNewestFirstWithThumbnailsAndEmptyFolderSaysNoFile() throws Exception {
        String older = write(picDir, "1.jpg", 1, 100);
        String newer = write(picDir, "2.jpg", 1, 200);
        write(picDir, "0.jpg", 0, 300);
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class).setup().get();

        files.findViewById(R.id.files_poto).performClick();
        // The tile only starts an intent; Robolectric does not launch it, so the test builds
        // MyScanActivity from that intent itself.
        Intent intent = shadowOf(files).getNextStartedActivity();
        assertEquals(MyScanActivity.class.getName(), intent.getComponent().getClassName());
        MyScanActivity scan = Robolectric.buildActivity(MyScanActivity.class, intent).setup().get();
        // 0.jpg is the newest file but it is empty, so only the two real pictures are listed.
        assertEquals(2, grid(scan).getAdapter().getCount());
        assertEquals(newer, item(scan, 0).path);
        assertEquals(older, item(scan, 1).path);
        assertNotNull(thumb(scan, 0));

        // The video tile: the grid is empty, so the toast shows and select is dimmed.
        files.findViewById(R.id.files_record).performClick();
        // recDir is still empty after cleanFolders, so this grid has no items.
        // getNextStartedActivity consumes the started intents in order.
        MyScanActivity empty = Robolectric.buildActivity(MyScanActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
        assertEquals(0, grid(empty).getAdapter().getCount());
        assertEquals(empty.getString(R.string.tip_NoFile), ShadowToast.getTextOfLatestToast());
        View select = empty.findViewById(R.id.selectbtn);
        assertFalse(select.isEnabled());
        // An alpha of 0.3 is the dimmed state; the select test checks the same value on the delete
        // button.
        assertEquals(0.3f, select.getAlpha(), 0.001f);

        // With a video and its snapshot the video tile shows the snapshot as thumbnail.
        String video = write(recDir, "v.mp4", 1, 1);
        write(recDir, "v.mp4.pic", 1, 1);
        files.findViewById(R.id.files_record).performClick();
        // A fresh intent is taken from this second click on the video tile. The grid that opens
        // from it now contains v.mp4.
        MyScanActivity videos = Robolectric.buildActivity(MyScanActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
        assertEquals(video, item(videos, 0).path);
        assertNotNull(thumb(videos, 0));
    }

    @Test
    public void selectModeTogglesItemsAndConfirmDeletesFilesAndSnapshots() throws Exception {
        // v2 has the later stamp, so it sits at position 0 and v1 at position 1. That is why the
        // taps below target 1 and why v1 is the file that gets deleted.
        String v1 = write(recDir, "v1.mp4", 1, 1);
        write(recDir, "v1.mp4.pic", 1, 1);
        String v2 = write(recDir, "v2.mp4", 1, 2);
        write(recDir, "v2.mp4.pic", 1, 2);
        MyScanActivity scan = openScan(false);
        ImageView select = scan.findViewById(R.id.selectbtn);
        View delete = scan.findViewById(R.id.deletebtn);

        // Entering select mode swaps the icon to selbtn_sel and leaves delete disabled until an
        // item is chosen.
        select.performClick();
        FileAdapter adapter = (FileAdapter) grid(scan).getAdapter();
        assertTrue(adapter.isSelectMode());
        assertEquals(R.drawable.selbtn_sel, shadowOf(select.getDrawable()).getCreatedFromResId());
        assertFalse(delete.isEnabled());
        // Each tap toggles the item's selection. A second tap on the same item deselects it,
        // disabling delete and dimming it back to 0.3.
        tap(scan, 1);
        assertTrue(item(scan, 1).selected && delete.isEnabled());
        assertEquals(1f, delete.getAlpha(), 0.001f);
        tap(scan, 1);
        assertFalse(delete.isEnabled());
        assertEquals(0.3f, delete.getAlpha(), 0.001f);

        // Cancel keeps the files; the delete button of the dialog removes them and their .pic.
        tap(scan, 1);
        delete.performClick();
        // In this dialog the positive button is the one that keeps the files, and the negative
        // button, used below, is the one that deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(v1).exists() && adapter.getCount() == 2);
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Deleting a video also removes its .pic snapshot. Afterwards the grid leaves select mode,
        // disables delete and restores the selbtn_nor icon.
        assertFalse(new File(v1).exists() || new File(v1 + ".pic").exists());
        assertTrue(new File(v2).exists() && new File(v2 + ".pic").exists());
        assertEquals(1, adapter.getCount());
        assertEquals(v2, item(scan, 0).path);
        assertFalse(adapter.isSelectMode() || delete.isEnabled());
        assertEquals(R.drawable.selbtn_nor, shadowOf(select.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void itemOpensViewerAndDeletionThereLeavesTheGrid() throws Exception {
        // 2.jpg is newer, so it is item 0, the one the first tap opens.
        String keep = write(picDir, "1.jpg", 1, 1);
        String gone = write(picDir, "2.jpg", 1, 2);
        MyScanActivity scan = openScan(true);
        tap(scan, 0);
        ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
        // The viewer is started for a result with request code 202 and receives the tapped file's
        // path in eCurSelItem.
        assertEquals(202, started.requestCode);
        assertEquals(ActPhoto.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(gone, started.intent.getStringExtra("eCurSelItem"));

        ActPhoto photo = Robolectric.buildActivity(ActPhoto.class, started.intent).setup().get();
        // The viewer's widgets are found by their position under the content root and by their
        // label, not by id.
        ViewGroup root = (ViewGroup) ((FrameLayout) photo.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((ImageView) root.getChildAt(0)).getDrawable());
        button(root, "Delete").performClick();
        assertTrue(photo.isFinishing());
        assertFalse(new File(gone).exists());
        // The viewer reports what it deleted as a DelPaths array in a RESULT_OK intent.
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        Intent result = shadowOf(photo).getResultIntent();
        assertArrayEquals(new String[]{gone}, result.getStringArrayExtra("DelPaths"));

        // Handing that result back to the grid makes it drop the deleted path, leaving only keep.
        shadowOf(scan).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(1, grid(scan).getAdapter().getCount());
        assertEquals(keep, item(scan, 0).path);
    }

    private static View button(ViewGroup root, String text) {
        // Only direct children are searched. contentEquals compares against the CharSequence text
        // whatever its concrete type.
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        // Failing with AssertionError makes a missing label fail the test with a clear message
        // instead of a null pointer.
        throw new AssertionError("no button " + text);
    }

    @Test
    public void backClosesEachScreen() throws Exception {
        String path = write(picDir, "1.jpg", 1, 1);
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class).setup().get();
        files.onBackPressed();
        assertTrue(files.isFinishing());
        MyScanActivity scan = openScan(true);
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActPhoto.class).putExtra("eCurSelItem", path);
        ActPhoto photo = Robolectric.buildActivity(ActPhoto.class, i).setup().get();
        photo.onBackPressed();
        assertTrue(photo.isFinishing() && new File(path).exists());
        // Leaving the viewer with back still sets a result, and its DelPaths is an empty array
        // rather than null.
        assertEquals(0, shadowOf(photo).getResultIntent().getStringArrayExtra("DelPaths").length);
    }
}
