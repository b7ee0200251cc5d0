package unnamed;

import android.content.Context;

/**
 * The same folders as FileUtil.
 */
public class StorageUtil {

    public static String getDirectory(Context ctx, String name) {
        return FileUtil.getStorageDir(ctx, name);
    }

    public static boolean ensureDirectory(String path) {
        return FileUtil.ensureDir(path);
    }
}
