/*
 * Pager adapter that serves a caller-supplied list of thermometer chart fragments by position and
 * reports the list size as the page count. It forwards a graph style change to one fragment, only
 * when the style differs. destroyAllItem removes every page fragment through its fragment manager.
 * The first fragment supplies the tag and graph style reported for the whole adapter.
 */
package jp.co.midetix.andconnect;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import java.util.List;

import jp.co.midetix.andconnect.base.ADGraphFragmentPagerAdapter;
import jp.co.midetix.andconnect.base.ADMeasureGraphFragment;
import jp.co.midetix.andconnect.base.ADThermometerChartFragment;

public class ThermometerPagerAdapter extends ADGraphFragmentPagerAdapter {
    private List<ADThermometerChartFragment> mItems;

    public ThermometerPagerAdapter(Context context, FragmentManager fm, List<ADThermometerChartFragment> items) {
        super(fm);
        // The caller's list is kept by reference, so later changes to it change the pages; the
        // context is not stored.
        mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        // An empty list yields null; a position past the end of a non-empty list throws
        // IndexOutOfBoundsException from List.get.
        if (mItems.size() > 0) {
            return mItems.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    public void changeGraphStyle(int index, int graphStyle) {
        // Index -1 and any index at or past the size are ignored; with three items, index 3 does
        // nothing.
        if (index != -1 && mItems.size() > index) {
            ADThermometerChartFragment traingularChartFragment = mItems.get(index);
            if (traingularChartFragment.getGraphStyle() == graphStyle) { //If same style, no need to refresh
                return;
            }
            traingularChartFragment.changeGraphStyle(graphStyle);
        }
    }

    public void destroyAllItem(ViewPager viewPager) {
		for (int i = 0; i < getCount(); i++) {
			try {
				// Each position's page object comes from instantiateItem and, if non-null, is
				// removed in its own transaction on that fragment's manager.
				Object page = instantiateItem(viewPager, i);
				if (page != null) {
					FragmentTransaction fragmentTransaction = ((Fragment) page).getFragmentManager().beginTransaction();
					fragmentTransaction.remove((Fragment) page);
					fragmentTransaction.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    public String getFragmentTag() {
		// Both getters read only the first fragment, returning null here, or 0 in getGraphStyle,
		// when the list is null or empty.
		if (mItems != null && getCount() != 0) {
			return ((ADMeasureGraphFragment) getItem(0)).getFragmentTag();
		}
		return null;
	}

    public int getGraphStyle() {
        if (mItems != null && getCount() != 0) {
            return ((ADThermometerChartFragment) getItem(0)).getGraphStyle();
        }
        return 0;
    }
}
