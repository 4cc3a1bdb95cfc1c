/*
 * Draws one day of activity readings as ten-minute columns. changeGraphDatas() clears the old
 * points, sorts the readings, and keys each one by its start time rounded down to ten minutes for
 * the crosshair. It then picks the reading to display and redraws. drawChart() sets the x axis to
 * the current date's whole day and asks the base class to add values for that span. The y axis is
 * fitted last.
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
 * ActivityMonitor Daily Fragment: 144 ten-minute columns of one day, from the stored readings of
 * that day or, when none are stored, from the server (chartAddValuesNew).
 */
public class ActivityMonitorShinobiChartDaily extends ADActivityMonitorChartFragment {
    public static String FRAGMENT_TAG = "ActivityMonitorShinobiChartDaily";

    public static ActivityMonitorShinobiChartDaily newInstance() {
        return new ActivityMonitorShinobiChartDaily();
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the Weekly fragment's layout helper, so every page holds one ChartView with its own
        // generated id.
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
        // Clears first so points from a previous data set do not mix with the new ones.
        cleanPointDatas();
        // With no data, the current date and time are dropped, so drawChart() below draws only the
        // base chart and skips the day axis.
        if (list == null || list.isEmpty()) {
            mCurrentDate = null;
            mCurrentTime = null;
            setErrorCase();
            drawChart();
            return;
        }
        collectionSortDatatime(list);
        for (Lifetrack_infobean data : list) {
            // The key is the reading's time in milliseconds rounded by fixTimeValue(), so readings
            // in the same ten-minute slot share one key.
            putCrosshairPositionMap(String.valueOf(fixTimeValue(Long.valueOf(data.getDateTimeStamp()))), data);
        }
        // The day's integrated value when given, otherwise the day's last reading.
        setDisplayData(focus != null ? focus : list.get(list.size() - 1));
        drawChart();
    }

    @Override
    protected long fixTimeValue(long time) {
        // 10分単位
        Calendar calendar = getCalendar();
        // Example: 13:47:32.500 becomes 13:40:00.000, because the minutes round down to a multiple
        // of ten and the seconds and milliseconds are cleared.
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / 10 * 10);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar.getTimeInMillis();
    }

    @Override
    protected void drawChart() {
        super.drawChart();
        ShinobiChart shinobiChart = getShinobiChart();
        // Nothing is drawn past the base class when the fragment is detached, the chart is not set
        // up, or no date is current.
        if (!isAdded() || shinobiChart == null || mCurrentDate == null) {
            return;
        }
        String[] dates = mCurrentDate.split("-");
        // mCurrentDate is expected as year-month-day split by "-". Any other shape skips the axis
        // and values, and a non-numeric part throws NumberFormatException.
        if (dates.length != 3) {
            return;
        }
        int year = Integer.valueOf(dates[0]);
        int month = Integer.valueOf(dates[1]);
        int day = Integer.valueOf(dates[2]);

        // データの表示範囲を指定 (00:00 to 23:59:59.999)
        Calendar calendar = getCalender(year, month, day);
        long dayStart = calendar.getTimeInMillis();
        // Next day's start minus 1 ms, so the range ends at 23:59:59.999 of the same day and never
        // reaches the next day.
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        long dayEnd = calendar.getTimeInMillis();
        DateTimeAxis xAxis = getDateTimeAxis();
        xAxis.setDefaultRange(new DateRange(new java.util.Date(dayStart), new java.util.Date(dayEnd)));
        // The visible range starts 10 minutes before the day, one column width, so the 00:00
        // column is not cut at the left edge.
        xAxis.requestCurrentDisplayedRange(new java.util.Date(dayStart - 10 * 60 * 1000), new java.util.Date(dayEnd));
        xAxis.setMajorTickFrequency(new DateFrequency(5, DateFrequency.Denomination.HOURS));
        xAxis.setLabelFormat(new SimpleDateFormat("H", Locale.getDefault()));
        shinobiChart.addXAxis(xAxis);

        chartAddValuesNew(shinobiChart, String.valueOf(dayStart), String.valueOf(dayEnd));
        // Runs after the values are added, because the y axis is sized from the series already on
        // the chart.
        ActivityMonitorShinobiChartWeekly.addValueAxis(getAxis(), shinobiChart, YAXIS_MIN_VALUE, YAXIS_MAX_VALUE);
        shinobiChart.redrawChart();
    }
}
