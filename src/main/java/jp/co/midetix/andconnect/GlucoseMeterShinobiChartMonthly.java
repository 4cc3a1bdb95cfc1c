/*
 * Shows glucose readings as a monthly chart with one averaged point per day. changeGraphDatas
 * groups readings by their date string and averages each day's non-zero values in the user's unit
 * through calculationAverage. It stores each average at that day's midnight timestamp through
 * putCrosshairPositionMap, chooses the focused or latest day for display, and redraws. drawChart
 * runs the base drawing first, then sets the X axis to the month of mCurrentDate, adds the points
 * and fits the Y range to them. onCreateView must run before onActivityCreated, because the chart
 * is found by the view id generated there.
 */
package jp.co.midetix.andconnect;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.midetix.andconnect.base.ADGlucoseMeterChartFragment;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.GlucoseUtilities;

/**
 * GlucoseMeter Monthly Fragment (one averaged point per day)
 */
public class GlucoseMeterShinobiChartMonthly extends ADGlucoseMeterChartFragment {
    public static String FRAGMENT_TAG = "GlucoseMeterShinobiChartMonthly";
    /**
     * Stays 0 until onCreateView generates the id, and is read back in onActivityCreated.
     */
    private int layoutId = 0;

    public static GlucoseMeterShinobiChartMonthly newInstance() {
        GlucoseMeterShinobiChartMonthly f = new GlucoseMeterShinobiChartMonthly();
        return f;
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout layout = new LinearLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        layout.setLayoutParams(params);

        ChartView chartView = new ChartView(getActivity());
        chartView.setLayoutParams(params);

        // A generated id lets onActivityCreated find this chart through the activity's view tree.
        layoutId = View.generateViewId();
        chartView.setId(layoutId);

        layout.addView(chartView);

        return layout;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // drawChart returns early while getShinobiChart() is null, so the chart is initialised
        // before the first draw.
        initShinobiChart((ChartView) getActivity().findViewById(layoutId));

        drawChart();
    }

    @Override
    public void changeGraphDatas(ArrayList<Lifetrack_infobean> newDatas, Lifetrack_infobean focusData) {
        // Points from the previous data set are cleared before the new daily averages are added.
        cleanPointDatas();

        if (newDatas != null && !newDatas.isEmpty()) {
            // 日付ごとにまとめる
            HashMap<String, ArrayList<Lifetrack_infobean>> dateMap = new HashMap<String, ArrayList<Lifetrack_infobean>>();
            // Readings with the same getDate() string share one list. A list is created only when
            // a reading is added, so no day's list is empty.
            for (Lifetrack_infobean data : newDatas) {
                ArrayList<Lifetrack_infobean> dayList = dateMap.get(data.getDate());
                if (dayList == null) {
                    dayList = new ArrayList<Lifetrack_infobean>();
                    dateMap.put(data.getDate(), dayList);
                }
                dayList.add(data);
            }

            // Keys are compared as strings. lastData ends as the average of the greatest date
            // string, which is the latest day when dates are written as fixed-width
            // year-month-day.
            ArrayList<String> dates = new ArrayList<String>(dateMap.keySet());
            Collections.sort(dates);

            Lifetrack_infobean currentData = null;
            Lifetrack_infobean lastData = null;
            for (String date : dates) {
                ArrayList<Lifetrack_infobean> dayList = dateMap.get(date);
                Lifetrack_infobean average = calculationAverage(dayList);
                // フォーカスのデータを含む日の平均値を表示する
                if (focusData != null && currentData == null && dayList.indexOf(focusData) != -1) {
                    currentData = average;
                }
                // Each average is keyed by its midnight timestamp, so each day gives one point.
                putCrosshairPositionMap(average.getDateTimeStamp(), average);
                lastData = average;
            }

            if (currentData == null) {
                // 最新の日の平均値
                currentData = lastData;
            }

            setDisplayData(currentData);

        } else {
            // With no data the current date is cleared, so drawChart stops before setting any
            // axis.
            mCurrentDate = null;
            mCurrentTime = null;

            setErrorCase();
        }

        drawChart();
    }

    /**
     * 1日分の血糖値をユーザの単位に変換して平均する(0は除く)
     */
    protected Lifetrack_infobean calculationAverage(ArrayList<Lifetrack_infobean> dayList) {
        // The copy is sorted so that the caller's day list keeps its order. Index 0 of the sorted
        // copy supplies the date, time and timestamp of the average.
        ArrayList<Lifetrack_infobean> sorted = new ArrayList<Lifetrack_infobean>(dayList);
        MeasuDataManager.sortDate(sorted, true);

        String usersUnit = GlucoseUtilities.getUsersGlucoseUnit(getContext());
        int count = 0;
        double sum = 0.0;
        for (Lifetrack_infobean item : sorted) {
            // Each reading is converted to the user's unit. Results of 0 are skipped, so they
            // change neither the sum nor the count. For example, 100, 0 and 120 average to 110.
            float value = GlucoseUtilities.fixUnitValue(getContext(), usersUnit, item.getGlucoseUnit(), item.getGlucoseValue());
            if (value == 0) {
                continue;
            }
            sum += value;
            count++;
        }
        // A day whose readings are all 0 gets an average of 0 instead of a division by zero.
        float average = (count == 0) ? 0f : (float) (sum / count);

        Lifetrack_infobean bean = new Lifetrack_infobean();
        bean.setGlucoseValue(GlucoseUtilities.floatToString(average, GlucoseUtilities.getUnitDecimal(getContext(), usersUnit)));
        bean.setGlucoseUnit(usersUnit);
        // The average covers a whole day, so its meal time is set to the number of the "none" meal
        // entry.
        bean.setGlucoseMealTime(String.valueOf(GlucoseUtilities.getMealNumber(getContext(), getContext().getString(R.string.text_glucose_meter_meal_none))));
        bean.setDate(sorted.get(0).getDate());
        bean.setTime(sorted.get(0).getTime());
        // その日の0時
        bean.setDateTimeStamp(String.valueOf(fixTimeValue(Long.valueOf(sorted.get(0).getDateTimeStamp()))));
        return bean;
    }

    @Override
    protected long fixTimeValue(long dateTimeStamp) {
        // 1日単位にまとめる
        Calendar calender = getCalendar();
        // The timestamp is truncated to midnight in getCalendar's calendar. For example, 14:35 on
        // a day becomes 00:00 on that same day.
        calender.setTimeInMillis(dateTimeStamp);
        calender.set(Calendar.HOUR_OF_DAY, 0);
        calender.clear(Calendar.MINUTE);
        calender.clear(Calendar.SECOND);
        calender.clear(Calendar.MILLISECOND);

        return calender.getTimeInMillis();
    }

    @Override
    protected void drawChart() {
        super.drawChart();

        ShinobiChart chart = getShinobiChart();
        if (!isAdded() || chart == null) {
            return;
        }
        if (mCurrentDate == null) {
            return;
        }

        // mCurrentDate is read as year-month-day.
        String[] sepDate = mCurrentDate.split("-");
        // mCurrentDate must have three numeric parts split by "-". Otherwise the X axis is left
        // unset.
        if (sepDate.length == 3) {
            // X-Axis
            int year = Integer.valueOf(sepDate[0]);
            int month = Integer.valueOf(sepDate[1]);
            int day = Integer.valueOf(sepDate[2]);

            // X-Axis: 月初から月末
            Calendar calendar = getCalender(year, month, day);
            // The default range spans the first to the last day of the current month. In a 30-day
            // month, for example, it runs from day 1 to day 30.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            Date startDate = calendar.getTime();
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date endDate = calendar.getTime();

            DateTimeAxis xAxis = getDateTimeAxis();
            xAxis.setDefaultRange(new DateRange(startDate, endDate));

            // 表示範囲は前月末日から
            Calendar calendarForDisplay = getCalender(year, month, 1);
            calendarForDisplay.add(Calendar.DAY_OF_MONTH, -1);
            xAxis.requestCurrentDisplayedRange(calendarForDisplay.getTime(), endDate);

            // Tick
            xAxis.setMajorTickFrequency(new DateFrequency(6, DateFrequency.Denomination.DAYS));
            xAxis.setMinorTickFrequency(new DateFrequency(2, DateFrequency.Denomination.DAYS));

            // Text format
            xAxis.setLabelFormat(new SimpleDateFormat("d", Locale.getDefault()));

            // setting
            chart.addXAxis(xAxis);
        }

        // ポイントデータの取得
        chartAddValues(chart);

        // Y-Axisスケール調整
        // Y軸の最高・最低値を取得
        double maxYVal = 0.0f;
        // Starting at 0 and 10000 means that any point replaces both. With no points, min stays
        // above max, and the next check turns that into 0 and 0.
        double minYVal = 10000.0f;
        for(Object item:chart.getSeries()){
            Series graphSeries = (Series) item;
            DataAdapter dataAdapter = (DataAdapter)graphSeries.getDataAdapter();

            for(int i=0; i < dataAdapter.size();i++){
                // Every series point must carry a Float Y value.
                Float y = (Float)dataAdapter.get(i).getY();
                if(maxYVal < y){
                    maxYVal = y;
                }
                if(minYVal > y){
                    minYVal = y;
                }
            }
        }

        // 点がない場合は 0..310 にする
        if (minYVal > maxYVal) {
            minYVal = maxYVal = 0.0;
        }

        double actMinY = 0.0f;
        double actMaxY = 310.0f;
        // Y軸計算
        if (maxYVal == minYVal) {
            // Equal extremes are padded by 0.75 of the value. For example, 100 and 100 give a
            // range of 25 to 175.
            double rangeVal = (maxYVal * 0.75 + maxYVal) - minYVal;
            actMaxY = Math.ceil(maxYVal + rangeVal);
            actMinY = Math.floor(minYVal - rangeVal);
        } else {
            // Otherwise the padding is 1.75 times the spread. For example, 80 to 120 gives 10 to
            // 190.
            double rangeVal = (maxYVal - minYVal) * 1.75;
            actMaxY = Math.ceil(maxYVal + rangeVal);
            actMinY = Math.floor(minYVal - rangeVal);
        }

        double boundaryValue = 0.0f;
        // The lower bound never goes below 0.
        actMinY = (actMinY < boundaryValue) ? boundaryValue : actMinY;

        // When every reading is 0 the padding is 0 too, so a fixed range of 0 to 310 is used.
        if (actMinY == boundaryValue && actMaxY == boundaryValue) {
            // the min/max both is 0.0f
            actMaxY = 310.0f;
            actMinY = boundaryValue;
        }

        // Y-Axis
        NumberAxis yAxis = getAxis();
        // The padded range from above becomes the Y axis default range before the chart is
        // redrawn.
        yAxis.setDefaultRange(new NumberRange(actMinY, actMaxY));
        chart.addYAxis(yAxis);

        // chart refresh
        chart.redrawChart();
    }
}
