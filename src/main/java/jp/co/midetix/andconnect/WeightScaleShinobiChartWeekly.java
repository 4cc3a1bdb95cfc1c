/*
 * Draws a one-week weight chart with one point for each reading, placed on the hour in which it
 * was taken. changeGraphDatas sorts the readings and chooses which one to display. It truncates
 * each timestamp to the hour with fixTimeValue and stores the corrected bean in the inherited
 * crosshair map under that hour. drawChart then builds a Sunday-to-Saturday date axis from
 * mCurrentDate, adds the points and sizes the weight axis from the smallest and largest values.
 * The chart must be initialised in onActivityCreated before drawChart has a chart to draw on.
 */
package jp.co.midetix.andconnect;

import android.os.Bundle;
import android.util.Log;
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

public class WeightScaleShinobiChartWeekly extends ADWeightChartFragment {

    public static String FRAGMENT_TAG = "WeightScaleShinobiChartWeekly";

    public static WeightScaleShinobiChartWeekly newInstance() {
        WeightScaleShinobiChartWeekly fragment = new WeightScaleShinobiChartWeekly();

        return fragment;
    }

    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.weight_scale_shinobi_weekly, container, false);

        return fragmentView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initShinobiChart needs the inflated view and must run before drawChart, which returns
        // early without a chart.
        ChartView chartView = (ChartView) getView().findViewById(R.id.weekly_chart);

        initShinobiChart(chartView);
        drawChart();
    }

    @Override
    public void changeGraphDatas(ArrayList<Lifetrack_infobean> weightScaleInfoList, Lifetrack_infobean currentInfoBean) {

        // Removes the previous points before the new list is stored.
        cleanPointDatas();

        if(weightScaleInfoList != null && !weightScaleInfoList.isEmpty() ){

            // The list is sorted in place, so the fallback at the end of the list depends on this
            // order.
            collectionSortDatatime(weightScaleInfoList);

            Lifetrack_infobean displayInfoBean = null;

            if (currentInfoBean != null) {
                // indexOf matches with equals, and a currentInfoBean that is absent from the list
                // is ignored.
                int currentBeanIndex = weightScaleInfoList.indexOf(currentInfoBean);
                if (currentBeanIndex != -1)
                    displayInfoBean = weightScaleInfoList.get(currentBeanIndex);
            }

            if (displayInfoBean == null) {
                displayInfoBean = weightScaleInfoList.get(weightScaleInfoList.size() - 1);
            }

            for (Lifetrack_infobean weightScaleInfoBean : weightScaleInfoList) {

                String timeStampString = weightScaleInfoBean.getDateTimeStamp();
                // The timestamp text must be a whole number of milliseconds, or Long.valueOf
                // throws.
                long timeStamp = Long.valueOf(timeStampString);

                // Readings in the same hour get the same key, so they share one crosshair
                // position.
                timeStamp = fixTimeValue(timeStamp);

                timeStampString = String.valueOf(timeStamp);

                weightScaleInfoBean = fixWeightScaleValue(weightScaleInfoBean);

                putCrosshairPositionMap(timeStampString, weightScaleInfoBean);
            }

            // The display bean is the one taken from the list before the weight fix was applied in
            // the loop.
            setDisplayData(displayInfoBean);

            drawChart();

        }else{

            // A null mCurrentDate makes drawChart return before it builds any axis.
            mCurrentDate = null;
            mCurrentTime = null;

            setErrorCase();
            drawChart();
        }

    }

    @Override
    protected long fixTimeValue(long timestamp){

        // Keeps the hour but drops minutes, seconds and milliseconds, so 08:47:12 becomes
        // 08:00:00.
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(timestamp);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        return calendar.getTimeInMillis();
    }

    @Override
    protected void drawChart() {
        super.drawChart();

        Log.d("Sim", "entered the drawChart for weight");

        ShinobiChart shinobiChart = getShinobiChart();

        if (!isAdded()) {
            Log.d("Sim", "this is return from isAdded weight");
            return;
        }

        if ( shinobiChart == null) {
            return;
        }

        if(mCurrentDate == null){
            return;
        }


        //Create XAxis
        {

            String[] dateArryString = mCurrentDate.split("-");

            if (dateArryString.length == 3) {
                int year = Integer.valueOf(dateArryString[0]);
                int month = Integer.valueOf(dateArryString[1]);
                int day = Integer.valueOf(dateArryString[2]);

                DateTimeAxis dateTimeAxis;

                //set default range
                {

                    Calendar currentCalendarMin = getCalender(year, month, day);
                    // Calendar.SUNDAY is 1, so a Wednesday (DAY_OF_WEEK 4) moves back 3 days to
                    // the Sunday that starts its week.
                    int dayOfWeek = currentCalendarMin.get(Calendar.DAY_OF_WEEK);
                    currentCalendarMin.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - dayOfWeek);
                    Date defaultMinTime = currentCalendarMin.getTime();


                    // One week later, minus one millisecond, ends the default range just before
                    // the next Sunday.
                    currentCalendarMin.add(Calendar.WEEK_OF_MONTH, 1);
                    currentCalendarMin.add(Calendar.MILLISECOND, -1);
                    Date defaultMaxTime = currentCalendarMin.getTime();

                    dateTimeAxis = getDateTimeAxis();
                    dateTimeAxis.setDefaultRange(new DateRange(defaultMinTime, defaultMaxTime));
                }


                //set displayed range
                {
                    Calendar currentCalendarMin = getCalender(year, month, day);
                    int dayOfWeek = currentCalendarMin.get(Calendar.DAY_OF_WEEK);
                    // The shown range starts one day earlier, on the Saturday before, and ends
                    // with the default range, on Saturday night.
                    currentCalendarMin.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - dayOfWeek - 1);
                    Date minTime = currentCalendarMin.getTime();


                    currentCalendarMin.add(Calendar.WEEK_OF_MONTH, 1);
                    currentCalendarMin.add(Calendar.DAY_OF_MONTH, 1);
                    currentCalendarMin.add(Calendar.MILLISECOND, -1);
                    Date maxTime = currentCalendarMin.getTime();

                    dateTimeAxis.requestCurrentDisplayedRange(minTime, maxTime);
                }

                // Each day gets a major tick, labelled with its short weekday name in the default
                // locale.
                dateTimeAxis.setMajorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.DAYS));
                dateTimeAxis.setLabelFormat(new SimpleDateFormat("E", Locale.getDefault()));

                // Add XAxis to chart
                shinobiChart.addXAxis(dateTimeAxis);
            }


            //addValues
            {
                // Adds the points only when the date axis was built, but the weight axis below is
                // computed in any case.
                chartAddValues(shinobiChart);
            }

        }

        // The bounds start at 0 and 310, and the y values of every series narrow or widen them.
        double maxValue = 0;
        double minValue = 310;

        {

            for (Series series : shinobiChart.getSeries()) {

                DataAdapter dataAdapter = series.getDataAdapter();
                for (int i = 0; i < dataAdapter.size(); i++) {
                    // Each y value is expected to be a Float.
                    Float y = (Float) dataAdapter.get(i).getY();
                    if (maxValue < y) {
                        maxValue = y;
                    }

                    if (minValue > y) {
                        minValue = y;
                    }
                }
            }

            double maxRange;
            double minRange;
            double deffenceMaxMin;
            double otheranceValue = 1.75;

            // For a single value v, the margin is 0.75v. For example, v = 80 gives a range of
            // floor(20) to ceil(140), that is 20 to 140.
            if (maxValue == minValue) {
                deffenceMaxMin = maxValue * otheranceValue - minValue;
                maxRange = maxValue + deffenceMaxMin;
                maxRange = Math.ceil(maxRange);

                minRange = minValue - deffenceMaxMin;
                minRange = Math.floor(minRange);

            } else {
                // The margin is 1.75 times the spread. For example, 70 to 72 gives a margin of
                // 3.5, so the range is 66 to 76.
                deffenceMaxMin = (maxValue - minValue) * otheranceValue;
                maxRange = maxValue + deffenceMaxMin;
                maxRange = Math.ceil(maxRange);

                minRange = minValue - deffenceMaxMin;
                minRange = Math.floor(minRange);
            }

            // The weight axis never starts below 0.
            if (minRange < 0) {
                minRange = 0;
            }

            // All values at 0 leave a 0-to-0 range, so the axis falls back to 0 to 310.
            if(minRange == 0.0 && maxRange == 0.0){

                maxRange = 310;
                minRange = 0;
            }

            NumberAxis numberAxis = getAxis();
            numberAxis.setDefaultRange(new NumberRange(minRange, maxRange));

            // Add YAxis to shinobichart
            shinobiChart.addYAxis(numberAxis);

            // Both axes are added, so the chart is redrawn with the new ranges.
            shinobiChart.redrawChart();

        }
    }

}
