package jp.co.midetix.andconnect;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Uses side swipe gestures to navigate between screens.
 * Each swipe can add a new graph for the 7 days of the week, built with AChartEngine.
 */

public class User_GraphBoard extends Activity {


    ImageView backbtn;

    /**
     * X position recorded on ACTION_DOWN and compared on ACTION_UP to tell the swipe direction.
     */
    private float lastX;

    /**
     * ViewFlipper used to navigate between screens
     */
    private ViewFlipper mViewFlipper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.and_user_graphboard);
        backbtn = (ImageView) findViewById(R.id.slide_btn);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /**
         * ViewFlipper used to navigate between screens
         */
        mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        // Adds the first chart, so the flipper has a child to show before any swipe.
        createGraph();
    }


    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        switch (touchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastX = touchEvent.getX();
                break;
            }
            case MotionEvent.ACTION_UP: {
                float currentX = touchEvent.getX();

                // Finger moved left. Equal X values match neither branch, so a tap changes
                // nothing.
                if (lastX > currentX) {

                    // Checks if currently displayed screen is the first screen if so then it won't perform any action
                    if (mViewFlipper.getDisplayedChild() == 0) {
                        // This break leaves the whole ACTION_UP case, so the right-swipe check
                        // below is skipped too.
                        break;
                    }
                    mViewFlipper.setInAnimation(User_GraphBoard.this, R.anim.in_from_right);
                    mViewFlipper.setOutAnimation(User_GraphBoard.this, R.anim.out_to_left);
                    mViewFlipper.showPrevious();
                }
                if (lastX < currentX) {
                    // Child index 2 is the last screen a right swipe can move to.
                    if (mViewFlipper.getDisplayedChild() == 2) {

                        break;
                    }
                    // A new chart is added before every forward move, so showNext always has a
                    // following child to show.
                    createGraph();
                    mViewFlipper.setInAnimation(User_GraphBoard.this, R.anim.in_from_left);
                    mViewFlipper.setOutAnimation(User_GraphBoard.this, R.anim.out_to_right);
                    mViewFlipper.showNext();
                }
                break;
            }
        }
        // The event is always reported as not consumed.
        return false;
    }

    /**
     * Uses the application context. CENTER_INSIDE scales the image down to fit the view and never
     * scales it up.
     */
    protected ImageView getNewImageView() {
        ImageView im = new ImageView(getApplicationContext());
        im.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return im;
    }

    /**
     * Builds the combined bar and line graph for the week.
     *
     * @param steps      Number of steps in particular day
     * @param dayOfWeeks day of the week
     */
    public GraphicalView createIntent(double steps[], String dayOfWeeks[]) {

        String[] titles = new String[]{"Target"};
        /**
         * X values
         */
        List<double[]> x = new ArrayList<double[]>();
        // One X array per title. With the single "Target" title, this adds exactly one array.
        for (int i = 0; i < titles.length; i++) {
            x.add(new double[]{1, 2, 3, 4, 5, 6, 7});
        }

        /*
         * Goal Y values
         */

        List<double[]> goalY = new ArrayList<double[]>();
        goalY.add(new double[]{4, 4, 4, 4, 4, 4, 4});


        int colors[] = new int[]{Color.YELLOW};
        PointStyle styles[] = new PointStyle[]{PointStyle.CIRCLE};
        /**
         * Renderer line color
         */
        XYMultipleSeriesRenderer barChartRenderer = buildRenderer(colors, styles);

        /**
         * Point size of the line chart
         */
        barChartRenderer.setPointSize(3.2F);
        int length = barChartRenderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) barChartRenderer.getSeriesRendererAt(i);
            seriesRenderer.setLineWidth(1.8F);
            seriesRenderer.setFillPoints(true);
        }
        /**
         * setting the chart settings
         */
        setChartSettings(barChartRenderer,
                getString(R.string.activitymonitor_monitor),
                "",
                " ",
                0.5,
                7.0,
                0,
                8,
                Color.BLACK,
                Color.BLACK,
                dayOfWeeks
        );

        // Zero numeric X labels, so only the day-name text labels added in setChartSettings show.
        barChartRenderer.setXLabels(0);
        barChartRenderer.setYLabels(10);
        barChartRenderer.setShowGrid(true);
        barChartRenderer.setXLabelsAlign(Paint.Align.CENTER);
        barChartRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        barChartRenderer.setZoomButtonsVisible(false);
        barChartRenderer.setClickEnabled(true);

        /**
         * create a new series of dataseries to be displayed on the chart
         */
        XYSeries barSeries = new XYSeries("Sales");

        // Adding data to the bar series
        barSeries.add(1, steps[0]);
        barSeries.add(2, steps[1]);
        barSeries.add(3, steps[2]);
        barSeries.add(4, steps[3]);
        barSeries.add(5, steps[4]);
        barSeries.add(6, steps[5]);
        barSeries.add(7, steps[6]);
        barChartRenderer.setBarSpacing(0.8);

        /**
         * Renderer line color for steps
         */
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setColor(Color.rgb(39, 136, 12));


        XYMultipleSeriesDataset lineChartDataset = buildDataset(titles, x, goalY);

        /**
         *  adding data set to the barChartRenderer, index 0, by default all data sets
         *  will be displayed as bars
         */
        lineChartDataset.addSeries(0, barSeries);

        barChartRenderer.addSeriesRenderer(0, seriesRenderer);
        seriesRenderer.setDisplayChartValues(false);
        seriesRenderer.setChartValuesTextSize(10);

        // types[i] sets the chart type of series i: "Bar" for the steps at index 0 and "Line" for
        // the goal at index 1.
        String[] types = new String[]{"Bar", "Line"};
        return ChartFactory.getCombinedXYChartView(getApplicationContext(), lineChartDataset, barChartRenderer, types);

    }


    /**
     * Builds an XY multiple series renderer.
     *
     * @param colors     the series rendering colors
     * @param styles     the series point styles
     * @return the XY multiple series renderer
     */
    protected static XYMultipleSeriesRenderer buildRenderer(int[] colors,
                                                            PointStyle[] styles) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        setRenderer(renderer, colors, styles);
        return renderer;
    }


    /**
     * colors and styles are read by the same index, so styles must be at least as long as colors.
     */
    protected static void setRenderer(XYMultipleSeriesRenderer renderer,
                                      int[] colors, PointStyle[] styles) {
        renderer.setAxisTitleTextSize(16.0F);
        renderer.setChartTitleTextSize(20.0F);
        renderer.setLabelsTextSize(12.0F);
        renderer.setLegendTextSize(15.0F);
        renderer.setPointSize(5.0F);
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }
    }


    /**
     * sets the Chart Settings
     *
     * @param renderer    The xymultiple series renderer
     * @param title       The title
     * @param xTitle      The x title
     * @param yTitle      The y title
     * @param xSequence   The minimum value on the X axis
     * @param ySequennces The maximum value on the X axis
     * @param extraspace  The minimum value on the Y axis
     * @param YNumArray   The maximum value on the Y axis
     * @param axesColor   The axex colour
     * @param labelsColor The labels colour
     * @param months      The X axis text labels
     */

    protected static void setChartSettings(XYMultipleSeriesRenderer renderer,
                                           String title, String xTitle,
                                           String yTitle,
                                           double xSequence,
                                           double ySequennces,
                                           double extraspace,
                                           double YNumArray,
                                           int axesColor, int labelsColor, String[] months) {
        renderer.setChartTitle(title);
        // The return value is not used. Clicking is enabled further down.
        renderer.isClickEnabled();
        renderer.setXTitle(xTitle);
        renderer.setXLabelsColor(Color.BLACK);
        renderer.setYLabelsColor(0, Color.BLACK);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xSequence);
        renderer.setXAxisMax(ySequennces);
        renderer.setYAxisMin(extraspace);
        renderer.setYAxisMax(YNumArray);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
        renderer.setXLabelsAngle(0);

        // This runs after the min/max setters above and replaces their values. Pan and zoom then
        // start from X 0–7.5 and Y 0–8.5.
        renderer.setRange(new double[]{0, 7.5,  /* X */
                0, 8.5});                        /* Y */

        // Pan and zoom work on the X axis only, and the Y axis stays fixed.
        renderer.setPanEnabled(true, false);
        renderer.setZoomEnabled(true, false);

        renderer.setClickEnabled(true);
        renderer.setShowLegend(false);
        // Alpha 0 makes the margins fully transparent.
        renderer.setMarginsColor(Color.argb(0, 250, 250, 250));
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.parseColor
                ("#ffffff"));


        // Label i goes at x = i, so months[0] sits under the first data point at x = 1.
        for (int i = 1; i <= months.length; i++) {
            renderer.addXTextLabel(i, months[i - 1]);
        }


    }


    /**
     * Builds an XY multiple dataset using the values
     *
     * @param titles The titles
     * @param ooxvalues The values of x
     * @param goalY the goal att y axis
     * @return XY multiple dataset
     */
    protected static XYMultipleSeriesDataset buildDataset(String[] titles,
                                                          List<double[]> ooxvalues,
                                                          List<double[]> goalY) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        addXYSeries(dataset, titles, ooxvalues, goalY, 0);
        return dataset;
    }

    /**
     * The series count comes from titles. ooxvalues and stepsarr must each hold at least
     * titles.length arrays, and each Y array must be at least as long as its X array. Every series
     * uses Y scale `scale`.
     */
    public static void addXYSeries(XYMultipleSeriesDataset dataset,
                                   String[] titles, List<double[]> ooxvalues,
                                   List<double[]> stepsarr, int scale) {
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            XYSeries series = new XYSeries(titles[i], scale);
            double[] xValues = ooxvalues.get(i);
            double[] yValues = stepsarr.get(i);
            int seriesLength = xValues.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(xValues[k], yValues[k]);
            }
            dataset.addSeries(series);
        }
    }

    /**
     * Draws fixed sample counts (max 8, inside the 8.5 Y limit) with Monday to Sunday labels, and
     * appends the chart to the flipper.
     */
    private void createGraph() {
        double count[] = {3, 6, 2, 8, 5, 4, 7};
        String dates[] = {getString(R.string.week_mon),
                getString(R.string.week_tue),
                getString(R.string.week_wed),
                getString(R.string.week_thu),
                getString(R.string.week_fri),
                getString(R.string.week_sat),
                getString(R.string.week_sun)};
        GraphicalView mGraphicalView = createIntent(count, dates);
        mViewFlipper.addView(mGraphicalView);
    }
}
