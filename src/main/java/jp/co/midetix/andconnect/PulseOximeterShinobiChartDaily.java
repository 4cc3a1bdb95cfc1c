/*
 * Fragment that draws one day of pulse oximeter readings on a Shinobi chart. changeGraphDatas
 * clears the previous points and sorts the readings. It picks a selected reading, registers each
 * reading in the crosshair map under its timestamp floored to the quarter hour, and redraws.
 * drawChart sets the x axis to the calendar day in mCurrentDate and the y axis to a fixed 0–310
 * range, then adds the values. onActivityCreated binds the chart view and performs the first draw.
 */
package jp.co.midetix.andconnect;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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

import jp.co.midetix.andconnect.base.ADPulseOximeterChartFragment;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

/**
 * Class that draws daily data chart by using shinobi chart.
 */
public class PulseOximeterShinobiChartDaily extends ADPulseOximeterChartFragment {

	public static String FRAGMENT_TAG = "PulseOximeterShinobiChartDaily";

	public static PulseOximeterShinobiChartDaily newInstance(Context context) {
		return new PulseOximeterShinobiChartDaily();
	}

	@Override
	public String getFragmentTag() {
		return FRAGMENT_TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pulse_oximeter_chart_daily, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("Sim-Shinobi","calling the initShinobi");
		// The chart view is looked up through the activity, so this must run after the activity's
		// layout holds the inflated fragment view.
		initShinobiChart((ChartView) getActivity().findViewById(R.id.daily_Chart));
		drawChart();
	}

	@Override
	public void changeGraphDatas(ArrayList<Lifetrack_infobean> datas,
			Lifetrack_infobean lifetrack_infobean) {
		cleanPointDatas();

		// With no readings, the current date and time are cleared, so drawChart stops right after
		// the base drawing.
		if (datas == null || datas.isEmpty()) {
			mCurrentDate = null;
			mCurrentTime = null;

			setErrorCase();

		} else {

			collectionSortDatatime(datas);
			Lifetrack_infobean selectedData = null;
			if (lifetrack_infobean != null) {

				// The passed reading is used only if indexOf finds an equal element. Otherwise the
				// last element of the sorted list becomes the displayed data.
				int index = datas.indexOf(lifetrack_infobean);
				if (index != -1) {
					selectedData = datas.get(index);
				}
			}
			if (selectedData == null) {
				selectedData = datas.get(datas.size() - 1);
			}
			for (Lifetrack_infobean data : datas) {
				/* Time rounded down to the quarter hour is used as crosshair key */
				long dateTimeStampToDisplayInGraph = fixTimeValue(Long
						.valueOf(data.getDateTimeStamp()));
				// Example: readings at 10:07 and 10:12 both produce the key for 10:00, while one
				// at 10:16 produces the key for 10:15.
				String key = String.valueOf(dateTimeStampToDisplayInGraph);
				Log.d("Sim-Shinobi", "entered case of crossHair before");
				Log.d("Sim-Shinobi", "entered case of crossHair");
				putCrosshairPositionMap(key, data);
			}
			
			setDisplayData(selectedData);
		}

		drawChart();
	}

	@Override
	protected long fixTimeValue(long fixTime) {
		Calendar cal = getCalendar();
		cal.setTimeInMillis(fixTime);

		long resultTimeMillSec = -1;

		int minute = cal.get(Calendar.MINUTE);

		int fixedMinute;
		// Floors the minute to the quarter hour and zeroes the seconds and milliseconds. For
		// example, 10:44:59.999 becomes 10:30:00.000, and 10:45:00.000 stays as it is. The hour
		// and date are unchanged, in the calendar's time zone.
		if (minute < 15) {
			fixedMinute = 0;
		} else if (minute < 30) {
			fixedMinute = 15;
		} else if (minute < 45) {
			fixedMinute = 30;
		} else
			fixedMinute = 45;

		cal.set(Calendar.MINUTE, fixedMinute);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		resultTimeMillSec = cal.getTimeInMillis();

		return resultTimeMillSec;
	}

	@Override
	protected void drawChart() {
		super.drawChart();

		ShinobiChart shinobiChart = getShinobiChart();
		// Stops after the base drawing while the fragment is detached, no chart exists, or no date
		// is selected.
		if (!isAdded()) {
			return;
		}
		if (shinobiChart == null) {
			return;
		}
		if (mCurrentDate == null) {
			return;
		}

		String[] splittedData = mCurrentDate
				.split("-");
		// mCurrentDate must split on "-" into exactly three integers, year, month and day. Any
		// other shape skips the x-axis setup, but the y axis and values are still drawn.
		if (splittedData.length == 3) {
			int year = Integer.valueOf(splittedData[0]);
			int month = Integer.valueOf(splittedData[1]);
			int date = Integer.valueOf(splittedData[2]);

			Calendar calender = getCalender(year, month, date);
			Date startDate = calender.getTime();
			calender.add(Calendar.DATE, 1);
			// Adding one day and then subtracting one millisecond gives a range from the day's
			// 00:00:00.000 to 23:59:59.999.
			calender.add(Calendar.MILLISECOND, -1);
			Date endDate = calender.getTime();

			DateTimeAxis xAxis = getDateTimeAxis();
			xAxis.setDefaultRange(new DateRange(startDate, endDate));
			
			Calendar calenderForCurrentDisplayedRange = getCalender(year, month, date);
			// The requested visible window starts 10 minutes before the day begins and ends at the
			// same end time, so it is slightly wider than the default range.
			calenderForCurrentDisplayedRange.add(Calendar.MINUTE, -10);
			xAxis.requestCurrentDisplayedRange(calenderForCurrentDisplayedRange.getTime(), endDate);

			// Major ticks fall every 5 hours and are labelled by hour of day without a leading
			// zero, for example 0, 5, 10, 15, 20.
			xAxis.setMajorTickFrequency(new DateFrequency(5,
					DateFrequency.Denomination.HOURS));
			xAxis.setLabelFormat(new SimpleDateFormat("H"));
			shinobiChart.addXAxis(xAxis);
		}

		NumberAxis yAxis = getAxis();
		// The y range is fixed at 0 to 310 whatever the data, and it is applied even when the
		// x-axis setup was skipped.
		yAxis.setDefaultRange(new NumberRange(0d, 310d));
		shinobiChart.addYAxis(yAxis);

		chartAddValues(shinobiChart);
		shinobiChart.redrawChart();
	}
}
