/*
 * Shows a user's thermometer readings on one screen, either as a horizontally paged chart or as a
 * swipeable history list, and shares them as a PNG screenshot or a CSV file through a send
 * chooser. Readings come from the application-wide measurement manager, and the base activity
 * groups them into getSelectedDataMap. Each pager page is one chart fragment for one date key, in
 * getSortDateKeys order, and the pager opens on the last key. The base class drives the screen
 * through the onChange... and onRequest... hooks and shares the chartType and currentTabPosition
 * fields with it. A page change fetches that page's list with getMapValueWithIndex and pushes it
 * into the current fragment through onChangeGraphView, while the spinner and the back key rebuild
 * the whole pager for the daily, weekly or monthly range. The history list deletes rows from the
 * local database, and a separate path logs into another account of the user's group and uploads
 * readings for it through chained AsyncTasks.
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
import android.graphics.Color;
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
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.midetix.andconnect.base.ADMeasureFragmentActivity;
import jp.co.midetix.andconnect.base.ADMeasureGraphFragment;
import jp.co.midetix.andconnect.base.ADThermometerChartFragment;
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
import jp.co.midetix.andconnect.utilities.ThermometerUtilites;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills in the hooks of ADMeasureFragmentActivity. Two inherited fields decide most branches here:
 * chartType, whose values 101, 102 and 103 are paired below with the daily, weekly and monthly
 * charts, and currentTabPosition, which is 201 while the chart is shown and 202 for the list.
 */
public class ThermometerPagerActivity extends ADMeasureFragmentActivity {

    private TextView dates;
    private String startDayOfMonth;
    private String startDay;
    private String endDayOfMonth;
    private String endDay;
    private SimpleDateFormat df1;
    private SimpleDateFormat df3;
    private AndMedical_App_Global mAndMedical_App_Global;

    private ImageView mLogoImageView;
    private ListView mActivityMonitorHistoryListView;

    /**
     * Appended to the account's user name, or to the guest string when no account row matches, to
     * name the CSV export. doInBackground and onPostExecute of ExportDatabaseCSVTask each rebuild
     * that name, so both must use this constant for the chooser to attach the file that was just
     * written.
     */
    private static final String FILE_NAME_SUFFIX = ".TH.csv"; // ファイル名の最後の部分(xxxxxx.TH.csv)

    // ヒストリーリスト
    private LinearLayout mThermometerHistoryLayout;
    /**
     * Recreated on every onRequestRefreshListView call, so it wraps the list as it was at the
     * latest refresh; Delete_api's onPostExecute notifies whichever instance is current when it
     * finishes.
     */
    private ThermometerHistoryAdapter mThermometerHistoryAdapter;

    // Core画像、ListViewを載せるRelativeLayout
    private RelativeLayout mBaseLayout;

    // Context
    private Context mContext;

    // グラフ関連
    private ViewPager mGraphViewPager;
    private ViewGroup mLeftArrowButton;
    private ViewGroup mRightArrowButton;
    private TextView mGraphTypeTextView;
    private Spinner mSpinner;
    private RelativeLayout rl_graph;
    /**
     * Readings queued for moving to another group account; after a successful login callweb_login
     * stores the whole list in that account's database and uploads its first entry.
     */
    private ArrayList<Lifetrack_infobean> lstMoveReadingWS;

    private ArrayList<Lifetrack_infobean> lstUnsync = new ArrayList<>();
    /**
     * Filled by uploadReadingWeightMonitor.onPostExecute with each uploaded bean once its isSynced
     * flag has been set from the server reply, then written to the database in one call.
     */
    private ArrayList<Lifetrack_infobean> lstInfoSynced = new ArrayList<Lifetrack_infobean>();
    private String auth_token;
    private ProgressDialog progressDialog;
    private String GroupName;
    private String login_email;
    private DataBase dbhandlerobj;
    /**
     * Accounts of the logged-in user's group, read from Allaccount.db, with the logged-in email
     * removed. Its order must match mUserList, because the picker's click position indexes this
     * list.
     */
    private ArrayList<GroupInfoBean> Lstgroupdata;
    private ArrayAdapter<String> adap_list_users;
    private String UserName;
    private ArrayList<String> mUserList = new ArrayList<String>();
    /**
     * Server user id of the account picked in the move dialog; set in callweb_login.onPostExecute
     * and sent by makeJSONPOSTWeight as the upload's userId.
     */
    private String move_reading_userID;
    private Dialog mDialog;
    private ArrayList<Lifetrack_infobean> data_weight_from_db_adapter;
    /**
     * Identify the history row last acted on; dateTimeStamp is also the key that Delete_api
     * appends to the temperature delete URL.
     */
    private String deviceID;
    private String dateTimeStamp;

    /**
     * Per-user database opened in onCreate under the login user name; the history delete handler
     * closes it after each delete.
     */
    private DataBase mDataBase;
    private ConnectionManager mConnectionManager;
    private Lifetrack_infobean mLifeTrackInfo;
    private Calendar mCalendar;

    /**
     * Pager index seen before the latest page change. It holds Integer.MIN_VALUE until setUpView
     * stores the first real index, and onPageSelected compares against it to tell forward moves
     * from backward ones.
     */
    private int mPagerPrePosition = Integer.MIN_VALUE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_thermometer);

        // Asks for both storage permissions together, under request code 1, when either one is
        // missing; the share actions write their PNG and CSV files under
        // AndMedicalConstant.SHARES_FILE_DIR.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        // ブロードキャストレシーバー登録
        IntentFilter filter = new IntentFilter("com.andmedical.action_tm_data_update");
        // Registered through the base class and released by unregistMeasureDataRefreshReceive in
        // onDestroy, so the two calls must stay paired.
        registMeasureDataRefreshReceiver(filter);

        // 体温計のタイトル
        TextView titleView = (TextView) findViewById(R.id.name_);
        String lastname = ADSharedPreferences.getString("login_lastname", "");
        if (lastname != null) {
            titleView.setText(lastname + " " + getResources().getString(R.string.thermometer_title));
        } else {
            titleView.setText(R.string.thermometer_title);
        }

        mLogoImageView = (ImageView) findViewById(R.id.logo);

        mGraphTypeTextView = (TextView) findViewById(R.id.tv_graph_type);

        mAndMedical_App_Global = (AndMedical_App_Global) getApplicationContext();
        mActivityMonitorHistoryListView = (ListView) findViewById(R.id.listview_activity_monitor_history);
        mContext = this;

        rl_graph = (RelativeLayout) findViewById(R.id.rl_graph);

        // ヒストリー設定
        mThermometerHistoryLayout = (LinearLayout) findViewById(R.id.ll_thermometer_history);
        // Tapping the history area switches the base class to tab 202, the list tab.
        mThermometerHistoryLayout.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            @Override
            public void onTap() {
                selectTab(202);
            }
        });

        // 日付の上にあるLinearLayoutにスワイプ機能を付加
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.display_datetime_area);
        // Swipes over the date area page the chart one step per gesture; see
        // mOnSwipeTouchListener.
        linearLayout.setOnTouchListener(mOnSwipeTouchListener);

        // Core画像、ListViewを配置するRelativeLayoutのViewを取得
        mBaseLayout = (RelativeLayout) findViewById(R.id.main_rl);

        // DB作成
        mConnectionManager = new ConnectionManager();
        // Database named after the login user name; history deletes and the move-reading flow
        // write to it.
        mDataBase = new DataBase(getApplicationContext(),
                ADSharedPreferences.getString("login_username", ""));

        lstMoveReadingWS = new ArrayList<Lifetrack_infobean>();
        mLifeTrackInfo = new Lifetrack_infobean();
        // setUpView must run before selectedLatestData, because it installs the pager adapter that
        // onChangeGraphView needs, and it uses mLogoImageView, so the findViewById calls above
        // must come first. selectedLatestData then fills the last page with the newest key's
        // readings.
        setUpView();
        selectedLatestData();

        // for move reading
        Lstgroupdata = new ArrayList<GroupInfoBean>();
        GroupName = ADSharedPreferences.getString("groupName", "");
        login_email = ADSharedPreferences.getString("login_email", "");
        auth_token = ADSharedPreferences.getString("auth_token", "");
        // A second database holding all saved accounts; getUserbyGroup returns the accounts that
        // share the stored group name, and the move dialog logs in with their credentials.
        dbhandlerobj = new DataBase(this, "Allaccount.db");
        Lstgroupdata = dbhandlerobj.getUserbyGroup(GroupName);
        if (Lstgroupdata.size() != 0) {
            /* We are doing this so as to remove IF AND ONLY IF same accound is logged in */
            for (int i = 0; i < Lstgroupdata.size(); i++) {
                // Emails are compared ignoring case, so the logged-in account is dropped whatever
                // its letter case.
                if (Lstgroupdata.get(i).getEmail().equalsIgnoreCase(login_email)) {
                    Lstgroupdata.remove(i);
                }
            }
        }

        // Built after the filtering, so mUserList holds one name per remaining account in the same
        // order. The dialog's click position relies on this, and an empty list keeps the move
        // button hidden in the history rows.
        for (GroupInfoBean groupInfoBean : Lstgroupdata) {
            UserName = groupInfoBean.getUsername();
            mUserList.add(UserName);
        }

        // Picker dialog of other group accounts, with no title and a transparent background.
        // Touches outside it do not cancel it, and it is dismissed once an account is picked.
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.list_users_history);
        ListView lv_list_user = (ListView) mDialog.findViewById(R.id.list_users_history);

        adap_list_users = new ArrayAdapter<String>(this, R.layout.cutom_list_historymange, R.id.tvCustomList,
                mUserList);
        lv_list_user.setAdapter(adap_list_users);

        // Listview Item Click Listener
        lv_list_user.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

                // position indexes Lstgroupdata directly, which is correct because mUserList was
                // built from it in the same order.
                String email = Lstgroupdata.get(position).getEmail();
                String passwordTem = Lstgroupdata.get(position).getPassword();
                Log.v("List_Username", email);
                // Logs in as the picked account on a background thread. execute runs onPreExecute
                // first, so callweb_login's own progress dialog is already up when this picker
                // closes.
                new callweb_login(email, passwordTem).execute("");
                mDialog.dismiss();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        refreshArrows();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ブロードキャストレシーバー解除
        unregistMeasureDataRefreshReceive();
    }

    @Override
    protected void onChangeLeftArrowVisible(int visibility) {
        // The base class reports arrow visibility through this hook. The null check turns a call
        // made before setUpView assigns the arrow layouts into a no-op, and the three hooks below
        // follow the same pattern.
        if (mLeftArrowButton != null) {
            mLeftArrowButton.setVisibility(visibility);
        }
    }

    @Override
    protected void onChangeRightArrowVisible(int visibility) {
        if (mRightArrowButton != null) {
            mRightArrowButton.setVisibility(visibility);
        }
    }

    @Override
    protected void onChangeGraphViewVisible(int visibility) {
        if (rl_graph != null) {
            rl_graph.setVisibility(visibility);
        }
    }

    @Override
    protected void onChangeListViewVisible(int visibility) {
        if (mThermometerHistoryLayout != null) {
            mThermometerHistoryLayout.setVisibility(visibility);
        }
    }

    @Override
    protected void onChangeGraphType(int graphType) {
        // Sets the x-axis caption: 101 hours, 102 weeks, 103 days; any other value leaves the
        // caption unchanged. btnAction then lights the matching page dot, reading the inherited
        // chartType field.
        if (graphType == 101) {
            mGraphTypeTextView.setText(getResources().getString(R.string.graph_x_value_hours));
        }
        if (graphType == 102) {
            mGraphTypeTextView.setText(getResources().getString(R.string.graph_x_value_weeks));
        } else if (graphType == 103) {
            mGraphTypeTextView.setText(getResources().getString(R.string.graph_x_value_days));
        }

        btnAction(chartType);
    }

    @Override
    protected void onRequestDisplayErrorValue() {
        // エラーの時はtvをクリアする
        setGraphTitleDate("", ""); // グラフタイトルと日付
        setValue(null); // 測定値
    }

    @Override
    protected void onRequestRefreshListView() {
        // The new adapter copies and sorts the manager's current list, so later changes to the
        // manager list appear only on the next refresh.
        mThermometerHistoryAdapter = new ThermometerHistoryAdapter(getMeasureDataList());
        mActivityMonitorHistoryListView.setAdapter(mThermometerHistoryAdapter);
    }

    @Override
    protected void onChangeGraphView(ArrayList<Lifetrack_infobean> value, Lifetrack_infobean preTemp) {
        Log.d("ThermometerPagerActivity", "onChangeGraphView");
        // グラフデータリスト作成後呼び出し
        ThermometerPagerAdapter adapter = getGraphAdapter();
        // Pushes one page's readings into the fragment the adapter returns for the pager's current
        // index. preTemp is passed through untouched, and page changes pass null for it. Without
        // an adapter or fragment the data is dropped, but the arrows are still refreshed.
        if (adapter != null) {
            ADThermometerChartFragment fragment = (ADThermometerChartFragment) adapter
                    .getItem(mGraphViewPager.getCurrentItem());
            if (fragment != null) {
                fragment.changeGraphDatas(value, preTemp);
            }
        }
        refreshArrows();
    }

    @Override
    protected void onRequestRefreshGraphView() {
        // グラフ更新
        ThermometerPagerAdapter adapter = getGraphAdapter();
        // Redraws the current page's chart without new data, then refreshes the arrows.
        if (adapter != null) {
            ADThermometerChartFragment fragment = (ADThermometerChartFragment) adapter
                    .getItem(mGraphViewPager.getCurrentItem());
            if (fragment != null) {
                fragment.refreshChart();
            }
        }
        refreshArrows();
    }

    @Override
    protected ArrayList<Lifetrack_infobean> getMeasureDataList() {
        // This one list feeds the history adapter, the share button's emptiness check and the CSV
        // export.
        return ((AndMedical_App_Global) getApplication()).getMeasuDataManager().getTmDataList();
    }


    private ThermometerPagerAdapter getGraphAdapter() {
        // Returns null until setUpView installs an adapter.
        if (mGraphViewPager != null && mGraphViewPager.getAdapter() != null)
            return (ThermometerPagerAdapter) mGraphViewPager.getAdapter();
        return null;
    }


    /**
     * グラフスクロール時のリスナー
     */
    private final ADMeasureGraphFragment.OnChangeValueListener onChangeValueListener = new ADMeasureGraphFragment.OnChangeValueListener() {
        // Chart fragments call this while the user scrolls within a chart, so the value and date
        // above it follow the touched point. onPageScrollStateChanged detaches it while a page is
        // being dragged.
        @Override
        public void onChangeValue(Lifetrack_infobean value) {
            // グラフのスクロール中に呼び出し
            setDisplayValue(value);
        }
    };

    // 測定値表示
    @Override
    protected void setDisplayValue(Lifetrack_infobean value) {
        // A null bean or an empty date clears the title, date and value instead of showing partial
        // data.
        if (value == null) {
            // 値渡しエラー時はnull
            onRequestDisplayErrorValue();
            return;
        }

        String date = value.getDate();
        String time = value.getTime();

        if (date == null || date.isEmpty()) {
            // 日付がnull / 空 の場合は不明
            onRequestDisplayErrorValue();
        } else {
            // 取得できた場合は日付時刻設定
            setGraphTitleDate(date, time); // グラフタイトルと日付
            setValue(value); // 測定値
        }
    }

    /**
     * Shows the error string when there is no bean or checkErrData rejects it. Otherwise the
     * stored reading is converted with convertValueFromDegreeUnit and formatted with the
     * DecimalFormat chosen for the bean's thermometer. The unit label below comes from the current
     * setting, so it updates even when the value shows the error text.
     */
    private void setValue(Lifetrack_infobean value) {
        TextView valueTextView = ((TextView) findViewById(R.id.tv_thermometer_value));
        TextView unitTextView = ((TextView) findViewById(R.id.tv_thermometer_unit));
        // 値がない・エラー値の場合
        if (value == null || !ThermometerUtilites.checkErrData(value)) {
            // 値だけ
            valueTextView.setText(this.getResources().getString(R.string.value_error));
        } else {
            DecimalFormat decimalFormat = ThermometerUtilites.getDegreeUnitFromThermometerName(value);
            float temp = ThermometerUtilites.convertValueFromDegreeUnit(value);
            Log.d("SN", "setValue " + temp);
            valueTextView.setText(decimalFormat.format(temp));
        }

        // 単位は常に変える
        unitTextView.setText(ThermometerUtilites.getCurrentUnit(this));
    }

    /**
     * グラフタイトルと日付
     *
     * @param date
     * @param time
     */
    private void setGraphTitleDate(String date, String time) {
        // Picks the title formatter by chartType: 101 day, 102 week, 103 month. For any other
        // type, or a null result, the title is blank; the date line comes from
        // generateGraphSubTitle.
        TextView graphTitle = (TextView) findViewById(R.id.tv_graph_title);
        TextView graphDate = (TextView) findViewById(R.id.tv_data_date_title);
        String tmpGraphSubTitle;

        if (date == null || date.isEmpty()) {
            graphTitle.setText("");
            graphDate.setText("");
        } else {
            String tmpGraphTitle = null;

            // グラフのタイトル
            if (chartType == 101) {
                tmpGraphTitle = ANDMedicalUtilities.FormatGraphDayTitle(mContext, date);
            } else if (chartType == 102) {
                tmpGraphTitle = ANDMedicalUtilities.FormatGraphWeekTitle(mContext, date);
            } else if (chartType == 103) {
                tmpGraphTitle = ANDMedicalUtilities.FormatGraphMonthTitle(date);
            }

            if (tmpGraphTitle != null) {
                graphTitle.setText(tmpGraphTitle);
            } else {
                graphTitle.setText("");
            }

            tmpGraphSubTitle = generateGraphSubTitle(date, time);
            graphDate.setText(tmpGraphSubTitle);
        }
    }

    private String generateGraphSubTitle(String dateStr, String timeStr) {
        // Joins the 'yyyy-MM-dd' date and 'HH:mm' time with 'T' to match the parse pattern below.
        // If parsing fails, tmpDate stays null and is still passed to ADDateParser.
        String titleText = dateStr + "T" + timeStr;
        String tmpTitle = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
        Date tmpDate = null;

        try {
            tmpDate = sdf.parse(titleText);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // Types 101 and 102 add the time after the medium date, 103 shows only the date, and any
        // other chartType returns the empty string.
        if (chartType == 101) {
            // 一日は時刻も表示
            tmpTitle = ADDateParser.parseMediumDate(mContext, tmpDate) + " "
                    + ADDateParser.parseTime(mContext, tmpDate);
        } else if (chartType == 102) {
            // 一週間は時刻も表示
            tmpTitle = ADDateParser.parseMediumDate(mContext, tmpDate) + " "
                    + ADDateParser.parseTime(mContext, tmpDate);
        } else if (chartType == 103) {
            // 一月は日付だけ表示
            tmpTitle = ADDateParser.parseMediumDate(mContext, tmpDate);
        }
        return tmpTitle;
    }


    /**
     * Writes the bitmap as PNG to SHARES_FILE_DIR, named after the account user name (or the guest
     * string) plus '.TH.png', then opens the mail chooser. PNG is lossless, so Bitmap.compress
     * ignores the quality value. On an I/O error the exception is logged and no chooser opens.
     */
    public void saveBitmap(Bitmap bitmap) {
        String username = ADSharedPreferences.getString("login_username", "");
        DataBase db = new DataBase(getApplicationContext(), username);
        String mail = ADSharedPreferences.getString("login_email", "");
        String compareText = "";
        if (db.getUserDetailAccount(mail) == null) {
            compareText = getString(R.string.text_guest);
        } else {
            compareText = db.getUserDetailAccount(mail).getUserName();
        }
        String fileName = compareText + ".TH.png";
        String filePath = AndMedicalConstant.SHARES_FILE_DIR + fileName;
        File imageFile = new File(filePath);
        // Creates the share directory when needed so that the output stream can open the file.
        imageFile.getParentFile().mkdirs();
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            // スクリーンショット保存後にメール送信画面に移行させる
            sendMail(filePath);

        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
    }

    /**
     * filePath is not read here. The attachment name is derived again from the login email in the
     * same way as in saveBitmap, so the two derivations must stay in step for the chooser to
     * attach the file just written.
     */
    public void sendMail(String filePath) {
        String username = ADSharedPreferences.getString("login_username", "");
        DataBase db = new DataBase(getApplicationContext(), username);
        String mail = ADSharedPreferences.getString("login_email", "");
        String compareText = "";
        if (db.getUserDetailAccount(mail) == null) {
            compareText = getString(R.string.text_guest);
        } else {
            compareText = db.getUserDetailAccount(mail).getUserName();
        }
        Intent intent_a = new Intent(Intent.ACTION_SEND);
        // The recipient list holds one empty string, so no address is prefilled.
        String[] to = {""};
        intent_a.putExtra(Intent.EXTRA_EMAIL, to);
        intent_a.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_screenshot_tm_dashboard, compareText));
        intent_a.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_message_temp_file));
        intent_a.setType("image/png");

        String mail_a = ADSharedPreferences.getString("login_email", "");
        String compareText_a = "";
        if (db.getUserDetailAccount(mail_a) == null) {
            compareText_a = getString(R.string.text_guest);
        } else {
            compareText_a = db.getUserDetailAccount(mail_a).getUserName();
        }
        String fileName = compareText_a + ".TH.png";

        // FileProvider.getUriForFile accepts only files under a path configured for this authority
        // and throws IllegalArgumentException otherwise.
        intent_a.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "jp.co.midetix.andconnect.fileprovider", new File(AndMedicalConstant.SHARES_FILE_DIR + fileName)));
        startActivity(Intent.createChooser(intent_a, getString(R.string.chooser_title_sendmail)));
    }

    /**
     * Builds the first pager with one weekly fragment per key of getSelectedDataMap and opens it
     * on the last page. This matches spinner position 0 and the first page dot, which initButton
     * lights.
     */
    private void setUpView() {
        ArrayList<ADThermometerChartFragment> pageList = createFragmentListWeekly();

        // ViewPagerを取得してAdapterをセットする
        mGraphViewPager = (ViewPager) findViewById(R.id.viewPager);
        mGraphViewPager.setOnPageChangeListener(mOnPageChangeDataListener);
        mGraphViewPager.setAdapter(new ThermometerPagerAdapter(this, getSupportFragmentManager(), pageList));
        mGraphViewPager.setCurrentItem(pageList.size() - 1);

        // Recorded after setCurrentItem, so the first real page change compares against an actual
        // index instead of Integer.MIN_VALUE.
        mPagerPrePosition = mGraphViewPager.getCurrentItem();

        // ボタン作成&セット
        initButton();
        // 共有ボタン設定
        mLogoImageView.setVisibility(View.VISIBLE);
        mLogoImageView.setBackgroundResource(R.drawable.share_xxhdpi);
        mLogoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 測定データが存在しないときは何もしない
                AndMedical_App_Global app = (AndMedical_App_Global) getApplication();
                // With no readings the share icon does nothing. Tab 201 shares a screenshot of the
                // chart, and any other tab exports the list as CSV.
                ArrayList<Lifetrack_infobean> list = app.getMeasuDataManager().getTmDataList();
                if (list == null || list.size() <= 0) {
                    return;
                }
                // グラフ表示中はスクリーンショット、それ以外はCSV出力
                if (currentTabPosition == 201) {
                    ThermometerPagerAdapter adapter = getGraphAdapter();
                    if (adapter == null)
                        return;
                    ADThermometerChartFragment fragment = (ADThermometerChartFragment) adapter.getItem(mGraphViewPager
                            .getCurrentItem());
                    if (fragment != null) {
                        // takeSnapshot hands back a bitmap of the chart. That bitmap is shown in a
                        // plain ImageView while the pager is hidden, and the root view's drawing
                        // cache is then taken with the ImageView standing in for the chart.
                        // Afterwards the pager is shown again and the ImageView hidden.
                        fragment.takeSnapshot(new ShinobiChart.OnSnapshotDoneListener() {
                            @Override
                            public void onSnapshotDone(Bitmap bitmap) {
                                // グラフを非表示にしてダミーのImageViewにスナップショットを表示
                                mGraphViewPager.setVisibility(View.GONE);
                                final ImageView snapshotImageView = (ImageView) findViewById(R.id.snapshot_imageview);
                                snapshotImageView.setVisibility(View.VISIBLE);
                                snapshotImageView.setImageBitmap(bitmap);

                                // ここでスクリーンショット
                                new Handler(getMainLooper()).post(new Runnable() {

                                    // Posted to the main looper, this runs after the current
                                    // message, so the visibility changes made above can be laid
                                    // out and drawn before the capture.
                                    @Override
                                    public void run() {
                                        // スクショ保存してメール画面移動
                                        View v1 = mBaseLayout.getRootView();
                                        v1.setDrawingCacheEnabled(true);
                                        // createBitmap copies the cache before
                                        // setDrawingCacheEnabled(false) below releases it.
                                        Bitmap bmp = Bitmap.createBitmap(v1.getDrawingCache());

                                        // スクリーンショット保存
                                        saveBitmap(bmp);
                                        v1.setDrawingCacheEnabled(false);

                                        // スクリーンショットが終ったら元に戻す
                                        mGraphViewPager.setVisibility(View.VISIBLE);
                                        final ImageView snapshotImageView = (ImageView) findViewById(R.id.snapshot_imageview);
                                        snapshotImageView.setVisibility(View.GONE);
                                    }
                                });

                            }
                        });
                    }
                } else {
                    new ExportDatabaseCSVTask().execute();
                }
            }
        });

        // スピナー
        mSpinner = (Spinner) findViewById(R.id.date_range_change_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                R.layout.and_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.and_spinner_list_item);
        spinnerAdapter.addAll(Arrays.asList(getResources().getStringArray(R.array.date_range_change_title_array)));
        mSpinner.setAdapter(spinnerAdapter);
        mSpinner.setSelection(0, false);
        mSpinner.setOnItemSelectedListener(mSpinnerSelectItemListener);

        // 矢印
        mLeftArrowButton = (ViewGroup) findViewById(R.id.left_arrow_layout);
        mRightArrowButton = (ViewGroup) findViewById(R.id.right_arrow_layout);

        // リスナーセット
        mLeftArrowButton.setOnClickListener(mOnLeftMovePageListener);
        mRightArrowButton.setOnClickListener(mOnRightMovePageListener);
    }

    // 一日
    private ArrayList<ADThermometerChartFragment> createFragmentListDaily() {
        // Creates one daily fragment per key of getSelectedDataMap, so page i shows key i in
        // getSortDateKeys order, and each fragment gets the shared value listener. The weekly and
        // monthly builders below differ only in the fragment class.
        ArrayList<ADThermometerChartFragment> fragmentList = new ArrayList<>(
                0);
        for (int i = 0; i < this.getSelectedDataMap().size(); i++) {
            final ADThermometerChartFragment fragment = ThermometerShinobiChartDaily
                    .newInstance();
            fragment.setOnChangeValueListener(onChangeValueListener);
            fragmentList.add(fragment);
        }
        return fragmentList;
    }

    // 一週間
    private ArrayList<ADThermometerChartFragment> createFragmentListWeekly() {
        ArrayList<ADThermometerChartFragment> fragmentList = new ArrayList<>(
                0);
        for (int i = 0; i < this.getSelectedDataMap().size(); i++) {
            final ADThermometerChartFragment fragment = ThermometerShinobiChartWeekly
                    .newInstance();
            fragment.setOnChangeValueListener(onChangeValueListener);
            fragmentList.add(fragment);
        }
        return fragmentList;
    }

    // 一月
    private ArrayList<ADThermometerChartFragment> createFragmentListMonthly() {
        ArrayList<ADThermometerChartFragment> fragmentList = new ArrayList<>(
                0);
        for (int i = 0; i < this.getSelectedDataMap().size(); i++) {
            final ADThermometerChartFragment fragment = ThermometerShinobiChartMonthly
                    .newInstance();
            fragment.setOnChangeValueListener(onChangeValueListener);
            fragmentList.add(fragment);
        }
        return fragmentList;
    }

    /**
     * Null when there is no adapter or the adapter gives no fragment for the current index.
     */
    private ADThermometerChartFragment getCurrentFragment() {
        ThermometerPagerAdapter adapter = getGraphAdapter();
        if (adapter != null) {
            ADThermometerChartFragment fragment = (ADThermometerChartFragment) adapter
                    .getItem(mGraphViewPager.getCurrentItem());
            if (fragment != null) return fragment;
        }
        return null;
    }

    /**
     * グラフスクロール時のリスナー
     */
    private ViewPager.OnPageChangeListener mOnPageChangeDataListener = new ViewPager.OnPageChangeListener() {
        // Viewがスクロールし始めた場合・特に変わらず
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // ページが変化した場合
        @Override
        public void onPageSelected(int position) {
            // Until setUpView installs an adapter, page changes do nothing here.
            if (getGraphAdapter() == null) return;
            // A higher index than before counts as forward and calls setNextDisplayKey(false); an
            // equal or lower one counts as backward. Example: moving from page 4 to page 3 makes 4
            // < 3 false, so setNextDisplayKey(true) is called.
            if (mPagerPrePosition < position) {
                // 進む
                setNextDisplayKey(false);
            } else {
                // 戻る
                setNextDisplayKey(true);
            }

            ADThermometerChartFragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                // Reattached here because onPageScrollStateChanged removed the listener from the
                // fragment when the drag began.
                currentFragment.setOnChangeValueListener(onChangeValueListener);
            }

            // 選択したindexのDataListを取得
            ArrayList<Lifetrack_infobean> value = getMapValueWithIndex(
                    getSelectedDataMap(), position);
            // グラフを更新
            onChangeGraphView(value, null);

            // Updated last, so the direction test above compares against the page shown before
            // this change.
            mPagerPrePosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // While a page is dragged the chart fragment has no listener, so its scroll callbacks
            // cannot rewrite the displayed value mid-swipe; the settling state puts the listener
            // back.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                ADThermometerChartFragment currentFragment = getCurrentFragment();
                if (currentFragment != null) {
                    currentFragment.setOnChangeValueListener(null);
                }
            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                ADThermometerChartFragment currentFragment = getCurrentFragment();
                if (currentFragment != null) {
                    currentFragment.setOnChangeValueListener(onChangeValueListener);
                }
            }
        }
    };

    // ================================================
    // スピナー

    private boolean isSpinnerCancel = false;

    private AdapterView.OnItemSelectedListener mSpinnerSelectItemListener = new AdapterView.OnItemSelectedListener() {

        // Last position whose selection was acted on; used to put the spinner back after the list
        // entry is chosen.
        private int preSelectPosition = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            // When isSpinnerCancel is true, this call is consumed and the flag cleared, so a
            // selection made by code can skip the rebuild below.
            if (isSpinnerCancel) {
                isSpinnerCancel = false;
                return;
            }

            // 一覧選択時は一覧タブに切り替えてスピナーを戻す
            if (position >= 3) {
                // Entries from index 3 upward open the list tab instead of a chart range. Example:
                // with weekly shown, picking 3 selects tab 202 and sets the spinner back to 0.
                // That selection calls this method again with 0, and since the adapter's tag is
                // already the weekly tag, no branch below runs.
                selectTab(202);
                changeSpinnerItem(preSelectPosition, true);
                return;
            }

            preSelectPosition = position;// 処理が行われたときのみ記録する

            ThermometerPagerAdapter adapter = getGraphAdapter();
            if (adapter == null)
                return;

            // The tag names the fragment class of the pager now shown, so the branches below
            // rebuild only when the chosen range differs from it.
            String tag = adapter.getFragmentTag();
            if (tag == null)
                return;
            int graphStyle = adapter.getGraphStyle();

            // Position 1 is daily, 0 weekly and 2 monthly. Each branch carries the old graph style
            // over, installs a new adapter, jumps to the last page, resets the display key with
            // initDisplayKey and pushes the last key's readings into the chart.
            if (!tag.equalsIgnoreCase(ThermometerShinobiChartDaily.FRAGMENT_TAG) && position == 1) {
                // 一日
                changeGraphType(101);

                // チャートの種類が変わったのでFragmentListを変える
                ArrayList<ADThermometerChartFragment> fragmentList = createFragmentListDaily();

                // 切り替え前のグラフスタイルで動作
                for (int i = 0; i < fragmentList.size(); i++) {
                    fragmentList.get(i).changeGraphStyle(graphStyle);
                }

                // ページャーをセットし直す
                ThermometerPagerAdapter pagerAdapter = new ThermometerPagerAdapter(
                        ThermometerPagerActivity.this, getSupportFragmentManager(), fragmentList);
                mGraphViewPager.setAdapter(pagerAdapter);
                mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
                // Stored after setCurrentItem, so the next onPageSelected compares against the new
                // pager's last index.
                mPagerPrePosition = mGraphViewPager.getCurrentItem();
                initDisplayKey();

                // 最後のページのデータを取得
                ArrayList<Lifetrack_infobean> dataList = getMapValueWithIndex(
                        getSelectedDataMap(), getSelectedDataMap().size() - 1);
                onChangeGraphView(dataList, null);
            } else if (!tag.equalsIgnoreCase(ThermometerShinobiChartWeekly.FRAGMENT_TAG) && position == 0) {
                // 一週間
                changeGraphType(102);

                // チャートの種類が変わったのでFragmentListを変える
                ArrayList<ADThermometerChartFragment> fragmentList = createFragmentListWeekly();

                // 切り替え前のグラフスタイルで動作
                for (int i = 0; i < fragmentList.size(); i++) {
                    fragmentList.get(i).changeGraphStyle(graphStyle);
                }

                // ページャーをセットし直す
                ThermometerPagerAdapter pagerAdapter = new ThermometerPagerAdapter(
                        ThermometerPagerActivity.this, getSupportFragmentManager(), fragmentList);
                mGraphViewPager.setAdapter(pagerAdapter);
                mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
                mPagerPrePosition = mGraphViewPager.getCurrentItem();
                initDisplayKey();

                // 最後のページのデータを取得
                ArrayList<Lifetrack_infobean> dataList = getMapValueWithIndex(
                        getSelectedDataMap(), getSelectedDataMap().size() - 1);
                onChangeGraphView(dataList, null);
            } else if (!tag.equalsIgnoreCase(ThermometerShinobiChartMonthly.FRAGMENT_TAG) && position == 2) {
                // 一月
                changeGraphType(103);

                // チャートの種類が変わったのでFragmentListを変える
                ArrayList<ADThermometerChartFragment> fragmentList = createFragmentListMonthly();

                // 切り替え前のグラフスタイルで動作
                for (int i = 0; i < fragmentList.size(); i++) {
                    fragmentList.get(i).changeGraphStyle(graphStyle);
                }

                // ページャーをセットし直す
                ThermometerPagerAdapter pagerAdapter = new ThermometerPagerAdapter(
                        ThermometerPagerActivity.this, getSupportFragmentManager(), fragmentList);
                mGraphViewPager.setAdapter(pagerAdapter);
                mGraphViewPager.setCurrentItem(fragmentList.size() - 1);
                mPagerPrePosition = mGraphViewPager.getCurrentItem();
                initDisplayKey();

                // 最後のページのデータを取得
                ArrayList<Lifetrack_infobean> dataList = getMapValueWithIndex(
                        getSelectedDataMap(), getSelectedDataMap().size() - 1);
                onChangeGraphView(dataList, null);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

    // ================================================
    // 日付エリアのスワイプでページ移動

    private OnSwipeTouchListener mOnSwipeTouchListener = new OnSwipeTouchListener(this) {
        // 指を離すまで1回だけ移動させるためのロック
        private Object lock = null;

        @Override
        public void onSwipeRight() {
            // lock is non-null from the first horizontal swipe of a gesture until the finger
            // lifts, so one gesture moves at most one page even when the swipe callback fires
            // repeatedly.
            if (lock == null) {
                lock = new Object();
                // A right swipe moves to the previous page, as the left arrow does; the new View
                // is only a placeholder, because the click listener does not read its argument.
                mOnLeftMovePageListener.onClick(new View(ThermometerPagerActivity.this));
            }
        }

        @Override
        public void onSwipeLeft() {
            if (lock == null) {
                lock = new Object();
                mOnRightMovePageListener.onClick(new View(ThermometerPagerActivity.this));
            }
        }

        @Override
        public void onUp() {
            if (lock != null) {
                lock = null;
            }
        }
    };

    // 左矢印: 前のページへ
    private final View.OnClickListener mOnLeftMovePageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mGraphViewPager != null) {
                int currentItem = mGraphViewPager.getCurrentItem();
                // On page 0 the left arrow does nothing.
                if (currentItem > 0) {
                    mGraphViewPager.setCurrentItem(currentItem - 1);
                }
            }
        }
    };

    // 右矢印: 次のページへ
    private final View.OnClickListener mOnRightMovePageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mGraphViewPager != null) {
                int currentItem = mGraphViewPager.getCurrentItem();
                if (currentItem < getGraphAdapter().getCount()) {
                    mGraphViewPager.setCurrentItem(currentItem + 1);
                }
            }
        }
    };

    /**
     * スピナーを変える
     *
     * @param position
     */
    private void changeSpinnerItem(final int position, final boolean hasAnimation) {
        // Looks the spinner up again instead of using mSpinner; if the layout has no such view,
        // the call is a no-op. Setting the selection reaches mSpinnerSelectItemListener.
        final Spinner spinner = (Spinner) this.findViewById(R.id.date_range_change_spinner);
        if (spinner == null) return;
        spinner.setSelection(position, hasAnimation);
    }

    /**
     * アダプタの再セット
     */
    private void reloadGraphAdapter() {
        // Rebuilds the pager with fresh fragments of the type now shown, keeps the graph style and
        // opens the last page. Unlike the spinner path, it pushes no data into the chart.
        ThermometerPagerAdapter adapter = getGraphAdapter();
        if (adapter == null)
            return;

        int graphStyle = adapter.getGraphStyle();
        String tag = adapter.getFragmentTag();
        if (tag == null)
            return;

        if (tag.equalsIgnoreCase(ThermometerShinobiChartDaily.FRAGMENT_TAG)) {
            // 一日
            changeGraphType(101);

            // チャートの種類が変わったのでFragmentListを変える
            ArrayList<ADThermometerChartFragment> fragmentList = createFragmentListDaily();

            // 切り替え前のグラフスタイルで動作
            for (int i = 0; i < fragmentList.size(); i++) {
                fragmentList.get(i).changeGraphStyle(graphStyle);
            }

            // ページャーをセットし直す
            ThermometerPagerAdapter pagerAdapter = new ThermometerPagerAdapter(ThermometerPagerActivity.this,
                    getSupportFragmentManager(), fragmentList);
            mGraphViewPager.setAdapter(pagerAdapter);
            mGraphViewPager.setCurrentItem(fragmentList.size() - 1);

            mPagerPrePosition = mGraphViewPager.getCurrentItem();

            initDisplayKey();

        } else if (tag.equalsIgnoreCase(ThermometerShinobiChartWeekly.FRAGMENT_TAG)) {
            // 一週間
            changeGraphType(102);

            // チャートの種類が変わったのでFragmentListを変える
            ArrayList<ADThermometerChartFragment> fragmentList = createFragmentListWeekly();

            // 切り替え前のグラフスタイルで動作
            for (int i = 0; i < fragmentList.size(); i++) {
                fragmentList.get(i).changeGraphStyle(graphStyle);
            }

            // ページャーをセットし直す
            ThermometerPagerAdapter pagerAdapter = new ThermometerPagerAdapter(ThermometerPagerActivity.this,
                    getSupportFragmentManager(), fragmentList);
            mGraphViewPager.setAdapter(pagerAdapter);
            mGraphViewPager.setCurrentItem(fragmentList.size() - 1);

            mPagerPrePosition = mGraphViewPager.getCurrentItem();

            initDisplayKey();

        } else if (tag.equalsIgnoreCase(ThermometerShinobiChartMonthly.FRAGMENT_TAG)) {
            // 一月
            changeGraphType(103);

            // チャートの種類が変わったのでFragmentListを変える
            ArrayList<ADThermometerChartFragment> fragmentList = createFragmentListMonthly();

            // 切り替え前のグラフスタイルで動作
            for (int i = 0; i < fragmentList.size(); i++) {
                fragmentList.get(i).changeGraphStyle(graphStyle);
            }

            // ページャーをセットし直す
            ThermometerPagerAdapter pagerAdapter = new ThermometerPagerAdapter(ThermometerPagerActivity.this,
                    getSupportFragmentManager(), fragmentList);
            mGraphViewPager.setAdapter(pagerAdapter);
            mGraphViewPager.setCurrentItem(fragmentList.size() - 1);

            mPagerPrePosition = mGraphViewPager.getCurrentItem();

            initDisplayKey();

        }
    }

    // ================================================
    // ThermometerHistory
    // 体温計の一覧
    public class ThermometerHistoryAdapter extends BaseAdapter {

        int _position;

        // データリスト
        ArrayList<Lifetrack_infobean> mThermometerDataList;
        // Deleteボタンを表示中の行
        private static final int DELETE_BUTTON_INDEX_NONE = -1;
        /**
         * -1 (DELETE_BUTTON_INDEX_NONE) means no row has its buttons revealed. Because rows are
         * recycled, getView ends by hiding both buttons and then showing the delete button again
         * only on this row.
         */
        private int showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;

        /**
         * Copying keeps the deletes below from touching the manager's list; sortDate(..., false)
         * then orders the copy in place.
         */
        public ThermometerHistoryAdapter(ArrayList<Lifetrack_infobean> data) {
            mThermometerDataList = new ArrayList<>(data);
            MeasuDataManager.sortDate(mThermometerDataList, false);
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public int getCount() {
            return mThermometerDataList.size();
        }

        @Override
        public View getView(int pos, View v, ViewGroup vg) {
            // 各アイテムのViewを取得
            final Lifetrack_infobean data = mThermometerDataList.get(pos);
            LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row;
            TextView tv_date;
            TextView tv_temperature;
            TextView tv_unit;
            final Button btn_delete;
            final Button btn_move_reading;
            row = v;

            // A recycled row keeps its old texts, tags, listeners and button visibility, so
            // everything below is set on every call.
            if (row == null) {
                row = inf.inflate(R.layout.list_thermometer_history, null);
            }

            // 日付
            tv_date = (TextView) row.findViewById(R.id.tv_date);
            // 体温
            tv_temperature = (TextView) row.findViewById(R.id.tv_temperature);
            // 単位
            tv_unit = (TextView) row.findViewById(R.id.tv_unit);
            // Deleteボタン
            btn_delete = (Button) row.findViewById(R.id.btn_delete);
            btn_move_reading = (Button) row.findViewById(R.id.btn_move);

            // 各項目にリストから取得した値を設定
            tv_date.setText(ANDMedicalUtilities.FormatDispdateAdapter(mContext,
                    data.getDate().toString().trim() + "T" + data.getTime().toString().trim()));
            LinearLayout backgroundLayou = (LinearLayout) row.findViewById(R.id.ll_History);

            DecimalFormat decimalFormat = ThermometerUtilites.getDegreeUnitFromThermometerName(data);
            // Shows the error string when no format matches the bean or checkErrData rejects the
            // reading.
            if (decimalFormat != null && ThermometerUtilites.checkErrData(data)) {
                float temp = ThermometerUtilites.convertValueFromDegreeUnit(data);
                tv_temperature.setText(decimalFormat.format(temp));
            } else {
                tv_temperature.setText(getResources().getString(R.string.value_error));
            }
            tv_unit.setText(ThermometerUtilites.getCurrentUnit(ThermometerPagerActivity.this));

            btn_delete.setTag(pos);
            this._position = pos;
            // Even positions get light gray and odd ones white, giving alternating stripes.
            if (pos % 2 == 0) {
                row.setBackgroundResource(R.color.lightgray);
            } else {
                row.setBackgroundResource(R.color.white);
            }

            row.setTag(pos);

            btn_delete.setTag(pos);
            btn_move_reading.setTag(pos);

            // 削除ボタンのリスナー
            btn_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing the revealed index first means the redraw at the end shows no
                    // buttons.
                    showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;

                    // The tag was set by getView for the row's current position, so it stays
                    // correct after the row has been recycled.
                    int pos = (Integer) v.getTag();
                    // データが存在するのか
                    if (mThermometerDataList == null) return;
                    if (mThermometerDataList.size() == 0) return;
                    // 番兵
                    if (pos < 0) return;

                    deviceID = mThermometerDataList.get(pos).getDeviceId();
                    dateTimeStamp = mThermometerDataList.get(pos).getDateTimeStamp();
                    String date_time_for_alert = mThermometerDataList.get(pos).getDate();

                    // The row is deleted in the database by its thermometer key id, then the same
                    // bean is removed from the local copy, so the list shrinks without a reload.
                    int keyLifetrack = mThermometerDataList.get(pos).getThermometerKeyId();
                    // 削除SQL
                    mDataBase.deleteThermometerInfoRow(keyLifetrack);
                    mThermometerDataList
                            .remove(mThermometerDataList.get(pos));

                    mDataBase.close();

                    // DB再構築
                    AndMedical_App_Global app = (AndMedical_App_Global) getApplication();
                    // Has the measurement manager resynchronise after the delete, so other views
                    // reading its list are brought up to date.
                    app.getMeasuDataManager().syncMeasudata(
                            3, true);

                    notifyDataSetChanged();
                }
            });

            btn_move_reading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data_weight_from_db_adapter == null) { // 移動する体重データはない
                        return;
                    }
                    int pos = (Integer) v.getTag();

                    String mMsg = data_weight_from_db_adapter
                            .get(pos).getDate();

                    String mdataTime = data_weight_from_db_adapter
                            .get(pos).getTime();

                    String mdataWeight = data_weight_from_db_adapter
                            .get(pos).getWeight();

                    String mdataDate_unit = data_weight_from_db_adapter
                            .get(pos).getWeightUnit();

                    String mdataTimeStamp = data_weight_from_db_adapter
                            .get(pos).getDateTimeStamp();

                    mLifeTrackInfo.setDate(mMsg);
                    mLifeTrackInfo.setTime(mdataTime);
                    mLifeTrackInfo.setWeight(mdataWeight);
                    mLifeTrackInfo.setWeightUnit(mdataDate_unit);
                    mLifeTrackInfo.setDateTimeStamp(mdataTimeStamp);
                    mLifeTrackInfo.setDeviceId("9DEA020D-1795-3B89-D184-DE7CD609FAD0");
                    mLifeTrackInfo.setIsSynced("no");

                    lstMoveReadingWS.add(mLifeTrackInfo);

                    mDialog.show();

                    int keyLifetrack = mThermometerDataList.get(pos).getKeyidLifeTrack();

                    // Here we are deleting the Data According to the keyid
                    mDataBase.deleteweightscaleRow(keyLifetrack);
                    deviceID = mThermometerDataList.get(pos).getDeviceId();
                    dateTimeStamp = mThermometerDataList.get(pos).getDateTimeStamp();
                    // サーバー側のデータも削除する
                    new Delete_api(dateTimeStamp).execute();

                    // remove data from list
                    mThermometerDataList
                            .remove(data_weight_from_db_adapter.get(pos));
                    // Close database after deleting data
                    mDataBase.close();

                    // notify changes
                    notifyDataSetChanged();

                }

            });

            // スワイプ時のリスナー
            backgroundLayou.setOnTouchListener(new OnSwipeTouchListener(mContext) {
                // A right swipe hides this row's buttons only when this row is the revealed one
                // and its delete button is still visible.
                @Override
                public void onSwipeRight() {
                    // 表示中のボタンを隠す
                    if (showDeleteButtonIndex == pos && btn_delete.getVisibility() != View.GONE) {
                        showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;
                        btn_delete.setVisibility(View.GONE);
                        btn_move_reading.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onSwipeLeft() {
                    // If another row has its buttons open, the index moves to this row, and the
                    // full redraw hides the old buttons and shows this row's delete button through
                    // the reset at the end of getView.
                    if (showDeleteButtonIndex != DELETE_BUTTON_INDEX_NONE) {
                        // 他の行で表示中なら再描画して切り替える
                        showDeleteButtonIndex = pos;
                        notifyDataSetChanged();
                    } else {
                        showDeleteButtonIndex = pos;
                        btn_delete.setVisibility(View.VISIBLE);
                        // The move button appears only when mUserList holds at least one other
                        // group account.
                        if (mUserList.size() > 0) {
                            btn_move_reading.setVisibility(View.VISIBLE);
                        }

                    }
                }

                @Override
                public void onTap() {
                    // A tap on a row other than the revealed one closes the revealed buttons by
                    // redrawing. The index is cleared just after notifyDataSetChanged; the redraw
                    // runs in a later layout pass, so it already sees -1.
                    if (showDeleteButtonIndex != DELETE_BUTTON_INDEX_NONE) {
                        // もともとのposition以外をタッチしたら消す
                        if (showDeleteButtonIndex != pos) {
                            notifyDataSetChanged();
                            showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;
                        }
                    }
                }

                @Override
                public void onSwipeTop() {
                }

                @Override
                public void onSwipeBottom() {
                }
            });

            // 全てのDeleteボタンを消す
            btn_delete.setVisibility(View.GONE);
            btn_move_reading.setVisibility(View.GONE);
            // 今開いているものだけ表示をつけてあげる
            if (showDeleteButtonIndex != -1) {
                // After a redraw only the revealed row's delete button is shown; its move button
                // stays hidden until the next left swipe.
                if (showDeleteButtonIndex == pos) {
                    btn_delete.setVisibility(View.VISIBLE);
                }

            }

            return row;
        }
    }


    // ====================================================
    // 表示するグラフに合わせてページコントローラーを変更
    private void btnAction(int graphType) {

        // 一週間のとき
        if (graphType == 102) {
            // Lights one page dot per range: _btn1 for 102, _btn2 for 101 and _btn3 for 103; any
            // other value leaves all three unlit.
            setButtonPageControllerEnable(_btn1, true);
        } else {
            setButtonPageControllerEnable(_btn1, false);
        }

        // 一日のとき
        if (graphType == 101) {
            setButtonPageControllerEnable(_btn2, true);
        } else {
            setButtonPageControllerEnable(_btn2, false);
        }

        // 一月のとき
        if (graphType == 103) {
            setButtonPageControllerEnable(_btn3, true);
        } else {
            setButtonPageControllerEnable(_btn3, false);
        }
    }

    /**
     * Page dots assigned in initButton; btnAction reads them, so it must not run before setUpView.
     */
    private Button _btn1;
    private Button _btn2;
    private Button _btn3;

    // ボタンの初期化
    private void initButton() {
        // _btn1 starts lit because setUpView opens the weekly charts.
        _btn1 = (Button) findViewById(R.id.btn1);
        _btn2 = (Button) findViewById(R.id.btn2);
        _btn3 = (Button) findViewById(R.id.btn3);

        // TODO ハードコーディング
        setButton(_btn1, "", 20, 20);
        setButtonPageControllerEnable(_btn1, true);
        setButton(_btn2, "", 20, 20);
        setButtonPageControllerEnable(_btn2, false);
        setButton(_btn3, "", 20, 20);
        setButtonPageControllerEnable(_btn3, false);
    }

    /**
     * ページコントローラーの選択状態
     *
     * @param btn
     * @param isEnan
     */
    private void setButtonPageControllerEnable(Button btn, boolean isEnan) {
        int resId = isEnan ? R.drawable.page_controller_round_enable_th
                : R.drawable.page_controller_round_disable;

        btn.setBackground(getResources().getDrawable(resId));
    }

    /**
     * TextView.setWidth and setHeight take pixels, so 20 means 20 pixels at every screen density.
     */
    private void setButton(Button _btn, String id, int Height, int Width) {
        _btn.setWidth(Width);
        _btn.setHeight(Height);

        _btn.setText(id);
    }


    // 共通化
    protected java.util.Calendar getDefaultCalendar() {
        // A calendar in the device's default locale and time zone, set to the current time.
        return java.util.Calendar.getInstance(Locale.getDefault());
    }

    protected Calendar getCalendar() {
        Calendar calendar = getDefaultCalendar();
        // clear() unsets every field, so unset fields fall back to their epoch defaults when the
        // calendar is computed.
        calendar.clear();
        return calendar;
    }

    /**
     * monthOfYear is 1-based while Calendar months start at 0, so monthOfYear 3 becomes Calendar
     * month 2, MARCH. Hour and smaller fields stay cleared, which gives midnight of that day.
     */
    protected Calendar getCalender(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = getCalendar();
        calendar.set(year, monthOfYear - 1, dayOfMonth);
        return calendar;
    }

    private void dataChange(String currentDate) {
        String text = currentDate;
        String datePattern = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.getDefault());
        mCalendar = Calendar.getInstance();
        Date today = mCalendar.getTime();
        try {
            today = sdf.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mCalendar.setTime(today);
        // 週間の時
        for (int i = 0; i < 5; i++) {
            Calendar tempCal = (Calendar) mCalendar.clone();
            tempCal.add(Calendar.DAY_OF_YEAR, i);
        }

        for (int i = 0; i < 5; i++) {
            Calendar tempCal = (Calendar) mCalendar.clone();
            if (i == 0) {
                Date startNow = tempCal.getTime();
                SimpleDateFormat sdfWeek = new SimpleDateFormat("EEE", Locale.getDefault());
                df1 = new SimpleDateFormat("dd", Locale.getDefault());
                df3 = new SimpleDateFormat("MMM", Locale.getDefault());
                startDayOfMonth = df3.format(startNow);
                startDay = df1.format(startNow);

            } else if (i == 1) {

                tempCal.add(Calendar.DAY_OF_YEAR, 1);
                Date target2 = tempCal.getTime();
                String todayStr = new SimpleDateFormat("EEE", Locale.getDefault()).format(target2);
                df1 = new SimpleDateFormat("dd", Locale.getDefault());

            } else if (i == 2) {
                tempCal.add(Calendar.DAY_OF_YEAR, 2);
                Date target3 = tempCal.getTime();
                String todayStr = new SimpleDateFormat("EEE", Locale.getDefault()).format(target3);
                df1 = new SimpleDateFormat("dd", Locale.getDefault());

            } else if (i == 3) {
                tempCal.add(Calendar.DAY_OF_YEAR, 3);
                Date target4 = tempCal.getTime();
                String todayStr = new SimpleDateFormat("EEE", Locale.getDefault()).format(target4);
                df1 = new SimpleDateFormat("dd", Locale.getDefault());
            } else if (i == 4) {
                tempCal.add(Calendar.DAY_OF_YEAR, -6);
                Date target5 = tempCal.getTime();
                SimpleDateFormat sdfWeek = new SimpleDateFormat("EEE", Locale.getDefault());
                df1 = new SimpleDateFormat("dd", Locale.getDefault());
                df3 = new SimpleDateFormat("MMM", Locale.getDefault());
                endDayOfMonth = df3.format(target5);
                endDay = df1.format(target5);
                if (startDayOfMonth.equals(endDayOfMonth)) {
                    dates.setText(startDayOfMonth + " " + endDay + "- " + startDay);
                } else {
                    dates.setText(endDayOfMonth + " " + endDay + "-" + startDayOfMonth + " " + startDay);
                }
            }
        }

    }

    /**
     * Moves the month date stored in the application object by one month, forward for 'left' and
     * back for 'right' (case ignored), then shows message in an info dialog. Any other direction
     * stores the same date again. An unparseable stored date leaves it unchanged, but the dialog
     * is still shown.
     */
    public void typeTwoOfChart(String message, String direction) {
        try {
            String current_date = mAndMedical_App_Global.getMaonthDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sdf.parse(current_date));
            if (direction.equalsIgnoreCase("left")) {
                calendar.add(Calendar.MONTH, 1);
            }
            if (direction.equalsIgnoreCase("right")) {
                calendar.add(Calendar.MONTH, -1);
            }
            String nextDate = sdf.format(calendar.getTime());

            mAndMedical_App_Global.setMaonthDate(nextDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        inFo(message);

    }


    private void inFo(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(true);
        builder.setTitle(getString(R.string.dialog_info));
        builder.setIcon(R.drawable.app_icon);
        builder.setCancelable(true);
        // This later setIcon(null) overrides the app icon set just above, so the dialog shows no
        // icon; its OK button only cancels the dialog.
        builder.setIcon(null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    @Override
    public void onBackPressed() {

        // 一覧のときはグラフを作り直す
        if (currentTabPosition == 202) {
            // Leaving the list tab with back rebuilds the chart pager first, then the base class
            // handles the key.
            reloadGraphAdapter();
        }
        super.onBackPressed();

    }

    /**
     * Deletes one temperature reading on the server by its date-time stamp while a progress dialog
     * covers the screen, then redraws the history list whatever the outcome.
     */
    private class Delete_api extends AsyncTask<String, String, String> {
        private String response_code;
        private String statusMessage;
        private String mdataTimeStamp;

        public Delete_api(String dataTimeStamp) {
            mdataTimeStamp = dataTimeStamp;
        }

        @Override
        protected void onPreExecute() {
            // Stored in the activity-level progressDialog field, which onPostExecute dismisses.
            progressDialog = ProgressDialog.show(ThermometerPagerActivity.this, getString(R.string.dialog_progress_wait),
                    getString(R.string.dialog_deleting), true);
        }

        @Override
        protected String doInBackground(String... params) {
            RegistrationInfoBean lg = new RegistrationInfoBean();

            String timeZone = lg.getUserTimeZone();
            if (timeZone == null) {
                timeZone = TimeZone.getDefault().getID();
            }
            lg.setUserTimeZone(timeZone);

            String urlDeleteApiV1 = AndMedicalConstant.DELETE_API_V1;
            // The time zone chooses between the DELETE_API_V1 and DELETE_API_V1_RUSSIA base URLs;
            // the request path is that base plus 'temperature/' and the stamp.
            boolean isRussia = ANDMedicalUtilities.isTimeZoneADR(timeZone);
            if (isRussia)
                urlDeleteApiV1 = AndMedicalConstant.DELETE_API_V1_RUSSIA;

            String urlDeleteUrlDeleteForTemp = urlDeleteApiV1 + "temperature/" + mdataTimeStamp;
            String strDataBean = mConnectionManager.setUpHttpDelete(urlDeleteUrlDeleteForTemp, auth_token);

            JSONObject json_data = null;

            // Convert string to Json
            try {
                json_data = new JSONObject(strDataBean);
                response_code = json_data.getString("statusCode");
                statusMessage = json_data.getString("statusMessage");
            } catch (Exception e) {
                e.printStackTrace();
                // Returns the string "null" for an unparsable reply, so onPostExecute never
                // receives a Java null.
                return "null";
            }

            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // 再構築する
            mThermometerHistoryAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds a one-element JSON array for the weight reading at position and uploads it. The local
     * date and time get ':00' seconds, are parsed in the default zone and reformatted in GMT.
     * Example: time '08:15' becomes '...T08:15:00', the GMT text ends in '+0000', and the replace
     * turns that into '-0000' before convertDateintoMs. A malformed date or time throws
     * ParseException to the caller before anything is sent.
     */
    private synchronized void makeJSONPOSTWeight(ArrayList<Lifetrack_infobean> lstWSSync,
                                                 int position) throws ParseException {
        String unSyncedDate = lstWSSync.get(position).getDate();
        String unSyncedTime = lstWSSync.get(position).getTime() + ":00";
        String gDateTimeTZ = unSyncedDate + "T" + unSyncedTime;
        SimpleDateFormat dfTZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        Date date = dfTZ.parse(gDateTimeTZ);

        SimpleDateFormat df1Z = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        df1Z.setTimeZone(TimeZone.getTimeZone("GMT"));

        String gDateUTC = df1Z.format(date);

        String[] measureUnitsArray = new String[1];

        measureUnitsArray[0] = "weight";

        JSONArray jsonArray = new JSONArray();
        JSONObject jData;
        if (lstWSSync != null && lstWSSync.size() > 0) {
            jData = new JSONObject();
            try {
                String performUserID = move_reading_userID;
                jData.put("userId", performUserID);
                jData.put("readingType", "weight");

                String readingTime = gDateUTC;
                readingTime = ANDMedicalUtilities.convertDateintoMs(readingTime.replace("+", "-"));
                jData.put("readingTakenTime", readingTime);
                jData.put("deviceId", lstWSSync.get(position).getDeviceId());

                JSONArray measureArray = new JSONArray();
                JSONObject jMeasurement;
                // measureUnitsArray holds only 'weight', so measurements gets one entry carrying
                // the bean's weight unit and value.
                for (int i = 0; i < measureUnitsArray.length; i++) {
                    jMeasurement = new JSONObject();
                    jMeasurement.put("measurementType", measureUnitsArray[i]);

                    if (measureUnitsArray[i].equalsIgnoreCase("weight")) {
                        jMeasurement.put("units", lstWSSync.get(position).getWeightUnit());
                        jMeasurement.put("value", lstWSSync.get(position).getWeight());
                    }
                    measureArray.put(jMeasurement);
                }
                JSONObject jMetadata = new JSONObject();
                jMetadata.put("lastChangedBy", "self");
                jData.put("measurements", measureArray);
                jData.put("metadata", jMetadata);
                jsonArray.put(jData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        uploadReadingWeightMonitor upd_reading_weight = new uploadReadingWeightMonitor(lstWSSync.get(position), position);
        // SERIAL_EXECUTOR runs queued uploads one after another in the order they were submitted.
        upd_reading_weight.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, jsonArray.toString());
    }


    /**
     * Shows the readings of the last key in getSortDateKeys order; with an empty map the lookup
     * returns null and the error display is used.
     */
    @Override
    protected void selectedLatestData() {
        // マップの最後のデータを取得,最新の日付のはず
        HashMap<String, ArrayList<Lifetrack_infobean>> map = getSelectedDataMap();
        ArrayList<Lifetrack_infobean> value = getMapValueWithIndex(map, map.size() - 1);
        if (value != null) {
            onChangeGraphView(value, null);
        } else {
            onRequestDisplayErrorValue();
        }
    }


    /**
     * Returns the map value for a position in the sorted key list. For an empty map, index
     * size()-1 is -1: 0 > -1 holds, but isEmpty() is true, so null is returned. An index at or
     * past the key count also gives null; callers must pass an index of at least 0 when the map
     * has keys.
     */
    private ArrayList<Lifetrack_infobean> getMapValueWithIndex(HashMap<String, ArrayList<Lifetrack_infobean>> map, int index) {
        ArrayList<String> dateList = getSortDateKeys(map);
        // NullポインタExceptionを防ぐ
        if (dateList.size() > index && !map.isEmpty()) {
            String dateKey = dateList.get(index);
            return map.get(dateKey);
        } else {
            return null;
        }
    }

    /**
     * Posts one reading's JSON to the upload endpoint and records on the bean whether the server
     * accepted it. At the final position it writes all collected beans to the local database.
     */
    @SuppressWarnings("unused")
    private class uploadReadingWeightMonitor extends AsyncTask<String, String, String> {

        Lifetrack_infobean _infoBean = null;
        private int _position;

        public uploadReadingWeightMonitor(Lifetrack_infobean lifetrack_infobean, int position) {
            _infoBean = lifetrack_infobean;
            _position = position;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            RegistrationInfoBean lg = new RegistrationInfoBean();

            String timeZone = lg.getUserTimeZone();
            if (timeZone == null) {
                timeZone = java.util.TimeZone.getDefault().getID();
            }
            lg.setUserTimeZone(timeZone);

            String apiURL = AndMedicalConstant.UPLOAD_READING_MONITOR_URL;
            // The time zone chooses UPLOAD_READING_MONITOR_URL or its _RUSSIA variant.
            boolean isRussian = ANDMedicalUtilities.isTimeZoneADR(timeZone);
            if (isRussian)
                apiURL = AndMedicalConstant.UPLOAD_READING_MONITOR_URL_RUSSIA;

            String strDataBean_aanet = mConnectionManager.uploadReading(apiURL, auth_token,
                    params[0]);

            return strDataBean_aanet;
        }

        @Override
        protected void onPostExecute(String result) {

            String response_code;
            JSONObject json_reponse_up_wt_sensor;
            super.onPostExecute(result);
            // A null or empty reply leaves the bean out of lstInfoSynced, and an unparsable one is
            // logged and also left out.
            if (result != null && !result.equalsIgnoreCase("")) {
                try {

                    json_reponse_up_wt_sensor = new JSONObject(result);
                    response_code = json_reponse_up_wt_sensor.getString("statusCode");

                    // Only statusCode 202 marks the bean as synced; any other code stores 'no'.
                    if (response_code.equalsIgnoreCase("202")) {

                        // SYNCED as YES

                        _infoBean.setIsSynced("yes");

                    } else {
                        // SYNCED as no

                        _infoBean.setIsSynced("no");
                    }
                    lstInfoSynced.add(_infoBean);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Writes the collected beans only when this upload's position equals the last index of
            // lstUnsync, so earlier uploads in a batch just accumulate.
            if (_position == (lstUnsync.size() - 1)) {
                mDataBase.weightTrackEntryUnsynced(lstInfoSynced);
                mDataBase.weighttrackentry(lstInfoSynced);

            }

        }

    }

    /*
     * Here we are calling login after successfully we get response from the
     * call we will add the data into server.
     */
    private class callweb_login extends AsyncTask<String, String, String> {

        private String username, password;
        private String loginusername, loginpassword;
        private ProgressDialog progressDialog;
        private JSONObject json;
        private String response_code;
        private String statusMessage;
        private DataBase dbobj;
        private String move_reading_username;

        /**
         * Logs in as the account picked in the move dialog. On success it stores the queued
         * readings in that account's database as unsynced and uploads the first one under its user
         * id.
         */
        public callweb_login(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ThermometerPagerActivity.this, getString(R.string.dialog_progress_wait),
                    getString(R.string.login), true);
        }

        @Override
        protected String doInBackground(String... params) {
            RegistrationInfoBean lg = new RegistrationInfoBean();

            // An unset time zone preference is replaced by the device's zone and saved, and the
            // result chooses the normal or _RUSSIA login URL.
            String timeZone = ADSharedPreferences.getString("timezone", "");
            if (timeZone == null || timeZone == "") {
                timeZone = TimeZone.getDefault().getID();
                ADSharedPreferences.putString("timezone", timeZone);

            }
            lg.setUserTimeZone(timeZone);

            String urlLogin = AndMedicalConstant.LOGIN_URL;
            boolean isRussian = ANDMedicalUtilities.isTimeZoneADR(timeZone);
            if (isRussian)
                urlLogin = AndMedicalConstant.LOGIN_URL_RUSSIA;

            // Uri.encode percent-escapes the credentials, so characters such as '&' or spaces
            // inside them stay within their query parameters.
            String urlCommonSync = urlLogin + Uri.encode(username) + "&password=" + Uri.encode(password);

            String strDataBean = mConnectionManager.setUpHttpGet(urlCommonSync, "");

            // Convert string to Json
            try {
                json = new JSONObject(strDataBean);
                response_code = json.getString("statusCode");
                statusMessage = json.getString("statusMessage");
            } catch (Exception e) {
                e.printStackTrace();
                return "null";
            }

            return "success";

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            JSONObject json_move_reading_user;


            // Carries on only when the reply parsed and its statusCode contains '200'; otherwise
            // the progress dialog just closes.
            if (result.equals("success")) {


                if (response_code != null) {

                    if (response_code.contains("200")) {

                        try {
                            json_move_reading_user = json.getJSONObject("entity");
                            move_reading_userID = json_move_reading_user.getString("userId");
                            move_reading_username = json_move_reading_user.getString("firstName");
                        } catch (Exception jsonEx) {
                        }

                        // The other account's database is named after the first name from the
                        // login reply.
                        dbobj = new DataBase(mContext, move_reading_username);

                        dbobj.weightTrackEntryUnsynced(lstMoveReadingWS);
                        try {
                            // Only index 0 is posted here; later entries of lstMoveReadingWS are
                            // not uploaded by this call.
                            makeJSONPOSTWeight(lstMoveReadingWS, 0);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }

                }
            }
        }
    }


    /****************************************
     * Export data to CSV using local system
     ****************************************/
    public class ExportDatabaseCSVTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Writes every reading to a CSV file in SHARES_FILE_DIR behind a progress dialog, then
         * offers it through the mail chooser. The header comes from string resources, and each row
         * holds the display date, the converted value or the error string, and the current unit.
         */
        private final ProgressDialog dialog = new ProgressDialog(ThermometerPagerActivity.this);

        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.dialog_message_export_db));
            this.dialog.show();

        }

        protected Boolean doInBackground(final String... args) {
            // mkdirs creates any missing parent folders; a failure there surfaces as an
            // IOException from createNewFile or from the stream.
            File exportDir = new File(AndMedicalConstant.SHARES_FILE_DIR, "");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }
            String username = ADSharedPreferences.getString("login_username", "");
            DataBase db = new DataBase(getApplicationContext(), username);
            String mail = ADSharedPreferences.getString("login_email", "");
            String fileName = null;
            if (db.getUserDetailAccount(mail) == null) {
                fileName = getString(R.string.text_guest);
            } else {
                fileName = db.getUserDetailAccount(mail).getUserName();
            }
            File file = new File(exportDir, fileName + FILE_NAME_SUFFIX);
            CSVWriter csvWrite = null;
            try {
                file.createNewFile();

                // write UTF-8 BOM
                final FileOutputStream fos_bom = new FileOutputStream(file, false);
                // These three bytes go through a truncating stream, so any earlier export is
                // emptied; the CSV stream is then opened in append mode and writes after them.
                fos_bom.write(0xef);
                fos_bom.write(0xbb);
                fos_bom.write(0xbf);
                fos_bom.close();

                // Writing CSV
                FileOutputStream fos = new FileOutputStream(file, true);
                // Without a charset argument OutputStreamWriter uses the platform default, which
                // on Android is UTF-8 and so matches the byte-order mark.
                csvWrite = new CSVWriter(new OutputStreamWriter(fos));
                csvWrite.writeNext(new String[]{getResources().getString(R.string.thermometer_histly_title_date),
                        getResources().getString(R.string.thermometer_histly_title_value),
                        getResources().getString(R.string.thermometer_histly_title_unit)});

                AndMedical_App_Global aApp = (AndMedical_App_Global) getApplication();
                ArrayList<Lifetrack_infobean> arrCSVexport = aApp.getMeasuDataManager().getTmDataList();
                // Sorted with the same call and flag as the history adapter, so the CSV rows
                // follow the list's order.
                MeasuDataManager.sortDate(arrCSVexport, false);

                int CSV_ROWS = arrCSVexport.size();
                Lifetrack_infobean mlifetrackInfobean = new Lifetrack_infobean();

                for (int i = 0; i < CSV_ROWS; i++) {
                    mlifetrackInfobean = arrCSVexport.get(i);

                    String forma_date = ANDMedicalUtilities.FormatCsvDateAdapter(mContext,
                            mlifetrackInfobean.getDate().toString().trim() + "T"
                                    + mlifetrackInfobean.getTime().toString().trim());

                    // Same value rule as in the history rows: the error text unless a format
                    // exists and checkErrData accepts the reading.
                    DecimalFormat decimalFormat = ThermometerUtilites.getDegreeUnitFromThermometerName(mlifetrackInfobean);
                    String value = getResources().getString(R.string.value_error);
                    if (decimalFormat != null && ThermometerUtilites.checkErrData(mlifetrackInfobean)) {
                        float temp = ThermometerUtilites.convertValueFromDegreeUnit(mlifetrackInfobean);
                        value = decimalFormat.format(temp);
                    }

                    csvWrite.writeNext(new String[]{forma_date,
                            value,
                            ThermometerUtilites.getCurrentUnit(ThermometerPagerActivity.this)});
                }
                csvWrite.close();
                // Setting csvWrite to null after closing it keeps the finally block from closing
                // it a second time.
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
         * Dismisses the progress dialog and, on success, attaches the CSV through FileProvider.
         * The file name is rebuilt from the login email exactly as in doInBackground, so the two
         * must agree; on failure only a toast is shown.
         */
        protected void onPostExecute(final Boolean success) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            if (success) {
                Toast.makeText(ThermometerPagerActivity.this, getString(R.string.message_export_success), Toast.LENGTH_SHORT).show();


                String username = ADSharedPreferences.getString("login_username", "");
                DataBase db = new DataBase(getApplicationContext(), username);
                String mail = ADSharedPreferences.getString("login_email", "");
                String compareText = "";
                if (db.getUserDetailAccount(mail) == null) {
                    compareText = getString(R.string.text_guest);
                } else {
                    compareText = db.getUserDetailAccount(mail).getUserName();
                }
                String fileName = compareText + FILE_NAME_SUFFIX;

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                String body = getString(R.string.email_message_temp_file);

                intent.setType("text/plain");
                String[] to = {""};


                intent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_CSV_tm_dashboard, compareText));

                intent.putExtra(Intent.EXTRA_TEXT, body);

                File t = new File(AndMedicalConstant.SHARES_FILE_DIR + fileName);
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "jp.co.midetix.andconnect.fileprovider", t));
                startActivity(Intent.createChooser(intent, getString(R.string.chooser_title_sendmail)));
            } else {
                Toast.makeText(ThermometerPagerActivity.this, "Export failed", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
