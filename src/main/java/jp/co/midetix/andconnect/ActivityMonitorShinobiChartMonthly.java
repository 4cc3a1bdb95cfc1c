/*
 * Draws one month of activity readings as one column per day. changeGraphDatas() folds the
 * readings into daily totals and keys each total by its day start for the crosshair. It shows the
 * total for the focused date, or the last day when no total matches. drawChart() spans the x axis
 * from the first to the last day of the current date's month, adds the values, and fits the y axis
 * to them.
 */
package jp.co.midetix.andconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.shinobicontrols.charts.DateFrequency;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.ShinobiChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.midetix.andconnect.base.ADActivityMonitorChartFragment;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

/**
 * ActivityMonitor Monthly Fragment: one column per day (the day's totals) of one month.
 */
public class ActivityMonitorShinobiChartMonthly extends ADActivityMonitorChartFragment {
    public static String FRAGMENT_TAG = "ActivityMonitorShinobiChartMonthly";

    public static ActivityMonitorShinobiChartMonthly newInstance() {
        return new ActivityMonitorShinobiChartMonthly();
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return ActivityMonitorShinobiChartWeekly.createChartLayout(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initShinobiChart(ActivityMonitorShinobiChartWeekly.chartViewOf(getView()));
        drawChart();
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
        // The Weekly fragment's dayTotals() sums each date's readings into one bean whose
        // timestamp is that day's 00:00.
        ArrayList<Lifetrack_infobean> days = ActivityMonitorShinobiChartWeekly.dayTotals(list);
        Lifetrack_infobean display = null;
        for (Lifetrack_infobean day : days) {
            putCrosshairPositionMap(day.getDateTimeStamp(), day);
            // Matched by date string, so focus only needs the same "year-month-day" as a total,
            // not the same object.
            if (focus != null && day.getDate().equals(focus.getDate())) {
                display = day;
            }
        }
        // Without a matching focus, the last total in dayTotals() order is displayed.
        setDisplayData(display != null ? display : days.get(days.size() - 1));
        drawChart();
    }

    @Override
    protected long fixTimeValue(long time) {
        // Rounds down to the day's start. For example, 13:47:32 becomes 00:00:00.000 of the same
        // day.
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
        // Column count used when the date is not year-month-day; the x axis is then not added, but
        // the values still are.
        int daysInMonth = 31;
        if (dates.length == 3) {
            int year = Integer.valueOf(dates[0]);
            int month = Integer.valueOf(dates[1]);
            int day = Integer.valueOf(dates[2]);

            // データの表示範囲を指定 (day 1 to the last day)
            Calendar calendarMin = getCalender(year, month, day);
            calendarMin.set(Calendar.DAY_OF_MONTH, calendarMin.getActualMinimum(Calendar.DAY_OF_MONTH));
            Calendar calendarMax = getCalender(year, month, day);
            // The real month length. For example, a 30-day month gives 30, and the range ends on
            // day 30.
            daysInMonth = calendarMax.getActualMaximum(Calendar.DAY_OF_MONTH);
            calendarMax.set(Calendar.DAY_OF_MONTH, daysInMonth);
            DateTimeAxis xAxis = getDateTimeAxis();
            xAxis.setDefaultRange(new DateRange(calendarMin.getTime(), calendarMax.getTime()));

            // 一度に表示する日付の範囲を指定 (from day 0)
            calendarMin.add(Calendar.DAY_OF_MONTH, -1);
            xAxis.requestCurrentDisplayedRange(calendarMin.getTime(), calendarMax.getTime());

            // A labelled tick every 6 days and a minor tick every 2 days, labelled with the day of
            // the month.
            xAxis.setMajorTickFrequency(new DateFrequency(6, DateFrequency.Denomination.DAYS));
            xAxis.setMinorTickFrequency(new DateFrequency(2, DateFrequency.Denomination.DAYS));
            xAxis.setLabelFormat(new SimpleDateFormat("d", Locale.getDefault()));
            shinobiChart.addXAxis(xAxis);
        }
        chartAddValues(shinobiChart, daysInMonth);
        // Runs after chartAddValues() because the y axis is sized from the series the chart
        // already holds.
        ActivityMonitorShinobiChartWeekly.addValueAxis(getAxis(), shinobiChart, YAXIS_MIN_VALUE, YAXIS_MAX_VALUE);
        shinobiChart.redrawChart();
    }
}
