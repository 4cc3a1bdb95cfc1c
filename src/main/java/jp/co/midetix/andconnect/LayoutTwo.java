/*
 * Builds a weekly column chart for one month of fitness records: each bar is the sum of one
 * measurement (calories, steps, distance, heart rate or sleep) over a seven-day block of that
 * month. newInstance stores the measurement name and context in static fields. onCreateView then
 * sets up the shared static database, preferences and chart handles, calls chaangeGraph to fill
 * average_array and days, and calls DrawShinobiChart to plot them. Later, static callers use
 * chaangeGraph(true, type) to recompute and redraw through cleanupChart. The host activity
 * receives values through the two nested listener interfaces.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.shinobicontrols.charts.CategoryAxis;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.ColumnSeries;
import com.shinobicontrols.charts.ColumnSeriesStyle;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.SimpleDataAdapter;
import com.shinobicontrols.charts.TickStyle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

/**
 * Nearly all state is static, so the static methods can be called without an instance, but they
 * only work after onCreateView has set db, prefs, mAndMedical_App_Global and shinobiChart.
 */
public class LayoutTwo extends Fragment {
	static ShinobiChart shinobiChart;
	double graph_values[];
	String last_dates;
	String formattedDate;
	static String startDayOfMonth;
	static int total_no_of_days_current_month;
	static double avg_month;
	static String days[];
	static double average_array[];
	String display_calories;
	static double average = 0.0;
	double total = 0.0;
	String days_values[];
	static ChartFragment chartFragment;
	static chatTypeTwo mchatType;
	/**
	 * Month lengths indexed by month minus one; February is corrected to 29 in leap years by
	 * chaangeGraph.
	 */
	static int[] month_days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	static int datePos = 0;
	static int last_cal=0;
	static AndMedical_App_Global mAndMedical_App_Global;
	static String from = "";
	SimpleDateFormat df;
	static SimpleDateFormat df3;
	static ArrayList<Lifetrack_infobean> datafrom_db;
	static DataBase db;
	static SharedPreferences prefs;
	View root;
	String today_date;
	static Context context;
	static crossHairVal crossHairValListener;
	static boolean firstTime;

	/**
	 * Sets the shared static measurement name and date position before any view exists, so a later
	 * instance overwrites the values of an earlier one.
	 */
	static Fragment newInstance(Context context, String whichWeek, int dateP) {
		LayoutTwo f = new LayoutTwo();
		from = whichWeek;
		datePos = dateP;
		LayoutTwo.context = context;
		return f;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A root already inflated is returned as is, which skips the database and chart setup
		// below on repeat calls.
		if (root != null) {
			return root;
		} else {
			try {
				root = inflater.inflate(R.layout.layout_two, null);
			} catch (Exception e) {
			}
		}
		Calendar c = Calendar.getInstance();
		df = new SimpleDateFormat("dd-MM-yy");
		mAndMedical_App_Global = (AndMedical_App_Global) getActivity()
				.getApplicationContext();
		prefs = getActivity().getSharedPreferences("ANDMEDICAL",
				getActivity().MODE_PRIVATE);
		String uname = prefs.getString("login_username", "");
		db = new DataBase(getActivity(), uname);

		graph_values = new double[5];
		days_values = new String[5];
		formattedDate = df.format(c.getTime());
		// The chart is looked up through the activity's framework fragment manager, not the
		// support one, so R.id.chart1 must be registered there.
		FragmentManager fm = getActivity().getFragmentManager();
		chartFragment = (ChartFragment) fm.findFragmentById(R.id.chart1);
		shinobiChart = chartFragment.getShinobiChart();
		shinobiChart
				.setLicenseKey("YOUR_SHINOBI_LICENSE_KEY");
		// The data is computed first with check false, which fills average_array and days without
		// a listener callback; DrawShinobiChart then needs both arrays.
		chaangeGraph(false, "");
		shinobiChart.redrawChart();
		DrawShinobiChart();
		return root;
	}

	// Sums the selected measurement per week of the current month into average_array.
	public static void chaangeGraph(boolean check,String type) {
		average = 0.0;

		// The app-wide month date is expected as yyyy-MM-dd; only its month and year are used,
		// e.g. 2024-02-10 gives "02" and "2024".
		String month_date = mAndMedical_App_Global.getMaonthDate();

		SimpleDateFormat m_df = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		Date md1 = null;
		try {
			md1 = m_df.parse(month_date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		df3 = new SimpleDateFormat("MM", Locale.getDefault());
		startDayOfMonth = df3.format(md1);

		df3 = new SimpleDateFormat("yyyy", Locale.getDefault());
		String startYearOfMonth = df3.format(md1);

		// February gets 29 days in a leap year, so the month length here is 28 to 31, and
		// 31 / 7 leaves avg_month at 4.
		total_no_of_days_current_month = month_days[Integer
				.parseInt(startDayOfMonth) - 1];
		// Example: for 2024-02 the base length 28 becomes 29, so the month takes the five-bucket
		// branch below.
		if (total_no_of_days_current_month == 28
				&& new GregorianCalendar().isLeapYear(Integer.parseInt(startYearOfMonth))) {
			total_no_of_days_current_month = 29;
		}
		avg_month = (total_no_of_days_current_month / 7);
		datafrom_db = db.getLifeDetails();
		// average_array and days are sized together so DrawShinobiChart can index both with the
		// same counter: five weeks for 29 to 31 days, four for 28.
		if (total_no_of_days_current_month == 31
				|| total_no_of_days_current_month == 30
				|| total_no_of_days_current_month == 29) {
			average_array = new double[5];
			days = new String[] { "1", "2", "3", "4", "5" };
		} else if (total_no_of_days_current_month == 28) {
			average_array = new double[4];
			days = new String[] { "1", "2", "3", "4" };
		}
		int univ_counter = 0;
		boolean onetime = true;
		// Each day is rebuilt as a zero-padded yyyy-MM-dd string, e.g. day 7 of March 2024 gives
		// 2024-03-07, and compared with every record's date. All matching records for that day are
		// added to the running sum.
		for (int k = 1; k <= total_no_of_days_current_month; k++) {
			String dDate = "";
			if (k > 9) {
				dDate = startYearOfMonth + "-" + startDayOfMonth + "-" + k;
			} else {
				dDate = startYearOfMonth + "-" + startDayOfMonth + "-" + "0"
						+ k;
			}
			for (int i = 0; i < datafrom_db.size(); i++) {
				if (dDate.equalsIgnoreCase(datafrom_db.get(i).getDate())) {
					/** For Calories **/
					if (from.equalsIgnoreCase("calories")) {
						// A null field adds nothing. Only the distance branch catches
						// NumberFormatException, so a non-numeric calories, steps, heart or sleep
						// value propagates out of this method.
						if (datafrom_db.get(i).getCal() == null) {
							average = average + 0.0;
						} else {
							average = average
									+ Double.parseDouble(datafrom_db
											.get(i).getCal());
						}
					}
					/** For Steps **/
					else if (from.equalsIgnoreCase("steps")) {
						if (datafrom_db.get(i).getSteps() == null) {
							average = average + 0.0;
						} else {
							average = average
									+ Double.parseDouble(datafrom_db
											.get(i).getSteps());
						}
					}
					/** For Distance **/
					else if (from.equalsIgnoreCase("distance")) {
						// The stored distance is divided by 100 in both units; the US branch also
						// multiplies by 0.621, matching the " miles" label used in
						// getCrossHairValues.
						if (prefs.getString("measuringUnit", "US")
								.equalsIgnoreCase("US")) {
							if (datafrom_db.get(i).getDistance() == null) {
								average = average + 0.0;
							} else {
								try {
									average = average
											+ ((Double.parseDouble(datafrom_db
													.get(i)
													.getDistance()) * 0.621) / 100D);
								} catch (NumberFormatException e) {
									average = average + 0.0;
								}
							}
						} else {
							if (datafrom_db.get(i).getDistance() == null) {
								average = average + 0.0;
							} else {
								try {
									average = average
											+ Double.parseDouble(datafrom_db
													.get(i)
													.getDistance()) / 100D;
								} catch (NumberFormatException e) {
									average = average + 0.0;
								}
							}
						}
					}
					/** For Heart Rate **/
					else if (from.equalsIgnoreCase("heart")) {
						if (datafrom_db.get(i).getHeartRate() == null) {
							average = average + 0.0;
						} else {
							average = average
									+ Double.parseDouble(datafrom_db
											.get(i).getHeartRate());
						}
					}

					/** For Sleep **/
					else if (from.equalsIgnoreCase("sleep")) {
						if (datafrom_db.get(i).getSleep() == null) {
							average = average + 0.0;
						} else if (datafrom_db.get(i).getSleep()
								.equalsIgnoreCase("")) {
							average = average + 0.0;
						} else {
							average = average
							+  Double.parseDouble(datafrom_db
													.get(i).getSleep());
						}
					}
					
				} else {
					average = average + 0.0;
				}
			}

			// Days 7, 14, 21 and 28 close buckets 0 to 3 and reset the sum. For a 31-day month,
			// days 29 to 31 then collect into bucket 4. In a 28-day month, day 28 takes this
			// branch, so the branch below never runs.
			if (k % 7 == 0) {
				average_array[univ_counter++] = average;
				average = 0;
			} else if (k == total_no_of_days_current_month) { // the days after day 28 close with the month, not at day 29
				if (onetime) {
					// the sum of days 29 to the month's end, as for a full week
					average_array[univ_counter] = average;
					onetime = false;
				}
			}

		}

		for (int i = 0; i < datafrom_db.size(); i++) {
			Lifetrack_infobean info = new Lifetrack_infobean();
			info = datafrom_db.get(i);
		}
		// After the loop, average still holds the sum since the last reset: days 29 to the month's
		// end, or 0 for a 28-day month.
		last_cal = (int)Math.ceil(average);

		// With check set, an all-zero month sends "No Data found!" to the activity instead of
		// redrawing. Otherwise the first week is reported and the chart is rebuilt.
		if(check){
			
			double total_avg=0;
			for(int i=0;i<average_array.length;i++){
				total_avg=total_avg+average_array[i];
			}
			if(!(total_avg==0.0)){
			getCrossHairValues(type, average_array[0]);
			cleanupChart();}
			else{
				mchatType.typeTwoOfChart("No Data found!",type);
			}

		}
	}

	/**
	 * Removes every series and axis before drawing again, because DrawShinobiChart always adds a
	 * new x axis, y axis and series, and repeated calls would otherwise stack them.
	 */
	public static void cleanupChart() {
		ShinobiChart chart = chartFragment.getShinobiChart();
		/* Remove all series */
		while (chart.getSeries().size() > 0) {
			chart.removeSeries(chart.getSeries().get(0));
		}
		/* Remove all axes */
		while (chart.getAllXAxes().size() > 0) {
			chart.removeXAxis(chart.getAllXAxes().get(0));
		}
		while (chart.getAllYAxes().size() > 0) {
			chart.removeYAxis(chart.getAllYAxes().get(0));
		}
		DrawShinobiChart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Plots one column per entry of days, labelled "1" to "5" (or "1" to "4"), with the matching
	 * weekly sum from average_array as its height. It relies on both arrays having the same
	 * length.
	 */
	public static void DrawShinobiChart() {
		/* X axis: weeks of the month */
		CategoryAxis xAxis = new CategoryAxis();
		xAxis.getStyle().setLineColor(Color.GRAY);
		xAxis.getStyle().getGridlineStyle().setGridlinesShown(true);
		TickStyle style = new TickStyle();
		style.areMinorTicksShown();
		style.setMinorTicksShown(true);
		style.setMajorTicksShown(true);
		style.areLabelsShown();
		style.setLabelColor(Color.GRAY);
		style.setLineColor(Color.GRAY);
		style.setLabelTextSize(10);
		xAxis.getStyle().setTickStyle(style);

		shinobiChart.addXAxis(xAxis);

		NumberAxis yAxis = new NumberAxis();
		yAxis.getStyle().setLineColor(Color.GRAY);
		yAxis.getStyle().getGridlineStyle().setGridlinesShown(true);
		yAxis.getDefaultRange();
		TickStyle ti = new TickStyle();
		ti.setLabelTextSize(10);
		yAxis.getStyle().setTickStyle(ti);

		shinobiChart.addYAxis(yAxis);
		SimpleDataAdapter dataAdapter = new SimpleDataAdapter<String, Double>();

		for (int i = 0; i < days.length;i++) {
			dataAdapter.add(new DataPoint<String, Double>(days[i],
					average_array[i]));

		}

		// Crosshair and single-point selection are enabled on the column series so a touched bar
		// can be picked out.
		ColumnSeries column = new ColumnSeries();
		column.setCrosshairEnabled(true);
		column.setDataAdapter(dataAdapter);
		column.setCrosshairEnabled(true);
		ColumnSeriesStyle columnStyle = (ColumnSeriesStyle) column.getStyle();
		column.setSelectionMode(Series.SelectionMode.POINT_SINGLE);
		shinobiChart.addSeries(column);
		shinobiChart.redrawChart();
	}

	/**
	 * Maps a three-letter English month abbreviation to its full name. Any other input leaves
	 * last_dates unchanged, so the previous result, or null if never set, is returned.
	 */
	public String Date_changer(String get_date) {
		if (get_date.equals("Jan")) {
			last_dates = "January";
		} else if (get_date.equals("Feb")) {
			last_dates = "February";
		} else if (get_date.equals("Mar")) {
			last_dates = "March";
		} else if (get_date.equals("Apr")) {
			last_dates = "April";
		} else if (get_date.equals("May")) {
			last_dates = "May";
		} else if (get_date.equals("Jun")) {
			last_dates = "June";
		} else if (get_date.equals("Jul")) {
			last_dates = "July";
		} else if (get_date.equals("Aug")) {
			last_dates = "August";
		} else if (get_date.equals("Sep")) {
			last_dates = "September";
		} else if (get_date.equals("Oct")) {
			last_dates = "October";
		} else if (get_date.equals("Nov")) {
			last_dates = "November";
		} else if (get_date.equals("Dec")) {
			last_dates = "December";
		}
		return last_dates;

	}

	/**
	 * Implemented by the host activity, which receives either the "No Data found!" message or
	 * nothing from chaangeGraph.
	 */
	public interface chatTypeTwo {
		public void typeTwoOfChart(String avg, String type);
	}

	/**
	 * Implemented by the host activity to receive a unit suffix and a rounded value.
	 */
	public interface crossHairVal {
		public void crossHair(String type, double val);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement both interfaces, or these casts throw
		// ClassCastException during attach.
		mchatType = (chatTypeTwo) getActivity();
		crossHairValListener = (crossHairVal) getActivity();

	}

	@Override
	public void onDetach() {
		// The shared statics are cleared only while they still belong to this fragment's activity,
		// so the listeners of a fragment attached later are not wiped.
		if (crossHairValListener == getActivity()) {
			mchatType = null;
			crossHairValListener = null;
			context = null;
			chartFragment = null;
			shinobiChart = null;
			db = null;
		}
		super.onDetach();
	}

	/**
	 * Reports week one for the measurement name given to newInstance; average_array must already
	 * be filled by chaangeGraph.
	 */
	public static void firstValues() {
		
		getCrossHairValues(from, average_array[0]);

	}

	public static void getCrossHairValues(String pos, double value) {
		 // US symbols force a '.' decimal separator, so Double.valueOf can parse the rounded text
		 // in any locale. For example, 3.14159 becomes "3.14" and then 3.14. Rounding happens
		 // before the listener check.
		 DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		 value= Double.valueOf(df.format(value));
		if (crossHairValListener == null) {
			return;
		}
		Log.v("CraossHair valuesss", value+"");
		// A name that matches none of the five measurements sends nothing to the listener.
		if (pos.equalsIgnoreCase("calories")) {
			crossHairValListener.crossHair(" cal", value);
		} else if (pos.equalsIgnoreCase("distance")) {
			crossHairValListener.crossHair(prefs.getString("measuringUnit", "US")
					.equalsIgnoreCase("US") ? " miles" : " km", value);
		} else if (pos.equalsIgnoreCase("heart")) {
			crossHairValListener.crossHair(" bpm", value);
		} else if (pos.equalsIgnoreCase("sleep")) {
			crossHairValListener.crossHair(" mins", value);
		} 
		else if (pos.equalsIgnoreCase("steps")) {
			crossHairValListener.crossHair(" steps", value);
		}
	}

}
