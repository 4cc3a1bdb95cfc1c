/*
 * Plots glucose readings from the parent graph fragment's bean map as one line. It follows the
 * same flow as the blood pressure chart, but uses float values and counts the points it plots.
 * addGlucoseValues resets the search map and the count, walks the keys in sorted order, and adds a
 * point for each non-zero reading with a per-index millisecond offset. Taps report a bean to
 * changeValueListener; a tap on empty space reports a zero reading with the user's unit and the
 * no-meal number. Subclasses supply fixTimeValue.
 */
package jp.co.midetix.andconnect.base;

import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.midetix.andconnect.R;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.GlucoseUtilities;

public abstract class ADGlucoseMeterChartFragment extends ADMeasureGraphFragment {
	protected static final int YAXIS_MIN_VALUE = 0;
	protected static final int YAXIS_MAX_VALUE = 10000;
	
	private static final int GRAPH_STYLE_GLUCOSE_METER = 1;
	private static final int LINE_SERIES_ID_GLUCOSE_READING = 100;
	
	private int mGraphStyle = GRAPH_STYLE_GLUCOSE_METER;
	private int mDataCount = 0;
	
	
	@Override
	protected void initShinobiChart(ChartView chartView) {
		// Unlike the blood pressure chart, this only stores the view; the chart itself is fetched
		// lazily by getShinobiChart.
		setChartView(chartView);
		if(getShinobiChart() == null){
			return;
		}
	}
	
	/**
	 * グラフ中の１データがタップされた時に呼び出される
	 */
	@Override
	protected void setDisplayData(Lifetrack_infobean senderBean) {
		mCurrentTime = senderBean.getTime();
		mCurrentDate = senderBean.getDate();
		if(changeValueListener != null){
			changeValueListener.onChangeValue(senderBean);
		}
	}
	
	/**
	 * グラフにデータがない、もしくはグラフの範囲以外がタップされた時に呼び出される
	 */
	@Override
	protected void setErrorCase() {
		Lifetrack_infobean bean = new Lifetrack_infobean();
		bean.setGlucoseValue("0");
		// The meal number comes from GlucoseUtilities.getMealNumber applied to the
		// text_glucose_meter_meal_none label.
		String mealNo = String.valueOf(GlucoseUtilities.getMealNumber(getContext(), getResources().getString(R.string.text_glucose_meter_meal_none)));
		bean.setGlucoseMealTime(mealNo);
		bean.setGlucoseUnit(GlucoseUtilities.getUsersGlucoseUnit(getContext()));
		bean.setDate(mCurrentDate);
		bean.setTime(mCurrentTime);
		if(changeValueListener != null){
			changeValueListener.onChangeValue(bean);
		}
	}

	@Override
	protected void chartAddValues(ShinobiChart chart) {
		if(chart == null){
			return;
		}
		if(mCrosshairPositionMap == null){
			return;
		}
		addGlucoseValues(chart, mCrosshairPositionMap);	
	}

	private void addGlucoseValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> dataPosition) {
		// DataPointとLifetrack_infobeanを持つのでLifetrack_infobeanのリスト
		initDataPointSearchMap();
		
		DataAdapter<Date, Number> dataAdapter = new SimpleDataAdapter<Date, Number>();
		
		ArrayList<String> keys = new ArrayList<String>(dataPosition.keySet());
		collectionSortString(keys);

		// 日付
		Calendar calendar = getCalendar();
		
		// Reset before each rebuild so that getDataCount reflects only the points added this time.
		mDataCount = 0;
		for(String key : keys){
			List<Lifetrack_infobean> list = dataPosition.get(key);
			for(Lifetrack_infobean rowBean : list){
				calendar.setTimeInMillis(Long.valueOf(key));
				Float glucoseValue = 0f;
				
				// Only null counts as 0; an empty or non-numeric string makes Float.valueOf throw
				// NumberFormatException.
				if(rowBean.getGlucoseValue() != null){
					glucoseValue = Float.valueOf(rowBean.getGlucoseValue());
				}
				if(glucoseValue == 0){
					continue;
				}

				// 血糖値
				calendar.add(Calendar.MILLISECOND, list.indexOf(rowBean));
				Date xDt = calendar.getTime();
				DataPoint<Date, Number> dpGV = new DataPoint<Date, Number>(xDt, glucoseValue);
				// The search map receives the value truncated to a whole number, so 5.7 becomes 5,
				// while the plotted point keeps 5.7. The count rises only for points actually
				// added.
				if(putDataPoiontSearchMap(xDt.getTime(), glucoseValue.longValue(), rowBean) == false){
					dataAdapter.add(dpGV);
					mDataCount++;
				}
				
			}
		}
		
		LineSeries lsGlucose = getLineSeries(getActivity().getResources().getColor(R.color.graph_color_glucose_value));
		lsGlucose.setDataAdapter(dataAdapter);
		lsGlucose.setStackId(LINE_SERIES_ID_GLUCOSE_READING);
		chart.addSeries(lsGlucose);
	}

	public void changeGraphStyle(int style) {
		// Only the single glucose style is accepted, so mGraphStyle never changes from its initial
		// value.
		if(style != GRAPH_STYLE_GLUCOSE_METER){
			// 未対応のグラフスタイルの場合は反映させない
			return;
		}
		mGraphStyle = style;
	}

	public int getGraphStyle() {
		return mGraphStyle;
	}

	@Override
	protected abstract long fixTimeValue(long fixValue);

	/**
	 * 現時点で含まれているデータ数(血糖値の数)を返す
	 * @return データ数
	 */
	protected int getDataCount(){
		return mDataCount;
	}
}
