/*
 * Stand-in for achartengine's org.achartengine.renderer.XYMultipleSeriesRenderer: the XY chart's
 * axes (titles, ranges, labels and their text labels), pan/zoom, bar spacing and point size.
 * setRange(x min, x max, y min, y max) sets the same ranges as the four min/max setters.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

/**
 * Axis titles, label counts, angles, alignments and colours, pan, zoom and margins colour are
 * stored with no getter and never change drawing here, unlike achartengine.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {

    private String mXTitle = "";
    private String mYTitle = "";
    /**
     * All four limits start at 0, so the stub's view draws nothing until a range is set, whereas
     * achartengine works out limits left unset from the data.
     */
    private final double[] mRange = {0, 0, 0, 0};
    private int mXLabels = 5;
    private int mYLabels = 5;
    private float mXLabelsAngle;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private int mXLabelsColor = Color.LTGRAY;
    private final Map<Integer, Integer> mYLabelsColor = new TreeMap<Integer, Integer>();
    private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
    private float mAxisTitleTextSize = 12;
    private float mPointSize = 3;
    private double mBarSpacing;
    private boolean mPanX = true, mPanY = true, mZoomX = true, mZoomY = true;
    private int mMarginsColor = Color.TRANSPARENT;

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public void setYTitle(String title) {
        mYTitle = title;
    }

    public double getXAxisMin() {
        return mRange[0];
    }

    public void setXAxisMin(double min) {
        mRange[0] = min;
    }

    public double getXAxisMax() {
        return mRange[1];
    }

    public void setXAxisMax(double max) {
        mRange[1] = max;
    }

    public double getYAxisMin() {
        return mRange[2];
    }

    public void setYAxisMin(double min) {
        mRange[2] = min;
    }

    public double getYAxisMax() {
        return mRange[3];
    }

    public void setYAxisMax(double max) {
        mRange[3] = max;
    }

    public void setRange(double[] range) {
        System.arraycopy(range, 0, mRange, 0, 4);
    }

    public void setXLabels(int count) {
        mXLabels = count;
    }

    public void setYLabels(int count) {
        mYLabels = count;
    }

    public void setXLabelsAngle(float angle) {
        mXLabelsAngle = angle;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor.put(scale, color);
    }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    /** The text labels of the X axis by position. */
    public Map<Double, String> getXTextLabels() {
        return mXTextLabels;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public float getPointSize() {
        return mPointSize;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    public double getBarSpacing() {
        return mBarSpacing;
    }

    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    public void setPanEnabled(boolean x, boolean y) {
        mPanX = x;
        mPanY = y;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        mZoomX = x;
        mZoomY = y;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }
}
