/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

public class ColumnSeriesStyle extends SeriesStyle {
    // a plain blue until the app sets one, so that bars of an unstyled series show
    private int areaColor = 0xFF3F7FBF;
    private int areaColorGradient;
    private boolean lineShown = true;

    public void setAreaColor(int color) {
        areaColor = color;
    }

    public int getAreaColor() {
        return areaColor;
    }

    public void setAreaColorGradient(int color) {
        areaColorGradient = color;
    }

    public void setLineShown(boolean shown) {
        lineShown = shown;
    }
}
