/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

public class PointStyle {
    private float radius;
    private boolean pointsShown;
    private int innerColor;
    private int color;

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setPointsShown(boolean shown) {
        pointsShown = shown;
    }

    public void setInnerColor(int color) {
        innerColor = color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
