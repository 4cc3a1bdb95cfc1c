/*
 * Keeps one display key that chooses which period of readings the graph shows, and moves it over
 * the sorted period keys when an arrow is tapped, the chart type changes, a reading is selected or
 * a refresh broadcast arrives. getSelectedDataMap regroups the subclass's getMeasureDataList on
 * every call, so each step works on the current data. The keys are zero-padded dates, so text
 * order is time order and the last key is the latest period. currentTabPosition, chartType and
 * displayKey are the state these steps share. Screen changes go out through empty hook methods
 * that subclasses override.
 */
package jp.co.midetix.andconnect.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

/**
 * 測定データのグラフ画面の基底クラス。
 * The readings of getMeasureDataList() are grouped into periods of the current chart type
 * (101 day, 102 week from Sunday, 103 month); the key of the period on show is the display key.
 * Tabs: 201 graph, 202 history list.
 */
public abstract class ADMeasureFragmentActivity extends FragmentActivity {

    // 表示中のタブ (201: グラフ, 202: 履歴)
    protected int currentTabPosition = 201;
    // グラフの種類 (101: 日, 102: 週, 103: 月)
    protected int chartType = 102;

    // 表示中の期間のキー
    private String displayKey = null;

    /**
     * The receiver registered by registMeasureDataRefreshReceiver, or null while none is
     * registered.
     */
    private BroadcastReceiver measureDataRefreshReceiver = null;

    /**
     * 前の期間を表示する
     */
    protected View.OnClickListener onLeftArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // true steps back one period; setNextDisplayKey decides what happens at either end of
            // the list.
            moveDisplayKey(true);
        }
    };

    /**
     * 次の期間を表示する
     */
    protected View.OnClickListener onRightArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            moveDisplayKey(false);
        }
    };

    private void moveDisplayKey(boolean isPrev) {
        // Kept so the graph is redrawn only when the key really moved. At the first or last period
        // setNextDisplayKey leaves the key as it is, and then only the arrows are refreshed.
        String before = displayKey;
        setNextDisplayKey(isPrev);
        if (displayKey != null && !displayKey.equals(before)) {
            onChangeGraphView(getSelectedDataMap().get(displayKey), null);
        }
        refreshArrows();
    }

    /**
     * 測定データの更新通知を受け取るレシーバーを登録する
     */
    protected void registMeasureDataRefreshReceiver(IntentFilter filter) {
        // Dropping any earlier receiver first keeps at most one registered, so a second call with
        // a new filter does not leave the old receiver delivering.
        unregistMeasureDataRefreshReceive();
        measureDataRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A refresh can remove the period on show, for example when its readings are
                // deleted. The key then jumps to the latest period, or to null when no data
                // remains.
                if (displayKey != null && !getSelectedDataMap().containsKey(displayKey)) {
                    initDisplayKey();
                }
                onRequestRefreshGraphView();
                // The list is refreshed here only while its tab is shown; selectTab(202) refreshes
                // it when the tab is opened.
                if (currentTabPosition == 202) {
                    onRequestRefreshListView();
                }
            }
        };
        registerReceiver(measureDataRefreshReceiver, filter);
    }

    protected void unregistMeasureDataRefreshReceive() {
        // The null test lets this run when nothing is registered. Resetting the field to null
        // afterwards makes a second call do nothing.
        if (measureDataRefreshReceiver != null) {
            unregisterReceiver(measureDataRefreshReceiver);
            measureDataRefreshReceiver = null;
        }
    }

    /**
     * タブを切り替える
     */
    protected void selectTab(int tab) {
        currentTabPosition = tab;
        // Any tab value other than 202 is handled as the graph tab.
        if (tab == 202) {
            onChangeGraphViewVisible(View.GONE);
            onChangeListViewVisible(View.VISIBLE);
            onRequestRefreshListView();
        } else {
            onChangeGraphViewVisible(View.VISIBLE);
            onChangeListViewVisible(View.VISIBLE);
        }
    }

    /**
     * 一覧のときはグラフのタブに戻り、グラフのときは画面を閉じる
     */
    @Override
    public void onBackPressed() {
        // From the list, back only returns to the graph tab; the screen closes only when back is
        // pressed on the graph.
        if (currentTabPosition == 202) {
            selectTab(201);
            return;
        }
        super.onBackPressed();
    }

    /**
     * グラフの種類を変更し、最新の期間を表示キーとする
     */
    protected void changeGraphType(int type) {
        // Taken before chartType is overwritten. With the same type the key is still reset to the
        // latest period, but the graph is not redrawn here.
        boolean changed = chartType != type;
        chartType = type;
        // Keys of the old type do not fit the new one (a week key is a Sunday, a month key has no
        // day), so the key restarts at the latest period.
        initDisplayKey();
        onChangeGraphType(type);
        if (changed && displayKey != null) {
            onChangeGraphView(getSelectedDataMap().get(displayKey), null);
        }
    }

    /**
     * 表示キーを最新の期間にする
     */
    protected void initDisplayKey() {
        ArrayList<String> keys = getSortDateKeys(getSelectedDataMap());
        // An empty map gives null; otherwise the last sorted key, which is the latest period.
        displayKey = keys.isEmpty() ? null : keys.get(keys.size() - 1);
        refreshArrows();
    }

    /**
     * 表示キーを前(isPrev)または次の期間に移す
     */
    protected void setNextDisplayKey(boolean isPrev) {
        ArrayList<String> keys = getSortDateKeys(getSelectedDataMap());
        if (keys.isEmpty()) {
            displayKey = null;
            return;
        }
        // Example with keys [A, B, C] and B on show: prev gives A and next gives C. At A, prev
        // stays on A; at C, next stays on C. A key that vanished (index -1) goes to C in either
        // direction. A null key starts from C, so prev gives B.
        int index = displayKey == null ? keys.size() - 1 : keys.indexOf(displayKey);
        if (index < 0) {
            index = keys.size() - 1;
        } else if (isPrev && index > 0) {
            index--;
        } else if (!isPrev && index < keys.size() - 1) {
            index++;
        }
        displayKey = keys.get(index);
    }

    /**
     * 表示キーの位置から左右の矢印の表示を切り替える
     */
    protected void refreshArrows() {
        ArrayList<String> keys = getSortDateKeys(getSelectedDataMap());
        // A null key is filled with the latest period here, so callers may refresh the arrows
        // before any key is set.
        if (displayKey == null && !keys.isEmpty()) {
            displayKey = keys.get(keys.size() - 1);
        }
        // This is -1 when there are no keys, and both arrows are then hidden.
        int index = keys.indexOf(displayKey);
        // Left shows when an older period exists and right when a newer one does; with a single
        // period both are hidden.
        onChangeLeftArrowVisible(index > 0 ? View.VISIBLE : View.INVISIBLE);
        onChangeRightArrowVisible(index >= 0 && index < keys.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 測定データを現在のグラフの種類の期間ごとにまとめる
     * @return キー: 期間の先頭の日付 (日・週 yyyy-MM-dd, 月 yyyy-MM)、値: その期間のデータ
     */
    protected HashMap<String, ArrayList<Lifetrack_infobean>> getSelectedDataMap() {
        HashMap<String, ArrayList<Lifetrack_infobean>> map = new HashMap<String, ArrayList<Lifetrack_infobean>>();
        // Rebuilt from getMeasureDataList on every call, so changes to that list show at once. A
        // null list gives an empty map.
        ArrayList<Lifetrack_infobean> list = getMeasureDataList();
        if (list == null) {
            return map;
        }
        for (Lifetrack_infobean bean : list) {
            String key = getPeriodKey(bean.getDate(), chartType);
            // Readings whose date cannot be read are left out of every period.
            if (key == null) {
                continue;
            }
            ArrayList<Lifetrack_infobean> period = map.get(key);
            if (period == null) {
                period = new ArrayList<Lifetrack_infobean>();
                map.put(key, period);
            }
            // Within a period, readings keep the order of the source list.
            period.add(bean);
        }
        return map;
    }

    /**
     * 日付 (yyyy-MM-dd) が属する期間のキー。日付が読めなければnull
     */
    public static String getPeriodKey(String date, int type) {
        if (date == null) {
            return null;
        }
        // Needs exactly three dash-separated integers. A trailing time part makes the last piece
        // fail to parse, which gives null.
        String[] parts = date.trim().split("-");
        if (parts.length != 3) {
            return null;
        }
        int year, month, day;
        try {
            year = Integer.parseInt(parts[0]);
            month = Integer.parseInt(parts[1]);
            day = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        // Month keys are built from the parsed numbers without Calendar: a one-digit month is
        // padded and the day is ignored.
        if (type == 103) {
            return String.format("%04d-%02d", year, month);
        }
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields so only the date counts. Calendar is lenient by default,
        // so an out-of-range day or month rolls into the next month or year instead of failing.
        calendar.clear();
        calendar.set(year, month - 1, day);
        // Sunday is 1 in DAY_OF_WEEK, so the offset is 1 minus the weekday: a Wednesday (4) moves
        // back 3 days and a Sunday stays. Calendar carries the move across month and year ends.
        if (type == 102) {
            // 週は日曜日から
            calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
        }
        // A four-digit year and two-digit month and day give every key the same length, which
        // getSortDateKeys relies on for time order.
        return String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 期間のキーを古い順に並べる
     */
    protected ArrayList<String> getSortDateKeys(HashMap<String, ArrayList<Lifetrack_infobean>> map) {
        ArrayList<String> keys = new ArrayList<String>(map.keySet());
        // A plain text sort; with the fixed-width keys from getPeriodKey it runs oldest to newest.
        Collections.sort(keys);
        return keys;
    }

    /**
     * 指定された日時のデータを含む期間を表示する
     */
    protected void selectMeasuData(String date, String time) {
        String key = getPeriodKey(date, chartType);
        // A date with no readings under the current chart type leaves everything unchanged.
        ArrayList<Lifetrack_infobean> period = key == null ? null : getSelectedDataMap().get(key);
        if (period == null) {
            return;
        }
        displayKey = key;
        Lifetrack_infobean selected = null;
        for (Lifetrack_infobean bean : period) {
            // The loop keeps the last match, so with several readings at that date and time the
            // last in list order is highlighted. A null time matches any reading of the date. If
            // nothing matches, the period is shown with nothing selected.
            if (date.equals(bean.getDate()) && (time == null || time.equals(bean.getTime()))) {
                selected = bean;
            }
        }
        onChangeGraphView(period, selected);
        refreshArrows();
    }

    /**
     * 最新の期間のデータを表示する
     */
    protected void selectedLatestData() {
        initDisplayKey();
        // With no readings at all, the subclass is asked to show its error value instead of a
        // graph.
        if (displayKey != null) {
            onChangeGraphView(getSelectedDataMap().get(displayKey), null);
        } else {
            onRequestDisplayErrorValue();
        }
    }

    /*
     * サブクラスで実装するフック
     */
    protected void onChangeLeftArrowVisible(int visible) {
    }

    protected void onChangeRightArrowVisible(int visible) {
    }

    protected void onChangeGraphViewVisible(int visible) {
    }

    protected void onChangeListViewVisible(int visible) {
    }

    /**
     * Called by changeGraphType after the key has already been reset to the latest period of the
     * new type.
     */
    protected void onChangeGraphType(int type) {
    }

    /**
     * Called by selectedLatestData when there is no period to show.
     */
    protected void onRequestDisplayErrorValue() {
    }

    protected void onRequestRefreshListView() {
    }

    /**
     * list holds the period's readings; data is the reading to highlight, or null.
     */
    protected void onChangeGraphView(ArrayList<Lifetrack_infobean> list, Lifetrack_infobean data) {
    }

    /**
     * Called by the refresh receiver after a vanished key has been reset.
     */
    protected void onRequestRefreshGraphView() {
    }

    protected void setDisplayValue(Lifetrack_infobean bean) {
    }

    /**
     * The source of all readings. It is read again by every getSelectedDataMap call, and may
     * return null for no data.
     */
    protected abstract ArrayList<Lifetrack_infobean> getMeasureDataList();
}
