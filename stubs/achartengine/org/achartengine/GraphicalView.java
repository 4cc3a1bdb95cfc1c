/*
 * Stand-in for achartengine's org.achartengine.GraphicalView: the view of one chart. It keeps the
 * dataset, renderer and chart types it was made with and draws them plainly: axes, and each
 * series in its renderer's colour as bars ("Bar") or a line with points (any other type), scaled
 * to the renderer's X and Y ranges.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Unlike achartengine's GraphicalView, which takes a chart object, this one is built from the
 * dataset, renderer and types and draws only axes, bars and line points inside fixed pixel insets,
 * ignoring the renderer's margins, with no titles, labels, legend, grid, zooming or touch
 * handling.
 */
public class GraphicalView extends View {

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final String[] mTypes;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            String[] types) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mTypes = types;
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /** The chart type of each series, by index ("Bar", "Line", "Cubic"). */
    public String[] getTypes() {
        return mTypes;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer.isApplyBackgroundColor()) {
            canvas.drawColor(mRenderer.getBackgroundColor());
        }
        float left = 40, top = 20, right = getWidth() - 10, bottom = getHeight() - 30;
        double xMin = mRenderer.getXAxisMin(), xSpan = mRenderer.getXAxisMax() - xMin;
        double yMin = mRenderer.getYAxisMin(), ySpan = mRenderer.getYAxisMax() - yMin;
        if (right <= left || bottom <= top || xSpan <= 0 || ySpan <= 0) {
            return;
        }
        mPaint.setColor(mRenderer.getAxesColor());
        mPaint.setStrokeWidth(1);
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        canvas.drawLine(left, top, left, bottom, mPaint);
        float barHalf = (float) ((right - left) / xSpan * 0.5 / (1 + mRenderer.getBarSpacing()));
        for (int s = 0; s < mDataset.getSeriesCount() && s < mRenderer.getSeriesRendererCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            mPaint.setColor(mRenderer.getSeriesRendererAt(s).getColor());
            if (mRenderer.getSeriesRendererAt(s) instanceof XYSeriesRenderer) {
                mPaint.setStrokeWidth(((XYSeriesRenderer) mRenderer.getSeriesRendererAt(s)).getLineWidth());
            }
            boolean bar = s < mTypes.length && "Bar".equals(mTypes[s]);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (left + (series.getX(i) - xMin) / xSpan * (right - left));
                float y = (float) (bottom - (series.getY(i) - yMin) / ySpan * (bottom - top));
                if (bar) {
                    canvas.drawRect(x - barHalf, y, x + barHalf, bottom, mPaint);
                } else {
                    canvas.drawCircle(x, y, mRenderer.getPointSize(), mPaint);
                    if (i > 0) {
                        canvas.drawLine(lastX, lastY, x, y, mPaint);
                    }
                }
                lastX = x;
                lastY = y;
            }
        }
    }
}
