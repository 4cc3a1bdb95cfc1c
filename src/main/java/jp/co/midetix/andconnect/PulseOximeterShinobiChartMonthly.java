/*
 * Charts pulse oximeter readings for one calendar month, with one point per day. changeGraphDatas
 * groups the incoming readings by the day field of their dash-separated date. calculationAverage
 * reduces each group to rounded SpO2, pulse rate and PI averages, and each average is stored in
 * the inherited crosshair map under that day's millisecond time. changeGraphDatas then picks the
 * average the crosshair shows and calls drawChart, which rebuilds a date axis around the month of
 * mCurrentDate and a fixed 0–310 value axis before adding the series. onActivityCreated must bind
 * the chart view through initShinobiChart before drawChart can render anything.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.midetix.andconnect.base.ADPulseOximeterChartFragment;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

public class PulseOximeterShinobiChartMonthly extends ADPulseOximeterChartFragment {

    public static String FRAGMENT_TAG = "PulseOximeterShinobiChartMonthly";

    public static PulseOximeterShinobiChartMonthly newInstance(Context context) {
        return new PulseOximeterShinobiChartMonthly();
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pulse_oximeter_chart_yearly, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get a reference to the ShinobiChart from our layout.
        ChartView chartView = (ChartView) getActivity().findViewById(R.id.yearly_Chart);
        // drawChart returns without drawing while getShinobiChart yields null, so the view is
        // bound first.
        initShinobiChart(chartView);
        drawChart();
    }

    @Override
    public void changeGraphDatas(ArrayList<Lifetrack_infobean> list, Lifetrack_infobean crosshairPositionData) {

        // cleanPointDatas runs before either branch, so the empty-input path below also redraws
        // after clearing.
        cleanPointDatas();

        // With no readings, clearing mCurrentDate makes drawChart stop after the base drawChart,
        // adding no axes and no series.
        if ((list == null) || (list.isEmpty())) {
            mCurrentDate = null;
            mCurrentTime = null;
            setErrorCase();
            drawChart();
            return;
        }

        boolean isSetupAlready = false;
        HashMap<String, ArrayList<Lifetrack_infobean>> dailyMap = new HashMap<String, ArrayList<Lifetrack_infobean>>();

        for (Lifetrack_infobean data : list) {
            String dateStr = data.getDate();
            String[] dates = dateStr.split("-");
            // Dates that do not split into exactly three dash-separated fields are skipped; the
            // group key is the third field alone, so readings are grouped by that field only.
            if (dates.length != 3) {
                continue;
            }

            String key = dates[2];
            ArrayList<Lifetrack_infobean> dailyData = dailyMap.get(key);
            if (dailyData == null) {
                dailyData = new ArrayList<Lifetrack_infobean>();
                dailyMap.put(key, dailyData);
            }
            dailyData.add(data);
        }

        for (String key : dailyMap.keySet()) {
            ArrayList<Lifetrack_infobean> dailyValues = dailyMap.get(key);

            if ((dailyValues == null) || (dailyValues.isEmpty())) {
                continue;
            }

            // Every reading in a group shares the key's day field, so the first reading's full
            // date stands for the whole group.
            String dateStr = dailyValues.get(0).getDate();
            String[] dates = dateStr.split("-");
            int year = Integer.valueOf(dates[0]);
            int month = Integer.valueOf(dates[1]);
            int day = Integer.valueOf(dates[2]);

            Calendar calendar = getCalender(year, month, day);
            long time = calendar.getTimeInMillis();
            // The day's millisecond time, as a string, is both the crosshair map key and the
            // averaged bean's timestamp.
            String positionKey = String.valueOf(time);

            // 日付データを1日の平均値として集計する。
            Lifetrack_infobean data = calculationAverage(positionKey, dailyValues);
            if (data == null) {
                continue;
            }

            // indexOf matches by equals, and isSetupAlready makes only the first group containing
            // the crosshair reading set the display.
            if ((crosshairPositionData != null) && (!isSetupAlready) && (dailyValues.indexOf(crosshairPositionData) != -1)) {
                setDisplayData(data);
                isSetupAlready = true;
            }

            putCrosshairPositionMap(positionKey, data);
        }

        // Fallback when no group matched: show the last value stored under the last key in the
        // map's key-set iteration order.
        if ((isSetupAlready != true) && (!mCrosshairPositionMap.isEmpty())) {
            Set<String> keySet = mCrosshairPositionMap.keySet();
            ArrayList<String> keys = new ArrayList<String>(keySet);
            String key = keys.get(keys.size() - 1);
            List<Lifetrack_infobean> valueList = mCrosshairPositionMap.get(key);
            setDisplayData(valueList.get(valueList.size() - 1));
        }

        drawChart();
    }

    /**
     * Averages are rounded to whole numbers with %.0f. SpO2 readings 97 and 98 give 97.5,
     * formatted as 98, and pulse rates 60, 61 and 61 give 60.67, formatted as 61. Each field is
     * parsed with Double.valueOf, so a non-numeric value throws out of changeGraphDatas. The
     * returned bean takes its date and time from the first reading after MeasuDataManager.sortDate
     * has run on the list.
     */
    private Lifetrack_infobean calculationAverage(String dateTime, ArrayList<Lifetrack_infobean> dailyValues) {
        MeasuDataManager.sortDate(dailyValues, true);

        double sumSpO2 = 0;
        double sumPR = 0;
        double sumPI = 0;
        double avgSpO2;
        double avgPR;
        double avgPI;
        int count = 0;

        for (Lifetrack_infobean data : dailyValues) {

            double spo2 = Double.valueOf(data.getSpO2());
            double pr = Double.valueOf(data.getSpO2PR());
            double pi = Double.valueOf(data.getSpO2PI());

            sumSpO2 += spo2;
            sumPR += pr;
            sumPI += pi;

            count++;
        }

        // An empty list leaves count at 0, so each division is 0/0 = NaN, which the check below
        // replaces with 0.
        avgSpO2 = sumSpO2 / count;
        avgPR = sumPR / count;
        avgPI = sumPI / count;

        // 平均値が計算できない場合は「0」とする。
        Lifetrack_infobean avgData = new Lifetrack_infobean();
        if ((Double.isNaN(avgSpO2)) || (Double.isNaN(avgPR)) || (Double.isNaN(avgPI))) {
            avgSpO2 = 0.0;
            avgPR = 0.0;
            avgPI = 0.0;
        }

        avgData.setSpO2(String.format("%.0f", avgSpO2));
        avgData.setSpO2PR(String.format("%.0f", avgPR));
        avgData.setSpO2PI(String.format("%.0f", avgPI));
        avgData.setDateTimeStamp(dateTime);

        if (!dailyValues.isEmpty()) {
            avgData.setDate(dailyValues.get(0).getDate());
            avgData.setTime(dailyValues.get(0).getTime());
        }

        return avgData;
    }

    @Override
    protected long fixTimeValue(long time) {
        // Unlike the weekly chart, this also resets HOUR_OF_DAY, so keys are aimed at day rather
        // than hour granularity.
        Calendar calendar = getCalendar();
        // A stamp at 14:37:12.500 becomes 00:00:00.000 the same day, so every reading of one day
        // maps to a single key.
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

        // Get a reference to the ShinobiChart from the view.
        ShinobiChart shionibiChart = getShinobiChart();
        // These checks follow super.drawChart, so the base drawing always runs. The axes here are
        // added only when the fragment is attached, the chart is bound and a current date exists.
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
            Calendar calendar = getCalender(year, month, day);
            // getActualMinimum and getActualMaximum follow the calendar's own month and year, so a
            // leap-year February ends on day 29.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            Date minDate = calendar.getTime();
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date maxDate = calendar.getTime();
            DateTimeAxis xAxis = getDateTimeAxis();
            xAxis.setDefaultRange(new DateRange(minDate, maxDate));

            // 一度に表示する日付の範囲を指定
            Calendar startCal = getCalender(year, month, day);
            startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
            // The visible window begins on the last day of the previous month, giving a day of
            // margin before day 1, and ends on the default range's last day.
            startCal.add(Calendar.DAY_OF_MONTH, -1);
            Date startRange = startCal.getTime();

            Calendar endCal = getCalender(year, month, day);
            endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date endRange = endCal.getTime();

            xAxis.requestCurrentDisplayedRange(startRange, endRange);
            // In a 31-day month, a major tick every 6 days gives about six labels, with a minor
            // tick every 2 days.
            xAxis.setMajorTickFrequency(new DateFrequency(6, DateFrequency.Denomination.DAYS));
            xAxis.setMinorTickFrequency(new DateFrequency(2, DateFrequency.Denomination.DAYS));

            // 日本語表示の場合は「日」を付ける
            if (Locale.getDefault().toString().equalsIgnoreCase(Locale.JAPAN.toString())) {
                xAxis.setLabelFormat(new SimpleDateFormat("MMM d\u65e5", Locale.getDefault()));
            } else {
                xAxis.setLabelFormat(new SimpleDateFormat("MMM d", Locale.getDefault()));
            }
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
