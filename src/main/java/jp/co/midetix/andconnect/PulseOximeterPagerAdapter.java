package jp.co.midetix.andconnect;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

import jp.co.midetix.andconnect.base.ADGraphFragmentPagerAdapter;
import jp.co.midetix.andconnect.base.ADPulseOximeterChartFragment;

/**
 * This class offers pager adapter corresponding to pulse oximeter.  This adapter 
 * Uses list of pulse oximeter fragment.
 */
public class PulseOximeterPagerAdapter extends ADGraphFragmentPagerAdapter {

	/** pulse oximeter fragments */
	private List<ADPulseOximeterChartFragment> items; 

	public PulseOximeterPagerAdapter(Context context, FragmentManager fm, List<ADPulseOximeterChartFragment> items)
	{
		super(fm);
		// Keeps the caller's list itself, so later changes to that list show up in getItem and
		// getCount.
		this.items = items;
	}

	@Override
	public Fragment getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	/**
	 * Calls ADPulseOximeterChartFragment#changeGraphStyle() with position.  If current graph style is 
	 * same with the graph's style, return immediately.
	 * @param position The fragment which needs to change graph's style.  If it's -1
	 * or out of range, nothing is changed.
	 * @param style The graph style to apply
	 */
	public void changeGraphStyle(int position, int style)
	{
		// -1 means no page is selected. Positions past the end are ignored rather than throwing.
		if (position != -1 && items.size() > position)
		{
			ADPulseOximeterChartFragment currentFragment = items.get(position);
			if (currentFragment.getGraphStyle() == style)
			{
				return;
			}
			
			currentFragment.changeGraphStyle(style);
		}
	}
}
