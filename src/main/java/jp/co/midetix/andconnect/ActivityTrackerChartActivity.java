package jp.co.midetix.andconnect;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * The activity tracker's charts of one kind (extra EXTRA_FROM: "calories", "steps", "distance",
 * "heart" or "sleep"): the pages of ViewPagerAdapter, by day (Layout_Three), by weeks of the
 * month (LayoutTwo) and by weeks of the year (LayoutOne). Each page draws into its chart fragment
 * of this screen and reports its values here; the value line shows the latest one.
 */
public class ActivityTrackerChartActivity extends FragmentActivity implements Layout_Three.chatType,
        LayoutTwo.chatTypeTwo, LayoutTwo.crossHairVal, LayoutOne.YearlycrossHairVal {

    public static final String EXTRA_FROM = "from";

    // The chart fragment each page draws into, by page
    private static final int[] CHARTS = {R.id.chart, R.id.chart1, R.id.yearly_Chart};

    private TextView mPeriod;
    private TextView mValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tracker_chart);

        String from = getIntent().getStringExtra(EXTRA_FROM);
        int kind = Arrays.asList(getResources().getStringArray(R.array.tracker_kinds)).indexOf(from);
        ((TextView) findViewById(R.id.tv_tracker_title)).setText(getResources().getStringArray(R.array.tracker_kind_titles)[kind]);
        mPeriod = (TextView) findViewById(R.id.tv_tracker_period);
        mValue = (TextView) findViewById(R.id.tv_tracker_value);

        ViewPager pager = (ViewPager) findViewById(R.id.vp_tracker);
        pager.setAdapter(new ViewPagerAdapter(this, getSupportFragmentManager(), from, 0));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showChart(position);
                // The page's first value, as when it was drawn
                if (position == 0) {
                    Layout_Three.firstValues();
                } else if (position == 1) {
                    LayoutTwo.firstValues();
                } else {
                    LayoutOne.firstValues();
                }
            }
        });
        showChart(0);
    }

    /** Shows the chart and the period name of the page. */
    private void showChart(int page) {
        for (int i = 0; i < CHARTS.length; i++) {
            // the fragment's own view: a page may hold a view with the same id
            getFragmentManager().findFragmentById(CHARTS[i]).getView().setVisibility(i == page ? View.VISIBLE : View.GONE);
        }
        mPeriod.setText(getResources().getStringArray(R.array.tracker_periods)[page]);
    }

    private void showValue(String unit, double value) {
        mValue.setText(new DecimalFormat("#.##").format(value) + unit);
    }

    @Override
    public void typeOfChart(String s, double value) {
        showValue(s, value);
    }

    @Override
    public void typeTwoOfChart(String avg, String type) {
        mValue.setText(avg);
    }

    @Override
    public void crossHair(String type, double val) {
        showValue(type, val);
    }

    @Override
    public void yearlyCrossHair(String units, double values) {
        showValue(units, values);
    }
}
