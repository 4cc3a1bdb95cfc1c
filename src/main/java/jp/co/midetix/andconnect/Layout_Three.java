/*
 * Shows one activity metric (calories, steps, distance, heart rate or sleep) for seven consecutive
 * days as a column chart, and sends a rounded value with its unit to the host activity.
 * onCreateView reads the user and unit preferences and loads every activity row from DataBase.
 * chaangeGraphDate then fills the static seven-slot arrays for the week ending at the app-global
 * activity date, and DrawShinobiChart builds the axes and one column series from those arrays.
 * Most state is static, so the chart, the arrays and the chosen metric are shared by every
 * instance and by callers of the static methods once a view has been created. The host must
 * implement chatType; onAttach stores it and onDetach clears the shared references.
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

import com.shinobicontrols.charts.CategoryAxis;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.ColumnSeries;
import com.shinobicontrols.charts.ColumnSeriesStyle;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.NumberAxis;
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
import java.util.Locale;

import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

public class Layout_Three extends Fragment {
	View root;
	/**
	 * Held statically so that chaangeGraphDate, cleanupChart and DrawShinobiChart can reach the
	 * chart without an instance; onDetach nulls these references.
	 */
	static ChartFragment chartFragment;
	static ShinobiChart shinobiChart;
	/**
	 * The column series currently on the chart; DrawShinobiChart removes it before adding its
	 * replacement.
	 */
	static ColumnSeries series;
	static Context m;
	static DataBase db;
	/**
	 * Every activity row for the logged-in user, loaded in onCreateView and matched against each
	 * week day by its date string in chaangeGraphDate.
	 */
	static ArrayList<Lifetrack_infobean> datafrom_db;
	/**
	 * Unit preference: "US" (also the default) plots distance in miles, and any other value keeps
	 * kilometres.
	 */
	static String unitType;
	static String datePos;
	static String[] reverse_allDates;
	String today_date;
	ImageView Left, Right;
	ImageView imageview_type;
	TextView dates;
	TextView tv_value;
	TextView tv_value_type;
	String display_calories;
	String startDay;
	String endDay;
	static String[] allDates;
	// Graph values
	static double[] graph_values;
	double[] daysDate_values;
	/**
	 * Day-of-month labels for the seven days, built newest first; reversedArray holds the same
	 * labels oldest first.
	 */
	static String[] days_values;
	double[] daysDate;
	String text;
	SimpleDateFormat df1, df3;
	String startDayOfMonth;
	String endDayOfMonth;
	Calendar tmpCal;
	Calendar mCal;
	long after;
	long previous;
	AndMedical_App_Global mAndMedical_App_Global;
	static String mdAte = "";
	Calendar myCalendar = Calendar.getInstance();
	String formattedDate;
	/**
	 * Metric key (calories, steps, distance, heart or sleep). Because it is static, the latest
	 * newInstance call sets it for every instance.
	 */
	static String from = "";
	/**
	 * Sum of the seven plotted values from the latest chaangeGraphDate run, reset to zero at the
	 * start of each run.
	 */
	static Double totalValue = 0.0;
	/**
	 * X-axis labels in chart order, with the oldest day at index 0 to line up with graph_values.
	 */
	static String[] reversedArray;
	/**
	 * Host callback set in onAttach; it receives the chart mode and the rounded values with their
	 * unit suffix.
	 */
	static chatType mchatType;
	
	public static Fragment newInstance(Context context, String from, int sel) {
		Layout_Three layout_three = new Layout_Three();
		// from is static, so this assignment through the instance changes the metric for all
		// instances.
		layout_three.from = from;
		m = context;
		return layout_three;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Removes a view left from an earlier creation, so that the same root is not added to the
		// container twice.
		if (container != null) {
			container.removeView(root);
		}
		try {
			root = inflater.inflate(R.layout.layout_three, null);
		} catch (Exception e) {
		}
		// Relies on onAttach having set mchatType, which the fragment lifecycle does before
		// onCreateView; tells the host the chart is in daily mode with a zero value.
		mchatType.typeOfChart("Daily", 0);

		Calendar c = Calendar.getInstance();
		System.out.println("Current time => " + c.getTime());

		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yy");

		mAndMedical_App_Global = (AndMedical_App_Global) getActivity()
				.getApplicationContext();

		// The chart lives in a separate fragment with id chart, found in the host activity's
		// framework FragmentManager, not in this fragment's layout.
		chartFragment = (ChartFragment) getActivity().getFragmentManager()
				.findFragmentById(R.id.chart);
		shinobiChart = chartFragment.getShinobiChart();
		shinobiChart.setLicenseKey("YOUR_SHINOBI_LICENSE_KEY");
		shinobiChart.redrawChart();
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"ANDMEDICAL", getActivity().MODE_PRIVATE);

		String username = prefs.getString("login_username", "");
		unitType = prefs.getString("measuringUnit", "US");
		db = new DataBase(getActivity(), username);

		graph_values = new double[7];
		days_values = new String[7];
		daysDate_values = new double[7];
		allDates = new String[7];
		reverse_allDates = new String[7];
		formattedDate = df.format(c.getTime());

		// Two days before now
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		// Subtracts two days of milliseconds (2 × 86400000) from now, so dataChange receives the
		// date two days before today.
		text = format.format(myCalendar.getTime().getTime()
				- 86400000L - 86400000L);

		dataChange(text);
		// Order matters here: the rows and the anchor date must be loaded before chaangeGraphDate
		// matches them, and chaangeGraphDate must fill reversedArray and graph_values before
		// DrawShinobiChart reads them.
		datafrom_db = db.getAllActivityDetails();
		datePos = mAndMedical_App_Global.getActivityDate();
		chaangeGraphDate(datePos, false);
		DrawShinobiChart();
		return root;
	}

	/**
	 * Recomputes the week ending at date (yyyy-MM-dd) for the metric in from. It fills
	 * graph_values oldest first and sums the values into totalValue, then either rebuilds the
	 * chart (bnew true) or only redraws it.
	 */
	static public void chaangeGraphDate(String date, boolean bnew) {
		try {
			graph_values = new double[7];
			days_values = new String[7];
			totalValue = 0.0;
			for (int j = 0; j < 7; j++) {

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
						Locale.getDefault());
				try {
					Calendar cal = Calendar.getInstance();

					cal.setTime(sdf.parse(date));

					// Steps back j days, so index 0 is date itself and index 6 is six days
					// earlier. For day 10 of a month, days_values becomes 10, 9, …, 4; for day 2
					// it runs 2, 1 and then into the last days of the previous month.
					cal.add(Calendar.DAY_OF_MONTH, -j);
					mdAte = sdf.format(cal.getTime());
					Date datesAfter = sdf.parse(mdAte);
					allDates[j] = mdAte;
					SimpleDateFormat sdf1 = new SimpleDateFormat("dd",
							Locale.getDefault());
					String str = sdf1.format(datesAfter);
					days_values[j] = str;

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Reversed so that slot 0 is the oldest day, which becomes the left-most column.
			reverse_allDates = new String[allDates.length];
			for (int i = allDates.length - 1, k = 0; i >= 0; i--, k++) {
				reverse_allDates[k] = allDates[i];
			}
			Log.v("Reverse Date ", reverse_allDates + "");

			int len = 0;
			for (int z = 0; z < reverse_allDates.length; z++) {
				len = datafrom_db.size();

				// Every row is checked against every day. When several rows share a date, the last
				// one sets the bar while totalValue adds all of them; days with no matching row
				// stay at 0.
				for (int k = 0; k < len; k++) {
					if (reverse_allDates[z].equalsIgnoreCase(datafrom_db
							.get(k).getDate())) {

						Lifetrack_infobean mtLifetrack_infobean = new Lifetrack_infobean();
						mtLifetrack_infobean = datafrom_db.get(k);

						// A null value, or one that fails to parse, counts as 0 for both the bar
						// and the total.
						if (from.equalsIgnoreCase("calories")) {
							if (mtLifetrack_infobean.getCal() == null) {

								graph_values[z] = 0.00;
								totalValue += 0.0;

							} else {
								try {
									graph_values[z] = Double
											.parseDouble(mtLifetrack_infobean
													.getCal());
									totalValue += Double
											.parseDouble(mtLifetrack_infobean
													.getCal());

								} catch (NumberFormatException e) {
									graph_values[z] = Double
											.parseDouble(String.valueOf("0.00"));
									totalValue += Double
											.parseDouble(String.valueOf("0.00"));
								}

							}

						} else if (from.equalsIgnoreCase("steps")) {
							if (mtLifetrack_infobean.getSteps() == null) {

								graph_values[z] = 0.00;
								totalValue += 0.0;

							} else {
								try {
									graph_values[z] = Double
											.parseDouble(mtLifetrack_infobean
													.getSteps());
									totalValue += Double
											.parseDouble(mtLifetrack_infobean
													.getSteps());
								} catch (NumberFormatException e) {
									graph_values[z] = Double
											.parseDouble(String.valueOf("0.00"));
									totalValue += Double
											.parseDouble(String.valueOf("0.00"));
								}

							}

						} else if (from.equalsIgnoreCase("distance")) {
							// Stored distance is divided by 100, and for US units it is also
							// multiplied by 0.621. For example, a stored 500 gives 5.0 km or 3.105
							// miles.
							if (unitType.equalsIgnoreCase("US")) {
								if (mtLifetrack_infobean.getDistanceInMiles() == null) {

									graph_values[z] = 0.00;
									totalValue += 0.0;

								} else {
									try {
										graph_values[z] = Double
												.parseDouble(mtLifetrack_infobean
														.getDistance())
												* 0.621
												/ 100;
										totalValue += Double
												.parseDouble(mtLifetrack_infobean
														.getDistance())
												* 0.621
												/ 100;
									} catch (NumberFormatException e) {
										graph_values[z] = Double
												.parseDouble(String
														.valueOf("0.00"));
										totalValue += Double
												.parseDouble(String
														.valueOf("0.00"));
									}

								}
							} else {
								if (mtLifetrack_infobean.getDistance() == null) {

									graph_values[z] = 0.00;
									totalValue += 0.0;

								} else {
									try {
										graph_values[z] = Double
												.parseDouble(mtLifetrack_infobean
														.getDistance()) / 100;
										totalValue += Double
												.parseDouble(mtLifetrack_infobean
														.getDistance()) / 100;
									} catch (NumberFormatException e) {
										graph_values[z] = 0.00;
										totalValue += 0.0;
									}

								}
							}
						} else if (from.equalsIgnoreCase("heart")) {
							if (mtLifetrack_infobean.getHeartRate() == null) {

								graph_values[z] = 0.00;
								totalValue += 0.0;

							} else {
								try {
									graph_values[z] = Double
											.parseDouble(mtLifetrack_infobean
													.getHeartRate());
									totalValue += Double
											.parseDouble(mtLifetrack_infobean
													.getHeartRate());
								} catch (NumberFormatException e) {
									graph_values[z] = Double
											.parseDouble(String.valueOf("0.00"));
									totalValue += Double
											.parseDouble(String.valueOf("0.00"));
								}

							}
						} else if (from.equalsIgnoreCase("sleep")) {
							// An empty sleep string is treated like null and plotted as 0.
							if (mtLifetrack_infobean.getSleep() == null) {

								graph_values[z] = 0.00;
								totalValue += 0.0;

							} else if (mtLifetrack_infobean.getSleep()
									.equalsIgnoreCase("")) {
								graph_values[z] = 0.00;
								totalValue += 0.0;

							} else {
								graph_values[z] = Double
										.parseDouble(mtLifetrack_infobean
												.getSleep());
								totalValue += Double
										.parseDouble(mtLifetrack_infobean
												.getSleep());
							}
						}
					}
				}

			}

			// Reverses the day labels the same way as the dates, so each label lines up with its
			// value in graph_values.
			int i = 0;
			reversedArray = new String[days_values.length];
			for (int k = days_values.length - 1; k >= 0; k--) {
				reversedArray[i++] = days_values[k];
			}
			Log.v("Reverse Date ", reversedArray + "");

			// A changed date needs cleanupChart to replace the axes and series; otherwise only a
			// redraw of the current data is requested.
			if (bnew)
				cleanupChart();
			else
				shinobiChart.redrawChart();

		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	public interface chatType {
		public void typeOfChart(String s,double value);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement chatType, or this cast throws ClassCastException.
		mchatType = (chatType) getActivity();
	}
	@Override
	public void onDetach() {
		// Clears the shared statics only while they still belong to this fragment's activity, so a
		// fragment attached to a different activity keeps its references.
		if (mchatType == getActivity()) {
			mchatType = null;
			m = null;
			chartFragment = null;
			shinobiChart = null;
			series = null;
			db = null;
		}
		super.onDetach();
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	/*
	 * Removes all series and axes, then draws the chart again
	 */
	static public void cleanupChart() {
		ShinobiChart shinobiChart = chartFragment.getShinobiChart();
		// Each pass removes index 0 and reads the list again, so the loop ends once the chart
		// holds no series; the axes are emptied the same way below.
		while (shinobiChart.getSeries().size() > 0) {
			shinobiChart
					.removeSeries(shinobiChart.getSeries().get(
							0));
		}

		while (shinobiChart.getAllXAxes().size() > 0) {
			shinobiChart
					.removeXAxis(shinobiChart.getAllXAxes().get(0));
		}
		while (shinobiChart.getAllYAxes().size() > 0) {
			shinobiChart
					.removeYAxis(shinobiChart.getAllYAxes().get(0));
		}
		// DrawShinobiChart then adds one X axis, one Y axis and a single new series.
		DrawShinobiChart();
	}

	/**
	 * Builds a category X axis and a number Y axis, plots one column per day from reversedArray
	 * and graph_values, and redraws.
	 */
	public static void DrawShinobiChart() {

		// An UnsupportedOperationException thrown during axis setup is swallowed, so the data
		// series is still added.
		try {

			CategoryAxis category_month_axis = new CategoryAxis();
			category_month_axis.getStyle().setLineColor(Color.GRAY);
			category_month_axis.getStyle().getGridlineStyle()
					.setGridlinesShown(true);
			category_month_axis.enableAnimation(true);
			category_month_axis.enableBouncingAtLimits(true);

			TickStyle yStyle = new TickStyle();
			yStyle.areMinorTicksShown();
			yStyle.setMinorTicksShown(true);
			yStyle.setMajorTicksShown(true);
			yStyle.areLabelsShown();
			yStyle.setLabelColor(Color.GRAY);
			yStyle.setLineColor(Color.GRAY);

			yStyle.setLabelTextSize(10);
			category_month_axis.getStyle().setTickStyle(yStyle);
			shinobiChart.setXAxis(category_month_axis);

		} catch (UnsupportedOperationException e) {
		}

		try {
			NumberAxis numberAxis = new NumberAxis();
			numberAxis.getStyle().getGridlineStyle().setGridlinesShown(true);
			numberAxis.enableAnimation(true);
			numberAxis.enableBouncingAtLimits(true);

			TickStyle yStyle1 = new TickStyle();
			yStyle1.setLabelTextSize(10);
			numberAxis.getStyle().setTickStyle(yStyle1);
			shinobiChart.addYAxis(numberAxis);
		} catch (UnsupportedOperationException e) {
		}

		DataAdapter adapter = new SimpleDataAdapter();
		// Reports the first plotted value, which is the oldest day's, to the host before the
		// series is built.
		getCrossHairValues(from, graph_values[0]);
		// The loop runs days_values.length (7) times, so reversedArray and graph_values must each
		// hold at least that many entries.
		for (int i = 0; i < days_values.length; i++) {
			adapter.add(new DataPoint(reversedArray[i], graph_values[i]));

		}

		// Removing the previous series keeps only one column series on the chart across repeated
		// draws.
		if (series != null) {
			shinobiChart.removeSeries(series);
		}

		series = new ColumnSeries();
		series.setCrosshairEnabled(true);
		series.setDataAdapter(adapter);
		ColumnSeriesStyle style = (ColumnSeriesStyle) series.getStyle();
		// Add the series to the chart
		shinobiChart.addSeries(series);
		shinobiChart.redrawChart();
	}

	/*
	 * Setting week dates
	 */
	private void dataChange(String currentDate) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());

		// If currentDate fails to parse, d keeps the current time taken from this calendar.
		mCal = Calendar.getInstance();
		Date d = mCal.getTime();

		try {
			d = sdf.parse(currentDate);

		} catch (ParseException e) {

			e.printStackTrace();
		}

		mCal.setTime(d);

		for (int i = 0; i < 5; i++) {
			Calendar calTemp = (Calendar) mCal.clone();
			calTemp.add(Calendar.DAY_OF_YEAR, i);
		}

		// Only offsets 0 and 4 store results. Offset 0 sets previous, startDay and
		// startDayOfMonth; offset 4 sets after, endDay and endDayOfMonth. With the date from
		// onCreateView, which is two days before today, the span runs from two days ago to two
		// days ahead.
		for (int i = 0; i < 5; i++) {
			Calendar cal = (Calendar) mCal.clone();

			switch (i) {
			case 0:
				previous = cal.getTime().getTime();
				Date startWekDate = cal.getTime();
				@SuppressWarnings("unused")
				SimpleDateFormat sdd = new SimpleDateFormat("EEE",
						Locale.getDefault());
				df1 = new SimpleDateFormat("dd", Locale.getDefault());
				df3 = new SimpleDateFormat("MMM", Locale.getDefault());
				// MMM gives the abbreviated month name in the default locale, and dd gives the
				// two-digit day of the month.
				startDayOfMonth = df3.format(startWekDate);
				startDay = df1.format(startWekDate);

				break;

			case 1:

				cal.add(Calendar.DAY_OF_YEAR, 1);
				Date secondWekDate = cal.getTime();
				@SuppressWarnings("unused")
				SimpleDateFormat sd = new SimpleDateFormat("EEE",
						Locale.getDefault());
				df1 = new SimpleDateFormat("dd", Locale.getDefault());

				break;

			case 2:
				cal.add(Calendar.DAY_OF_YEAR, 2);
				Date thirdWekDate = cal.getTime();
				@SuppressWarnings("unused")
				SimpleDateFormat s = new SimpleDateFormat("EEE",
						Locale.getDefault());
				df1 = new SimpleDateFormat("dd", Locale.getDefault());

				break;

			case 3:
				cal.add(Calendar.DAY_OF_YEAR, 3);
				Date forthWekDate = cal.getTime();
				@SuppressWarnings("unused")
				SimpleDateFormat fd = new SimpleDateFormat("EEE",
						Locale.getDefault());
				df1 = new SimpleDateFormat("dd", Locale.getDefault());

				break;

			case 4:
				cal.add(Calendar.DAY_OF_YEAR, 4);
				Date fifthWekDate = cal.getTime();
				after = cal.getTime().getTime();
				@SuppressWarnings("unused")
				SimpleDateFormat fi = new SimpleDateFormat("EEE",
						Locale.getDefault());
				df1 = new SimpleDateFormat("dd", Locale.getDefault());
				df3 = new SimpleDateFormat("MMM", Locale.getDefault());
				endDayOfMonth = df3.format(fifthWekDate);

				endDay = df1.format(fifthWekDate);
				@SuppressWarnings("unused")
				boolean tmp = startDayOfMonth.equals(endDayOfMonth);

				break;

			}

		}

	}

	/**
	 * Rounds values to at most two decimals and sends the result to the host with the unit suffix
	 * for frm. For example, 3.10559 becomes "3.11", then 3.11, and 12.0 becomes "12", then 12.0.
	 * Nothing is sent for an unrecognised frm.
	 */
	public static void getCrossHairValues(String frm, double values) {
		// Rounded with '.' as separator so that Double.valueOf can read it back
		double change = Double.valueOf(new DecimalFormat("#.##",
				DecimalFormatSymbols.getInstance(Locale.US)).format(values));
		// The check comes after rounding, so a detached fragment still rounds the number but sends
		// nothing.
		if (mchatType == null) {
			return;
		}
		Log.v("CraossHair valuesss", change + "");
		if (frm.equalsIgnoreCase("calories")) {
			mchatType.typeOfChart(" cal", change);

		} else if (frm.equalsIgnoreCase("distance")) {
			// Matches the scaling in chaangeGraphDate, where US distances were converted with
			// 0.621.
			mchatType.typeOfChart("US".equalsIgnoreCase(unitType) ? " miles"
					: " km", change);

		} else if (frm.equalsIgnoreCase("heart")) {
			mchatType.typeOfChart(" bpm", change);

		} else if (frm.equalsIgnoreCase("sleep")) {
			mchatType.typeOfChart(" mins", change);

		} else if (frm.equalsIgnoreCase("steps")) {
			mchatType.typeOfChart(" steps", change);

		}
	}

	/**
	 * Sends the oldest day's value again, the same value DrawShinobiChart reports. graph_values
	 * must already have been allocated by onCreateView.
	 */
	static public void firstValues() {
		double change = graph_values[0];
		getCrossHairValues(from, change);
	}

}
