/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

/** Tick and label settings of an axis. */
public class TickStyle {
    private boolean minorTicksShown;
    private boolean majorTicksShown = true;
    private boolean labelsShown = true;
    private float tickGap;
    private int labelColor;
    private int lineColor;
    private float labelTextSize = 12f;

    public boolean areMinorTicksShown() {
        return minorTicksShown;
    }

    public void setMinorTicksShown(boolean shown) {
        minorTicksShown = shown;
    }

    public void setMajorTicksShown(boolean shown) {
        majorTicksShown = shown;
    }

    public boolean areLabelsShown() {
        return labelsShown;
    }

    public void setTickGap(float gap) {
        tickGap = gap;
    }

    public void setLabelColor(int color) {
        labelColor = color;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLabelTextSize(float size) {
        labelTextSize = size;
    }
}
