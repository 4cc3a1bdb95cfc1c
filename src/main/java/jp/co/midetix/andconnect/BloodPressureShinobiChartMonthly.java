/*
 * Plots one month of blood-pressure readings, one averaged point per day. changeGraphDatas groups
 * the measurements by the day part of their "-"-separated date and averages each group with
 * calculationAverage. Each average is stored in the crosshair map under a day timestamp, and one
 * bean is picked as the displayed data. drawChart then uses mCurrentDate to set the x-axis to that
 * month and fixes the y-axis at 0–310. onActivityCreated must set up the chart before the first
 * draw; until a current date exists, drawChart stops after the base-class drawing.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.midetix.andconnect.base.ADBloodPresureChartFragment;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.AndMedicalLogic;

public class BloodPressureShinobiChartMonthly extends ADBloodPresureChartFragment {
    public static String FRAGMENT_TAG = "BloodPressureShinobiChartMonthly";

    public static BloodPressureShinobiChartMonthly newInstance() {
        return new BloodPressureShinobiChartMonthly();
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout inflated here must contain the yearly_Chart view that onActivityCreated looks
        // up, so the two must be changed together.
        View v = inflater.inflate(R.layout.blood_pressure_chart_yearly, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is the view returned by onCreateView, and the chart is initialised before
        // drawChart runs.
        ChartView chartView = (ChartView) getView().findViewById(R.id.yearly_Chart);
        initShinobiChart(chartView);
        drawChart();
    }

    @Override
    public void changeGraphDatas(ArrayList<Lifetrack_infobean> list, Lifetrack_infobean infobean) {
        cleanPointDatas();
        boolean hasSelectedInfobean = false;
        if (list == null || list.isEmpty()) {
            // Clearing the current date and time makes drawChart return before adding axes or
            // values.
            mCurrentDate = null;
            mCurrentTime = null;
            setErrorCase();
        } else {
            // Group the measurements by day of month; one averaged point is plotted per day
            HashMap<String, ArrayList<Lifetrack_infobean>> dayMap = new HashMap<>();
            for (Lifetrack_infobean bean : list) {
                String[] split = bean.getDate().split("-");

                // A date that does not split into exactly three parts is left out of every group,
                // so it is never plotted.
                if (split.length != 3) {
                    continue;
                }

                // Only the third part of the date is used as the key, so a date ending in "-07" is
                // grouped under "07".
                String key = split[2];
                ArrayList<Lifetrack_infobean> beans = dayMap.get(key);

                if (beans == null) {
                    beans = new ArrayList<>();
                    dayMap.put(key, beans);
                }

                beans.add(bean);
            }

            Set<String> keys = dayMap.keySet();
            for (String key2 : keys) {
                ArrayList<Lifetrack_infobean> beans = dayMap.get(key2);

                if (beans == null || beans.isEmpty()) {
                    continue;
                }

                // The year, month and day come from the group's first bean, and Integer.valueOf
                // throws NumberFormatException on a part that is not a number.
                String[] split = beans.get(0).getDate().split("-");
                String yearStr = split[0];
                String monthStr = split[1];
                String dateStr = split[2];

                int year = Integer.valueOf(yearStr);
                int month = Integer.valueOf(monthStr);
                int day = Integer.valueOf(dateStr);

                Calendar calender = getCalender(year, month, day);

                // This millisecond value is both the averaged bean's timestamp and its key in the
                // crosshair map.
                String dateKey = String.valueOf(calender.getTimeInMillis());

                Lifetrack_infobean averageBean = calculationAverage(dateKey, beans);
                if (averageBean == null) {
                    continue;
                }

                // The first group that contains the passed bean, compared with equals, supplies
                // the displayed average, and later matches are ignored.
                if (infobean != null && !hasSelectedInfobean) {
                    int index = beans.indexOf(infobean);

                    if (index != -1) {
                        setDisplayData(averageBean);
                        hasSelectedInfobean = true;
                    }
                }

                putCrosshairPositionMap(dateKey, averageBean);

            }

            // With no match, the display falls back to the last bean in the list stored under
            // whichever key the map's key set returns last.
            if (!hasSelectedInfobean && !mCrosshairPositionMap.isEmpty()) {
                Set<String> dateStampSet = mCrosshairPositionMap.keySet();
                ArrayList<String> keyList = new ArrayList<>(dateStampSet);
                int endIndex = keyList.size() - 1;
                String dateKey = keyList.get(endIndex);
                List<Lifetrack_infobean> beanList = mCrosshairPositionMap.get(dateKey);
                int beanEndIndex = beanList.size() - 1;
                Lifetrack_infobean infobean2 = beanList.get(beanEndIndex);
                setDisplayData(infobean2);
            }
        }
        drawChart();
    }

    /**
     * Sorts the group, sums the readings that pass both blood-pressure checks and divides each sum
     * by their count. It returns a new bean holding the rounded averages, the given timestamp, and
     * the date and time of the first bean after sorting. It never returns null; when no reading
     * passes the checks, all three averages are "0".
     */
    private Lifetrack_infobean calculationAverage(String dateStamp, ArrayList<Lifetrack_infobean> beans) {
        MeasuDataManager.sortDate(beans, true);

        double systolicAvg = 0;
        double diastolicAvg = 0;
        double pulseAvg = 0;
        double beanCount = 0;

        for (Lifetrack_infobean bean : beans) {
            // A systolic or diastolic value that is null or not a number makes Double.valueOf
            // throw, which ends the whole change.
            double systolic = Double.valueOf(bean.getSystolic());
            double diastolic = Double.valueOf(bean.getDiastolic());
            // A manual entry may leave the pulse empty; it then counts as 0 and fails the pulse check.
            double pulse = bean.getPulse() == null || bean.getPulse().isEmpty() ? 0 : Double.valueOf(bean.getPulse());

            // The readings are passed to the checks as double strings, so a systolic of 120 is
            // checked as "120.0".
            if (AndMedicalLogic.checkBPError(String.valueOf(systolic), String.valueOf(diastolic), String.valueOf(pulse))
                    || AndMedicalLogic.checkBPPulseError(String.valueOf(pulse))) {
                continue;
            }

            systolicAvg += systolic;
            diastolicAvg += diastolic;
            pulseAvg += pulse;
            beanCount++;
        }

        // If every bean was skipped, beanCount is 0 and each 0/0 gives NaN, which the block below
        // turns into zeros.
        systolicAvg = systolicAvg / beanCount;
        diastolicAvg = diastolicAvg / beanCount;
        pulseAvg = pulseAvg / beanCount;

        Lifetrack_infobean averageBean = new Lifetrack_infobean();

        if (Double.isNaN(systolicAvg) || Double.isNaN(diastolicAvg) || Double.isNaN(pulseAvg)) {
            systolicAvg = 0;
            diastolicAvg = 0;
            pulseAvg = 0;
        }

        // "%.0f" rounds half up, so systolic readings of 120 and 131 average to 125.5 and are
        // stored as "126".
        averageBean.setSystolic(String.format("%.0f", systolicAvg));
        averageBean.setDiastolic(String.format("%.0f", diastolicAvg));
        averageBean.setPulse(String.format("%.0f", pulseAvg));
        averageBean.setDateTimeStamp(dateStamp);

        if (!beans.isEmpty()) {
            averageBean.setDate(beans.get(0).getDate());
            averageBean.setTime(beans.get(0).getTime());
        }

        return averageBean;
    }

    @Override
    protected long fixTimeValue(long dateTimestamp) {
        // Truncates a timestamp to midnight of its day, so 14:35:20.500 becomes 00:00:00.000 on
        // the same day.
        Calendar instance = getCalendar();
        instance.setTimeInMillis(dateTimestamp);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.clear(Calendar.MINUTE);
        instance.clear(Calendar.SECOND);
        instance.clear(Calendar.MILLISECOND);
        return instance.getTimeInMillis();
    }

    protected void drawChart() {
        // The base drawing runs before the guards below, so it still happens when the fragment is
        // detached, the chart is missing or there is no current date.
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

        // If the current date does not have three parts, no x-axis is added, but the y-axis and
        // the values still are.
        if (dates.length == 3) {
            String selectedYear = dates[0];
            String selectedMonth = dates[1];
            String selectedDay = dates[2];

            int year = Integer.valueOf(selectedYear);
            int month = Integer.valueOf(selectedMonth);
            int day = Integer.valueOf(selectedDay);

            Calendar calender = getCalender(year, month, day);
            // The default range runs from the first to the last day of the selected month, for
            // example day 1 to day 30 in a 30-day month.
            calender.set(Calendar.DAY_OF_MONTH, calender.getActualMinimum(Calendar.DAY_OF_MONTH));
            Date minimumDate = calender.getTime();
            calender.set(Calendar.DAY_OF_MONTH, calender.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date maximumDate = calender.getTime();

            DateTimeAxis dateTimeAxis = getDateTimeAxis();
            dateTimeAxis.setDefaultRange(new DateRange(minimumDate, maximumDate));

            Calendar calendar2 = getCalender(year, month, day);
            calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMinimum(Calendar.DAY_OF_MONTH));
            // The requested visible range begins one day before the month's first day and ends on
            // its last day.
            calendar2.add(Calendar.DAY_OF_MONTH, -1);
            Date startDate = calendar2.getTime();

            Calendar calendar3 = getCalender(year, month, day);
            calendar3.set(Calendar.DAY_OF_MONTH, calendar3.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date endDate = calendar3.getTime();

            dateTimeAxis.requestCurrentDisplayedRange(startDate, endDate);
            // A major tick every 6 days and a minor tick every 2 days, labelled with the bare
            // day-of-month number.
            dateTimeAxis.setMajorTickFrequency(new DateFrequency(6, DateFrequency.Denomination.DAYS));
            dateTimeAxis.setMinorTickFrequency(new DateFrequency(2, DateFrequency.Denomination.DAYS));
            dateTimeAxis.setLabelFormat(new SimpleDateFormat("d", Locale.getDefault()));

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
