/*
 * Tests the monthly charts' daily averaging. For glucose and thermometer readings on one day,
 * calculationAverage must leave out zero and error values, convert glucose into one unit, and
 * stamp the result with that day's local midnight. The weight chart is driven through
 * changeGraphDatas, and the value passed to its listener is captured.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/** The monthly charts plot one average per day. */
@RunWith(RobolectricTestRunner.class)
public class MonthAverageTest {

    private static Lifetrack_infobean glucose(String time, String value, String unit) {
        Lifetrack_infobean bean = ChartsUi.reading("2026-11-03", time);
        bean.setGlucoseValue(value);
        bean.setGlucoseUnit(unit);
        return bean;
    }

    private static Lifetrack_infobean temperature(String time, String value) {
        Lifetrack_infobean bean = ChartsUi.reading("2026-11-03", time);
        bean.setThermometerValue(value);
        return bean;
    }

    /**
     * clear() drops the current time fields, so only the date is set and the result is that day's
     * local midnight in epoch milliseconds, as a string to match getDateTimeStamp.
     */
    private static String dayStart() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.NOVEMBER, 3);
        return String.valueOf(c.getTimeInMillis());
    }

    @Test
    public void glucoseAveragesInTheUsersUnitWithoutZeros() {
        // A user name is set before averaging because the chart may read per-user settings such as
        // the unit.
        ADSharedPreferences.putString("login_username", "Guest");
        Lifetrack_infobean average = new GlucoseMeterShinobiChartMonthly().calculationAverage(new ArrayList<Lifetrack_infobean>(
                Arrays.asList(glucose("12:00", "100", "mg/dL"), glucose("07:00", "0", "mg/dL"), glucose("20:00", "6.0", "mmol/L"))));
        // The zero reading is dropped, and the expected mean of 104 means 6.0 mmol/L counts as 108
        // mg/dL: (100 + 108) / 2 = 104.
        assertEquals("104", average.getGlucoseValue());
        assertEquals("mg/dL", average.getGlucoseUnit());
        // The average keeps 07:00, the earliest of the three times, even though that reading's
        // zero value is left out of the mean.
        assertEquals("07:00", average.getTime());
        assertEquals(dayStart(), average.getDateTimeStamp());
    }

    @Test
    public void temperatureAveragesLeaveErrorReadingsOut() {
        ThermometerShinobiChartMonthly chart = new ThermometerShinobiChartMonthly();
        Lifetrack_infobean average = chart.calculationAverage(new ArrayList<Lifetrack_infobean>(
                Arrays.asList(temperature("08:00", "36.0"), temperature("09:00", "0"), temperature("21:00", "37.0"))));
        // The 0 reading is excluded, giving (36.0 + 37.0) / 2 = 36.5.
        assertEquals("36.5", average.getThermometerValue());
        assertEquals(dayStart(), average.getDateTimeStamp());
        // a day of error readings only stays an error reading
        assertEquals("0", chart.calculationAverage(new ArrayList<Lifetrack_infobean>(
                Arrays.asList(temperature("08:00", "Lo")))).getThermometerValue());
    }

    @Test
    public void weightDayOfZeroReadingsShowsZeroNotNaN() {
        // A one-element array lets the lambda store the listener's argument, because captured
        // locals must be effectively final.
        final Lifetrack_infobean[] shown = new Lifetrack_infobean[1];
        WeightScaleShinobiChartMonthly chart = new WeightScaleShinobiChartMonthly();
        chart.setOnChangeValueListener(info -> shown[0] = info);
        Lifetrack_infobean zero = ChartsUi.reading("2026-11-03", "08:00");
        zero.setWeight("0");
        zero.setWeightUnit("kg");
        chart.changeGraphDatas(new ArrayList<Lifetrack_infobean>(Arrays.asList(zero)), zero);
        // With the day's only weight at zero, the shown weight must still be formatted as 0.0
        // rather than NaN.
        assertEquals("0.0", shown[0].getWeight());
    }
}
