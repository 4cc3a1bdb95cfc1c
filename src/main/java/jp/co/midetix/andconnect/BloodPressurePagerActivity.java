/*
 * Shows blood-pressure readings as a pager of chart fragments, one page for each entry of the
 * selected data map, and opens on the last page. The range spinner rebuilds every page through
 * setUpPages, while tapping a value area switches all pages between the pressure and pulse styles.
 * Paging passes the list for that page's date key to onChangeGraphView, which feeds the current
 * fragment and refreshes the arrows. Fragments send the touched reading back through
 * setDisplayValue. The readings come from the blood-pressure list of the application's
 * MeasuDataManager.
 */
package jp.co.midetix.andconnect;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.midetix.andconnect.base.ADBloodPresureChartFragment;
import jp.co.midetix.andconnect.base.ADMeasureFragmentActivity;
import jp.co.midetix.andconnect.base.ADMeasureGraphFragment;
import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/**
 * 血圧のグラフ画面: one chart page per week or month (range spinner), the reading on show, and the
 * systolic/diastolic or pulse graph style (tap the values).
 */
public class BloodPressurePagerActivity extends ADMeasureFragmentActivity {

    private ViewPager mGraphViewPager;
    private ViewGroup mLeftArrow, mRightArrow;
    /**
     * The page selected before the latest change. onPageSelected compares against it to tell a
     * move back (lower index) from a move forward.
     */
    private int mPagerPrePosition;
    /**
     * Each fragment built in setUpPages takes this style, so a style chosen by tap survives a
     * change of range.
     */
    private int mGraphStyle = ADBloodPresureChartFragment.GRAPH_STYLE_BP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_blood_pressure);
        ((TextView) findViewById(R.id.name_)).setText(ADSharedPreferences.getString("login_lastname", "") + " " + getString(R.string.bp_graph_title));

        mGraphViewPager = (ViewPager) findViewById(R.id.viewPager);
        mGraphViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // True is passed when the new position is lower than the previous one, that is,
                // when paging back. The stored position is updated right after, so the next move
                // is compared with this page.
                setNextDisplayKey(position < mPagerPrePosition);
                mPagerPrePosition = position;
                HashMap<String, ArrayList<Lifetrack_infobean>> map = getSelectedDataMap();
                // The position indexes the sorted date keys, so page order must follow the sorted
                // key order. For example, position 0 takes the list under the first sorted key.
                onChangeGraphView(map.get(getSortDateKeys(map).get(position)), null);
            }
        });
        mLeftArrow = (ViewGroup) findViewById(R.id.left_arrow_layout);
        mRightArrow = (ViewGroup) findViewById(R.id.right_arrow_layout);
        // Each arrow moves the pager by one page, backward or forward, through
        // WeightScalePagerActivity's shared helper.
        mLeftArrow.setOnClickListener(WeightScalePagerActivity.movePage(mGraphViewPager, -1));
        mRightArrow.setOnClickListener(WeightScalePagerActivity.movePage(mGraphViewPager, 1));

        // 値をタップするとグラフの種類 (血圧 / 脈拍) を切り替える
        findViewById(R.id.bp_value_area).setOnClickListener(changeStyle(ADBloodPresureChartFragment.GRAPH_STYLE_BP));
        findViewById(R.id.pulse_value_area).setOnClickListener(changeStyle(ADBloodPresureChartFragment.GRAPH_STYLE_PL));

        Spinner spinner = (Spinner) findViewById(R.id.date_range_change_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.and_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.and_spinner_list_item);
        spinnerAdapter.addAll(Arrays.asList(getResources().getStringArray(R.array.bp_range_change_title_array)));
        spinner.setAdapter(spinnerAdapter);
        // Position 0 maps to type 102, matching the weekly pages built at the end of onCreate. The
        // selection is made before the listener is attached.
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 picks the monthly type 103, and any other position picks weekly 102.
                // Comparing with chartType skips a rebuild when the same range is chosen again.
                int type = position == 1 ? 103 : 102;
                if (type != chartType) {
                    setUpPages(type);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        setUpPages(102);
    }

    /**
     * Builds a listener that stores the style and gives the tapped area the strong colour and the
     * other area the plain one. It then applies the style to every fragment in the adapter and
     * asks only the current page to redraw.
     */
    private View.OnClickListener changeStyle(final int style) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGraphStyle = style;
                findViewById(R.id.bp_value_area).setBackgroundColor(getResources().getColor(style == ADBloodPresureChartFragment.GRAPH_STYLE_BP
                        ? R.color.dashboard_theme_color_bp_strong_color : R.color.dashboard_theme_color_bp));
                findViewById(R.id.pulse_value_area).setBackgroundColor(getResources().getColor(style == ADBloodPresureChartFragment.GRAPH_STYLE_PL
                        ? R.color.dashboard_theme_color_bp_strong_color : R.color.dashboard_theme_color_bp));
                MeasureGraphPagerAdapter adapter = (MeasureGraphPagerAdapter) mGraphViewPager.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    ((ADBloodPresureChartFragment) adapter.getItem(i)).changeGraphStyle(style);
                }
                adapter.redrawingPage(mGraphViewPager.getCurrentItem());
            }
        };
    }

    /** One page per week (102) or month (103) holding readings; the latest is shown. */
    private void setUpPages(int type) {
        // changeGraphType runs before the map is read, so the page count is the size of the map
        // after the type change.
        changeGraphType(type);
        ArrayList<ADBloodPresureChartFragment> fragments = new ArrayList<ADBloodPresureChartFragment>();
        for (int i = 0; i < getSelectedDataMap().size(); i++) {
            ADBloodPresureChartFragment fragment = type == 103 ? BloodPressureShinobiChartMonthly.newInstance()
                    : BloodPressureShinobiChartWeekly.newInstance();
            fragment.changeGraphStyle(mGraphStyle);
            fragment.setOnChangeValueListener(new ADMeasureGraphFragment.OnChangeValueListener() {
                @Override
                public void onChangeValue(Lifetrack_infobean info) {
                    setDisplayValue(info);
                }
            });
            fragments.add(fragment);
        }
        // Every call replaces the adapter, and with it all the old pages.
        mGraphViewPager.setAdapter(new MeasureGraphPagerAdapter(getSupportFragmentManager(), fragments));
        mGraphViewPager.setCurrentItem(fragments.size() - 1, false);
        // The position is read back from the pager, so the first page move is compared with the
        // page actually shown.
        mPagerPrePosition = mGraphViewPager.getCurrentItem();
        selectedLatestData();
    }

    @Override
    protected void onChangeGraphView(ArrayList<Lifetrack_infobean> list, Lifetrack_infobean data) {
        MeasureGraphPagerAdapter adapter = (MeasureGraphPagerAdapter) mGraphViewPager.getAdapter();
        // The adapter is null until setUpPages first sets it. A graph change arriving before then
        // only refreshes the arrows.
        if (adapter != null && adapter.getItem(mGraphViewPager.getCurrentItem()) != null) {
            ((ADMeasureGraphFragment) adapter.getItem(mGraphViewPager.getCurrentItem())).changeGraphDatas(list, data);
        }
        refreshArrows();
    }

    @Override
    protected void onRequestDisplayErrorValue() {
        setDisplayValue(null);
    }

    @Override
    protected void setDisplayValue(Lifetrack_infobean bean) {
        // The title date is set by the shared helper using the current chart type. The texts are
        // emptied when there is no bean or no systolic/pulse value. Otherwise they read, for
        // example, "120/80" followed by the mmHg unit string.
        WeightScalePagerActivity.setGraphTitleDate(this, chartType, bean);
        ((TextView) findViewById(R.id.tv_bp_value)).setText(bean == null || bean.getSystolic() == null ? ""
                : bean.getSystolic() + "/" + bean.getDiastolic() + " " + getString(R.string.bp_unit_mmhg));
        ((TextView) findViewById(R.id.tv_bp_pulse)).setText(bean == null || bean.getPulse() == null ? ""
                : bean.getPulse() + " " + getString(R.string.bp_unit_pulse));
    }

    @Override
    protected void onChangeLeftArrowVisible(int visible) {
        // The null checks keep arrow-visibility calls that arrive before onCreate finds the arrows
        // from failing.
        if (mLeftArrow != null) {
            mLeftArrow.setVisibility(visible);
        }
    }

    @Override
    protected void onChangeRightArrowVisible(int visible) {
        if (mRightArrow != null) {
            mRightArrow.setVisibility(visible);
        }
    }

    @Override
    protected ArrayList<Lifetrack_infobean> getMeasureDataList() {
        return ((AndMedical_App_Global) getApplication()).getMeasuDataManager().getBpDataList();
    }
}
