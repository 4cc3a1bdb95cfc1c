/*
 * Supplies a fixed set of pages to a ViewPager through the support FragmentPagerAdapter. Each page
 * position maps to a fragment built by a static newInstance factory, which receives the
 * constructor's context, source string and date position.
 */
package jp.co.midetix.andconnect;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * getCount returns this value, but getItem maps only positions 0 to 2. It is static, so
     * changing it affects every adapter.
     */
    public static int totalPage = 3;
    private Context _context;
    String mFrom;
    int datePos;

    public ViewPagerAdapter(Context context, FragmentManager fm, String mFrom, int currentDate) {
        super(fm);
        _context = context;
        this.mFrom = mFrom;
        this.datePos = currentDate;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment_layout = new Fragment();
        switch (position) {
            case 0:
                fragment_layout = Layout_Three.newInstance(_context, mFrom, datePos);
                break;
            case 1:
                fragment_layout = LayoutTwo.newInstance(_context, mFrom, datePos);
                break;
            case 2:
                // The third page gets no date position.
                fragment_layout = LayoutOne.newInstance(_context, mFrom);
                break;
        }
        return fragment_layout;
    }

    @Override
    public int getCount() {
        return totalPage;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }
}
