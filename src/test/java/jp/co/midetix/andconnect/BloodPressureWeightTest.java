/*
 * Seeds one user's local database with blood-pressure or weight readings, then opens the chart
 * pager from that user's Dashboard panel and checks the Y values plotted on each page. Each test
 * creates the account and logs in once to get an Activity for DataBase. It writes and closes the
 * database, then logs in again, and the chart screen is opened from that second Dashboard.
 * ChartsUi.plotted idles the main looper itself and lists values series by series, not in time
 * order. So a week with two readings reads as both systolic values, then both diastolic values.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

/** The blood-pressure charts, and the weight charts with the goal line. */
@RunWith(RobolectricTestRunner.class)
public class BloodPressureWeightTest {

    /**
     * Starts from ChartsUi.reading, which fills the date, the time, a matching millisecond stamp,
     * the device id and the sync flag. The three values stay strings, so an empty pulse is stored
     * exactly as given.
     */
    private static Lifetrack_infobean bp(String date, String time, String systolic, String diastolic, String pulse) {
        Lifetrack_infobean bean = ChartsUi.reading(date, time);
        bean.setSystolic(systolic);
        bean.setDiastolic(diastolic);
        bean.setPulse(pulse);
        return bean;
    }

    /**
     * A weight reading whose unit is fixed to kg, the same unit as the goal row inserted in the
     * weight test.
     */
    private static Lifetrack_infobean weight(String date, String time, String kg) {
        Lifetrack_infobean bean = ChartsUi.reading(date, time);
        bean.setWeight(kg);
        bean.setWeightUnit("kg");
        return bean;
    }

    @Test
    public void bloodPressureWeeksPulseStyleAndMonth() throws Exception {
        Ui.createAccount("Bert", "bert@example.com", "Secret12");
        Activity first = Ui.logIn("bert@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        list.add(bp("2026-11-03", "07:00", "120", "80", "70"));
        list.add(bp("2026-11-12", "07:30", "131", "84", "66"));
        DataBase db = new DataBase(first, "Bert");
        // The rows go in under the name given to the DataBase constructor, the same name the
        // account was created with. The second login then builds a fresh Dashboard that reads
        // them.
        db.bpEntry(list);
        db.close();
        Activity dashboard = Ui.logIn("bert@example.com", "Secret12");

        Activity screen = ChartsUi.open(dashboard, dashboard.findViewById(R.id.ll_dashboard_bp));
        assertEquals(BloodPressurePagerActivity.class, screen.getClass());
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
        // The two readings are nine days apart and fall into two weekly pages. The pager opens on
        // the later one, which is why the first plotted values are the later reading.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("131/84 mmHg", ((TextView) screen.findViewById(R.id.tv_bp_value)).getText().toString());
        // systolic and diastolic lines of the latest week
        assertEquals(Arrays.asList(131f, 84f), ChartsUi.plotted(screen));

        // the previous week is drawn on its own page
        screen.findViewById(R.id.left_arrow_layout).performClick();
        // The left arrow moves to the previous page. Idling lets the page change settle before
        // plotted reads the pager's current item.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(120f, 80f), ChartsUi.plotted(screen));

        // pulse style
        screen.findViewById(R.id.pulse_value_area).performClick();
        // Pulse style replaces both pressure series with one pulse series on the same earlier
        // page, so only that week's pulse is left.
        assertEquals(Arrays.asList(70f), ChartsUi.plotted(screen));

        // month: one page, a point per day
        ((Spinner) screen.findViewById(R.id.date_range_change_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // On this screen spinner position 1 is the month range. Both readings are in one month, so
        // there is one page with one pulse point per day.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(Arrays.asList(70f, 66f), ChartsUi.plotted(screen));
    }

    @Test
    public void weightChartsDrawTheGoalLine() throws Exception {
        Ui.createAccount("Wanda", "wanda@example.com", "Secret12");
        Activity first = Ui.logIn("wanda@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        list.add(weight("2026-11-11", "07:00", "72.5"));
        list.add(weight("2026-11-12", "07:10", "72.1"));
        DataBase db = new DataBase(first, "Wanda");
        db.weighttrackentry(list);
        // The goal is written straight into the goal table under the same user name, with weight
        // and unit as strings like the readings.
        db.getWritableDatabase().execSQL("INSERT INTO goal (userName, goalWeight, goalWeightScaleUnit) VALUES (?, ?, ?)",
                new Object[] {"Wanda", "70", "kg"});
        db.close();
        Activity dashboard = Ui.logIn("wanda@example.com", "Secret12");

        Activity screen = ChartsUi.open(dashboard, dashboard.findViewById(R.id.ll_dashboard_weight));
        assertEquals(WeightScalePagerActivity.class, screen.getClass());
        // The value panel shows the latest weight without its unit.
        assertEquals("72.1", ((TextView) screen.findViewById(R.id.tv_weight_value)).getText().toString());
        // the week's weights, then the goal line at 70 kg across the week
        assertEquals(Arrays.asList(72.5f, 72.1f, 70f, 70f), ChartsUi.plotted(screen));

        // day: the latest day's reading and the goal line
        ((Spinner) screen.findViewById(R.id.date_range_change_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // On the weight screen position 1 is the day range, unlike the blood-pressure screen. The
        // two days with readings give two pages.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewPager)).getAdapter().getCount());
        // Only the latest day's weight, followed by the two end points of the goal line.
        assertEquals(Arrays.asList(72.1f, 70f, 70f), ChartsUi.plotted(screen));
    }

    @Test
    public void aManualReadingWithoutPulseIsLeftOutOfThePulseChart() throws Exception {
        Ui.createAccount("Bea", "bea@example.com", "Secret12");
        Activity first = Ui.logIn("bea@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        list.add(bp("2026-11-11", "07:00", "120", "80", "70"));
        // An empty pulse string marks a reading taken without a pulse.
        list.add(bp("2026-11-12", "07:30", "131", "84", ""));
        DataBase db = new DataBase(first, "Bea");
        db.bpEntry(list);
        db.close();
        Activity dashboard = Ui.logIn("bea@example.com", "Secret12");

        Activity screen = ChartsUi.open(dashboard, dashboard.findViewById(R.id.ll_dashboard_bp));
        // Both readings still count for the pressure lines: the two systolic values come first,
        // then the two diastolic values.
        assertEquals(Arrays.asList(120f, 131f, 80f, 84f), ChartsUi.plotted(screen));
        screen.findViewById(R.id.pulse_value_area).performClick();
        // The pulse series holds only the reading that has a pulse. The empty one is dropped, not
        // plotted as zero.
        assertEquals(Arrays.asList(70f), ChartsUi.plotted(screen));

        // month: the day without a pulse has no average
        ((Spinner) screen.findViewById(R.id.date_range_change_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(70f), ChartsUi.plotted(screen));
    }
}
