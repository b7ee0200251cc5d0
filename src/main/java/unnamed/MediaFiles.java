/*
 * Scans one folder for non-empty files with the wanted extensions and returns their absolute
 * paths, newest first.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the saved photos and videos of a folder.
 */
public class MediaFiles {

    /** Non-empty jpg, jpeg and png files: full paths, newest first. */
    public static List<String> listPhotos(String dir) {
        return list(dir, "jpg", "jpeg", "png");
    }

    /** Non-empty mp4, mov and avi files: full paths, newest first. */
    public static List<String> listVideos(String dir) {
        return list(dir, "mp4", "mov", "avi");
    }

    /**
     * Newest first by modification time; equal times fall back to the name, descending, since
     * names are time stamps. A missing folder gives an empty list.
     */
    private static List<String> list(String dir, String... extensions) {
        List<File> files = new ArrayList<>();
        // listFiles returns null for a path that is not a readable directory, which leaves files
        // empty.
        File[] all = dir == null ? null : new File(dir).listFiles();
        if (all != null) {
            for (File f : all) {
                if (f.isFile() && f.length() > 0 && UiUtil.hasExtension(f.getName(), extensions)) {
                    files.add(f);
                }
            }
        }
        Collections.sort(files, (a, b) -> {
            // The arguments are reversed for descending order. Example: a file modified at 2000 ms
            // sorts before one at 1000 ms; with equal times, "200.jpg" comes before "100.jpg".
            int c = Long.compare(b.lastModified(), a.lastModified());
            return c != 0 ? c : b.getName().compareTo(a.getName());
        });
        List<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }
}
