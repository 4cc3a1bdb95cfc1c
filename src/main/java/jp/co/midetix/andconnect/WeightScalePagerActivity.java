/*
 * Shows weight readings as a ViewPager of chart fragments, one page per key of the selected data
 * map, built for the range chosen in a spinner: 101 for days, 102 for weeks (the starting range)
 * and 103 for months. Swiping or tapping an arrow selects a page, and onChangeGraphView passes
 * that page key's readings to the page's fragment and refreshes the arrows. Each fragment reports
 * the reading it shows through its listener to setDisplayValue, which fills the period title, the
 * date line, the weight and its unit. movePage and setGraphTitleDate are static and take the pager
 * or the activity as arguments.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Date;
import java.util.Locale;

import jp.co.midetix.andconnect.base.ADMeasureFragmentActivity;
import jp.co.midetix.andconnect.base.ADMeasureGraphFragment;
import jp.co.midetix.andconnect.base.ADWeightChartFragment;
import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADDateParser;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.utilities.ANDMedicalUtilities;

/**
 * 体重のグラフ画面: one chart page per day, week or month (range spinner) with the goal weight
 * line, and the reading on show.
 */
public class WeightScalePagerActivity extends ADMeasureFragmentActivity {

    private ViewPager mGraphViewPager;
    private ViewGroup mLeftArrow, mRightArrow;
    /**
     * Index of the last selected page, compared with the new index to tell which way the pager
     * moved.
     */
    private int mPagerPrePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_weight_scale);
        ((TextView) findViewById(R.id.name_)).setText(ADSharedPreferences.getString("login_lastname", "") + " " + getString(R.string.weight_graph_title));

        mGraphViewPager = (ViewPager) findViewById(R.id.viewPager);
        mGraphViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Passes true when the new page lies before the previous one.
                setNextDisplayKey(position < mPagerPrePosition);
                mPagerPrePosition = position;
                HashMap<String, ArrayList<Lifetrack_infobean>> map = getSelectedDataMap();
                // A page index maps to the same position in the sorted keys, so the page count
                // must match the map size, which setUpPages ensures. A null focus is passed.
                onChangeGraphView(map.get(getSortDateKeys(map).get(position)), null);
            }
        });
        mLeftArrow = (ViewGroup) findViewById(R.id.left_arrow_layout);
        mRightArrow = (ViewGroup) findViewById(R.id.right_arrow_layout);
        mLeftArrow.setOnClickListener(movePage(mGraphViewPager, -1));
        mRightArrow.setOnClickListener(movePage(mGraphViewPager, 1));

        Spinner spinner = (Spinner) findViewById(R.id.date_range_change_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.and_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.and_spinner_list_item);
        spinnerAdapter.addAll(Arrays.asList(getResources().getStringArray(R.array.ws_range_change_title_array)));
        spinner.setAdapter(spinnerAdapter);
        // Position 0 is set without animation before the listener is added, and it matches the
        // weekly type loaded at the end of onCreate.
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 0 週, 1 日, 2 月
                int type = position == 1 ? 101 : position == 2 ? 103 : 102;
                // Reselecting the current range does not rebuild the pages.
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

    /** One page per period of the type holding readings; the latest is shown. */
    private void setUpPages(int type) {
        // Runs before the loop, so getSelectedDataMap is read after the type has changed.
        changeGraphType(type);
        ArrayList<ADWeightChartFragment> fragments = new ArrayList<ADWeightChartFragment>();
        for (int i = 0; i < getSelectedDataMap().size(); i++) {
            // Type 101 builds day fragments, 103 builds month fragments, and any other type builds
            // week fragments.
            ADWeightChartFragment fragment = type == 101 ? WeightScaleShinobiChartDaily.newInstance()
                    : type == 103 ? WeightScaleShinobiChartMonthly.newInstance() : WeightScaleShinobiChartWeekly.newInstance();
            fragment.setOnChangeValueListener(new ADMeasureGraphFragment.OnChangeValueListener() {
                @Override
                public void onChangeValue(Lifetrack_infobean info) {
                    setDisplayValue(info);
                }
            });
            fragments.add(fragment);
        }
        // A new adapter replaces all pages of the previous range.
        mGraphViewPager.setAdapter(new MeasureGraphPagerAdapter(getSupportFragmentManager(), fragments));
        mGraphViewPager.setCurrentItem(fragments.size() - 1, false);
        // Recorded so the first move after a rebuild is compared against the last page.
        mPagerPrePosition = mGraphViewPager.getCurrentItem();
        selectedLatestData();
    }

    @Override
    protected void onChangeGraphView(ArrayList<Lifetrack_infobean> list, Lifetrack_infobean data) {
        MeasureGraphPagerAdapter adapter = (MeasureGraphPagerAdapter) mGraphViewPager.getAdapter();
        // The adapter is null until setUpPages has set one. After that, the data goes only to the
        // page now selected.
        if (adapter != null && adapter.getItem(mGraphViewPager.getCurrentItem()) != null) {
            ((ADMeasureGraphFragment) adapter.getItem(mGraphViewPager.getCurrentItem())).changeGraphDatas(list, data);
        }
        // The arrows are refreshed even when no fragment received the data.
        refreshArrows();
    }

    @Override
    protected void onRequestDisplayErrorValue() {
        // A null bean blanks the titles, the weight and the unit.
        setDisplayValue(null);
    }

    @Override
    protected void setDisplayValue(Lifetrack_infobean bean) {
        setGraphTitleDate(this, chartType, bean);
        ((TextView) findViewById(R.id.tv_weight_value)).setText(bean == null || bean.getWeight() == null ? "" : bean.getWeight());
        ((TextView) findViewById(R.id.tv_weight_unit)).setText(bean == null || bean.getWeightUnit() == null ? "" : bean.getWeightUnit());
    }

    @Override
    protected void onChangeLeftArrowVisible(int visible) {
        // Guards against calls that arrive before onCreate has looked up the arrow views.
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
        // Weight readings come from the application's MeasuDataManager.
        return ((AndMedical_App_Global) getApplication()).getMeasuDataManager().getWsDataList();
    }

    /** Arrow: the previous (-1) or next (1) page. */
    static View.OnClickListener movePage(final ViewPager pager, final int step) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A step past either end is ignored. With 5 pages on index 4, step 1 gives 5,
                // which is not below 5, so nothing moves.
                int page = pager.getCurrentItem() + step;
                if (pager.getAdapter() != null && page >= 0 && page < pager.getAdapter().getCount()) {
                    pager.setCurrentItem(page);
                }
            }
        };
    }

    /** The period title and the reading's date (and time but for months) above the chart. */
    static void setGraphTitleDate(Activity activity, int chartType, Lifetrack_infobean bean) {
        TextView title = (TextView) activity.findViewById(R.id.tv_graph_title);
        TextView subTitle = (TextView) activity.findViewById(R.id.tv_data_date_title);
        // A missing or empty date clears both lines.
        if (bean == null || bean.getDate() == null || bean.getDate().isEmpty()) {
            title.setText("");
            subTitle.setText("");
            return;
        }
        String date = bean.getDate();
        // Uses the same type codes as setUpPages; any code other than 101 or 103 gets the week
        // title.
        title.setText(chartType == 101 ? ANDMedicalUtilities.FormatGraphDayTitle(activity, date)
                : chartType == 103 ? ANDMedicalUtilities.FormatGraphMonthTitle(date)
                : ANDMedicalUtilities.FormatGraphWeekTitle(activity, date));
        try {
            // Date and time are joined as yyyy-MM-dd'T'HH:mm and read with Locale.US. A
            // ParseException leaves the subtitle empty.
            Date day = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse(date + "T" + bean.getTime());
            // The month range shows only the date; the other ranges show the date and the time.
            subTitle.setText(chartType == 103 ? ADDateParser.parseMediumDate(activity, day)
                    : ADDateParser.parseMediumDate(activity, day) + " " + ADDateParser.parseTime(activity, day));
        } catch (ParseException e) {
            subTitle.setText("");
        }
    }
}
