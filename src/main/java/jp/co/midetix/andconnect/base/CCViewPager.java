package jp.co.midetix.andconnect.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * スワイプでページを切り替えないViewPager。
 * Pages are chosen by setCurrentItem (the range spinner); a touch listener set on it still gets
 * the gestures, so a swipe can move the period instead of the page.
 */
public class CCViewPager extends ViewPager {

    public CCViewPager(Context context) {
        super(context);
    }

    public CCViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
