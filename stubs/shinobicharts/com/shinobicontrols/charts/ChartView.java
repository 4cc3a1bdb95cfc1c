/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The view holding a ShinobiChart. It draws a frame and each line series as a plain polyline
 * (each column series as bars) within the first X and Y axes' ranges.
 */
public class ChartView extends View {
    private final ShinobiChart shinobiChart = new ShinobiChart(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean paused;
    private final List<String> categories = new ArrayList<String>();

    public ChartView(Context context) {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShinobiChart getShinobiChart() {
        return shinobiChart;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.GRAY);
        canvas.drawRect(1, 1, w - 1, h - 1, paint);

        Axis<?> x = shinobiChart.getXAxis();
        Axis<?> y = shinobiChart.getYAxis();
        if (x == null || y == null) {
            return;
        }
        categories.clear();
        double[] xRange = range(x, true);
        double[] yRange = range(y, false);
        double x0 = xRange[0], x1 = xRange[1], y0 = yRange[0], y1 = yRange[1];
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        for (Series<?> s : shinobiChart.getSeries()) {
            DataAdapter<?, ?> adapter = s.getDataAdapter();
            if (adapter == null) {
                continue;
            }
            boolean column = s.getStyle() instanceof ColumnSeriesStyle;
            paint.setColor(column ? ((ColumnSeriesStyle) s.getStyle()).getAreaColor()
                    : ((LineSeriesStyle) s.getStyle()).getLineColor());
            float px = -1, py = -1;
            for (int i = 0; i < adapter.size(); i++) {
                float cx = (float) ((value(adapter.get(i).getX()) - x0) / (x1 - x0) * w);
                float cy = (float) (h - (value(adapter.get(i).getY()) - y0) / (y1 - y0) * h);
                if (column) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(cx - 3, cy, cx + 3, h, paint);
                    continue;
                }
                canvas.drawCircle(cx, cy, 4f, paint);
                if (px >= 0) {
                    canvas.drawLine(px, py, cx, cy, paint);
                }
                px = cx;
                py = cy;
            }
        }
    }

    /**
     * The axis's default range; without one, the extent of the data given, from zero at most
     * (a category axis: one slot per category, in the order first plotted).
     */
    private double[] range(Axis<?> axis, boolean isX) {
        if (axis.getDefaultRange() != null) {
            return new double[] {value(axis.getDefaultRange().getMinimum()), value(axis.getDefaultRange().getMaximum())};
        }
        double min = 0, max = 0;
        for (Series<?> s : shinobiChart.getSeries()) {
            DataAdapter<?, ?> adapter = s.getDataAdapter();
            for (int i = 0; adapter != null && i < adapter.size(); i++) {
                double v = value(isX ? adapter.get(i).getX() : adapter.get(i).getY());
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        return axis instanceof CategoryAxis ? new double[] {-0.5, categories.size() - 0.5} : new double[] {min, max};
    }

    private double value(Object o) {
        if (o instanceof String) {
            if (!categories.contains(o)) {
                categories.add((String) o);
            }
            return categories.indexOf(o);
        }
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }
}
