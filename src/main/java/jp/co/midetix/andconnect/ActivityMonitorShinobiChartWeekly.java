/*
 * Draws one week, Sunday to Saturday, of activity readings as one column per day. The class also
 * holds the helpers the Daily and Monthly fragments share: the chart layout, the per-day totals
 * and the y-axis fitting. changeGraphDatas() turns the readings into daily totals, keys them for
 * the crosshair and picks the one to display. drawChart() then builds the week's x axis, adds
 * seven columns and fits the y axis.
 */
package jp.co.midetix.andconnect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.DateFrequency;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.ShinobiChart;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import jp.co.midetix.andconnect.base.ADActivityMonitorChartFragment;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

/**
 * ActivityMonitor Weekly Fragment: one column per day (the day's totals), Sunday to Saturday.
 */
public class ActivityMonitorShinobiChartWeekly extends ADActivityMonitorChartFragment {
    public static String FRAGMENT_TAG = "ActivityMonitorShinobiChartWeekly";

    public static ActivityMonitorShinobiChartWeekly newInstance() {
        return new ActivityMonitorShinobiChartWeekly();
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code rather than inflated, so each page's ChartView gets a fresh
        // id.
        return createChartLayout(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initShinobiChart(chartViewOf(getView()));
        drawChart();
    }

    /** A LinearLayout holding one ChartView with a generated id, so pages do not share an id. */
    static View createChartLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        ChartView chartView = new ChartView(context);
        chartView.setLayoutParams(params);
        // A generated id keeps several chart pages in one pager from colliding on the same view
        // id.
        chartView.setId(View.generateViewId());
        layout.addView(chartView);
        return layout;
    }

    /** The ChartView of a layout made by createChartLayout. */
    static ChartView chartViewOf(View layout) {
        // Relies on the ChartView being the layout's only child, as createChartLayout() adds it;
        // any other view throws ClassCastException.
        return (ChartView) ((ViewGroup) layout).getChildAt(0);
    }

    @Override
    public void changeGraphDatas(ArrayList<Lifetrack_infobean> list, Lifetrack_infobean focus) {
        cleanPointDatas();
        if (list == null || list.isEmpty()) {
            mCurrentDate = null;
            mCurrentTime = null;
            setErrorCase();
            drawChart();
            return;
        }
        // The totals are built from a copy, so the list passed in keeps its order.
        ArrayList<Lifetrack_infobean> days = dayTotals(list);
        Lifetrack_infobean display = null;
        for (Lifetrack_infobean day : days) {
            putCrosshairPositionMap(day.getDateTimeStamp(), day);
            // Compared by date string; the last total whose date equals focus's date is displayed.
            if (focus != null && day.getDate().equals(focus.getDate())) {
                display = day;
            }
        }
        setDisplayData(display != null ? display : days.get(days.size() - 1));
        drawChart();
    }

    /**
     * The readings summed per day, oldest day first: steps, distance and calories add up, sleep
     * keeps the day's latest value and heart rate the highest. dateTimeStamp is the day's 00:00
     * (ms), time the day's last reading time.
     */
    static ArrayList<Lifetrack_infobean> dayTotals(ArrayList<Lifetrack_infobean> list) {
        // Sorting a copy leaves the caller's list untouched.
        ArrayList<Lifetrack_infobean> sorted = new ArrayList<Lifetrack_infobean>(list);
        MeasuDataManager.sortDate(sorted, true);
        LinkedHashMap<String, float[]> sums = new LinkedHashMap<String, float[]>();
        LinkedHashMap<String, String> times = new LinkedHashMap<String, String>();
        for (Lifetrack_infobean bean : sorted) {
            // Beans without a three-part year-month-day date are skipped and add to no day.
            if (bean.getDate() == null || bean.getDate().split("-").length != 3) {
                continue;
            }
            float[] sum = sums.get(bean.getDate());
            if (sum == null) {
                // Slots: 0 steps, 1 distance, 2 calories, 3 sleep, 4 heart rate. LinkedHashMap
                // keeps the days in the order they first appear in the sorted copy.
                sum = new float[5];
                sums.put(bean.getDate(), sum);
            }
            // Steps, distance and calories add up. For example, 1200 and 850 steps on one date
            // give 2050.
            sum[0] += number(bean.getSteps());
            sum[1] += number(bean.getDistance());
            sum[2] += number(bean.getCal());
            // Sleep is overwritten by each later non-null value, so the last one in sorted order
            // wins; a day with none keeps 0.
            if (bean.getSleep() != null) {
                sum[3] = number(bean.getSleep());
            }
            // Heart rate keeps the highest value, starting from 0, so blank values never lower it.
            sum[4] = Math.max(sum[4], number(bean.getHeartRate()));
            // The time of the date's last bean in sorted order is kept.
            times.put(bean.getDate(), bean.getTime());
        }
        // US symbols force "." as the decimal separator whatever the device locale. "0" rounds to
        // a whole number, while "0.0#" keeps one or two decimals, for example 1.75 as "1.75" and 2
        // as "2.0".
        DecimalFormat integer = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        DecimalFormat decimal = new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.US));
        ArrayList<Lifetrack_infobean> days = new ArrayList<Lifetrack_infobean>();
        for (String date : sums.keySet()) {
            float[] sum = sums.get(date);
            String[] ymd = date.split("-");
            Calendar day = Calendar.getInstance();
            // clear() zeroes the time fields, so the timestamp is the date's 00:00 in the default
            // time zone.
            day.clear();
            // The stored month is 1-based and Calendar's is 0-based, hence the -1.
            day.set(Integer.valueOf(ymd[0]), Integer.valueOf(ymd[1]) - 1, Integer.valueOf(ymd[2]));
            Lifetrack_infobean total = new Lifetrack_infobean();
            total.setDate(date);
            total.setTime(times.get(date));
            total.setDateTimeStamp(String.valueOf(day.getTimeInMillis()));
            total.setSteps(integer.format(sum[0]));
            total.setDistance(decimal.format(sum[1]));
            total.setCal(integer.format(sum[2]));
            total.setSleep(integer.format(sum[3]));
            total.setHeartRate(integer.format(sum[4]));
            days.add(total);
        }
        return days;
    }

    private static float number(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0f;
        }
        // Null or blank text counts as 0, and a comma becomes a point, so "1,5" reads as 1.5.
        // Other non-numeric text throws NumberFormatException.
        return Float.valueOf(text.replace(",", "."));
    }

    /** Y axis from 0 to a margin above the highest column, or 0..YAXIS_MAX_VALUE with none. */
    static void addValueAxis(NumberAxis axis, ShinobiChart chart, int min, int max) {
        // The highest y value over every point of every series already added to the chart.
        double top = 0;
        for (Series series : chart.getSeries()) {
            DataAdapter adapter = series.getDataAdapter();
            for (int i = 0; i < adapter.size(); i++) {
                top = Math.max(top, ((Number) adapter.get(i).getY()).doubleValue());
            }
        }
        // The top gets a 20% margin, rounded up. For example, a highest column of 2050 gives 2460
        // and one of 7.3 gives 9. With no positive value, max is used instead.
        axis.setDefaultRange(new NumberRange((double) min, top > 0 ? Math.ceil(top * 1.2) : (double) max));
        chart.addYAxis(axis);
    }

    @Override
    protected long fixTimeValue(long time) {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar.getTimeInMillis();
    }

    @Override
    protected void drawChart() {
        super.drawChart();
        ShinobiChart shinobiChart = getShinobiChart();
        if (!isAdded() || shinobiChart == null || mCurrentDate == null) {
            return;
        }
        String[] dates = mCurrentDate.split("-");
        if (dates.length == 3) {
            int year = Integer.valueOf(dates[0]);
            int month = Integer.valueOf(dates[1]);
            int day = Integer.valueOf(dates[2]);

            // データの表示範囲を指定 (Sunday to Saturday)
            Calendar minCal = getCalender(year, month, day);
            // Calendar.SUNDAY is 1, so a Wednesday (4) moves back 3 days to the week's Sunday, and
            // a Sunday moves 0.
            minCal.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - minCal.get(Calendar.DAY_OF_WEEK));
            Date minDate = minCal.getTime();
            // One week later minus 1 ms ends the range just before the next Sunday.
            minCal.add(Calendar.WEEK_OF_MONTH, 1);
            minCal.add(Calendar.MILLISECOND, -1);
            Date maxDate = minCal.getTime();
            DateTimeAxis xAxis = getDateTimeAxis();
            xAxis.setDefaultRange(new DateRange(minDate, maxDate));

            // 一度に表示する日付の範囲を指定 (from the Saturday before to Saturday night)
            Calendar startCal = getCalender(year, month, day);
            // One day further back than the range start, so the visible range opens on the
            // Saturday before and the Sunday column is not cut.
            startCal.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - startCal.get(Calendar.DAY_OF_WEEK) - 1);
            Date startRange = startCal.getTime();
            startCal.add(Calendar.WEEK_OF_MONTH, 1);
            startCal.add(Calendar.DAY_OF_MONTH, 1);
            startCal.add(Calendar.MILLISECOND, -1);
            // One week plus one day from that Saturday, minus 1 ms, ends the visible range at the
            // close of the week's Saturday.
            xAxis.requestCurrentDisplayedRange(startRange, startCal.getTime());

            xAxis.setMajorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.DAYS));
            xAxis.setLabelFormat(new SimpleDateFormat("E", Locale.getDefault()));
            shinobiChart.addXAxis(xAxis);
        }
        // Seven columns, one per weekday, even when the x axis was skipped.
        chartAddValues(shinobiChart, 7);
        // Must follow chartAddValues(), since addValueAxis() reads the series already on the
        // chart.
        addValueAxis(getAxis(), shinobiChart, YAXIS_MIN_VALUE, YAXIS_MAX_VALUE);
        shinobiChart.redrawChart();
    }
}
