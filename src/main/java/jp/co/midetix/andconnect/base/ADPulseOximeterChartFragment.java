/*
 * Pulse oximeter chart: builds either SpO2 and pulse-rate line series or a pulse-rate-only series
 * from mCrosshairPositionMap, depending on the selected graph style. Each group key is read as
 * epoch milliseconds. Records within a group get their list position added in milliseconds, so
 * they land on distinct x values. Every plotted point goes into the data point search map so it
 * can be traced back to its record, and a point whose timestamp and value slot is already taken is
 * not plotted. setDisplayData reports the current record to the listener, and setErrorCase reports
 * an all-zero record.
 */
package jp.co.midetix.andconnect.base;

import android.util.Log;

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

public class ADPulseOximeterChartFragment extends ADMeasureGraphFragment {

    /**
     * The two values changeGraphStyle accepts; any other value is ignored.
     */
    public static int GRAPH_STYLE_SPO2 = 0x01;
    public static int GRAPH_STYLE_PR = 0x02;
    private static int LINE_SERIES_ID_SPO2 = 0x64;
    private static int LINE_SERIES_ID_PR = 0xC8;
    private static int LINE_SERIES_ID_PI = 0x12C;

    private int mGraphStyle = GRAPH_STYLE_SPO2;

    public ADPulseOximeterChartFragment() {
        super();
    }

    /**
     * Adds only logging on top of the base setup.
     */
    protected void initShinobiChart(ChartView chartView) {
        super.initShinobiChart(chartView);

        Log.d("Sim-Shinobi", "calling the init shinobi in BP");

        ShinobiChart chart = getShinobiChart();
        if (chart == null) {
            return;
        }
        Log.d("Sim-Shinobi", "calling the init shinobi setting listener in OX");

    }

    @Override
    protected long fixTimeValue(long startTimeStamp) {
        return 0;
    }

    // ------------------------------
    // Display Current Value
    // ------------------------------

    // アクテビティ側の表示を更新する。
    @Override
    protected void setDisplayData(Lifetrack_infobean infobean) {
        Log.d("Sim-Shinobi", "entered case of SetDisplayData");
        // Keeps the shown date and time so setErrorCase can stamp its zero record with them;
        // infobean must not be null here.
        mCurrentTime = infobean.getTime();
        mCurrentDate = infobean.getDate();

        if (changeValueListener != null) {
            changeValueListener.onChangeValue(infobean);
        }
    }

    @Override
    protected void setErrorCase() {
        // SpO2, pulse rate and PI all set to "0". The date and time are the ones last passed to
        // setDisplayData, or null if none has been shown yet.
        Lifetrack_infobean error = new Lifetrack_infobean();
        error.setSpO2("0");
        error.setSpO2PR("0");
        error.setSpO2PI("0");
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
        // Any other style plots nothing; changeGraphStyle only allows these two.
        if (mGraphStyle == GRAPH_STYLE_SPO2) {
            addOXValues(mChart, mCrosshairPositionMap);
        } else if (mGraphStyle == GRAPH_STYLE_PR) {
            addPlValues(mChart, mCrosshairPositionMap);
        }
    }

    private void addOXValues(ShinobiChart mChart, HashMap<String, List<Lifetrack_infobean>> map) {
        // Rebuilt on every build so points from an earlier build are not taken as duplicates.
        initDataPointSearchMap();
        DataAdapter spo2DataAdapter = new SimpleDataAdapter<Date, Integer>();
        DataAdapter prDataAdapter = new SimpleDataAdapter<Date, Integer>();

        // 日時順にソートを行う
        ArrayList<String> sortArray = new ArrayList<String>(map.keySet());
        collectionSortString(sortArray);

        // 酸素飽和度と脈拍の表示
        Calendar calendar = getCalendar();
        for (String keyDate : sortArray) {
            List<Lifetrack_infobean> timeEntries = map.get(keyDate);

            for (Lifetrack_infobean infobean : timeEntries) {
                // Reset for each record because the add below changes the calendar; without the
                // reset, offsets would add up across the records of a group.
                calendar.setTimeInMillis(Long.valueOf(keyDate));

                // Both values must be integer text; anything else, such as "97.5" or null, makes
                // Integer.valueOf throw a NumberFormatException.
                Integer spo2 = Integer.valueOf(infobean.getSpO2());
                Integer pr = Integer.valueOf(infobean.getSpO2PR());

                // Drops only records where both values are zero, such as the setErrorCase record;
                // a record with just one zero value is still plotted.
                if (spo2.intValue() == 0 && pr.intValue() == 0) {
                    continue;
                }

                // Offset by the record's position in its group as found by indexOf: under key
                // "1000", the record at index 2 is plotted at x = 1002 ms.
                calendar.add(Calendar.MILLISECOND, timeEntries.indexOf(infobean));
                Date date = calendar.getTime();
                DataPoint<Date, Integer> spo2Point = new DataPoint<Date, Integer>(date, spo2);
                // The SpO2 point is plotted only when its slot was empty.
                boolean spo2Added = !putDataPoiontSearchMap(date.getTime(), spo2, infobean);
                if (spo2Added) {
                    spo2DataAdapter.add(spo2Point);
                }
                DataPoint<Date, Integer> plPoint = new DataPoint<Date, Integer>(date, pr);
                // Both lines share one search map. If PR equals SpO2 and the SpO2 point was just
                // added, the PR put would find the slot taken, so the first clause plots PR
                // directly and skips that put. For example, with SpO2 98 and PR 98 both lines get
                // a point; with SpO2 98 and PR 72 the PR put alone decides.
                if ((spo2Added && pr.equals(spo2)) || !putDataPoiontSearchMap(date.getTime(), pr, infobean)) {
                    prDataAdapter.add(plPoint);
                }
            }
        }
        // SpO2 line
        LineSeries spo2ListenerSeries = getLineSeries(getActivity().getResources().getColor(R.color.graph_color_ox_spo2));
        // Colours are read through getActivity(), so this needs the fragment to be attached.
        spo2ListenerSeries.setDataAdapter(spo2DataAdapter);
        spo2ListenerSeries.setStackId(LINE_SERIES_ID_SPO2);
        spo2ListenerSeries.setCrosshairEnabled(true);
        mChart.addSeries(spo2ListenerSeries);
        // PR line
        LineSeries plListenerSeries = getLineSeries(getActivity().getResources().getColor(R.color.graph_color_ox_pr));
        plListenerSeries.setDataAdapter(prDataAdapter);
        plListenerSeries.setStackId(LINE_SERIES_ID_PR);
        spo2ListenerSeries.setCrosshairEnabled(true);
        mChart.addSeries(plListenerSeries);
    }

    private void addPlValues(ShinobiChart mChart, HashMap<String, List<Lifetrack_infobean>> map) {
        // Same steps as addOXValues, but for the pulse rate alone; only zero pulses are skipped.
        initDataPointSearchMap();
        DataAdapter plDataAdapter = new SimpleDataAdapter<Date, Integer>();

        // 日時順にソートを行う
        ArrayList<String> sortArray = new ArrayList<String>(map.keySet());
        collectionSortString(sortArray);

        Calendar calendar = getCalendar();
        for (String keyDate : sortArray) {
            List<Lifetrack_infobean> timeEntries = map.get(keyDate);

            for (Lifetrack_infobean infobean : timeEntries) {
                calendar.setTimeInMillis(Long.valueOf(keyDate));

                Integer pulse = Integer.valueOf(infobean.getSpO2PR());

                if (pulse == 0) {
                    continue;
                }

                calendar.add(Calendar.MILLISECOND, timeEntries.indexOf(infobean));
                Date date = calendar.getTime();
                DataPoint<Date, Integer> plPoint = new DataPoint<Date, Integer>(date, pulse);
                // A second record with the same timestamp and pulse is stored for lookup but not
                // plotted again.
                if (!putDataPoiontSearchMap(date.getTime(), pulse, infobean)) {
                    plDataAdapter.add(plPoint);
                }
            }
        }
        LineSeries plListenerSeries = getLineSeries(getActivity().getResources().getColor(R.color.graph_color_ox_pr));
        plListenerSeries.setDataAdapter(plDataAdapter);
        plListenerSeries.setStackId(LINE_SERIES_ID_PR);
        mChart.addSeries(plListenerSeries);
    }

    /**
     * Invalid modes leave the current style unchanged; a new style only shows the next time
     * chartAddValues runs.
     */
    public void changeGraphStyle(int mode) {
        if (mode != GRAPH_STYLE_SPO2 && mode != GRAPH_STYLE_PR) {
            return;
        }
        mGraphStyle = mode;
    }

    public int getGraphStyle() {
        return mGraphStyle;
    }
}
