package jp.co.midetix.andconnect.gatt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.co.midetix.andconnect.MeasuDataManager;
import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/**
 * BLE 接続サービス<br>
 * Scans for the app's devices, connects (asking for a bond first when the device has none),
 * discovers the services, enables the weight indications and writes the custom commands. Each
 * step is told to the bound screens by a broadcast of BleConnectionFilter; a weight measurement is
 * stored as the logged-in user's weight reading.
 */
public class BleConnectService extends Service {

    private static final String TAG = "BleConnectService";

    public static final String ACTION_DEVICE_SCAN = "com.andmedical.gatt.action.device_scan";
    public static final String ACTION_DEVICE_SETUP = "com.andmedical.gatt.action.device_setup";
    public static final String ACTION_DEVICE_REQUEST_PAIRING = "com.andmedical.gatt.action.device_request_pairing";
    public static final String ACTION_DISCOVERED_SERVICES = "com.andmedical.gatt.action.discovered_services";
    public static final String ACTION_READ_CHARACTER = "com.andmedical.gatt.action.read_character";
    public static final String ACTION_WRITE_CHARACTER = "com.andmedical.gatt.action.write_character";

    /** device_scan: the found device's address */
    public static final String KEY_DEVICE_ADDRESS = "com.andmedical.gatt.DeviceAddressKey";
    /** write_character: true when the write succeeded */
    public static final String KEY_RESULT = "com.andmedical.gatt.ResultKey";
    /** write_character: the written characteristic's UUID */
    public static final String KEY_UUID_STRING = "com.andmedical.gatt.UUIDStringKey";

    /** The six actions above */
    public static IntentFilter BleConnectionFilter = new IntentFilter();

    static {
        BleConnectionFilter.addAction(ACTION_DEVICE_SCAN);
        BleConnectionFilter.addAction(ACTION_DEVICE_SETUP);
        BleConnectionFilter.addAction(ACTION_DEVICE_REQUEST_PAIRING);
        BleConnectionFilter.addAction(ACTION_DISCOVERED_SERVICES);
        BleConnectionFilter.addAction(ACTION_READ_CHARACTER);
        BleConnectionFilter.addAction(ACTION_WRITE_CHARACTER);
    }

    /** The services a device must advertise to be found */
    private static final UUID[] SCAN_SERVICES = {ADGattUUID.WeightScaleService,
            ADGattUUID.BloodPressureService, ADGattUUID.AndCustomService};

    /** Preference: the address of the device set up last */
    private static final String KEY_SETUP_DEVICE = "ble_setup_device_address";
    /** Preference prefix: the user names of a device's seven slots */
    private static final String KEY_USER_SLOTS = "ble_user_slots_";
    /** A free slot, as TranstekPairing reads it */
    public static final String NO_NAME = "no_name";
    public static final int USER_SLOT_COUNT = 7;

    private final IBinder mBinder = new BleConnectionBinder();
    private BluetoothLeScanner mScanner;
    /** The addresses found by the running scan with the service each advertised */
    private final Map<String, UUID> mFoundDevices = new HashMap<String, UUID>();
    private BluetoothGatt mBluetoothGatt;

    public class BleConnectionBinder extends Binder {
        public BleConnectService getService() {
            return BleConnectService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stopScanDevice();
        disConnectDevice();
        super.onDestroy();
    }

    // ---- scan ----

    /** Starts an LE scan; each newly found device is broadcast once as device_scan. */
    public void startScanDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "Bluetooth is off");
            return;
        }
        stopScanDevice();
        mScanner = adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            return;
        }
        mFoundDevices.clear();
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        for (UUID uuid : SCAN_SERVICES) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        mScanner.startScan(filters, new ScanSettings.Builder().build(), mScanCallback);
    }

    public void stopScanDevice() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    /** The first of the scanned services the device advertised, or null when it was not found. */
    public UUID getAdvertisedService(String address) {
        return mFoundDevices.get(address);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            if (mFoundDevices.containsKey(address)) {
                return;
            }
            mFoundDevices.put(address, advertisedService(result.getScanRecord()));
            Intent intent = new Intent(ACTION_DEVICE_SCAN);
            intent.putExtra(KEY_DEVICE_ADDRESS, address);
            sendBroadcast(intent);
        }
    };

    private static UUID advertisedService(ScanRecord record) {
        if (record != null && record.getServiceUuids() != null) {
            for (UUID uuid : SCAN_SERVICES) {
                if (record.getServiceUuids().contains(new ParcelUuid(uuid))) {
                    return uuid;
                }
            }
        }
        return ADGattUUID.AndCustomService;
    }

    // ---- connection ----

    /** The device set up last, or null. */
    public BluetoothDevice getSetupDevice() {
        String address = ADSharedPreferences.getString(KEY_SETUP_DEVICE, "");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (address.isEmpty() || adapter == null) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    /**
     * Connects to a device; one without a bond is asked for one first and device_request_pairing
     * is sent, so the screen reconnects once the bond is made.
     */
    public boolean connectDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device.getBondState() != BluetoothDevice.BOND_BONDED && device.createBond()) {
            sendBroadcast(new Intent(ACTION_DEVICE_REQUEST_PAIRING));
            return true;
        }
        return reConnectDevice(address);
    }

    /** Opens a new GATT connection to a (bonded or known) device. */
    public boolean reConnectDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        disConnectDevice();
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disConnectDevice() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /** The connected device is kept as the set-up device. */
    public void setupSuccess() {
        if (mBluetoothGatt != null) {
            ADSharedPreferences.putString(KEY_SETUP_DEVICE, mBluetoothGatt.getDevice().getAddress());
        }
    }

    // ---- commands ----

    /**
     * Writes the acceleration of gravity to the custom characteristic; the result comes as
     * write_character. False when not connected or the device lacks the characteristic.
     *
     * @throws IllegalArgumentException outside 9.744 .. 9.999
     */
    public boolean setupAccelerationGravity(float value) {
        BluetoothGattCharacteristic characteristic = customCharacteristic();
        if (characteristic == null) {
            return false;
        }
        AccelerationGravity.convertCommandFromFloatValue(characteristic, value);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic customCharacteristic() {
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = mBluetoothGatt.getService(ADGattUUID.AndCustomService);
        return service == null ? null : service.getCharacteristic(ADGattUUID.AndCustomCharacteristic);
    }

    /**
     * The user slot chosen on the multi-user scale (1..7, 8 = guest): the slot is kept under the
     * user's name for the connected device; the guest takes no slot.
     */
    public boolean functionHandler(String userName, int userNumber) {
        if (mBluetoothGatt == null || userNumber < 1 || userNumber > USER_SLOT_COUNT) {
            return false;
        }
        String address = mBluetoothGatt.getDevice().getAddress();
        String[] slots = getUserSlots(address);
        slots[userNumber - 1] = userName;
        ADSharedPreferences.putString(KEY_USER_SLOTS + address, new JSONArray(java.util.Arrays.asList(slots)).toString());
        return true;
    }

    /** The seven slot names kept for a device, NO_NAME for a free one. */
    public String[] getUserSlots(String address) {
        String[] slots = new String[USER_SLOT_COUNT];
        java.util.Arrays.fill(slots, NO_NAME);
        try {
            JSONArray kept = new JSONArray(ADSharedPreferences.getString(KEY_USER_SLOTS + address, "[]"));
            for (int i = 0; i < kept.length() && i < USER_SLOT_COUNT; i++) {
                slots[i] = kept.getString(i);
            }
        } catch (JSONException e) {
            Log.w(TAG, "user slots", e);
        }
        return slots;
    }

    // ---- GATT ----

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "connection state " + newState + " status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED && gatt == mBluetoothGatt) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            sendBroadcast(new Intent(ACTION_DEVICE_SETUP));
            // The weight indications are enabled first; discovered_services follows the
            // descriptor write, so the screen's command write does not meet a busy GATT.
            BluetoothGattService scale = gatt.getService(ADGattUUID.WeightScaleService);
            BluetoothGattCharacteristic measurement = scale == null ? null
                    : scale.getCharacteristic(ADGattUUID.WeightScaleMeasurement);
            BluetoothGattDescriptor config = measurement == null ? null
                    : measurement.getDescriptor(ADGattUUID.ClientCharacteristicConfiguration);
            if (config != null) {
                gatt.setCharacteristicNotification(measurement, true);
                config.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                if (gatt.writeDescriptor(config)) {
                    return;
                }
            }
            sendBroadcast(new Intent(ACTION_DISCOVERED_SERVICES));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            sendBroadcast(new Intent(ACTION_DISCOVERED_SERVICES));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Intent intent = new Intent(ACTION_WRITE_CHARACTER);
            intent.putExtra(KEY_RESULT, status == BluetoothGatt.GATT_SUCCESS);
            intent.putExtra(KEY_UUID_STRING, characteristic.getUuid().toString());
            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (ADGattUUID.WeightScaleMeasurement.equals(characteristic.getUuid())) {
                storeWeight(AndCustomWeightScaleMeasurement.readCharacteristic(characteristic, gatt));
                sendBroadcast(new Intent(ACTION_READ_CHARACTER));
            }
        }
    };

    /** Stores a measurement bundle as the logged-in user's weight reading. */
    private void storeWeight(Bundle measurement) {
        String userName = ADSharedPreferences.getString("login_username", "");
        if (userName.isEmpty()) {
            return;
        }
        Calendar taken = Calendar.getInstance();
        taken.clear();
        taken.set(measurement.getInt("year"), measurement.getInt("month") - 1, measurement.getInt("day"),
                measurement.getInt("hours"), measurement.getInt("minutes"), measurement.getInt("seconds"));

        Lifetrack_infobean bean = new Lifetrack_infobean();
        bean.setWeight(String.format(Locale.US, "%.1f", measurement.getDouble("weight")));
        bean.setWeightUnit(measurement.getString("unit"));
        bean.setDate(String.format(Locale.US, "%04d-%02d-%02d", measurement.getInt("year"),
                measurement.getInt("month"), measurement.getInt("day")));
        bean.setTime(String.format(Locale.US, "%02d:%02d", measurement.getInt("hours"), measurement.getInt("minutes")));
        bean.setDateTimeStamp(String.valueOf(taken.getTimeInMillis()));
        bean.setDeviceId(measurement.getString("bluetoothid"));
        bean.setIsSynced("no");
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        list.add(bean);

        DataBase db = userName.equalsIgnoreCase("Guest") ? new DataBase(this) : new DataBase(this, userName);
        db.weighttrackentry(list);
        db.close();
        ((AndMedical_App_Global) getApplication()).getMeasuDataManager().syncMeasudata(MeasuDataManager.TYPE_WS, true);
    }
}
