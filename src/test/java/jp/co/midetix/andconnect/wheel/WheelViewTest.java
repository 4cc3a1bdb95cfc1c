/*
 * Checks WheelView's change and scroll notifications, first through setCurrentItem and then
 * through a simulated finger drag. wheel() builds a 12-item wheel showing 4 items and records
 * every listener call as a string in events. Each test then compares the exact sequence of
 * notifications.
 */
package jp.co.midetix.andconnect.wheel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The height wheel of the sign-up screens: change notification and a finger drag. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    /**
     * JUnit creates a fresh instance for each test, so the list starts empty in each one.
     */
    private final List<String> events = new ArrayList<String>();

    private WheelView wheel() {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(RuntimeEnvironment.getApplication(),
                new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"}));
        wheel.setVisibleItems(4);
        // Each entry includes getCurrentItem at call time, which shows the current item is already
        // updated when the changing listeners run.
        wheel.addChangingListener((w, o, n) -> events.add("changed " + o + ">" + n + " at " + w.getCurrentItem()));
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override public void onScrollingStarted(WheelView w) { events.add("started"); }
            @Override public void onScrollingFinished(WheelView w) { events.add("finished"); }
        });
        return wheel;
    }

    @Test
    public void setCurrentItemNotifiesAndIgnoresOutOfRange() {
        WheelView wheel = wheel();
        wheel.setCurrentItem(5);
        // Setting the same item again gives no event. -60 and 12 lie outside indices 0 to 11 and
        // are ignored, so only one change is recorded.
        wheel.setCurrentItem(5);
        wheel.setCurrentItem(-60);
        wheel.setCurrentItem(12);
        assertEquals(5, wheel.getCurrentItem());
        assertEquals(List.of("changed 0>5 at 5"), events);
    }

    @Test
    public void dragMovesTheCurrentItemAndReportsTheScroll() {
        WheelView wheel = wheel();
        // Height is left unspecified so the wheel sizes itself for its 4 visible items, and a
        // quarter of that is one item's height.
        wheel.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        wheel.layout(0, 0, 200, wheel.getMeasuredHeight());
        int itemHeight = wheel.getMeasuredHeight() / 4;

        // Up by 20 px (past the touch slop), then 2.3 items more in two steps, held still before lifting.
        long t = SystemClock.uptimeMillis();
        float y = 3 * itemHeight;
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y - 20, 0));
        for (int i = 1; i <= 2; i++) {
            wheel.onTouchEvent(MotionEvent.obtain(t, t + 300 * i, MotionEvent.ACTION_MOVE, 100, y - 20 - 1.15f * i * itemHeight, 0));
        }
        // The last move and the lift are 600 ms apart at the same position, so there is no fling
        // speed. After 2 s of idling the wheel settles on item 2, reporting one change for each
        // item passed.
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 100, y - 20 - 2.3f * itemHeight, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(2, wheel.getCurrentItem());
        assertEquals(List.of("started", "changed 0>1 at 1", "changed 1>2 at 2", "finished"), events);
    }
}
