package jp.co.midetix.andconnect;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/**
 * In-memory copy of the logged-in user's readings, one list per kind:
 * 0 activity monitor, 1 blood pressure, 2 weight, 3 thermometer, 4 glucose, 5 pulse oximeter.
 * syncMeasudata reloads a list from the user's database and tells the screens.
 */
public class MeasuDataManager {

    public static final int TYPE_AM = 0;
    public static final int TYPE_BP = 1;
    public static final int TYPE_WS = 2;
    public static final int TYPE_TM = 3;
    public static final int TYPE_GM = 4;
    public static final int TYPE_OX = 5;

    // Broadcast per kind; the screens of kinds 1 and 2 listen for none.
    private static final String[] ACTIONS = {
            "com.andmedical.action_am_data_update", null, null,
            "com.andmedical.action_tm_data_update",
            "com.andmedical.action_gm_data_update",
            "com.andmedical.action_ox_data_update"};

    private final Context mContext;
    private final ArrayList<ArrayList<Lifetrack_infobean>> mLists = new ArrayList<ArrayList<Lifetrack_infobean>>();

    public MeasuDataManager(Context context) {
        mContext = context;
        for (int i = 0; i < ACTIONS.length; i++) {
            mLists.add(new ArrayList<Lifetrack_infobean>());
        }
    }

    public ArrayList<Lifetrack_infobean> getAmDataList() {
        return mLists.get(TYPE_AM);
    }

    public ArrayList<Lifetrack_infobean> getBpDataList() {
        return mLists.get(TYPE_BP);
    }

    public ArrayList<Lifetrack_infobean> getWsDataList() {
        return mLists.get(TYPE_WS);
    }

    public ArrayList<Lifetrack_infobean> getTmDataList() {
        return mLists.get(TYPE_TM);
    }

    public ArrayList<Lifetrack_infobean> getGmDataList() {
        return mLists.get(TYPE_GM);
    }

    public ArrayList<Lifetrack_infobean> getOxDataList() {
        return mLists.get(TYPE_OX);
    }

    /** Reloads every list, e.g. after the user changed. */
    public void syncAll() {
        for (int type = 0; type < ACTIONS.length; type++) {
            syncMeasudata(type, false);
        }
    }

    /** Reloads list type from the current user's database; notify sends the kind's broadcast. */
    public synchronized void syncMeasudata(int type, boolean notify) {
        ArrayList<Lifetrack_infobean> list = mLists.get(type);
        list.clear();
        String username = ADSharedPreferences.getString("login_username", "");
        if (!username.isEmpty()) {
            DataBase db = username.equalsIgnoreCase("Guest") ? new DataBase(mContext) : new DataBase(mContext, username);
            switch (type) {
                case TYPE_AM: list.addAll(db.getAllActivityDetails()); break;
                case TYPE_BP: list.addAll(db.getBpDetails()); break;
                case TYPE_WS: list.addAll(db.getWeightDetails()); break;
                case TYPE_TM: list.addAll(db.getThermometerDetails()); break;
                case TYPE_GM: list.addAll(db.getGlucoseDetails()); break;
                case TYPE_OX: list.addAll(db.getSpO2Details()); break;
            }
            db.close();
        }
        if (notify && ACTIONS[type] != null) {
            mContext.sendBroadcast(new Intent(ACTIONS[type]));
        }
    }

    /** Position of bean in list type, -1 when absent or null. */
    public int getCurrentIndex(Lifetrack_infobean bean, int type) {
        return bean == null ? -1 : mLists.get(type).indexOf(bean);
    }

    public int getCountList(int type) {
        return mLists.get(type).size();
    }

    /** Sorts by date and time, oldest first when ascending. */
    public static void sortDate(ArrayList<Lifetrack_infobean> list, final boolean ascending) {
        Collections.sort(list, new Comparator<Lifetrack_infobean>() {
            @Override
            public int compare(Lifetrack_infobean a, Lifetrack_infobean b) {
                int order = dateTime(a).compareTo(dateTime(b));
                return ascending ? order : -order;
            }
        });
    }

    /** The same order for the per-day activity beans, which carry the day's last reading time. */
    public static void sortDateActivity(ArrayList<Lifetrack_infobean> list, boolean ascending) {
        sortDate(list, ascending);
    }

    private static String dateTime(Lifetrack_infobean bean) {
        return bean.getDate() + "T" + bean.getTime();
    }
}
