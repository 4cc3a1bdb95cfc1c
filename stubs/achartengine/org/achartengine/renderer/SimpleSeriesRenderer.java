/*
 * Stand-in for achartengine's org.achartengine.renderer.SimpleSeriesRenderer: how one series is
 * drawn (its colour).
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

    private int mColor = Color.BLUE;
    /**
     * Chart values are stored here but never drawn.
     */
    private boolean mDisplayChartValues;
    private float mChartValuesTextSize = 10;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public void setChartValuesTextSize(float size) {
        mChartValuesTextSize = size;
    }
}
