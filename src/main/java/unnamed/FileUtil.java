/*
 * Resolves the app's media folders under its own files storage and wraps the small file operations
 * the screens use. Each operation reports failure by a false return or a log line rather than by
 * throwing.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's media folders and the file operations the screens need.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * The path of folder name inside the app's external files dir, or inside its internal files
     * dir when there is no external storage. The folder is not created here; see ensureDir.
     */
    public static String getStorageDir(Context ctx, String name) {
        // This is null when shared storage is unavailable, which is when the internal files dir
        // stands in.
        File base = ctx.getExternalFilesDir(null);
        if (base == null) {
            base = ctx.getFilesDir();
        }
        return new File(base, name).getAbsolutePath();
    }

    /**
     * Creates the folder and its parents if missing; true when it exists afterwards.
     */
    public static boolean ensureDir(String path) {
        File dir = new File(path);
        // mkdirs returns false for a folder that already exists, so isDirectory is checked first.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Copies the asset assetName to dstPath, replacing what is there; false when it fails.
     */
    public static boolean copyFile(Context ctx, String assetName, String dstPath) {
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        if (parent != null) {
            // The result can go unchecked: if the folder cannot be made, opening the output throws
            // and the method returns false.
            ensureDir(parent.getAbsolutePath());
        }
        try (InputStream in = ctx.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the copy; try-with-resources closes
            // both streams on every path.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "copyFile " + assetName + " -> " + dstPath + " failed: " + e);
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        // False for a null path as well as when nothing was deleted.
        return path != null && new File(path).delete();
    }

    /**
     * True when a non-empty file is at path, as the ".pic" snapshot saved beside a video.
     */
    public static boolean hasPicMarker(String path) {
        File f = new File(path);
        return f.isFile() && f.length() > 0;
    }

    /**
     * Log text for a saved file: its path relative to shared storage (e.g.
     * "Android/data/<package>/files/LiveCamCam PIC/x.jpg") and its size, which is where a user
     * finds it from API 29, when no media scan is requested.
     */
    public static String getDisplayPath(Context ctx, File file) {
        String path = file.getAbsolutePath();
        File root = Environment.getExternalStorageDirectory();
        if (root != null) {
            // The trailing separator keeps a sibling such as "/storage/emulated/01" from matching
            // the root "/storage/emulated/0". Example:
            // "/storage/emulated/0/Android/data/p/files/x.jpg" of 1234 bytes becomes
            // "Android/data/p/files/x.jpg (1234 bytes)". A path outside the root is kept whole.
            String rootPath = root.getAbsolutePath() + File.separator;
            if (path.startsWith(rootPath)) {
                path = path.substring(rootPath.length());
            }
        }
        return path + " (" + file.length() + " bytes)";
    }
}
