/*
 * Base for measurement chart fragments: it builds styled ShinobiChart axes and series, and
 * collects measurement records under datetime keys so subclasses can plot them. cleanPointDatas
 * must run before putCrosshairPositionMap, which silently drops entries while the map is null.
 * initDataPointSearchMap must run before putDataPoiontSearchMap or getDataPoiontSearchMap, which
 * use that map without a null check. Subclasses override chartAddValues to turn the grouped
 * records into series, and setDisplayData and setErrorCase to report values through the registered
 * OnChangeValueListener. Here drawChart only empties the chart, and redrawingChart goes through
 * it.
 */
package jp.co.midetix.andconnect.base;

import android.graphics.Color;

import com.shinobicontrols.charts.Axis;
import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.ColumnSeries;
import com.shinobicontrols.charts.ColumnSeriesStyle;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.PointStyle;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.TickStyle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

public abstract class ADMeasureGraphFragment extends ADGraphFragment {

    /**
     * Receives the record the fragment treats as the current value; the subclasses call it from
     * setDisplayData and from setErrorCase.
     */
    public interface OnChangeValueListener {
        void onChangeValue(Lifetrack_infobean info);
    }

    protected OnChangeValueListener changeValueListener;
    public String mCurrentDate, mCurrentTime;

    /**
     * Null until cleanPointDatas runs. Subclasses read each key with Long.valueOf as epoch
     * milliseconds, so keys must be integer millisecond strings; a non-numeric key makes the sort
     * and the plotting throw.
     */
    protected HashMap<String, List<Lifetrack_infobean>> mCrosshairPositionMap;

    public ADMeasureGraphFragment() {
        super();
    }

    /**
     * Subclasses call this first and then do their own setup; when no chart is available it
     * returns without doing anything.
     */
    protected void initShinobiChart(ChartView chartView) {
        setChartView(chartView);
        ShinobiChart chart = getShinobiChart();
        if (chart == null) {
            return;
        }
    }

    /**
     * Creates a new map rather than clearing the old one, so anyone still holding the previous map
     * keeps its contents.
     */
    protected void cleanPointDatas() {
        mCrosshairPositionMap = new HashMap<String, List<Lifetrack_infobean>>();
    }

    protected void setDisplayData(Lifetrack_infobean infobean) {

    }

    protected void setErrorCase() {

    }

    /**
     * Removes series, then X axes, then Y axes, always taking index 0 until none are left. The
     * list is fetched again on each pass, so the loop ends whether the chart returns a live list
     * or a copy.
     */
    protected void cleanChart() {
        ShinobiChart shinobiChart = getShinobiChart();
        if (shinobiChart == null) {
            return;
        }
        while (shinobiChart.getSeries().size() > 0) {
            shinobiChart.removeSeries(shinobiChart.getSeries().get(0));
        }
        while (shinobiChart.getAllXAxes().size() > 0) {
            shinobiChart.removeXAxis(shinobiChart.getAllXAxes().get(0));
        }
        while (shinobiChart.getAllYAxes().size() > 0) {
            shinobiChart.removeYAxis(shinobiChart.getAllYAxes().get(0));
        }
        shinobiChart.redrawChart();
    }

    protected void drawChart() {
        cleanChart();
    }

    public void refreshChart() {
        ShinobiChart shinobiChart = getShinobiChart();
        if (shinobiChart == null) {
            return;
        }

        shinobiChart.redrawChart();
    }

    /**
     * Turns a start timestamp into a subclass-specific time value; the pulse oximeter fragment
     * returns 0 for any input.
     */
    protected abstract long fixTimeValue(long startTimeStamp);

    protected void chartAddValues(ShinobiChart mChart) {

    }

    /**
     * Gray number axis without gridlines, showing both major and minor ticks with a tick gap of 2
     * and gray labels at text size 10.
     */
    protected NumberAxis getAxis() {
        NumberAxis axis = new NumberAxis();
        axis.getStyle().setLineColor(Color.GRAY);
        axis.getStyle().getGridlineStyle().setGridlinesShown(false);

        TickStyle style = new TickStyle();
        style.areMinorTicksShown();
        style.setMinorTicksShown(true);
        style.setMajorTicksShown(true);
        style.areLabelsShown();
        style.setTickGap(2);
        style.setLabelColor(Color.GRAY);
        style.setLineColor(Color.GRAY);
        style.setLabelTextSize(10);

        axis.getStyle().setTickStyle(style);

        return axis;
    }

    /**
     * Same styling as getAxis, applied to a date/time axis.
     */
    protected DateTimeAxis getDateTimeAxis() {
        DateTimeAxis axis = new DateTimeAxis();
        axis.getStyle().setLineColor(Color.GRAY);
        axis.getStyle().getGridlineStyle().setGridlinesShown(false);

        TickStyle style = new TickStyle();
        style.areMinorTicksShown();
        style.setMinorTicksShown(true);
        style.setMajorTicksShown(true);
        style.areLabelsShown();
        style.setTickGap(2);
        style.setLabelColor(Color.GRAY);
        style.setLineColor(Color.GRAY);
        style.setLabelTextSize(10);

        axis.getStyle().setTickStyle(style);

        return axis;
    }

    /**
     * Line series with the crosshair enabled, drawn in lineColor with filled 5-radius points and
     * with selection turned off.
     */
    protected LineSeries getLineSeries(int lineColor) {
        LineSeries series = new LineSeries();

        series.setCrosshairEnabled(true);

        // データ点のスタイル設定
        PointStyle pointStyle = new PointStyle();
        pointStyle.setRadius(5);
        pointStyle.setPointsShown(true);
        pointStyle.setInnerColor(lineColor);
        pointStyle.setColor(lineColor);

        // グラフ線のスタイル設定
        LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) series.getStyle();
        lineSeriesStyle.setLineColor(lineColor);
        lineSeriesStyle.setPointStyle(pointStyle);

        PointStyle pStyle = ((LineSeriesStyle) series.getStyle()).getPointStyle();
        series.setSelectionMode(Series.SelectionMode.NONE);
        return series;
    }

    /**
     * Column series filled in one flat colour, since the gradient uses the same colour as the
     * fill, with no outline and single-point selection.
     */
    protected ColumnSeries getColumnSeries(int lineColor) {
        ColumnSeries series = new ColumnSeries();

        series.setCrosshairEnabled(true);

        ColumnSeriesStyle style = new ColumnSeriesStyle();
        style.setAreaColor(lineColor);
        style.setAreaColorGradient(lineColor);
        style.setLineShown(false);
        series.setStyle(style);

        series.setSelectionMode(Series.SelectionMode.POINT_SINGLE);

        return series;
    }

    public void changeGraphDatas(ArrayList<Lifetrack_infobean> datas, Lifetrack_infobean currentInfobean) {

    }

    // 日時ごとにデータをまとめて保持する
    protected void putCrosshairPositionMap(String datetime, Lifetrack_infobean infobean) {

        // A null key or record is ignored, and so is any put made before cleanPointDatas has
        // created the map.
        if (datetime == null || infobean == null) {
            return;
        }
        if (mCrosshairPositionMap == null) {
            return;
        }

        // Records sharing a key are appended in arrival order; subclasses later use each record's
        // position in this list as a millisecond offset on the x axis.
        List<Lifetrack_infobean> entries = mCrosshairPositionMap.get(datetime);
        if (entries == null) {
            entries = new ArrayList<Lifetrack_infobean>();
            mCrosshairPositionMap.put(datetime, entries);
        }
        entries.add(infobean);
    }

    // 日付順にソートを行う
    protected void collectionSortString(ArrayList<String> list) {
        // Compares keys as numbers rather than text, so "999" sorts before "1000"; a key that is
        // not a number makes Double.valueOf throw out of the sort.
        Collections.sort(list, new Comparator<String>() {
            public int compare(String o1, String o2) {
                Double data1 = Double.valueOf(o1);
                Double data2 = Double.valueOf(o2);
                return Double.compare(data1, data2);
            }
        });
    }

    // 時間順にソートを行う
    protected void collectionSortDatatime(List<Lifetrack_infobean> list) {

        Collections.sort(list, new Comparator<Lifetrack_infobean>() {
            // Joins date and time with "T", so it expects a date like yyyy-MM-dd and a time
            // starting with HH:mm; anything after the minutes is not compared.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());

            @Override
            public int compare(Lifetrack_infobean lhs, Lifetrack_infobean rhs) {
                int result = 0;

                try {
                    Date datetime1 = df.parse(lhs.getDate() + "T" + lhs.getTime());
                    Date datetime2 = df.parse(rhs.getDate() + "T" + rhs.getTime());

                    result = datetime1.compareTo(datetime2);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return result;
            }
        });
    }

    /**
     * Maps plotted x timestamp, then plotted value, to the records at that point, so a point on
     * the chart can be traced back to its records.
     */
    protected HashMap<Long, HashMap<Long, List<Lifetrack_infobean>>> mDataPointSearchMap;

    protected void initDataPointSearchMap() {
        mDataPointSearchMap = new HashMap<Long, HashMap<Long, List<Lifetrack_infobean>>>();
    }

    /**
     * Always stores the record, but returns true only if the (timestamp, value) slot already held
     * one. Callers plot a point only on false: a first put of (1000, 98) returns false, and a
     * second put of (1000, 98) returns true.
     */
    protected boolean putDataPoiontSearchMap(long timestamp, long pointvalue, Lifetrack_infobean infobean) {
        HashMap<Long, List<Lifetrack_infobean>> times = mDataPointSearchMap.get(timestamp);
        if (times == null) {
            times = new HashMap<Long, List<Lifetrack_infobean>>();
            mDataPointSearchMap.put(timestamp, times);
        }
        List<Lifetrack_infobean> timeOrValue = times.get(pointvalue);
        if (timeOrValue == null) {
            timeOrValue = new ArrayList<Lifetrack_infobean>();
            times.put(pointvalue, timeOrValue);
        }
        boolean isNotEmpty = !timeOrValue.isEmpty();
        timeOrValue.add(infobean);
        return isNotEmpty;
    }

    /**
     * Returns the latest record in the slot by date and time, or null if the slot is missing or
     * empty. It sorts the stored list in place, so later reads see it already ordered.
     */
    protected Lifetrack_infobean getDataPoiontSearchMap(long timestamp, long pointvalue) {
        HashMap<Long, List<Lifetrack_infobean>> times = mDataPointSearchMap.get(timestamp);
        if (times == null) {
            return null;
        }
        List<Lifetrack_infobean> timeOrValue = times.get(pointvalue);
        if (timeOrValue == null || timeOrValue.isEmpty()) {
            return null;
        }
        collectionSortDatatime(timeOrValue);
        Lifetrack_infobean result = timeOrValue.get(timeOrValue.size() - 1);
        return result;
    }

    protected Calendar getDefaultCalendar() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        return calendar;
    }

    /**
     * Clearing unsets every field, so a caller that sets only year, month and day gets midnight in
     * the default time zone.
     */
    protected Calendar getCalendar() {
        Calendar calendar = getDefaultCalendar();
        calendar.clear();
        return calendar;
    }

    protected Calendar getCalender(int year, int month, int day) {
        Calendar calendar = getCalendar();
        // Takes a 1-based month and converts it to Calendar's 0-based field: month 1 becomes 0,
        // which is January.
        calendar.set(year, month - 1, day);
        return calendar;
    }

    public void setOnChangeValueListener(OnChangeValueListener listener) {
        changeValueListener = listener;
    }

    /**
     * Public way to rebuild the chart; in this class that only empties it, and subclasses extend
     * drawChart.
     */
    public void redrawingChart() {
        drawChart();
    }

    public String getFragmentTag() {
        return "ADMeasureGraphFragment";
    }
}
