/*
 * Backs a ViewPager of glucose chart fragments with a list that the caller supplies and the
 * adapter keeps. Each page is the list entry at its position, and the page count is the list size.
 * The first fragment stands for the whole pager when its tag or graph style is asked for.
 * destroyAllItem removes every page from the FragmentManager that holds it.
 */
package jp.co.midetix.andconnect;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import jp.co.midetix.andconnect.base.ADGlucoseMeterChartFragment;
import jp.co.midetix.andconnect.base.ADGraphFragmentPagerAdapter;
import jp.co.midetix.andconnect.base.ADMeasureGraphFragment;

/**
 * GlucoseMeter Pager Adapter
 */

public class GlucoseMeterPagerAdapter extends ADGraphFragmentPagerAdapter {
    private ArrayList<ADGlucoseMeterChartFragment> items = null;

    public GlucoseMeterPagerAdapter(GlucoseMeterPagerActivity context, FragmentManager fm, ArrayList<ADGlucoseMeterChartFragment> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        // An empty list yields null; on a non-empty list, a position at or past its size throws.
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
        // Positions of -1 or past the end are ignored, and the fragment is left untouched when it
        // already has the requested style.
        if (position != -1 && items.size() > position) {
            ADGlucoseMeterChartFragment fragment = items.get(position);
            if (fragment.getGraphStyle() == style) {
                return;
            }
            fragment.changeGraphStyle(style);
        }
    }

    public void destroyAllItem(ViewPager viewPager) {
        for (int i = 0; i < getCount(); i++) {
            try {
                // instantiateItem yields each page's fragment so that it can be removed in its own
                // committed transaction; a failure on one page is printed and the loop moves on to
                // the next page.
                Object fragment = instantiateItem(viewPager, i);
                if (fragment != null) {
                    FragmentTransaction commitTr = ((Fragment)fragment).getFragmentManager().beginTransaction();
                    commitTr.remove((Fragment) fragment);
                    commitTr.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getFragmentTag() {
        // Both getters read page 0 and return null or 0 when there are no pages.
        if (items == null || getCount() == 0) {
            return null;
        }
        ADMeasureGraphFragment fragment = (ADMeasureGraphFragment)getItem(0);
        return fragment.getFragmentTag();
    }

    public int getGraphStyle() {
        if (items == null || getCount() == 0) {
            return 0;
        }
        ADGlucoseMeterChartFragment fragment = (ADGlucoseMeterChartFragment)getItem(0);
        return fragment.getGraphStyle();
    }
}
