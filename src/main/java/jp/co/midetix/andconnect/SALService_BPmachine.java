package jp.co.midetix.andconnect;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.gatt.ADGattUUID;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/**
 * Base of the blood-pressure monitor's BLE service: the GATT UUIDs, the command state, the handler
 * that keeps the device information read, the binding, and the receiver that stores each reading
 * the service broadcasts ("BP") as a blood-pressure reading of the logged-in user.
 */
public abstract class SALService_BPmachine extends Service {

    private static final String TAG = "SALService_BPmachine";

    /** Blood pressure service */
    public static final UUID BP_SERVICE = ADGattUUID.BloodPressureService;
    /** Blood pressure measurement (indicated) */
    public static final UUID BP_CHAR = ADGattUUID.fromShortValue(0x2A35);
    /** Blood pressure feature */
    public static final UUID BP_FEATURE = ADGattUUID.fromShortValue(0x2A49);
    /** Client characteristic configuration of BP_CHAR */
    public static final UUID SAL_DEV_DATA_CONFIG_UUID = ADGattUUID.ClientCharacteristicConfiguration;
    /** The maker's command characteristic */
    public static final UUID SAL_DEV_COMMAND_UUID = ADGattUUID.AndCustomCharacteristic;
    /** Device information service */
    public static final UUID DEVICE_INFO_SERVICE_UUID = ADGattUUID.fromShortValue(0x180A);

    protected BluetoothDevice mDevice;
    /** The command last sent (4095 = a custom command) */
    protected int nCurrentCommand;
    /** Set when the device answered the command last sent */
    protected boolean bPacketReplyRcvd;
    /** The device information kind being read */
    protected int nDevInfoType;

    /** Receives the device information strings the service reads */
    protected Handler objDevDataHandler = new Handler(Looper.getMainLooper());

    public class LocalBinder extends Binder {
        public SALService_BPmachine getService() {
            return SALService_BPmachine.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private final BroadcastReceiver mReadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            storeReading(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(SALBLEService43_BPmachine.ACTION_DATA_AVAILABLE_BP);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReadingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only senders holding this app's signature permission reach the receiver.
            registerReceiver(mReadingReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReadingReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public abstract int connectToDevice(String DeviceAddr);

    public abstract int disconnectFromDevice();

    public abstract int sendCustomCommand(byte[] cmdBytes);

    protected abstract int sendCommandToDevice(int nCommand);

    protected abstract int readDeviceInfoString(UUID uuidCharecteristicId);

    /** Stores a "BP" broadcast (sys, dia, pul, date yyyy-MM-dd, time HH:mm) as a reading. */
    private void storeReading(Intent intent) {
        String userName = ADSharedPreferences.getString("login_username", "");
        if (userName.isEmpty()) {
            return;
        }
        Lifetrack_infobean bean = new Lifetrack_infobean();
        bean.setSystolic(intent.getStringExtra("sys"));
        bean.setDiastolic(intent.getStringExtra("dia"));
        bean.setPulse(intent.getStringExtra("pul"));
        bean.setDate(intent.getStringExtra("date"));
        bean.setTime(intent.getStringExtra("time"));
        try {
            bean.setDateTimeStamp(String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .parse(bean.getDate() + " " + bean.getTime()).getTime()));
        } catch (ParseException e) {
            Log.w(TAG, "reading time", e);
            return;
        }
        bean.setDeviceId(mDevice == null ? "" : mDevice.getAddress());
        bean.setIsSynced("no");
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        list.add(bean);

        DataBase db = userName.equalsIgnoreCase("Guest") ? new DataBase(this) : new DataBase(this, userName);
        db.bpEntry(list);
        db.close();
        ((AndMedical_App_Global) getApplication()).getMeasuDataManager().syncMeasudata(MeasuDataManager.TYPE_BP, true);
    }
}
