package jp.co.midetix.andconnect.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Date and time texts of the graph subtitles, in the device's locale and 12/24-hour setting.
 */
public class ADDateParser {

    /** Medium date, e.g. "May 4, 2017"; "" for null. */
    public static String parseMediumDate(Context context, Date date) {
        return date == null ? "" : DateFormat.getMediumDateFormat(context).format(date);
    }

    /** Time of day, e.g. "8:05 AM" or "08:05"; "" for null. */
    public static String parseTime(Context context, Date date) {
        return date == null ? "" : DateFormat.getTimeFormat(context).format(date);
    }
}
