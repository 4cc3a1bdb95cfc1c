/*
 * Shows pulse oximeter readings (SpO2, PR and PI) held by the application's shared measurement
 * manager in two forms: a pager of weekly, daily and monthly charts, and a history list whose rows
 * can be swiped to reveal a delete button. A header shows one reading at a time. The base
 * ADMeasureFragmentActivity drives the screen through overridden callbacks such as
 * onChangeGraphView, setDisplayValue, onRequestRefreshListView and onChangeGraphType, and this
 * class passes them on to the current chart fragment, the text views and the list adapter.
 * Deleting a row removes it from the local DataBase and sends a delete request through Delete_api.
 * The share icon either mails a screenshot of the graph tab or exports a CSV. Choosing a group
 * member in a dialog starts a chain of async steps (callweb_login, then makeJSONPOSTOX, then
 * uploadReadingBpMonitor). The pager page, the spinner selection and the three page-indicator
 * buttons are kept in step.
 */
package jp.co.midetix.andconnect;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.shinobicontrols.charts.ShinobiChart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.co.midetix.andconnect.base.ADMeasureFragmentActivity;
import jp.co.midetix.andconnect.base.ADMeasureGraphFragment;
import jp.co.midetix.andconnect.base.ADPulseOximeterChartFragment;
import jp.co.midetix.andconnect.base.CCViewPager;
import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.GroupInfoBean;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;
import jp.co.midetix.andconnect.utilities.ADDateParser;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.utilities.ANDMedicalUtilities;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;
import jp.co.midetix.andconnect.utilities.AndMedicalLogic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pager page order (weekly 0, daily 1, monthly 2) is set in setUpView, and chart types 101, 102
 * and 103 are tied to the daily, weekly and monthly fragment tags in onPageSelected; the spinner,
 * the indicator buttons and the title formatting all depend on these two mappings agreeing.
 */
public class PulseOximeterPagerActivity extends ADMeasureFragmentActivity {

    Lifetrack_infobean infobeanObj;
    ConnectionManager connection;
    /**
     * Compared against the index of each finished upload in uploadReadingBpMonitor.onPostExecute
     * to decide when the collected results are written to the database.
     */
    ArrayList<Lifetrack_infobean> lstUnsync = new ArrayList<>();
    /**
     * Beans from each upload whose response parsed as JSON are added here, whether or not they
     * were marked synced, and the whole list is passed to db.bpEntry_unsync and db.bpEntry.
     */
    ArrayList<Lifetrack_infobean> lstInfoSynced = new ArrayList<>();
    AndMedicalLogic andMedicalLogic;
    Bundle extra;
    History_Adapter adapter;
    SimpleDateFormat formatter, df2;
    private TextView header, txtspo2, txtpr, txtpi, tv_graph_type1;
    Context contextObj, context;
    String newFormat, selectedDate, newDate, from, pr1, spo21, pi1, yearDate = "", formattedDate, display_calories;
    int j = 1;
    AndMedical_App_Global mAndMedical_App_Global;
    DataBase db, dbhandlerobj;
    LinearLayout ll_cancel, li_ox_history;
    ArrayAdapter<String> adap_list_users;
    /**
     * userLst holds the usernames shown in the member dialog, in the same order as Lstgroupdata,
     * so a click position in the dialog indexes both lists.
     */
    ArrayList<String> currentMonth, userLst = new ArrayList<>();
    String today_date, dateTimeStamp;
    /**
     * Readings handed to makeJSONPOSTOX once a member login succeeds; the upload starts at index
     * 0.
     */
    ArrayList<Lifetrack_infobean> lstMoveReadingBP;
    /**
     * The userId and authToken come from a successful member login and are read later by
     * makeJSONPOSTOX; move_Username and move_Password are taken from the group entry the user
     * picked.
     */
    String move_Username, move_Password, move_reading_userID, move_reading_authtkn;

    String deviceID;
    ListView listview_pulse_oximeter_history, list_users_history, listview_ox_history;
    String UserName, GroupName, login_email;
    ArrayList<GroupInfoBean> Lstgroupdata;

    RelativeLayout rl_graph, main_rl;
    Dialog dialog;
    private Button _btn1, _btn2, _btn3;
    private CCViewPager graphViewPager;
    private ViewGroup left_arrow, right_arrow;

    /**
     * Request code passed to requestPermissions for the storage permission prompt.
     */
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_pulse_oximeter);
        // Each check requests both storage permissions together, so a missing write or a missing
        // read permission both lead to the same prompt.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
        }

        // Registers with the base class for the ox data-update broadcast; the matching unregister
        // happens in onDestroy.
        registMeasureDataRefreshReceiver(new IntentFilter("com.andmedical.action_ox_data_update"));

        header = (TextView) findViewById(R.id.name_);
        txtspo2 = (TextView) findViewById(R.id.tv_spo2_value);
        txtpr = (TextView) findViewById(R.id.tv_pr_value);
        tv_graph_type1 = (TextView) findViewById(R.id.tv_graph_type1);
        txtpi = (TextView) findViewById(R.id.tv_pulse_value);
        li_ox_history = (LinearLayout) findViewById(R.id.li_bp_history);

        mAndMedical_App_Global = (AndMedical_App_Global) getApplicationContext();
        listview_ox_history = (ListView) findViewById(R.id.listview_pulse_oximeter_history);
        infobeanObj = new Lifetrack_infobean();
        extra = getIntent().getExtras();
        connection = new ConnectionManager();
        currentMonth = new ArrayList<>();
        andMedicalLogic = new AndMedicalLogic();
        main_rl = (RelativeLayout) findViewById(R.id.main_rl);

        // The header shows the stored last name followed by the SpO2 title; with the default "" it
        // becomes just a space and the title.
        String loginLastname = ADSharedPreferences.getString("login_lastname", "");
        if (loginLastname != null) {
            header.setText(loginLastname + " " + getResources().getString(R.string.spo2_title));
        } else {
            header.setText(R.string.spo2_title);
        }

        rl_graph = (RelativeLayout) findViewById(R.id.rl_graph);
        contextObj = this;
        lstMoveReadingBP = new ArrayList<>();

        LinearLayout heading_area = (LinearLayout) findViewById(R.id.display_datetime_area);
        heading_area.setOnTouchListener(mOnSwipeTouchListener);

        // db is opened per logged-in username and is used for deleting history rows and storing
        // upload results; dbhandlerobj below opens the shared "Allaccount.db" that lists group
        // members.
        db = new DataBase(this, ADSharedPreferences.getString("login_username", ""));
        // setUpView must run before any call that reaches getGraphAdapter or the arrow views,
        // because it creates the pager, its adapter and the arrows; selectedLatestData below
        // depends on that.
        setUpView();
        // When started with extras, the screen first selects the measurement matching the
        // SelectedDate and SelectedTime strings passed in the intent.
        if (extra != null) {
            mAndMedical_App_Global.setMaonthDate(newDate);
            selectMeasuData(extra.getString("SelectedDate"), extra.getString("SelectedTime"));
        }

        // Fills the header and the current chart from the most recent date group, picking its
        // newest valid reading.
        selectedLatestData();

        Lstgroupdata = new ArrayList<>();
        GroupName = ADSharedPreferences.getString("groupName", "");
        login_email = ADSharedPreferences.getString("login_email", "");
        // Loads every member of the stored group and removes the entry whose email matches the
        // logged-in email, ignoring case, so the dialog lists other members.
        dbhandlerobj = new DataBase(this, "Allaccount.db");
        Lstgroupdata = dbhandlerobj.getUserbyGroup(GroupName);
        if (Lstgroupdata.size() != 0) {
            for (int i = 0; i < Lstgroupdata.size(); i++) {
                if (Lstgroupdata.get(i).getEmail().equalsIgnoreCase(login_email)) {
                    Lstgroupdata.remove(i);
                }
            }

        }

        // Builds the dialog's display list from the remaining members, keeping positions aligned
        // with Lstgroupdata.
        for (GroupInfoBean mL_int : Lstgroupdata) {
            UserName = mL_int.getUsername();
            userLst.add(UserName);

        }

        // The member picker dialog is built once, has no title and cannot be dismissed by touching
        // outside it; ll_cancel inside it is wired up from the history adapter's getView.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.list_users_history);

        ll_cancel = (LinearLayout) dialog.findViewById(R.id.ll_cancel);
        list_users_history = (ListView) dialog.findViewById(R.id.list_users_history);

        adap_list_users = new ArrayAdapter<String>(this, R.layout.cutom_list_historymange, R.id.tvCustomList, userLst);
        list_users_history.setAdapter(adap_list_users);

        list_users_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position,
                                    long id) {
                // The chosen member's email is used as the login name; the login runs in
                // callweb_login, and the dialog closes right away without waiting for the result.
                move_Username = Lstgroupdata.get(position).getEmail();
                move_Password = Lstgroupdata.get(position).getPassword();
                Log.v("List_Username", move_Username);
                callweb_login call = new callweb_login(move_Username, move_Password);
                call.execute("");
                dialog.dismiss();

            }
        });


    }


    /**
     * Arrow visibility is recomputed on every resume because the data or the current page may have
     * changed while the screen was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshArrows();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregistMeasureDataRefreshReceive();
    }

    /**
     * The four visibility callbacks below are invoked by the base class; each null check covers
     * calls that arrive before setUpView has located the views.
     */
    @Override
    protected void onChangeLeftArrowVisible(int visibility) {
        if (left_arrow != null)
            left_arrow.setVisibility(visibility);
    }

    @Override
    protected void onChangeRightArrowVisible(int visibility) {
        if (right_arrow != null)
            right_arrow.setVisibility(visibility);
    }

    @Override
    protected void onChangeGraphViewVisible(int visibility) {
        if (rl_graph != null) {
            rl_graph.setVisibility(visibility);
        }
    }

    @Override
    protected void onChangeListViewVisible(int visibility) {
        if (li_ox_history != null) {
            li_ox_history.setVisibility(visibility);
        }
    }

    /**
     * Sets the x-axis label for the new chart type, where 101 is hours, 102 weeks and 103 days,
     * then updates the page indicator using the base class's chartType field.
     */
    @Override
    protected void onChangeGraphType(int type) {
        if (type == 101) {
            tv_graph_type1.setText(getResources().getString(R.string.graph_x_value_hours));
        } else if (type == 102) {
            tv_graph_type1.setText(getResources().getString(R.string.graph_x_value_weeks));
        } else if (type == 103) {
            tv_graph_type1.setText(getResources().getString(R.string.graph_x_value_days));
        }
        btnAction(chartType);
    }

    /**
     * Clears both graph titles and passes "0" for all three values to setValues, which then shows
     * either zeros or "Err" depending on what checkSPO2Error decides for zeros.
     */
    @Override
    protected void onRequestDisplayErrorValue() {
        setGraphTitleDate("", "");
        setValues("0", "0", "0");

    }

    /**
     * When AndMedicalLogic.checkSPO2Error flags the triple, all three fields show "Err" together;
     * otherwise they show the raw strings.
     */
    private void setValues(String spo2, String pr, String pi) {
        if (AndMedicalLogic.checkSPO2Error(spo2, pr, pi)) {
            txtspo2.setText("Err");
            txtpr.setText("Err");
            txtpi.setText("Err");
        } else {
            txtspo2.setText(spo2);
            txtpr.setText(pr);
            txtpi.setText(pi);
        }
    }

    /**
     * A new adapter is built from the shared list on each refresh, so any delete button that was
     * showing is reset.
     */
    @Override
    protected void onRequestRefreshListView() {
        adapter = new History_Adapter(getMeasureDataList());
        listview_ox_history.setAdapter(adapter);
    }

    /**
     * Given to each chart fragment in setUpView; when a chart reports a changed value, the header
     * is updated through setDisplayValue.
     */
    private ADMeasureGraphFragment.OnChangeValueListener onChangeValueListener = new ADMeasureGraphFragment.OnChangeValueListener() {
        @Override
        public void onChangeValue(Lifetrack_infobean data) {
            setDisplayValue(data);
        }
    };

    /**
     * A null data means no point was touched; in that case the last element of dataList is used,
     * for example index 2 of a three-item list. An empty list leaves data null, and the current
     * fragment receives the list and that value.
     */
    @Override
    protected void onChangeGraphView(ArrayList<Lifetrack_infobean> dataList, Lifetrack_infobean data) {
        boolean isTouch = false;
        if (data == null) {
            isTouch = false;
        } else {
            isTouch = true;
        }
        if (!isTouch && dataList != null) {
            int dataSize = dataList.size();
            if (dataSize - 1 >= 0)
                data = dataList.get(dataSize - 1);
        }
        // The fragment on the current page is fetched by index from the adapter; when the pager
        // has no adapter yet, only the arrows are refreshed.
        PulseOximeterPagerAdapter pagerAdapter = getGraphAdapter();
        if (pagerAdapter != null) {
            ADPulseOximeterChartFragment task =
                    (ADPulseOximeterChartFragment) pagerAdapter.getItem(graphViewPager.getCurrentItem());
            task.changeGraphDatas(dataList, data);
        }
        refreshArrows();
    }

    /**
     * Takes the last date key in getSortDateKeys order and walks that group's readings from the
     * end, stopping at the first one isValidSPO2 accepts. If none are valid, data stays null: the
     * header shows the error state and the chart falls back to the group's last reading.
     */
    @Override
    protected void selectedLatestData() {
        HashMap<String, ArrayList<Lifetrack_infobean>> currentMap = getSelectedDataMap();
        // With an empty map the index is -1; getMapValueWithIndex then returns null and the error
        // display is shown.
        ArrayList<Lifetrack_infobean> dataList = getMapValueWithIndex(currentMap, currentMap.size() - 1);
        if (dataList != null) {
            Lifetrack_infobean data = null;
            for (int i = dataList.size() - 1; i >= 0; i--) {
                Lifetrack_infobean tempData = dataList.get(i);
                if (isValidSPO2(tempData)) {
                    data = tempData;
                    break;
                }
            }
            setDisplayValue(data);
            onChangeGraphView(dataList, data); // グラフにもデータを渡す
        } else {
            onRequestDisplayErrorValue();
        }
    }

    /**
     * Returns the list stored under the index-th sorted key, or null when the index is at or past
     * the key count or the map is empty. The isEmpty test also covers index -1: with no keys, 0 <=
     * -1 is false, so without it keys.get(-1) would be reached.
     */
    private ArrayList<Lifetrack_infobean> getMapValueWithIndex(HashMap<String, ArrayList<Lifetrack_infobean>> map, int index) {
        ArrayList<String> keys = getSortDateKeys(map);
        if (keys.size() <= index) {
            return null;
        } else {
            if (!map.isEmpty()) {
                return map.get(keys.get(index));
            } else {
                return null;
            }
        }
    }

    /**
     * Asks the current chart fragment to redraw itself, then refreshes the arrows.
     */
    @Override
    protected void onRequestRefreshGraphView() {
        PulseOximeterPagerAdapter pagerAdapter = getGraphAdapter();
        if (pagerAdapter != null) {
            ADPulseOximeterChartFragment task =
                    (ADPulseOximeterChartFragment) pagerAdapter.getItem(graphViewPager.getCurrentItem());
            task.refreshChart();
        }
        refreshArrows();
    }


    /**
     * Both the history list and the CSV export read this list from the application-wide
     * measurement manager.
     */
    @Override
    protected ArrayList<Lifetrack_infobean> getMeasureDataList() {
        return ((AndMedical_App_Global) getApplication()).getMeasuDataManager().getOxDataList();
    }

    /**
     * Returns null until setUpView has created the pager and attached its adapter; callers test
     * for null before use.
     */
    private PulseOximeterPagerAdapter getGraphAdapter() {
        return (graphViewPager != null) && (graphViewPager.getAdapter() != null) ?
                ((PulseOximeterPagerAdapter) graphViewPager.getAdapter()) : null;
    }

    /**
     * A reading is valid when checkSPO2Error does not flag its SpO2, PR and PI strings.
     */
    private boolean isValidSPO2(Lifetrack_infobean data) {
        String spo2 = data.getSpO2();
        String pr = data.getSpO2PR();
        String pi = data.getSpO2PI();
        return !AndMedicalLogic.checkSPO2Error(spo2, pr, pi);
    }

    /**
     * A null reading, or one with a null or empty date, switches the header to the error state;
     * otherwise the titles are formatted from the date and time and the three values are shown.
     */
    @Override
    protected void setDisplayValue(Lifetrack_infobean selectData) {
        if (selectData == null) {
            onRequestDisplayErrorValue();
            return;
        }
        String currentSpo2 = selectData.getSpO2();
        String currentPr = selectData.getSpO2PR();
        String currentPi = selectData.getSpO2PI();
        String date = selectData.getDate();
        String time = selectData.getTime();
        if (date == null || date.isEmpty()) {
            onRequestDisplayErrorValue();
            return;
        }
        setGraphTitleDate(date, time);
        setValues(currentSpo2, currentPr, currentPi);
    }

    /**
     * The main title depends on chartType (day, week or month formatting); any other type leaves
     * it empty. The subtitle is built from the full date and time.
     */
    private void setGraphTitleDate(String dateFormatStr, String time) {

        TextView tvGraphTitle = (TextView) findViewById(R.id.tv_graph_title);
        TextView tvgraphTitleDate = (TextView) findViewById(R.id.tv_data_date_title);
        // An empty date clears both titles and returns early; onRequestDisplayErrorValue depends
        // on this when it passes "".
        if (dateFormatStr == null || dateFormatStr.isEmpty()) {
            tvGraphTitle.setText("");
            tvgraphTitleDate.setText("");
            return;
        }

        String titleStr = null;

        if (chartType == 101) {
            titleStr = ANDMedicalUtilities.FormatGraphDayTitle(contextObj, dateFormatStr);
        } else if (chartType == 102) {
            titleStr = ANDMedicalUtilities.FormatGraphWeekTitle(contextObj, dateFormatStr);
        } else if (chartType == 103) {
            titleStr = ANDMedicalUtilities.FormatGraphMonthTitle(dateFormatStr);
        }

        tvGraphTitle.setText(titleStr != null ? titleStr : "");

        String subTitleStr = generateGraphSubTitle(dateFormatStr, time);
        tvgraphTitleDate.setText(subTitleStr);
    }

    /**
     * Joins date and time with "T" and parses the result as yyyy-MM-dd'T'HH:mm in the device zone.
     * Day and week charts show medium date plus time, month charts show the date only, and any
     * other chart type gives "".
     */
    private String generateGraphSubTitle(String date, String time) {
        String dateTime = date + "T" + time;
        Date dateformat = null;
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        try {
            dateformat = dt.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (chartType == 101) {
            return ADDateParser.parseMediumDate(contextObj, dateformat) + " " + ADDateParser.parseTime(contextObj, dateformat);
        } else if (chartType == 102) {
            return ADDateParser.parseMediumDate(contextObj, dateformat) + " " + ADDateParser.parseTime(contextObj, dateformat);
        } else if (chartType == 103) {
            return ADDateParser.parseMediumDate(contextObj, dateformat);
        }
        return "";
    }

    /**
     * Lists a sorted copy of the readings and tracks one row at a time that shows its delete
     * button; deletes change both the local database and the server.
     */
    public class History_Adapter extends BaseAdapter {
        ArrayList<Lifetrack_infobean> _items;
        int _position;

        /**
         * showDeleteButtonIndex is -1 when no row is revealed; otherwise it is the adapter
         * position whose delete button getView shows.
         */
        private static final int DELETE_BUTTON_INDEX_NONE = -1;
        /**
         * show delete button list index.
         */
        private int showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;

        /**
         * The readings are copied into a new list and sorted with MeasuDataManager.sortDate using
         * the false flag, the same call the CSV export makes, so the list and the export share an
         * order.
         */
        public History_Adapter(ArrayList<Lifetrack_infobean> items) {
            this._items = new ArrayList<>(items);

            MeasuDataManager.sortDate(_items, false);
        }


        public int getCount() {
            return _items.size();
        }


        /**
         * Neither the item nor the id is used by this screen, so both return fixed values.
         */
        public Object getItem(int position) {
            return null;
        }


        public long getItemId(int position) {
            return 0;
        }


        /**
         * Inflates a new row on every call, so rows are never reused; all buttons are bound fresh
         * and their tags hold the current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Lifetrack_infobean info = _items.get(position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.list_pulse_oximeter_history, null);

            final TextView tvDate, tvspo2, tvPr, tvPi;
            final Button btn_delete, btn_move_reading;

            final LinearLayout layout;
            tvDate = (TextView) row.findViewById(R.id.tv_date);
            tvspo2 = (TextView) row.findViewById(R.id.tv_spo2);
            tvPr = (TextView) row.findViewById(R.id.tv_pr);
            tvPi = (TextView) row.findViewById(R.id.tv_pi);
            btn_delete = (Button) row.findViewById(R.id.btn_delete);
            btn_move_reading = (Button) row.findViewById(R.id.btn_move);
            layout = (LinearLayout) row.findViewById(R.id.ll_History);


            // The displayed date is built from the trimmed date and time joined with "T", in the
            // same form the CSV export uses.
            tvDate.setText(ANDMedicalUtilities.FormatDispdateAdapter(contextObj, info.getDate().toString().trim() + "T" + info.getTime().toString().trim()));

            if (AndMedicalLogic.checkSPO2Error(info.getSpO2(), info.getSpO2PR(), info.getSpO2PI())) {
                tvspo2.setText("Err");
                tvPr.setText("Err");
                tvPi.setText("Err");
            } else {
                tvspo2.setText(info.getSpO2());
                tvPr.setText(info.getSpO2PR());
                tvPi.setText(info.getSpO2PI());
            }

            // The tag carries the position to the delete listener, which reads it back with
            // v.getTag() rather than capturing position.
            btn_delete.setTag(position);

            _position = position;

            // Rows alternate backgrounds, with even positions light gray and odd positions white.
            if (position % 2 == 0) {
                row.setBackgroundResource(R.color.lightgray);
            } else {
                row.setBackgroundResource(R.color.white);
            }


            btn_delete.setTag(position);
            btn_move_reading.setTag(position);

            // The delete runs in order: remove the database row by spo2id, start the server delete
            // using the reading's date-time stamp, remove the item from this adapter's copy, close
            // db, ask the measurement manager to resync type 5, and redraw. The revealed-row index
            // is reset first so no delete button shows after the redraw.
            btn_delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;
                    int pos = (int) v.getTag();
                    int id = _items.get(pos).getSpo2id();
                    db.deletePulseOximeterRow(id);
                    dateTimeStamp = _items.get(pos).getDateTimeStamp();
                    Delete_api delete = new Delete_api(dateTimeStamp);
                    // Runs on the thread pool, so the delete request does not wait behind the
                    // serial executor that reading uploads use.
                    delete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    _items.remove(_items.get(pos));
                    db.close();

                    ((AndMedical_App_Global) getApplication()).getMeasuDataManager().syncMeasudata(5, true);

                    // Update View
                    notifyDataSetChanged();
                }
            });

            btn_move_reading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Reassigned on every getView call; each assignment only dismisses the member dialog.
            ll_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            row.setTag(position);

            // Swipe gestures on a row drive the delete button: right hides this row's buttons,
            // left reveals them and tap hides another row's buttons.
            layout.setOnTouchListener(new OnSwipeTouchListener(contextObj) {

                @Override
                public void onSwipeRight() {
                    btn_delete.setVisibility(View.GONE);
                    btn_move_reading.setVisibility(View.GONE);
                }

                // If another row is already revealed, the index moves here and the list is
                // rebuilt, and getView then shows only the delete button. With nothing revealed,
                // the buttons are shown directly, and the move button appears only when other
                // group members exist.
                @Override
                public void onSwipeLeft() {
                    if (showDeleteButtonIndex != DELETE_BUTTON_INDEX_NONE) {
                        showDeleteButtonIndex = position;
                        notifyDataSetChanged();
                    } else {
                        showDeleteButtonIndex = position;
                        btn_delete.setVisibility(View.VISIBLE);


                        if (userLst.size() > 0) {
                            btn_move_reading.setVisibility(View.VISIBLE);
                        }

                    }
                }

                @Override
                public void onTap() {
                    // A tap on a row other than the revealed one hides the revealed button through
                    // hideDeleteButton.
                    if (showDeleteButtonIndex != DELETE_BUTTON_INDEX_NONE && showDeleteButtonIndex != position) {
                        hideDeleteButton();
                    }
                }

                @Override
                public void onSwipeBottom() {
                }

                @Override
                public void onSwipeTop() {
                }
            });


            // Every rebuilt row starts with both buttons hidden, and only the row at
            // showDeleteButtonIndex gets its delete button back.
            btn_delete.setVisibility(View.GONE);
            btn_move_reading.setVisibility(View.GONE);

            if (showDeleteButtonIndex != DELETE_BUTTON_INDEX_NONE && showDeleteButtonIndex == position) {
                btn_delete.setVisibility(View.VISIBLE);


            }

            return row;
        }


        /**
         * Clears the revealed index and rebuilds every row, so all delete buttons are hidden.
         */
        public void hideDeleteButton() {
            showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;
            notifyDataSetChanged();
        }
    }


    /**
     * Sends an HTTP DELETE for one SpO2 reading, identified by its date-time stamp, while a
     * blocking progress dialog is shown.
     */
    private class Delete_api extends AsyncTask<String, String, String> {
        String mDateTimeStamp;
        String statusMessage, response_code;
        ProgressDialog progressDialog;


        public Delete_api(String mDateTimeStampstatusMessage) {
            mDateTimeStamp = mDateTimeStampstatusMessage;
        }


        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PulseOximeterPagerActivity.this, "Please wait.", "Deleting.", true);

        }

        @Override
        protected String doInBackground(String... params) {

            RegistrationInfoBean rigInfo = new RegistrationInfoBean();
            // The zone is read from a new RegistrationInfoBean, and the device's default zone id
            // is used when it is null; the zone then decides which delete base URL is used.
            String timezone = rigInfo.getUserTimeZone();
            if (timezone == null) {
                timezone = TimeZone.getDefault().getID();
            }
            rigInfo.setUserTimeZone(timezone);
            String reqUrl;
            if (ANDMedicalUtilities.isTimeZoneADR(timezone)) {
                reqUrl = AndMedicalConstant.DELETE_API_V1_RUSSIA;
            } else {
                reqUrl = AndMedicalConstant.DELETE_API_V1;

            }
            // The request URL is the base URL plus "spo2/" plus the stamp, and the stored
            // auth_token is sent with it.
            String response = connection.setUpHttpDelete(reqUrl + "spo2/" + mDateTimeStamp,
                    ADSharedPreferences.getString("auth_token", ""));

            // Returns the string "success" when the response parses as JSON with statusCode and
            // statusMessage, and "null" on any exception, including a null response.
            try {
                JSONObject jsonObject = new JSONObject(response);
                response_code = jsonObject.getString("statusCode");
                statusMessage = jsonObject.getString("statusMessage");
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "null";
            }
        }

        /**
         * The result string is not checked; the dialog is dismissed and the list redrawn in every
         * case.
         */
        protected void onPostExecute(String result1) {
            super.onPostExecute(result1);
            progressDialog.dismiss();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Logs in as the chosen group member with a GET request, and on a 200 status stores that
     * member's id and token, opens that member's database and starts the reading upload.
     */
    private class callweb_login extends AsyncTask<String, String, String> {
        String musername, mpassword, move_reading_username;
        String loginusername, loginpassword, response_code, statusMessage;
        ProgressDialog progressDialog;
        JSONObject json;
        DataBase dbobj;


        public callweb_login(String username, String Password) {
            musername = username;
            mpassword = Password;
        }

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PulseOximeterPagerActivity.this, "Please wait.", "Logging in\ufffd.", true);

        }

        @Override
        protected String doInBackground(String... params) {
            RegistrationInfoBean rigInfo = new RegistrationInfoBean();
            // The stored timezone preference is used when set; otherwise the device default id is
            // stored, so later calls see the same zone.
            String timezone = ADSharedPreferences.getString("timezone", "");
            if (timezone == null || timezone.isEmpty()) {
                timezone = TimeZone.getDefault().getID();
                ADSharedPreferences.putString("timezone", timezone);
            }

            rigInfo.setUserTimeZone(timezone);
            String reqUrl;
            if (ANDMedicalUtilities.isTimeZoneADR(timezone)) {
                reqUrl = AndMedicalConstant.LOGIN_URL_RUSSIA;
            } else {
                reqUrl = AndMedicalConstant.LOGIN_URL;
            }


            // Username and password are URL-encoded into the query string and no auth token is
            // sent.
            String response = connection.setUpHttpGet(reqUrl + Uri.encode(musername) + "&password=" + Uri.encode(mpassword), "");
            try {
                json = new JSONObject(response);

                response_code = json.getString("statusCode");
                statusMessage = json.getString("statusMessage");
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "null";
            }
        }

        /**
         * Each step continues only if the previous one succeeded: a parsed response, a non-null
         * status code and a status code containing "200".
         */
        protected void onPostExecute(String displayResponse) {
            super.onPostExecute(displayResponse);
            progressDialog.dismiss();

            if (displayResponse.equals("success")) {
                if (response_code != null) {
                    if (response_code.contains("200")) {
                        try {
                            // Exceptions while reading entity fields are caught and ignored, so
                            // any field not read stays at its previous value before the database
                            // is opened and the upload starts.
                            JSONObject entity = json.getJSONObject("entity");
                            move_reading_userID = entity.getString("userId");
                            move_reading_authtkn = entity.getString("authToken");
                            move_reading_username = entity.getString("firstName");

                        } catch (Exception e) {

                        }
                        dbobj = new DataBase(contextObj, move_reading_username);
                        try {
                            makeJSONPOSTOX(lstMoveReadingBP, 0);
                        } catch (android.net.ParseException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }

    }

    /**
     * Highlights one indicator dot: btn1 for type 102 (weekly, page 0), btn2 for 101 (daily, page
     * 1) and btn3 for 103 (monthly, page 2), matching the pager order in setUpView.
     */
    private void btnAction(int type) {
        setButtonPageControllerEnable(_btn1, type == 102);
        setButtonPageControllerEnable(_btn2, type == 101);
        setButtonPageControllerEnable(_btn3, type == 103);
    }


    /**
     * Each of the three indicator dots is a 20 by 20 button with no text; btn1 starts enabled to
     * match page 0, the weekly chart.
     */
    private void initButton() {
        _btn1 = (Button) findViewById(R.id.btn1);
        _btn2 = (Button) findViewById(R.id.btn2);
        _btn3 = (Button) findViewById(R.id.btn3);
        setButton(_btn1, "", 20, 20);
        setButtonPageControllerEnable(_btn1, true);
        setButton(_btn2, "", 20, 20);
        setButtonPageControllerEnable(_btn2, false);
        setButton(_btn3, "", 20, 20);
        setButtonPageControllerEnable(_btn3, false);
    }

    /**
     * The enabled and disabled states differ only in background drawable; the click state is not
     * changed.
     */
    private void setButtonPageControllerEnable(Button btn, boolean enableFlg) {
        btn.setBackground(getResources().getDrawable((enableFlg)
                ? R.drawable.page_controller_round_enable_bp : R.drawable.page_controller_round_disable));
    }

    private void setButton(Button btn, String text, int height, int width) {
        btn.setWidth(width);
        btn.setHeight(height);
        btn.setText(text);
    }

    /**
     * Shows a cancelable "Info" alert with an OK button that closes it; the icon set first is then
     * cleared to null.
     */
    private void inFo(String strSsgToDisplay) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PulseOximeterPagerActivity.this);
        alertDialogBuilder.setMessage(strSsgToDisplay).setCancelable(true);
        alertDialogBuilder.setTitle("Info");
        alertDialogBuilder.setIcon(R.drawable.app_icon);
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setIcon(null);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds a one-element JSON array for the reading at index and starts uploadReadingBpMonitor
     * with it. The method is synchronized on the activity, so two calls cannot build payloads at
     * the same time.
     */
    private synchronized void makeJSONPOSTOX(ArrayList<Lifetrack_infobean> lstUnSyncedList, final int index) throws android.net.ParseException {
        String strValWithTimeZone;
        // Seconds are added so the string fits yyyy-MM-dd'T'HH:mm:ss; for example a time of 09:30
        // becomes 09:30:00. It is parsed in the device zone and then written out in GMT.
        String _valDate = lstUnSyncedList.get(index).getDate() + "T" + lstUnSyncedList.get(index).getTime() + ":00";
        SimpleDateFormat formatLocalDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = null;
        try {
            date = formatLocalDate.parse(_valDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // With GMT set, the Z pattern writes "+0000". The replace below turns it into "-0000", the
        // same zero offset, before convertDateintoMs turns the string into milliseconds.
        SimpleDateFormat formatUTCTimeZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formatUTCTimeZone.setTimeZone(TimeZone.getTimeZone("GMT"));
        strValWithTimeZone = formatUTCTimeZone.format(date);


        // Each type name yields one measurement object: pulse in bpm, systolic and diastolic in
        // mmHg. The value comes from the matching getter of the bean at index.
        String[] dataTypes_arr = {"pulse", "systolic", "diastolic"};
        JSONArray measurementJsonArray = new JSONArray();
        JSONObject mainOxJsonObject;

        if (lstUnSyncedList != null && lstUnSyncedList.size() > 0) {
            mainOxJsonObject = new JSONObject();
            try {
                mainOxJsonObject.put("userId", move_reading_userID);
                mainOxJsonObject.put("readingType", "bp");
                mainOxJsonObject.put("readingTakenTime", String.valueOf(ANDMedicalUtilities.convertDateintoMs(strValWithTimeZone.replace("+", "-"))));
                mainOxJsonObject.put("deviceId", "7FD55184-262A-5F46-52E6-57E97F7F368C");
                JSONArray valuesJsonArray = new JSONArray();
                for (int countofTypes = 0; countofTypes < dataTypes_arr.length; countofTypes++) {
                    JSONObject valuesJsonObject = new JSONObject();
                    valuesJsonObject.put("measurementType", dataTypes_arr[countofTypes]);
                    if (dataTypes_arr[countofTypes].equalsIgnoreCase("pulse")) {
                        valuesJsonObject.put("value", lstUnSyncedList.get(index).getPulse());
                        valuesJsonObject.put("units", "bpm");
                        // With Android's org.json, putting a null value removes the key, so
                        // startTime, endTime and quality are left out of the serialized
                        // measurement.
                        valuesJsonObject.put("startTime", null);
                        valuesJsonObject.put("endTime", null);
                        valuesJsonObject.put("quality", null);
                    } else if (dataTypes_arr[countofTypes].equalsIgnoreCase("systolic")) {
                        valuesJsonObject.put("value", lstUnSyncedList.get(index).getSystolic());
                        valuesJsonObject.put("units", "mmHg");
                        valuesJsonObject.put("startTime", null);
                        valuesJsonObject.put("endTime", null);
                        valuesJsonObject.put("quality", null);
                    } else if (dataTypes_arr[countofTypes].equalsIgnoreCase("diastolic")) {
                        valuesJsonObject.put("value", lstUnSyncedList.get(index).getDiastolic());
                        valuesJsonObject.put("units", "mmHg");
                        valuesJsonObject.put("startTime", null);
                        valuesJsonObject.put("endTime", null);
                        valuesJsonObject.put("quality", null);
                    }


                    valuesJsonArray.put(valuesJsonObject);
                }

                // The metadata object carries only lastChangedBy set to "self".
                JSONObject metaDataJsonObject = new JSONObject();
                metaDataJsonObject.put("lastChangedBy", "self");

                mainOxJsonObject.put("measurements", valuesJsonArray);
                mainOxJsonObject.put("metadata", metaDataJsonObject);
                measurementJsonArray.put(mainOxJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        uploadReadingBpMonitor reading_uploadbp_history = new uploadReadingBpMonitor(lstUnSyncedList.get(index), index);
        // The serial executor runs uploads one at a time in the order they were submitted.
        reading_uploadbp_history.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, measurementJsonArray.toString());

    }

    /**
     * Posts one prepared JSON payload and records the result for the bean it was built from; the
     * position decides when the batch is written to the database.
     */
    private class uploadReadingBpMonitor extends AsyncTask<String, String, String> {
        Lifetrack_infobean _infoBean = null;
        private int _position;

        public uploadReadingBpMonitor(Lifetrack_infobean data, int index) {
            _infoBean = data;
            _position = index;
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // Chooses the upload URL variant the same way Delete_api chooses its delete URL.
            RegistrationInfoBean rigInfo = new RegistrationInfoBean();
            String timezone = rigInfo.getUserTimeZone();
            if (timezone == null) {
                timezone = TimeZone.getDefault().getID();
            }
            rigInfo.setUserTimeZone(timezone);
            String reqUrl;
            if (ANDMedicalUtilities.isTimeZoneADR(timezone)) {
                reqUrl = AndMedicalConstant.UPLAOD_BP_READING_RUSSIA;
            } else {
                reqUrl = AndMedicalConstant.UPLAOD_BP_READING;

            }

            // params[0] is the JSON array text from makeJSONPOSTOX; it is sent with the stored
            // auth_token and the raw response string is returned.
            String responsePOST = connection.uploadReading(reqUrl, ADSharedPreferences.getString("auth_token", ""), params[0]);

            return responsePOST;
        }

        /**
         * Runs on the main thread, so lstInfoSynced is only changed from one thread.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equalsIgnoreCase("")) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    String response_code = json.getString("statusCode");
                    // The bean is marked synced only for status "202"; any other status still adds
                    // it to lstInfoSynced, unmarked.
                    if (response_code.equalsIgnoreCase("202"))
                    {
                        _infoBean.setIsSynced("yes");
                    }
                    lstInfoSynced.add(_infoBean);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The database is written only when this upload's index equals the last index of
            // lstUnsync; both writes take the whole collected list.
            if (_position == lstUnsync.size() - 1) {
                db.bpEntry_unsync(lstInfoSynced);
                db.bpEntry(lstInfoSynced);

            }
        }
    }

    /**
     * Writes the bitmap as a PNG into the app cache, named after the user with the ".OX.png"
     * suffix, then opens the share chooser. The quality value is ignored for PNG, which is
     * lossless.
     */
    public void saveBitmap(Bitmap bitmap) {
        String name = ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".OX.png";

        File f = new File(this.getCacheDir(), name);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
            fos.flush();
            fos.close();
            sendMail(name);
        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
    }

    /**
     * Builds a send intent whose recipient list holds one empty address for the user to fill in.
     * The subject is the localized screenshot title plus ".png".
     */
    public void sendMail(String name) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        String title = this.getString(R.string.email_screenshot_ox_dashboard, ANDMedicalUtilities.getFilesUserName(getApplicationContext()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title + ".png");
        emailIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.email_message_temp_file));
        emailIntent.setType("image/png");

        // The path is rebuilt the same way saveBitmap builds it, so both name the same cache file.
        String filePath = ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".OX.png";
        File tempFile = new File(this.getCacheDir(), filePath);
        // The file is shared through a FileProvider content URI under this authority, which must
        // match the provider declared for the app.
        Uri uri = FileProvider.getUriForFile(this,
                "jp.co.midetix.andconnect.fileprovider",
                tempFile);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        this.startActivity(Intent.createChooser(emailIntent, this.getString(R.string.chooser_title_sendmail)));

    }

    /**
     * Writes all SpO2 readings to a CSV file in the cache, shows a progress dialog while working,
     * and on success offers the file through a share chooser.
     */
    public class ExportDatabaseCSVTask extends AsyncTask<String, Void, Boolean> {
        private final ProgressDialog dialog = new ProgressDialog(PulseOximeterPagerActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Exporting database...");
            this.dialog.show();
        }

        protected Boolean doInBackground(final String... args) {

            // The file name follows the screenshot pattern with ".OX.csv", so one file per user is
            // overwritten on each export.
            File file = new File(PulseOximeterPagerActivity.this.getCacheDir(), ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".OX.csv");
            CSVWriter csvWrite = null;
            try {
                // The first stream truncates the file and writes the three-byte UTF-8 byte order
                // mark, and the second stream appends after it. This lets spreadsheet programs
                // detect UTF-8 for the localized headers.
                file.createNewFile();
                FileOutputStream fOut = new FileOutputStream(file, false);
                // UTF-8 byte order mark
                fOut.write(0xEF);
                fOut.write(0xBB);
                fOut.write(0xBF);
                fOut.close();
                fOut = new FileOutputStream(file, true);
                // OutputStreamWriter uses the platform default charset, which is UTF-8 on Android
                // and matches the byte order mark.
                csvWrite = new CSVWriter(new OutputStreamWriter(fOut));
                // header row of the CSV file


                String header1 = getResources().getString(R.string.spo2_history_column_date);
                String header2 = getResources().getString(R.string.spo2_history_column_spo2);
                String header3 = getResources().getString(R.string.spo2_history_column_pr);
                String header4 = getResources().getString(R.string.spo2_history_column_pi);

                // The header row has four localized columns in the order date, SpO2, PR, PI, the
                // same order used for every data row.
                String arrStr[] = {header1, header2, header3, header4};
                csvWrite.writeNext(arrStr);

                Lifetrack_infobean csvWrite_bean = new Lifetrack_infobean();
                ArrayList<Lifetrack_infobean> _itemsCSV = ((AndMedical_App_Global) PulseOximeterPagerActivity.this.getApplication()).getMeasuDataManager().getOxDataList();
                int lstSize = _itemsCSV.size();
                // Sorts the list returned by the measurement manager in place, with the same flag
                // History_Adapter uses, so the CSV rows match the on-screen order.
                MeasuDataManager.sortDate(_itemsCSV, false);

                for (int i = 0; i < _itemsCSV.size(); ++i) {
                    csvWrite_bean = _itemsCSV.get(i);
                    String strDate = ANDMedicalUtilities.formatDispdateAdapter(csvWrite_bean.getDate().toString().trim() + "T" + csvWrite_bean.getTime().toString().trim());
                    String strspo2 = csvWrite_bean.getSpO2();
                    String strpr = csvWrite_bean.getSpO2PR();
                    String strpi = csvWrite_bean.getSpO2PI();
                    // A flagged reading writes "Err" in all three value columns, as the list and
                    // header do.
                    if (AndMedicalLogic.checkSPO2Error(strspo2, strpr, strpi)) {
                        strspo2 = "Err";
                        strpr = "Err";
                        strpi = "Err";
                    }
                    String arrStr1[] = {strDate, strspo2, strpr, strpi};
                    csvWrite.writeNext(arrStr1);

                }
                // csvWrite is set to null after a normal close so the finally block does not close
                // it again; on an exception the finally block closes the writer.
                csvWrite.close();
                csvWrite = null;
                return true;
            } catch (SQLException sqlEx) {
                Log.e("MainActivity", sqlEx.getMessage(), sqlEx);
                return false;
            } catch (IOException e) {
                Log.e("MainActivity", e.getMessage(), e);
                return false;
            } finally {
                if (csvWrite != null) {
                    try {
                        csvWrite.close();
                    } catch (IOException e) {
                        Log.e("MainActivity", e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * The dialog is dismissed only if still showing. On success the CSV is attached as
         * text/plain through the same FileProvider authority; on failure only a toast appears.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            if (success) {
                Toast.makeText(PulseOximeterPagerActivity.this, "Export successful!", Toast.LENGTH_SHORT).show();

                String filePath = ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".OX.csv";

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                String title = PulseOximeterPagerActivity.this.getString(R.string.email_CSV_ox_dashboard, ANDMedicalUtilities.getFilesUserName(getApplicationContext()));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, title + ".csv");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Please find the attached file");
                File tempFile = new File(PulseOximeterPagerActivity.this.getCacheDir(), filePath);

                Uri uri = FileProvider.getUriForFile(PulseOximeterPagerActivity.this.getApplicationContext(),
                        "jp.co.midetix.andconnect.fileprovider",
                        tempFile);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                PulseOximeterPagerActivity.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } else {
                Toast.makeText(PulseOximeterPagerActivity.this, "Export failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Keeps the chart type and the spinner in step with swipes between pages; scroll callbacks are
     * not used.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            PulseOximeterPagerAdapter pagerAdapter = getGraphAdapter();
            if (pagerAdapter == null)
                return;
            String tag = pagerAdapter.getFragmentTagFromPosition(position);
            if (tag == null)
                return;
            // The chart type starts at 100 and becomes 101, 102 or 103 when the page's fragment
            // tag matches the daily, weekly or monthly tag; an unknown tag passes 100 on
            // unchanged.
            int graphType = 100;
            if (tag.equals(PulseOximeterShinobiChartDaily.FRAGMENT_TAG)) {
                graphType = 101;
            } else if (tag.equals(PulseOximeterShinobiChartWeekly.FRAGMENT_TAG)) {
                graphType = 102;
            } else if (tag.equals(PulseOximeterShinobiChartMonthly.FRAGMENT_TAG)) {
                graphType = 103;
            }
            changeGraphType(graphType);
            // Moves the spinner to the same index, since spinner positions 0 to 2 match pager
            // pages 0 to 2; false is passed as setSelection's animate argument.
            changeSpinnerItem(position, false);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * When true, the next spinner selection event is consumed and this flag is cleared.
     */
    private boolean isSpinnerCancel = false;

    /**
     * Does nothing if the layout has no spinner; isCancel is passed through as the animate flag of
     * Spinner.setSelection.
     */
    private void changeSpinnerItem(int position, boolean isCancel) {
        Spinner spinner = (Spinner) findViewById(R.id.date_range_change_spinner);
        if (spinner == null)
            return;
        spinner.setSelection(position, isCancel);
    }

    /**
     * Spinner positions 0 to 2 select the matching pager page without animation. Positions of 3 or
     * more select tab 202 and move the spinner back to the last page position, so the spinner
     * never stays on an entry that has no chart page.
     */
    private AdapterView.OnItemSelectedListener spinnerSelectItemListener = new AdapterView.OnItemSelectedListener() {
        // Remembers the last position that selected a chart page; it starts at 0 to match the
        // weekly page shown first.
        private int preSelectPosition = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (isSpinnerCancel) {
                isSpinnerCancel = false;
                return;
            }
            if (position >= 3) {
                selectTab(202);
                changeSpinnerItem(preSelectPosition, true);
            } else {
                preSelectPosition = position;
                graphViewPager.setCurrentItem(position, false);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Creates the three chart fragments in the order weekly, daily, monthly, since pager indexes,
     * spinner positions and indicator buttons all assume this order. It then wires the pager,
     * share icon, spinner, back button, arrows and the SpO2 and PR selectors.
     */
    private void setUpView() {
        List<ADPulseOximeterChartFragment> fragmentList = new ArrayList<>();
        PulseOximeterShinobiChartWeekly weekly = PulseOximeterShinobiChartWeekly.newInstance(this); // idx 0
        weekly.setOnChangeValueListener(onChangeValueListener);
        fragmentList.add(weekly);
        PulseOximeterShinobiChartDaily daily = PulseOximeterShinobiChartDaily.newInstance(this); // idx 1
        daily.setOnChangeValueListener(onChangeValueListener);
        fragmentList.add(daily);
        PulseOximeterShinobiChartMonthly monthly = PulseOximeterShinobiChartMonthly.newInstance(this); // idx 2
        monthly.setOnChangeValueListener(onChangeValueListener);
        fragmentList.add(monthly);
        graphViewPager = (CCViewPager) findViewById(R.id.viewPager);
        graphViewPager.setOnPageChangeListener(onPageChangeListener);

        PulseOximeterPagerAdapter adapter = new PulseOximeterPagerAdapter(this, getSupportFragmentManager(), fragmentList);

        graphViewPager.setAdapter(adapter);
        // The pager shares the header's swipe listener, so a swipe on the chart steps the date
        // range through the arrow handlers.
        graphViewPager.setOnTouchListener(mOnSwipeTouchListener);
        initButton();

        ImageView shareBtn = (ImageView) findViewById(R.id.logo);
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setBackgroundResource(R.drawable.share_xxhdpi);
        // Does nothing when there is no data. On tab 201 it shares a screenshot of the current
        // chart; on any other tab it exports a CSV.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Lifetrack_infobean> ListCount = ((AndMedical_App_Global) getApplication()).getMeasuDataManager().getOxDataList();

                if (ListCount != null && ListCount.size() > 0) {
                    if (currentTabPosition == 201) {// "Graph".
                        final PulseOximeterPagerAdapter pagerAdapter = getGraphAdapter();
                        if (pagerAdapter == null)
                            return;
                        ADPulseOximeterChartFragment fragment = (ADPulseOximeterChartFragment) pagerAdapter.getItem(graphViewPager.getCurrentItem());
                        if (fragment != null) {
                            // The chart's snapshot bitmap temporarily replaces the pager in an
                            // ImageView, so the screenshot of the root view shows the chart as an
                            // ordinary image.
                            fragment.takeSnapshot(new ShinobiChart.OnSnapshotDoneListener() {
                                @Override
                                public void onSnapshotDone(Bitmap bitmap) {

                                    graphViewPager.setVisibility(View.GONE);
                                    ImageView view = (ImageView) findViewById(R.id.snapshot_imageview);
                                    view.setVisibility(View.VISIBLE);
                                    view.setImageBitmap(bitmap);

                                    // Posting to the main looper lets the ImageView be laid out
                                    // and drawn before the drawing cache is read. The pager and
                                    // snapshot view are restored after the bitmap is copied and
                                    // saved.
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            View rootView = main_rl.getRootView();
                                            rootView.setDrawingCacheEnabled(true);
                                            // The drawing cache is copied into a new bitmap before
                                            // caching is turned off, because turning it off can
                                            // release the cached bitmap.
                                            Bitmap bm = Bitmap.createBitmap(rootView.getDrawingCache());
                                            saveBitmap(bm);
                                            rootView.setDrawingCacheEnabled(false);
                                            graphViewPager.setVisibility(View.VISIBLE);
                                            ImageView snapshotView = (ImageView) findViewById(R.id.snapshot_imageview);
                                            snapshotView.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        new ExportDatabaseCSVTask().execute();
                    }
                }
            }
        });


        // The spinner entries come from a string array; its first three items must match the page
        // order above, and any further item leads to selectTab(202).
        Spinner spinner = (Spinner) findViewById(R.id.date_range_change_spinner);
        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(this, R.layout.and_spinner_item);
        adapterSpinner.setDropDownViewResource(R.layout.and_spinner_list_item);
        adapterSpinner.addAll(Arrays.asList(getResources().getStringArray(R.array.date_range_change_title_array)));
        spinner.setAdapter(adapterSpinner);
        // The initial selection is set before the listener is attached, so it does not trigger a
        // page change.
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(spinnerSelectItemListener);


        ImageView slidemenuBtn = (ImageView) findViewById(R.id.slide_btn);
        slidemenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The arrow layouts are kept in fields so the base class's visibility callbacks can show
        // or hide them.
        left_arrow = (ViewGroup) findViewById(R.id.left_arrow_layout);
        left_arrow.setOnClickListener(onLeftArrowClickListener);
        right_arrow = (ViewGroup) findViewById(R.id.right_arrow_layout);
        right_arrow.setOnClickListener(onRightArrowClickListener);

        final ViewGroup spo2_value_area = (ViewGroup) findViewById(R.id.pulse_oximeter_value_area);
        final ViewGroup pr_value_area = (ViewGroup) findViewById(R.id.heartbeatrate_value_area);

        // Highlights the SpO2 area, dims the PR area, switches every chart page to the SpO2 style
        // and redraws only the current page; the PR handler below does the reverse.
        spo2_value_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spo2_value_area.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_spo2_strong_color));
                pr_value_area.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_spo2));

                PulseOximeterPagerAdapter pagerAdapter = getGraphAdapter();

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    pagerAdapter.changeGraphStyle(i, ADPulseOximeterChartFragment.GRAPH_STYLE_SPO2);
                }
                pagerAdapter.redrawingPage(graphViewPager.getCurrentItem());
            }
        });

        pr_value_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spo2_value_area.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_spo2));
                pr_value_area.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_spo2_strong_color));

                PulseOximeterPagerAdapter pagerAdapter = getGraphAdapter();

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    pagerAdapter.changeGraphStyle(i, ADPulseOximeterChartFragment.GRAPH_STYLE_PR);
                }
                pagerAdapter.redrawingPage(graphViewPager.getCurrentItem());

            }
        });
    }

    /**
     * Turns horizontal swipes into arrow presses: swiping left presses the right arrow and swiping
     * right presses the left arrow.
     */
    private OnSwipeTouchListener mOnSwipeTouchListener = new OnSwipeTouchListener(this) {
        // A non-null lock means a swipe has already been handled in the current gesture; onUp
        // clears it, so each touch moves the range at most one step.
        private Object lock = null;

        @Override
        public void onSwipeLeft() {
            if (lock == null) {
                lock = new Object();
                // The arrow listener is called with a new, unattached View, so the handler must
                // not depend on which view it receives.
                onRightArrowClickListener.onClick(new View(getApplicationContext()));
            }
        }

        @Override
        public void onSwipeRight() {
            if (lock == null) {
                lock = new Object();
                onLeftArrowClickListener.onClick(new View(getApplicationContext()));
            }
        }

        @Override
        public void onUp() {
            if (lock != null)
                lock = null;
        }

    };
}
