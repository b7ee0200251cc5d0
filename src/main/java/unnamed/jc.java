package unnamed;

import android.content.Context;

import java.io.File;

/**
 * The same as FileUtil.getDisplayPath.
 */
public class jc {

    public static String a(Context ctx, File file) {
        return FileUtil.getDisplayPath(ctx, file);
    }
}
