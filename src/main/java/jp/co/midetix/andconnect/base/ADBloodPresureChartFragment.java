/*
 * Turns the parent graph fragment's map of measurement beans into chart lines, drawing either
 * systolic and diastolic blood pressure or pulse, depending on the selected style. chartAddValues
 * picks one of two builders. Each builder resets the data-point search map, walks the map keys in
 * sorted order, skips empty readings and offsets every bean's timestamp by its position in its
 * list. A tap on a point or on empty space reports a bean to changeValueListener.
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

public abstract class ADBloodPresureChartFragment extends ADMeasureGraphFragment {
	
	/**
	 * Style flags 1 and 2; changeGraphStyle accepts only these two values, so mGraphStyle is
	 * always one of them.
	 */
	public static int GRAPH_STYLE_BP = 1;
	public static int GRAPH_STYLE_PL = (1 << 1);
	
	private static int LINE_SERIES_ID_SYSTOLIC	= 100;
	private static int LINE_SERIES_ID_DIASTOLIC	= 200;
	private static int LINE_SERIES_ID_PULSE		= 300;
	
	private int mGraphStyle = GRAPH_STYLE_BP;
	
	@Override
	protected void initShinobiChart(ChartView chartView) {
		super.initShinobiChart(chartView);
		if(getShinobiChart() == null){
			return;
		}
	}
	
	/**
	 * グラフ中の１データがタップされた時に呼び出される
	 */
	@Override
	protected void setDisplayData(Lifetrack_infobean senderBean) {
		// Remembers the tapped bean's date and time so that setErrorCase can keep showing that
		// moment when a later tap misses the data.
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
		// Reports zero systolic, diastolic and pulse values with the last tapped date and time, so
		// the listener clears the readings without losing the date.
		Lifetrack_infobean bean = new Lifetrack_infobean();
		bean.setSystolic("0");
		bean.setDiastolic("0");
		bean.setPulse("0");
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
		// With no map there is nothing to plot, so no series is added.
		if(mCrosshairPositionMap == null){
			return;
		}
		
		if(mGraphStyle == GRAPH_STYLE_BP){
			addBpValues(chart, mCrosshairPositionMap);
		}else if(mGraphStyle == GRAPH_STYLE_PL){
			addPlValues(chart, mCrosshairPositionMap);
		}
	}

	private void addBpValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> dataPosition) {
		// DataPointとLifetrack_infobeanを持つのでLifetrack_infobeanのリスト
		initDataPointSearchMap();
		
		// BPグラフ用データ
		DataAdapter<Date, Number> dataSystolic	= new SimpleDataAdapter<Date, Number>();
		DataAdapter<Date, Number> dataDiastolic	= new SimpleDataAdapter<Date, Number>();
		
		// Keys are millisecond timestamps stored as strings and parsed with Long.valueOf below; a
		// non-numeric key throws NumberFormatException.
		ArrayList<String> keys = new ArrayList<String>(dataPosition.keySet());
		collectionSortString(keys);

		// 日付
		Calendar calendar = getCalendar();
		
		for(String key : keys){
			List<Lifetrack_infobean> list = dataPosition.get(key);
			for(Lifetrack_infobean rowBean : list){
				// The calendar is reset to the key for every bean, so offsets added for earlier
				// beans do not accumulate.
				calendar.setTimeInMillis(Long.valueOf(key));
				Integer systolic = 0, diastolic = 0;
				
				// 最高血圧
				if(rowBean.getSystolic() == null || rowBean.getSystolic().isEmpty()){
					systolic = 0;
				}else{
					// Null or empty strings count as 0; any other non-numeric text makes
					// Integer.valueOf throw NumberFormatException.
					systolic = Integer.valueOf(rowBean.getSystolic());
				}
				
				// 最低血圧
				if(rowBean.getDiastolic() == null || rowBean.getDiastolic().isEmpty()){
					diastolic = 0;
				}else{
					diastolic = Integer.valueOf(rowBean.getDiastolic());
				}
				// A bean with both pressures at 0 is left out of both series; if only one of them
				// is 0, that 0 is still plotted.
				if(systolic == 0 && diastolic == 0){
					continue;
				}

				// 最高血圧
				calendar.add(Calendar.MILLISECOND, list.indexOf(rowBean));	// +1msec↑
				Date xDt = calendar.getTime();
				DataPoint<Date, Number> dpSystolic = new DataPoint<Date, Number>(xDt, systolic);
				// A point goes into its series only when putDataPoiontSearchMap returns false; the
				// systolic and diastolic calls share the same x value and bean.
				if(!putDataPoiontSearchMap(xDt.getTime(), systolic, rowBean)){
					dataSystolic.add(dpSystolic);
				}

				// 最低血圧
				DataPoint<Date, Number> dpDiastolic = new DataPoint<Date, Number>(xDt, diastolic);
				if(!putDataPoiontSearchMap(xDt.getTime(), diastolic, rowBean)){
					dataDiastolic.add(dpDiastolic);
				}
				
			}
		}
		
		LineSeries lsSystolic = getLineSeries(getActivity().getResources().getColor(R.color.graph_color_bp_systolic));
		lsSystolic.setDataAdapter(dataSystolic);
		lsSystolic.setStackId(LINE_SERIES_ID_SYSTOLIC);
		// Only the systolic line has the crosshair enabled.
		lsSystolic.setCrosshairEnabled(true);
		chart.addSeries(lsSystolic);
		
		LineSeries lsDiastolic = getLineSeries(getActivity().getResources().getColor(R.color.graph_color_bp_diastolic));
		lsDiastolic.setDataAdapter(dataDiastolic);
		lsDiastolic.setStackId(LINE_SERIES_ID_DIASTOLIC);
		chart.addSeries(lsDiastolic);
	}
	
	private void addPlValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> dataPosition) {
		// DataPointとLifetrack_infobeanを持つのでLifetrack_infobeanのリスト
		initDataPointSearchMap();

		// PLグラフ用データ
		DataAdapter<Date, Number> dataPlus	= new SimpleDataAdapter<Date, Number>();
		
		ArrayList<String> keys = new ArrayList<String>(dataPosition.keySet());
		collectionSortString(keys);

		// 日付
		Calendar calendar = getCalendar();
		
		for(String key : keys){
			List<Lifetrack_infobean> list = dataPosition.get(key);
			for(Lifetrack_infobean rowBean : list){
				calendar.setTimeInMillis(Long.valueOf(key));
				Integer pulse = 0;
				
				// 脈拍数
				if(rowBean.getPulse() == null || rowBean.getPulse().isEmpty()){
					pulse = 0;
				}else{
					pulse = Integer.valueOf(rowBean.getPulse());
				}
				// A zero or missing pulse is skipped, so it never appears as a point.
				if(pulse == 0){
					continue;
				}

				// 脈拍数
				calendar.add(Calendar.MILLISECOND, list.indexOf(rowBean));	// +1msec↑
				Date xDt = calendar.getTime();
				DataPoint<Date, Number> dpPulse = new DataPoint<Date, Number>(xDt, pulse);
				if(!putDataPoiontSearchMap(xDt.getTime(), pulse, rowBean)){
					dataPlus.add(dpPulse);
				}

			}
		}
		
		LineSeries lsPulse = getLineSeries(getActivity().getResources().getColor(R.color.graph_color_bp_pulse));
		lsPulse.setDataAdapter(dataPlus);
		lsPulse.setStackId(LINE_SERIES_ID_PULSE);
		chart.addSeries(lsPulse);
	}

	public void changeGraphStyle(int style) {
		// Unknown styles are ignored and the previous style stays; a new style takes effect the
		// next time chartAddValues runs.
		if(style != GRAPH_STYLE_BP && style != GRAPH_STYLE_PL){
			// 未対応のグラフスタイルの場合は反映させない
			return;
		}
		mGraphStyle = style;
	}

	public int getGraphStyle() {
		return mGraphStyle;
	}
}
