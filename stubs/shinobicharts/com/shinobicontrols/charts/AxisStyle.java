/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

/** Line colour, gridlines and ticks of an axis. */
public class AxisStyle {
    private int lineColor;
    private final GridlineStyle gridlineStyle = new GridlineStyle();
    private TickStyle tickStyle = new TickStyle();

    public void setLineColor(int color) {
        lineColor = color;
    }

    public GridlineStyle getGridlineStyle() {
        return gridlineStyle;
    }

    public void setTickStyle(TickStyle style) {
        tickStyle = style;
    }
}
