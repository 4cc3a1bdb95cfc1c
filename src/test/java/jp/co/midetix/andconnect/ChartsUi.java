/*
 * Shared helpers for the chart tests. reading builds a reading whose text date and time agree with
 * its epoch stamp, and open clicks a Dashboard view and builds the activity that click started,
 * using AppStart.start. plotted idles the looper and takes the pager's current page fragment. It
 * searches that fragment's views for the first ChartView and collects every point of every series.
 * forgetFileProviderRoots clears a static cache that would otherwise carry over from one test to
 * the next.
 */
package jp.co.midetix.andconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.Series;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

/** Helpers for the chart screens' tests. */
final class ChartsUi {

    private ChartsUi() {
    }

    /** A reading at that local date and time ("yyyy-MM-dd", "HH:mm"), stamp included. */
    static Lifetrack_infobean reading(String date, String time) {
        // The month is zero-based in Calendar, so "11" becomes 10. clear() first zeroes seconds
        // and milliseconds, so the stamp is that exact minute in the default time zone.
        String[] d = date.split("-");
        String[] t = time.split(":");
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]),
                Integer.parseInt(t[0]), Integer.parseInt(t[1]));
        Lifetrack_infobean bean = new Lifetrack_infobean();
        bean.setDate(date);
        bean.setTime(time);
        // The stamp is stored as a millisecond string alongside the text date and time.
        bean.setDateTimeStamp(String.valueOf(c.getTimeInMillis()));
        bean.setDeviceId("test");
        bean.setIsSynced("yes");
        return bean;
    }

    /** Clicks the view and opens the activity it started. */
    static Activity open(Activity from, View clicked) throws Exception {
        clicked.performClick();
        // Idled before reading the started intent, so click handlers posted to the main looper
        // have run. It is idled again after setup for the new screen's posted work.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity screen = AppStart.start(next);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Empties FileProvider's static cache of roots: it outlives a test, and each test has its own
     * data folders.
     */
    static void forgetFileProviderRoots() throws Exception {
        // sCache is private and static, so it is read by reflection with a null receiver.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The Y values plotted on the chart of the pager's current page. */
    static List<Float> plotted(Activity screen) {
        // Idles first, so pending page or range changes are applied before the current item is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
        // 現在のページのフラグメント (アダプターはページのフラグメントを保持する)
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        List<Float> values = new ArrayList<Float>();
        ChartView chart = findChart(page.getView());
        // Values come series by series, in the chart's series order and each series in adapter
        // order. With two lines, all of the first come before any of the second.
        for (Series<?> series : chart.getShinobiChart().getSeries()) {
            DataAdapter<?, ?> adapter = series.getDataAdapter();
            for (int j = 0; j < adapter.size(); j++) {
                // Each Y is read as a Number and narrowed to float, to match the float lists the
                // tests compare against.
                values.add(((Number) adapter.get(j).getY()).floatValue());
            }
        }
        return values;
    }

    /**
     * Depth-first search that returns the first ChartView it meets, or null if the tree holds
     * none.
     */
    private static ChartView findChart(View view) {
        if (view instanceof ChartView) {
            return (ChartView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ChartView found = findChart(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
