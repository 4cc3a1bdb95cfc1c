package jp.co.midetix.andconnect;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class User_graphboard1 extends Activity {

    LinearLayout user_graph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.and_user_graphboard1);
        user_graph = (LinearLayout) findViewById(R.id.chart_container1);
        Opengraph_activity();

    }

    public void Opengraph_activity() {

        // Two titles give two series. x, y, colors and styles each need two entries to match.
        String[] titles = new String[]{"", ""};
        /**
         * X values
         */
        List<double[]> x = new ArrayList<double[]>();
        for (int i = 0; i < titles.length; i++) {
            x.add(new double[]{1, 2, 3, 4, 5, 6, 7});
        }
        /**
         * Y values for the line series
         */

        List<double[]> y = new ArrayList<double[]>();
        // Peak value 30.3 sits under the Y maximum of 33 set below.
        y.add(new double[]{30.3, 25.5, 28.8, 22.8, 27.4, 22.4, 28.2});
        y.add(new double[]{9, 10, 11, 15, 11, 9, 10});


        int[] colors = new int[]{Color.RED, Color.GREEN};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.CIRCLE};
        // Both series renderers get the point styles from styles, one per color.
        XYMultipleSeriesRenderer barChartRenderer = buildRenderer(colors, styles);
        barChartRenderer.setPointSize(5.5F);
        int length = barChartRenderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) barChartRenderer.getSeriesRendererAt(i);
            seriesRenderer.setLineWidth(5.0F);
            seriesRenderer.setFillPoints(true);
        }
        /**
         * setting the chart settings
         */
        setChartSettings(barChartRenderer,
                getString(R.string.activitymonitor_monitor),
                "Daily",
                "Date",
                0.5,
                7,
                0,
                33,
                Color.LTGRAY,
                Color.LTGRAY);
        // Requests about 12 numeric labels across the X axis.
        barChartRenderer.setXLabels(12);
        barChartRenderer.setYLabels(10);
        barChartRenderer.setShowGrid(true);
        barChartRenderer.setXLabelsAlign(Paint.Align.RIGHT);
        barChartRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        barChartRenderer.setXLabelsColor(Color.BLACK);
        barChartRenderer.setYLabelsColor(0, Color.BLACK);
        barChartRenderer.setZoomButtonsVisible(false);
        barChartRenderer.setPanEnabled(true, false);
        barChartRenderer.setZoomEnabled(true, false);
        barChartRenderer.setClickEnabled(true);
        // Must stay after setChartSettings, or the light-gray label color would win.
        barChartRenderer.setLabelsColor(Color.BLACK);
        barChartRenderer.setMarginsColor(Color.argb(0, 250, 250, 250));
        /**
         * create a new series of dataseries to be displayed on the chart
         */
        XYSeries barSeries = new XYSeries("Water Temperature");

        // Adding data to Water Temperature Series
        barSeries.add(1, 16);
        barSeries.add(2, 15);
        barSeries.add(3, 16);
        barSeries.add(4, 17);
        barSeries.add(5, 20);
        barSeries.add(6, 23);
        barSeries.add(7, 25);
        barChartRenderer.setBarSpacing(.5);

        XYMultipleSeriesDataset lineChartDataset = buildDataset(titles, x, y);

        /**
         * Dataset, Renderer, set it to display the lines in the chart
         */
        String[] types = new String[]{"Cubic", "Cubic"};
        // Uses the activity as the context.
        GraphicalView graphicalView1 = ChartFactory.getCombinedXYChartView(this, lineChartDataset, barChartRenderer, types);
        user_graph.addView(graphicalView1);
    }

    /**
     * Builds an XY multiple series dataset using the provided values.
     *
     * @param titles the series titles
     * @param x      the x values for the available series
     * @param values the values for the available series
     * @return the XY multiple series dataset
     */
    protected XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> x, List<double[]> values) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        addXYSeries(dataset, titles, x, values, 0);
        return dataset;
    }

    /**
     * Add series information to the available dataset
     *
     * @param dataset - The available dataset
     * @param titles  - The series titles
     * @param x       - The x values for series
     * @param values  - The array of available values for series
     * @param scale   - The scale being used by series
     */
    public void addXYSeries(XYMultipleSeriesDataset dataset, String[] titles, List<double[]> x,
                            List<double[]> values, int scale) {
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            XYSeries series = new XYSeries(titles[i], scale);
            double[] xValues = x.get(i);
            double[] yValues = values.get(i);
            int seriesLength = xValues.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(xValues[k], yValues[k]);
            }
            dataset.addSeries(series);
        }
    }

    /**
     * Builds a bar Multiple series renderer to use the provided colours.
     *
     * @param colors - The series rendering colours
     * @return the bar Multiple series renderer
     */
    protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setAxisTitleTextSize(16);
        renderer.setChartTitleTextSize(20);
        renderer.setLabelsTextSize(15);
        renderer.setLegendTextSize(15);
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(colors[i]);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }

    /**
     * Builds an XY multiple series renderer.
     *
     * @param colors     The series rendering colours
     * @param styles     The series point styles
     * @return the XY multiple series renderer
     */

    protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        setRenderer(renderer, colors, styles);
        return renderer;
    }

    protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {
        renderer.setAxisTitleTextSize(16);
        renderer.setChartTitleTextSize(20);
        renderer.setLabelsTextSize(15);
        renderer.setLegendTextSize(15);
        renderer.setPointSize(5f);
        // Margins in AChartEngine order: top, left, bottom, right.
        renderer.setMargins(new int[]{20, 30, 15, 20});
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }
    }

    /**
     * Sets a few of the series renderer settings.
     *
     * @param renderer    the renderer to set the properties to
     * @param title       the chart title
     * @param xTitle      the title for the X axis
     * @param yTitle      the title for the Y axis
     * @param xMin        the minimum value on the X axis
     * @param xMax        the maximum value on the X axis
     * @param yMin        the minimum value on the Y axis
     * @param yMax        the maximum value on the Y axis
     * @param axesColor   the axes color
     * @param labelsColor the labels color
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle, double xMin,
                                    double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }


}
