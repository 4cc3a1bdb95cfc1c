/*
 * Serves a fixed list of activity-monitor chart fragments to a pager, one page per fragment. It
 * also forwards a style change to one page and reports the tag and graph style of the first
 * fragment.
 */
package jp.co.midetix.andconnect;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

import jp.co.midetix.andconnect.base.ADActivityMonitorChartFragment;
import jp.co.midetix.andconnect.base.ADGraphFragmentPagerAdapter;

/**
 * ActivityMonitor Pager Adapter: one chart fragment per period.
 */
public class ActivityMonitorPagerAdapter extends ADGraphFragmentPagerAdapter {
    private ArrayList<ADActivityMonitorChartFragment> items = null;

    public ActivityMonitorPagerAdapter(Context context, FragmentManager fm, ArrayList<ADActivityMonitorChartFragment> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        // An empty list yields a null page. A position at or past the size throws
        // IndexOutOfBoundsException.
        if (items.size() > 0) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void changeGraphStyle(int position, int style) {
        // A position of -1, or one past the end, is ignored; a fragment already in the requested
        // style is left untouched.
        if (position != -1 && items.size() > position) {
            ADActivityMonitorChartFragment fragment = items.get(position);
            if (fragment.getGraphStyle() == style) {
                return;
            }
            fragment.changeGraphStyle(style);
        }
    }

    public String getFragmentTag() {
        // With no fragments it answers null, and getGraphStyle() below answers 0.
        if (items == null || getCount() == 0) {
            return null;
        }
        return items.get(0).getFragmentTag();
    }

    public int getGraphStyle() {
        if (items == null || getCount() == 0) {
            return 0;
        }
        return items.get(0).getGraphStyle();
    }
}
