/*
 * Charts individual pulse oximeter readings across one Sunday-to-Saturday week. changeGraphDatas
 * sorts the readings with collectionSortDatatime and picks the reading the crosshair should show.
 * It files every reading in the inherited crosshair map under its timestamp truncated to the hour
 * by fixTimeValue, then calls drawChart. drawChart builds a date axis over the week holding
 * mCurrentDate, with one tick per day, plus a fixed 0–310 value axis, then adds the series and
 * redraws. onActivityCreated must bind the chart view through initShinobiChart before anything is
 * drawn.
 */
package jp.co.midetix.andconnect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DateFrequency;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.ShinobiChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.midetix.andconnect.base.ADPulseOximeterChartFragment;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

public class PulseOximeterShinobiChartWeekly extends ADPulseOximeterChartFragment {

    public static String FRAGMENT_TAG = "PulseOximeterShinobiChartWeekly";

    public static PulseOximeterShinobiChartWeekly newInstance(Context context) {
        return new PulseOximeterShinobiChartWeekly();
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pulse_oximeter_chart_monthly, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get a reference to the ShinobiChart from our layout.
        ChartView chartView = (ChartView) getActivity().findViewById(R.id.monthly_Chart);
        initShinobiChart(chartView);
        drawChart();
    }

    @Override
    public void changeGraphDatas(ArrayList<Lifetrack_infobean> list, Lifetrack_infobean crosshairPositionData) {
        cleanPointDatas();

        // With no readings, clearing mCurrentDate makes drawChart stop after the base drawChart,
        // with no axes or series added.
        if ((list == null) || (list.isEmpty())) {
            mCurrentDate = null;
            mCurrentTime = null;
            setErrorCase();
            drawChart();
            return;
        }

        collectionSortDatatime(list);
        // 引数のLifetrack_infobeanのデータが存在する場合は、表示を切り替える
        Lifetrack_infobean setupData = null;
        if (crosshairPositionData != null) {
            // indexOf matches by equals, so a bean equal to crosshairPositionData selects the
            // element stored in the list rather than the argument itself.
            int index = list.indexOf(crosshairPositionData);
            if (index != -1) {
                setupData = list.get(index);
            }
        }

        // 該当するデータがない場合は、最後のデータを設定する
        if (setupData == null) {
            // Without a match the display falls back to the last reading in the list after the
            // sort.
            setupData = list.get(list.size() - 1);
        }

        for (Lifetrack_infobean data : list) {
            // Long.valueOf throws on a missing or non-numeric timestamp. Readings within the same
            // hour share one key, so 9:05 and 9:50 both map to 9:00.
            long time = fixTimeValue(Long.valueOf(data.getDateTimeStamp()));
            String key = String.valueOf(time);
            putCrosshairPositionMap(key, data);
        }

        setDisplayData(setupData);
        drawChart();
    }

    @Override
    protected long fixTimeValue(long time) {
        // Only the minute and smaller fields are cleared, so the hour is kept: 14:37:12.500
        // becomes 14:00:00.000.
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(time);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar.getTimeInMillis();
    }

    @Override
    protected void drawChart() {
        super.drawChart();

        // Get a reference to the ShinobiChart from the view.
        ShinobiChart shionibiChart = getShinobiChart();
        if (!isAdded()) {
            return;
        }

        if (shionibiChart == null) {
            return;
        }

        if (mCurrentDate == null) {
            return;
        }

        // Create an X Axis:
        String[] dates = mCurrentDate.split("-");
        if (dates.length == 3) {
            int year = Integer.valueOf(dates[0]);
            int month = Integer.valueOf(dates[1]);
            int day = Integer.valueOf(dates[2]);

            // データの表示範囲を指定
            Calendar minCal = getCalender(year, month, day);
            // DAY_OF_WEEK counts Sunday as 1, so a Wednesday (4) moves back 3 days to Sunday.
            // Adding a week and removing 1 ms ends the range just before the same time on the next
            // Sunday.
            minCal.add(Calendar.DATE, 1 - minCal.get(Calendar.DAY_OF_WEEK));
            Date minDate = minCal.getTime();
            minCal.add(Calendar.WEEK_OF_MONTH, 1);
            minCal.add(Calendar.MILLISECOND, -1);
            Date maxDate = minCal.getTime();
            DateTimeAxis xAxis = getDateTimeAxis();
            xAxis.setDefaultRange(new DateRange(minDate, maxDate));

            // 一度に表示する日付の範囲を指定
            Calendar startCal = getCalender(year, month, day);
            // One day before the default start: a Wednesday moves by -4 to the previous Saturday.
            // The visible window therefore starts one day earlier and ends with the default range.
            startCal.add(Calendar.DATE, 1 - startCal.get(Calendar.DAY_OF_WEEK) - 1);
            Date startRange = startCal.getTime();

            // From the Saturday start, one week plus one day minus 1 ms lands on the same end
            // point as the default range.
            startCal.add(Calendar.WEEK_OF_MONTH, 1);
            startCal.add(Calendar.DATE, 1);
            startCal.add(Calendar.MILLISECOND, -1);
            Date endRange = startCal.getTime();

            xAxis.requestCurrentDisplayedRange(startRange, endRange);

            // There is one major tick per day, labelled with the short weekday name that
            // SimpleDateFormat gives in the default locale.
            xAxis.setMajorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.DAYS));
            xAxis.setLabelFormat(new SimpleDateFormat("E"));
            shionibiChart.addXAxis(xAxis);
        }

        // Create a Y Axis:
        NumberAxis yAxis = getAxis();
        // The value axis is fixed at 0 to 310 whatever the data holds.
        yAxis.setDefaultRange(new NumberRange(0.0, 310.0));
        shionibiChart.addYAxis(yAxis);
        chartAddValues(shionibiChart);

        // Redraw the chart to show your new series.
        shionibiChart.redrawChart();
    }
}
