package unnamed;

/**
 * The same as LogUtil.info.
 */
public class Logger {

    public static void log(String tag, String format, Object... args) {
        LogUtil.info(tag, format, args);
    }
}
