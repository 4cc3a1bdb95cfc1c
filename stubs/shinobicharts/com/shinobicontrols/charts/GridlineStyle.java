/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

public class GridlineStyle {
    private boolean gridlinesShown;

    public void setGridlinesShown(boolean shown) {
        gridlinesShown = shown;
    }
}
