/*
 * Stand-in for achartengine's org.achartengine.renderer.XYSeriesRenderer: a series renderer with
 * line width, point style and filled points.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private float mLineWidth = 1;
    private boolean mFillPoints;
    private PointStyle mPointStyle;

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }
}
