/*
 * Plots one week of individual blood-pressure readings, running Sunday to Saturday.
 * changeGraphDatas sorts the list and picks the bean to display: the passed bean if the list holds
 * it, otherwise the last one. Each reading that passes the blood-pressure check is stored in the
 * crosshair map under its timestamp truncated to the hour. drawChart then builds a
 * weekday-labelled x-axis around the week of mCurrentDate and a 0–310 y-axis.
 */
package jp.co.midetix.andconnect;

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

import jp.co.midetix.andconnect.base.ADBloodPresureChartFragment;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.AndMedicalLogic;

public class BloodPressureShinobiChartWeekly  extends ADBloodPresureChartFragment {

    public static String FRAGMENT_TAG = "BloodPressureShinobiChartWeekly";

    public static BloodPressureShinobiChartWeekly newInstance() {
        return new BloodPressureShinobiChartWeekly();
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain the monthly_Chart view looked up in onActivityCreated.
        View v = inflater.inflate(R.layout.blood_pressure_chart_monthly, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ChartView chartView = (ChartView) getView().findViewById(R.id.monthly_Chart);
        initShinobiChart(chartView);
        drawChart();
    }

    @Override
    public void changeGraphDatas(ArrayList<Lifetrack_infobean> list, Lifetrack_infobean infobean) {
        cleanPointDatas();
        if (list == null || list.isEmpty()) {
            mCurrentDate = null;
            // With no data, the current date is cleared, so drawChart adds no axes or values.
            mCurrentTime = null;
            setErrorCase();
        } else {
            collectionSortDatatime(list);

            Lifetrack_infobean displayData = null;

            if (infobean != null) {
                // indexOf compares with equals, and the display falls back to the last bean of the
                // sorted list.
                int index = list.indexOf(infobean);
                if (index != -1) {
                    displayData = list.get(index);
                }
            }

            if (displayData == null) {
                displayData = list.get(list.size() - 1);
            }

            for (Lifetrack_infobean bean : list) {
                // Long.valueOf throws on a timestamp that is null or not a number.
                long dateTimeStamp = Long.valueOf(bean.getDateTimeStamp());
                dateTimeStamp = fixTimeValue(dateTimeStamp);
                String dateStamp = String.valueOf(dateTimeStamp);
                // Only this filter applies here, so the displayed bean can still be one that is
                // not plotted.
                if (!AndMedicalLogic.checkBPError(bean.getSystolic(), bean.getDiastolic(), bean.getPulse()))
                {
                    putCrosshairPositionMap(dateStamp, bean);
                }
            }

            setDisplayData(displayData);
        }
        drawChart();
    }

    @Override
    protected long fixTimeValue(long dateTimestamp) {
        // Truncates to the start of the hour, so 14:35:20 becomes 14:00:00.000 on the same day.
        Calendar instance = getCalendar();
        instance.setTimeInMillis(dateTimestamp);
        instance.clear(Calendar.MINUTE);
        instance.clear(Calendar.SECOND);
        instance.clear(Calendar.MILLISECOND);
        return instance.getTimeInMillis();
    }

    protected void drawChart() {
        // The base drawing runs even when one of the guards below stops the rest.
        super.drawChart();

        ShinobiChart chart = getShinobiChart();
        if (!isAdded()) {
            return;
        }

        if (chart == null) {
            return;
        }

        if (mCurrentDate == null) {
            return;
        }

        String[] dates = mCurrentDate.split("-");

        if (dates.length == 3) {
            String selectedYear = dates[0];
            String selectedMonth = dates[1];
            String selectedDay = dates[2];

            int year = Integer.valueOf(selectedYear);
            int month = Integer.valueOf(selectedMonth);
            int day = Integer.valueOf(selectedDay);

            Calendar calendar = getCalender(year, month, day);

            // The displayed week always starts on Sunday
            int diffToStartDisp = (Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
            calendar.add(Calendar.DATE, diffToStartDisp);
            Date startDate = calendar.getTime();
            // Adding one week and subtracting one millisecond ends the default range just before
            // the next Sunday.
            calendar.add(Calendar.WEEK_OF_MONTH, 1);
            calendar.add(Calendar.MILLISECOND, -1);
            Date endDate = calendar.getTime();

            DateTimeAxis dateTimeAxis = getDateTimeAxis();
            dateTimeAxis.setDefaultRange(new DateRange(startDate, endDate));

            calendar = getCalender(year, month, day);
            diffToStartDisp = (Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
            // The displayed range starts one day earlier, running from the Saturday before to
            // just before the next Sunday.
            calendar.add(Calendar.DATE, diffToStartDisp - 1);
            Date minimumDate = calendar.getTime();
            calendar.add(Calendar.WEEK_OF_MONTH, 1);
            calendar.add(Calendar.DATE, 1);
            calendar.add(Calendar.MILLISECOND, -1);
            Date maximumDate = calendar.getTime();

            dateTimeAxis.requestCurrentDisplayedRange(minimumDate, maximumDate);
            // One major tick per day, labelled with the weekday abbreviation in the default
            // locale.
            dateTimeAxis.setMajorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.DAYS));
            dateTimeAxis.setLabelFormat(new SimpleDateFormat("E"));

            chart.addXAxis(dateTimeAxis);
        }

        NumberAxis yAxis = getAxis();
        // The y-axis always spans 0 to 310, whatever the data.
        NumberRange defaultRange = new NumberRange(0.0d, 310d);
        yAxis.setDefaultRange(defaultRange);
        chart.addYAxis(yAxis);

        chartAddValues(chart);

        chart.redrawChart();
    }
}
