/*
 * Shows one day of weight-scale readings on a Shinobi chart. changeGraphDatas sorts the incoming
 * readings, snaps each timestamp to its quarter hour, records the points for the crosshair and
 * picks the reading to display, then calls drawChart. drawChart builds an X axis over the current
 * date, adds the values, and fits the Y axis range to the data with padding. The shared
 * mCurrentDate decides whether drawChart goes past its early checks.
 */
package jp.co.midetix.andconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import jp.co.midetix.andconnect.base.ADWeightChartFragment;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

public class WeightScaleShinobiChartDaily extends ADWeightChartFragment {

    public static String FRAGMENT_TAG = "WeightScaleShinobiChartDaily";

    public static WeightScaleShinobiChartDaily newInstance(){
        return new WeightScaleShinobiChartDaily();
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.weight_scale_shinobi_daily, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The chart must be set up before drawChart runs, because drawChart returns early when
        // getShinobiChart gives null.
        ChartView chartView = (ChartView)getView().findViewById(R.id.daily_chart);
        initShinobiChart(chartView);
        drawChart();
    }

    @Override
    public void changeGraphDatas(ArrayList<Lifetrack_infobean> datas, Lifetrack_infobean tag) {
        // Old points are cleared first, so readings from an earlier call do not stay on the chart.
        cleanPointDatas();
        if((datas != null) && (!datas.isEmpty())) {
            collectionSortDatatime(datas);
            Lifetrack_infobean disPlayData = null;
            // indexOf matches by equals. If the tag is null or absent, the latest reading, which
            // is last after sorting, is shown instead.
            if(tag != null){
                int index = datas.indexOf(tag);
                if(index != -1){
                    disPlayData = datas.get(index);
                }
            }
            if(disPlayData == null){
                int index = datas.size()-1;
                disPlayData = datas.get(index);
            }
            for (Lifetrack_infobean data : datas) {
                // Each timestamp is snapped by fixTimeValue and then used as a string key for its
                // crosshair point.
                long time = fixTimeValue(Long.valueOf(data.getDateTimeStamp()));
                putCrosshairPositionMap(String.valueOf(time),fixWeightScaleValue(data));
            }
            setDisplayData(disPlayData);
        } else {
            // With no readings, the current date is cleared, so drawChart returns before it adds
            // any axes.
            mCurrentDate = null;
            mCurrentTime = null;
            setErrorCase();
        }
        drawChart();
    }

    @Override
    protected long fixTimeValue(long value) {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(value);
        int min = calendar.get(Calendar.MINUTE);
        // Rounds down to the start of the quarter hour, so 10:37:22.500 becomes 10:30:00.000.
        if(min < 15){
            min = 0;
        } else if (min < 30){
            min = 15;
        } else if (min < 45){
            min = 30;
        }else {
            min = 45;
        }
        calendar.set(Calendar.MINUTE,min);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar.getTimeInMillis();
    }

    @Override
    protected void drawChart() {
        super.drawChart();
        ShinobiChart shinobiChart = getShinobiChart();
        // Nothing is drawn while the fragment is detached, the chart is not set up, or no date is
        // selected.
        if(!isAdded()){
            return;
        }
        if (shinobiChart == null) {
            return;
        }
        if(mCurrentDate == null){
            return;
        }
        // mCurrentDate is expected as year-month-day. Any other shape skips the X axis setup, but
        // values and the Y axis are still added.
        String[] date = mCurrentDate.split("-");
        if (date.length == 3) {
            int Y = Integer.valueOf(date[0]);
            int M = Integer.valueOf(date[1]);
            int D = Integer.valueOf(date[2]);
            Calendar calendar1 = getCalender(Y, M, D);
            Date startDate = calendar1.getTime();
            // The end is one millisecond before the same time on the next day, so the default
            // range covers exactly one day.
            calendar1.add(Calendar.DATE, 1);
            calendar1.add(Calendar.MILLISECOND, -1);
            Date endDate = calendar1.getTime();
            DateTimeAxis dateTimeAxis = getDateTimeAxis();
            dateTimeAxis.setDefaultRange(new DateRange(startDate, endDate));
            Calendar calendar2 = getCalender(Y, M, D);
            // The displayed range starts ten minutes before the default range. Major ticks fall
            // every five hours and are labelled with the hour.
            calendar2.add(Calendar.MINUTE,-10);
            startDate = calendar2.getTime();
            dateTimeAxis.requestCurrentDisplayedRange(startDate,endDate);
            dateTimeAxis.setMajorTickFrequency(new DateFrequency(5, DateFrequency.Denomination.HOURS));
            SimpleDateFormat dateFormat = new SimpleDateFormat("H", Locale.getDefault());
            dateTimeAxis.setLabelFormat(dateFormat);
            shinobiChart.addXAxis(dateTimeAxis);
        }
        chartAddValues(shinobiChart);
        // min starts at 310 and max at 0, so the first Y value replaces both. Every Y value is
        // cast to Float.
        double min = 310;
        double max = 0;
        for (Series series : shinobiChart.getSeries()) {
            DataAdapter dataAdapter = series.getDataAdapter();
            for (int i = 0; i < dataAdapter.size(); i++) {
                Float f = (Float) dataAdapter.get(i).getY();
                if (max < f) {
                    max = f;
                }
                if (min > f) {
                    min = f;
                }
            }
        }
        // Pad the Y range around the data
        if(min == max){
            // With a single distinct value, the margin is 0.75 times that value: 60 gives a margin
            // of 45 and a range of 15 to 105.
            double margin = max * 1.75 - min;
            max = Math.ceil(max + margin);
            min = Math.floor(min - margin);
        } else {
            // Here the margin is 1.75 times the spread: 60 and 62 give 3.5, which rounds out to a
            // range of 56 to 66.
            double margin = (max - min) * 1.75;
            max = Math.ceil(max + margin);
            min = Math.floor(min - margin);
        }
        // A negative lower bound is clamped to zero.
        if(min < 0){
            min = 0;
        }
        // All-zero data leaves both bounds at 0, so a fixed range of 0 to 310 is used instead.
        if((min == 0) && (max == 0)){
            min = 0;
            max = 310;
        }
        NumberAxis numberAxis = getAxis();
        numberAxis.setDefaultRange(new NumberRange(min, max));
        shinobiChart.addYAxis(numberAxis);
        shinobiChart.redrawChart();
    }

}
