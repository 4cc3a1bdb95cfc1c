/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

/** An axis: its style, the default range and the range requested for display. */
public abstract class Axis<T> {
    private final AxisStyle style = new AxisStyle();
    protected Range<T> defaultRange;
    protected Range<T> displayedRange;

    public AxisStyle getStyle() {
        return style;
    }

    public Range<T> getDefaultRange() {
        return defaultRange;
    }
}
