/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The chart of a ChartView: its series and axes. */
public class ShinobiChart {

    public interface OnSnapshotDoneListener {
        void onSnapshotDone(Bitmap bitmap);
    }

    private final ChartView chartView;
    private final List<Series<?>> series = new ArrayList<Series<?>>();
    private final List<Axis<?>> xAxes = new ArrayList<Axis<?>>();
    private final List<Axis<?>> yAxes = new ArrayList<Axis<?>>();
    private String licenseKey;
    private OnSnapshotDoneListener snapshotDoneListener;

    ShinobiChart(ChartView chartView) {
        this.chartView = chartView;
    }

    public void setLicenseKey(String key) {
        licenseKey = key;
    }

    public void addSeries(Series<?> s) {
        series.add(s);
    }

    public void removeSeries(Series<?> s) {
        series.remove(s);
    }

    public List<Series<?>> getSeries() {
        return Collections.unmodifiableList(new ArrayList<Series<?>>(series));
    }

    public void addXAxis(Axis<?> axis) {
        xAxes.add(axis);
    }

    public void addYAxis(Axis<?> axis) {
        yAxes.add(axis);
    }

    public void removeXAxis(Axis<?> axis) {
        xAxes.remove(axis);
    }

    public void removeYAxis(Axis<?> axis) {
        yAxes.remove(axis);
    }

    public List<Axis<?>> getAllXAxes() {
        return Collections.unmodifiableList(new ArrayList<Axis<?>>(xAxes));
    }

    public List<Axis<?>> getAllYAxes() {
        return Collections.unmodifiableList(new ArrayList<Axis<?>>(yAxes));
    }

    /** The first X axis, or null. */
    public Axis<?> getXAxis() {
        return xAxes.isEmpty() ? null : xAxes.get(0);
    }

    /** The first Y axis, or null. */
    public Axis<?> getYAxis() {
        return yAxes.isEmpty() ? null : yAxes.get(0);
    }

    public void redrawChart() {
        chartView.postInvalidate();
    }

    public void setOnSnapshotDoneListener(OnSnapshotDoneListener listener) {
        snapshotDoneListener = listener;
    }

    /** Draws the view into a bitmap on the main thread and hands it to the listener. */
    public void requestSnapshot() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, chartView.getWidth()),
                        Math.max(1, chartView.getHeight()), Bitmap.Config.ARGB_8888);
                chartView.draw(new Canvas(bitmap));
                if (snapshotDoneListener != null) {
                    snapshotDoneListener.onSnapshotDone(bitmap);
                }
            }
        });
    }
}
