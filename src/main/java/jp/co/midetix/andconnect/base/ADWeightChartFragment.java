/*
 * Draws weight readings and a goal-weight line on the inherited chart, and reports the selected
 * reading to an optional listener. chartAddValues reads the inherited crosshair position map,
 * drops zero readings, and adds the rest as one crosshair-enabled line series. If a nonzero goal
 * with a unit is stored, it also adds a flat, pointless goal line spanning the x axis default
 * range. setDisplayData and setErrorCase both hand a bean to changeValueListener, and the error
 * bean reuses the date and time that setDisplayData last stored. fixWeightScaleValue returns a
 * copy of a reading converted to the user's chosen unit.
 */
package jp.co.midetix.andconnect.base;

import android.util.Log;

import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.PointStyle;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.midetix.andconnect.R;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Goal_value_infobean;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

public abstract class ADWeightChartFragment extends ADMeasureGraphFragment {


    /**
     * 折れ線グラフID(体重用)
     */
    private static final int LINE_SERIES_ID_WEIGHT = 100;

    /**
     * 折れ線グラフID(ゴール体重用)
     */
    private static final int LINE_SERIES_ID_GOAL_WEIGHT = 200;


    /**
     * Only delegates to the superclass and logs whether a chart now exists, so no chart state is
     * changed here.
     */
    @Override
    protected void initShinobiChart(ChartView chartView) {
        super.initShinobiChart(chartView);
        Log.d("Sim", "enter initialize shinobi chart");
        if (getShinobiChart() == null) {
            Log.d("Sim", "Shinobi chart is null");
        } else {
            Log.d("Sim", "Shinobi chart is not null");
        }
    }

    @Override
    protected void setDisplayData(Lifetrack_infobean data) {
        // Keeps the shown reading's time and date so that a later setErrorCase can report a zero
        // reading at the same position.
        mCurrentTime = data.getTime();
        mCurrentDate = data.getDate();
        if (changeValueListener != null) {
            changeValueListener.onChangeValue(data);
        }
    }

    @Override
    protected void setErrorCase() {
        // The error bean carries weight "0", the unit from preferences and the last stored date
        // and time, and nothing else.
        Lifetrack_infobean data = new Lifetrack_infobean();
        data.setWeight("0");
        String unit = ADSharedPreferences.getString("Weight_scale_unit", ADSharedPreferences.DEFAULT_VALUE_WEIGHAT_SCALE);
        data.setWeightUnit(unit);
        data.setDate(mCurrentDate);
        data.setTime(mCurrentTime);
        if (changeValueListener != null) {
            changeValueListener.onChangeValue(data);
        }
    }

	@Override
	protected void chartAddValues(ShinobiChart shinobiChart) {
		// Both the chart and the crosshair map must be non-null; otherwise no series is added.
		if (shinobiChart != null && mCrosshairPositionMap != null) {
		    addWeightValues(shinobiChart, mCrosshairPositionMap);
		}
	}


    /**
     * 体重の値とゴール体重をグラフに設定する
     * @param shinobiChart グラフ
     * @param dataPointMap データポイントマップ
     */
    private void addWeightValues(ShinobiChart shinobiChart, HashMap<String, List<Lifetrack_infobean>> dataPointMap){
        //データポイントマップ初期化（グラフ上に表示されているデータポイントのみのマップ）
        initDataPointSearchMap();

        //DBヘルパーを初期化
        DataBase dbHelper = new DataBase(getContext(), ADSharedPreferences.getString("login_username", ""));
        // The goal is read for the logged-in user name and the helper is closed at once; a null
        // result only skips the goal line.
        Goal_value_infobean goalInfoBean = dbHelper.getgoalvaluedetails(ADSharedPreferences.getString("login_username", ""));
        dbHelper.close();

        //体重グラフのデータ
        DataAdapter dataAdapter = new SimpleDataAdapter();

        //ゴール体重グラフのデータ
        DataAdapter goalWeightDataAdapter = new SimpleDataAdapter();

        //グラフに表示するデータをデータポイントマップから取得
        List<Lifetrack_infobean> weightWeightDatas = null;
        // Keys are millisecond timestamps held as strings, and they are sorted with
        // collectionSortString before any point is built.
        ArrayList<String> keySet = new ArrayList<String>(dataPointMap.keySet());
        collectionSortString(keySet);
        Calendar calendar = getCalendar();
        for(String key:keySet){
            weightWeightDatas = dataPointMap.get(key);
            for(Lifetrack_infobean bean:weightWeightDatas){
                // The calendar is reset to the key for each bean because the next step adds an
                // offset; without the reset, offsets would pile up across beans.
                calendar.setTimeInMillis(Long.valueOf(key));
                // Commas become dots so a reading stored as "65,3" parses as 65.3.
                Float value = Float.valueOf(bean.getWeight().replace(",", "."));
                // Zero readings are not plotted and are not put in the search map.
                if(value == 0.0f){
                    continue;
                }
                // Beans sharing one key are spread by their list index in milliseconds, e.g. three
                // readings at key 1000 get x values 1000, 1001 and 1002.
                calendar.add(Calendar.MILLISECOND, weightWeightDatas.indexOf(bean));
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);
                // A point reaches the adapter only when putDataPoiontSearchMap returns false; the
                // value passed there is truncated, so 65.7 becomes 65.
                if(!putDataPoiontSearchMap(date.getTime(), value.longValue(), bean)){
                    dataAdapter.add(dataPoint);
                }
            }
        }

        //グラフ描画
        LineSeries lineSeries = getLineSeries(getActivity().getResources().getColor(R.color.graph_color_ws_weight));
        lineSeries.setDataAdapter(dataAdapter);
        // Use the points stackId property to ensure that the separate lines are presented correctly
        lineSeries.setStackId(LINE_SERIES_ID_WEIGHT);
        lineSeries.setCrosshairEnabled(true);
        shinobiChart.addSeries(lineSeries);

        //ゴール体重描画用データ設定
        DateRange defaultRange;
        // The goal line runs from the minimum to the maximum of the x axis default range, which is
        // cast to a DateRange.
        defaultRange = (DateRange) shinobiChart.getXAxis().getDefaultRange();
        if(goalInfoBean != null){
            // The goal string gets the same comma handling as readings; the bean default "0.0"
            // parses to zero, and then no goal line is drawn.
            float goalWeight = Float.parseFloat(goalInfoBean.getGoalWeight().replaceAll(",", "."));
            if(goalWeight != 0.0f){
                //単位変換
                String weightScaleUnit = ADSharedPreferences.getString("Weight_scale_unit", ADSharedPreferences.DEFAULT_WEIGHT_SCALE_UNITS);
                String goalWeightScaleUnit = goalInfoBean.getGoalWeightScaleUnit();
                if(goalWeightScaleUnit != null && !goalWeightScaleUnit.isEmpty()){
                    // For example, a 60 kg goal shown in lb becomes about 132.28, and a 150 lb
                    // goal shown in kg becomes about 68.04; any other pair of units leaves the
                    // value as stored.
                    if(weightScaleUnit.equalsIgnoreCase("lb")){
                        if(goalWeightScaleUnit.equalsIgnoreCase("kg")){
                            goalWeight = (float) (goalWeight * 2.20462);
                        }
                    }else if (weightScaleUnit.equalsIgnoreCase("kg")){
                        if(goalWeightScaleUnit.equalsIgnoreCase("lb")){
                            goalWeight = (float) (goalWeight / 2.20462);
                        }
                    }
                    // Two points with the same value draw a horizontal line; they are added only
                    // when the goal unit is non-empty.
                    goalWeightDataAdapter.add(new DataPoint(new Date(defaultRange.getMinimum().getTime()), Float.valueOf(goalWeight)));
                    goalWeightDataAdapter.add(new DataPoint(new Date(defaultRange.getMaximum().getTime()), Float.valueOf(goalWeight)));
                }
            }
        }

        //ゴール体重描画
        if( goalWeightDataAdapter.size()>0){
            LineSeries line = getLineSeries(getActivity().getResources().getColor(R.color.graph_color_ws_weight));
            line.setDataAdapter(goalWeightDataAdapter);
            line.setStackId(LINE_SERIES_ID_GOAL_WEIGHT);
            PointStyle percentSt = new PointStyle();
            percentSt.setPointsShown(false);
            LineSeriesStyle lineSeriesStyle = new LineSeriesStyle();
            lineSeriesStyle.setPointStyle(percentSt);
            lineSeriesStyle.setLineColor(getResources().getColor(R.color.graph_color_ws_goal_weight));
            line.setStyle(lineSeriesStyle);
            line.setCrosshairEnabled(false);
            shinobiChart.addSeries(line);
        }
    }

    /**
     * 体重計の単位を補正したインスタンスを返します。
     * @param bean 補正する体重情報
     * @return 補正した体重情報
     */
    protected Lifetrack_infobean fixWeightScaleValue(Lifetrack_infobean bean){
        // Returns a new bean and leaves the input unchanged; only weight, unit, timestamp, date
        // and device id are filled in.
        Lifetrack_infobean localBean = new Lifetrack_infobean();
        //取得できたデータ本体
        String value = bean.getWeight();
        //取得できたデータの単位
        String unit = bean.getWeightUnit();
        //数値変形用
        float valueFloat = 0;
        // A comma decimal separator is accepted, matching the locale formatting used below.
        if (value.contains(",")) {
            valueFloat = Float.valueOf(value.replace(",", "."));
        } else {
            valueFloat = Float.valueOf(value);
        }
        String weightScaleUnit = ADSharedPreferences.getString("Weight_scale_unit", ADSharedPreferences.DEFAULT_VALUE_WEIGHAT_SCALE);
        if(weightScaleUnit.equalsIgnoreCase("lb")){
            if(unit.equalsIgnoreCase("kg")){
                //ポンドに変換
                value = String.format(Locale.getDefault(), "%.1f", Float.valueOf((float) (valueFloat * 2.2046)));
                unit = "lb";
            }
        }else if (weightScaleUnit.equalsIgnoreCase("kg")){
            if(unit.equalsIgnoreCase("lb")){
                //キログラムに変換
                value = String.format(Locale.getDefault(), "%.1f", Float.valueOf((float) (valueFloat / 2.2046)));
                unit = "kg";
            }
        }

        //設定
        localBean.setWeight(value);
        localBean.setWeightUnit(unit);
        //日付、デバイスIDも設定しておく
        localBean.setDateTimeStamp(bean.getDateTimeStamp());
        localBean.setDate(bean.getDate());
        localBean.setDeviceId(bean.getDeviceId());
        return localBean;
    }
}
