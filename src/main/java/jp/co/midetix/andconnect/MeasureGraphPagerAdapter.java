/*
 * Pages through the given chart fragments in list order. The list is held by reference and not
 * copied, so getCount always reports its current size.
 */
package jp.co.midetix.andconnect;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

import jp.co.midetix.andconnect.base.ADGraphFragmentPagerAdapter;
import jp.co.midetix.andconnect.base.ADMeasureGraphFragment;

/**
 * 血圧・体重のグラフ画面のページャーアダプター: one chart fragment per period.
 */
public class MeasureGraphPagerAdapter extends ADGraphFragmentPagerAdapter {
    private final ArrayList<? extends ADMeasureGraphFragment> items;

    public MeasureGraphPagerAdapter(FragmentManager fm, ArrayList<? extends ADMeasureGraphFragment> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list returns null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
