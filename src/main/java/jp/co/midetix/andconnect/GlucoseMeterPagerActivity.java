/*
 * Shows the user's glucose readings as swipeable daily, weekly or monthly charts plus a history
 * list, and shares them as a screenshot or a CSV file. Readings come from the app-wide measurement
 * manager; getSelectedDataMap groups them by date key, one chart fragment is created per group,
 * and page i of the pager shows the group at sorted key index i through getMapValueWithIndex. Each
 * fragment reports the reading the user picks through onChangeValueListener, which fills the
 * title, subtitle and value views. pagerPrevPosition is shared state that tells onPageSelected
 * which way the user moved, so every place that swaps the pager adapter resets it to the new
 * current page. The base class drives tabs, arrows and data refreshes by calling the overridden
 * onChange and onRequest hooks, and the update receiver registered in onCreate is removed in
 * onDestroy.
 */
package jp.co.midetix.andconnect;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.co.midetix.andconnect.base.ADGlucoseMeterChartFragment;
import jp.co.midetix.andconnect.base.ADMeasureFragmentActivity;
import jp.co.midetix.andconnect.base.ADMeasureGraphFragment;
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
import jp.co.midetix.andconnect.utilities.GlucoseUtilities;

import org.json.JSONObject;

/**
 * グルコースメータのグラフを表示するActivityクラス
 */
public class GlucoseMeterPagerActivity extends ADMeasureFragmentActivity {
    /**
     * 自身
     */
    private Context context = null;

    /**
     * dbクラス
     */
    private DataBase db = null;
    
    /**
     * dbクラス
     */    
    private DataBase dbAccount =null;

    /**
     * 前のpagerの位置を保持
     */
    private int pagerPrevPosition = 0;

    /*
    各種ユーザインターフェイス
     */
    // グラフのページャー
    private ViewPager graphViewPager;
    // グラフのヘッダテキスト
    private TextView graphXRangeText = null;
    // グラフの左側の矢印
    private ViewGroup leftArrow = null;
    // グラフの右側の矢印
    private ViewGroup rightArrow = null;
    // 履歴リスト
    private ListView historyListView = null;
    // 履歴アダプター
    GlucoseHistoryAdapter historyAdapter = null;

    /*
     グラフのサポートのパーツ
     */
    // 親となるレイアウト
    private RelativeLayout parentLayout = null;

    /**
     * Container of the history list tab; tapping it selects tab 202, and onChangeListViewVisible
     * shows or hides it.
     */
    private LinearLayout historyLayout = null;
    // グラフのレイアウト
    private RelativeLayout graphLayout = null;

    /**
     * HTTP helper that callweb_login sends its login request through from its background thread.
     */
    private ConnectionManager connection = null;

    /**
     * Members of the logged-in user's group, read from the shared account database, with entries
     * matching the login email removed; click positions in the user picker dialog index into this
     * list, so it must stay in the same order as userList.
     */
    private ArrayList<GroupInfoBean> listGroupData=null;

    /**
     * Display names for the user picker dialog; when it holds at least one name, a left swipe on a
     * history row also reveals the move button.
     */
    private  ArrayList<String> userList=null;
    /**
     * Untitled, transparent dialog listing userList; picking a name logs in as that member and
     * closes the dialog.
     */
    private Dialog dialog=null;
    private String userName=null;
    private String groupName = null;
    private String loginEmail =null;

    /**
     * Set by callweb_login.onPostExecute from the "entity.userId" field of a login reply whose
     * status code contains "200".
     */
    private String moveReadingUserID = null;
    private String authToken="";
    private ArrayAdapter<String> usersListAdapter = null;

    /**
     * When true, the next spinner selection callback only clears this flag and returns without
     * changing the chart.
     */
    private boolean isSpinnerCancel = false;

    /**
     * Steps run in a fixed order: permissions, update receiver, view lookups and listeners,
     * per-user database, pager setup, first data display, then the group user picker;
     * selectedLatestData comes after setUpView because onChangeGraphView draws into the pager's
     * current fragment, which exists only once the adapter is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_glucose_meter);

// Apply multiple permission here.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If write access is missing, both storage permissions are requested together under
            // request code 1.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        // Same request when read access is missing, so when neither is granted the request is made
        // by both checks.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        // Registers the base class's refresh receiver for the glucose-meter update action;
        // onDestroy unregisters it, so the two calls stay paired.
        this.registMeasureDataRefreshReceiver(new IntentFilter("com.andmedical.action_gm_data_update"));

        // Stored for the list adapter and the glucose formatting helpers, which take it as their
        // Context.
        context = this;

        // ユーザインターフェイスの設定
        parentLayout = (RelativeLayout) findViewById(R.id.main_rl);

        // Only looked up here; its adapter is created in onRequestRefreshListView.
        historyListView = (ListView)findViewById(R.id.listview_glucose_history);

        // リストが表示されるタブ
        historyLayout = (LinearLayout)findViewById(R.id.ll_glucose_history);
        // A tap on the list tab area switches to the list tab (202).
        historyLayout.setOnTouchListener(new OnSwipeTouchListener(context){
            @Override
            public void onTap(){
                // リストが表示されるタブをタッチされたらリストを表示する
                selectTab(202);
            }
        });
        // グラフのタイトルテキスト
        graphXRangeText = (TextView) findViewById(R.id.tv_graph_type1);

        // グラフが表示されるタブ
        graphLayout = (RelativeLayout) findViewById(R.id.rl_graph);    

        // グラフ上部の日付表示領域にスワイプでのページ切り替え処理を追加
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.display_datetime_area);
        // Swipes on the date strip above the chart are routed to mOnSwipeTouchListener, which
        // reuses the arrow click handlers to turn pages.
        linearLayout.setOnTouchListener(mOnSwipeTouchListener);

        // データ取得
        String username = ADSharedPreferences.getString("login_username", "");

        // DBのインスタンス取得
        db = new DataBase(this, username);

        // ユーザインターフェイスの設定
        setUpView();

        // 初期値を表示
        selectedLatestData();

       // Placeholder only; the query four lines below replaces it.
       listGroupData=new ArrayList<>();
        // Group name and login email come from preferences and default to empty strings when not
        // stored.
        groupName=ADSharedPreferences.getString("groupName","");
        loginEmail=ADSharedPreferences.getString("login_email","");
        // Opens the shared account database, separate from the per-user database in db, and reads
        // every member of the current group.
        dbAccount=new DataBase(this,"Allaccount.db");
        listGroupData=dbAccount.getUserbyGroup(groupName);

        // Drops entries whose email equals the login email, compared ignoring case, so the picker
        // does not list the current user.
        if (listGroupData.size()!=0) {

            for (int idx = 0; idx < listGroupData.size(); idx++) {

                if (listGroupData.get(idx).getEmail().equalsIgnoreCase(loginEmail)) {
                    listGroupData.remove(idx);
                }
            }
        }
        // Copies each remaining member's user name into userList, only when that list has been
        // created.
        for(GroupInfoBean infor:listGroupData) {
            userName= infor.getUsername();

            if(userList!=null){
                userList.add(userName);
            }
        }

        /*Dialog list*/
        dialog = new Dialog(this);
        // The dialog has no title bar, cannot be closed by touching outside it and has a
        // transparent window so the layout's own shape shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.list_users_history);

        // The user list inside the dialog's content layout.
        ListView userslists = (ListView) dialog.findViewById(R.id.list_users_history);

        if(userList!=null){
            // Built only when userList exists; each name is drawn into the tvCustomList text view
            // of the custom row layout.
            usersListAdapter = new ArrayAdapter<>(GlucoseMeterPagerActivity.this, R.layout.cutom_list_historymange, R.id.tvCustomList, userList);
            userslists.setAdapter(usersListAdapter);
            userslists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The clicked row position is used directly as an index into listGroupData,
                    // which relies on userList having been filled from it in the same order.
                    String email = listGroupData.get(position).getEmail();
                    String password =listGroupData.get(position).getPassword();
                    Log.v("List_Username",email);
                    // The login task reads the email and password from its constructor; the
                    // execute argument is not used by doInBackground.
                    new callweb_login(email,password).execute("");
                    dialog.dismiss();
                }
            });


        }

    }

    /**
     * ページャーにフラグメントを設定する(ユーザインターフェイスの設定)
     */
    private void setUpView() {
        // ページャーの設定
        ArrayList<ADGlucoseMeterChartFragment> chartFragmentList = createFragmentListWeekly();

        // グラフのページャーの設定
        graphViewPager = (ViewPager)findViewById(R.id.viewPager);
        // The listener is attached before the adapter is set, so page changes from this point on
        // update the display keys and the shown data.
        graphViewPager.setOnPageChangeListener(onPageChangeListener);
        // The pager starts with weekly fragments, matching spinner position 0 and page button 1
        // enabled by initButton.
        GlucoseMeterPagerAdapter adapter = new GlucoseMeterPagerAdapter(this, getSupportFragmentManager(), chartFragmentList);
        graphViewPager.setAdapter(adapter);
        // Starts on the last page, the same sorted key index that selectedLatestData shows.
        graphViewPager.setCurrentItem(chartFragmentList.size() - 1);
        // Synced with the actual start page so the first onPageSelected compares against it and
        // picks the right direction.
        pagerPrevPosition = graphViewPager.getCurrentItem();

        // ボタンセット
        initButton();

        // ロゴ画像の表示
        ImageView imageView = (ImageView)findViewById(R.id.logo);
        // The logo view doubles as the share button.
        imageView.setVisibility(View.VISIBLE);
        imageView.setBackgroundResource(R.drawable.share_xxhdpi);

        // Does nothing when there are no readings; on tab 201 it shares a screenshot of the chart
        // screen, on any other tab it exports and shares a CSV file.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 現在の血糖値データを取得
                AndMedical_App_Global globalData = (AndMedical_App_Global)getApplication();
                // The same app-wide reading list that getMeasureDataList returns.
                ArrayList<Lifetrack_infobean> array = globalData.getMeasuDataManager().getGmDataList();

                // データなければ何もしない
                if (array == null || array.size() <= 0) {
                    return;
                }

                // スクリーンショット
                if (currentTabPosition == 201) {
                    // Any missing adapter or fragment simply ends the click without sharing.
                    final GlucoseMeterPagerAdapter adapter = getGraphAdapter();
                    if (adapter == null) {
                        return;
                    }
                    // The fragment on the current page, whose chart is captured.
                    ADGlucoseMeterChartFragment fragment = (ADGlucoseMeterChartFragment) adapter.getItem(graphViewPager.getCurrentItem());
                    if (fragment == null) {
                        return;
                    }
                    // The snapshot arrives in a callback; the pager is hidden and the chart bitmap
                    // shown in its place so the whole-screen capture that follows contains the
                    // chart picture.
                    fragment.takeSnapshot(new ShinobiChart.OnSnapshotDoneListener(){
                        @Override
                        public void onSnapshotDone(Bitmap bitmap) {
                            // スクリーンショットの作成中は非表示にする。
                            graphViewPager.setVisibility(View.GONE);
                            ImageView snapshot_iv = (ImageView)findViewById(R.id.snapshot_imageview);
                            snapshot_iv.setVisibility(View.VISIBLE);
                            snapshot_iv.setImageBitmap(bitmap);

                            // The capture is deferred to a later main-thread message instead of
                            // running inside the snapshot callback, after the visibility changes
                            // above have been made.
                            Handler handler = new Handler(getMainLooper());
                            handler.post(new Runnable() {

                                 public void run() {
                                    View rootView = parentLayout.getRootView();
                                    rootView.setDrawingCacheEnabled(true);
                                    // A bitmap is made from the root view's drawing cache before
                                    // the cache is turned off again, then saveBitmap writes it and
                                    // opens the share chooser.
                                    saveBitmap(Bitmap.createBitmap(rootView.getDrawingCache()));
                                    rootView.setDrawingCacheEnabled(false);

                                    // Restores the live pager and hides the static image once the
                                    // capture is saved.
                                    graphViewPager.setVisibility(View.VISIBLE);
                                    ImageView snapshot_iv = (ImageView)findViewById(R.id.snapshot_imageview);
                                    snapshot_iv.setVisibility(View.GONE);

                                }
                            });
                        }
                    });

                } else {
                    // CSV書き出し
                    new ExportDatabaseCSVTask().execute();
                }
            }
            }); // End of imageView.setOnClickListener

        //期間スピナーの設定
        Spinner spinner = (Spinner)findViewById(R.id.date_range_change_spinner);
        // Items come from a string array resource; positions 0, 1 and 2 are handled as weekly,
        // daily and monthly by spinnerSelectItemListener, and any position from 3 up switches to
        // the list tab.
        ArrayAdapter<String> spinnerItemAdapter = new ArrayAdapter<String>(GlucoseMeterPagerActivity.this, R.layout.and_spinner_item);
        spinnerItemAdapter.setDropDownViewResource(R.layout.and_spinner_list_item);

        spinnerItemAdapter.addAll(Arrays.asList(getResources().getStringArray(R.array.date_range_change_title_array)));
        spinner.setAdapter(spinnerItemAdapter);
        // Position 0 matches the weekly fragments built above, so if the listener reports it, the
        // tag check finds weekly already shown and nothing is rebuilt.
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(spinnerSelectItemListener);

        leftArrow = (ViewGroup) findViewById(R.id.left_arrow_layout);
        // The arrow layouts turn pages through the same handlers the date strip swipes use.
        leftArrow.setOnClickListener(onLeftArrowClickListener);

        rightArrow = (ViewGroup) findViewById(R.id.right_arrow_layout);
        rightArrow.setOnClickListener(onRightArrowClickListener);

    }
    /**
     * グラフアダプターのフラグメントを作成する(グルコースメータの表示切替にて日を選択時に行う)
     */
    private ArrayList<ADGlucoseMeterChartFragment> createFragmentListDaily() {

        // ページャーの設定
        ArrayList<ADGlucoseMeterChartFragment> chartFragmentList = new ArrayList<ADGlucoseMeterChartFragment>(0);

        // One daily fragment per date group, so page index i lines up with sorted key index i in
        // getMapValueWithIndex; an empty map gives an empty list.
        for (int i = 0; i < getSelectedDataMap().size(); i++) {
            // Each fragment gets onChangeValueListener so a reading picked on its chart fills the
            // header views.
            ADGlucoseMeterChartFragment fragment = GlucoseMeterShinobiChartDaily.newInstance();
            fragment.setOnChangeValueListener(onChangeValueListener);
            chartFragmentList.add(fragment);
        }

        return chartFragmentList;
    }

    /**
     * グラフアダプターのフラグメントを作成する
     */
    private ArrayList<ADGlucoseMeterChartFragment> createFragmentListWeekly() {

        // ページャーの設定
        ArrayList<ADGlucoseMeterChartFragment> chartFragmentList = new ArrayList<ADGlucoseMeterChartFragment>(0);

        // Same one-fragment-per-group rule as the daily list, using weekly charts.
        for(int i = 0; i < getSelectedDataMap().size(); i++) {
            ADGlucoseMeterChartFragment fragment = GlucoseMeterShinobiChartWeekly.newInstance();
            fragment.setOnChangeValueListener(onChangeValueListener);
            chartFragmentList.add(fragment);
        }
        return chartFragmentList;
    }

    /**
     * グラフアダプターのフラグメントを作成する
     */
    private ArrayList<ADGlucoseMeterChartFragment> createFragmentListMonthly() {

        // ページャーの設定
        ArrayList<ADGlucoseMeterChartFragment> chartFragmentList = new ArrayList<ADGlucoseMeterChartFragment>(0);
        // Same one-fragment-per-group rule as the daily list, using monthly charts.
        for (int i = 0; i < getSelectedDataMap().size(); i++) {
            ADGlucoseMeterChartFragment fragment = GlucoseMeterShinobiChartMonthly.newInstance();
            fragment.setOnChangeValueListener(onChangeValueListener);
            chartFragmentList.add(fragment);
        }
        return chartFragmentList;
    }

    /**
     * グラフアダプターのフラメントを再設定する
     */
    private void reloadGraphAdapter() {
        // Rebuilds the fragments of the kind currently shown, keeping the current graph style;
        // onBackPressed calls it when leaving the list tab.
        GlucoseMeterPagerAdapter adapter = getGraphAdapter();
        if (adapter == null) {
            return;
        }

        //　現在のグラフスタイルとタグ名を取得
        int style = adapter.getGraphStyle();
        String tagName = adapter.getFragmentTag();

        // A missing or unknown fragment tag leaves the pager unchanged.
        if (tagName == null) {
            return;
        }

        // 設定しなおす
        ArrayList<ADGlucoseMeterChartFragment> array = null;
        // The tag of the current fragments decides the type: daily pairs with 101, weekly with 102
        // and monthly with 103, and the type is set before the list is built, the same order the
        // spinner listener uses.
        if (tagName.equalsIgnoreCase(GlucoseMeterShinobiChartDaily.FRAGMENT_TAG)) {
            changeGraphType(101);
            array = createFragmentListDaily();
        } else if(tagName.equalsIgnoreCase(GlucoseMeterShinobiChartWeekly.FRAGMENT_TAG)){
            changeGraphType(102);
            array = createFragmentListWeekly();
        } else if(tagName.equalsIgnoreCase(GlucoseMeterShinobiChartMonthly.FRAGMENT_TAG)) {
            changeGraphType(103);
            array = createFragmentListMonthly();
        } else {
            return;
        }

        // スタイルを変更
        for(int i = 0; i < array.size(); i++) {
            // New fragments take over the style of the old adapter so rebuilding does not reset
            // how the chart looks.
            array.get(i).changeGraphStyle(style);
        }

        // 設定
        GlucoseMeterPagerAdapter pagerAdapter = new GlucoseMeterPagerAdapter(this, getSupportFragmentManager(), array);
        // A new adapter replaces the old one, which drops the old fragments.
        graphViewPager.setAdapter(pagerAdapter);
        // Jumps to the newest page and resyncs pagerPrevPosition so the next page change compares
        // against the new position.
        graphViewPager.setCurrentItem(array.size() - 1);
        pagerPrevPosition = graphViewPager.getCurrentItem();

        // Unlike the spinner path, this rebuild does not call selectedLatestData afterwards.
        initDisplayKey();
    }

    //=============================================
    //ページ送りボタンの処理
    //=============================================
    private Button page1Button, page2Button, page3Button;
    //サイズの調整
    private void initButton(){
        // The three page indicator dots; at start only the first is enabled, which btnAction also
        // gives to weekly (102).
        page1Button = (Button) findViewById(R.id.btn1);
        page2Button = (Button) findViewById(R.id.btn2);
        page3Button = (Button) findViewById(R.id.btn3);
        // Each dot is 20 by 20 with no text.
        setButton(page1Button,"",20,20);//(Button, ButtonTextString, height, width)
        setButtonPageControllerEnable(page1Button, true);
        setButton(page2Button,"",20,20);
        setButtonPageControllerEnable(page2Button, false);
        setButton(page3Button,"",20,20);
        setButtonPageControllerEnable(page3Button, false);

    }
    //引数のものを置き換える
    private void setButton(Button btn,String words,int height,int width){
        btn.setWidth(width);
        btn.setHeight(height);
        btn.setText(words);
    }
    //ボタンの有効化
    private void btnAction(int chartType){
        // Exactly one dot is enabled per chart type: 102 enables page1, 101 page2 and 103 page3;
        // for example type 101 leaves page1 and page3 disabled.
        setButtonPageControllerEnable(page1Button, chartType == 102);
        setButtonPageControllerEnable(page2Button, chartType == 101);
        setButtonPageControllerEnable(page3Button, chartType == 103);
    }

    //ページ送りボタンの有効無効を設定
    private void setButtonPageControllerEnable(Button button, boolean enable) {
        // The disabled drawable is the default and is swapped for the glucose-meter enabled
        // drawable only when enable is true.
        int resourceId = R.drawable.page_controller_round_disable;
        if (enable) {
            resourceId = R.drawable.page_controller_round_enable_gm;
        }
        button.setBackground(getResources().getDrawable(resourceId));
    }

    /**
     * Spinnerの表示を変更
     */
    private void changeSpinnerItem(int selectIndex, boolean animationFlag) {
        // Used by the spinner listener to move the selection back after a list option is picked;
        // does nothing if the spinner is not in the layout.
        Spinner spinner = (Spinner)findViewById(R.id.date_range_change_spinner);
        if (spinner == null) {
            return;
        }
        spinner.setSelection(selectIndex, animationFlag);
    }

    /**
     * スクリーンショットの保存
     */
    public void saveBitmap(Bitmap bitmap) {
        // The PNG goes to the app cache directory under the user's file name plus ".GM.png";
        // sendMail rebuilds the same path on its own, so both naming rules must change together.
        String filename = ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".GM.png";
        File imagePath = new File(getCacheDir(), filename);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imagePath);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            // Sharing happens only after the file has been written and closed; if either step
            // throws, the error is logged and no chooser opens.
            sendMail(filename);

        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
    }
    /**
     * スクリーンショットの送信
     * @param filename 画像ファイル名
     */
    public void sendMail(String filename) {
        // Builds a send intent with an empty recipient, a subject from a string resource with the
        // user's file name plus ".png", and the temporary-file message as text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        String subject = getString(R.string.email_screenshot_gm_dashboard, ANDMedicalUtilities.getFilesUserName(getApplicationContext())) + ".png";
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_message_temp_file));
        intent.setType("image/png");
        String screenShotPath = ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".GM.png";
        // The cache file is exposed through the FileProvider authority, which must match the
        // provider declared in the app manifest for getUriForFile to succeed.
        Uri uri = FileProvider.getUriForFile(this, "jp.co.midetix.andconnect.fileprovider", new File(getCacheDir(), screenShotPath));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // A chooser lets the user pick any app that accepts a PNG send intent.
        startActivity(Intent.createChooser(intent, getString(R.string.chooser_title_sendmail)));
    }

    /**
     * Calling back WEB API for Userlogin service for Move reading
     */
    // class to handle server request for login
    private class callweb_login extends AsyncTask<String, String, String> {


        // attributes
        JSONObject json;
        /**
         * Shown in onPreExecute and dismissed first thing in onPostExecute.
         */
        ProgressDialog pd;
        /**
         * statusCode and statusMessage from the reply JSON, set in the background thread and read
         * in onPostExecute.
         */
        String loginusername, loginpassword, response_code, statusmessage;
        String musername,mpassword;
        String moveReadingUsername;
        DataBase dbobj;

        // constructor
        public callweb_login(String username,String password) {
            // Email and password of the group member picked in the user dialog.
            this.musername = username;
            this.mpassword=password;
        }

        // code to be called before start
        protected void onPreExecute() {
            // show progress dialog
            Resources res = getResources();
            // Indeterminate progress dialog shown while the login request runs.
            pd = ProgressDialog.show(GlucoseMeterPagerActivity.this,
                    res.getString(R.string.dialog_progress_wait), res.getString(R.string.dialog_progress_login), true);

        }

        // code to be executed during execution
        protected String doInBackground(String... params) {

            // get the user timezone
            RegistrationInfoBean infobean = new RegistrationInfoBean();
            // When no time zone is stored, the device default is saved so later reads find a
            // value.
            String usertimezone = ADSharedPreferences.getString("timezone", "");
            if (usertimezone==null || usertimezone == ""){
                usertimezone = TimeZone.getDefault().getID();
                ADSharedPreferences.putString("timezone", usertimezone);
            }
            infobean.setUserTimeZone(usertimezone);
            String url;
            // Time zones accepted by isTimeZoneADR use the Russia login URL and all others the
            // default; the encoded email is appended directly to the URL constant, followed by
            // "&password=" and the encoded password.
            if( ANDMedicalUtilities.isTimeZoneADR(usertimezone)){
                url= AndMedicalConstant.LOGIN_URL_RUSSIA;
            }
            else{
                url= AndMedicalConstant.LOGIN_URL;
            }
            // send and receive the login request
            String response = connection.setUpHttpGet(url + Uri.encode(musername) + "&password=" + Uri.encode(mpassword), "");

            // parse the data to json
            try {
                // Returns "success" only when the reply parses and has both status fields; any
                // failure, including a null or malformed reply, returns the string "null", so
                // "success" does not by itself mean the login was accepted.
                json = new JSONObject(response);
                response_code = json.getString("statusCode");
                statusmessage = json.getString("statusMessage");
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "null";
            }


        }

        //code will be executed after execution
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();
            // The login counts only when parsing succeeded and statusCode contains "200"; for
            // example a code of "401" leaves the user fields unchanged.
            if (result.equals("success") && response_code!=null && response_code.contains("200")) {

                // get all the user information from json object
                JSONObject userinfo = null;

                try {

                    // If the entity object or userId is missing, the exception is swallowed and
                    // the fields keep their previous values; if only firstName is missing, the
                    // user ID has already been set.
                    userinfo = json.getJSONObject("entity");
                 moveReadingUserID = userinfo.getString("userId");
                 moveReadingUsername  = userinfo.getString("firstName");
                } catch (Exception e) {

                }
            }

        }

    }

    //グルコースメータのlist表示部分のadapterクラス
    public class GlucoseHistoryAdapter extends BaseAdapter {
        /**
         * Sentinel meaning no row has its delete button revealed.
         */
        private static final int DELETE_BUTTON_INDEX_NONE = -1;

        int _position;

        /**
         * The adapter's own copy of the readings; deletes remove rows from this copy, not from the
         * list passed in.
         */
        ArrayList<Lifetrack_infobean> glucoseDateList = null;

        /**
         * Position of the row whose delete button a left swipe revealed, or the sentinel when none
         * is revealed.
         */
        private int showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;

        public GlucoseHistoryAdapter(ArrayList<Lifetrack_infobean> table) {

            // Sorted with MeasuDataManager.sortDate(..., false), the same call the CSV export
            // uses, so list rows and CSV rows come out in the same order.
            glucoseDateList = new ArrayList<Lifetrack_infobean>(table);
            MeasuDataManager.sortDate(glucoseDateList, false);

        }


        @Override
        public int getCount() {
            // Row count is the size of the sorted copy.
            return glucoseDateList.size();

        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position; rows are read from glucoseDateList by index
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Each call binds one row from the sorted copy at the given position.
            Lifetrack_infobean entity = glucoseDateList.get(position);

            // Row views are recycled, so every text, background and button visibility is set again
            // below rather than relying on the reused view's state.
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_glucose_meter_history, null);
            }

            TextView date = (TextView)convertView.findViewById(R.id.tv_date);
            TextView value = (TextView)convertView.findViewById(R.id.tv_value);
            TextView unit = (TextView)convertView.findViewById(R.id.tv_unit);
            TextView meal = (TextView)convertView.findViewById(R.id.tv_meal);


            final Button btn_delete = (Button)convertView.findViewById(R.id.btn_delete);
            final Button btn_move_reading = (Button)convertView.findViewById(R.id.btn_move);

            // The row date is built by joining the date and time with "T" before formatting, the
            // same joined form the CSV export and generateGraphSubTitle use.
            date.setText(ANDMedicalUtilities.FormatDispdateAdapter(GlucoseMeterPagerActivity.this.context, entity.getDate().toString().trim() + "T" + entity.getTime().toString().trim()));
            LinearLayout ll_history_view = (LinearLayout) convertView.findViewById(R.id.ll_History);

            // 単位の変換/桁列の調整
            String users_unit = GlucoseUtilities.getUsersGlucoseUnit(GlucoseMeterPagerActivity.this.context);
            // The stored value is converted from its own unit to the user's unit and printed with
            // that unit's decimal count, the same steps setValues and the CSV export take.
            float _value = GlucoseUtilities.fixUnitValue(context, users_unit, entity.getGlucoseUnit(), entity.getGlucoseValue());
            String fixted_value = GlucoseUtilities.floatToString(_value, GlucoseUtilities.getUnitDecimal(context, users_unit));

            value.setText(fixted_value);
            unit.setText(users_unit);

            String mealValue = entity.getGlucoseMealTime();
            // The meal label is shown in upper case.
            meal.setText(GlucoseUtilities.getMealString(GlucoseMeterPagerActivity.this.context, mealValue).toUpperCase());


            // The tag carries the row position so the delete click can find which reading to
            // remove.
            btn_delete.setTag(position);
            _position = position;
            // Alternating backgrounds: even positions are light gray and odd ones white, so row 3
            // is white.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.color.lightgray);
            } else {
                convertView.setBackgroundResource(R.color.white);
            }
            btn_delete.setTag(position);

            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;

                    // Ignores the click when the copy is null or empty or the tag is negative,
                    // then deletes the reading from the local database by its glucose key ID
                    // before removing it from the copy.
                    int tag = (Integer) v.getTag();
                    Lifetrack_infobean lifetrackInfoBean;

                    // Array Null or Zero
                    if (glucoseDateList == null) {
                        return;
                    }

                    if (glucoseDateList.size() == 0) {
                        return;
                    }

                    if (tag < 0) {
                        return;
                    }

                    // タグの取得（削除対象の血糖データのインデックス）
                    lifetrackInfoBean = glucoseDateList.get(tag);
                    // 削除対象の血糖データのグルコースIDを取得
                    int glucose_id = lifetrackInfoBean.getGlucoseKeyId();
                    // グルコースIDを元にローカルDBから血糖データを削除
                    db.deleteGlucoseInfoRow(glucose_id); //delete row

                    // The row is removed from the adapter's copy only after the database delete
                    // has run.
                    glucoseDateList.remove(glucoseDateList.get(tag));

                    db.close();

                    // グローバル変数に保持している血糖値データを同期
                    AndMedical_App_Global globalData = (AndMedical_App_Global) GlucoseMeterPagerActivity.this.getApplication();
                    // Asks the app-wide measurement manager to resync with syncMeasudata(4, true),
                    // then redraws this list from its already-updated copy.
                    globalData.getMeasuDataManager().syncMeasudata(4, true);
                    notifyDataSetChanged();
                }
            });

            btn_move_reading.setTag(position);
            convertView.setTag(position);
            // Swipe handling per row: left reveals the buttons, right hides them on the revealed
            // row, and a tap on another row hides them.
            ll_history_view.setOnTouchListener(new OnSwipeTouchListener(GlucoseMeterPagerActivity.this.context){
                @Override
                public void onSwipeLeft() {
                    // If another row is already revealed, the index moves here and the list
                    // redraws; for example with row 2 revealed, a left swipe on row 5 redraws so
                    // only row 5 shows delete, and the move button stays hidden because getView
                    // never shows it.
                    if (showDeleteButtonIndex != DELETE_BUTTON_INDEX_NONE) {
                        showDeleteButtonIndex = position;
                        notifyDataSetChanged();
                    } else {
                        showDeleteButtonIndex = position;
                        btn_delete.setVisibility(View.VISIBLE);
                        // The move button is shown only when there is at least one other group
                        // member to move the reading to.
                        if (userList != null && userList.size() > 0) {
                            btn_move_reading.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onSwipeRight() {
                    // Only the revealed row reacts to a right swipe, which hides both buttons and
                    // clears the index.
                    if (showDeleteButtonIndex == position) {
                        if (btn_delete.getVisibility() != View.GONE) {
                            btn_delete.setVisibility(View.GONE);
                            btn_move_reading.setVisibility(View.GONE);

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
                @Override
                public void onTap(){
                    // A tap on a row other than the revealed one redraws the list with the index
                    // cleared, hiding every button.
                    if (showDeleteButtonIndex != DELETE_BUTTON_INDEX_NONE &&
                            showDeleteButtonIndex != position) {
                        notifyDataSetChanged();
                        showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;
                    }
                }
            });

            // Hide Move_Button & Delete_button
            btn_delete.setVisibility(View.GONE);
            btn_move_reading.setVisibility(View.GONE);

            if (showDeleteButtonIndex != DELETE_BUTTON_INDEX_NONE) {
                if (showDeleteButtonIndex == position) {
                    btn_delete.setVisibility(View.VISIBLE);
                }
            }


            return convertView;
        }

        /**
         * Clears any revealed delete button and redraws the list.
         */
        public void hideDeleteButton() {
            showDeleteButtonIndex = DELETE_BUTTON_INDEX_NONE;
            notifyDataSetChanged();

        }
    }//End of GlucoseHistoryAdapter Class


    /*
    各種リスナーの登録
     */
    private Spinner.OnItemSelectedListener spinnerSelectItemListener = new Spinner.OnItemSelectedListener() {

        // Last chart period chosen (0 to 2), used to restore the spinner when a list option is
        // picked.
        private int preSelectPosition = 0;
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // One selection is swallowed when isSpinnerCancel is set.
            if (isSpinnerCancel) {
                isSpinnerCancel = false;
                return;
            }

            // Positions 3 and up are not chart periods: the list tab is shown and the spinner
            // returns to the previous period; for example with weekly (0) shown, picking 3 shows
            // the list and selects 0 again, which then finds weekly already shown and rebuilds
            // nothing.
            if (position >= 3) {
                // リストを表示し、Spinnerの表示を選択前の項目に戻す
                selectTab(202);
                changeSpinnerItem(preSelectPosition, true);
                return;
            }

            //選択前の項目を保持
            preSelectPosition = position;

            GlucoseMeterPagerAdapter adapter = getGraphAdapter();
            if (adapter == null) {
                return;
            }

            // The current fragment tag tells which chart kind is on screen.
            String tagName = adapter.getFragmentTag();
            if (tagName == null) {
                return;
            }

            // 現在のグラフスタイルを取得
            int style = adapter.getGraphStyle();

            ArrayList<ADGlucoseMeterChartFragment> array = null;
            // 表示するグラフを設定
            if(!tagName.equalsIgnoreCase(GlucoseMeterShinobiChartDaily.FRAGMENT_TAG) && position == 1){
                changeGraphType(101);
                array = createFragmentListDaily();
            } else if(!tagName.equalsIgnoreCase(GlucoseMeterShinobiChartWeekly.FRAGMENT_TAG) && position == 0){
                changeGraphType(102);
                array = createFragmentListWeekly();
            } else if(!tagName.equalsIgnoreCase(GlucoseMeterShinobiChartMonthly.FRAGMENT_TAG) && position == 2){
                changeGraphType(103);
                array = createFragmentListMonthly();
            }

            // 選択されたグラフを表示
            if (array != null) {
                // スタイルを変更
                for(int i = 0; i < array.size(); i++) {
                    // Carries the current graph style over to the new fragments.
                    array.get(i).changeGraphStyle(style);
                }

                // Replaces the adapter, moves to the newest page and resyncs pagerPrevPosition,
                // then resets the display keys and shows the newest data group.
                GlucoseMeterPagerAdapter pagerAdapter = new GlucoseMeterPagerAdapter(GlucoseMeterPagerActivity.this, getSupportFragmentManager(), array);
                graphViewPager.setAdapter(pagerAdapter);
                graphViewPager.setCurrentItem(array.size() - 1);
                pagerPrevPosition = graphViewPager.getCurrentItem();
                // 表示項目設定
                initDisplayKey();
                // 末尾のデータを表示
                selectedLatestData();
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    /**
     * フラグメントにセットするリスナー
     */
    private ADMeasureGraphFragment.OnChangeValueListener onChangeValueListener = new ADMeasureGraphFragment.OnChangeValueListener() {
        @Override
        public void onChangeValue(Lifetrack_infobean data) {
            // Fragments call this with the reading to show; setDisplayValue falls back to the
            // error display for null or undated readings.
            setDisplayValue(data);
        }
    };

    /**
     * 前に行くボタンをクリックした時の処理
     */
    private View.OnClickListener onLeftArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (graphViewPager == null) {
                return;
            }
            // Moves one page back unless already on the first page.
            int index = graphViewPager.getCurrentItem();
            if (index > 0) {
                graphViewPager.setCurrentItem(--index);
            }
        }
    };

    /**
     * 次に行くボタンをクリックした時の処理
     */
    private View.OnClickListener onRightArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (graphViewPager == null) {
                return;
            }
            int index = graphViewPager.getCurrentItem();
            // Moves one page forward unless already on the last; for example with 5 pages, index 4
            // stays put.
            int size = getGraphAdapter().getCount();
            if (index < size - 1) {
                graphViewPager.setCurrentItem(++index);
            }
        }
    };

    /**
     * ページャーのリスナー
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
           // Nothing
        }

        @Override
        public void onPageSelected(int position) {
            // A missing adapter ends the callback before any state changes.
            GlucoseMeterPagerAdapter adapter = getGraphAdapter();
            if (adapter == null) {
                return;
            }

            // Moving to a higher index calls setNextDisplayKey(false), anything else (lower or
            // equal) calls it with true; for example going from page 3 to page 4 passes false.
            if (pagerPrevPosition < position) {
                //次
                setNextDisplayKey(false);
            } else {
                //前
                setNextDisplayKey(true);
            }

            // フラグメント側にリスナーを渡す
            ADGlucoseMeterChartFragment fragment = getCurrentFragment();
            // The new current fragment gets the value listener so picks on its chart update the
            // header.
            if (fragment != null) {
                fragment.setOnChangeValueListener(onChangeValueListener);
            }

            // The group at the same sorted key index as the page is pushed into the current
            // fragment.
            ArrayList<Lifetrack_infobean> table = getMapValueWithIndex(getSelectedDataMap(), position);
            onChangeGraphView(table, null);

            // ポジションを記憶
            pagerPrevPosition = position;

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // スクロール中は表示を切り替える
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // While the user drags, the current fragment's listener is removed so it cannot
                // change the header mid-swipe; it is attached again once the pager starts
                // settling.
                ADGlucoseMeterChartFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.setOnChangeValueListener(null);
                }
            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                ADGlucoseMeterChartFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.setOnChangeValueListener(onChangeValueListener);
                }
            }
        }
    };


    /**
     * 上部の日付表示領域のスワイプ処理リスナ
     */
    private OnSwipeTouchListener mOnSwipeTouchListener = new OnSwipeTouchListener(this){

        // Non-null from the first swipe callback until the finger lifts, so one gesture turns at
        // most one page.
        private Object lock = null;
        @Override
        public void onSwipeLeft() {

            // A left swipe goes to the next page and a right swipe to the previous one, by calling
            // the arrow click handlers, which ignore the view passed in.
            if(lock == null) {
                lock = new Object();
                // 指を離すまでは1回のみページを切り替える
                onRightArrowClickListener.onClick(new View(getApplicationContext()));
            }
        }
        @Override
        public void onSwipeRight() {

            if(lock == null) {
                lock = new Object();
                onLeftArrowClickListener.onClick(new View(getApplicationContext()));
            }
        }
        @Override
        public void onUp(){
            // Releases the lock when the finger lifts so the next gesture can turn a page again.
            if ( lock != null) {
                lock = null;
            }
        }
    };

    /*
    ADMeasureFragmentActivityのオーバーライド
     */
    /**
     * 左の矢印の表示切替
     */
    @Override
    protected void onChangeLeftArrowVisible(int visible) {
        // The null check keeps the call harmless if the arrow has not been looked up yet.
        if (leftArrow != null) {
            leftArrow.setVisibility(visible);
        }

    }

    /**
     * 右の矢印の表示切替
     */
    @Override
    protected void onChangeRightArrowVisible(int visible) {
        // Same null guard as the left arrow.
        if (rightArrow != null) {
            rightArrow.setVisibility(visible);
        }
    }

    /**
     * グラフ領域の表示切替
     */
    @Override
    protected void onChangeGraphViewVisible(int visible) {
        // Shows or hides the whole chart tab.
        if (graphLayout != null) {
            graphLayout.setVisibility(visible);
        }
    }

    /**
     * リスト領域の表示変更
     */
    @Override
    protected void onChangeListViewVisible(int visible) {
        // Shows or hides the whole list tab.
        if (historyLayout != null) {
           historyLayout.setVisibility(visible);
        }
    }

    @Override
    protected void onChangeGraphType(int type) {
        // Header text per chart type: 101 shows the hours label, 102 the weeks label and 103 the
        // days label; other values leave it unchanged before the page dots are updated through
        // btnAction.
        if (type == 101) {
            graphXRangeText.setText(getResources().getString(R.string.graph_x_value_hours));
        } else if (type == 102) {
            graphXRangeText.setText(getResources().getString(R.string.graph_x_value_weeks));
        } else if (type == 103) {
            graphXRangeText.setText(getResources().getString(R.string.graph_x_value_days));
        }
        btnAction(chartType);
    }

    @Override
    protected void onRequestDisplayErrorValue() {
        // Clears the title and subtitle and shows the value_error text with the user's unit.
        setGraphTitleDate("", "");
        setValues(null, null, null);
    }

    @Override
    protected void onRequestRefreshListView() {
        // A fresh adapter is built from the current app-wide list each time, which also clears any
        // revealed delete button.
        historyAdapter = new GlucoseHistoryAdapter(getMeasureDataList());
        historyListView.setAdapter(historyAdapter);
    }

    @Override
    protected void onChangeGraphView(ArrayList<Lifetrack_infobean> array, Lifetrack_infobean presentData) {

        // Hands the data group and optional present reading to the fragment on the current page,
        // then refreshes the arrows even when there is no adapter.
        GlucoseMeterPagerAdapter adapter = getGraphAdapter();
        if (adapter != null) {
            ADGlucoseMeterChartFragment fragment = (ADGlucoseMeterChartFragment) adapter.getItem(graphViewPager.getCurrentItem());
            if (fragment != null) {
                fragment.changeGraphDatas(array, presentData);
            }
        }
        refreshArrows();
    }

    @Override
    protected void onRequestRefreshGraphView() {

        // Redraws the current page's chart and refreshes the arrows.
        GlucoseMeterPagerAdapter adapter = getGraphAdapter();
        if (adapter != null) {
            ADGlucoseMeterChartFragment fragment = (ADGlucoseMeterChartFragment)adapter.getItem(graphViewPager.getCurrentItem());
            if (fragment != null) {
                fragment.refreshChart();
            }
        }
        refreshArrows();
    }

    @Override
    protected ArrayList<Lifetrack_infobean> getMeasureDataList() {
        // All screens read the same app-wide glucose list from the measurement manager.
        return ((AndMedical_App_Global)getApplication()).getMeasuDataManager().getGmDataList();
    }

    /*
    privateメソッド
     */
    /**
     * グラフアダプターの取得を行う
     */
    private GlucoseMeterPagerAdapter getGraphAdapter() {

        // Null when the pager has not been looked up or has no adapter yet; callers return early
        // on null.
        if (graphViewPager == null || graphViewPager.getAdapter() == null) {
            return null;
        }

        return (GlucoseMeterPagerAdapter)graphViewPager.getAdapter();
    }

    /**
     * グルコース値情報をセットする
     * @param bean グルコースデータ
     */
    protected void setDisplayValue(Lifetrack_infobean bean){
        // A null reading or one without a date goes to the error display instead of the header
        // values.
        if (bean == null) {
            onRequestDisplayErrorValue();
            return;
        }

        String value = bean.getGlucoseValue();
        String unit = bean.getGlucoseUnit();

        String mealTime = bean.getGlucoseMealTime();
        String mealString = GlucoseUtilities.getMealString(context, mealTime);
        String dateString = bean.getDate();
        String timeString = bean.getTime();

        if (dateString != null && !dateString.isEmpty()) {
            setGraphTitleDate(dateString, timeString);
            setValues(value, unit, mealString);
        } else {
            onRequestDisplayErrorValue();
        }
    }

    /**
     * グラフタイトルをセットする
     */
    private void setGraphTitleDate(String date, String time) {

        // The title format follows chartType: day title for 101, week title for 102, month title
        // for 103; any other type, or a null result, leaves the title empty, and an empty date
        // clears both texts.
        TextView tv_title = (TextView)findViewById(R.id.tv_graph_title);
        TextView tv_title_date = (TextView)findViewById(R.id.tv_data_date_title);

        String title = "";
        if (date != null && !date.isEmpty()) {
            String graphDate = null;
            if (chartType == 101) {
                graphDate = ANDMedicalUtilities.FormatGraphDayTitle(context, date);
            } else if(chartType == 102) {
                graphDate = ANDMedicalUtilities.FormatGraphWeekTitle(context, date);
            } else if(chartType == 103) {
                graphDate = ANDMedicalUtilities.FormatGraphMonthTitle(date);
            }

            title = (graphDate != null) ? graphDate : title;
            tv_title.setText(title);
            tv_title_date.setText(generateGraphSubTitle(date, time));
        } else {
            tv_title.setText(title);
            tv_title_date.setText(title);
        }
    }


    /**
     * グラフのサブタイトルの日時を生成する
     * @param date 日付
     * @param time 時間
     */
    private String generateGraphSubTitle(String date, String time) {
        // Parses the joined "date T time" string with the pattern yyyy-MM-dd'T'HH:mm, using a new
        // formatter per call in the device's default time zone; a parse failure is only printed.
        String dateTime = date + "T" + time;
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

        Date parseDate = null;
        try {
             parseDate = form.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Daily and weekly subtitles show the medium date plus the time; monthly shows only the
        // date, and any other type returns an empty string.
        if (chartType == 101) {

            return ADDateParser.parseMediumDate(context, parseDate) + " " + ADDateParser.parseTime(context, parseDate);
        } else if(chartType == 102) {
            // weekly graph
            return ADDateParser.parseMediumDate(context, parseDate) + " " + ADDateParser.parseTime(context, parseDate);
        }else if (chartType == 103) {
            // monthly graph
            return ADDateParser.parseMediumDate(context, parseDate);
        }

        return "";
    }

    /**
     * 血糖値をセットする
     * @param value 表示する血糖値（nullの場合は表示値エラー時の処理を行う）
     * @param unit 単位
     */
    private void setValues(String value, String unit, String meal) {
        // Value and unit must both be present to show a number; otherwise value_error is shown,
        // and in both cases the unit view shows the user's preferred unit.
        TextView tv_value = (TextView)findViewById(R.id.tv_glucose_value);
        TextView tv_unit = (TextView)findViewById(R.id.tv_glucose_unit);
        String users_unit = GlucoseUtilities.getUsersGlucoseUnit(context);
        if (value != null && unit != null) {
            float _value = GlucoseUtilities.fixUnitValue(context, users_unit, unit, value);
            tv_value.setText(GlucoseUtilities.floatToString(_value, GlucoseUtilities.getUnitDecimal(context, users_unit)));
            tv_unit.setText(users_unit);

        } else {
            tv_value.setText(getString(R.string.value_error));
            tv_unit.setText(users_unit);
        }
    }

    /**
     * 現在のフラグメントを取得する
     */
    protected ADGlucoseMeterChartFragment getCurrentFragment(){

        // Null when there is no adapter; otherwise the adapter's item at the pager's current
        // index.
        GlucoseMeterPagerAdapter adapter = getGraphAdapter();

        return (adapter != null)
               ? (ADGlucoseMeterChartFragment)adapter.getItem(graphViewPager.getCurrentItem())
                : null;
    }

    /**
     * 末尾のデータを表示する
     */
    @Override
    protected void selectedLatestData(){

        // Shows the group at the last sorted index; for example a map with 3 keys uses index 2,
        // and an empty map asks for index -1, which getMapValueWithIndex answers with null, so the
        // error display is shown.
        HashMap<String, ArrayList<Lifetrack_infobean>> array = getSelectedDataMap();
        ArrayList<Lifetrack_infobean> latestTable = getMapValueWithIndex(array, array.size() - 1);
        if (latestTable != null) {
            onChangeGraphView(latestTable, null);
        } else {
            onRequestDisplayErrorValue();
        }

    }


    /**
     * セットされたindexからデータを取得する
     * @param map マップ
     * @param index インデックス
     * @return データ（存在しない場合はnull）
     */
    private ArrayList<Lifetrack_infobean> getMapValueWithIndex(HashMap<String, ArrayList<Lifetrack_infobean>> map, int index) {

        // Looks the index up in the sorted key list and returns the group for that key, or null
        // when the index is past the end or the map is empty.
        ArrayList<String>sortedList = getSortDateKeys(map);

        if (sortedList.size() > index && !map.isEmpty()) {
            return map.get(sortedList.get(index));
        }

        return null;
    }


    /**
     * Writes every reading to a CSV file in the cache directory in the background, then offers to
     * share it from the main thread.
     */
    public class ExportDatabaseCSVTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Progress dialog shown while the file is written and dismissed in onPostExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(GlucoseMeterPagerActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.dialog_message_export_db));
            this.dialog.show();
        }

        protected Boolean doInBackground(final String... args) {
            // ファイルの作成
            String fileName = ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".GM.csv";
            // The file name rule (user's file name plus ".GM.csv") is repeated in onPostExecute,
            // so both must change together.
            File file = new File(getCacheDir(), fileName);
            CSVWriter writer = null;
            try {

                // The first stream truncates the file and writes the three-byte UTF-8 byte order
                // mark, then closes.
                file.createNewFile();
                FileOutputStream output = new FileOutputStream(file, false);
                // BOMを記述
                output.write(0xEF);
                output.write(0xBB);
                output.write(0xBF);

                output.close();

                // The file is reopened in append mode so the CSV text follows the mark; Android's
                // default charset for OutputStreamWriter is UTF-8, matching it.
                output = new FileOutputStream(file, true);
                writer = new CSVWriter(new OutputStreamWriter(output));

                // ヘッダ
                Resources r = getResources();
                // Four header columns, in the same order as each data row: date, reading, unit,
                // meal.
                writer.writeNext(new String[]{r.getString(R.string.text_glucose_history_column_date),
                        r.getString(R.string.text_glucose_history_column_reading),
                        r.getString(R.string.text_glucose_history_column_unit),
                        r.getString(R.string.text_glucose_history_column_meal)});


                Lifetrack_infobean glucosevalue = new Lifetrack_infobean();
                // Reads the app-wide list and sorts it with the same call the history adapter
                // uses, so CSV rows follow the list order.
                ArrayList<Lifetrack_infobean> getinfobean = ((AndMedical_App_Global) getApplication()).getMeasuDataManager().getGmDataList();
                MeasuDataManager.sortDate(getinfobean, false);

                String unit;
                String glucosedate, glucoseunit, glucosemealtime, glucosevalueunit;

                for (int i = 0; i < getinfobean.size(); i++) {
                    glucosevalue = getinfobean.get(i);


                    // The date cell is built from the same date "T" time join as the list rows.
                    glucosedate = ANDMedicalUtilities.formatDispdateAdapter(glucosevalue.getDate().toString().trim() + "T" + glucosevalue.getTime().toString().trim());

                    unit = glucosevalue.getGlucoseUnit();
                    // 単位の変換/桁列の調整
                    String users_unit = GlucoseUtilities.getUsersGlucoseUnit(context);
                    // Each value is converted to the user's unit and rounded to that unit's
                    // decimals, exactly as in the list.
                    float value = GlucoseUtilities.fixUnitValue(context, users_unit, unit, glucosevalue.getGlucoseValue());
                    String fixted_value = GlucoseUtilities.floatToString(value, GlucoseUtilities.getUnitDecimal(context, users_unit));
                    glucoseunit = users_unit;
                    glucosevalueunit = fixted_value;
                    glucosemealtime = glucosevalue.getGlucoseMealTime();
                    writer.writeNext(new String[]{glucosedate,
                            glucosevalueunit,
                            glucoseunit,
                            GlucoseUtilities.getMealString(context, glucosemealtime)});
                }

                // Closed and cleared on success so the finally block does not close it a second
                // time.
                writer.close();
                writer = null;

                return true;
            } catch (SQLException e) {
                Log.e("MainActivity", e.getMessage(), e);
                return false;
            } catch (IOException e) {
                Log.e("MainActivity", e.getMessage(), e);
                return false;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Log.e("MainActivity", e.getMessage(), e);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The progress dialog is dismissed only if it is still showing.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            // On success a toast confirms the export and a send chooser opens with the CSV
            // attached through the FileProvider authority as plain text.
            if (success) {
                Toast.makeText(GlucoseMeterPagerActivity.this, getString(R.string.message_export_success), Toast.LENGTH_SHORT).show();
                // Email start
                String fileName = ANDMedicalUtilities.getFilesUserName(getApplicationContext()) + ".GM.csv";
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                String subject = getString(R.string.email_CSV_gm_dashboard, ANDMedicalUtilities.getFilesUserName(getApplicationContext())) + ".csv";
                email.putExtra(Intent.EXTRA_SUBJECT, subject);
                email.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_message_temp_file));
                // Attach the newly generated CSV file
                File imagePath = new File(getCacheDir(), fileName);
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), "jp.co.midetix.andconnect.fileprovider", imagePath);
                email.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(email, getString(R.string.chooser_title_sendmail)));
                // Email end

            } else {
                // Failure shows a short toast and opens no chooser.
                Toast.makeText(GlucoseMeterPagerActivity.this, "Export failed", Toast.LENGTH_SHORT).show();
            }
        }


    }/*
     * ライフサイクル
     */
    @Override
    protected void onResume() {
        // Arrow visibility is recomputed each time the screen comes back to the front.
        super.onResume();
        refreshArrows();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the receiver registration in onCreate.
        super.onDestroy();

        // 測定データの更新を通知するレシーバーを解除
        this.unregistMeasureDataRefreshReceive();
    }

    @Override
    public void onBackPressed() {
        // On tab 201 the activity finishes; on tab 202 the chart fragments are rebuilt first, and
        // both branches still fall through to the superclass handler.
        if(currentTabPosition == 201) {
            finish();
        } else if(currentTabPosition == 202) {
            reloadGraphAdapter();
        }
        super.onBackPressed();
    }

}
