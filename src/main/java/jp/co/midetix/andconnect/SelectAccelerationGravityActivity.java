/*
 * Shows a nested list of places with gravity values and, when the user picks a leaf value, writes
 * that value to a scale through the bound BleConnectService and reports the result in a dialog. A
 * tap goes from onSelectItem to sendAccelerationGravity. That method registers a receiver for this
 * attempt, starts scanning, shows a progress dialog and arms a 30-second timeout. The receiver
 * then reacts to the service's scan, pairing-request, service-discovery and write broadcasts. The
 * timer, the dialogs and both receivers are shared fields that the success path, the failure path
 * and onDestroy tear down. mBleService stays null until binding completes.
 */
package jp.co.midetix.andconnect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brarivan.SlideMenu;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.midetix.andconnect.SelectAccelerationGravityFragment.AccelerationGravityItem;
import jp.co.midetix.andconnect.SelectAccelerationGravityFragment.ParentItem;
import jp.co.midetix.andconnect.SelectAccelerationGravityFragment.SelectItemListener;
import jp.co.midetix.andconnect.gatt.ADGattUUID;
import jp.co.midetix.andconnect.gatt.BleConnectService;
import jp.co.midetix.andconnect.gatt.BleConnectService.BleConnectionBinder;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/**
 * 重力加速度選択画面
 */
public class SelectAccelerationGravityActivity extends ADBaseActivity implements SelectItemListener {

    /** BLE Connect Service */
    private BleConnectService mBleService;
    /** 接続用ブロードキャスト受信 */
    private ConnectWeightScaleBroadcastReceiver mConnectBroadcastReceiver;
    /** ペアリングダイアログ */
    private ProgressDialog mPairingDialog;
    /** マスタークラスのインスタンス*/
    private SlideMenu mSlideMenu;

    // 重力加速度設定で使用するステータス
    // 設定完了/失敗かを判別するため
    private static final long CONNECT_TIMEOUT_MILLISECOND = 1000 * 30;
    /**
     * Armed anew for each attempt in sendAccelerationGravity. cancelTimer cancels it and sets it
     * to null, which the write-result branch and onDiscoveredService's failure branch do before
     * reporting.
     */
    private Timer mPairingTimeoutTimer;
    /**
     * Keeps the last chosen value so the Retry button in the fail dialog can resend it. Only a
     * successful write resets it to the disabled marker (-1).
     */
    private float mSetAccelerationValue = SelectAccelerationGravityFragment.DISABLE_ACCELERATION_GRAVITY_VALUE;

    /**
     * Only one result dialog is kept: building a success or fail dialog first dismisses the one
     * still showing.
     */
    private AlertDialog mResultDialog;
    /**
     * Bond-state receiver, registered only after the service broadcasts a pairing request; null
     * means it is not registered.
     */
    private BroadcastReceiver mDevicePairingReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_acceleration_gravity);
        ((TextView)findViewById(R.id.header)). setText(getString(R.string.personal_settings));

        // The menu is set up with visibility flags and the login name read from preferences, each
        // defaulting to an empty string when absent.
        mSlideMenu = (SlideMenu)findViewById(R.id.slideMenu);
        //スライドメニューの表示設定とログインユーザ名を取得する
        String newuserVisibilty = ADSharedPreferences.getString("addnewuservisiblity", "");
        String manageuserVisibilty = ADSharedPreferences.getString("manageuservisibility", "");
        String fromManageVisibility =ADSharedPreferences.getString("frommanagevisibility", "");
        String loginUser = ADSharedPreferences.getString("login_lastname", "");
        mSlideMenu.init(this, this, 333, "",
                "", newuserVisibilty, manageuserVisibilty, fromManageVisibility, loginUser);
        mSlideMenu.setHeaderImage(this.getResources().getDrawable(R.drawable.logo_small));
        mSlideMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSlideMenu.show();

            }

        });
        findViewById(R.id.ibDashBoard_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectAccelerationGravityActivity.this, DashboardActivity.class);
                startActivity(intent);
            }
        });

        // Shows the top-level regions first; like every switchList call, this adds a back-stack
        // entry.
        switchList( SelectAccelerationGravityFragment.ACCELERATION_GRAVITY_LIST );

        // Binding is asynchronous, so a selection made before onServiceConnected runs finds
        // mBleService null and sends nothing.
        bindService();
    }

    private void bindService() {
        Intent bleServiceIntent = new Intent(this, BleConnectService.class);
        bindService(bleServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        unbindService(mConnection);
    }

    /**
     * Shows one level of the tree by replacing the fragment with a new list built from the given
     * items.
     */
    private void switchList(AccelerationGravityItem[] items) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArray(SelectAccelerationGravityFragment.KEY_SHOW_ACCELERATION_GRAVITY_ITEMS, items);

        SelectAccelerationGravityFragment selectAccelerationGravityFragment = new SelectAccelerationGravityFragment();
        selectAccelerationGravityFragment.setArguments(bundle);
        // Each list is pushed onto the back stack, so Back returns to the previous level; the
        // first list is on it too, which onBackPressed relies on.
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_acceleration_gravity, selectAccelerationGravityFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the timeout, dismisses the progress dialog, unregisters any receivers and unbinds,
        // so none of this activity's registrations remain after it is destroyed.
        cancelTimer();
        closePairingDialog();
        unRegisterConnecDeviceBroadcastReceiver();
        unbindService();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Popping the top-level list leaves zero entries and an empty container, so the activity
        // finishes instead.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }

    }

    @Override
    public SlideMenu getSlideMenu() {
        return mSlideMenu;
    }



    /**
     * BLEサーバ接続
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, the null checks elsewhere skip service calls after the
            // service goes away.
            mBleService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleConnectionBinder) service).getService();
        }

    };

    @Override
    public void onSelectItem(AccelerationGravityItem item) {
        // ParentItem extends AccelerationGravityItem, so it must be tested first. A parent with an
        // empty child array does nothing when tapped.
        if (item instanceof ParentItem) {
            // 親要素なので、子要素を表示する
            ParentItem parentItem = (ParentItem)item;
            AccelerationGravityItem[] childList = parentItem.getChildList();
            if (childList.length > 0) {
                switchList(childList);
            }
        } else if (item instanceof AccelerationGravityItem) {
            // 子要素なので、選択した値を重力加速度として設定する
            Log.d("SN", "select = "
                    + getString(item.getResNameId())
                    + ", value = " + String.format("%.3f", item.getAccelerationGravity()));

            // Stored before sending so Retry in the fail dialog can reuse it.
            mSetAccelerationValue = item.getAccelerationGravity();
            sendAccelerationGravity(mSetAccelerationValue);
        }
    }

    private void sendAccelerationGravity(float accelerationGravityValue) {
        // If the service is not bound yet the tap is dropped: no dialog, no timer, no message.
        if (mBleService == null) {
            return;
        }
        // The receiver captures the value, so the write made on service discovery uses the value
        // chosen for this attempt.
        final ConnectWeightScaleBroadcastReceiver receiver = new ConnectWeightScaleBroadcastReceiver(accelerationGravityValue);
        mConnectBroadcastReceiver = receiver;
        //ブロードキャストとしてハンドラ登録
        registerReceiver(mConnectBroadcastReceiver, BleConnectService.BleConnectionFilter);

        mBleService.startScanDevices();
        showPairingDialog();

        // タイムアウト時間内にペアリングできない場合、終了する。
        final Handler handler = new Handler();
        // TimerTask runs on a background thread. The Handler, created on the thread calling this
        // method, posts the timeout work back to it so dialogs and receivers are handled there.
        mPairingTimeoutTimer = new Timer();
        mPairingTimeoutTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                /* 接続失敗（タイムアウト）ダイアログの表示 */
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Marks this receiver as timed out first, so broadcasts still delivered to
                        // it are ignored.
                        receiver.setTimeout();
                        cancelTimer();
                        onFailWriteAccelerationGravity();
                    }
                });
            }
        }, CONNECT_TIMEOUT_MILLISECOND);
    }

    /**
     * Failure path: closes the progress dialog, unregisters receivers, stops scanning and
     * disconnects, then offers Retry or Cancel. It does not cancel the timer itself; its callers
     * do that first.
     */
    private void onFailWriteAccelerationGravity() {
        closePairingDialog();
        unRegisterConnecDeviceBroadcastReceiver();
        if (mBleService != null) {
            mBleService.stopScanDevice();
            mBleService.disConnectDevice();
        }
        showFailDialog();
    }

    /**
     * Success path: the write-result branch has already closed the progress dialog and timer. This
     * method unregisters receivers, shows the dialog, tells the service the setup succeeded and
     * clears the stored value.
     */
    private void onSuccessWriteAccelerationGravity() {
        unRegisterConnecDeviceBroadcastReceiver();
        showSuccessDialog();
        if (mBleService != null) {
            mBleService.setupSuccess();
        }
        mSetAccelerationValue = SelectAccelerationGravityFragment.DISABLE_ACCELERATION_GRAVITY_VALUE;
    }

    private void showPairingDialog() {
        // Built lazily and reused; closePairingDialog sets it to null, so the next attempt builds
        // a fresh one. It cannot be cancelled, so it stays until a result or the timeout.
        if (mPairingDialog == null) {
            mPairingDialog = new ProgressDialog(this);
            mPairingDialog.setTitle(R.string.waiting);
            mPairingDialog.setIcon(android.R.drawable.ic_dialog_info);
            mPairingDialog.setMessage(getString(R.string.pairing_weightscale));
            mPairingDialog.setCancelable(false);
        }

        if (!mPairingDialog.isShowing()) {
            mPairingDialog.show();
        }
    }

    private void showSuccessDialog() {
        if (mResultDialog != null && mResultDialog.isShowing()) {
            mResultDialog.dismiss();
        }

        // OK goes to the dashboard without finishing this activity.
        mResultDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.finish)
                .setMessage(R.string.finish_set_acceleration_gravity)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SelectAccelerationGravityActivity.this, DashboardActivity.class);
                        startActivity(intent);
                    }
                })
                .create();
        mResultDialog.show();
    }

    private void showFailDialog() {
        if (mResultDialog != null && mResultDialog.isShowing()) {
            mResultDialog.dismiss();
        }

        mResultDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.failed)
                .setMessage(R.string.fail_set_acceleration_gravity)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resends mSetAccelerationValue, which still holds the failed value
                        // because only success resets it.
                        sendAccelerationGravity(mSetAccelerationValue);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        mResultDialog.show();
    }

    /**
     * Unregisters whichever receivers are set and clears both, so a second call, for example the
     * failure path followed by onDestroy, unregisters nothing twice.
     */
    private void unRegisterConnecDeviceBroadcastReceiver() {
        if (mDevicePairingReceiver != null) {
            unregisterReceiver(mDevicePairingReceiver);
        }

        if (mConnectBroadcastReceiver != null) {
            this.unregisterReceiver(mConnectBroadcastReceiver);
        }

        mDevicePairingReceiver = null;
        mConnectBroadcastReceiver = null;
    }

    private void closePairingDialog() {
        // The dialog is always set to null, even when not showing, so showPairingDialog rebuilds
        // it next time.
        if ((mPairingDialog != null) && mPairingDialog.isShowing()) {
            mPairingDialog.dismiss();
        }
        mPairingDialog = null;
    }

    private void cancelTimer() {
        if (mPairingTimeoutTimer != null) {
            mPairingTimeoutTimer.cancel();
        }
        mPairingTimeoutTimer = null;
    }

    /**
     * Called when a scan reports a device. A null address or an unbound service does nothing.
     * Otherwise scanning stops; if the address matches the device the service already set up it
     * reconnects, else it connects so that pairing happens.
     */
    private void onFindConnectDevice(final String deviceAddress) {

        if (deviceAddress == null) {
            return;
        }

        if (mBleService == null) {
            return;
        }

        mBleService.stopScanDevice();
        BluetoothDevice setupDevice = mBleService.getSetupDevice();
        if (setupDevice != null && setupDevice.getAddress().equals(deviceAddress)) {
            //再接続
            mBleService.reConnectDevice(deviceAddress);
        } else {
            //ペアリングする
            mBleService.connectDevice(deviceAddress);
        }
    }

    /**
     * Registered at most once; the null check makes repeated pairing requests harmless. The
     * receiver is removed in unRegisterConnecDeviceBroadcastReceiver.
     */
    private void registDeviceBondStateChanged() {
        if (mDevicePairingReceiver != null) {
            return;
        }
        mDevicePairingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // register してあるものでなければ何もしない
                final String action = intent.getAction();
                if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    return;
                }

                // ペアリング状態イベント以外は何もしない
                if (intent.getExtras() != null) {
                    int state = intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE);
                    // Only the bonded state matters; on it the service reconnects to the
                    // just-paired device by address.
                    if (state == BluetoothDevice.BOND_BONDED) {
                        BluetoothDevice pairingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (mBleService != null) {
                            mBleService.reConnectDevice(pairingDevice.getAddress());
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mDevicePairingReceiver, filter);
    }

    /**
     * Runs when services are discovered. The write result arrives later as a write_character
     * broadcast, so only an immediate failure is handled here.
     */
    private void onDiscoveredService(float accelerationGravityValue) {

        boolean result = false;
        // 重力加速度を設定する
        if (accelerationGravityValue != SelectAccelerationGravityFragment.DISABLE_ACCELERATION_GRAVITY_VALUE
                && mBleService != null) {
            try {
                result = mBleService.setupAccelerationGravity(accelerationGravityValue);
            } catch (IllegalArgumentException e) {
                result = false;
            }
        }
        // 設定失敗した場合、ユーザーへメッセージ表示
        if (!result) {
            cancelTimer();
            onFailWriteAccelerationGravity();
        }

    }

    /**
     * 接続中のステータス<br>
     * ペアリング・接続済チェックでのみ使用
     */
    class ConnectWeightScaleBroadcastReceiver extends BroadcastReceiver {

        /**
         * Set from the handler thread when the timeout fires; once true, every later broadcast is
         * dropped.
         */
        private boolean mIsTimeout;
        private float mAccelerationGravityValue;
        ConnectWeightScaleBroadcastReceiver(float accelerationGravityValue) {
            mAccelerationGravityValue = accelerationGravityValue;
        }

        public void setTimeout() {
            mIsTimeout = true;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Bundle extraBundle = intent.getExtras();

            // Checked before any action so a late broadcast cannot start a write or show a second
            // result after the fail dialog.
            if (mIsTimeout) {
                return;
            }

            Log.d("SN", "Received Msg :" + action);

            // The scan broadcast carries the device address; a missing address is ignored and
            // scanning continues until the timeout.
            if ("com.andmedical.gatt.action.device_scan".equals(action)) {
                // 対応しているデバイスをスキャンしたら、ペアリングする
                String deviceAddress = extraBundle.getString("com.andmedical.gatt.DeviceAddressKey");
                if (deviceAddress != null) {
                    onFindConnectDevice(deviceAddress);
                }
            } else if ("com.andmedical.gatt.action.device_setup".equals(action)) {
                //接続完了し、サービス検索した
            } else if ("com.andmedical.gatt.action.device_request_pairing".equals(action)) {
                //ペアリングリクエストを要求されたので、ペアリングリクエストを聞くブロードキャストを受取機に登録する
                registDeviceBondStateChanged();
            } else if ("com.andmedical.gatt.action.discovered_services".equals(action)) {
                //サービス検索した時に値を書き込む
                onDiscoveredService(mAccelerationGravityValue);
            } else if ("com.andmedical.gatt.action.read_character".equals(action)) {
                //サービス検索した時の値を読んだ時の値
            } else if ("com.andmedical.gatt.action.write_character".equals(action)) {
                // Any write result ends the attempt, so the dialog and timer are cleared before
                // deciding success or failure.
                closePairingDialog();
                cancelTimer();
                // Bundle.getBoolean returns false when the key is missing, which is treated as a
                // failed write.
                boolean result = extraBundle.getBoolean("com.andmedical.gatt.ResultKey");
                String uuid = extraBundle.getString("com.andmedical.gatt.UUIDStringKey");
                // Success needs both a true result and a UUID equal to the custom characteristic;
                // a successful write to any other characteristic still counts as failure.
                if (result && ADGattUUID.AndCustomCharacteristic.toString().equals(uuid)) {
                    // 重力加速度の書き込み成功
                    onSuccessWriteAccelerationGravity();
                } else {
                    // 書き込み失敗
                    onFailWriteAccelerationGravity();
                }
            }
        }
    }
}
