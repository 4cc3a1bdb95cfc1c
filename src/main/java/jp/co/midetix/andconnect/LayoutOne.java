/*
 * Builds a fragment that charts one activity metric over the current year as 53 weekly columns in
 * a ShinobiChart and passes crosshair values to its host activity. onCreateView reads the unit
 * setting and login name from shared preferences and opens the per-user DataBase. It averages each
 * date's activity records field by field, then walks every day of the year, summing the chosen
 * metric into weekly buckets divided by seven. DrawShinobiChart then plots those buckets against
 * week indices. The metric name, the weekly array and the listener are static, so they are shared
 * by all instances, and the static helpers read whatever the last built view computed.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.ColumnSeries;
import com.shinobicontrols.charts.ColumnSeriesStyle;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.SimpleDataAdapter;
import com.shinobicontrols.charts.TickStyle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

public class LayoutOne extends Fragment {
    int total_no_of_days_current_month;
    String startDayOfMonth;
    DataBase db;
    ArrayList<Lifetrack_infobean> data_from_db;
    Date tmpDate1;
    ImageView imageviewType, leftarrow, rightarrow;
    TextView tv_Sys_value, tv_Rate_value, tv_Dia_value, mDates, time_date_tv;
    String formattedDate;
    int last_cal;
    double total = 0;
    double total1 = 0;
    double average = 0;
    double avg_month = 0;
    SimpleDateFormat shortFormat, isoFormat, monthYearFormat;
    ArrayList<String> lstlifeDate;
    ArrayList<Double> mYvalues;
    ArrayList<Lifetrack_infobean> lstfinallife;
    /**
     * Weekly values, one per week index 0 to 52, filled by onCreateView and read by
     * DrawShinobiChart and firstValues; it stays null until a view has been built.
     */
    static double[] average_array;
    double[] average_array1;
    /**
     * Metric key ("calories", "steps", "distance", "heart" or "sleep") chosen by newInstance; any
     * other value leaves every weekly total at zero and sends no crosshair callback.
     */
    static String from;
    static String unitType;

    /**
     * Day counts per month, indexed from zero; the February entry is rewritten for leap years
     * before the year walk.
     */
    int[] month_days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    String[] days;
    int[] days_values;

    ShinobiChart shinobiChart;
    ChartFragment chartFragment;
    View root;
    /**
     * Host activity set in onAttach; static, so a later attach replaces it for every instance.
     */
    static YearlycrossHairVal yearCrossHairValListener;

    /**
     * Stores the metric key in the static field rather than in arguments, so the last call decides
     * the metric for every instance; the context parameter is not read.
     */
    public static Fragment newInstance(Context context, String type) {
        LayoutOne f = new LayoutOne();
        from = type;
        return f;
    }

    public LayoutOne() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the inflated view keeps the year walk and DrawShinobiChart from running again,
        // which would add a second set of axes and series to the same chart.
        if (root != null)
            return root;
        try {
            root = inflater.inflate(R.layout.blood_pressure_chart_yearly, null);
        } catch (Exception e) {

        }
        Calendar mCalendar = Calendar.getInstance();
        shortFormat = new SimpleDateFormat("dd-MM-yy");
        isoFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Same preference file for the unit ("US" when unset) and the login name that selects the
        // user's DataBase.
        SharedPreferences sharedpreferences = getActivity().getApplicationContext().getSharedPreferences("ANDMEDICAL", Context.MODE_PRIVATE);
        unitType = sharedpreferences.getString("measuringUnit", "US");
        String loginid = sharedpreferences.getString("login_username", "");
        db = new DataBase(getActivity(), loginid);

        leftarrow = (ImageView) root.findViewById(R.id.leftarrow);
        rightarrow = (ImageView) root.findViewById(R.id.rightarrow);
        imageviewType = (ImageView) root.findViewById(R.id.imageview_type);
        mDates = (TextView) root.findViewById(R.id.dates);

        // The chart is looked up in the activity's framework fragment manager, not this support
        // fragment's children, so the layout holding yearly_Chart must be attached to the activity
        // by now.
        chartFragment = (ChartFragment) getActivity().getFragmentManager().findFragmentById(R.id.yearly_Chart);
        shinobiChart = chartFragment.getShinobiChart();
        shinobiChart.setLicenseKey("YOUR_SHINOBI_LICENSE_KEY");

        formattedDate = isoFormat.format(mCalendar.getTime());
        tmpDate1 = mCalendar.getTime();

        monthYearFormat = new SimpleDateFormat("MM", Locale.getDefault());
        // Despite its name, this holds the two-digit month, e.g. "03" for March, which indexes
        // month_days below.
        startDayOfMonth = monthYearFormat.format(tmpDate1);

        monthYearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        String year = monthYearFormat.format(tmpDate1);
        // Read before the leap-year adjustment further down, so February gives 28 here even in a
        // leap year.
        total_no_of_days_current_month = month_days[Integer.parseInt(startDayOfMonth) - 1];

        // Integer division before widening: 31 / 7 gives 4, stored as 4.0.
        avg_month = total_no_of_days_current_month / 7;

        data_from_db = db.getLifeDetails();
        // A TreeSet removes duplicate dates and sorts the ISO strings, which also sorts them
        // chronologically.
        Set<String> lstdat = new TreeSet<String>();

        for (int i = 0; i < data_from_db.size(); i++) {
            lstdat.add(data_from_db.get(i).getDate());
        }

        // X positions 0 to 52, one per weekly bucket in average_array.
        int[] day_values = new int[53];
        for (int i = 0; i < 53; i++) {
            day_values[i] = i;
        }

        days_values = day_values;

        lstfinallife = new ArrayList<>();
        lstlifeDate = new ArrayList<String>(lstdat);

        for (int i = 0; i < lstlifeDate.size(); i++) {
            Double finaldistance = 0d;
            Double finalcal = 0d;
            Double finaltime = 0d;
            Double finalsteps = 0d;
            Double finalheartRate = 0d;

            // Every record on this date is fetched so each field can be averaged over the day's
            // entries.
            ArrayList<Lifetrack_infobean> acvitylist = db.getAcivityDetails(lstlifeDate.get(i));

            for (int j = 0; j < acvitylist.size(); j++) {
                if (acvitylist.get(j).getDistance() == null)
                    finaldistance = finaldistance + 0;
                else
                    try {
                        // Only distance tolerates text that is not a number; a bad calorie, step,
                        // heart rate or sleep value throws NumberFormatException out of
                        // onCreateView.
                        finaldistance = finaldistance + Double.valueOf(acvitylist.get(j).getDistance());
                    } catch (NumberFormatException e) {
                        finaldistance = finaldistance + 0;
                    }

                if (acvitylist.get(j).getCal() == null)
                    finalcal = finalcal + 0;
                else
                    finalcal = finalcal + Double.valueOf(acvitylist.get(j).getCal());

                if (acvitylist.get(j).getSteps() == null)
                    finalsteps = finalsteps + 0;
                else
                    finalsteps = finalsteps + Double.valueOf(acvitylist.get(j).getSteps());
                if (acvitylist.get(j).getHeartRate() == null)
                    finalheartRate = finalheartRate + 0;
                else
                    finalheartRate = finalheartRate + Double.valueOf(acvitylist.get(j).getHeartRate());

                if (acvitylist.get(j).getSleep() == null) {
                    finaltime = finaltime + 0;
                } else if (acvitylist.get(j).getSleep().equalsIgnoreCase("")) {
                    finaltime = finaltime + 0;
                } else {
                    finaltime = finaltime + Double.valueOf(acvitylist.get(j).getSleep());
                }
            }

            Lifetrack_infobean lifetrack_infobean1 = new Lifetrack_infobean();
            lifetrack_infobean1.setDate(lstlifeDate.get(i));
            // Each field is divided by the number of records that day, e.g. two entries of 4000
            // and 6000 steps give 5000.0; with no records the division is 0.0 / 0 and yields NaN.
            lifetrack_infobean1.setDistance(String.valueOf(finaldistance / acvitylist.size()));
            lifetrack_infobean1.setCal(String.valueOf(finalcal / acvitylist.size()));
            lifetrack_infobean1.setSteps(String.valueOf(finalsteps / acvitylist.size()));
            lifetrack_infobean1.setHeartRate(String.valueOf(finalheartRate / acvitylist.size()));
            lifetrack_infobean1.setSleep(String.valueOf(finaltime / acvitylist.size()));
            lstfinallife.add(lifetrack_infobean1);

        }
        mYvalues = new ArrayList<Double>();
        for (int j = 0; j < 13; j++) {
            mYvalues.add((double) j);
        }

        average_array = new double[53];
        average_array1 = new double[53];
        total = 0;
        int j = 0;
        // Fixes February for the displayed year so the running month sums in the walk below total
        // 366 in a leap year.
        month_days[1] = new GregorianCalendar().isLeapYear(Integer.parseInt(year)) ? 29 : 28;
        int date1 = 1, month = 1;
        int current_range = month_days[date1 - 1];
        String day = null;
        // There are 366 passes (i = 0 to 365). The month advances once i reaches the running sum of
        // month_days, so pass i is day i + 1 of the year; the last pass stays in December.
        for (int i = 0; i <= 365; i++) {
            if (i >= current_range && month < month_days.length) {
                month = month + 1;
                current_range = current_range + month_days[month - 1];
                date1 = 1;
            }
            // Builds the zero-padded yyyy-MM-dd form used in the DataBase, e.g. month 3, day 7
            // gives "2024-03-07"-style text. In a non-leap year the final pass yields day 32 of
            // December, which matches no record.
            if (month < 10) {
                if (date1 < 10) {
                    day = year + "-0" + month + "-0" + (date1);
                } else {
                    day = year + "-0" + month + "-" + (date1);
                }
            } else if (date1 < 10) {
                day = year + "-" + month + "-0" + (date1);
            } else {
                day = year + "-" + month + "-" + (date1);
            }
            Log.e("Current Date:    ", day);
            // Dates in lstfinallife are unique, so at most one entry matches the day; dates from
            // other years never match and add nothing.
            for (int k = 0; k < lstfinallife.size(); k++) {
                if (day.equalsIgnoreCase(lstfinallife.get(k).getDate())) {
                    if (from.equalsIgnoreCase("calories")) {
                        if (lstfinallife.get(k).getCal() == null)
                            total = total + 0;
                        else
                            total = total + Double.parseDouble(lstfinallife.get(k).getCal());
                    } else if (from.equalsIgnoreCase("steps")) {
                        if (lstfinallife.get(k).getSteps() == null)
                            total = total + 0;
                        else
                            total = total + Double.parseDouble(lstfinallife.get(k).getSteps());

                    } else if (from.equalsIgnoreCase("distance")) {
                        if (sharedpreferences.getString("measuringUnit", "US").equalsIgnoreCase("US")) {
                            if (lstfinallife.get(k).getDistance() == null)
                                total = total + 0;
                            else {
                                // US mode scales by 0.621 and then divides by 100, other modes
                                // only divide by 100; a stored 500 gives 3.105 or 5.0.
                                double dis = (Double.parseDouble(lstfinallife.get(k).getDistance()) * 0.621) / 100.0;
                                total = total + dis;
                            }
                        } else {
                            if (lstfinallife.get(k).getDistance() == null)
                                total = total + 0;
                            else {
                                total = total + Double.parseDouble(lstfinallife.get(k).getDistance()) / 100;
                            }
                        }
                    } else if (from.equalsIgnoreCase("heart")) {
                        if (lstfinallife.get(k).getHeartRate() == null)
                            total = total + 0;
                        else
                            total = total + Double.parseDouble(lstfinallife.get(k).getHeartRate());
                    } else if (from.equalsIgnoreCase("sleep")) {
                        if (lstfinallife.get(k).getSleep() == null)
                            total = total + 0;
                        else
                            total = total + Double.parseDouble(lstfinallife.get(k).getSleep());
                    }
                } else {
                    total = total + 0;
                }
            }

            // Because i starts at 0, the first flush stores only January 1st in bucket 0; later
            // flushes at i = 7, 14, … store days i-6 to i, e.g. bucket 1 covers January 2nd to
            // 8th. The last flush, at i = 364, fills bucket 52. Each sum is divided by 7 whatever
            // the number of days with data, so 700 steps in a week gives 100.
            if (i % 7 == 0) {
                double value = total / 7;

                average_array[j] = value;
                j++;
                total = 0;
                total1 = 0;
            }

            date1++;
        }
        // The last pass (December 31st of a leap year) joins the last week.
        average_array[j - 1] += total / 7;

        Log.v("average_arrayyyy", "" + average_array);
        Log.v("average_arrayyyy111", "" + average_array1);

        for (j = 0; j < lstfinallife.size(); j++) {
            Lifetrack_infobean lifetrack_infobean = new Lifetrack_infobean();
            lifetrack_infobean = lstfinallife.get(j);
        }

        last_cal = (int) Math.ceil(average);

        String[] days = {};
        this.days = days;

        // Chart setup happens in DrawShinobiChart, which redraws again after adding the series.
        shinobiChart.redrawChart();
        DrawShinobiChart();
        return this.root;
    }


    /**
     * Adds a fresh x axis, y axis and column series each time it is called, so it relies on
     * onCreateView running it only once per chart.
     */
    public void DrawShinobiChart() {

        NumberAxis xAxis = new NumberAxis();
        // Covers all 53 week positions; major ticks every 4 weeks.
        xAxis.setDefaultRange(new NumberRange(0.0, 53.0));
        xAxis.setMajorTickFrequency(4.0);
        xAxis.getStyle().setLineColor(Color.GRAY);
        xAxis.enableAnimation(true);
        xAxis.allowPanningOutOfDefaultRange(true);
        xAxis.enableMomentumPanning(true);
        xAxis.isBouncingAtLimitsEnabled();
        xAxis.enableBouncingAtLimits(true);

        TickStyle xTickStyle = new TickStyle();
        xTickStyle.setMajorTicksShown(true);
        xTickStyle.setLabelColor(Color.GRAY);
        xTickStyle.setLineColor(Color.GRAY);
        xTickStyle.setLabelTextSize(10);

        xAxis.getStyle().setTickStyle(xTickStyle);

        xAxis.getStyle().getGridlineStyle().setGridlinesShown(true);


        shinobiChart.addXAxis(xAxis);
        // Create a NumberAxis for the y Axis and add it to the chart.
        NumberAxis yAxis = new NumberAxis();
        yAxis.enableAnimation(true);
        yAxis.allowPanningOutOfDefaultRange(true);
        yAxis.enableMomentumPanning(true);
        yAxis.isBouncingAtLimitsEnabled();
        yAxis.enableBouncingAtLimits(true);
        yAxis.getStyle().getGridlineStyle().setGridlinesShown(true);
        yAxis.getStyle().setLineColor(Color.GRAY);

        final TickStyle yTickStyle = new TickStyle();
        yTickStyle.setLabelTextSize(10);

        yAxis.getStyle().setTickStyle(yTickStyle);

        shinobiChart.addYAxis(yAxis);


        DataAdapter<Double, Double> seriesData = new SimpleDataAdapter<Double, Double>();

        // Pairs each week index with its weekly value; days_values and average_array both have 53
        // entries, so the indices line up.
        for (int i = 0; i < average_array.length; i++) {
            seriesData.add(new DataPoint<Double, Double>(Double.valueOf(days_values[i]), average_array[i]));
        }

        ColumnSeries series = new ColumnSeries();
        series.setCrosshairEnabled(true);
        series.setDataAdapter(seriesData);


        final ColumnSeriesStyle columnSeriesStyle = series.getStyle();

        shinobiChart.addSeries(series);

        shinobiChart.redrawChart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // YearlycrossHairVal.
        yearCrossHairValListener = (YearlycrossHairVal) getActivity();
    }

    @Override
    public void onDetach() {
        // Clears the shared listener only if it still points at this fragment's activity, so a
        // listener set by another attach is kept.
        if (yearCrossHairValListener == getActivity()) {
            yearCrossHairValListener = null;
        }
        super.onDetach();
    }

    //interface to pass all cross hair values to parent activity
    public interface YearlycrossHairVal {
        /**
         * Receives a unit suffix with a leading space, such as " cal", and the value rounded to at
         * most two decimals.
         */
        public void yearlyCrossHair(String units, double values);
    }

    /**
     * Reports the first week's value; onCreateView must have filled average_array first, or
     * reading index 0 throws NullPointerException.
     */
    public static void firstValues() {
        String units = from;
        double values = average_array[0];
        getCrossHairValues(units, values);
    }

    public static void getCrossHairValues(String units, double values) {
        // Locale.US keeps '.' as the decimal separator, so the formatted text parses back with
        // Double.valueOf; e.g. 12.3456 becomes "12.35" and then 12.35.
        DecimalFormat precision = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        values = Double.valueOf(precision.format(values));
        // Rounding happens before this check, but with no listener attached nothing is reported.
        if (yearCrossHairValListener == null) {
            return;
        }
        Log.v("CraossHair valuesss", values + "");
        if (units.equalsIgnoreCase("calories")) {
            yearCrossHairValListener.yearlyCrossHair(" cal", values);
        } else if (units.equalsIgnoreCase("distance")) {
            // The distance label follows the unit read in onCreateView: miles for "US", kilometres
            // otherwise.
            yearCrossHairValListener.yearlyCrossHair("US".equalsIgnoreCase(unitType) ? " miles" : " km", values);
        } else if (units.equalsIgnoreCase("heart")) {
            yearCrossHairValListener.yearlyCrossHair(" bpm", values);
        } else if (units.equalsIgnoreCase("sleep")) {
            yearCrossHairValListener.yearlyCrossHair(" mins", values);
        } else if (units.equalsIgnoreCase("steps")) {
            yearCrossHairValListener.yearlyCrossHair(" steps", values);
        }
    }
}
