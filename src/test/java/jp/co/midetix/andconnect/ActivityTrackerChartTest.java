/*
 * Robolectric tests for ActivityTrackerChartActivity, opened with EXTRA_FROM set to "sleep" or
 * "distance". Each test seeds daily rows into the user's database and starts the activity. It then
 * reads the shared value text and the chart series of the daily, month and year pages, turning the
 * view pager between them. One test renders the daily chart into a bitmap with native graphics to
 * check that its bars really paint. Other tests set the month page's month through the application
 * object and check week sums, a leap February and comma-locale number text.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.ColumnSeriesStyle;
import com.shinobicontrols.charts.DataAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

/** The activity tracker's charts of one kind, opened as the activity monitor's sleep area opens them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerChartTest {

    /** A day's activity row, daysAgo days before today. */
    private static Lifetrack_infobean day(int daysAgo, String steps, String sleep) {
        // The date is today minus daysAgo in the default time zone, and the stamp is that moment
        // in milliseconds, so rows on different days get different stamps.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // Locale.US keeps the date digits ASCII whatever the default locale is.
        return day(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime()), steps, sleep, cal.getTimeInMillis());
    }

    /**
     * Every row gets time 22:00, device "tracker" and synced "yes"; distance stays unset unless
     * the caller adds one.
     */
    private static Lifetrack_infobean day(String date, String steps, String sleep, long stamp) {
        Lifetrack_infobean bean = new Lifetrack_infobean();
        bean.setDate(date);
        bean.setTime("22:00");
        bean.setDateTimeStamp(String.valueOf(stamp));
        bean.setDeviceId("tracker");
        bean.setIsSynced("yes");
        bean.setSteps(steps);
        bean.setSleep(sleep);
        return bean;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDailyPageChartsTheStoredDaysAndTheValuesReachTheScreen() throws Exception {
        Ui.createAccount("Dora", "dora@example.com", "Secret12");
        Activity dashboard = Ui.logIn("dora@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> rows = new ArrayList<Lifetrack_infobean>();
        // The rows from six days ago and from today bound the daily page's seven-day window. The
        // third row, on a fixed early day of the current year with stamp 1, is the one checked on
        // the yearly page.
        rows.add(day(6, "4100", "420"));
        rows.add(day(0, "2500", "300"));
        rows.add(day(Calendar.getInstance().get(Calendar.YEAR) + "-02-05", "0", "70", 1L));
        new DataBase(dashboard, "Dora").lifetrackentry(rows);

        Activity charts = AppStart.start(new Intent(dashboard, ActivityTrackerChartActivity.class)
                .putExtra(ActivityTrackerChartActivity.EXTRA_FROM, "sleep"));
        TextView value = (TextView) charts.findViewById(R.id.tv_tracker_value);
        assertEquals("Sleep", ((TextView) charts.findViewById(R.id.tv_tracker_title)).getText().toString());
        // the daily page reports the oldest of its seven days
        assertEquals("420 mins", value.getText().toString());
        DataAdapter<?, ?> days = ((ChartFragment) charts.getFragmentManager().findFragmentById(R.id.chart))
                .getShinobiChart().getSeries().get(0).getDataAdapter();
        // Seven columns, oldest first: index 6 is today's 300 minutes, and index 3, a day with no
        // row, is 0.
        assertEquals(7, days.size());
        assertEquals(300.0, days.get(6).getY());
        assertEquals(0.0, days.get(3).getY());
        // the chart draws its bars: the last day's, not the empty fourth day's
        ChartFragment dailyChart = (ChartFragment) charts.getFragmentManager().findFragmentById(R.id.chart);
        Bitmap drawn = drawn(dailyChart.getView());
        int colour = ((ColumnSeriesStyle) dailyChart.getShinobiChart().getSeries().get(0).getStyle()).getAreaColor();
        // getAreaColor is the column fill. Comparing raw pixels is meaningful only because
        // GraphicsMode NATIVE makes the bitmap really draw.
        assertEquals(colour, drawn.getPixel(185, 90));
        assertNotEquals(colour, drawn.getPixel(100, 90));

        // the next pages report their first week here
        ViewPager pager = (ViewPager) charts.findViewById(R.id.vp_tracker);
        // Page 1 is the month view; the idle lets the page change update the shared value text.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Weeks of the month", ((TextView) charts.findViewById(R.id.tv_tracker_period)).getText().toString());
        assertTrue(value.getText().toString().endsWith(" mins"));
        // Clearing the text first means the next check proves that page 2 writes its own value,
        // not that page 1's value remains.
        value.setText("");
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(value.getText().toString().endsWith(" mins"));
        DataAdapter<?, ?> weeks = ((ChartFragment) charts.getFragmentManager().findFragmentById(R.id.yearly_Chart))
                .getShinobiChart().getSeries().get(0).getDataAdapter();
        // 53 columns of seven days cover any year, since 52 * 7 = 364 leaves one or two days over.
        assertEquals(53, weeks.size());
        // February 5th is day 36 of the year: the week of days 30 to 36 holds its 70 minutes
        assertEquals(10.0, weeks.get(5).getY());
        // The following week has no rows and reads 0.
        assertEquals(0.0, weeks.get(6).getY());
    }

    /** The view drawn on a 200 x 100 bitmap. */
    private static Bitmap drawn(View view) {
        // Exact 200 x 100 measure specs and a layout give the chart a size without a window, so
        // draw can paint it.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Drawing goes straight into the bitmap; the view is not attached to any window.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theMonthPageSumsSevenDayWeeksAndTheDaysAfterTheFourth() throws Exception {
        Ui.createAccount("Ida", "ida@example.com", "Secret12");
        Activity dashboard = Ui.logIn("ida@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> rows = new ArrayList<Lifetrack_infobean>();
        // In a 31-day month, days 1 and 7 fall in week 0 (150), day 8 in week 1 (30) and day 30 in
        // the remainder column, week 4 (90). Weeks 2 and 3 stay empty.
        rows.add(day("2026-03-01", "0", "100", 1L));
        rows.add(day("2026-03-07", "0", "50", 2L));
        rows.add(day("2026-03-08", "0", "30", 3L));
        rows.add(day("2026-03-30", "0", "90", 4L));
        new DataBase(dashboard, "Ida").lifetrackentry(rows);
        ((AndMedical_App_Global) dashboard.getApplication()).setMaonthDate("2026-03-10");

        // The month page shows the month set on the application object just above, whatever
        // today's date is.
        Activity charts = sleepMonthPage(dashboard);

        // The value text reports the first week's total: 100 + 50 = 150.
        assertEquals("150 mins", ((TextView) charts.findViewById(R.id.tv_tracker_value)).getText().toString());
        DataAdapter<?, ?> weeks = monthColumns(charts);
        // Five columns: four 7-day weeks plus one remainder column for day 29 onward.
        assertEquals(5, weeks.size());
        assertEquals(30.0, weeks.get(1).getY());
        assertEquals(0.0, weeks.get(3).getY());
        // days 29 to 31 of a 31-day month: their sum, as for the other weeks
        assertEquals(90.0, weeks.get(4).getY());
    }

    @Test
    public void theMonthPageOfALeapFebruaryCountsTheTwentyNinth() throws Exception {
        Ui.createAccount("Eva", "eva@example.com", "Secret12");
        Activity dashboard = Ui.logIn("eva@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> rows = new ArrayList<Lifetrack_infobean>();
        // Day 29 exists only in a leap February. It must land in the fifth column, so the month's
        // length has to come from the calendar.
        rows.add(day("2028-02-29", "0", "40", 1L));
        new DataBase(dashboard, "Eva").lifetrackentry(rows);
        ((AndMedical_App_Global) dashboard.getApplication()).setMaonthDate("2028-02-10");

        Activity charts = sleepMonthPage(dashboard);

        DataAdapter<?, ?> weeks = monthColumns(charts);
        assertEquals(5, weeks.size());
        assertEquals(40.0, weeks.get(4).getY());
    }

    @Test
    public void theMonthPageReportsAFractionalWeekUnderACommaLocale() throws Exception {
        Ui.createAccount("Gus", "gus@example.com", "Secret12");
        Activity dashboard = Ui.logIn("gus@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> rows = new ArrayList<Lifetrack_infobean>();
        // A fractional sleep value checks that the week total keeps its decimal part.
        rows.add(day("2026-03-01", "0", "100.5", 1L));
        new DataBase(dashboard, "Gus").lifetrackentry(rows);
        ((AndMedical_App_Global) dashboard.getApplication()).setMaonthDate("2026-03-10");

        // This test switches the JVM default locale instead of using resource qualifiers, and
        // restores it in finally so later tests keep their locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity charts = sleepMonthPage(dashboard);

            // 100.5 prints as "100,5" under the German default.
            assertEquals("100,5 mins", ((TextView) charts.findViewById(R.id.tv_tracker_value)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theDistancePagesOpenWithADistanceStoredWithADecimalComma() throws Exception {
        Ui.createAccount("Hal", "hal@example.com", "Secret12");
        Activity dashboard = Ui.logIn("hal@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> rows = new ArrayList<Lifetrack_infobean>();
        // The daily page reports its oldest day, so this stored 250 shows as "2.5 km".
        Lifetrack_infobean old = day(6, "0", "0");
        old.setDistance("250");
        rows.add(old);
        // as a miles reading from the server is stored under a comma locale
        Lifetrack_infobean today = day(0, "0", "0");
        // The German pattern turns 4.83 into the text "4,83".
        today.setDistance(String.format(Locale.GERMANY, "%.2f", 4.83f));
        rows.add(today);
        new DataBase(dashboard, "Hal").lifetrackentry(rows);

        Activity charts = AppStart.start(new Intent(dashboard, ActivityTrackerChartActivity.class)
                .putExtra(ActivityTrackerChartActivity.EXTRA_FROM, "distance"));
        TextView value = (TextView) charts.findViewById(R.id.tv_tracker_value);
        // the user's unit is "cm": the daily page shows kilometres
        assertEquals("2.5 km", value.getText().toString());
        DataAdapter<?, ?> days = ((ChartFragment) charts.getFragmentManager().findFragmentById(R.id.chart))
                .getShinobiChart().getSeries().get(0).getDataAdapter();
        // Today's column, whose stored distance uses a decimal comma, plots as 0 while the page
        // still opens.
        assertEquals(0.0, days.get(6).getY());

        ViewPager pager = (ViewPager) charts.findViewById(R.id.vp_tracker);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The month and year pages also open and each shows a km value.
        assertTrue(value.getText().toString().endsWith(" km"));
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(value.getText().toString().endsWith(" km"));
    }

    /** The tracker's sleep charts, turned to the month page. */
    private static Activity sleepMonthPage(Activity dashboard) throws Exception {
        // Page 1 of the pager is the month page; the idle runs the page change before callers read
        // any views.
        Activity charts = AppStart.start(new Intent(dashboard, ActivityTrackerChartActivity.class)
                .putExtra(ActivityTrackerChartActivity.EXTRA_FROM, "sleep"));
        ((ViewPager) charts.findViewById(R.id.vp_tracker)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return charts;
    }

    /** The month page's columns, one per week. */
    private static DataAdapter<?, ?> monthColumns(Activity charts) {
        // The month chart is the fragment with id chart1, separate from the daily page's chart.
        return ((ChartFragment) charts.getFragmentManager().findFragmentById(R.id.chart1))
                .getShinobiChart().getSeries().get(0).getDataAdapter();
    }
}
