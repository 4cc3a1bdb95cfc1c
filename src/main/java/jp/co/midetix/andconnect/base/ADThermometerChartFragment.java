/*
 * Thermometer chart: plots one temperature line from the records grouped in mCrosshairPositionMap,
 * using the values ThermometerUtilites converts from each record. It uses the same scheme as the
 * other measure charts: keys read as epoch milliseconds, each record offset by its list position,
 * and points whose (timestamp, value) slot is already taken left out. The class stays abstract
 * because fixTimeValue is left to subclasses. setDisplayData accepts a null record and still
 * passes it on to the listener.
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
import jp.co.midetix.andconnect.utilities.ThermometerUtilites;

public abstract class ADThermometerChartFragment extends ADMeasureGraphFragment {

    public static int GRAPH_STYLE_THERMOMETER = 0x01;
    private static final int LINE_SERIES_ID_THERMOMETER = 0x64;

    protected int YAXIS_MAX_VALUE = 10000;
    protected int YAXIS_MIN_VALUE = 0;

    private int mGraphStyle = GRAPH_STYLE_THERMOMETER;
    /**
     * Number of points actually added during the most recent addThermometerValues run.
     */
    private int mDataCount = 0;

    public ADThermometerChartFragment() {
        super();
    }

    protected void initShinobiChart(ChartView chartView) {
        super.initShinobiChart(chartView);

        ShinobiChart chart = getShinobiChart();
        if (chart == null) {
            return;
        }

    }


    // ------------------------------
    // Display Current Value
    // ------------------------------

    // アクテビティ側の表示を更新する。
    @Override
    protected void setDisplayData(Lifetrack_infobean infobean) {
        // A null record keeps the previous date and time, but is still passed to the listener.
        if (infobean != null) {
            mCurrentTime = infobean.getTime();
            mCurrentDate = infobean.getDate();
        }

        if (changeValueListener != null) {
            changeValueListener.onChangeValue(infobean);
        }

    }

    @Override
    protected void setErrorCase() {
        // Zero temperature stamped with the last date and time shown, or null ones if nothing has
        // been shown yet.
        Lifetrack_infobean error = new Lifetrack_infobean();
        error.setThermometerValue("0");
        error.setDate(mCurrentDate);
        error.setTime(mCurrentTime);

        if (changeValueListener != null) {
            changeValueListener.onChangeValue(error);
        }

    }

    @Override
    protected void chartAddValues(ShinobiChart mChart) {
        if (mChart == null || mCrosshairPositionMap == null) {
            return;
        }

        if (mGraphStyle == GRAPH_STYLE_THERMOMETER) {
            addThermometerValues(mChart, mCrosshairPositionMap);
        }
    }

    private void addThermometerValues(ShinobiChart mChart, HashMap<String, List<Lifetrack_infobean>> map) {
        initDataPointSearchMap();
        DataAdapter tpDataAdapter = new SimpleDataAdapter<Date, Float>();

        // 日時順にソートを行う
        ArrayList<String> sortArray = new ArrayList<String>(map.keySet());
        collectionSortString(sortArray);

        // 温度の表示
        Calendar calendar = getCalendar();
        mDataCount = 0;
        for (String keyDate : sortArray) {
            List<Lifetrack_infobean> timeEntries = map.get(keyDate);

            for (Lifetrack_infobean infobean : timeEntries) {
                calendar.setTimeInMillis(Long.valueOf(keyDate));

                // Only records with no temperature are skipped; unlike the oximeter chart, a "0"
                // value is still plotted.
                if (infobean.getThermometerValue() == null) {
                    continue;
                }

                Float temperature = ThermometerUtilites.convertValueFromDegreeUnit(infobean);

                calendar.add(Calendar.MILLISECOND, timeEntries.indexOf(infobean));
                Date date = calendar.getTime();
                DataPoint<Date, Float> dataPoint = new DataPoint<Date, Float>(date, temperature);
                // The lookup key uses the temperature truncated to a whole number while the point
                // keeps the float. For example, 36.7 and 36.2 at the same millisecond share slot
                // 36, so only the first is plotted and counted.
                if (!putDataPoiontSearchMap(date.getTime(), temperature.longValue(), infobean)) {
                    mDataCount++;
                    tpDataAdapter.add(dataPoint);
                }
            }
        }

        // Thermometer
        LineSeries series = getLineSeries(getActivity().getResources().getColor(R.color.thermometer_theme_color));
        series.setDataAdapter(tpDataAdapter);
        series.setStackId(LINE_SERIES_ID_THERMOMETER);
        mChart.addSeries(series);
    }

    /**
     * Only one style exists, so any other mode is ignored.
     */
    public void changeGraphStyle(int mode) {
        if (mode != GRAPH_STYLE_THERMOMETER) {
            return;
        }
        mGraphStyle = mode;
    }

    public int getGraphStyle() {
        return mGraphStyle;
    }
}
