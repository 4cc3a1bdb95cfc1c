/*
 * Shows a week of glucose readings, Sunday to Saturday, on a chart built in code. changeGraphDatas
 * converts the given readings to the user's glucose unit, files them by hour through
 * putCrosshairPositionMap, picks the reading to show and calls drawChart. drawChart then sets the
 * week's date axis from mCurrentDate, adds the points and fits the value axis around them. The
 * view id made in onCreateView is what onActivityCreated uses to find the chart, so onCreateView
 * must run first.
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
import java.util.Date;
import java.util.Locale;

import jp.co.midetix.andconnect.base.ADGlucoseMeterChartFragment;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.GlucoseUtilities;

/**
 * GlucoseMeter Weekly Fragment
 */
public class GlucoseMeterShinobiChartWeekly extends ADGlucoseMeterChartFragment {
    public static String FRAGMENT_TAG = "GlucoseMeterShinobiChartWeekly";
    private int layoutId = 0;

    public static GlucoseMeterShinobiChartWeekly newInstance() {
        GlucoseMeterShinobiChartWeekly f = new GlucoseMeterShinobiChartWeekly();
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

        // The view is built in code, so it gets a generated id; onActivityCreated finds the chart
        // by this id among the activity's views, which works only once this layout is attached.
        layoutId = View.generateViewId();
        chartView.setId(layoutId);

        layout.addView(chartView);

        return layout;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initShinobiChart((ChartView) getActivity().findViewById(layoutId));

        drawChart();
    }

    @Override
    public void changeGraphDatas(ArrayList<Lifetrack_infobean> newDatas, Lifetrack_infobean focusData) {
        cleanPointDatas();

        // initialize position map
        Lifetrack_infobean currentData = null;

        if (newDatas != null && !newDatas.isEmpty()) {

            // Sorted first so that the fallback below takes the last reading in date-time order.
            collectionSortDatatime(newDatas);

            if (focusData != null) {
                // indexOf goes by equals; a focus reading that is not in the list falls through to
                // the last reading.
                int index = newDatas.indexOf(focusData);
                if (index != -1) {
                    currentData = newDatas.get(index);
                }
            }

            if (currentData == null) {
                // If focusData is null, set last data.
                currentData = newDatas.get(newDatas.size() - 1);
            }

            for (Lifetrack_infobean data : newDatas) {

                // Truncated to the hour, so readings in the same hour share one key.
                String time  = String.valueOf(fixTimeValue(Long.valueOf(data.getDateTimeStamp())));
                // fix unit value
                String usersUnit = GlucoseUtilities.getUsersGlucoseUnit(getContext());
                String unit = data.getGlucoseUnit();
                String glucoseValue = data.getGlucoseValue();
                float glucoseFloatValue = GlucoseUtilities.fixUnitValue(getContext(), usersUnit, unit, glucoseValue);
                final String fixedValue = GlucoseUtilities.floatToString(glucoseFloatValue, GlucoseUtilities.getUnitDecimal(getContext(), usersUnit));
                // The beans in newDatas are rewritten in place with the converted value and the
                // user's unit, so the caller's list holds them afterwards.
                data.setGlucoseValue(fixedValue);
                data.setGlucoseUnit(usersUnit);
                putCrosshairPositionMap(time, data);
            }

            setDisplayData(currentData);

        } else {
            // With no readings both are cleared, which makes drawChart return before setting any
            // axis.
            mCurrentDate = null;
            mCurrentTime = null;

            setErrorCase();
        }

        drawChart();
    }


    @Override
    protected long fixTimeValue(long dateTimeStamp) {
        // 1時間単位にまとめる
        Calendar calender = getCalendar();
        // For example, 10:47:12.500 becomes 10:00:00.000 on the same day.
        calender.setTimeInMillis(dateTimeStamp);
        calender.clear(Calendar.MINUTE);
        calender.clear(Calendar.SECOND);
        calender.clear(Calendar.MILLISECOND);

        return calender.getTimeInMillis();
    }

    @Override
    protected void drawChart() {
        super.drawChart();

        ShinobiChart chart = getShinobiChart();
        // Nothing more is drawn when the fragment is detached, when the chart is not set up yet,
        // or when no reading is chosen.
        if (!isAdded() || chart == null) {
            return;
        }
        if (mCurrentDate == null) {
            return;
        }

        String[] sepDate = mCurrentDate.split("-");
        // mCurrentDate is read as year-month-day; with any other form no date axis is added here,
        // but the points and the value axis are still set.
        if (sepDate.length == 3) {
            // X-Axis
            int year = Integer.valueOf(sepDate[0]);
            int month = Integer.valueOf(sepDate[1]);
            int day = Integer.valueOf(sepDate[2]);

            // X-Axis: 日曜日から1週間
            Calendar calendar = getCalender(year, month, day);
            // Steps back to Sunday: on a Wednesday (DAY_OF_WEEK 4) this adds 1 - 4 = -3 days.
            // Adding one week and taking off a millisecond then ends the range just before the
            // next Sunday.
            calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
            Date startDate = calendar.getTime();
            calendar.add(Calendar.WEEK_OF_MONTH, 1);
            calendar.add(Calendar.MILLISECOND, -1);
            Date endDate = calendar.getTime();

            DateTimeAxis xAxis = getDateTimeAxis();
            xAxis.setDefaultRange(new DateRange(startDate, endDate));

            // 表示範囲は前日の土曜日から
            Calendar calendarForDisplay = getCalender(year, month, day);
            // One extra day back: the shown range starts on the Saturday before and, after one
            // week plus one day minus a millisecond, ends where the default range ends.
            calendarForDisplay.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendarForDisplay.get(Calendar.DAY_OF_WEEK) - 1);
            Date minDate = calendarForDisplay.getTime();
            calendarForDisplay.add(Calendar.WEEK_OF_MONTH, 1);
            calendarForDisplay.add(Calendar.DAY_OF_MONTH, 1);
            calendarForDisplay.add(Calendar.MILLISECOND, -1);
            xAxis.requestCurrentDisplayedRange(minDate, calendarForDisplay.getTime());

            // Tick
            xAxis.setMajorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.DAYS));

            // Text format
            xAxis.setLabelFormat(new SimpleDateFormat("E", Locale.getDefault()));

            // setting
            chart.addXAxis(xAxis);
        }

        // ポイントデータの取得
        chartAddValues(chart);

        // Y-Axisスケール調整
        // Y軸の最高・最低値を取得
        double maxYVal = 0.0f;
        double minYVal = 10000.0f;
        // Each point's Y is cast to Float, so the series must hold Float values; min starts at
        // 10000 and max at 0, so with no points min stays above max.
        for(Object item:chart.getSeries()){
            Series graphSeries = (Series) item;
            DataAdapter dataAdapter = (DataAdapter)graphSeries.getDataAdapter();

            for(int i=0; i < dataAdapter.size();i++){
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
            // A single level v gives rangeVal 0.75v, so 100 yields the span 25 to 175.
            double rangeVal = (maxYVal * 0.75 + maxYVal) - minYVal;
            actMaxY = Math.ceil(maxYVal + rangeVal);
            actMinY = Math.floor(minYVal - rangeVal);
        } else {
            // Pads by 1.75 times the spread on each side: 80 to 120 gives 70 and the span 10 to
            // 190.
            double rangeVal = (maxYVal - minYVal) * 1.75;
            actMaxY = Math.ceil(maxYVal + rangeVal);
            actMinY = Math.floor(minYVal - rangeVal);
        }

        double boundaryValue = 0.0f;
        // Negative lower bounds are lifted to 0; for example, 50 to 150 pads to -125 to 325 and
        // becomes 0 to 325.
        actMinY = (actMinY < boundaryValue) ? boundaryValue : actMinY;

        // Reached when there are no points or every point is 0, since both give rangeVal 0.
        if (actMinY == boundaryValue && actMaxY == boundaryValue) {
            // the min/max both is 0.0f
            actMaxY = 310.0f;
            actMinY = boundaryValue;
        }

        // Y-Axis
        NumberAxis yAxis = getAxis();
        yAxis.setDefaultRange(new NumberRange(actMinY, actMaxY));
        chart.addYAxis(yAxis);

        // chart refresh
        chart.redrawChart();
    }
}
