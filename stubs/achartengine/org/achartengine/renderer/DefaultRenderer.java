/*
 * Stand-in for achartengine's org.achartengine.renderer.DefaultRenderer: the chart-wide settings
 * the graph boards give (titles, colours, text sizes, margins) and the series renderers, in order.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the series renderers, axes colour and background colour reach the stub's drawing; the
 * title, text size, labels colour, legend, grid, zoom-button and margin settings are stored with
 * no getter and never drawn, unlike achartengine.
 */
public class DefaultRenderer {

    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
    private String mChartTitle = "";
    private float mChartTitleTextSize = 15;
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    private int mAxesColor = Color.LTGRAY;
    private int mLabelsColor = Color.LTGRAY;
    private int mBackgroundColor = Color.WHITE;
    private boolean mApplyBackgroundColor;
    private boolean mShowLegend = true;
    private boolean mShowGrid;
    private boolean mClickEnabled;
    private boolean mZoomButtonsVisible;
    private int[] mMargins = {20, 30, 10, 20};

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void addSeriesRenderer(int index, SimpleSeriesRenderer renderer) {
        mRenderers.add(index, renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    public void setShowGrid(boolean show) {
        mShowGrid = show;
    }

    public boolean isClickEnabled() {
        return mClickEnabled;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }
}
