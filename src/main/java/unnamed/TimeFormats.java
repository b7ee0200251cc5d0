package unnamed;

import com.renberio.camtechfpv.ActBasic;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Time formats for saved file names.
 */
public class TimeFormats {

    /** ActBasic's date and time patterns joined, e.g. "20240131235959123". */
    public static final SimpleDateFormat fileTimeFormat = new SimpleDateFormat(
            ActBasic.dateFormat.toPattern() + ActBasic.timeFormat.toPattern(), Locale.ENGLISH);
}
