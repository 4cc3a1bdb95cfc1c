/*
 * Robolectric tests for the activity monitor. The tests seed activity readings into the local
 * database, upload some through MeasureUi and open the monitor from the dashboard. They then check
 * plotted columns, totals, the goal ring, deleting a history day and comma-decimal text. Two tests
 * host the daily chart fragment on its own to check that it fills 144 ten-minute slots from
 * uploaded readings. Delayed UI work runs only when a test idles the main looper, so every check
 * follows an idle or idleFor.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DataAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.wheel.CircularProgressBar;

/** The activity-monitor screen: day totals as columns, the goal ring, delete a day, 10-minute data. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMonitorTest {

    /**
     * Fixes distance at 1.5, calories at 90, and sleep and heart rate at 0, so only the date, time
     * and steps differ between readings.
     */
    private static Lifetrack_infobean activity(String date, String time, String steps) {
        Lifetrack_infobean bean = ChartsUi.reading(date, time);
        bean.setReadingType("activity");
        bean.setSteps(steps);
        bean.setDistance("1.5");
        bean.setCal("90");
        bean.setSleep("0");
        bean.setHeartRate("0");
        return bean;
    }

    @Test
    public void chartsDayTotalsShowsTheGoalRingAndDeletesADay() throws Exception {
        Ui.createAccount("Arne", "arne@example.com", "Secret12");
        Activity first = Ui.logIn("arne@example.com", "Secret12");
        // Two readings share one day, so the chart must sum them: 2500 + 2500 appears as a single
        // 5000 column.
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        list.add(activity("2026-11-10", "20:00", "4000"));
        list.add(activity("2026-11-11", "09:00", "2500"));
        list.add(activity("2026-11-11", "18:00", "2500"));
        list.add(activity("2026-11-12", "19:00", "8000"));
        DataBase db = new DataBase(first, "Arne");
        db.lifetrackentry(list);
        // Writes a steps goal of 10000 straight into the goal table so the ring has a target.
        db.getWritableDatabase().execSQL("INSERT INTO goal (userName, goalSteps) VALUES (?, ?)", new Object[] {"Arne", "10000"});
        db.close();
        // Each reading is also uploaded; after the delete, the remaining uploaded times are
        // compared with the kept readings.
        for (Lifetrack_infobean bean : list) {
            MeasureUi.upload("activity", bean, "steps", "steps", bean.getSteps());
        }
        // A second login gives a new dashboard activity, created after all the data exists.
        Activity dashboard = Ui.logIn("arne@example.com", "Secret12");

        Activity screen = ChartsUi.open(dashboard, dashboard.findViewById(R.id.ll_dashboard_activity));
        assertEquals(ActivityMonitorPagerActivity.class, screen.getClass());
        // One week; a column per day of the week (Sunday first) with the day's total steps
        assertEquals(Arrays.asList(0f, 0f, 4000f, 5000f, 8000f, 0f, 0f), ChartsUi.plotted(screen));
        assertEquals("8000", ((TextView) screen.findViewById(R.id.tv_total_step)).getText().toString());
        // Goal ring: 8000 of 10000 steps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Progress is the share of the goal in percent, 8000 * 100 / 10000 = 80. It is read only
        // after the two-second idle has run the ring's delayed update.
        assertEquals(80, ((CircularProgressBar) screen.findViewById(R.id.circularprogressbarSteps)).getProgress());

        // Distance: a column per day of the week (km); no distance goal, so the ring is empty
        screen.findViewById(R.id.tv_total_distance).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Every reading carries 1.5, so the day with two readings plots 3 and the other days with
        // data plot 1.5.
        assertEquals(Arrays.asList(0f, 0f, 1.5f, 3f, 1.5f, 0f, 0f), ChartsUi.plotted(screen));
        assertEquals(0, ((CircularProgressBar) screen.findViewById(R.id.circularprogressbarSteps)).getProgress());

        // History (the spinner's last item): one row per day, newest first; delete 2026-11-12
        ((Spinner) screen.findViewById(R.id.date_range_change_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = (ListView) screen.findViewById(R.id.listview_activity_monitor_history);
        // Four readings make three rows, because the two readings of one day share a row.
        assertEquals(3, history.getAdapter().getCount());
        // Row 0 is the newest day, which holds 8000 steps. The row is built straight from the
        // adapter, so the click goes to that row's delete button.
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("8000", ((TextView) row.findViewById(R.id.tv_steps)).getText().toString());
        row.findViewById(R.id.btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The list drops to two rows, and the database keeps three readings, because the deleted
        // day held a single reading.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals(3, new DataBase(screen, "Arne").getAllActivityDetails().size());
        // The kept readings' timestamps are joined with commas in insertion order, the form
        // MeasureUi.takenTimes is compared against.
        String kept = list.get(0).getDateTimeStamp() + "," + list.get(1).getDateTimeStamp() + "," + list.get(2).getDateTimeStamp();
        // The remote list is polled with Ui.waitFor rather than read once; the lambda wraps
        // checked exceptions because it cannot throw them.
        Ui.waitFor(() -> {
            try {
                return MeasureUi.takenTimes("activity").equals(kept);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void distanceShowsInALocaleWithADecimalComma() throws Exception {
        // The German qualifiers make the screen format decimals with a comma.
        Ui.createAccount("Berit", "berit@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        // The two readings are a week apart, so each of the two weeks totals one 1.5 distance and
        // both show "1,5".
        list.add(activity("2026-11-05", "19:00", "3000"));
        list.add(activity("2026-11-12", "19:00", "8000"));
        // These readings are stored locally only and never uploaded.
        new DataBase(Ui.logIn("berit@example.com", "Secret12"), "Berit").lifetrackentry(list);
        Activity dashboard = Ui.logIn("berit@example.com", "Secret12");

        Activity screen = ChartsUi.open(dashboard, dashboard.findViewById(R.id.ll_dashboard_activity));
        // The total distance text follows the locale, so a comma is expected before any tap.
        assertEquals("1,5", ((TextView) screen.findViewById(R.id.tv_total_distance)).getText().toString());
        screen.findViewById(R.id.tv_total_distance).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // no distance goal: the ring stays empty, and the tap does not crash on "1,5"
        assertEquals(0, ((CircularProgressBar) screen.findViewById(R.id.circularprogressbarSteps)).getProgress());
        // the week before, shown in the distance style
        screen.findViewById(R.id.left_arrow_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the left arrow, the earlier week still shows the distance total, so the distance
        // style set by the tap carries across weeks.
        assertEquals("1,5", ((TextView) screen.findViewById(R.id.tv_total_distance)).getText().toString());
    }

    @Test
    public void opensWithNoReadings() throws Exception {
        Ui.createAccount("Anja", "anja@example.com", "Secret12");
        Activity dashboard = Ui.logIn("anja@example.com", "Secret12");

        Activity screen = ChartsUi.open(dashboard, dashboard.findViewById(R.id.ll_dashboard_activity));
        // With no readings, the step total shows the value_error string instead of a number.
        assertEquals(screen.getString(R.string.value_error), ((TextView) screen.findViewById(R.id.tv_total_step)).getText().toString());
    }

    @Test
    public void dailyChartFetchesTenMinuteDataWhenTheDayHasNoneStored() throws Exception {
        Ui.createAccount("Aino", "aino@example.com", "Secret12");
        Ui.logIn("aino@example.com", "Secret12");
        // Three readings are uploaded and none stored locally; only the first two fall on the
        // charted day.
        MeasureUi.upload("activity", activity("2026-11-12", "08:20", "120"), "steps", "steps", "120");
        MeasureUi.upload("activity", activity("2026-11-12", "08:30", "340"), "steps", "steps", "340");
        MeasureUi.upload("activity", activity("2026-11-13", "08:30", "999"), "steps", "steps", "999");

        ChartView chart = dailyChartOfNovember12();
        DataAdapter<?, ?> slots = chart.getShinobiChart().getSeries().get(0).getDataAdapter();
        // One slot per ten minutes of a day: 24 * 6 = 144.
        assertEquals(144, slots.size());
        // 144 ten-minute slots from 00:20: 08:20 is slot 48, 08:30 slot 49
        assertEquals(120f, ((Number) slots.get(48).getY()).floatValue(), 0f);
        assertEquals(340f, ((Number) slots.get(49).getY()).floatValue(), 0f);
        // Slot 50 has no reading and reads 0, so empty slots hold zero rather than being left out.
        assertEquals(0f, ((Number) slots.get(50).getY()).floatValue(), 0f);
        // The fetched readings are stored a moment later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The fetched readings land in the local database under their date; only the two on the
        // charted day count here.
        assertTrue(new DataBase(chart.getContext(), "Aino").getAcivityDetails("2026-11-12").size() == 2);
    }

    @Test
    public void dailyChartStaysEmptyWhenTheServerHasNoReadingsForTheDay() throws Exception {
        Ui.createAccount("Ada", "ada@example.com", "Secret12");
        Ui.logIn("ada@example.com", "Secret12");

        ChartView chart = dailyChartOfNovember12();
        // The helper waits until a series exists, but that series has no points when nothing comes
        // back for the day.
        assertEquals(0, chart.getShinobiChart().getSeries().get(0).getDataAdapter().size());
    }

    /** The daily chart, shown on its own as a host would show it, for 2026-11-12. */
    private static ChartView dailyChartOfNovember12() throws Exception {
        // A bare FragmentActivity hosts the fragment; commitNow attaches it at once, so getView is
        // ready before changeGraphDatas.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ActivityMonitorShinobiChartDaily daily = ActivityMonitorShinobiChartDaily.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, daily).commitNow();
        ArrayList<Lifetrack_infobean> day = new ArrayList<Lifetrack_infobean>();
        // The empty-server test still sees zero points, so this one reading passed in does not
        // fill the series by itself; the second argument is null.
        day.add(activity("2026-11-12", "23:00", "460"));
        daily.changeGraphDatas(day, null);
        // The ChartView is taken as the first child of the fragment's root view group.
        ChartView chart = (ChartView) ((android.view.ViewGroup) daily.getView()).getChildAt(0);
        // The series appears only after the call above, so the helper waits for it before
        // returning.
        Ui.waitFor(() -> !chart.getShinobiChart().getSeries().isEmpty());
        return chart;
    }
}
