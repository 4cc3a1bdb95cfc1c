/*
 * Draws a one-month weight chart in which each day shows the average of that day's readings.
 * changeGraphDatas groups the incoming beans by the day part of their "year-month-day" date and
 * builds one averaged bean per group with calculationAverage. It stores each averaged bean in the
 * inherited crosshair map under that day's timestamp and picks the bean to display. It then calls
 * drawChart, which builds a month-wide date axis from mCurrentDate, adds the points and sizes the
 * weight axis around their minimum and maximum. The chart must be initialised in onActivityCreated
 * before drawChart can find a chart to draw on.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.midetix.andconnect.base.ADWeightChartFragment;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

public class WeightScaleShinobiChartMonthly extends ADWeightChartFragment {

    public static String FRAGMENT_TAG = "WeightScaleShinobiChartMonthly";

    public static WeightScaleShinobiChartMonthly newInstance() {
        WeightScaleShinobiChartMonthly fragment = new WeightScaleShinobiChartMonthly();

        return fragment;
    }

    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.weight_scale_shinobi_monthly, container, false);


        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view exists only after onCreateView has inflated the layout, and initShinobiChart
        // must run before drawChart, which returns early while getShinobiChart gives null.
        ChartView chartView = (ChartView) getView().findViewById(R.id.monthly_chart);

        initShinobiChart(chartView);
        drawChart();
    }

    @Override
    public void changeGraphDatas(ArrayList<Lifetrack_infobean> weightScaleInfoList, Lifetrack_infobean currentInfoBean) {

        // Clears the previous points so that a reload does not mix new averages with old ones.
        cleanPointDatas();

        if(weightScaleInfoList != null && !weightScaleInfoList.isEmpty() ){

            // The key is only the day-of-month text, such as "07", taken from the third part of
            // the date.
            HashMap<String,ArrayList<Lifetrack_infobean>> dateMap = new HashMap<String,ArrayList<Lifetrack_infobean>>();

            for (Lifetrack_infobean weightScaleInfoBean : weightScaleInfoList) {

                String date = weightScaleInfoBean.getDate();
                String[] dateArry = date.split("-");

                // A date that does not split into exactly three parts is left out of every group
                // and never drawn.
                if (dateArry.length == 3) {

                    String day = dateArry[2];

                    ArrayList<Lifetrack_infobean> dayList = dateMap.get(day);

                    if (dayList == null) {
                        dayList = new ArrayList<Lifetrack_infobean>();
                        dateMap.put(day, dayList);
                    }

                    dayList.add(weightScaleInfoBean);

                }
            }

            // Only the first day group found to contain currentInfoBean sets the display data, and
            // it shows that day's average rather than the single reading.
            boolean isCurrentDatePutCrosshairPosition = false;
            {

                Set<String> dateKeySet = dateMap.keySet();

                for (String key : dateKeySet) {

                    ArrayList<Lifetrack_infobean> dayList = dateMap.get(key);

                    if (dayList != null && !dayList.isEmpty()) {

                        String date = dayList.get(0).getDate();
                        String[] dateArry = date.split("-");

                        int year = Integer.valueOf(dateArry[0]);
                        int month = Integer.valueOf(dateArry[1]);
                        int day = Integer.valueOf(dateArry[2]);

                        // All readings of a day share this one timestamp, which becomes the x
                        // position and the crosshair map key.
                        Calendar calendar = getCalender(year, month, day);
                        String newTimeStamp = String.valueOf(calendar.getTimeInMillis());

                        Lifetrack_infobean bean = calculationAverage(newTimeStamp, dayList);

                        if (currentInfoBean != null && !isCurrentDatePutCrosshairPosition) {

                            // indexOf matches with equals, so currentInfoBean must equal one of
                            // the list's beans for its day to be chosen.
                            int index = dayList.indexOf(currentInfoBean);

                            if (index != -1) {
                                isCurrentDatePutCrosshairPosition = true;
                                setDisplayData(bean);
                            }
                        }

                        putCrosshairPositionMap(newTimeStamp, bean);


                    }
                }
            }

            // When no day contains currentInfoBean, the display falls back to the last bean stored
            // under the last key in the map's key set iteration order.
            if(!isCurrentDatePutCrosshairPosition && !mCrosshairPositionMap.isEmpty() ) {

                Set<String> timeStampKeySet = mCrosshairPositionMap.keySet();
                ArrayList<String> timeStampKeyList = new ArrayList<String>(timeStampKeySet);

                String lastKey = timeStampKeyList.get(timeStampKeyList.size() - 1);

                List<Lifetrack_infobean> lastInfoBeanList = mCrosshairPositionMap.get(lastKey);

                Lifetrack_infobean lastInfoBean = lastInfoBeanList.get(lastInfoBeanList.size()-1);

                setDisplayData(lastInfoBean);
            }

            drawChart();

        }else{

            // With mCurrentDate null, drawChart stops before building any axis.
            mCurrentDate = null;
            mCurrentTime = null;

            setErrorCase();
            drawChart();
        }
    }

    /**
     * Builds a new bean holding the one-decimal mean of the day's non-zero weights, the weight
     * unit from preferences and the given timestamp.
     */
    private Lifetrack_infobean calculationAverage(String newTimeStamp,ArrayList<Lifetrack_infobean> dayList){


        // Sorts dayList in place, so the date and time copied from its first element depend on
        // this order.
        MeasuDataManager.sortDate(dayList, true);

        int count = 0;
        double sum = 0.0;

        for (Lifetrack_infobean item : dayList) {
            // Fix unlike data
            Lifetrack_infobean infoBean = fixWeightScaleValue(item);

            // A comma decimal separator is changed to a dot first, so "60,5" parses as 60.5.
            double value = Double.parseDouble(infoBean.getWeight().replace(",", "."));

            // Zero weights are skipped and not counted, so they do not pull the average down.
            if (value == 0.0) {
                continue;
            }

            sum = sum + value;
            count = count + 1;
        }

        // If every weight is zero, count stays 0 and the result is "0.0". The guard also prevents
        // a division by zero.
        if (count > 0) {
            sum = (sum / count);
        }

        // calculation Average Date
        String valueString = String.format("%.1f", sum);
        // For example, 60.0 and 61.5 give 121.5 / 2 = 60.75, which the format turns into "60.8".
        Lifetrack_infobean newTempInfoBean = new Lifetrack_infobean();
        newTempInfoBean.setWeight(valueString);

        String weightUnitString = ADSharedPreferences.getString("Weight_scale_unit", ADSharedPreferences.DEFAULT_VALUE_WEIGHAT_SCALE);
        newTempInfoBean.setWeightUnit(weightUnitString);

        newTempInfoBean.setDateTimeStamp(newTimeStamp);

        if (!dayList.isEmpty()) {
            newTempInfoBean.setDate(dayList.get(0).getDate());
            newTempInfoBean.setTime(dayList.get(0).getTime());
        }

        return newTempInfoBean;

    }

    @Override
    protected long fixTimeValue(long timestamp){

        // Moves the timestamp to midnight, so every reading of a day maps to the same point on the
        // daily axis.
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        return calendar.getTimeInMillis();
    }



    @Override
    protected void drawChart() {
        // The superclass runs first, and the guards below then decide whether this class draws
        // anything.
        super.drawChart();

        ShinobiChart shinobiChart = getShinobiChart();

        if (!isAdded()) {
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

                    Calendar calendarMin = getCalender(year, month, day);
                    // The default range runs from the first to the last day of the current month,
                    // for example day 1 to day 29 for February of a leap year.
                    calendarMin.set(Calendar.DAY_OF_MONTH, calendarMin.getActualMinimum(Calendar.DAY_OF_MONTH));
                    Date defaultMinTime = calendarMin.getTime();

                    Calendar calendarMax = getCalender(year, month, day);
                    calendarMax.set(Calendar.DAY_OF_MONTH, calendarMax.getActualMaximum(Calendar.DAY_OF_MONTH));
                    Date defaultMaxTime = calendarMax.getTime();

                    dateTimeAxis = getDateTimeAxis();
                    dateTimeAxis.setDefaultRange(new DateRange(defaultMinTime, defaultMaxTime));
                }


                //set displayed range
                {
                    Calendar calendarMin = getCalender(year, month, day);
                    calendarMin.set(Calendar.DAY_OF_MONTH, calendarMin.getActualMinimum(Calendar.DAY_OF_MONTH));
                    // Starting one day before the first of the month keeps points on day 1 away
                    // from the left edge.
                    calendarMin.add(Calendar.DAY_OF_MONTH, -1);
                    Date minTime = calendarMin.getTime();

                    Calendar calendarMax = getCalender(year, month, day);
                    calendarMax.set(Calendar.DAY_OF_MONTH, calendarMax.getActualMaximum(Calendar.DAY_OF_MONTH));
                    Date maxTime = calendarMax.getTime();

                    dateTimeAxis.requestCurrentDisplayedRange(minTime, maxTime);
                }

                // Major ticks fall every 6 days and minor ticks every 2, and labels show only the
                // day number.
                dateTimeAxis.setMajorTickFrequency(new DateFrequency(6, DateFrequency.Denomination.DAYS));
                dateTimeAxis.setMinorTickFrequency(new DateFrequency(2, DateFrequency.Denomination.DAYS));
                dateTimeAxis.setLabelFormat(new SimpleDateFormat("d", Locale.getDefault()));

                // Add XAxis to chart
                shinobiChart.addXAxis(dateTimeAxis);
            }


            {
                // Adds the points only when the date axis was built, but the weight axis below is
                // computed either way.
                chartAddValues(shinobiChart);
            }

        }

        // The bounds start at 0 and 310 and are narrowed or widened by the y values found in every
        // series.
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

            // For a single value v, the margin is 0.75v. For example, v = 60 gives a range of
            // floor(15) to ceil(105), that is 15 to 105.
            if (maxValue == minValue) {
                deffenceMaxMin = maxValue * otheranceValue - minValue;
                maxRange = maxValue + deffenceMaxMin;
                maxRange = Math.ceil(maxRange);

                minRange = minValue - deffenceMaxMin;
                minRange = Math.floor(minRange);

            } else {
                // The margin is 1.75 times the spread. For example, 60 to 62 gives a margin of
                // 3.5, so the range is floor(56.5) = 56 to ceil(65.5) = 66.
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

            // All values at 0 leave an empty 0-to-0 range, so the axis falls back to 0 to 310.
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
