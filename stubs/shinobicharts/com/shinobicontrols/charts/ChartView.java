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

import java.util.Date;

/**
 * The view holding a ShinobiChart. It draws a frame and each line series as a plain polyline
 * (each column series as bars) within the first X and Y axes' default ranges.
 */
public class ChartView extends View {
    private final ShinobiChart shinobiChart = new ShinobiChart(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean paused;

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
        if (x == null || y == null || x.getDefaultRange() == null || y.getDefaultRange() == null) {
            return;
        }
        double x0 = value(x.getDefaultRange().getMinimum());
        double x1 = value(x.getDefaultRange().getMaximum());
        double y0 = value(y.getDefaultRange().getMinimum());
        double y1 = value(y.getDefaultRange().getMaximum());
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

    private static double value(Object o) {
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }
}
