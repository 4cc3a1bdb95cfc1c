/*
 * Serves as the hub screen. onCreate wires each row to its graph screen and each "+" to the
 * manual-entry screen. Unless the "start_sync_hv" extra is false or the user is the guest, it also
 * starts two upload services with credentials from shared preferences. onResume runs
 * MeasuDataManager.syncAll and fills each row with its newest reading. Manual blood-pressure, SpO2
 * and weight entries return through onActivityResult and are written to the user's or the guest's
 * DataBase. At the same time it scans BLE for devices advertising the Blood Pressure service and
 * offers them in the DetectedFragment panel. When CoolDeviceLibrary broadcasts its finish action,
 * the stored results for the chosen device are converted, saved and shown in the blood-pressure
 * row. onDestroy undoes the receiver and the scan.
 */
package jp.co.midetix.andconnect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brarivan.SlideMenu;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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
import jp.co.midetix.andconnect.view.detected.DetectedFragment;
import jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary;
import jp.co.midetix.cooldevicelibrary.ble.gatt.BloodPressureService;

/**
 * The hub after log-in: one row per kind of measurement with its latest reading, and the slide
 * menu. Unless started with "start_sync_hv" false, it sends the unsynced readings to the server.
 */
public class DashboardActivity extends ADBaseActivity implements DetectedFragment.OnDetectedFragmentListener {

    private SlideMenu mSlideMenu;
    private GlucoseReadingDisplayLayout mGlucoseLayout;
    private SpO2DisplayDataLayout mSpO2Layout;
    /**
     * Read once in onCreate. "Guest", in any case, selects the guest database and skips the
     * uploads.
     */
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
        // The share icon opens SharingActivity.
        findViewById(R.id.iv_dashboard_share).setOnClickListener(v -> startActivity(new Intent(this, SharingActivity.class)));
        initDetectedPanel();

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
        // The glucose and SpO2 "+" buttons are looked up inside their own row layouts, because
        // both rows use the same button_plus id.
        mGlucoseLayout.findViewById(R.id.button_plus).setOnClickListener(manualInput("glucose"));
        mSpO2Layout.findViewById(R.id.button_plus).setOnClickListener(manualInput("spo"));
        findViewById(R.id.button_plus_ws).setOnClickListener(manualInput("ws"));

        // The guest has no account to send readings to.
        if (getIntent().getBooleanExtra("start_sync_hv", true) && !mUserName.equalsIgnoreCase("Guest")) {
            // Both services get the same extras, with deviceid sent empty.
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
        // Only an OK result of the manual-entry request that carries data is stored.
        if (requestCode != REQUEST_MANUAL_INPUT || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        // One bean is filled for whichever bundle is found and passed as a one-element list to the
        // matching entry method.
        Lifetrack_infobean bean = manualReading();
        list.add(bean);
        DataBase db = mUserName.equalsIgnoreCase("Guest") ? new DataBase(this) : new DataBase(this, mUserName);
        Bundle bp = data.getBundleExtra("manual_bp");
        Bundle spo = data.getBundleExtra("manual_spo");
        Bundle ws = data.getBundleExtra("manual_ws");
        // Checked in the order bp, spo, ws, and only the first bundle present is stored. With none
        // present nothing is written, but the database is still closed.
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
            // The weight is stored as the text of the double; for example, 65.5 becomes "65.5".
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
        // Calendar months count from 0, hence the +1; for example, March has MONTH 2 and is
        // written "03". Locale.US keeps the digits ASCII.
        bean.setDate(String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
        bean.setTime(String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
        // The timestamp is milliseconds since the epoch, as text.
        bean.setDateTimeStamp(String.valueOf(cal.getTimeInMillis()));
        bean.setDeviceId("manual");
        // "no" leaves the reading marked as unsynced.
        bean.setIsSynced("no");
        return bean;
    }

    /**
     * Passes the user name, id and auth token from shared preferences to the given upload service.
     */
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
        // syncAll runs before any list is read, so every row below uses the same refreshed
        // manager.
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
            // The temperature shows the error text when no format is found for the reading or
            // checkErrData rejects it. Otherwise it shows the converted value with the user's
            // current unit.
            temperature = format != null && ThermometerUtilites.checkErrData(tm)
                    ? format.format(ThermometerUtilites.convertValueFromDegreeUnit(tm)) + " " + ThermometerUtilites.getCurrentUnit(this)
                    : getString(R.string.value_error);
        }
        setRow(R.id.tv_dashboard_thermometer_value, R.id.tv_dashboard_thermometer_date, tm, temperature);

        Lifetrack_infobean gm = latest(data.getGmDataList());
        if (gm == null) {
            // With no glucose reading, the row is told whether the user's glucose setting is
            // "yes"; SpO2 below works the same way.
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
        // The three arrays are parallel: index 0 is glucose, 1 blood pressure, 2 weight and 3 SpO2
        // in each one.
        View[] plus = {mGlucoseLayout.findViewById(R.id.button_plus), findViewById(R.id.button_plus_bp),
                findViewById(R.id.button_plus_ws), mSpO2Layout.findViewById(R.id.button_plus)};
        String[] settings = {ADSharedPreferences.SET_GLUCOSE_VALUE, ADSharedPreferences.SET_BLOOD_PRESSURE,
                ADSharedPreferences.SET_WEIGHT_SCALE, ADSharedPreferences.SET_PULSE_OX};
        // Until the settings screen writes a kind's key, the user's own setting (what the screen shows) counts.
        String[] users = {GlucoseUtilities.getUserGlucoseEnable(this), GlucoseUtilities.getUsersBpEnable(this),
                GlucoseUtilities.getUsersWsEnable(this), GlucoseUtilities.getUsersSpOEnable(this)};
        for (int i = 0; i < plus.length; i++) {
            // The settings key wins once written. Until then the user's own setting is the
            // default.
            boolean on = "yes".equals(ADSharedPreferences.getString(settings[i], users[i]));
            // INVISIBLE keeps the button's space, so the row layout does not shift.
            plus[i].setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** The newest reading of a list, or null. */
    private static Lifetrack_infobean latest(ArrayList<Lifetrack_infobean> list) {
        if (list.isEmpty()) {
            return null;
        }
        // The copy leaves the manager's list in its own order. After sortDate with true, the last
        // element is taken as the newest.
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
        // Back first closes an open slide menu and only otherwise leaves the screen.
        if (mSlideMenu.isShown()) {
            mSlideMenu.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initDetectedPanel. The scan is stopped only when one was
        // started.
        unregisterReceiver(mCdlReceiver);
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
    }

    // ---- nearby blood-pressure monitors (DetectedFragment) and the library's results ----

    /** Blood Pressure service (0x1810), which the library's monitors advertise. */
    private static final ParcelUuid BLOOD_PRESSURE_SERVICE = ParcelUuid.fromString("00001810-0000-1000-8000-00805f9b34fb");

    private DetectedFragment mDetectedFragment;
    /**
     * Named devices seen by the scan, each once, in the order found.
     */
    private final ArrayList<BluetoothDevice> mDetectedDevices = new ArrayList<BluetoothDevice>();
    private BluetoothLeScanner mScanner;
    /** The monitor the library was started with: its stored results are keyed by this name. */
    private String mCdlDeviceName;

    /** Lays the panel over the dashboard, listens to the library and scans for its monitors. */
    private void initDetectedPanel() {
        // The panel layout is added over the dashboard, filling the window.
        addContentView(getLayoutInflater().inflate(R.layout.and_dashboard_detected, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mDetectedFragment = new DetectedFragment();
        mDetectedFragment.setOnDetectedFragmentListener(this);
        getFragmentManager().beginTransaction().add(R.id.fl_dashboard_detected, mDetectedFragment).commit();

        // From API 33 the receiver is registered as not exported. Earlier versions guard it with a
        // permission named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCdlReceiver, CoolDeviceLibrary.getCoolDeviceLibraryIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCdlReceiver, CoolDeviceLibrary.getCoolDeviceLibraryIntentFilter(),
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a Bluetooth manager or adapter, the scanner stays null, no scan runs and the
        // panel gets no devices.
        mScanner = manager == null || manager.getAdapter() == null ? null : manager.getAdapter().getBluetoothLeScanner();
        if (mScanner != null) {
            // Only advertisements carrying the Blood Pressure service UUID are reported.
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(BLOOD_PRESSURE_SERVICE).build();
            mScanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), mScanCallback);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Unnamed devices and devices already listed are skipped.
            if (device.getName() == null || mDetectedDevices.contains(device)) {
                return;
            }
            mDetectedDevices.add(device);
            // The first monitor found shows the panel's arrow (once the panel is measured).
            if (mDetectedDevices.size() == 1 && mDetectedFragment.isReady()) {
                mDetectedFragment.showArrowView(true);
            }
        }
    };

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The panel is measured on the first layout; the arrow is shown after that.
        if (!mDetectedFragment.isReady()) {
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on its first call, so the check runs once per registration.
                    getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The panel measures itself in its own listener of this pass: the arrow comes after it.
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            // The arrow shows only when the scan has found a device by then.
                            if (mDetectedFragment.isReady() && !mDetectedDevices.isEmpty()) {
                                mDetectedFragment.showArrowView(true);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onShowDetectedFragment() {
    }

    @Override
    public void onHiddenDetectedFragment() {
    }

    @Override
    public DetectedFragment.DetectedFragmentItem onShowDetectedDialog() {
        DetectedFragment.DetectedFragmentItem item = new DetectedFragment.DetectedFragmentItem();
        // The dialog gets a copy, so later scan results do not change the list it shows.
        item.setDeviceArrayList(new ArrayList<BluetoothDevice>(mDetectedDevices));
        item.setUserMailAddress(ADSharedPreferences.getString("login_email", ""));
        item.setUserNickname(mUserName);
        // The nickname is passed as not to be updated.
        item.setIsUserNicknameUpdate(false);
        return item;
    }

    @Override
    public void onSelectedDeviceName(String deviceName) {
        // Read by readCdlResults to pick the library's stored results. It stays null until a
        // device name is selected.
        mCdlDeviceName = deviceName;
    }

    /** When the library finishes, its unread results become blood-pressure readings here. */
    private final BroadcastReceiver mCdlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CoolDeviceLibrary.ACTION_FINISH_CDL.equals(intent.getAction())) {
                readCdlResults();
            }
        }
    };

    private void readCdlResults() {
        String mail = ADSharedPreferences.getString("login_email", "");
        // With no stored results for this device and e-mail, the library is not read.
        if (CoolDeviceLibrary.getCountStoredData(this, mCdlDeviceName, mail) == 0) {
            return;
        }
        CoolDeviceLibrary.readStoredDataFromCoolDeviceLibrary(this, mCdlDeviceName, mail, new CoolDeviceLibrary.Callback() {
            @Override
            public void onReceiveStoredData(ArrayList<CoolDeviceLibrary.StoredData> storedDataArrayList) {
                // The readings are saved inside the callback. The row is then refreshed on the UI
                // thread.
                DataBase db = mUserName.equalsIgnoreCase("Guest") ? new DataBase(DashboardActivity.this) : new DataBase(DashboardActivity.this, mUserName);
                db.bpEntry(toReadings(storedDataArrayList));
                db.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MeasuDataManager data = ((AndMedical_App_Global) getApplication()).getMeasuDataManager();
                        // syncAll runs again so the manager includes the readings just saved. Only
                        // the blood-pressure row is redrawn.
                        data.syncAll();
                        Lifetrack_infobean bp = latest(data.getBpDataList());
                        setRow(R.id.tv_dashboard_bp_value, R.id.tv_dashboard_bp_date, bp, bp == null ? "" : bp.getSystolic() + "/" + bp.getDiastolic() + " mmHg  " + bp.getPulse() + " bpm");
                    }
                });
            }
        });
    }

    /** The library's results as the app's blood-pressure readings (mmHg; error results are left out). */
    static ArrayList<Lifetrack_infobean> toReadings(ArrayList<CoolDeviceLibrary.StoredData> storedDataArrayList) {
        // Results with a systolic or diastolic of 2047 are dropped.
        ArrayList<Lifetrack_infobean> readings = new ArrayList<Lifetrack_infobean>();
        for (CoolDeviceLibrary.StoredData storedData : storedDataArrayList) {
            BloodPressureService.BloodPressureItem item = BloodPressureService.readCharacteristic(storedData.getBpmCharacteristic());
            if (item.getSystolic() == 2047 || item.getDiastolic() == 2047) {
                continue;
            }
            // kPa results are kept in mmHg like every other reading (1 kPa = 7.50062 mmHg).
            float factor = item.getUnit() == 0 ? 1f : 7.50062f;
            Lifetrack_infobean bp = new Lifetrack_infobean();
            bp.setReadingType("bp");
            bp.setSystolic(String.valueOf(Math.round(item.getSystolic() * factor)));
            bp.setDiastolic(String.valueOf(Math.round(item.getDiastolic() * factor)));
            float pulse = item.getPulseRate() == null ? 0 : item.getPulseRate().getPulseRate();
            // A missing pulse rate counts as 0, and 2047 or -2048 are also saved as "0". Other
            // values are rounded, so 72.4 becomes "72".
            bp.setPulse(pulse == 2047 || pulse == -2048 ? "0" : String.valueOf(Math.round(pulse)));
            // The formatters use Locale.US, so date and time match the manual readings' ASCII
            // format.
            bp.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(storedData.getMeasurementTime()));
            bp.setTime(new SimpleDateFormat("HH:mm", Locale.US).format(storedData.getMeasurementTime()));
            bp.setDateTimeStamp(String.valueOf(storedData.getMeasurementTime().getTime()));
            // The device id is the device name reported by the library.
            bp.setDeviceId(storedData.getDeviceName());
            bp.setIsSynced("no");
            readings.add(bp);
        }
        return readings;
    }

    @Override
    public SlideMenu getSlideMenu() {
        return mSlideMenu;
    }
}
