/*
 * Shows activity readings as a paged chart, a summary panel and a swipeable history, and lets the
 * user share a snapshot, export CSV, delete a day or pass a reading to another group member. Each
 * pager page is a chart fragment whose index also picks a key from the sorted getSelectedDataMap
 * keys. Page changes, arrows, swipes and chart value callbacks end in onChangeGraphView or
 * setDisplayValue, which fill the panel. The spinner rebuilds the fragment list for another range,
 * keeping the graph style. A member picked in the dialog is logged in by callweb_login, which then
 * stores and uploads queued readings.
 */
package jp.co.midetix.andconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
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
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.midetix.andconnect.base.ADActivityMonitorChartFragment;
import jp.co.midetix.andconnect.base.ADMeasureFragmentActivity;
import jp.co.midetix.andconnect.base.ADMeasureGraphFragment;
import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Goal_value_infobean;
import jp.co.midetix.andconnect.entities.GroupInfoBean;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;
import jp.co.midetix.andconnect.utilities.ADDateParser;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.utilities.ANDMedicalUtilities;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;
import jp.co.midetix.andconnect.wheel.CircularProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity monitor chart and history screen.
 */
public class ActivityMonitorPagerActivity extends ADMeasureFragmentActivity {

    /** Activity Monitor history list view. */
    private ListView mActivityMonitorHistoryListView;
    /**
     * Application object, cast from getApplicationContext in onCreate; typeTwoOfChart reads and
     * writes its stored month date through it.
     */
    private AndMedical_App_Global mAndMedical_App_Global;
    /** Activity Monitor history adapter. */
    private ActivityMonitorHistoryAdapter mActivityMonitorHistoryAdapter;
    private RelativeLayout rl_graph;
    private LinearLayout mActivityMonitorHistoryLayout;
    private ViewPager mGraphViewPager;
    private TextView mGraphTypeTextView;
    private ViewGroup mLeftArrowButton;
    private ViewGroup mRightArrowButton;
    private RelativeLayout mBaseLayout;

    /**
     * One connection helper shared by the login, upload and delete tasks for their HTTP GET,
     * upload and DELETE calls.
     */
    private ConnectionManager mConnectionManager;
    private String login_email;
    /**
     * Group members other than the logged-in user, read from the shared account database. The
     * picker dialog's item position indexes this list, so it must stay in the same order as
     * mUserList, which is built from it.
     */
    private ArrayList<GroupInfoBean> Lstgroupdata;
    private DataBase dbhandlerobj;
    private String GroupName, UserName, auth_token, dateTimeStamp;
    /**
     * Member picker dialog built in onCreate; the history row's move button shows it, and picking
     * a row starts callweb_login with that member's credentials.
     */
    private Dialog mDialog;
    /**
     * Reassigned by setValue, getCurrentDistanceUnit and the style click handlers, so the delete
     * and move handlers use and close whichever database object was opened last.
     */
    private DataBase mDataBase;
    /**
     * Set only by dataChange, which parses the chosen day into it and clones it for each offset.
     */
    Calendar mCalendar;
    private ImageView mLogoImageView;
    private String endDayOfMonth;
    private String startDayOfMonth;
    private String newDate;
    private String endDay;
    private String startDay;
    SimpleDateFormat df1, df3;
    private TextView dates;
    private Context mContext;

    Button _btn1, _btn2, _btn3 ;
    /** Progress dialog. */
    private ProgressDialog progressDialog;
    private CircularProgressBar mCircularProgressBar;
    /**
     * Display names in the same order as Lstgroupdata; it backs the picker dialog, and its size
     * decides whether a left swipe on a history row also reveals the move button.
     */
    private ArrayList<String> mUserList = new ArrayList<String>();
    private ArrayAdapter<String> adap_list_users;
    /**
     * Reused bean that the move button fills from the chosen weight reading before queueing it in
     * lstMoveReadingWS.
     */
    private Lifetrack_infobean mLifeTrackInfo;
    /**
     * Source list for the move button; while it is null the move handler returns without doing
     * anything.
     */
    private ArrayList<Lifetrack_infobean> data_weight_from_db_adapter;
    /**
     * deviceID is written by the delete and move handlers and by Delete_api; move_reading_userID
     * comes from the login response and is put into each uploaded reading as userId.
     */
    private String deviceID, move_reading_userID;
    /**
     * Readings queued by the move button; after a successful login they are written to the chosen
     * member's database and the upload starts from index 0.
     */
    private ArrayList<Lifetrack_infobean> lstMoveReadingWS;
    private Spinner mSpinner;
    /**
     * Formats summed distances with one to two decimals: 3 becomes "3.0", 3.456 becomes "3.46".
     */
    private final DecimalFormat mDecimalFormat = new DecimalFormat("0.0#");
    /**
     * Formats summed steps, calories, sleep and heart rate as whole numbers with no grouping, so
     * the result can be read back with Integer.parseInt as selectedLatestData does.
     */
    private final DecimalFormat mIntegerFormat = new DecimalFormat("0");
    /**
     * The upload task compares its own position with this list's last index to decide when to
     * write the synced results to the database.
     */
    private ArrayList<Lifetrack_infobean> lstUnsync = new ArrayList<Lifetrack_infobean>();
    /**
     * Beans collected by uploadReadingWeightMonitor after the server answers, each marked "yes" on
     * status 202 and "no" otherwise.
     */
    private ArrayList<Lifetrack_infobean> lstInfoSynced = new ArrayList<Lifetrack_infobean>();
    /**
     * Page index last seen by onPageSelected, compared with the new one to tell forward from
     * backward moves. Every place that installs a new pager adapter resets it to the new current
     * item, so the next page change is compared with the right page.
     */
    private int mPagerPrePosition = Integer.MIN_VALUE;

    /**
     * Builds the screen in a fixed order: views and context, the user's database, the latest data
     * list, the pager from setUpView, the latest values, the member list and picker dialog, then a
     * fresh weekly pager and a display of the latest week.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_monitor_new);

        // Registers for refresh broadcasts with this action only; onDestroy removes the same
        // receiver, so the two calls must stay paired.
        registMeasureDataRefreshReceiver(new IntentFilter("com.andmedical.action_am_data_update"));
        // name
        TextView name = (TextView) findViewById(R.id.name_);
        // The header shows the stored last name followed by the screen title; the preference
        // getter is given "" as its default.
        String username = ADSharedPreferences.getString("login_lastname", "");
        if (username != null) {
            name.setText(username + " " + getResources().getString(R.string.activitymonitor_title));
        } else {
            name.setText(R.string.activitymonitor_title);
        }

        mLogoImageView = (ImageView) findViewById(R.id.logo);

        mGraphTypeTextView = (TextView) findViewById(R.id.tv_graph_type);

        mAndMedical_App_Global =  (AndMedical_App_Global) getApplicationContext();

        // ListView
        mActivityMonitorHistoryListView = (ListView) findViewById(R.id.listview_activity_monitor_history);

        // Set before setUpView runs, because setUpView calls getCurrentDistanceUnit, which builds
        // a DataBase from mContext, and the swipe listener below is also built with it.
        mContext = this;

        rl_graph  = (RelativeLayout) findViewById(R.id.rl_graph);

        mActivityMonitorHistoryLayout = (LinearLayout) findViewById(R.id.ll_weight_history);
        // A tap anywhere on the history layout switches the base class to tab 202, the same tab
        // the spinner forces for positions 2 and above.
        mActivityMonitorHistoryLayout.setOnTouchListener(new OnSwipeTouchListener(mContext) {

            @Override
            public void onTap() {
                selectTab(202);
            }
        });

        LinearLayout dateArea = (LinearLayout) findViewById(R.id.display_datetime_area);
        // Swipes across the date area move the pager one page through mOnSwipeTouchListener.
        dateArea.setOnTouchListener(mOnSwipeTouchListener);

        mBaseLayout = (RelativeLayout) findViewById(R.id.main_rl);

        /*init*/
        mConnectionManager = new ConnectionManager();


        String getUname = ADSharedPreferences.getString("login_username", "");
        // Per-user database keyed by the login username; it is also the source of the goal values
        // read in setValue.
        mDataBase = new DataBase(this.getApplicationContext(), getUname);

        lstMoveReadingWS = new ArrayList<Lifetrack_infobean>();
        mLifeTrackInfo = new Lifetrack_infobean();

        // The list for the newest key, taken before setUpView builds the pager; it is only shown
        // at the end of onCreate, after the weekly pager has replaced the first one.
        ArrayList<Lifetrack_infobean> weekList = getMapValueWithIndex(getSelectedDataMap(),(getSelectedDataMap().size() - 1));

        // setUpView must run before selectedLatestData: it creates the pager adapter and the
        // progress ring, and without the adapter getGraphAdapter returns null and
        // onChangeGraphView leaves the chart untouched.
        setUpView();
        selectedLatestData();


        Lstgroupdata = new ArrayList<GroupInfoBean>();
        GroupName = ADSharedPreferences.getString("groupName", "");
        login_email = ADSharedPreferences.getString("login_email", "");

        // Account database
        dbhandlerobj = new DataBase(this, "Allaccount.db");
        // Members of the stored group name come from the shared account database, not from the
        // per-user one.
        Lstgroupdata = dbhandlerobj.getUserbyGroup(GroupName);

        // Drops the entry whose email equals the login email, ignoring case, so the picker only
        // offers other members.
        if (Lstgroupdata.size() != 0) {
            for (int i = 0; i < Lstgroupdata.size(); i++) {
                if (Lstgroupdata.get(i).getEmail().equalsIgnoreCase(login_email)) {
                    Lstgroupdata.remove(i);
                }
            }
        }
        // Names are added in Lstgroupdata order; the dialog's row positions therefore map straight
        // back to Lstgroupdata entries.
        for (GroupInfoBean groupInfo : Lstgroupdata) {
            UserName = groupInfo.getUsername();
            mUserList.add(UserName);
        }

        // The picker has no title bar, a transparent window background and does not close on an
        // outside tap, so it only closes through an item click.
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.list_users_history);

        ListView mLv = (ListView) mDialog.findViewById(R.id.list_users_history);
        adap_list_users = new ArrayAdapter<String>(this, R.layout.cutom_list_historymange, R.id.tvCustomList,
                mUserList);
        mLv.setAdapter(adap_list_users);
        // The tapped row's position picks the member's email and password from Lstgroupdata; the
        // login task runs on its own thread and the dialog closes at once.
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String Username = Lstgroupdata.get(position).getEmail();
                String Password = Lstgroupdata.get(position).getPassword();
                Log.v("List_Username", Username);
                new callweb_login(Username, Password).execute("");
                mDialog.dismiss();
            }
        });

        int i;

            // changeGraphType(102) runs before the fragments are created, so the page count taken
            // from getSelectedDataMap is read after the weekly type is set. Each new fragment gets
            // style 102, the adapter from setUpView is replaced, the pager jumps to the last page
            // and initDisplayKey resets the displayed key.
            changeGraphType(102);
            ArrayList<ADActivityMonitorChartFragment> fragmentList = createFragmentListWeekly();
            for (i = 0; i < fragmentList.size(); i++) {
                ADActivityMonitorChartFragment fm = (ADActivityMonitorChartFragment)fragmentList.get(i);
                fm.changeGraphStyle(102);
            }
            ActivityMonitorPagerAdapter adapter = new ActivityMonitorPagerAdapter(this, getSupportFragmentManager(), fragmentList);
            mGraphViewPager.setAdapter(adapter);
            mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
            mPagerPrePosition = mGraphViewPager.getCurrentItem();
            initDisplayKey();

        // Sends the newest week's list to the current chart and fills the panel with that week's
        // highest-step entry, replacing what selectedLatestData showed.
        onChangeGraphView(weekList, null);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Arrows are recomputed on every resume, since the data may have changed while the screen
        // was hidden.
        refreshArrows();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the receiver registered in onCreate.
        unregistMeasureDataRefreshReceive();

    }

    /**
     * Does nothing while the arrow view is still null, which is the case until setUpView has
     * looked it up; the graph and list callbacks below follow the same rule.
     */
    @Override
    protected void onChangeLeftArrowVisible(int visibility) {
        if(mLeftArrowButton != null) {
            mLeftArrowButton.setVisibility(visibility);
        }
    }

    @Override
    protected void onChangeRightArrowVisible(int visibility) {
        if(mRightArrowButton != null) {
            mRightArrowButton.setVisibility(visibility);
        }
    }

    @Override
    protected void onChangeGraphViewVisible(int visibility) {
        if(rl_graph != null) {
            rl_graph.setVisibility(visibility);
        }
    }

    @Override
    protected void onChangeListViewVisible(int visibility) {
        if(mActivityMonitorHistoryLayout != null) {
            mActivityMonitorHistoryLayout.setVisibility(visibility);
        }
    }

    /**
     * 101 shows the hours label, 102 the weeks label and 103 the days label; any other value keeps
     * the old text. The page buttons then follow chartType, the inherited field, not the argument.
     */
    @Override
    protected void onChangeGraphType(int graphType) {
        if (graphType == 101) {
            mGraphTypeTextView.setText(getResources().getString(R.string.graph_x_value_hours));
        }

        if(graphType == 102) {
            mGraphTypeTextView.setText(getResources().getString(R.string.graph_x_value_weeks));
        }
        else if(graphType == 103) {
            mGraphTypeTextView.setText(getResources().getString(R.string.graph_x_value_days));
        }

        btnAction(chartType);
    }

    /**
     * Blanks the graph title and subtitle and puts the error placeholder into every panel value.
     */
    @Override
    protected void onRequestDisplayErrorValue() {
        setGraphTitleDate("", "");
        setValue(null);
    }

    /**
     * A new adapter is made from the per-day totals of the current measure data each time, so any
     * row whose delete button was revealed is closed again.
     */
    @Override
    protected void onRequestRefreshListView() {
        mActivityMonitorHistoryAdapter  = new ActivityMonitorHistoryAdapter(getIntegretList(getMeasureDataList()));
        mActivityMonitorHistoryListView.setAdapter(mActivityMonitorHistoryAdapter);
    }
    /**
     * The chart fragment on the current page gets the list first, then the panel shows the entry
     * with the most steps and the arrows are refreshed. An empty list sends null to
     * setDisplayValue, which shows the error placeholders.
     */
    @Override
    protected void onChangeGraphView(ArrayList<Lifetrack_infobean> chartList, Lifetrack_infobean integretBean) {
        ADActivityMonitorChartFragment monitorChartFragment = null;

        ActivityMonitorPagerAdapter adapter =  getGraphAdapter();
        if(adapter != null) {
            monitorChartFragment = (ADActivityMonitorChartFragment)adapter.getItem(mGraphViewPager.getCurrentItem());
            if(monitorChartFragment != null) {
                Log.d ("Sim","calling the changeGraphData in activity and list size is "+chartList.size());
                monitorChartFragment.changeGraphDatas(chartList, integretBean);
            }
        }

        // Find maximum value
        if (chartList == null || chartList.isEmpty()) { // データなし
            setDisplayValue(null);
            refreshArrows();
            return;
        }
        // Uses >= against a truncated running maximum, so ties go to the later entry: steps 300,
        // 500, 500 pick the third. The start value 0 means an all-zero list ends on its last
        // entry.
        Lifetrack_infobean maximumValueBean = chartList.get(0);
        int maxValue = 0;
        for(int i = 0; i < chartList.size(); i++) {
            if(Float.parseFloat(chartList.get(i).getSteps()) >= maxValue) {
                maximumValueBean = chartList.get(i);
                maxValue = (int)Float.parseFloat(chartList.get(i).getSteps());
            }
        }

        setDisplayValue(maximumValueBean);
        refreshArrows();
    }

    @Override
    protected void onRequestRefreshGraphView() {
        ADActivityMonitorChartFragment monitorChartFragment = null;

        ActivityMonitorPagerAdapter adapter = getGraphAdapter();
        if(adapter != null) {
            monitorChartFragment = (ADActivityMonitorChartFragment)adapter.getItem(mGraphViewPager.getCurrentItem());
            if(monitorChartFragment != null) {
                monitorChartFragment.refreshChart();
            }
        }
        refreshArrows();
    }

    /**
     * History and export both start from this list held by the application's data manager.
     */
    @Override
    protected ArrayList<Lifetrack_infobean> getMeasureDataList() {

        AndMedical_App_Global app = (AndMedical_App_Global)getApplication();
        return  app.getMeasuDataManager().getAmDataList();
    }

    /**
     * Returns null until the pager exists and has an adapter; every caller checks for that before
     * touching fragments.
     */
    private ActivityMonitorPagerAdapter getGraphAdapter() {
        ActivityMonitorPagerAdapter adapter = null;
        if(mGraphViewPager != null && mGraphViewPager.getAdapter() != null) {
            adapter = (ActivityMonitorPagerAdapter)mGraphViewPager.getAdapter();
        }

        return adapter;
    }
    /**
     * Errors are shown for a null bean and for a bean with no date, since the title and subtitle
     * are derived from the date.
     */
    @Override
    protected void setDisplayValue(Lifetrack_infobean value) {
        if(value == null) {
            onRequestDisplayErrorValue();
            return;
        }
        String date = value.getDate();
        String time = value.getTime();

        if( (date == null) || (date.isEmpty()) ) {
            onRequestDisplayErrorValue();
        } else {
            setGraphTitleDate(date, time);
            setValue(value);
        }
    }

    /**
     * Fills the five panel values from one bean, then drives the progress ring according to the
     * style of the current page's chart; null fills every value with the error text and leaves the
     * ring as it was.
     */
    private void setValue(Lifetrack_infobean chartList) {
        TextView step = (TextView) findViewById(R.id.tv_total_step);
        TextView distance = (TextView) findViewById(R.id.tv_total_distance);
        TextView calorie = (TextView) findViewById(R.id.tv_calorie_value);
        TextView sleep = (TextView) findViewById(R.id.tv_sleep_value);
        TextView heartRate = (TextView) findViewById(R.id.tv_heart_rate_value);


        if(chartList == null) {
            String mErrValue = getString(R.string.value_error);
            step.setText(mErrValue);
            distance.setText(mErrValue);
            calorie.setText(mErrValue);
            sleep.setText(mErrValue);
            heartRate.setText(mErrValue);
            return;
        }

        // Sleep is stored in minutes and split into hours and remainder: 135 becomes "2h 15m".
        int outTime = (int) Float.parseFloat(chartList.getSleep());

        String hour = (int)outTime / 60 + "h ";
        String minute = (int) outTime %60 + "m";
        String Sleep = hour + minute;

        // Steps are shown as stored; the steps branch below reads this text back to compute
        // progress.
        step.setText(chartList.getSteps());
        DecimalFormat distanceFormat = new DecimalFormat("0.0#");
        String unitDistace = getCurrentDistanceUnit();
        // Commas become dots so a value written with a comma decimal separator still parses. The
        // stored value is in kilometres and 0.621371 converts it to miles: 5 becomes 3.106855,
        // shown as "3.11". With no unit the distance text is left unchanged.
        double valueDistacetoDb = Double.valueOf(chartList.getDistance().replaceAll(",","."));
        if(unitDistace != null ) {
            if(unitDistace.equalsIgnoreCase("mi")) {
                Double miles = valueDistacetoDb * 0.621371;
                distance.setText(distanceFormat.format(miles));

            } else {

                distance.setText(distanceFormat.format(valueDistacetoDb));
            }
        }
        calorie.setText(chartList.getCal());
        sleep.setText(Sleep);
        heartRate.setText(chartList.getHeartRate());


        // UPDATE CIRCLE BAR
        ActivityMonitorPagerAdapter graphAdapter = getGraphAdapter();
        if(graphAdapter == null) {
            return;
        }
        ADActivityMonitorChartFragment monitorChartFragment = (ADActivityMonitorChartFragment) graphAdapter.getItem(mGraphViewPager.getCurrentItem());
        if(monitorChartFragment.getGraphStyle() == ADActivityMonitorChartFragment.GRAPH_STYLE_STEP) {
            mDataBase = new DataBase(ActivityMonitorPagerActivity.this, ADSharedPreferences.getString("login_username", ""));
            Goal_value_infobean mGoal_value_infobean = mDataBase.getgoalvaluedetails(ADSharedPreferences.getString("login_username", ""));
            // A missing goal record or an empty goal string gives 0, which sends the ring to 0%
            // instead of dividing by zero.
            double goaVal = 0;

            if(mGoal_value_infobean == null || mGoal_value_infobean.getGoalSteps() == null || mGoal_value_infobean.getGoalSteps().isEmpty()){
                goaVal = 0;
            } else {
                goaVal = Double.valueOf(mGoal_value_infobean.getGoalSteps());
            }

            double value = 0;
            if(step.getText().toString() == null || step.getText().toString().isEmpty()) {
                value = 0;
            } else {
                value = Double.valueOf(step.getText().toString());
            }

            if(mCircularProgressBar != null) {
                if(goaVal > 0 ) {

                    // Progress is truncated to a whole percent and capped at 100: 7500 of 10000
                    // gives 75, 12000 of 10000 gives 120 and is capped to 100.
                    int myProgress = (int)(value/goaVal*100);
                    if(myProgress > 100 ) {
                        myProgress = 100;
                    }

                    // Any running animation is cancelled first, then the ring animates from 0 to
                    // the new value; the listener writes the percentage text as it moves.
                    mCircularProgressBar.animeteCancel(mProgressAnimationListener);
                    mCircularProgressBar.animateProgressTo(0, myProgress, mProgressAnimationListener);
                } else {
                    mCircularProgressBar.animeteCancel(mProgressAnimationListener);
                    int myProgress = 0;
                    mCircularProgressBar.animateProgressTo(0, myProgress, mProgressAnimationListener);
                }
            }

        } else if(monitorChartFragment.getGraphStyle() == ADActivityMonitorChartFragment.GRAPH_STYLE_DISTANCE) {
            mDataBase = new DataBase(ActivityMonitorPagerActivity.this, ADSharedPreferences.getString("login_username", ""));
            Goal_value_infobean mGoal_value_infobean = mDataBase.getgoalvaluedetails(ADSharedPreferences.getString("login_username", ""));
            // A goal distance that is absent becomes 0; commas are changed to dots before parsing,
            // as for the reading.
            double goalDistace = (mGoal_value_infobean == null || mGoal_value_infobean.getGoalDistance() == null) ? 0 : Double.valueOf(mGoal_value_infobean.getGoalDistance().replaceAll(",",".")); // 目標なし: 0

            // Reads back the distance text set above, so the value is already in the display unit.
            double valueDistace = Double.valueOf(distance.getText().toString().replaceAll(",","."));
            RegistrationInfoBean mReginfo = getRegisterInfo();


            if(mCircularProgressBar != null) {
                if(goalDistace > 0) {
                    // The goal is converted only when the user's height unit differs from the unit
                    // stored with the goal: a goal of 10 becomes 6.21371 for a user on the US
                    // unit, and 10 becomes about 16.09 the other way.
                    if(!mReginfo.getUserHeightUnit().equalsIgnoreCase(mGoal_value_infobean.getGoalHeightScaleUnit())) {
                        if(mReginfo.getUserHeightUnit().equalsIgnoreCase(getResources().getString(R.string.height_unit_us))) {
                            goalDistace = goalDistace * 0.621371;
                        } else {
                            goalDistace = goalDistace / 0.621371;
                        }
                    }
                    mCircularProgressBar.clearAnimation();
                    int myProgress = (int)(valueDistace/goalDistace*100);
                    if(myProgress > 100 ) {
                        myProgress = 100;
                    }

                    mCircularProgressBar.animeteCancel(mProgressAnimationListener);
                    mCircularProgressBar.animateProgressTo(0, myProgress, mProgressAnimationListener);
                } else {
                    mCircularProgressBar.animeteCancel(mProgressAnimationListener);
                    int myProgress = 0;
                    mCircularProgressBar.animateProgressTo(0, myProgress, mProgressAnimationListener);
                }
            }

        } else {
            mCircularProgressBar.animeteCancel(mProgressAnimationListener);
            int myProgress = 0;
            mCircularProgressBar.animateProgressTo(0, myProgress, mProgressAnimationListener);
        }
    }

    /**
     * Returns "mi" when the user's height unit is the US unit and "km" otherwise. Guests read the
     * guest record from the default database; others read their account row by login email from
     * their own database.
     */
    private String getCurrentDistanceUnit() {
        RegistrationInfoBean mReginfo = null;
        String username = ADSharedPreferences.getString("login_username", "");
        if(username.equalsIgnoreCase("Guest") || username == null ) {
            mDataBase = new DataBase(mContext);
            mReginfo = mDataBase.getGuestInfo();
        } else {
            mDataBase = new DataBase(mContext, username);
            String tmpString = ADSharedPreferences.getString("login_email", "");
            mReginfo = mDataBase.getUserDetailAccount(tmpString);
        }

        String defaultUnit = mReginfo.getUserHeightUnit();
        if(defaultUnit != null) {
            if(defaultUnit.equalsIgnoreCase(getResources().getString(R.string.height_unit_us))) {
                return "mi";
            } else {
                return "km";
            }
        } else {
            // Without a stored height unit the "measuringUnit" preference decides, and it is
            // copied into the in-memory bean.
            String sharedValue = ADSharedPreferences.getString("measuringUnit","");
            if(sharedValue != null ) {
                mReginfo.setUserHeightUnit(sharedValue);
                if(sharedValue.equalsIgnoreCase(getResources().getString(R.string.height_unit_us))) {
                    return "mi";
                } else {
                    return "km";
                }
            } else {
                return null;
            }

        }
    }

    /**
     * The title formatter follows chartType: 101 uses the day title, 102 the week title, 103 the
     * month title; any other type, or a null result, leaves the title blank. The subtitle is built
     * from the same date and time.
     */
    private void setGraphTitleDate(String date, String time) {
        TextView title = (TextView) findViewById(R.id.tv_graph_title);
        TextView dataDate = (TextView) findViewById(R.id.tv_data_date_title);

        if( (date == null) || date.isEmpty() ) {
            title.setText("");
            dataDate.setText("");
        } else {
            String title_str = null;
            if (chartType == 101) {
                title_str = ANDMedicalUtilities.FormatGraphDayTitle(mContext, date);
            } else if (chartType == 102) {
                title_str = ANDMedicalUtilities.FormatGraphWeekTitle(mContext, date);
            } else if (chartType == 103) {
                title_str = ANDMedicalUtilities.FormatGraphMonthTitle(date);
            }
            if (title_str != null) {
                title.setText(title_str);
            } else {
                title.setText("");
            }

            String dataDate_str = generateGraphSubTitle(date, time);
            dataDate.setText(dataDate_str);
        }
    }

    private String generateGraphSubTitle(String date, String time) {

        // The date and time are joined as "yyyy-MM-dd'T'HH:mm", so time must be hours and minutes
        // for the parse to succeed.
        String dateStr = date + "T" + time;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
        Date applyDate = null;
        try {
            applyDate = simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            applyDate = null;
            e.printStackTrace();
        }

        String graphDate_str = "";

        // Types 101 and 102 show the date and the time, 103 only the date; any other type returns
        // an empty string.
        if(chartType == 101) {
            graphDate_str = ADDateParser.parseMediumDate(mContext, applyDate) + " " + ADDateParser.parseTime(mContext, applyDate);

        } else if(chartType == 102) {
            graphDate_str = ADDateParser.parseMediumDate(mContext, applyDate) + " " + ADDateParser.parseTime(mContext, applyDate);

        } else if(chartType == 103) {
            graphDate_str = ADDateParser.parseMediumDate(mContext, applyDate);

        }
        return graphDate_str;
    }

    /**
     * Writes the bitmap as PNG into the cache directory as the user's file name plus ".AM.png",
     * then hands the same name to sendMail; both methods must build the name the same way.
     */
    public void saveBitmap(Bitmap bitmap) {
        String outFilename = ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".AM.png";

        File outputFile = new File(getCacheDir(), outFilename);
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            outputStream.flush();
            outputStream.close();

            sendMail(outFilename);

        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
    }

    /**
     * Shares the saved snapshot with a send intent whose subject carries the user's file name; the
     * file is rebuilt from the same cache path that saveBitmap wrote.
     */
    public void sendMail(String fileName) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
        String userName = ANDMedicalUtilities.getFilesUserName(getApplicationContext());

        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_screenshot_dashboard, userName));
        mailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_message_temp_file));
        mailIntent.setType("image/png");

        String outFilename = ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".AM.png";

        File outputFile = new File(getCacheDir(), outFilename);

        // FileProvider only grants a content URI when this authority matches a provider declared
        // in the manifest whose paths cover the cache directory.
        Uri attachment = FileProvider.getUriForFile(this, "jp.co.midetix.andconnect.fileprovider", outputFile);
        mailIntent.putExtra(Intent.EXTRA_STREAM, attachment);

        startActivity(Intent.createChooser(mailIntent, getString(R.string.chooser_title_sendmail)));
    }

    /**
     * 登録内容から値を取得する.
     *
     * @return 登録情報
     */
    private RegistrationInfoBean getRegisterInfo() {
        // Guests read the guest record from the default database; other users read their account
        // row, keyed by login email, from their own database. The distance branches use its height
        // unit for goal conversion.
        RegistrationInfoBean regInfo = null;
        String checkLogin = ADSharedPreferences.getString("login_username", "");
        // 登録内容取得
            if(checkLogin.equalsIgnoreCase("Guest")) {
                DataBase dbObj = new DataBase(mContext);
                regInfo = dbObj.getGuestInfo();
            } else {
                String userName = ADSharedPreferences.getString("login_username", "");
                DataBase dbObj = new DataBase(mContext, userName);
                regInfo = dbObj.getUserDetailAccount(ADSharedPreferences.getString("login_email", ""));
            }

        return regInfo;
    }

    /**
     * Builds the pager, the page buttons, the share button, the spinner, the arrows and the click
     * handlers that switch the charted metric; onCreate later replaces this pager's adapter with a
     * fresh weekly one.
     */
    private void setUpView() {
        final ArrayList<ADActivityMonitorChartFragment> fragmentList = createFragmentListWeekly();
        mGraphViewPager = (ViewPager) findViewById(R.id.viewPager);
        mGraphViewPager.setOnPageChangeListener(mOnPageChangeDataListener);

        ActivityMonitorPagerAdapter adapter = new ActivityMonitorPagerAdapter(this, getSupportFragmentManager(), fragmentList);
        mGraphViewPager.setAdapter(adapter);
        // The pager opens on the last page, the newest key, and the previous position is recorded
        // for onPageSelected.
        mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
        mPagerPrePosition = mGraphViewPager.getCurrentItem();

        initButton();

        mLogoImageView.setVisibility(View.VISIBLE);
        mLogoImageView.setBackgroundResource(R.drawable.share_xxhdpi);
        // The logo acts as the share button; it does nothing when there are no per-day totals. On
        // tab 201 it shares a screenshot of the chart, on any other tab a CSV of the history.
        mLogoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                AndMedical_App_Global app = (AndMedical_App_Global) getApplication();
                ArrayList<Lifetrack_infobean> running_main_data = app.getMeasuDataManager().getAmDataList();
                ArrayList<Lifetrack_infobean> reversedList = getIntegretList(running_main_data);

                if( (reversedList != null) && (reversedList.size() > 0) ) {
                    if(currentTabPosition == 201) {
                        ActivityMonitorPagerAdapter graphAdapter = getGraphAdapter();
                        if(graphAdapter == null) {
                            return;
                        }
                        ADActivityMonitorChartFragment monitorChartFragment = (ADActivityMonitorChartFragment) graphAdapter.getItem(mGraphViewPager.getCurrentItem());
                        if(monitorChartFragment != null) {
                            // The chart's snapshot is placed into an image view over the hidden
                            // pager, so the root view's drawing cache contains the chart as drawn.
                            monitorChartFragment.takeSnapshot(new ShinobiChart.OnSnapshotDoneListener() {
                                @Override
                                public void onSnapshotDone(final Bitmap bitmap) {
                                    mGraphViewPager.setVisibility(View.GONE);
                                    final ImageView imageView = (ImageView)findViewById(R.id.snapshot_imageview);
                                    imageView.setVisibility(View.VISIBLE);
                                    imageView.setImageBitmap(bitmap);

                                    // Wait for bitmap set to the image view
                                    Handler handler = new Handler(ActivityMonitorPagerActivity.this.getMainLooper());
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            View v1 = mBaseLayout.getRootView();
                                            v1.setDrawingCacheEnabled(true);
                                            Bitmap bm = v1.getDrawingCache();
                                            // The drawing cache belongs to the view and is
                                            // released when caching is turned off, so a copy is
                                            // made before the cache is disabled.
                                            Bitmap share = Bitmap.createBitmap(bm);
                                            saveBitmap(share);
                                            v1.setDrawingCacheEnabled(false);

                                            // The pager is shown again and the snapshot view
                                            // hidden once the capture has been handed to
                                            // saveBitmap.
                                            mGraphViewPager.setVisibility(View.VISIBLE);

                                            ImageView imageView = (ImageView)findViewById(R.id.snapshot_imageview);
                                            imageView.setVisibility(View.GONE);
                                        }
                                    });
                                }});
                        }

                    } else {
                        new ExportDatabaseCSVTask().execute();
                    }
                }
            }
        });

        mSpinner = (Spinner) findViewById(R.id.date_range_change_spinner);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.and_spinner_item);
        adapter1.setDropDownViewResource(R.layout.and_spinner_list_item);
        List<String> spinnerArray;
        spinnerArray = Arrays.asList(getResources().getStringArray(
                R.array.date_activity_range_change_title_array));
        adapter1.addAll(spinnerArray);

        mSpinner.setAdapter(adapter1);
        // Position 0 is set without animation before the listener is attached.
        mSpinner.setSelection(0, false);
        mSpinner.setOnItemSelectedListener(mSpinnerSelectItemListener);

        mLeftArrowButton = (ViewGroup)findViewById(R.id.left_arrow_layout);
        mRightArrowButton = (ViewGroup)findViewById(R.id.right_arrow_layout);
        mLeftArrowButton.setOnClickListener(mOnLeftMovePageListener);
        mRightArrowButton.setOnClickListener(mOnRightMovePageListener);




        final ImageView graphTypeIconImageView = (ImageView)findViewById(R.id.graph_type_icon);
        final TextView graphTypeTextView = (TextView)findViewById(R.id.graph_type_title);

        //Sub layout
        final TextView stepTextView = (TextView)findViewById(R.id.tv_total_step);
        final LinearLayout stepTextUnitLayout = (LinearLayout)findViewById(R.id.ll_total_step_unit);
        final ImageView stepTextEnableArrowImageView = ( ImageView ) findViewById(R.id.image_view_enable_icon_steps);

        final TextView distanceTextView = (TextView)findViewById(R.id.tv_total_distance);
        final LinearLayout distanceTextUnitLayout = (LinearLayout) findViewById(R.id.ll_total_distance_unit);
        final ImageView distanceTextEnableArrowImageView = ( ImageView ) findViewById(R.id.image_view_enable_icon_distance);

        final TextView distanceTextViewUnits = (TextView) findViewById(R.id.tv_total_distance_text);
        final TextView distanceTextViewUnitsHistory = (TextView) findViewById(R.id.tv_history_distance_title);
        // Both distance headers show the unit in parentheses, for example "(mi)" or "(km)" after
        // the label text.
        String unitDistace = getCurrentDistanceUnit();
        String titleUnitDistace = getResources().getString(R.string.activitymonitor_unit_distance) + "(" + unitDistace + ")";
        distanceTextViewUnits.setText(titleUnitDistace);
        distanceTextViewUnitsHistory.setText(getResources().getString(R.string.activitymonitor_title_distance) + "\n(" + unitDistace + ")");


        final LinearLayout sleepLayout = (LinearLayout)findViewById(R.id.ll_sleep_details);
        final ImageView sleepTextEnableArrowImageView = ( ImageView ) findViewById(R.id.image_view_enable_icon_sleep);

        final LinearLayout calorieLayout = (LinearLayout)findViewById(R.id.ll_calorie_details);
        final ImageView calorieTextEnableArrowImageView = ( ImageView ) findViewById(R.id.image_view_enable_icon_calorie);

        final LinearLayout heartRateLayout =  (LinearLayout)findViewById(R.id.ll_heart_rate_details);

        /*STEPS*/
        mCircularProgressBar = (CircularProgressBar) findViewById(R.id.circularprogressbarSteps);
        final LinearLayout circularProgressBarLayout = (LinearLayout)findViewById(R.id.circularprogressbar_layout);
        // Shared by the step value and its unit area: the spinner is reset to the range list,
        // steps are highlighted, every page switches to the step style, the ring shows progress
        // toward the step goal and the current page is redrawn.
        final View.OnClickListener stepTextViewOnClickMonitor = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setUpViewSelectedOther();

                graphTypeIconImageView.setImageResource(R.drawable.steps_icon);
                graphTypeTextView.setText(R.string.activitymonitor_title_steps);

                stepTextView.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor_strong_color));
                stepTextUnitLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor_strong_color));
                stepTextEnableArrowImageView.setVisibility(View.VISIBLE);

                distanceTextView.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                distanceTextUnitLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                distanceTextEnableArrowImageView.setVisibility(View.INVISIBLE);

                calorieLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                calorieTextEnableArrowImageView.setVisibility(View.INVISIBLE);

                sleepLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                sleepTextEnableArrowImageView.setVisibility(View.INVISIBLE);

                heartRateLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));

                circularProgressBarLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor_strong_color));


                /*graph */
                ActivityMonitorPagerAdapter adapter = getGraphAdapter();
                // Every page gets the new style, not just the visible one, so swiping keeps the
                // same metric.
                for( int i = 0; i < adapter.getCount(); i++ ) {
                    adapter.changeGraphStyle(i, ADActivityMonitorChartFragment.GRAPH_STYLE_STEP);
                }

                mDataBase = new DataBase(ActivityMonitorPagerActivity.this, ADSharedPreferences.getString("login_username", ""));
                Goal_value_infobean mGoal_value_infobean = mDataBase.getgoalvaluedetails(ADSharedPreferences.getString("login_username", ""));
                double goaVal = 0;

                if(mGoal_value_infobean == null || mGoal_value_infobean.getGoalSteps() == null || mGoal_value_infobean.getGoalSteps().isEmpty()){
                    goaVal = 0;
                } else {
                    goaVal = Double.valueOf(mGoal_value_infobean.getGoalSteps());
                }
                String mErrValue = getString(R.string.value_error);

                // When the panel shows the error placeholder the handler stops here, leaving the
                // ring and chart redraw untouched.
                if(stepTextView.getText().toString().equalsIgnoreCase(mErrValue)) {
                    return;
                }

                double value = Double.valueOf(stepTextView.getText().toString());
                if(mCircularProgressBar != null) {
                    if(goaVal > 0 ) {
                        mCircularProgressBar = (CircularProgressBar) findViewById(R.id.circularprogressbarSteps);
                        mCircularProgressBar.clearAnimation();

                        int myProgress = 0;
                        // Same calculation as in setValue: 3000 of 6000 steps gives 50.
                        myProgress = (int)(value/goaVal*100);
                        if(myProgress > 100) {
                            myProgress = 100;
                        }

                        mCircularProgressBar.animeteCancel(mProgressAnimationListener);
                        mCircularProgressBar.animateProgressTo(0, myProgress, mProgressAnimationListener);
                    } else {
                        mCircularProgressBar.animeteCancel(mProgressAnimationListener);
                        int myProgress = 0;
                        mCircularProgressBar.animateProgressTo(0, myProgress, mProgressAnimationListener);
                    }
                }
                ActivityMonitorPagerAdapter mAdapter = getGraphAdapter();
                mAdapter.redrawingPage(mGraphViewPager.getCurrentItem());
            }
        };

        stepTextView.setOnClickListener(stepTextViewOnClickMonitor);
        stepTextUnitLayout.setOnClickListener(stepTextViewOnClickMonitor);

        /*Distance*/

        final View.OnClickListener distanceTextViewOnClickMonitor = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setUpViewSelectedOther();

                graphTypeIconImageView.setImageResource(R.drawable.miles_icon);
                graphTypeTextView.setText(R.string.activitymonitor_title_distance);

                stepTextView.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                stepTextUnitLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                stepTextEnableArrowImageView.setVisibility(View.INVISIBLE);

                distanceTextView.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor_strong_color));
                distanceTextUnitLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor_strong_color));
                distanceTextEnableArrowImageView.setVisibility(View.VISIBLE);

                calorieLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                calorieTextEnableArrowImageView.setVisibility(View.INVISIBLE);

                sleepLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                sleepTextEnableArrowImageView.setVisibility(View.INVISIBLE);

                heartRateLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));

                circularProgressBarLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor_strong_color));

                /*graph */
                ActivityMonitorPagerAdapter adapter = getGraphAdapter();
                for( int i = 0; i < adapter.getCount(); i++ ) {
                    adapter.changeGraphStyle(i, ADActivityMonitorChartFragment.GRAPH_STYLE_DISTANCE);
                }

                mDataBase = new DataBase(ActivityMonitorPagerActivity.this, ADSharedPreferences.getString("login_username", ""));
                Goal_value_infobean mGoal_value_infobean = mDataBase.getgoalvaluedetails(ADSharedPreferences.getString("login_username", ""));

                String mErrValue = getString(R.string.value_error);

                // A placeholder distance cannot be parsed, so the handler stops before reading
                // goals.
                if(distanceTextView.getText().toString().equalsIgnoreCase(mErrValue)) {
                    return;
                }

                double goalDistace = (mGoal_value_infobean == null || mGoal_value_infobean.getGoalDistance() == null) ? 0 : Double.valueOf(mGoal_value_infobean.getGoalDistance().replaceAll(",",".")); // 目標なし: 0
                double valueDistace = Double.valueOf(distanceTextView.getText().toString().replaceAll(",","."));

                RegistrationInfoBean mReginfo = getRegisterInfo();

                if(mCircularProgressBar != null) {
                    if(goalDistace > 0) {
                        // The goal is converted between units exactly as in setValue when the
                        // user's height unit and the goal's unit differ.
                        if(!mReginfo.getUserHeightUnit().equalsIgnoreCase(mGoal_value_infobean.getGoalHeightScaleUnit())) {
                            if(mReginfo.getUserHeightUnit().equalsIgnoreCase(getResources().getString(R.string.height_unit_us))) {
                                goalDistace = goalDistace * 0.621371;
                            } else {
                                goalDistace = goalDistace / 0.621371;
                            }
                        }
                        mCircularProgressBar.clearAnimation();

                        int myProgress = 0;
                        myProgress = (int)(valueDistace/goalDistace*100);
                        if(myProgress > 100) {
                            myProgress = 100;
                        }
                        mCircularProgressBar.animeteCancel(mProgressAnimationListener);
                        mCircularProgressBar.animateProgressTo(0, myProgress, mProgressAnimationListener);


                    } else {
                        mCircularProgressBar.animeteCancel(mProgressAnimationListener);
                        int myProgress = 0;
                        mCircularProgressBar.animateProgressTo(0, myProgress, mProgressAnimationListener);
                    }
                }
                ActivityMonitorPagerAdapter mAdapter = getGraphAdapter();
                mAdapter.redrawingPage(mGraphViewPager.getCurrentItem());
            }
        };
        distanceTextView.setOnClickListener(distanceTextViewOnClickMonitor);
        distanceTextUnitLayout.setOnClickListener(distanceTextViewOnClickMonitor);

        /*CALORIE*/
        calorieLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Calories have no goal, so the ring background returns to the normal colour and
                // the ring is animated to 0%.
                setUpViewSelectedOther();

                graphTypeIconImageView.setImageResource(R.drawable.cal_icon);
                graphTypeTextView.setText(R.string.activitymonitor_title_calorie);

                stepTextView.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                stepTextUnitLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                stepTextEnableArrowImageView.setVisibility(View.INVISIBLE);

                distanceTextView.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                distanceTextUnitLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                distanceTextEnableArrowImageView.setVisibility(View.INVISIBLE);

                calorieLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor_strong_color));
                calorieTextEnableArrowImageView.setVisibility(View.VISIBLE);

                sleepLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));
                sleepTextEnableArrowImageView.setVisibility(View.INVISIBLE);

                heartRateLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));

                circularProgressBarLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_theme_color_activitymonitor));

                /*graph */
                ActivityMonitorPagerAdapter adapter = getGraphAdapter();
                for( int i = 0; i < adapter.getCount(); i++ ) {
                    adapter.changeGraphStyle(i, ADActivityMonitorChartFragment.GRAPH_STYLE_CALORIE);
                }

                if(mCircularProgressBar != null) {
                    mCircularProgressBar.animeteCancel(mProgressAnimationListener);
                    int myProgress = 0;
                    mCircularProgressBar.animateProgressTo(0, myProgress, mProgressAnimationListener);
                }
                ActivityMonitorPagerAdapter mAdapter = getGraphAdapter();
                mAdapter.redrawingPage(mGraphViewPager.getCurrentItem());
            }
        });

        // Sleep and heart rate open their charts by day, by weeks of the month and of the year.
        sleepLayout.setOnClickListener(v -> startActivity(new Intent(this, ActivityTrackerChartActivity.class).putExtra(ActivityTrackerChartActivity.EXTRA_FROM, "sleep")));
        heartRateLayout.setOnClickListener(v -> startActivity(new Intent(this, ActivityTrackerChartActivity.class).putExtra(ActivityTrackerChartActivity.EXTRA_FROM, "heart")));
        // The steps goal ring opens the week's steps board.
        circularProgressBarLayout.setOnClickListener(v -> startActivity(new Intent(this, User_GraphBoard.class)));
    }

    /**
     * 日単位のグラフのFragmentのリストを返す.
     *
     * @return 日単位のグラフ用Fragmentのリスト
     */
    private ArrayList<ADActivityMonitorChartFragment> createFragmentListDaily() {
        // One daily chart fragment per key of the selected data map, each reporting value changes
        // to onChangeValueListener so a chart selection updates the panel.
        ArrayList<ADActivityMonitorChartFragment> list = new ArrayList<ADActivityMonitorChartFragment>(0);
        for(int i = 0; i < getSelectedDataMap().size(); i++) {
            ActivityMonitorShinobiChartDaily fragment = ActivityMonitorShinobiChartDaily.newInstance();
            fragment.setOnChangeValueListener(onChangeValueListener);
            list.add(fragment);
        }
        return list;
    }

    /**
     * 週単位のグラフのFragmentのリストを返す.
     *
     * @return 週単位のグラフ用Fragmentのリスト
     */
    private ArrayList<ADActivityMonitorChartFragment> createFragmentListWeekly() {
        // Weekly counterpart of createFragmentListDaily: one fragment per key, all reporting to
        // onChangeValueListener.
        ArrayList<ADActivityMonitorChartFragment> list = new ArrayList<ADActivityMonitorChartFragment>(0);
        for(int i = 0; i < getSelectedDataMap().size(); i++) {
            ActivityMonitorShinobiChartWeekly fragment = ActivityMonitorShinobiChartWeekly.newInstance();
            fragment.setOnChangeValueListener(onChangeValueListener);
            list.add(fragment);
        }
        return list;
    }

    /**
     * 月単位のグラフのFragmentのリストを返す.
     *
     * @return 月単位のグラフ用Fragmentのリスト
     */
    private ArrayList<ADActivityMonitorChartFragment> createFragmentListMonthly() {
        // Monthly counterpart of createFragmentListDaily: one fragment per key, all reporting to
        // onChangeValueListener.
        ArrayList<ADActivityMonitorChartFragment> list = new ArrayList<ADActivityMonitorChartFragment>(0);
        for(int i = 0; i < getSelectedDataMap().size(); i++) {
            ActivityMonitorShinobiChartMonthly fragment = ActivityMonitorShinobiChartMonthly.newInstance();
            fragment.setOnChangeValueListener(onChangeValueListener);
            list.add(fragment);
        }
        return list;
    }

    /**
     * Switches the spinner to the second title list and its listener, hides the first page button,
     * then selects position 1 for daily pages and position 0 otherwise, redrawing the current page
     * in the weekly and other cases.
     */
    private void setUpViewSelectedSleep() {
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.and_spinner_item);
        adapter1.setDropDownViewResource(R.layout.and_spinner_list_item);
        List<String> spinnerArray;

        spinnerArray = Arrays.asList(getResources().getStringArray(
                R.array.date_range_change_am_title_array));
        adapter1.addAll(spinnerArray);

        mSpinner.setAdapter(adapter1);
        mSpinner.setOnItemSelectedListener(mSpinnerSelectItemSelectedSleepListener);

        initButtonSelectedSleep();


        String fragmentTag = getGraphAdapter().getFragmentTag();
        if( fragmentTag != null ) {
            if( fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartDaily.FRAGMENT_TAG) == true ) {
                mSpinner.setSelection(1,false);
            } else if ( fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartWeekly.FRAGMENT_TAG) == true ) {
                ActivityMonitorPagerAdapter mAdapter = getGraphAdapter();
                mAdapter.redrawingPage(mGraphViewPager.getCurrentItem());
                mSpinner.setSelection(0,false);

            } else {
                ActivityMonitorPagerAdapter mAdapter = getGraphAdapter();
                mAdapter.redrawingPage(mGraphViewPager.getCurrentItem());
                mSpinner.setSelection(0,false);
            }

        }
    }

    /**
     * Restores the range list and its listener, shows all page buttons, then matches the spinner
     * to the current pages: 1 for monthly, 0 for weekly, 2 for anything else.
     */
    private void setUpViewSelectedOther() {
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.and_spinner_item);
        adapter1.setDropDownViewResource(R.layout.and_spinner_list_item);
        List<String> spinnerArray;

        spinnerArray = Arrays.asList(getResources().getStringArray(
                R.array.date_activity_range_change_title_array)); //Use range style period
        adapter1.addAll(spinnerArray);

        mSpinner.setAdapter(adapter1);
        mSpinner.setOnItemSelectedListener(mSpinnerSelectItemListener);

        initButtonSelectedOther();

        String fragmentTag = getGraphAdapter().getFragmentTag();
        if( fragmentTag != null ) {
            if( fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartMonthly.FRAGMENT_TAG) == true ) {
                mSpinner.setEnabled(true);
                mSpinner.setSelection(1,false);
            } else if ( fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartWeekly.FRAGMENT_TAG) == true ) {
                mSpinner.setSelection(0,false);
            } else {
                mSpinner.setSelection(2,false);
            }

        }
    }
    /**
     * When true, the next onItemSelected call in either spinner listener is ignored and the flag
     * is cleared.
     */
    private boolean isSpinnerCancel = false;
    /**
     * Rebuilds the pager when the chosen range differs from the current pages: position 0 asks for
     * weekly, 1 for monthly; choosing the range already shown does nothing.
     */
    private AdapterView.OnItemSelectedListener mSpinnerSelectItemListener = new AdapterView.OnItemSelectedListener() {

        // Last accepted position; a rejected choice puts the spinner back to it.
        private int preSelectPosition = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(isSpinnerCancel) {
                isSpinnerCancel = false;
                return;
            }

            // force selected pager.
            if(position >= 2) {
                selectTab(202);
                changeSpinnerItem(preSelectPosition, true);
                return;
            }

            preSelectPosition = position;

            ADActivityMonitorChartFragment fragmentOfViewPager = null;

            ActivityMonitorPagerAdapter adapter = getGraphAdapter();
            if(adapter == null) {
                return;
            }

            String fragmentTag = adapter.getFragmentTag();
            if(fragmentTag == null) {
                return;
            }
            // The style is read from the old adapter before it is replaced, so the new pages chart
            // the same metric.
            int style = adapter.getGraphStyle();

            // Monthly rebuild: changeGraphType(103) first, so the page count and the list from
            // getSelectedDataMap are read for the new type; the pager opens on the last page and
            // the newest month is shown.
            if ( (fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartMonthly.FRAGMENT_TAG) == false) && (position == 1)) {
                changeGraphType(103);
                ArrayList<ADActivityMonitorChartFragment> fragmentList = createFragmentListMonthly();
                for(int i = 0; i < fragmentList.size(); i++) {

                    fragmentOfViewPager = (ADActivityMonitorChartFragment)fragmentList.get(i);

                    fragmentOfViewPager.changeGraphStyle(style);

                }

                ActivityMonitorPagerAdapter adapter1 = new ActivityMonitorPagerAdapter(ActivityMonitorPagerActivity.this, getSupportFragmentManager(), fragmentList);
                mGraphViewPager.setAdapter(adapter1);
                mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
                mPagerPrePosition = mGraphViewPager.getCurrentItem();
                initDisplayKey();
                ArrayList<Lifetrack_infobean> monthList = getMapValueWithIndex(getSelectedDataMap(),(getSelectedDataMap().size() - 1));
                onChangeGraphView(monthList, null);

            } else if((fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartWeekly.FRAGMENT_TAG) == false) && (position == 0)) {
                changeGraphType(102);
                ArrayList<ADActivityMonitorChartFragment> fragmentList = createFragmentListWeekly();
                for(int i = 0; i < fragmentList.size(); i++) {
                    fragmentOfViewPager = (ADActivityMonitorChartFragment)fragmentList.get(i);
                    fragmentOfViewPager.changeGraphStyle(style);
                }
                ActivityMonitorPagerAdapter adapter1 = new ActivityMonitorPagerAdapter(ActivityMonitorPagerActivity.this, getSupportFragmentManager(), fragmentList);
                mGraphViewPager.setAdapter(adapter1);
                mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
                mPagerPrePosition = mGraphViewPager.getCurrentItem();
                initDisplayKey();
                ArrayList<Lifetrack_infobean> weekList = getMapValueWithIndex(getSelectedDataMap(),(getSelectedDataMap().size() - 1));
                onChangeGraphView(weekList, null);

            }


        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    /**
     * Same gate and rebuild pattern as mSpinnerSelectItemListener, except position 1 rebuilds
     * monthly pages whenever the current pages are not daily, and the monthly branch does not call
     * onChangeGraphView.
     */
    private AdapterView.OnItemSelectedListener mSpinnerSelectItemSelectedSleepListener = new AdapterView.OnItemSelectedListener() {

        private int preSelectPosition = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(isSpinnerCancel) {
                isSpinnerCancel = false;
                return;
            }

            // force selected pager.
            if(position >= 2) {
                selectTab(202);
                changeSpinnerItem(preSelectPosition, true);
                return;
            }

            preSelectPosition = position;

            ADActivityMonitorChartFragment fragmentOfViewPager = null;

            ActivityMonitorPagerAdapter adapter = getGraphAdapter();
            if(adapter == null) {
                return;
            }

            String fragmentTag = adapter.getFragmentTag();
            if(fragmentTag == null) {
                return;
            }
            int style = adapter.getGraphStyle();
            Log.d("SN","onItemSelected fragmentTag "+fragmentTag);
            Log.d("SN","position"+position);
            if ( (fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartDaily.FRAGMENT_TAG) == false) && (position == 1)) {
                Log.d("SN","Monthly");
                changeGraphType(103);
                ArrayList<ADActivityMonitorChartFragment> fragmentList = createFragmentListMonthly();
                for(int i = 0; i < fragmentList.size(); i++) {

                    fragmentOfViewPager = (ADActivityMonitorChartFragment)fragmentList.get(i);

                    fragmentOfViewPager.changeGraphStyle(style);

                }

                ActivityMonitorPagerAdapter adapter1 = new ActivityMonitorPagerAdapter(ActivityMonitorPagerActivity.this, getSupportFragmentManager(), fragmentList);
                mGraphViewPager.setAdapter(adapter1);
                mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
                mPagerPrePosition = mGraphViewPager.getCurrentItem();

                initDisplayKey();

            } else if((fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartWeekly.FRAGMENT_TAG) == false) && (position == 0)) {
                changeGraphType(102);
                ArrayList<ADActivityMonitorChartFragment> fragmentList = createFragmentListWeekly();
                for(int i = 0; i < fragmentList.size(); i++) {
                    fragmentOfViewPager = (ADActivityMonitorChartFragment)fragmentList.get(i);
                    fragmentOfViewPager.changeGraphStyle(style);
                }
                ActivityMonitorPagerAdapter adapter1 = new ActivityMonitorPagerAdapter(ActivityMonitorPagerActivity.this, getSupportFragmentManager(), fragmentList);
                mGraphViewPager.setAdapter(adapter1);
                mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
                mPagerPrePosition = mGraphViewPager.getCurrentItem();
                initDisplayKey();
                ArrayList<Lifetrack_infobean> weekList = getMapValueWithIndex(getSelectedDataMap(),(getSelectedDataMap().size() - 1));
                onChangeGraphView(weekList, null);

            }


        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    /**
     * Chart fragments report a chosen value through this listener, which puts it into the panel.
     */
    private ADMeasureGraphFragment.OnChangeValueListener onChangeValueListener = new ADMeasureGraphFragment.OnChangeValueListener() {
        @Override
        public void onChangeValue(Lifetrack_infobean list) {
            setDisplayValue(list);
        }
    };

    private ViewPager.OnPageChangeListener mOnPageChangeDataListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Tells the base class the direction of the move, then shows the list for the key at the
        // new position. Daily pages also get the day's totals from calculationIntegret; other
        // ranges pass null.
        @Override
        public void onPageSelected(int position) {
            ActivityMonitorPagerAdapter adapter =  getGraphAdapter();
            if(adapter == null) {
                return;
            }

            Log.d("SN", "prePosition " + mPagerPrePosition + ", position " + position);
            // Moving to a higher index passes false to setNextDisplayKey, a lower or equal index
            // passes true.
            if(mPagerPrePosition < position) {
                setNextDisplayKey(false);
            } else {
                setNextDisplayKey(true);
            }

            if(adapter.getFragmentTag().equalsIgnoreCase(ActivityMonitorShinobiChartDaily.FRAGMENT_TAG)) {

                ArrayList<Lifetrack_infobean> dailyList = getMapValueWithIndex(getSelectedDataMap(),position);
                Lifetrack_infobean integretedSleep = calculationIntegret(dailyList);
                onChangeGraphView(dailyList,integretedSleep);
            } else {
                ArrayList<Lifetrack_infobean> onChangelist = getMapValueWithIndex(getSelectedDataMap(),position);
                onChangeGraphView(onChangelist, null);

            }

            // Stored last, so the direction test above always compares with the page shown before.
            mPagerPrePosition = position;

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * One page move per gesture: the first left or right swipe sets the lock object, and repeated
     * swipe callbacks are ignored until onUp clears it.
     */
    private OnSwipeTouchListener mOnSwipeTouchListener = new OnSwipeTouchListener(this) {
        Object lock = null;

        @Override
        public void onSwipeLeft() {
            if(lock == null) {
                lock = new Object();
                // A left swipe acts like the right arrow and shows the next page; a right swipe
                // shows the previous one.
                mOnRightMovePageListener.onClick(new View(ActivityMonitorPagerActivity.this));
            }
        }

        @Override
        public void onSwipeRight() {
            if(lock == null) {
                lock = new Object();
                mOnLeftMovePageListener.onClick(new View(ActivityMonitorPagerActivity.this));
            }
        }

        @Override
        public void onUp() {
            if(lock != null) {
                lock = null;
            }
        }

    };


    private CircularProgressBar.ProgressAnimationListener mProgressAnimationListener = new CircularProgressBar.ProgressAnimationListener() {

        @Override
        public void onAnimationStart() {
        }

        // Shows the animated value as a percentage title; zero and below are shown as "0%".
        @Override
        public void onAnimationProgress(int progress) {
            if(mCircularProgressBar != null) {
                if(progress <= 0 ) {
                    mCircularProgressBar.setTitle("0%");
                } else {
                    mCircularProgressBar.setTitle(progress + "%");
                }

            }
        }

        @Override
        public void onAnimationFinish() {
        }

        @Override
        public void onAnimationCancel() {
        }
    };


    /**
     * Moves one page back when not already on the first page; the page change listener then
     * updates the chart and panel.
     */
    private final View.OnClickListener mOnLeftMovePageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(mGraphViewPager != null) {
                int currentItem = mGraphViewPager.getCurrentItem();
                if( currentItem > 0) {
                    mGraphViewPager.setCurrentItem(currentItem - 1);
                }
            }
        }
    };

    /**
     * Asks for the next page whenever the current index is below the adapter's page count.
     */
    private final View.OnClickListener mOnRightMovePageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mGraphViewPager != null) {
                int currentItem = mGraphViewPager.getCurrentItem();
                if( currentItem < getGraphAdapter().getCount()) {
                    mGraphViewPager.setCurrentItem(currentItem + 1);
                }
            }
        }
    };


    /**
     * Looks the spinner up again and passes the flag to setSelection as its animate argument.
     */
    private void changeSpinnerItem(int currentItem, boolean isPerformSelectItem) {
        Spinner spinner = (Spinner)findViewById(R.id.date_range_change_spinner);
        if(spinner == null) {
            return;
        }
        spinner.setSelection(currentItem, isPerformSelectItem);

    }

    /**
     * Rebuilds pages of the same kind as the current ones (daily 101, weekly 102, monthly 103)
     * with the same style, opening on the last page; other tags leave the pager unchanged.
     */
    private void reloadGraphAdapter() {
        ActivityMonitorPagerAdapter adapter =  getGraphAdapter();
        if(adapter == null) {
            return;
        }

        int style = adapter.getGraphStyle();

        String fragmentTag = adapter.getFragmentTag();
        if(fragmentTag == null) {
            return;
        }

        if ( (fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartDaily.FRAGMENT_TAG) == true) ) {
            changeGraphType(101);
            ArrayList<ADActivityMonitorChartFragment> fragmentList = createFragmentListDaily();
            for(int i = 0; i < fragmentList.size(); i++) {

                ADActivityMonitorChartFragment fragmentOfViewPager = (ADActivityMonitorChartFragment)fragmentList.get(i);
                fragmentOfViewPager.changeGraphStyle(style);

            }

            ActivityMonitorPagerAdapter adapter1 = new ActivityMonitorPagerAdapter(ActivityMonitorPagerActivity.this, getSupportFragmentManager(), fragmentList);
            mGraphViewPager.setAdapter(adapter1);
            mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
            mPagerPrePosition = mGraphViewPager.getCurrentItem();

            initDisplayKey();

        } else if ( (fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartWeekly.FRAGMENT_TAG) == true)  ) {
            changeGraphType(102);
            ArrayList<ADActivityMonitorChartFragment> fragmentList = createFragmentListWeekly();
            for(int i = 0; i < fragmentList.size(); i++) {

                ADActivityMonitorChartFragment fragmentOfViewPager = (ADActivityMonitorChartFragment)fragmentList.get(i);
                fragmentOfViewPager.changeGraphStyle(style);
            }

            ActivityMonitorPagerAdapter adapter1 = new ActivityMonitorPagerAdapter(ActivityMonitorPagerActivity.this, getSupportFragmentManager(), fragmentList);
            mGraphViewPager.setAdapter(adapter1);
            mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
            mPagerPrePosition = mGraphViewPager.getCurrentItem();

            initDisplayKey();

        } else if( (fragmentTag.equalsIgnoreCase(ActivityMonitorShinobiChartMonthly.FRAGMENT_TAG) == true) ) {
            changeGraphType(103);
            ArrayList<ADActivityMonitorChartFragment> fragmentList = createFragmentListMonthly();
            for(int i = 0; i < fragmentList.size(); i++) {

                ADActivityMonitorChartFragment fragmentOfViewPager = (ADActivityMonitorChartFragment)fragmentList.get(i);
                fragmentOfViewPager.changeGraphStyle(style);
            }

            ActivityMonitorPagerAdapter adapter1 = new ActivityMonitorPagerAdapter(ActivityMonitorPagerActivity.this, getSupportFragmentManager(), fragmentList);
            mGraphViewPager.setAdapter(adapter1);
            mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
            mPagerPrePosition = mGraphViewPager.getCurrentItem();

            initDisplayKey();

        }

    }

    /**
     * Page buttons follow the graph type: the first is lit for 102, the second for 103, and the
     * third is not changed here.
     */
    private void btnAction(int position) {
        setButtonPageControllerEnable(_btn1, position == 102);
        setButtonPageControllerEnable(_btn2, position == 103);
    }

    /**
     * All three page buttons are 20 by 20 with no text; only the first starts lit, matching the
     * weekly pages built first.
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
     * The first page button is hidden and the others shown.
     */
    private void initButtonSelectedSleep() {
        _btn1.setVisibility(View.GONE);

        _btn2.setVisibility(View.VISIBLE);
        _btn3.setVisibility(View.VISIBLE);

    }

    private void initButtonSelectedOther() {
        _btn1.setVisibility(View.VISIBLE);
        _btn2.setVisibility(View.VISIBLE);
        _btn3.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the lit or unlit round drawable and sets it as the button background.
     */
    private void setButtonPageControllerEnable(Button button, boolean isEnabled) {
        int drawableResId = 0;
        if(isEnabled) {
            drawableResId = R.drawable.page_controller_round_enable_am;
        } else {
            drawableResId = R.drawable.page_controller_round_disable;
        }

        button.setBackground(getResources().getDrawable(drawableResId));
    }


    private void setButton(Button button, String text, int height, int width) {
        button.setWidth(width);
        button.setHeight(height);
        button.setText(text);
    }

    /** Calculation intergrated list (active) */
    private ArrayList<Lifetrack_infobean> getIntegretList(ArrayList<Lifetrack_infobean> sleepList) {
        // Turns raw readings into one total bean per date. Readings are grouped by their date
        // string; dates that do not split into three parts on "-" are skipped. The result follows
        // HashMap key order, so callers sort it themselves.
        ArrayList<Lifetrack_infobean> calcurationList = new ArrayList<Lifetrack_infobean>(0);


        if(sleepList == null || sleepList.isEmpty()) {
            return new ArrayList<Lifetrack_infobean>(0);
        }

        HashMap<String, ArrayList<Lifetrack_infobean>> dataMap = new HashMap<String, ArrayList<Lifetrack_infobean>>();


        for(Lifetrack_infobean otherBean : sleepList) {
            String dateStr = otherBean.getDate();
            String[] dateArray = dateStr.split("-");
            if (dateArray.length != 3) {
                continue;
            }
            dateStr = otherBean.getDate();
            ArrayList<Lifetrack_infobean> othrList = dataMap.get(dateStr);
            if (othrList == null) {
                othrList = new ArrayList<Lifetrack_infobean>();
                dataMap.put(dateStr, othrList);
            }
            othrList.add(otherBean);

        }

        Set<String> dateStrSet = dataMap.keySet();
        ArrayList<String> dateStrList = new ArrayList<String>(dateStrSet);

        for(String key : dateStrList) {
            ArrayList<Lifetrack_infobean> dayList = dataMap.get(key);
            if (dayList == null || dayList.isEmpty()) {
                continue;
            }
            // The year, month and day of the group's first reading build a cleared calendar, so
            // the value passed on is midnight of that day in milliseconds.
            String[] targetDateArray = dayList.get(0).getDate().split("-");
            Calendar startDsty = getCalender(Integer.valueOf(targetDateArray[0]), Integer
                    .valueOf(targetDateArray[1]), Integer
                    .valueOf(targetDateArray[2]));

            Lifetrack_infobean tmpSleepIntegretBean = calculationIntegret(String.valueOf(startDsty.getTimeInMillis()), dayList);
            if (tmpSleepIntegretBean == null) {
                continue;
            }

            calcurationList.add(tmpSleepIntegretBean);
        }

        return calcurationList;
    }

    /**
     * Default calendar for Am.
     *
     * @return デフォルトカレンダーの設定 AM 分デフォルトで使う
     */
    protected Calendar getDefaultCalendar() {
        // Calendar for the default locale and time zone.
        return Calendar.getInstance(Locale.getDefault());
    }

    /**
     * Get calendar for am.
     *
     * @return カレンダーの設定 am用
     */
    protected Calendar getCalendar() {
        Calendar calendaltmp = getDefaultCalendar();
        // clear() resets every field, so a calendar built from it has no time of day.
        calendaltmp.clear();
        return calendaltmp;
    }

    /**
     * Get calendar for am.
     *
     * @param year year.
     * @param month month.
     * @param day day.
     * @return カレンダーの設定 am用
     */
    protected Calendar getCalender(int year, int month, int day) {
        Calendar calendaltmp = getCalendar();
        // Calendar months start at 0, so a month value of 3 is stored as index 2.
        calendaltmp.set(year, month - 1, day);
        return calendaltmp;
    }

    /**
     * Sums the readings of one day.
     *
     * @param datetime datetime.
     * @param otherList list.
     * @return Lifetrack_infobean value.
     */
    private Lifetrack_infobean calculationIntegret(String datetime, ArrayList<Lifetrack_infobean> otherList) {

        // Sums steps, distance, calories, sleep and heart rate over all readings of one day: steps
        // 100, 250 and 50 give "400", distances 1.2 and 0.35 give "1.55". After sorting with the
        // flag true, the last reading's date and time label the result. An empty list gives zeros
        // with no date.
        MeasuDataManager.sortDate(otherList, true);

        float stepIntegrity = 0F;
        float distanceIntegrity = 0F;
        float calIntegrity = 0F;
        float sleepIntegrity = 0F;
        float hartrateIntegrity = 0F;

        for (Lifetrack_infobean d : otherList) {

            float indexStep = Float.valueOf(d.getSteps());
            float indexDistance = Float.valueOf(d.getDistance());
            float indexCal = Float.valueOf(d.getCal());
            float indexSleep = Float.valueOf(d.getSleep());
            float indexHataRate = Float.valueOf(d.getHeartRate());

            stepIntegrity += indexStep;
            distanceIntegrity += indexDistance;
            calIntegrity += indexCal;
            sleepIntegrity += indexSleep;
            hartrateIntegrity += indexHataRate;
        }

        Lifetrack_infobean outBean = new Lifetrack_infobean();
        outBean.setSteps(mIntegerFormat.format(stepIntegrity));
        outBean.setDistance(mDecimalFormat.format(distanceIntegrity));
        outBean.setCal(mIntegerFormat.format(calIntegrity));
        outBean.setSleep(mIntegerFormat.format(sleepIntegrity));
        outBean.setHeartRate(mIntegerFormat.format(hartrateIntegrity));

        if(!otherList.isEmpty()) {
            outBean.setDate(otherList.get(otherList.size() - 1).getDate());
            outBean.setTime(otherList.get(otherList.size() - 1).getTime());
        }

        return outBean;
    }

    /**
     * Data change
     *
     * @param selectDate date.
     */
    private void dataChange(String selectDate) {
        // Builds a range label from the chosen day and the day six days earlier; an unparsable day
        // keeps the current time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        mCalendar = Calendar.getInstance();
        Date results = mCalendar.getTime();
        try {
            results = simpleDateFormat.parse(selectDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        mCalendar.setTime(results);
        Calendar cal0 = (Calendar) mCalendar.clone();
        Calendar cal1 = (Calendar) mCalendar.clone();
        Calendar cal2 = (Calendar) mCalendar.clone();
        Calendar cal3 = (Calendar) mCalendar.clone();
        Calendar cal4 = (Calendar) mCalendar.clone();
        cal0.add(Calendar.DAY_OF_YEAR, 0);
        cal1.add(Calendar.DAY_OF_YEAR, 1);
        cal2.add(Calendar.DAY_OF_YEAR, 2);
        cal3.add(Calendar.DAY_OF_YEAR, 3);
        cal4.add(Calendar.DAY_OF_YEAR, 4);

        // Only passes 0 and 4 keep results: pass 0 stores the chosen day's month and day, pass 4
        // steps back six days and stores that month and day.
        for (int i = 0; i < 5; i++) {
            final Calendar cal = (Calendar) mCalendar.clone();
            if (i == 0) {
                cal.add(Calendar.DAY_OF_YEAR, 0);
                Date resultdates = cal.getTime();
                SimpleDateFormat simpleDateFormatdays = new SimpleDateFormat("EEE", Locale.getDefault());
                df1 = new SimpleDateFormat("dd", Locale.getDefault());
                df3 = new SimpleDateFormat("MMM", Locale.getDefault());
                startDayOfMonth = df3.format(resultdates);
                startDay = df1.format(resultdates);
            } else if (i == 1) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
                Date resultdates = cal.getTime();
                SimpleDateFormat simpleDateFormatdays = new SimpleDateFormat("EEE", Locale.getDefault());
                df1 = new SimpleDateFormat("dd", Locale.getDefault());

            } else if (i == 2) {
                cal.add(Calendar.DAY_OF_YEAR, 2);
                Date resultdates = cal.getTime();
                SimpleDateFormat simpleDateFormatdays = new SimpleDateFormat("EEE", Locale.getDefault());
                df1 = new SimpleDateFormat("dd", Locale.getDefault());
            } else if (i == 3) {
                cal.add(Calendar.DAY_OF_YEAR, 3);
                Date resultdates = cal.getTime();
                SimpleDateFormat simpleDateFormatdays = new SimpleDateFormat("EEE", Locale.getDefault());
                df1 = new SimpleDateFormat("dd", Locale.getDefault());
            } else if (i == 4) {
                cal.add(Calendar.DAY_OF_YEAR, -6);
                Date resultdates = cal.getTime();
                SimpleDateFormat simpleDateFormatdays = new SimpleDateFormat("EEE", Locale.getDefault());
                df1 = new SimpleDateFormat("dd", Locale.getDefault());
                df3 = new SimpleDateFormat("MMM", Locale.getDefault());
                endDayOfMonth = df3.format(resultdates);
                endDay = df1.format(resultdates);
                // When both days share a month the label shows the month once with the earlier and
                // later day; otherwise each day carries its own month.
                if (startDayOfMonth.equals(endDayOfMonth)) {
                    dates.setText(startDayOfMonth + " " + endDay + "- " +  startDay);

                } else {
                    dates.setText(endDayOfMonth + " " + endDay + "-" + startDayOfMonth + " " +  startDay);

                }
        }

        }
    }

    /**
     * Two chart type.
     * @param typeOfLayout type.
     * @param typeOfLeftRight type.
     */
    public void typeTwoOfChart(String typeOfLayout, String typeOfLeftRight) {
        // Moves the application's stored month date by one month, forward for "left" and backward
        // for "right", then shows typeOfLayout in an info dialog. A date that cannot be parsed
        // leaves the stored date as it was, and the dialog still opens.
        try {
            String date = mAndMedical_App_Global.getMaonthDate();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar cal = Calendar.getInstance();
            cal.setTime(simpleDateFormat.parse(date));

            if (typeOfLeftRight.equalsIgnoreCase("left")) {
                cal.add(Calendar.MONTH, 1);
            }

            if (typeOfLeftRight.equalsIgnoreCase("right")) {
                cal.add(Calendar.MONTH, -1);
            }

            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String New_date = simpleDateFormat1.format(cal.getTime());
            mAndMedical_App_Global.setMaonthDate(New_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        inFo(typeOfLayout);
    }

    /**
     * In Fo.
     *
     * @param tv_title title.
     */
    private void inFo(String tv_title) {
        // A cancelable dialog with an information title and an OK button that cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(tv_title)
                .setCancelable(true);
        builder.setTitle(getString(R.string.dialog_info));
        builder.setIcon(R.drawable.app_icon);
        builder.setCancelable(true);
        builder.setIcon(null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Logs in as the chosen group member and, on status 200, stores and uploads the readings
     * queued by the move button under that member's user id.
     */
    private class callweb_login extends AsyncTask<String, String, String> {

        JSONObject json;
        String response_code;
        String username, statusMessage;
        String password;
        private ProgressDialog progressDialog;
        String move_reading_username;
        String loginusername, loginpassword;
        private DataBase dbobj;

        public callweb_login(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ActivityMonitorPagerActivity.this, getString(R.string.dialog_progress_wait), getString(R.string.login),
                    true);
        }

        @Override
        protected String doInBackground(String... param) {

            // A missing stored time zone falls back to the device's time zone id, which is then
            // saved for later logins; the time zone decides which login URL is used.
            RegistrationInfoBean mRegistrationInfoBean = new RegistrationInfoBean();
            String timezone = ADSharedPreferences.getString("timezone", "");
            if (timezone == null || timezone == "") {
                timezone = TimeZone.getDefault().getID();
                ADSharedPreferences.putString("timezone", timezone);
            }
            mRegistrationInfoBean.setUserTimeZone(timezone);

            String url;
            if (ANDMedicalUtilities.isTimeZoneADR(timezone)) { //russia
                url = AndMedicalConstant.LOGIN_URL_RUSSIA;
            } else {
                url = AndMedicalConstant.LOGIN_URL;
            }

            // Credentials are sent as query parameters, each encoded with Uri.encode so symbols in
            // them do not break the URL.
            String response = mConnectionManager.setUpHttpGet(url + Uri.encode(username) + "&password=" + Uri.encode(password),"");

            try {
                json = new JSONObject(response);
                response_code = json.getString("statusCode");
                statusMessage = json.getString("statusMessage");
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure to parse the response or read its two fields returns the string
                // "null", which onPostExecute treats as failure.
                return "null";
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            progressDialog.dismiss();
            if (results.equals("success")) {
                // Only a status code containing "200" goes on; userId and firstName are then read
                // from the entity object.
                if (response_code != null && response_code.contains("200")) {
                    try {
                        JSONObject entitiesobj = json.getJSONObject("entity");
                        move_reading_userID = entitiesobj.getString("userId");
                        move_reading_username = entitiesobj.getString("firstName");
                    } catch (Exception e) {
                    }

                    // The queued readings are written to the member's database named by first
                    // name, marked unsynced, before the upload starts.
                    dbobj = new DataBase(mContext, move_reading_username);
                    dbobj.weightTrackEntryUnsynced(lstMoveReadingWS);
                    try {
                        // The upload starts from index 0 of the queue.
                        makeJSONPOSTWeight(lstMoveReadingWS, 0);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Uploads one JSON reading array and records whether the server accepted it; position says
     * which queued reading this task carries.
     */
    private class uploadReadingWeightMonitor extends AsyncTask<String, String, String> {
        Lifetrack_infobean _infoBean = null;


        private int _position;

        public uploadReadingWeightMonitor(Lifetrack_infobean mWeighttrackinfo, int position) {
            _infoBean = mWeighttrackinfo;
            _position = position;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... carname) {
            RegistrationInfoBean mRegistrationInfoBean = new RegistrationInfoBean();
            // The time zone falls back to the device default when the bean has none, and it
            // decides which upload URL is used.
            String timezone = mRegistrationInfoBean.getUserTimeZone();
            if (timezone == null) {
                timezone = TimeZone.getDefault().getID();
            }
            mRegistrationInfoBean.setUserTimeZone(timezone);

            String url;
            if (ANDMedicalUtilities.isTimeZoneADR(timezone)) { //russia
                url = AndMedicalConstant.UPLOAD_READING_MONITOR_URL_RUSSIA;
            } else {
                url = AndMedicalConstant.UPLOAD_READING_MONITOR_URL;
            }

            auth_token = ADSharedPreferences.getString("auth_token", "");
            String results = mConnectionManager.uploadReading(url, auth_token, carname[0]);

            return results;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equalsIgnoreCase("")) {
                try {
                    JSONObject json = new JSONObject(result);
                    String statusCode = json.getString("statusCode");
                    // Status 202 marks the reading synced "yes", any other status "no"; in both
                    // cases it is kept in lstInfoSynced.
                    if (statusCode.equalsIgnoreCase("202")) {
                        _infoBean.setIsSynced("yes");
                    } else {
                        _infoBean.setIsSynced("no");
                    }
                    lstInfoSynced.add(_infoBean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Only the task whose position equals the last index of lstUnsync writes the collected
            // results to the database, once as unsynced and once as regular entries.
            if (_position == (lstUnsync.size() - 1)) {
                mDataBase.weightTrackEntryUnsynced(lstInfoSynced);
                mDataBase.weighttrackentry(lstInfoSynced);

            }
        }
    }


    /**
     * Deletes one day of activity on the server and refreshes the history list when done.
     */
    private class Delete_api extends AsyncTask<String, String, String> {

        String response_code, statusMessage;
        Long dataTimeStamp;
        Long endtimeStamp;

        public Delete_api(Long mdataTimeStamp) {
            this.dataTimeStamp = mdataTimeStamp;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ActivityMonitorPagerActivity.this, getString(R.string.dialog_progress_wait), getString(R.string.dialog_deleting),
                    true);
        }

        @Override
        protected String doInBackground(String... arg0) {
            auth_token = ADSharedPreferences.getString("auth_token", "");
            deviceID = "9DEA020D-1795-3B89-D184-DE7CD609FAD0";
            // The end time is one day after the start: 86,400,000 ms is 24 x 60 x 60 x 1000.
            endtimeStamp = dataTimeStamp + 86400000;

            RegistrationInfoBean mRegistrationInfoBean = new RegistrationInfoBean();
            String timezone = mRegistrationInfoBean.getUserTimeZone();
            if (timezone == null) {
                timezone = TimeZone.getDefault().getID();
            }
            mRegistrationInfoBean.setUserTimeZone(timezone);

            String url;
            if (ANDMedicalUtilities.isTimeZoneADR(timezone)) { //russia
                url = AndMedicalConstant.ACTIVITY_DELETE_RUSSIA;
            } else {
                url = AndMedicalConstant.ACTIVITY_DELETE;
            }

             // The start timestamp follows the URL directly and the end is passed as
             // delete_time_end.
             String results = mConnectionManager.setUpHttpDelete(url + ""  + dataTimeStamp + "&delete_time_end=" + endtimeStamp , auth_token);

            try {
                JSONObject json = new JSONObject(results);
                response_code = json.getString("statusCode");
                statusMessage = json.getString("statusMessage");
            } catch (Exception e) {
                e.printStackTrace();
                return "null";
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            progressDialog.dismiss();
            // Runs whether or not the delete succeeded, since the local rows and list entry were
            // already removed by the delete handler.
            mActivityMonitorHistoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds and uploads the reading at index i. The local date and time get ":00" seconds, are
     * parsed in the device time zone and written in GMT, so the Z field always reads "+0000"; the
     * replace turns it into "-0000" before conversion to milliseconds.
     */
    private synchronized void makeJSONPOSTWeight(ArrayList<Lifetrack_infobean> object, int i) throws ParseException {

        /*Calculate time zone*/
        String strdate = object.get(i).getDate() + "T" + object.get(i).getTime() + ":00";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        Date applyDate = simpleDateFormat.parse(strdate);
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        simpleDateFormat1.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date1 = simpleDateFormat1.format(applyDate);

        String[] nameCharacterId = {"weight"};
        JSONArray readingarray = new JSONArray();


        // The reading has one measurement, "weight", carrying the bean's unit and value, plus
        // metadata marking the change as made by the user.
        if (object != null && object.size() > 0) {
            JSONObject readingobject = new JSONObject();
            try {
                readingobject.put("userId", move_reading_userID);
                readingobject.put("readingType", "weight");
                readingobject.put("readingTakenTime", ANDMedicalUtilities.convertDateintoMs(date1.replace("+","-")));
                readingobject.put("deviceId", object.get(i).getDeviceId());
                JSONArray array = new JSONArray();
                for (int k = 0; k < nameCharacterId.length; k++) {
                    JSONObject charOBJ = new JSONObject();
                    charOBJ.put("measurementType", nameCharacterId[k]);
                    if (nameCharacterId[k].equalsIgnoreCase("weight")) {
                        charOBJ.put("units", object.get(i).getWeightUnit());
                        charOBJ.put("value", object.get(i).getWeight());
                    }
                    array.put(charOBJ);
                }
                JSONObject metaObject = new JSONObject();
                metaObject.put("lastChangedBy", "self");

                readingobject.put("measurements", array);
                readingobject.put("metadata", metaObject);
                readingarray.put(readingobject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The serial executor keeps uploads in the order they were started.
        new uploadReadingWeightMonitor(object.get(i), i).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, readingarray.toString());
    }


    @Override
    protected void selectedLatestData() {
        // Shows the newest key's list: the day's totals fill the panel only when the summed steps
        // are above zero, and onChangeGraphView then charts the list and sets the panel to its
        // highest-step entry. No list at all shows the error values.
        HashMap<String, ArrayList<Lifetrack_infobean>> sleepMap = getSelectedDataMap();
        int position = sleepMap.size() - 1;
        ArrayList<Lifetrack_infobean> sleepList =  getMapValueWithIndex( sleepMap, position);
        if( (sleepList != null) ) {
            Lifetrack_infobean sleepLatestIntegrete = calculationIntegret(sleepList);
            if( sleepLatestIntegrete != null && Integer.parseInt(sleepLatestIntegrete.getSteps()) > 0){
                setDisplayValue(sleepLatestIntegrete);
            }
            onChangeGraphView(sleepList, sleepLatestIntegrete);


        } else {
            onRequestDisplayErrorValue();
        }


    }

    /**
     * Returns the map's list for the position-th key after getSortDateKeys orders them, or null
     * when the position is past the end or the map is empty. With three keys, position 2 gives the
     * third; an empty map asked for size() - 1, which is -1, gives null.
     */
    private ArrayList<Lifetrack_infobean> getMapValueWithIndex(HashMap<String, ArrayList<Lifetrack_infobean>> map, int position) {
        ArrayList<String> orderDateList = getSortDateKeys(map);

        ArrayList<Lifetrack_infobean> returnList = null;

        if( ((orderDateList.size() > position)) && (map.isEmpty() == false) ) {
            String targetDateStr = orderDateList.get(position);
            returnList = map.get(targetDateStr);
        }

        return returnList;
    }


    /**
     * Day totals for the panel: steps, distance and calories are summed, sleep takes the value of
     * the last reading after sorting, and heart rate keeps the largest reading.
     */
    private Lifetrack_infobean calculationIntegret(ArrayList<Lifetrack_infobean> otherList) {

        MeasuDataManager.sortDate(otherList, true);
        float stepIntegrity = 0F;
        float distanceIntegrity = 0F;
        float calIntegrity = 0F;
        float sleepIntegrity = 0F;
        float hartrateIntegrity = 0F;

        for (Lifetrack_infobean d : otherList) {


            float indexStep = Float.valueOf(d.getSteps());
            float indexDistance = Float.valueOf(d.getDistance());
            float indexCal = Float.valueOf(d.getCal());
            float indexHataRate = Float.valueOf(d.getHeartRate());
            stepIntegrity += indexStep;
            distanceIntegrity += indexDistance;
            calIntegrity += indexCal;
            // Sleep keeps the latest value, heart rate keeps the maximum
            sleepIntegrity = Float.valueOf(d.getSleep());
            // Heart rates 70, 95 and 80 give 95.
            if(hartrateIntegrity < indexHataRate) {
                hartrateIntegrity = indexHataRate;
            }

        }

        Lifetrack_infobean outBean = new Lifetrack_infobean();
        outBean.setSteps(mIntegerFormat.format(stepIntegrity));
        outBean.setDistance(mDecimalFormat.format(distanceIntegrity));
        outBean.setCal(mIntegerFormat.format(calIntegrity));
        outBean.setSleep(mIntegerFormat.format(sleepIntegrity));
        outBean.setHeartRate(mIntegerFormat.format(hartrateIntegrity));

        if(!otherList.isEmpty()) {
            outBean.setDate(otherList.get(otherList.size() - 1).getDate());
            outBean.setTime(otherList.get(otherList.size() - 1).getTime());
        }

        return outBean;
    }


    /**
     * On tab 202 the pager is rebuilt for its current range before the usual back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (currentTabPosition == 202) {
            reloadGraphAdapter();
        }
        super.onBackPressed();
    }
    /** convert time to ms */
    public long convertDateintoMs(String mDate) {
        // Parses a "yyyy-MM-dd" date in the device time zone to midnight milliseconds; an
        // unparsable date returns 0.
        DateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long millisecond = 0;
        try {
            Date mDate1 = mFormat.parse(mDate);
            millisecond = mDate1.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millisecond;
    }


    /**
     * Writes the per-day totals to a UTF-8 CSV in the cache directory, then offers it through a
     * send intent.
     */
    public class ExportDatabaseCSVTask extends AsyncTask<String, Void, Boolean> {

        private final ProgressDialog csvDialog =  new ProgressDialog(ActivityMonitorPagerActivity.this);

        @Override
        protected void onPreExecute()
        {
            this.csvDialog.setMessage(getString(R.string.dialog_message_export_db));
            this.csvDialog.show();
        }

        @Override
        protected Boolean doInBackground(final String... args)
        {

            String outFilename = ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".AM.csv";

            File outputFile = new File(getCacheDir(), outFilename);

            CSVWriter csvWrite = null;
            try {
                // The first stream opens without append, which empties the file before the three
                // BOM bytes; the CSV writer then opens in append mode so its rows follow them.
                outputFile.createNewFile();
                // Erase file and append utf8 bom
                FileOutputStream outputStreamBOM = new FileOutputStream(outputFile, false);
                outputStreamBOM.write(0xef);
                outputStreamBOM.write(0xbb);
                outputStreamBOM.write(0xbf);
                outputStreamBOM.close();

                // Append utf8 data to stream
                FileOutputStream of = new FileOutputStream(outputFile, true);
                csvWrite = new CSVWriter(new OutputStreamWriter(of));

                // Header row: date, steps, calories and distance with its unit label.
                final String[] arrStrHistory = {  getResources().getString(R.string.thermometer_histly_title_date)
                        , getResources().getString(R.string.activitymonitor_title_steps)
                        , getResources().getString(R.string.activitymonitor_title_calorie)
                        , getResources().getString(R.string.activitymonitor_title_distance) + "(" + getResources().getString(R.string.thermometer_histly_title_unit) + ")"};

                csvWrite.writeNext(arrStrHistory);

                // Sort date list Active
                AndMedical_App_Global app = (AndMedical_App_Global) getApplication();
                MeasuDataManager measuDataManager = app.getMeasuDataManager();
                ArrayList<Lifetrack_infobean> running_main_data = measuDataManager.getAmDataList();
                ArrayList<Lifetrack_infobean> reversedList = getIntegretList(running_main_data);
                // Rows come from the per-day totals, which are unsorted, so they are sorted here
                // with the same call the history adapter uses.
                MeasuDataManager.sortDateActivity(reversedList, false);

                Lifetrack_infobean data;
                for(int i = 0; i < reversedList.size(); i++) { //Active
                    data = reversedList.get(i);

                    String date, stepsActive, calorieActive, distanceActive;

                    // The first row's date includes the time, later rows show only the day, as in
                    // the history list.
                    if(i == 0) {
                        date = ANDMedicalUtilities.FormatCsvDateAdapter(mContext, data.getDate().toString().trim() + "T" + data.getTime().toString().trim());
                    } else {
                        date = ANDMedicalUtilities.FormatGraphDayTitle(mContext, data.getDate().toString().trim());
                    }

                    stepsActive = data.getSteps();
                    calorieActive = data.getCal();

                    DecimalFormat distanceFormat = new DecimalFormat("0.0#");
                    // Distance is converted like the panel and suffixed with the unit, for example
                    // "3.11(mi)".
                    String unitCsv = getCurrentDistanceUnit();
                    double valueDistacetoDb = Double.valueOf(data.getDistance().replaceAll(",","."));
                    if(unitCsv.equalsIgnoreCase("mi")) {
                        Double miles = valueDistacetoDb * 0.621371;
                        distanceActive = distanceFormat.format(miles) + "(" + unitCsv + ")";
                    }
                    else {
                        distanceActive = distanceFormat.format(valueDistacetoDb) + "(" + unitCsv + ")";
                    }

                    final String arrStr[] = {date, stepsActive, calorieActive, distanceActive};

                    csvWrite.writeNext(arrStr);

                }
                csvWrite.close();
                // Setting the writer to null after closing keeps the finally block from closing it
                // a second time.
                csvWrite = null;

                return true;

            } catch (SQLException sqlEx) {
                // Database and I/O errors are logged and reported as false, which shows the
                // failure toast.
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

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // The progress dialog is closed before either result is shown.
            if (this.csvDialog.isShowing()) { this.csvDialog.dismiss();}

            if (success) {
                //AM posing file success
                Toast.makeText(ActivityMonitorPagerActivity.this, getString(R.string.message_export_success), Toast.LENGTH_SHORT).show();
                // The file name matches the one written in doInBackground, and the attachment goes
                // through the same FileProvider authority as the snapshot.
                String outFilename = ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".AM.csv";
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ActivityMonitorPagerActivity.this.getString(R.string.email_CSV_am_dashboard,
                        ANDMedicalUtilities.getFilesUserName(ActivityMonitorPagerActivity.this.getApplicationContext())) + ".csv");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_message_temp_file));
                File outputFile = new File(getCacheDir(), outFilename);

                Uri attachment = FileProvider.getUriForFile(ActivityMonitorPagerActivity.this.getApplicationContext(), "jp.co.midetix.andconnect.fileprovider", outputFile);

                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachment);
                ActivityMonitorPagerActivity.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.chooser_title_sendmail)));

            } else {
                // Failed posing file
                Toast.makeText(ActivityMonitorPagerActivity.this, "Export failed", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * History rows of per-day totals with swipe-revealed delete and move buttons;
     * showDeleteButtonIndex tracks the one row whose buttons are open.
     */
    public class ActivityMonitorHistoryAdapter extends BaseAdapter {

        private static final int DELETE_BUTTON_INDEX_NONE = -1;
        int _position;
        /**
         * -1 means no row shows its buttons.
         */
        private int showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;
        ArrayList<Lifetrack_infobean> mActivityMonitorDataList;

        public ActivityMonitorHistoryAdapter(ArrayList<Lifetrack_infobean> list) {
            // The list is copied before sorting, so the caller's list keeps its order.
            mActivityMonitorDataList = new ArrayList<Lifetrack_infobean>(list);
            MeasuDataManager.sortDateActivity(mActivityMonitorDataList, false);
        }

        @Override
        public int getCount() {
            return mActivityMonitorDataList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Lifetrack_infobean data = mActivityMonitorDataList.get(position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled row views are reused; the fields and listeners are set again each time, so
            // nothing from an earlier position carries over.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_activity_monitor_history, null);
            }

            TextView dateTextView = (TextView) convertView.findViewById(R.id.tv_date);
            TextView stepsTextView = (TextView) convertView.findViewById(R.id.tv_steps);
            TextView calTextView = (TextView) convertView.findViewById(R.id.tv_cal);
            TextView distanceTextView = (TextView) convertView.findViewById(R.id.tv_distance);
            final Button btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
            final Button btn_move_reading = (Button) convertView.findViewById(R.id.btn_move);

            // The top row shows the full date and time, the rest only the day title.
            if (position == 0) {
                dateTextView.setText(ANDMedicalUtilities.FormatDispdateAdapter(mContext,
                        data.getDate().toString().trim() + "T" + data.getTime().toString().trim()));
            } else {
                dateTextView.setText(ANDMedicalUtilities.FormatGraphDayTitle(mContext, data.getDate().toString().trim()));
            }

            LinearLayout historyLayout = (LinearLayout) convertView.findViewById(R.id.ll_History);
            stepsTextView.setText(data.getSteps());
            calTextView.setText(data.getCal());

            DecimalFormat distanceFormat = new DecimalFormat("0.0#");
            String unitDistace = getCurrentDistanceUnit();
            // Commas are replaced before parsing; the unit conversion and suffix match the panel
            // and the CSV.
            double valueDistacetoDb = Double.valueOf(data.getDistance().replaceAll(",","."));
            if(unitDistace != null) {
                if(unitDistace.equalsIgnoreCase("mi")) {
                    Double miles = valueDistacetoDb * 0.621371;
                    distanceTextView.setText(distanceFormat.format(miles) + "(" + unitDistace + ")");
                } else {
                    distanceTextView.setText(distanceFormat.format(valueDistacetoDb) + "(" + unitDistace + ")");
                }
            }

            // The row position is stored in the button tags, which the click handlers read to find
            // the entry.
            btn_delete.setTag(Integer.valueOf(position));
            _position = position;

            // Even rows are light grey, odd rows white.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.color.lightgray);
            } else {
                convertView.setBackgroundResource(R.color.white);
            }

            btn_delete.setTag(Integer.valueOf(position));
            btn_move_reading.setTag(Integer.valueOf(position));

            // Removes the whole day: both local tables for that date, the server copy through
            // Delete_api for that day's span, and the list entry. The data manager is then
            // resynced and the list redrawn.
            btn_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;
                    int index = (Integer) v.getTag();
                    if (mActivityMonitorDataList == null) {
                        return;
                    }
                    if (mActivityMonitorDataList.size() == 0) {
                        return;
                    }
                    if (index < 0) {
                        return;
                    }

                    deviceID = mActivityMonitorDataList.get(index).getDeviceId();
                    dateTimeStamp = mActivityMonitorDataList.get(index).getDateTimeStamp();
                    String date = mActivityMonitorDataList.get(index).getDate();
                    // The delete span starts at local midnight of the row's date.
                    Long deleteTimeStamp = convertDateintoMs(date);

                    mDataBase.deleteLifeTracForDate(date);
                    mDataBase.deleteLifeTracForDateDisplay(date);
                    new Delete_api(deleteTimeStamp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    mActivityMonitorDataList.remove(mActivityMonitorDataList.get(index));
                    mDataBase.close();

                    AndMedical_App_Global app = (AndMedical_App_Global) getApplication();
                    app.getMeasuDataManager().syncMeasudata(0, true);
                    notifyDataSetChanged();
                }
            });

            btn_move_reading.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The handler needs a source weight list; without one it returns at once.
                    if (data_weight_from_db_adapter == null) { // 移動する体重データはない
                        return;
                    }
                    int index = (Integer) v.getTag();
                    String date = data_weight_from_db_adapter.get(index).getDate();
                    String time = data_weight_from_db_adapter.get(index).getTime();
                    String weight = data_weight_from_db_adapter.get(index).getWeight();
                    String weightUnit = data_weight_from_db_adapter.get(index).getWeightUnit();
                    String timeStamp = data_weight_from_db_adapter.get(index).getDateTimeStamp();

                    mLifeTrackInfo.setDate(date);
                    mLifeTrackInfo.setTime(time);
                    mLifeTrackInfo.setWeight(weight);
                    mLifeTrackInfo.setWeightUnit(weightUnit);
                    mLifeTrackInfo.setDateTimeStamp(timeStamp);
                    mLifeTrackInfo.setDeviceId("9DEA020D-1795-3B89-D184-DE7CD609FAD0");
                    mLifeTrackInfo.setIsSynced("no");
                    // The reading is queued with the unsynced mark, and the picker dialog then
                    // lets the user choose who receives it.
                    lstMoveReadingWS.add(mLifeTrackInfo);

                    mDialog.show();

                    int keyidLifeTrack = mActivityMonitorDataList.get(index).getKeyidLifeTrack();
                    mDataBase.deleteweightscaleRow(keyidLifeTrack);
                    deviceID = mActivityMonitorDataList.get(index).getDeviceId();
                    dateTimeStamp = mActivityMonitorDataList.get(index).getDateTimeStamp();
                    mActivityMonitorDataList.remove(data_weight_from_db_adapter.get(index));
                    mDataBase.close();
                    notifyDataSetChanged();
                }
            });

            convertView.setTag(Integer.valueOf(position));

            // Swipes open and close the row's buttons and a tap on another row closes an open one;
            // vertical swipes do nothing.
            historyLayout.setOnTouchListener(new OnSwipeTouchListener(mContext) {

                @Override
                public void onSwipeRight() {
                    // A right swipe closes the buttons only on the row that has them open.
                    if (showDeleteButtonIndex == position && btn_delete.getVisibility() != View.GONE) {
                        btn_delete.setVisibility(View.GONE);
                        btn_move_reading.setVisibility(View.GONE);
                        showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;
                    }
                }

                @Override
                public void onSwipeLeft() {
                    // When another row already has its buttons open, the index moves here and the
                    // list redraws, which closes the old row and shows only the delete button
                    // here. Otherwise both buttons show directly, the move button only when there
                    // are other group members.
                    if (showDeleteButtonIndex != DELETE_BUTTON_INDEX_NONE) {
                        showDeleteButtonIndex = position;
                        notifyDataSetChanged();
                    } else {
                        showDeleteButtonIndex = position;
                        btn_delete.setVisibility(View.VISIBLE);
                        if (mUserList.size() > 0) {
                            btn_move_reading.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onTap() {
                    // A tap on a different row than the open one redraws the list, which hides the
                    // open buttons, and clears the index.
                    if (showDeleteButtonIndex != DELETE_BUTTON_INDEX_NONE && showDeleteButtonIndex != position) {
                        notifyDataSetChanged();
                        showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;
                    }
                }

                @Override
                public void onSwipeBottom() {
                }

                @Override
                public void onSwipeTop() {
                }
            });

            // Buttons start hidden on every redraw; only the row at showDeleteButtonIndex shows
            // its delete button again.
            btn_delete.setVisibility(View.GONE);
            btn_move_reading.setVisibility(View.GONE);
            if (showDeleteButtonIndex != DELETE_BUTTON_INDEX_NONE && showDeleteButtonIndex == position) {
                btn_delete.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Rows are not exposed as items; the handlers read mActivityMonitorDataList by the
            // position stored in the button tags.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }
    }
}
