/*
 * Feeds activity-monitor readings (steps, distance, calories, heart rate or sleep) into a
 * ShinobiChart as one column series, chosen by the current graph style. Inherited crosshair
 * readings grouped by millisecond key go through the chartAddValues overloads. chartAddValuesNew
 * loads one date range from the local DataBase. When that range is empty, it starts
 * queryActivityMonitor, which fetches the readings over HTTP, charts them on the chart kept in
 * mShinobiChart and saves them to the database after a delay. The add methods share mDataCount and
 * the inherited data-point search map, both reset at the start of each call. The padded variants
 * pass their points through getInDummyDataAdapter, so the x axis gets a fixed number of evenly
 * spaced slots.
 */
package jp.co.midetix.andconnect.base;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.ColumnSeries;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.co.midetix.andconnect.ActivityMonitorShinobiChartDaily;
import jp.co.midetix.andconnect.ActivityMonitorShinobiChartWeekly;
import jp.co.midetix.andconnect.R;
import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.utilities.ANDMedicalUtilities;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ShinobiのChartViewを使用した、アクティビティモニター着用時の表示グラフフラグメント
 */
public abstract class ADActivityMonitorChartFragment extends ADMeasureGraphFragment {

    /**
     * Graph style codes accepted by changeGraphStyle; each dispatch below maps one code to one add
     * method, and any other value is rejected rather than stored.
     */
    public static int GRAPH_STYLE_STEP         = 1;        // 歩数
    public static int GRAPH_STYLE_DISTANCE     = 2;        // 距離
    public static int GRAPH_STYLE_CALORIE      = 3;        // 消費カロリー
    public static int GRAPH_STYLE_HEART_RATE   = 4;        // 心拍数
    public static int GRAPH_STYLE_SLEEP        = 5;        // 睡眠時間

    /**
     * Stack ids given to the column series, one per measurement, so a series stacks only with
     * series carrying the same id.
     */
    private static final int LINE_SERIES_ID_STEPS       = 100;      // 歩数
    private static final int LINE_SERIES_ID_DISTENCE    = 200;      // 距離
    private static final int LINE_SERIES_ID_CALORIE     = 300;      // 消費カロリー
    private static final int LINE_SERIES_ID_HEART_RATE  = 400;      // 心拍数
    private static final int LINE_SERIES_ID_SLEEP       = 500;      // 睡眠時間

    /**
     * Database handle shared by chartAddValuesNew and parseDeviceReadings; each of them replaces
     * it with a new DataBase for the logged-in user.
     */
    private DataBase db;

    protected int YAXIS_MAX_VALUE = 10000;
    protected int YAXIS_MIN_VALUE = 0;
    
    /**
     * Read whenever a chart is filled, including when a background fetch finishes, so a style
     * change made while a fetch runs decides which series that fetch draws.
     */
    private int mGraphStyle = GRAPH_STYLE_STEP;

    /**
     * Number of points actually placed by the last add call; every add method resets it to zero
     * first, and in the padded variants it counts real readings, not the empty slots.
     */
    private int mDataCount = 0;         // ポイントされたデータ数
	private Dialog progress;
	/**
	 * Chart captured by chartAddValuesNew so the asynchronous fetch can draw on it after the call
	 * that started it has returned.
	 */
	private ShinobiChart mShinobiChart;

    @Override
    protected void initShinobiChart(ChartView chartView) {
        // Lets the parent set up the chart, then only logs whether getShinobiChart produced one;
        // nothing later in this method depends on that result.
        super.initShinobiChart(chartView);
        if(getShinobiChart() == null){
            Log.d("Sim","returning the null chart in initShinobi chart");
            return;
        }
        Log.d("Sim","Chart is not null");
    }

    @Override
    protected void setDisplayData(Lifetrack_infobean _infoBean) {
        // Records the shown reading's time and date in the inherited fields that setErrorCase
        // reuses, then forwards the bean to the listener when one is set.
        mCurrentTime = _infoBean.getTime();
        mCurrentDate = _infoBean.getDate();
        Log.d("Sim","the mCurrentDate for activity is " + mCurrentDate);
        if (changeValueListener != null) {
            changeValueListener.onChangeValue(_infoBean);
        }
    }

    @Override
    protected void setErrorCase() {
        // Reports a reading of all zeros at the last shown date and time, so the listener keeps
        // its position but shows no values; with no listener nothing happens.
        Lifetrack_infobean infoBean = new Lifetrack_infobean();
        infoBean.setSteps("0");
        infoBean.setDistance("0");
        infoBean.setCal("0");
        infoBean.setSleep("0");
        infoBean.setHeartRate("0");
        infoBean.setDate(mCurrentDate);
        infoBean.setTime(mCurrentTime);
        if (changeValueListener != null) {
            changeValueListener.onChangeValue(infoBean);
        }
    }

    @Override
    protected void chartAddValues(ShinobiChart chart) {
        // Fills the chart with the inherited crosshair readings for the selected style without
        // padding, so only real readings become columns; returns silently if either the chart or
        // the map is null.
        Log.d("Sim","entering the chartAddValues without the maxDataCount");
        if (chart == null || mCrosshairPositionMap == null) {
            return;
        }

        if (mGraphStyle == GRAPH_STYLE_STEP) {
            Log.d("Sim","trying to add step values");
            addStepValues(chart, mCrosshairPositionMap);
        } else if (mGraphStyle == GRAPH_STYLE_DISTANCE) {
            addDistanceValues(chart, mCrosshairPositionMap);
        } else if (mGraphStyle == GRAPH_STYLE_CALORIE) {
            addCalorieValues(chart, mCrosshairPositionMap);
        } else if (mGraphStyle == GRAPH_STYLE_HEART_RATE) {
            addHeartRateValues(chart, mCrosshairPositionMap);
        } else if (mGraphStyle == GRAPH_STYLE_SLEEP) {
            addSleepValues(chart, mCrosshairPositionMap);
        }

    }

    /**
     * Same dispatch as the one-argument version, but each add method lays its series onto
     * maxDataCount slots through getInDummyDataAdapter.
     */
    protected void chartAddValues(ShinobiChart chart, int maxDataCount) {
        Log.d("Sim","entering the chartAddValues with maxDataCount");
        if (chart == null || mCrosshairPositionMap == null) {
            return;
        }

        if (mGraphStyle == GRAPH_STYLE_STEP) {
            addStepValues(chart, mCrosshairPositionMap, maxDataCount);
        } else if (mGraphStyle == GRAPH_STYLE_DISTANCE) {
            addDistanceValues(chart, mCrosshairPositionMap, maxDataCount);
        } else if (mGraphStyle == GRAPH_STYLE_CALORIE) {
            addCalorieValues(chart, mCrosshairPositionMap, maxDataCount);
        } else if (mGraphStyle == GRAPH_STYLE_HEART_RATE) {
            addHeartRateValues(chart, mCrosshairPositionMap, maxDataCount);
        } else if (mGraphStyle == GRAPH_STYLE_SLEEP) {
            addSleepValues(chart, mCrosshairPositionMap, maxDataCount);
        }
    }

    /*Method that takes care of chartAddition for the new daily Shinobi chart*/
    protected void chartAddValuesNew(ShinobiChart shinobiChart, String minDate, String maxDate) {
        // Loads readings between minDate and maxDate from the local database and charts them; with
        // none stored it starts a background fetch whose result is charted later, on the chart
        // saved in mShinobiChart.
        String currentUser = ADSharedPreferences.getString("login_username", "");
        db = new DataBase(getActivity(), currentUser);
        if(shinobiChart == null){
            return;
        }
        // Stored before either branch because the fetch's onPostExecute draws on this field, not
        // on the argument.
        mShinobiChart = shinobiChart;
        ArrayList<Lifetrack_infobean> infoData = db.getAcivityforDay(minDate, maxDate);
        db.close();
        // A null or empty result triggers the HTTP fetch on the thread pool; stored readings are
        // charted directly and no fetch is made.
        if(infoData == null || infoData.size() == 0){
            new queryActivityMonitor("activity",minDate,maxDate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "activity");
        }else{

            if (mGraphStyle == GRAPH_STYLE_STEP) {
                Log.d("Sim","coming here for the case of steps ");
                addStepValuesNew(mShinobiChart, infoData);
            } else if (mGraphStyle == GRAPH_STYLE_DISTANCE) {
                addDistanceValuesNew(mShinobiChart, infoData);
            } else if (mGraphStyle == GRAPH_STYLE_CALORIE) {
                addCalorieValuesNew(mShinobiChart, infoData);
            } else if (mGraphStyle == GRAPH_STYLE_HEART_RATE) {
                addHeartRateValuesNew(mShinobiChart, infoData);
            } else if (mGraphStyle == GRAPH_STYLE_SLEEP) {
                addSleepValuesNew(mShinobiChart, infoData);
            }
        }
    }

    /**
     * Unpadded steps series: each reading becomes a point at its key's millisecond time plus its
     * list position in milliseconds, e.g. key 1000 with three readings gives x values 1000, 1001
     * and 1002, so readings under one key get distinct x values.
     */
    private void addStepValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> readingHashMap) {
        initDataPointSearchMap();

        // A new adapter and series are built on every call and added with addSeries; nothing in
        // this method removes series added earlier.
        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        // The keys are copied out of the HashMap, whose iteration order is undefined, so
        // collectionSortString can give them a fixed order.
        ArrayList<String> keys = new ArrayList<String>(readingHashMap.keySet());
        collectionSortString(keys);

        Calendar calendar = getCalendar();
        mDataCount = 0;
        for (String key : keys) {
            List<Lifetrack_infobean> readingList = readingHashMap.get(key);
            for (Lifetrack_infobean readingData : readingList) {
                // The key is parsed as epoch milliseconds; a key that is not a whole number throws
                // NumberFormatException out of the method.
                long milliSecond = Long.valueOf(key);
                calendar.setTimeInMillis(milliSecond);
                Float value = Float.valueOf(readingData.getSteps());
                // indexOf finds the first list element equal to the reading, which gives the
                // offset in milliseconds added after setTimeInMillis resets the calendar.
                calendar.add(Calendar.MILLISECOND, readingList.indexOf(readingData));
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

                // A point is counted and added only when putDataPoiontSearchMap returns false; the
                // value is passed truncated to a long, so 12.9 is recorded as 12.
                if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), readingData)) {
                    mDataCount++;
                    dataAdapter.add(dataPoint);
                }
            }
        }

        // Every style uses the steps colour resource; only the stack id differs between the
        // series.
        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(dataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_STEPS);
        chart.addSeries(columnSeries);
    }

    /**
     * Padded steps series: unlike the unpadded version, readings are not offset by list position,
     * so all readings under one key share the key's time before being laid onto maxDataCount
     * slots.
     */
    private void addStepValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> readingHashMap, int maxDataCount) {
        Log.d("Sim","Entered the case of addStepsValues");
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        ArrayList<String> keys = new ArrayList<String>(readingHashMap.keySet());
        collectionSortString(keys);

        Calendar calendar = getCalendar();
        mDataCount = 0;
        for (String key : keys) {
            Log.d("Sim","the value of key is " + key);
            List<Lifetrack_infobean> readingList = readingHashMap.get(key);
            for (Lifetrack_infobean readingData : readingList) {
                long milliSecond = Long.valueOf(key);
                calendar.setTimeInMillis(milliSecond);
                Float value = Float.valueOf(readingData.getSteps());
                Log.d("Sim","the value of the steps is " + value);
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

                if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), readingData)) {
                    mDataCount++;
                    Log.d("Sim","adding the datapoint value");
                    dataAdapter.add(dataPoint);
                }
            }
        }

        // Only points whose x equals a slot time exactly survive the padding step; see
        // getInDummyDataAdapter.
        DataAdapter<Date, Float> inputDataAdapter = getInDummyDataAdapter(dataAdapter, maxDataCount);
        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(inputDataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_STEPS);
        chart.addSeries(columnSeries);
    }

    /**
     * Unpadded distance series, built like the steps one, with the value converted to miles when
     * the user's unit is mi.
     */
    private void addDistanceValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> readingHashMap) {
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        ArrayList<String> keys = new ArrayList<String>(readingHashMap.keySet());
        collectionSortString(keys);

        Calendar calendar = getCalendar();
        mDataCount = 0;
        for (String key : keys) {
            List<Lifetrack_infobean> readingList = readingHashMap.get(key);
            for (Lifetrack_infobean readingData : readingList) {
                long milliSecond = Long.valueOf(key);
                calendar.setTimeInMillis(milliSecond);
                // 単位取得
                String unitDistance = getCurrentDistanceUnit();
                // getCurrentDistanceUnit, called just above for each reading, opens and closes a
                // DataBase on each call.
                double dObject = Double.valueOf(readingData.getDistance());

                Float value;
                // For mi the stored value is multiplied by 0.621371, e.g. 10 becomes 6.21371;
                // otherwise it is charted as stored. The round trip through String.valueOf only
                // narrows the double to a float.
                if (unitDistance.equalsIgnoreCase("mi")) {
                    Double d = Double.valueOf(dObject) * 0.621371;
                    value = Float.valueOf(String.valueOf(d));
                } else {
                    value = Float.valueOf(String.valueOf(dObject));
                }
                calendar.add(Calendar.MILLISECOND, readingList.indexOf(readingData));
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

                if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), readingData)) {
                    mDataCount++;
                    dataAdapter.add(dataPoint);
                }
            }
        }

        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(dataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_DISTENCE);
        chart.addSeries(columnSeries);
    }

    /**
     * Padded distance series: no list-position offset, and the result is laid onto maxDataCount
     * slots.
     */
    private void addDistanceValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> readingHashMap, int maxDataCount) {
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        ArrayList<String> keys = new ArrayList<String>(readingHashMap.keySet());
        collectionSortString(keys);

        Calendar calendar = getCalendar();
        mDataCount = 0;
        for (String key : keys) {
            List<Lifetrack_infobean> readingList = readingHashMap.get(key);
            for (Lifetrack_infobean readingData : readingList) {
                long milliSecond = Long.valueOf(key);
                calendar.setTimeInMillis(milliSecond);
                // 単位取得
                String unitDistance = getCurrentDistanceUnit();
                double dObject = Double.valueOf(readingData.getDistance());

                Float value;
                if (unitDistance.equalsIgnoreCase("mi")) {
                    Double d = Double.valueOf(dObject) * 0.621371;
                    value = Float.valueOf(String.valueOf(d));
                } else {
                    value = Float.valueOf(String.valueOf(dObject));
                }
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

                if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), readingData)) {
                    mDataCount++;
                    dataAdapter.add(dataPoint);
                }
            }
        }

        DataAdapter<Date, Float> inputDataAdapter = getInDummyDataAdapter(dataAdapter, maxDataCount);
        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(inputDataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_DISTENCE);
        chart.addSeries(columnSeries);
    }

    /**
     * Unpadded calorie series built from getCal with the same per-key millisecond offsets as the
     * steps series.
     */
    private void addCalorieValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> readingHashMap) {
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        ArrayList<String> keys = new ArrayList<String>(readingHashMap.keySet());
        collectionSortString(keys);

        Calendar calendar = getCalendar();
        mDataCount = 0;
        for (String key : keys) {
            List<Lifetrack_infobean> readingList = readingHashMap.get(key);
            for (Lifetrack_infobean readingData : readingList) {
                long milliSecond = Long.valueOf(key);
                calendar.setTimeInMillis(milliSecond);
                Float value = Float.valueOf(readingData.getCal());
                calendar.add(Calendar.MILLISECOND, readingList.indexOf(readingData));
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

                if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), readingData)) {
                    mDataCount++;
                    dataAdapter.add(dataPoint);
                }
            }
        }

        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(dataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_CALORIE);
        chart.addSeries(columnSeries);
    }

    /**
     * Padded calorie series with no list-position offset.
     */
    private void addCalorieValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> readingHashMap, int maxDataCount) {
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        ArrayList<String> keys = new ArrayList<String>(readingHashMap.keySet());
        collectionSortString(keys);

        Calendar calendar = getCalendar();
        mDataCount = 0;
        for (String key : keys) {
            List<Lifetrack_infobean> readingList = readingHashMap.get(key);
            for (Lifetrack_infobean readingData : readingList) {
                long milliSecond = Long.valueOf(key);
                calendar.setTimeInMillis(milliSecond);
                Float value = Float.valueOf(readingData.getCal());
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

                if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), readingData)) {
                    mDataCount++;
                    dataAdapter.add(dataPoint);
                }
            }
        }

        DataAdapter<Date, Float> inputDataAdapter = getInDummyDataAdapter(dataAdapter, maxDataCount);
        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(inputDataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_CALORIE);
        chart.addSeries(columnSeries);
    }

    /**
     * Unpadded sleep series with the same per-key millisecond offsets as the steps series.
     */
    private void addSleepValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> readingHashMap) {
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        ArrayList<String> keys = new ArrayList<String>(readingHashMap.keySet());
        collectionSortString(keys);

        Calendar calendar = getCalendar();
        mDataCount = 0;
        for (String key : keys) {
            List<Lifetrack_infobean> readingList = readingHashMap.get(key);
            for (Lifetrack_infobean readingData : readingList) {
                long milliSecond = Long.valueOf(key);
                calendar.setTimeInMillis(milliSecond);
                // 時間に変換
                Float value = Float.valueOf(readingData.getSleep()) / 60;
                calendar.add(Calendar.MILLISECOND, readingList.indexOf(readingData));
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

                if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), readingData)) {
                    mDataCount++;
                    dataAdapter.add(dataPoint);
                }
            }
        }

        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(dataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_SLEEP);
        chart.addSeries(columnSeries);
    }

    /**
     * Padded sleep series with the same division by 60 and no list-position offset.
     */
    private void addSleepValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> readingHashMap, int maxDataCount) {
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        ArrayList<String> keys = new ArrayList<String>(readingHashMap.keySet());
        collectionSortString(keys);

        Calendar calendar = getCalendar();
        mDataCount = 0;
        for (String key : keys) {
            List<Lifetrack_infobean> readingList = readingHashMap.get(key);
            for (Lifetrack_infobean readingData : readingList) {
                long milliSecond = Long.valueOf(key);
                calendar.setTimeInMillis(milliSecond);
                // 時間に変換
                Float value = Float.valueOf(readingData.getSleep()) / 60;
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

                if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), readingData)) {
                    mDataCount++;
                    dataAdapter.add(dataPoint);
                }
            }
        }

        DataAdapter<Date, Float> inputDataAdapter = getInDummyDataAdapter(dataAdapter, maxDataCount);
        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(inputDataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_SLEEP);
        chart.addSeries(columnSeries);
    }

    /**
     * Unpadded heart-rate series built from getHeartRate with per-key millisecond offsets.
     */
    private void addHeartRateValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> readingHashMap) {
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        ArrayList<String> keys = new ArrayList<String>(readingHashMap.keySet());
        collectionSortString(keys);

        Calendar calendar = getCalendar();
        mDataCount = 0;
        for (String key : keys) {
            List<Lifetrack_infobean> readingList = readingHashMap.get(key);
            for (Lifetrack_infobean readingData : readingList) {
                long milliSecond = Long.valueOf(key);
                calendar.setTimeInMillis(milliSecond);
                Float value = Float.valueOf(readingData.getHeartRate());
                calendar.add(Calendar.MILLISECOND, readingList.indexOf(readingData));
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

                if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), readingData)) {
                    mDataCount++;
                    dataAdapter.add(dataPoint);
                }
            }
        }

        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(dataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_HEART_RATE);
        chart.addSeries(columnSeries);
    }

    /**
     * Padded heart-rate series with no list-position offset.
     */
    private void addHeartRateValues(ShinobiChart chart, HashMap<String, List<Lifetrack_infobean>> readingHashMap, int maxDataCount) {
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        ArrayList<String> keys = new ArrayList<String>(readingHashMap.keySet());
        collectionSortString(keys);

        Calendar calendar = getCalendar();
        mDataCount = 0;
        for (String key : keys) {
            List<Lifetrack_infobean> readingList = readingHashMap.get(key);
            for (Lifetrack_infobean readingData : readingList) {
                long milliSecond = Long.valueOf(key);
                calendar.setTimeInMillis(milliSecond);
                Float value = Float.valueOf(readingData.getHeartRate());
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

                if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), readingData)) {
                    mDataCount++;
                    dataAdapter.add(dataPoint);
                }
            }
        }

        DataAdapter<Date, Float> inputDataAdapter = getInDummyDataAdapter(dataAdapter, maxDataCount);
        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(inputDataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_HEART_RATE);
        chart.addSeries(columnSeries);
    }

    public void changeGraphStyle(int graphStyle) {
        // Any code other than the five styles leaves the current style unchanged; a new style only
        // takes effect at the next chart fill.
        if (graphStyle != GRAPH_STYLE_STEP
                && graphStyle != GRAPH_STYLE_DISTANCE
                && graphStyle != GRAPH_STYLE_CALORIE
                && graphStyle != GRAPH_STYLE_HEART_RATE
                && graphStyle != GRAPH_STYLE_SLEEP
                ) {
            return;
        }
        mGraphStyle = graphStyle;
    }

    public int getGraphStyle() {
        return mGraphStyle;
    }

    /**
     * Returns mi when the user's height unit matches the US height-unit string, and km otherwise.
     * A user not named Guest (in any case) is read by login_email from that user's database; Guest
     * reads the guest record.
     */
    private String getCurrentDistanceUnit() {
        String unit = "km";
        RegistrationInfoBean bean;
        DataBase db;
        // ゲストユーザーか判別
        if (!ADSharedPreferences.getString(
                "login_username", "").equalsIgnoreCase(
                        "Guest")) {
            String userName = ADSharedPreferences.getString(
                    "login_username", "");
            db = new DataBase(getActivity(), userName);
            bean = db.getUserDetailAccount(ADSharedPreferences.getString(
                    "login_email", ""));
        } else {
            db = new DataBase(getActivity());
            bean = db.getGuestInfo();
        }
        if (bean.getUserHeightUnit().equalsIgnoreCase(
                getResources().getString(R.string.height_unit_us))) {
            unit = "mi";
        }
        db.close();
        return unit;
    }

    /**
     * Points placed by the most recent add call; see mDataCount.
     */
    protected int getDataCount() {
        return mDataCount;
    }

    /**
     * ShinobiChart上に表示するダミーのデータアダプターを取得する（X軸の基準設定となる）
     *
     * @param nonDummyDataAdapter
     *            本来表示したいデータアダプター
     * @param maxDataCount
     *            X軸のデータ数
     * @return X軸設定がなされたダミー用のデータアダプター
     */
    private DataAdapter<Date, Float> getInDummyDataAdapter(DataAdapter<Date, Float> nonDummyDataAdapter, int maxDataCount) {
        // Slot times are kept in xAxisDateList so real points can be matched to a slot by an equal
        // Date.
        ArrayList<Date> xAxisDateList = new ArrayList<Date>();
        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        // An empty source adapter gives an empty result, because its first x value fixes the
        // period the slots are laid out from.
        if (nonDummyDataAdapter.size() == 0) {
            return dataAdapter;
        }
        // The first point in adapter order, not the earliest one, anchors the period; the add
        // methods append in key or list order.
        Date startDate = nonDummyDataAdapter.get(0).getX();

        // Calendar.getInstance uses the default time zone and locale, which decide where the
        // period start below falls.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);

        // 表示中のフラグメントに応じて、起点を期間の先頭に設定する
        String fragmentTag = getFragmentTag();
        if (fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartDaily.FRAGMENT_TAG)) {
            // Only the hour is reset for the daily view; minutes, seconds and milliseconds keep
            // the first point's values, so a first point at 09:10:00.000 gives slots starting at
            // 00:10:00.000.
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        } else if (fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartWeekly.FRAGMENT_TAG)) {
            // The weekly view moves to the week's minimum DAY_OF_WEEK, and any other tag moves to
            // the first day of the month; both keep the first point's time of day.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMinimum(Calendar.DAY_OF_WEEK));
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        }

        Date date = null;

        // The clone is walked forward so the loop does not change calendar.
        Calendar tempCalendar = (Calendar) calendar.clone();

        // Builds maxDataCount zero-valued slots, ten minutes apart in the daily view (6 * 24 = 144
        // slots cover one day) and one day apart otherwise; e.g. count 3 from 00:10 gives 00:10,
        // 00:20, 00:30. A count of zero or less gives an empty result.
        for (int i = 0; i < maxDataCount; i++) {
            if (fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartDaily.FRAGMENT_TAG)) {
                date = tempCalendar.getTime();
                xAxisDateList.add(date);
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(tempCalendar.getTime(), Float.valueOf(0.0f));
                dataAdapter.add(dataPoint);
                tempCalendar.add(Calendar.MINUTE, 10);
            } else {
                date = tempCalendar.getTime();
                xAxisDateList.add(date);
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(tempCalendar.getTime(), Float.valueOf(0.0f));
                dataAdapter.add(dataPoint);
                tempCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        // Each real point replaces the slot with an equal time; points between slots or past the
        // last slot are dropped, and when several points hit one slot the later one wins.
        for (int i = 0; i < nonDummyDataAdapter.size(); i++) {
            DataPoint<Date, Float> dataPoint = (DataPoint<Date, Float>) nonDummyDataAdapter.get(i);
            int index = xAxisDateList.indexOf(dataPoint.getX());
            if (index >= 0) {
                dataAdapter.set(index, dataPoint);
            }
        }
        return dataAdapter;
    }

    
    /**
     * Daily steps series from a bean list: each bean's getDateTimeStamp is read as epoch
     * milliseconds, and the series is laid onto 144 ten-minute slots.
     */
    private void addStepValuesNew(ShinobiChart chart, ArrayList<Lifetrack_infobean> _ListObject) {

        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        Calendar calendar = getCalendar();
        mDataCount = 0;

        for (Lifetrack_infobean i : _ListObject) {

            // A timestamp that is not a whole number throws NumberFormatException, stopping the
            // fill before any series is added.
            long milliSecond = Long.valueOf(i.getDateTimeStamp());
            calendar.setTimeInMillis(milliSecond);
            Float value = Float.valueOf(i.getSteps());
            Date date = calendar.getTime();
            DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

            if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), i)) {
                mDataCount++;
                dataAdapter.add(dataPoint);
            }
        }


        DataAdapter<Date, Float> inDataAdapter = getInDummyDataAdapter(dataAdapter, 6 * 24);
        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(inDataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_STEPS);
        chart.addSeries(columnSeries);
    }

    /**
     * Daily distance series; the unit is looked up for each bean and converted as in
     * addDistanceValues.
     */
    private void addDistanceValuesNew(ShinobiChart chart, ArrayList<Lifetrack_infobean> _ListObject) {
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        Calendar calendar = getCalendar();
        mDataCount = 0;


        for (Lifetrack_infobean i : _ListObject) {
            long milliSecond = Long.valueOf(i.getDateTimeStamp());
            calendar.setTimeInMillis(milliSecond);
            // 単位取得
            String unitDistance = getCurrentDistanceUnit();
            double dObject = Double.valueOf(i.getDistance());

            Float value;
            if (unitDistance.equalsIgnoreCase("mi")) {
                Double d = Double.valueOf(dObject) * 0.621371;
                value = Float.valueOf(String.valueOf(d));
            } else {
                value = Float.valueOf(String.valueOf(dObject));
            }
            Date date = calendar.getTime();
            DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

            if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), i)) {
                mDataCount++;
                dataAdapter.add(dataPoint);
            }
        }

        DataAdapter<Date, Float> inputDataAdapter = getInDummyDataAdapter(dataAdapter, 6 * 24);
        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(inputDataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_DISTENCE);
        
        chart.addSeries(columnSeries);
    }

    /**
     * Daily calorie series from getCal, laid onto 144 ten-minute slots.
     */
    private void addCalorieValuesNew(ShinobiChart chart, ArrayList<Lifetrack_infobean> _ListObject) {

        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        Calendar calendar = getCalendar();
        mDataCount = 0;

        for (Lifetrack_infobean i : _ListObject) {

            long milliSecond = Long.valueOf(i.getDateTimeStamp());
            calendar.setTimeInMillis(milliSecond);
            Float value = Float.valueOf(i.getCal());
            Date date = calendar.getTime();
            DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

            if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), i)) {
                mDataCount++;
                dataAdapter.add(dataPoint);
            }
        }

        DataAdapter<Date, Float> inputDataAdapter = getInDummyDataAdapter(dataAdapter,  6 * 24);
        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(inputDataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_CALORIE);
        chart.addSeries(columnSeries);
    }

    /**
     * Daily heart-rate series from getHeartRate, laid onto 144 ten-minute slots.
     */
    private void addHeartRateValuesNew(ShinobiChart chart, ArrayList<Lifetrack_infobean> _ListObject) {
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        Calendar calendar = getCalendar();
        mDataCount = 0;


        for (Lifetrack_infobean i : _ListObject) {

            long milliSecond = Long.valueOf(i.getDateTimeStamp());
            calendar.setTimeInMillis(milliSecond);
            Float value = Float.valueOf(i.getHeartRate());
            Date date = calendar.getTime();
            DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

            if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), i)) {
                mDataCount++;
                dataAdapter.add(dataPoint);
            }
        }

        DataAdapter<Date, Float> inputDataAdapter = getInDummyDataAdapter(dataAdapter,  6 * 24);
        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(inputDataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_HEART_RATE);
        chart.addSeries(columnSeries);
    }

    /**
     * Daily sleep series, divided by 60 as in addSleepValues and laid onto 144 ten-minute slots.
     */
    private void addSleepValuesNew(ShinobiChart chart, ArrayList<Lifetrack_infobean> _ListObject) {
        initDataPointSearchMap();

        DataAdapter<Date, Float> dataAdapter = new SimpleDataAdapter<Date, Float>();

        Calendar calendar = getCalendar();
        mDataCount = 0;


        for (Lifetrack_infobean i : _ListObject) {
            long milliSecond = Long.valueOf(i.getDateTimeStamp());
            calendar.setTimeInMillis(milliSecond);
            // 時間に変換
            Float value = Float.valueOf(i.getSleep()) / 60;
            Date date = calendar.getTime();
            DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, value);

            if (!putDataPoiontSearchMap(date.getTime(), value.longValue(), i)) {
                mDataCount++;
                dataAdapter.add(dataPoint);
            }
        }

        DataAdapter<Date, Float> inputDataAdapter = getInDummyDataAdapter(dataAdapter,  6 * 24);

        ColumnSeries columnSeries = getColumnSeries(getActivity().getResources().getColor(R.color.graph_color_am_step));
        columnSeries.setDataAdapter(inputDataAdapter);
        columnSeries.setStackId(LINE_SERIES_ID_SLEEP);
        chart.addSeries(columnSeries);
    }
    
    /**
     * Returns the same value as getGraphStyle.
     */
    protected int returnGraphStyle() {
        return mGraphStyle;
    }



    // ///////////////////////////Stats API specific methods
    /*To make the request and set the data to the new adapter*/
    private class queryActivityMonitor extends AsyncTask<String, String, String> {

        /**
         * Query range passed from chartAddValuesNew and placed unchanged in the request URL.
         */
        private String _minDate;
        private String _maxDate;

        /**
         * The measurement type argument is not kept; the request and the parsing use activity.
         */
        private queryActivityMonitor(String _measurementType, String _startDate, String _endDate) {

            this._minDate = _startDate;
            this._maxDate = _endDate;
        }

        /**
         * Filled in doInBackground from shared preferences before the request is built.
         */
        private String userID = "";
        private String auth_token = "";
        /**
         * Readings parsed from the response; the same list is charted and then saved by the
         * delayed task, so it must not be cleared between those steps.
         */
        private ArrayList<Lifetrack_infobean> insertObjectList = new ArrayList<Lifetrack_infobean>();

        @Override
        protected void onPreExecute() {

            Log.d("Sim", "The min time is " + _minDate);
            Log.d("Sim", "The max date is " + _maxDate);
        }

        @Override
        protected String doInBackground(String... params) {

            userID = ADSharedPreferences.getString("userId", "");
            auth_token = ADSharedPreferences.getString("auth_token", "");
            RegistrationInfoBean info = new RegistrationInfoBean();
            // The zone is read from a newly constructed bean; when that gives null, the device's
            // default zone id is used.
            String timeZone = info.getUserTimeZone();

            if (timeZone == null) {

                timeZone = TimeZone.getDefault().getID();
            }

            info.setUserTimeZone(timeZone);
            String requestUrl = "";

            // isTimeZoneADR chooses between the two endpoint constants.
            if (ANDMedicalUtilities.isTimeZoneADR(timeZone)) {

                requestUrl = AndMedicalConstant.GET_ACTIVITY_MONITOR_URL_RUSSIA;

            } else {

                requestUrl = AndMedicalConstant.GET_ACTIVITY_MONITOR_URL;
            }

            String response = "";
            ConnectionManager httpPost = new ConnectionManager();
            String requestUrl2 = requestUrl + userID + "&query_time_start=" + _minDate + "&query_time_end=" + _maxDate + "&reading_type=" + "activity";
            Log.d("Sim","Calling the cloud for 10 min data");
            // The auth token is passed to setUpHttpGet separately from the URL.
            response = httpPost.setUpHttpGet(requestUrl2, auth_token);
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            super.onPostExecute(response);
            if (getActivity() == null) {
                return;
            }
            String readingType = "activity";
            parseDeviceReadings(response, readingType);

        }

        /**
         * Parses the response into insertObjectList, charts that list for the current style on
         * mShinobiChart, then schedules the save; a null or empty response skips all three, so no
         * series is added.
         */
        private synchronized void parseDeviceReadings(String response, String measurementType) {
            String currentUser = ADSharedPreferences.getString("login_username", "");
            // Opened here and closed by the delayed save; it also replaces the shared db field.
            final DataBase saveDb = new DataBase(getActivity(), currentUser);
            db = saveDb;
            JSONObject jsonObjectMain, jsonObjectData;
            if (response != null && !response.equalsIgnoreCase("")) {

                try {
                    jsonObjectMain = new JSONObject(response);
                    Log.d("Sim", "enter condition of parseDeviceReading and is " + jsonObjectMain.toString());

                    // A missing statusCode defaults to 0, so only an explicit 200 is parsed; any
                    // other code leaves the list empty and an empty series is still charted.
                    String _statusCode = "0";
                    if (jsonObjectMain.has("statusCode")) {
                        _statusCode = jsonObjectMain.getString("statusCode");
                    }
                    String _statusMessage = "";
                    if (jsonObjectMain.has("statusMessage")) {
                        _statusMessage = jsonObjectMain.getString("statusMessage");
                    }

                    if (_statusCode.equalsIgnoreCase("200")) {

                        jsonObjectData = jsonObjectMain.getJSONObject("entity");
                        if (jsonObjectData != null) {

                            JSONArray readingDAtaMainObject = jsonObjectData.getJSONArray("userReadings");
                            if (readingDAtaMainObject != null) {

                                // Cleared before parsing so the list holds only this response's
                                // readings.
                                insertObjectList.clear();

                                for (int i = 0; i < readingDAtaMainObject.length(); i++) {
                                    Lifetrack_infobean infoObject = new Lifetrack_infobean();
                                    JSONObject valueObject = readingDAtaMainObject.getJSONObject(i);
                                    Log.d("Sim-value","The reading value inside is " + valueObject.toString());
                                    String reading_type = valueObject.getString("readingType");
                                    // readingTakenTime is kept raw as the millisecond timestamp
                                    // that the daily add methods parse, and also converted to a
                                    // date-time string for the display fields.
                                    String _readingendingtime = valueObject.getString("readingTakenTime");

                                    //setting reading taken time for each reading to the model

                                    infoObject.setDateTimeStamp(valueObject.getString("readingTakenTime"));
                                    _readingendingtime = ANDMedicalUtilities.convertmstodate(Long.parseLong(_readingendingtime));
                                    Log.v("Sim", "reading datetime in milliseconds is" + _readingendingtime);

                                    if (valueObject.has("deviceId")) {
                                        infoObject.setDeviceId(valueObject.getString("deviceId"));
                                    }
                                    //setting the readingtype for each reading to the model

                                    infoObject.setReadingType(reading_type);
                                    infoObject.setReadingTakenTime(_readingendingtime);
                                    // The converted string is split at T into date and time, and
                                    // the time is cut to hours and minutes, e.g. 09:30:15 is
                                    // stored as 09:30; a string without T throws and empties the
                                    // list in the catch.
                                    String time = _readingendingtime.split("T")[0];
                                    String mTime = _readingendingtime.split("T")[1];
                                    String displayTime = mTime.split(":")[0] + ":" + mTime.split(":")[1];
                                    infoObject.setTime(displayTime);
                                    infoObject.setDate(time);
                                    infoObject.setIsSynced("yes");

                                    JSONArray measureMentsArray = valueObject.getJSONArray("measurements");

                                    for (int j = 0; j < measureMentsArray.length(); j++) {

                                        JSONObject individualDataVal = measureMentsArray.getJSONObject(j);
                                        Log.d("Sim-activity","the individual data value is " + individualDataVal.toString());
                                        // Always true here, because onPostExecute passes activity.
                                        if (measurementType.equalsIgnoreCase("activity")) {
                                            String measurementTypes = "";
                                            String measurementUnits = "";
                                            String measurementValue = "";
                                            if (individualDataVal.has("measurementType")) {
                                                measurementTypes = individualDataVal.getString("measurementType");
                                            }
                                            if (individualDataVal.has("units")) {
                                                measurementUnits = individualDataVal.getString("units");
                                            }
                                            if (individualDataVal.has("value")) {
                                                measurementValue = individualDataVal.getString("value");
                                            }

                                            Log.d("Sim-activity","The measurement type is " + measurementTypes);
                                            Log.d("Sim-activity","The value is " + measurementValue);

                                            // A measurement lacking its type, unit or value is
                                            // skipped, leaving the bean's fields for it unset.
                                            if (!measurementValue.isEmpty() && !measurementUnits.isEmpty() && !measurementTypes.isEmpty()) {


                                                if (measurementTypes.equalsIgnoreCase("distance")) {
                                                    // Distance is stored in both units to two decimals:
                                                    // 5 km gives 3.11 miles, and 2 given as mi, miles or
                                                    // mile gives 3.22 km. Any other unit sets only the
                                                    // unit, not the values.
                                                    if (measurementUnits.equalsIgnoreCase("km")) {
                                                        infoObject.setDistanceInMiles(String.format("%.2f", (float) (Float.valueOf(measurementValue) * 0.621371)));
                                                        infoObject.setDistance(measurementValue);

                                                    } else if (measurementUnits.equalsIgnoreCase("miles")) {
                                                        infoObject.setDistance(String.format("%.2f", (float) (Float.valueOf(measurementValue) * 1.60934)));
                                                        infoObject.setDistanceInMiles(measurementValue);
                                                    } else if (measurementUnits.equalsIgnoreCase("mi")) {
                                                        infoObject.setDistance(String.format("%.2f", (float) (Float.valueOf(measurementValue) * 1.60934)));
                                                        infoObject.setDistanceInMiles(measurementValue);
                                                    } else if (measurementUnits.equalsIgnoreCase("mile")) {
                                                        infoObject.setDistance(String.format("%.2f", (float) (Float.valueOf(measurementValue) * 1.60934)));
                                                        infoObject.setDistanceInMiles(measurementValue);
                                                    }
                                                    infoObject.setDistanceUnit(measurementUnits);
                                                } else if (measurementTypes.equalsIgnoreCase("calories")) {
                                                    infoObject.setCal(measurementValue);
                                                    infoObject.setCalorieUnits(measurementUnits);
                                                } else if (measurementTypes.equalsIgnoreCase("steps")) {
                                                    infoObject.setSteps(measurementValue);
                                                    infoObject.setStepsUnits(measurementUnits);
                                                } else if (measurementTypes.equalsIgnoreCase("pulse")) {
                                                    Log.v("tag bpm", measurementValue);
                                                    infoObject.setHeartRate(measurementValue);
                                                    infoObject.setHeartRateUnit(measurementUnits);
                                                }


                                            }
                                        }
                                    }
                                    // Each reading is added once all its measurements are read,
                                    // whether or not any field was set.
                                    insertObjectList.add(infoObject);
                                }
                            }
                            Log.d("Sim","The size of the listi for data added is " + insertObjectList.size());

                        } else {
                            Log.d("Sim","Error getting data fromt the cloud");
                        }
                    }


                } catch (Exception e) {
                    // A parse error ends the loop early. Beans added before it are dropped from
                    // insertObjectList, so nothing partial is charted or saved below.
                    e.printStackTrace();
                    insertObjectList.clear();
                }

                Log.v("Parse is " + measurementType, "" + insertObjectList.size());

                // The list is charted before it is saved; after a parse failure the list is empty
                // and an empty series is drawn.
                if (mGraphStyle == GRAPH_STYLE_STEP) {
                    addStepValuesNew(mShinobiChart, insertObjectList);
                } else if (mGraphStyle == GRAPH_STYLE_DISTANCE) {
                    addDistanceValuesNew(mShinobiChart, insertObjectList);
                } else if (mGraphStyle == GRAPH_STYLE_CALORIE) {
                    addCalorieValuesNew(mShinobiChart, insertObjectList);
                } else if (mGraphStyle == GRAPH_STYLE_HEART_RATE) {
                    addHeartRateValuesNew(mShinobiChart, insertObjectList);
                } else if (mGraphStyle == GRAPH_STYLE_SLEEP) {
                    addSleepValuesNew(mShinobiChart, insertObjectList);
                }

                // 取得データを少し遅らせてDBに保存する
                if (measurementType.equalsIgnoreCase("activity")) {
                    // The Handler is created on the main thread inside onPostExecute, so the save
                    // runs there 1500 ms later, after the chart has been filled.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {

                                                Log.d("Sim", "Adding data to the database");

                                                    // Saves the same list that was charted, even when it
                                                    // is empty, then closes the database opened at the
                                                    // start of parsing.
                                                    saveDb.lifetrackentry(insertObjectList);
                                                    saveDb.close();

                                            }
                                        }
                            , 1500);

                }
            }
        }
    }
}
