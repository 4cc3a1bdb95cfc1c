package jp.co.midetix.andconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brarivan.SlideMenu;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.midetix.andconnect.Services.UploadBpReading;
import jp.co.midetix.andconnect.Services.UploadReadingsService;
import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.utilities.ANDMedicalUtilities;
import jp.co.midetix.andconnect.utilities.GlucoseUtilities;
import jp.co.midetix.andconnect.utilities.ThermometerUtilites;
import jp.co.midetix.andconnect.view.GlucoseReadingDisplayLayout;
import jp.co.midetix.andconnect.view.SpO2DisplayDataLayout;

/**
 * The hub after log-in: one row per kind of measurement with its latest reading, and the slide
 * menu. Unless started with "start_sync_hv" false, it sends the unsynced readings to the server.
 */
public class DashboardActivity extends ADBaseActivity {

    private SlideMenu mSlideMenu;
    private GlucoseReadingDisplayLayout mGlucoseLayout;
    private SpO2DisplayDataLayout mSpO2Layout;
    private String mUserName;

    // 手入力画面のリクエストコード
    private static final int REQUEST_MANUAL_INPUT = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.and_dashboard);

        mGlucoseLayout = (GlucoseReadingDisplayLayout) findViewById(R.id.ll_dashboard_glucose);
        mSpO2Layout = (SpO2DisplayDataLayout) findViewById(R.id.ll_dashboard_spo2);

        mUserName = ADSharedPreferences.getString("login_username", "");
        mSlideMenu = initSlideMenu();
        findViewById(R.id.iv_dashboard_share).setOnClickListener(v -> startActivity(new Intent(this, SharingActivity.class)));

        // 血糖値・体温の行はそれぞれのグラフ画面を開く
        mGlucoseLayout.setOnClickListener(open(GlucoseMeterPagerActivity.class));
        findViewById(R.id.ll_dashboard_thermometer).setOnClickListener(open(ThermometerPagerActivity.class));
        // SpO2・活動量・血圧・体重の行もそれぞれのグラフ画面を開く
        mSpO2Layout.setOnClickListener(open(PulseOximeterPagerActivity.class));
        findViewById(R.id.ll_dashboard_activity).setOnClickListener(open(ActivityMonitorPagerActivity.class));
        findViewById(R.id.ll_dashboard_bp).setOnClickListener(open(BloodPressurePagerActivity.class));
        findViewById(R.id.ll_dashboard_weight).setOnClickListener(open(WeightScalePagerActivity.class));
        // 各行の「+」は手入力画面を開く
        findViewById(R.id.button_plus_bp).setOnClickListener(manualInput("bp"));
        mGlucoseLayout.findViewById(R.id.button_plus).setOnClickListener(manualInput("glucose"));
        mSpO2Layout.findViewById(R.id.button_plus).setOnClickListener(manualInput("spo"));
        findViewById(R.id.button_plus_ws).setOnClickListener(manualInput("ws"));

        // The guest has no account to send readings to.
        if (getIntent().getBooleanExtra("start_sync_hv", true) && !mUserName.equalsIgnoreCase("Guest")) {
            startSync(UploadReadingsService.class);
            startSync(UploadBpReading.class);
        }
    }

    private View.OnClickListener open(final Class<?> screen) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DashboardActivity.this, screen));
            }
        };
    }

    private View.OnClickListener manualInput(final String inputType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, GlucoseMeterInputActivity.class);
                intent.putExtra("InputType", inputType);
                startActivityForResult(intent, REQUEST_MANUAL_INPUT);
            }
        };
    }

    /**
     * 手入力の血圧・SpO2・体重を測定値として保存する (血糖値は入力画面が保存する)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MANUAL_INPUT || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        Lifetrack_infobean bean = manualReading();
        list.add(bean);
        DataBase db = mUserName.equalsIgnoreCase("Guest") ? new DataBase(this) : new DataBase(this, mUserName);
        Bundle bp = data.getBundleExtra("manual_bp");
        Bundle spo = data.getBundleExtra("manual_spo");
        Bundle ws = data.getBundleExtra("manual_ws");
        if (bp != null) {
            bean.setReadingType("bp");
            bean.setSystolic(bp.getString("systolic"));
            bean.setDiastolic(bp.getString("diastolic"));
            bean.setPulse(bp.getString("pulseRate"));
            db.bpEntry(list);
        } else if (spo != null) {
            bean.setReadingType("spo2");
            bean.setSpO2(spo.getString("spo_oxygen"));
            bean.setSpO2PR(spo.getString("spo_pulse"));
            db.spo2Entry(list);
        } else if (ws != null) {
            bean.setReadingType("weight");
            bean.setWeight(String.valueOf(ws.getDouble("weight")));
            bean.setWeightUnit(ws.getString("unit"));
            db.weighttrackentry(list);
        }
        db.close();
    }

    /** A reading taken now, entered by hand. */
    private static Lifetrack_infobean manualReading() {
        Calendar cal = Calendar.getInstance();
        Lifetrack_infobean bean = new Lifetrack_infobean();
        bean.setDate(String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
        bean.setTime(String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
        bean.setDateTimeStamp(String.valueOf(cal.getTimeInMillis()));
        bean.setDeviceId("manual");
        bean.setIsSynced("no");
        return bean;
    }

    private void startSync(Class<?> service) {
        Intent intent = new Intent(this, service);
        intent.putExtra("login_username", mUserName);
        intent.putExtra("userID", ADSharedPreferences.getString("userId", ""));
        intent.putExtra("auth_token", ADSharedPreferences.getString("auth_token", ""));
        intent.putExtra("deviceid", "");
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MeasuDataManager data = ((AndMedical_App_Global) getApplication()).getMeasuDataManager();
        data.syncAll();

        Lifetrack_infobean am = latest(data.getAmDataList());
        setRow(R.id.tv_dashboard_activity_value, R.id.tv_dashboard_activity_date, am, am == null ? "" : am.getSteps() + " " + getString(R.string.dashboard_unit_steps));

        Lifetrack_infobean bp = latest(data.getBpDataList());
        setRow(R.id.tv_dashboard_bp_value, R.id.tv_dashboard_bp_date, bp, bp == null ? "" : bp.getSystolic() + "/" + bp.getDiastolic() + " mmHg  " + bp.getPulse() + " bpm");

        Lifetrack_infobean ws = latest(data.getWsDataList());
        setRow(R.id.tv_dashboard_weight_value, R.id.tv_dashboard_weight_date, ws, ws == null ? "" : ws.getWeight() + " " + ws.getWeightUnit());

        Lifetrack_infobean tm = latest(data.getTmDataList());
        String temperature = "";
        if (tm != null) {
            DecimalFormat format = ThermometerUtilites.getDegreeUnitFromThermometerName(tm);
            temperature = format != null && ThermometerUtilites.checkErrData(tm)
                    ? format.format(ThermometerUtilites.convertValueFromDegreeUnit(tm)) + " " + ThermometerUtilites.getCurrentUnit(this)
                    : getString(R.string.value_error);
        }
        setRow(R.id.tv_dashboard_thermometer_value, R.id.tv_dashboard_thermometer_date, tm, temperature);

        Lifetrack_infobean gm = latest(data.getGmDataList());
        if (gm == null) {
            mGlucoseLayout.setDataNull("yes".equals(GlucoseUtilities.getUserGlucoseEnable(this)));
        } else {
            mGlucoseLayout.setData(gm);
        }
        Lifetrack_infobean ox = latest(data.getOxDataList());
        if (ox == null) {
            mSpO2Layout.setDataNull("yes".equals(GlucoseUtilities.getUsersSpOEnable(this)));
        } else {
            mSpO2Layout.setData(ox);
        }
        showManualEntryButtons();
    }

    /** A kind's "+" shows only when its manual-entry setting (SettingActivity) is "yes". */
    private void showManualEntryButtons() {
        View[] plus = {mGlucoseLayout.findViewById(R.id.button_plus), findViewById(R.id.button_plus_bp),
                findViewById(R.id.button_plus_ws), mSpO2Layout.findViewById(R.id.button_plus)};
        String[] settings = {ADSharedPreferences.SET_GLUCOSE_VALUE, ADSharedPreferences.SET_BLOOD_PRESSURE,
                ADSharedPreferences.SET_WEIGHT_SCALE, ADSharedPreferences.SET_PULSE_OX};
        // Until the settings screen writes a kind's key, the user's own setting (what the screen shows) counts.
        String[] users = {GlucoseUtilities.getUserGlucoseEnable(this), GlucoseUtilities.getUsersBpEnable(this),
                GlucoseUtilities.getUsersWsEnable(this), GlucoseUtilities.getUsersSpOEnable(this)};
        for (int i = 0; i < plus.length; i++) {
            boolean on = "yes".equals(ADSharedPreferences.getString(settings[i], users[i]));
            plus[i].setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** The newest reading of a list, or null. */
    private static Lifetrack_infobean latest(ArrayList<Lifetrack_infobean> list) {
        if (list.isEmpty()) {
            return null;
        }
        ArrayList<Lifetrack_infobean> sorted = new ArrayList<Lifetrack_infobean>(list);
        MeasuDataManager.sortDate(sorted, true);
        return sorted.get(sorted.size() - 1);
    }

    private void setRow(int valueId, int dateId, Lifetrack_infobean reading, String value) {
        ((TextView) findViewById(valueId)).setText(value);
        ((TextView) findViewById(dateId)).setText(reading == null ? "" : ANDMedicalUtilities.FormatDashboardDispDate(this, reading.getDate() + "T" + reading.getTime()));
    }

    @Override
    public void onBackPressed() {
        if (mSlideMenu.isShown()) {
            mSlideMenu.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public SlideMenu getSlideMenu() {
        return mSlideMenu;
    }
}
