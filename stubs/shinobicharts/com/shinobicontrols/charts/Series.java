/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

/** A series: its data adapter, style and selection settings. */
public abstract class Series<T extends SeriesStyle> {
    public enum SelectionMode {
        NONE, POINT_SINGLE
    }

    private boolean crosshairEnabled;
    private SelectionMode selectionMode = SelectionMode.NONE;
    private DataAdapter<?, ?> dataAdapter;
    private Integer stackId;
    private T style;

    protected Series(T style) {
        this.style = style;
    }

    public void setCrosshairEnabled(boolean enabled) {
        crosshairEnabled = enabled;
    }

    public void setSelectionMode(SelectionMode mode) {
        selectionMode = mode;
    }

    public void setDataAdapter(DataAdapter<?, ?> adapter) {
        dataAdapter = adapter;
    }

    public DataAdapter<?, ?> getDataAdapter() {
        return dataAdapter;
    }

    public void setStackId(Integer id) {
        stackId = id;
    }

    public T getStyle() {
        return style;
    }

    public void setStyle(T style) {
        this.style = style;
    }
}
