package jp.co.midetix.andconnect.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.midetix.andconnect.R;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;

/**
 * Date, file-name and region helpers of the measurement screens. Stored readings carry a date
 * "yyyy-MM-dd" and a time "HH:mm" in the device's local time.
 */
public class ANDMedicalUtilities {

    /** Zones of the ADR (Russian distributor) region: the IANA zones of Russia. */
    private static final List<String> ADR_TIME_ZONES = Arrays.asList(
            "Europe/Kaliningrad", "Europe/Moscow", "Europe/Simferopol", "Europe/Kirov",
            "Europe/Volgograd", "Europe/Astrakhan", "Europe/Saratov", "Europe/Ulyanovsk",
            "Europe/Samara", "Asia/Yekaterinburg", "Asia/Omsk", "Asia/Novosibirsk", "Asia/Barnaul",
            "Asia/Tomsk", "Asia/Novokuznetsk", "Asia/Krasnoyarsk", "Asia/Irkutsk", "Asia/Chita",
            "Asia/Yakutsk", "Asia/Khandyga", "Asia/Vladivostok", "Asia/Ust-Nera", "Asia/Magadan",
            "Asia/Sakhalin", "Asia/Srednekolymsk", "Asia/Kamchatka", "Asia/Anadyr", "W-SU");

    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm";
    /** Plain, sortable date of the CSV exports. */
    private static final String CSV_DATE_TIME = "yyyy-MM-dd HH:mm";

    /** True when the zone belongs to the ADR region, whose users talk to the _RUSSIA endpoints. */
    public static boolean isTimeZoneADR(String timeZoneId) {
        return timeZoneId != null && ADR_TIME_ZONES.contains(timeZoneId);
    }

    /** The current user's first name for export file names, or the guest text. */
    public static String getFilesUserName(Context context) {
        String userName = ADSharedPreferences.getString("login_username", "");
        DataBase db = "Guest".equalsIgnoreCase(userName)
                ? new DataBase(context) : new DataBase(context, userName);
        RegistrationInfoBean info = db.getUserDetailAccount(ADSharedPreferences.getString("login_email", ""));
        db.close();
        String name = info == null ? null : info.getUserName();
        if (name == null || name.trim().isEmpty()) {
            name = context.getString(R.string.text_guest);
        }
        // keep the name usable as a file name
        return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** "yyyy-MM-dd" to the day title, e.g. "Thu, May 4, 2017". */
    public static String FormatGraphDayTitle(Context context, String date) {
        Date day = parse(date, DATE);
        return day == null ? "" : format(day, "yyyyMMMdEEE");
    }

    /** "yyyy-MM-dd" to the title of its Sunday-to-Saturday week, e.g. "Apr 30 - May 6, 2017". */
    public static String FormatGraphWeekTitle(Context context, String date) {
        Date day = parse(date, DATE);
        if (day == null) {
            return "";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.add(Calendar.DATE, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
        Date start = cal.getTime();
        cal.add(Calendar.DATE, 6);
        return format(start, "MMMd") + " - " + format(cal.getTime(), "yyyyMMMd");
    }

    /** "yyyy-MM-dd" to the month title, e.g. "May 2017". */
    public static String FormatGraphMonthTitle(String date) {
        Date day = parse(date, DATE);
        return day == null ? "" : format(day, "yyyyMMMM");
    }

    /** "yyyy-MM-dd'T'HH:mm" to a history row date, e.g. "May 4, 2017 8:05 AM". */
    public static String FormatDispdateAdapter(Context context, String dateTime) {
        Date day = parse(dateTime, DATE_TIME);
        return day == null ? dateTime : format(day, "yyyyMMMd" + timeSkeleton(context));
    }

    /** "yyyy-MM-dd'T'HH:mm" to the CSV date "yyyy-MM-dd HH:mm". */
    public static String formatDispdateAdapter(String dateTime) {
        Date day = parse(dateTime, DATE_TIME);
        return day == null ? dateTime : new SimpleDateFormat(CSV_DATE_TIME, Locale.US).format(day);
    }

    /** "yyyy-MM-dd'T'HH:mm" to the CSV date "yyyy-MM-dd HH:mm". */
    public static String FormatCsvDateAdapter(Context context, String dateTime) {
        return formatDispdateAdapter(dateTime);
    }

    /** "yyyy-MM-dd'T'HH:mm" to the short date of a dashboard card, e.g. "May 4 8:05 AM". */
    public static String FormatDashboardDispDate(Context context, String dateTime) {
        Date day = parse(dateTime, DATE_TIME);
        return day == null ? dateTime : format(day, "MMMd" + timeSkeleton(context));
    }

    /** "yyyy-MM-dd'T'HH:mm:ss.SSSZ" (e.g. "2017-05-04T08:00:00.000-0000") to epoch ms text. */
    public static String convertDateintoMs(String date) {
        Date parsed = parse(date, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return parsed == null ? "" : String.valueOf(parsed.getTime());
    }

    /** Epoch ms to local "yyyy-MM-dd'T'HH:mm:ss". */
    public static String convertmstodate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static Date parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setLenient(false);
        try {
            return sdf.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Date date, String skeleton) {
        Locale locale = Locale.getDefault();
        return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale).format(date);
    }

    private static String timeSkeleton(Context context) {
        return DateFormat.is24HourFormat(context) ? "Hm" : "hma";
    }
}
