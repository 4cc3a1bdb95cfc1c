/*
 * Lists nearby Bluetooth devices found by a BleConnectService scan and sets up the one the user
 * picks. onCreate binds BleConnectService, and its onServiceConnected stores the service,
 * registers mBleReceiver and starts the first scan. Scan broadcasts add rows to the list. A click
 * stops the scan and branches on the advertised service. For a blood-pressure monitor, a second
 * service is bound and connected once bound. Any other device is connected, may wait for a system
 * bond and is reconnected, and then gets a user-slot choice whose result is handed back to
 * BleConnectService. mSelectedAddress is the state that lets the scale-only broadcasts through.
 */
package jp.co.midetix.andconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivan.SlideMenu;

import java.util.ArrayList;

import jp.co.midetix.andconnect.gatt.ADGattUUID;
import jp.co.midetix.andconnect.gatt.BleConnectService;

/**
 * Device setup: the screen that lists and pairs the Bluetooth devices.
 * <br>
 * It scans through BleConnectService and lists each device found. A weight scale is bonded,
 * connected, and then TranstekPairing asks which of its user slots is the user's; a blood-pressure
 * monitor is connected through SALBLEService43_BPmachine.
 */
public class DeviceSetUpActivity extends ADBaseActivity {

    /**
     * Request code that onActivityResult matches so that only the user-slot screen's answer
     * reaches onTranstekPairingResult.
     */
    static final int REQUEST_TRANSTEK_PAIRING = 301;

    private SlideMenu slidemenu;

    private BleConnectService mBleService;
    private SALService_BPmachine mBpService;
    /**
     * Kept index-for-index with mDeviceAdapter: both are cleared together in startScan and
     * appended together in onDeviceFound, so a list click position indexes straight into this
     * list.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> mDeviceAdapter;
    private TextView mStatusView;
    /** The scale being set up, until its user slot is chosen */
    private String mSelectedAddress;
    /** The blood-pressure monitor to connect once its service is bound */
    private String mBpAddress;
    /**
     * Non-null only while a bond is being waited for; registerBondReceiver and
     * unregisterBondReceiver test it so the receiver is never registered or unregistered twice.
     */
    private BroadcastReceiver mBondReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.and_device_setup);
        initTutorialRows();
        ((TextView) findViewById(R.id.header)).setText(com.brarivan.R.string.side_menu_device_setup);
        // The activity tracker: its readings go up, then the popup leads to the dashboard.
        findViewById(R.id.tv_device_lifetracker).setOnClickListener(v -> startActivity(new Intent(this, LifeTracker.class)));

        slidemenu = initSlideMenu();
        setUpDeviceList();
        // The scan does not start here but in mBleConnection.onServiceConnected, once mBleService
        // exists.
        bindService(new Intent(this, BleConnectService.class), mBleConnection, Context.BIND_AUTO_CREATE);
    }

    /** Each device kind's row (device types 1, 6, 7) opens its tutorial pop-up. */
    private void initTutorialRows() {
        // The two arrays are read with the same index, so they must keep the same length and
        // order.
        int[] rows = {R.id.tv_tutorial_device_1, R.id.tv_tutorial_device_6, R.id.tv_tutorial_device_7};
        int[] types = {1, 6, 7};
        for (int i = 0; i < rows.length; i++) {
            // Per-iteration final copies let each row's lambda capture its own type and view.
            final int type = types[i];
            final TextView row = (TextView) findViewById(rows[i]);
            row.setOnClickListener(v -> showTutorial(type, row.getText().toString()));
        }
    }

    /** Opens TutorialDialog for a device kind, for a result (TutorialDialog.REQUEST_CODE). */
    private void showTutorial(int deviceType, String deviceName) {
        Intent intent = new Intent(this, TutorialDialog.class);
        intent.putExtra(TutorialDialog.INTENT_KEY_TITLE_TUTORIAL, getString(R.string.tutorial_how_to));
        intent.putExtra(TutorialDialog.INTENT_KEY_MESSAGE_TUTORIAL, deviceName);
        intent.putExtra(TutorialDialog.INTENT_KEY_DEVICE_TYPE, deviceType);
        startActivityForResult(intent, TutorialDialog.REQUEST_CODE);
    }

    @Override
    public SlideMenu getSlideMenu() {
        return slidemenu;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mBleReceiver is registered in onServiceConnected, the same place that sets mBleService,
        // so this check pairs the unregister with that registration.
        if (mBleService != null) {
            mBleService.stopScanDevice();
            unregisterReceiver(mBleReceiver);
        }
        unregisterBondReceiver();
        unbindService(mBleConnection);
        // mBpAddress is set just before the blood-pressure service is bound, so a non-null value
        // means mBpConnection was bound.
        if (mBpAddress != null) {
            unbindService(mBpConnection);
        }
    }

    // ---- device list ----

    private void setUpDeviceList() {
        mStatusView = (TextView) findViewById(R.id.tv_device_setup_status);
        mDeviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.lv_device_setup);
        list.setAdapter(mDeviceAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSelectDevice(mDevices.get(position));
            }
        });
        findViewById(R.id.btn_device_setup_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
    }

    private void startScan() {
        // Scan button presses before the service connects do nothing.
        if (mBleService == null) {
            return;
        }
        // Both lists are cleared together so list positions keep matching mDevices.
        mDevices.clear();
        mDeviceAdapter.clear();
        mStatusView.setText(R.string.device_setup_scanning);
        mBleService.startScanDevices();
    }

    private void onDeviceFound(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mDevices.add(device);
        mDeviceAdapter.add(deviceLabel(device));
    }

    /** "name (kind)" */
    private String deviceLabel(BluetoothDevice device) {
        // Devices that report no name get a generic label, so the text is never "null (...)".
        String name = device.getName() == null ? getString(R.string.device_setup_device) : device.getName();
        return name + " (" + getString(isBloodPressureMonitor(device)
                ? R.string.device_setup_blood_pressure : R.string.device_setup_weight_scale) + ")";
    }

    private boolean isBloodPressureMonitor(BluetoothDevice device) {
        // The kind comes from the service UUID that the scan recorded as advertised for this
        // address. Anything other than the blood-pressure service, including no recorded service,
        // is labelled and handled as a weight scale.
        return ADGattUUID.BloodPressureService.equals(mBleService.getAdvertisedService(device.getAddress()));
    }

    private void onSelectDevice(BluetoothDevice device) {
        mBleService.stopScanDevice();
        if (isBloodPressureMonitor(device)) {
            connectBloodPressureMonitor(device.getAddress());
        } else {
            // mSelectedAddress is set only on the scale path, and that lets the pairing-request
            // and services-discovered broadcasts through mBleReceiver.
            mSelectedAddress = device.getAddress();
            mBleService.connectDevice(mSelectedAddress);
        }
    }

    // ---- weight scale: bond, connect, user slot ----

    private final ServiceConnection mBleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Other binder types are ignored, which leaves mBleService null and the scan not
            // started.
            if (service instanceof BleConnectService.BleConnectionBinder) {
                mBleService = ((BleConnectService.BleConnectionBinder) service).getService();
                // The receiver is registered before startScan so that no scan broadcast is missed.
                registerReceiver(mBleReceiver, BleConnectService.BleConnectionFilter);
                startScan();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };

    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scan results are always handled. Every other action is ignored while no scale is
            // selected. A pairing request waits for the bond, and discovered services open the
            // user-slot chooser.
            String action = intent.getAction();
            if (BleConnectService.ACTION_DEVICE_SCAN.equals(action)) {
                onDeviceFound(intent.getStringExtra(BleConnectService.KEY_DEVICE_ADDRESS));
            } else if (mSelectedAddress == null) {
                return;
            } else if (BleConnectService.ACTION_DEVICE_REQUEST_PAIRING.equals(action)) {
                registerBondReceiver();
            } else if (BleConnectService.ACTION_DISCOVERED_SERVICES.equals(action)) {
                startTranstekPairing(mSelectedAddress);
            }
        }
    };

    /** Reconnects the scale once the system has bonded it. */
    private void registerBondReceiver() {
        if (mBondReceiver != null) {
            return;
        }
        mBondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing bond-state extra defaults to BOND_NONE. The reconnect runs only when
                // the bond completed for the selected scale while the service is still bound.
                if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED
                        && device != null && device.getAddress().equals(mSelectedAddress) && mBleService != null) {
                    // Unregistering first makes the reconnect happen at most once per bond wait.
                    unregisterBondReceiver();
                    mBleService.reConnectDevice(device.getAddress());
                }
            }
        };
        registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    private void unregisterBondReceiver() {
        if (mBondReceiver != null) {
            unregisterReceiver(mBondReceiver);
            mBondReceiver = null;
        }
    }

    private void startTranstekPairing(String address) {
        // The slot numbers run from 1 to USER_SLOT_COUNT. With a count of 4, for example, the
        // array is {1, 2, 3, 4}.
        int[] numbers = new int[BleConnectService.USER_SLOT_COUNT];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = i + 1;
        }
        Intent intent = new Intent(this, TranstekPairing.class);
        // The names from getUserSlots and the numbers built above are passed as two parallel
        // extras.
        intent.putExtra("com.andmedical.transtek.username", mBleService.getUserSlots(address));
        intent.putExtra("com.andmedical.transtek.usernumber", numbers);
        startActivityForResult(intent, REQUEST_TRANSTEK_PAIRING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data leave the setup unfinished and the scale
        // still selected.
        if (requestCode == REQUEST_TRANSTEK_PAIRING && resultCode == RESULT_OK && data != null) {
            onTranstekPairingResult(data.getStringExtra("transtek_username"), data.getIntExtra("transtek_usernumber", 8));
        }
    }

    private void onTranstekPairingResult(String userName, int userNumber) {
        // The result can arrive after the service has disconnected or after the selection was
        // cleared, and then it is dropped.
        if (mBleService == null || mSelectedAddress == null) {
            return;
        }
        // The chosen name and number go to the service first, then setupSuccess runs and the
        // status shows the done message. Clearing mSelectedAddress last closes the gate in
        // mBleReceiver again.
        mBleService.functionHandler(userName, userNumber);
        mBleService.setupSuccess();
        showSetUp(mSelectedAddress);
        mSelectedAddress = null;
    }

    private void showSetUp(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The done message reuses the list's "name (kind)" label.
        mStatusView.setText(getString(R.string.device_setup_done, deviceLabel(device)));
    }

    // ---- blood-pressure monitor ----

    private void connectBloodPressureMonitor(String address) {
        // Only one blood-pressure binding is kept. A previous one is unbound before binding again
        // for the new address.
        if (mBpAddress != null) {
            unbindService(mBpConnection);
            mBpService = null;
        }
        mBpAddress = address;
        // The address is stored before binding because onServiceConnected reads mBpAddress.
        bindService(new Intent(this, SALBLEService43_BPmachine.class), mBpConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection mBpConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof SALService_BPmachine.LocalBinder) {
                mBpService = ((SALService_BPmachine.LocalBinder) service).getService();
                mBpService.connectToDevice(mBpAddress);
                // The device is shown as set up as soon as connectToDevice is called. No
                // connection result is awaited here.
                showSetUp(mBpAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBpService = null;
        }
    };
}
