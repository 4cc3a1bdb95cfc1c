/*
 * Hosts the library's measurement screens: a caller starts it through one of two static launchers,
 * which pack the Bluetooth device, the user data and a stored-data flag into a parcelled item in
 * the Intent. onCreate reads that item, builds a BleServiceHelper in normal or stored-data mode,
 * starts its state machine and the BLE service, and shows a start screen chosen from the device
 * name. Broadcasts from BleService then drive screen changes, error dialogs and the stored
 * measurement error through one receiver. Fragments call the public request and getter methods,
 * which forward to the shared helper until onDestroy tears everything down and clears it.
 */
package jp.co.midetix.cooldevicelibrary.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.WindowManager;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.fragment.BaseFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.help.HelpFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.measurement.MeasurementFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.ResultFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.settings.SettingsFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.start.StartCpgFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.start.StartMeasurementFragment;
import jp.co.midetix.cooldevicelibrary.ble.BleService;
import jp.co.midetix.cooldevicelibrary.ble.BleServiceHelper;
import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;
import jp.co.midetix.cooldevicelibrary.state.model.InternalError;
import jp.co.midetix.cooldevicelibrary.state.model.MeasurementError;

/**
 * Swaps fragments in one container and keeps at most one alert dialog open at a time.
 */
public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();

    // フラグメントの識別ID
    private static final int FRAGMENT_ID_START_CPG = 1;
    /**
     * Fragment IDs start at 1, so the default 0 in currentFragmentId never matches and the first
     * handleFragment call always replaces.
     */
    private static final int FRAGMENT_ID_START_MEASUREMENT = 2;
    private static final int FRAGMENT_ID_MEASUREMENT = 3;
    private static final int FRAGMENT_ID_RESULT = 4;
    private static final int FRAGMENT_ID_SETTINGS = 5;
    private static final int FRAGMENT_ID_HELP = 6;

    /**
     * 本ライブラリで使用するBluetooth Device 種別.<br>
     */
    public static final byte TYPE_DEVICE_NONE = 0;
    /**
     * Values returned by getDeviceType and compared in selectStartFragment.
     */
    public static final byte TYPE_DEVICE_UA = 1;
    public static final byte TYPE_DEVICE_UB = 2;

    /**
     * 起動Intentのキー(必須).
     * このActivityを起動する際にBluetooth・ユーザ情報を保持したCdlInformationItemを渡す.
     */
    public static final String KEY_CDL_INFORMATION = "jp.co.midetix.cooldevicelibrary.app.activity.MainActivity.KEY_CDL_INFORMATION";

    /**
     * 本ライブラリ内の情報パケット.<br>
     * - Bluetooth接続情報<br>
     * - ユーザー情報<br>
     * - 蓄積データ取得の有無<br>
     */
    private static class CdlInformationItem implements Parcelable {
        /**
         * ユーザ・ニックネーム更新可否.
         * 0:更新不可能.
         * 1:更新可能.
         */
        public static final byte USER_NICKNAME_UPDATE_DISABLED = 0x00;
        /**
         * Written into isUserNicknameUpdate by startCdlActivity from its boolean argument.
         */
        public static final byte USER_NICKNAME_UPDATE_ENABLED = 0x01;

        /**
         * 蓄積データ取得可否.
         * 0: 通常の計測を行う.
         * 1: 蓄積データを取得する.
         */
        public static final byte IS_READ_STORED_DATA_FALSE = 0x00;
        /**
         * onCreate accepts only these two values and throws for anything else.
         */
        public static final byte IS_READ_STORED_DATA_TRUE = 0x01;

        /**
         * Only the static launchers fill these fields; in stored-data mode the nickname stays null
         * and the update flag stays 0.
         */
        private BluetoothDevice bluetoothDevice;
        private String userNickname;
        private String userMailAddress;
        private byte isUserNicknameUpdate;
        private byte isReadStoredData;

        /**
         * Being private, the constructor lets only the enclosing class's launchers and CREATOR
         * build instances.
         */
        private CdlInformationItem() {
            // 外部からの生成を禁ずる
        }

        @Override
        public int describeContents() {
            // Zero means the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in the Parcel constructor exactly,
            // since fields are read back by position.
            dest.writeParcelable(bluetoothDevice, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            dest.writeString(userNickname);
            dest.writeString(userMailAddress);
            dest.writeByte(isUserNicknameUpdate);
            dest.writeByte(isReadStoredData);
        }
        private CdlInformationItem(final Parcel src) {
            // Reads fields in the same order writeToParcel wrote them.
            bluetoothDevice = src.readParcelable(ClassLoader.getSystemClassLoader());
            userNickname = src.readString();
            userMailAddress = src.readString();
            isUserNicknameUpdate = src.readByte();
            isReadStoredData = src.readByte();
        }
        /**
         * Parcelable needs this CREATOR so getParcelableExtra in onCreate can rebuild the item
         * from the Intent.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public CdlInformationItem createFromParcel(final Parcel src) {
                return new CdlInformationItem(src);
            }

            @Override
            public CdlInformationItem[] newArray(final int size) {
                return new CdlInformationItem[size];
            }
        };
    }

    /**
     * Last fragment shown by handleFragment; onKeyDown checks its type to route the back key.
     */
    private BaseFragment fragment;

    /** 表示中のフラグメントの識別ID. */
    private int currentFragmentId;

    /** 接続対象のBluetoothデバイス. */
    private BluetoothDevice bluetoothDevice;

    /** 表示中のダイアログ. */
    private AlertDialog alertDialog;

    /**
     * Set in onCreate and cleared in onDestroy; the request methods do nothing and most getters
     * throw while it is null.
     */
    private BleServiceHelper helper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the screen on stops the device from locking during a measurement; onDestroy
        // clears the flag again.
        setContentView(R.layout.cdl_activity_main);
        // 自動ロック防止
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Intentからの引数取得を行う
        final Intent intent = getIntent();
        // The item must have been put there by startCdlActivity or
        // startCdlActivityAndReadStoredData.
        final CdlInformationItem cdlInformationItem = intent.getParcelableExtra
                (KEY_CDL_INFORMATION);
        // Value 0 starts a normal measurement with the full user data; value 1 starts the
        // stored-data read with only device and mail address.
        if (cdlInformationItem.isReadStoredData == CdlInformationItem.IS_READ_STORED_DATA_FALSE) {
            // 通常の計測を行う場合

            bluetoothDevice = cdlInformationItem.bluetoothDevice;
            final String useMailAddress = cdlInformationItem.userMailAddress;
            final String userNickname = cdlInformationItem.userNickname;
            final byte isUserNicknameUpdate = cdlInformationItem.isUserNicknameUpdate;
            // The database manager is set up before the state machine starts in both branches.
            helper = new BleServiceHelper(bluetoothDevice, useMailAddress, userNickname,
                    isUserNicknameUpdate);
            helper.initDatabaseManager(this);
            helper.startStateMachine();
            Log.d(TAG, "deviceName:" + bluetoothDevice.getName() + ", useMailAddress:" +
                    useMailAddress);
        } else if (cdlInformationItem.isReadStoredData ==
                CdlInformationItem.IS_READ_STORED_DATA_TRUE) {
            // 蓄積データ取得の場合

            bluetoothDevice = cdlInformationItem.bluetoothDevice;
            final String useMailAddress = cdlInformationItem.userMailAddress;
            helper= new BleServiceHelper(bluetoothDevice, useMailAddress);
            helper.initDatabaseManager(this);
            // Stored-data mode starts a different state machine from normal mode, but the service
            // start and receiver set-up below are shared.
            helper.startReadStoredDataStateMachine();
            Log.d(TAG, "deviceName:" + bluetoothDevice.getName() + ", useMailAddress:" +
                    useMailAddress);
        } else {
            // Any flag other than 0 or 1 aborts creation before the service starts or the receiver
            // is registered.
            throw new IllegalArgumentException("Is Read Stored Data Flags Nothing!");
        }

        // The service starts only after a helper exists, whichever branch built it.
        helper.startBleService(this);

        // 開始フラグメントを選択する
        selectStartFragment();

        // BroadcastReceiverの登録.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
            // limits it to broadcasts from this app, while older versions use the two-argument
            // form.
            registerReceiver(broadcastReceiver, BleService.getCdlBleServiceIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, BleService.getCdlBleServiceIntentFilter());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The helper is told each time the activity pauses; onResume adds nothing, so no matching
        // resume call reaches it.
        helper.requestOnPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A shown dialog is dismissed first so it does not outlive the activity window.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        // BroadcastReceiverの登録解除.
        unregisterReceiver(broadcastReceiver);
        // 自動ロックを元に戻す
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Teardown order is: unregister the receiver so no transitions arrive mid-teardown,
        // broadcast the finish, stop the service, then stop the state machine.
        helper.sendBroadcastFinishCoolDeviceLibrary();

        helper.stopBleService(this);
        helper.stopStateMachine();

        // With the helper cleared, later request calls become no-ops and the settings getters
        // throw IllegalStateException.
        helper = null;
    }

    /**
     * 識別IDに対応するFragmentに切り替える.
     *
     * @param fragmentId フラグメントの識別ID
     * @param args フラグメントに渡す引数
     */
    private void handleFragment(final int fragmentId, final Bundle args) {
        // Asking for the screen already shown changes nothing and discards args; for example, if
        // the result screen is up, a later result request carrying values does not rebuild it.
        // Unknown IDs also fall through without any change.
        if (currentFragmentId == fragmentId) {
            // 同じFragmentの場合なにもしない
            return;
        } else if (fragmentId == FRAGMENT_ID_START_CPG) {
            currentFragmentId = FRAGMENT_ID_START_CPG;
            fragment = new StartCpgFragment();
            fragment.setArguments(args);
            replaceFragment(R.id.cdl_container, fragment);
        } else if (fragmentId == FRAGMENT_ID_START_MEASUREMENT) {
            currentFragmentId = FRAGMENT_ID_START_MEASUREMENT;
            fragment = new StartMeasurementFragment();
            fragment.setArguments(args);
            replaceFragment(R.id.cdl_container, fragment);
        } else if (fragmentId == FRAGMENT_ID_MEASUREMENT) {
            currentFragmentId = FRAGMENT_ID_MEASUREMENT;
            fragment = new MeasurementFragment();
            fragment.setArguments(args);
            replaceFragment(R.id.cdl_container, fragment);
        } else if (fragmentId == FRAGMENT_ID_RESULT) {
            currentFragmentId = FRAGMENT_ID_RESULT;
            fragment = new ResultFragment();
            fragment.setArguments(args);
            replaceFragment(R.id.cdl_container, fragment);
        } else if (fragmentId == FRAGMENT_ID_SETTINGS) {
            currentFragmentId = FRAGMENT_ID_SETTINGS;
            fragment = new SettingsFragment();
            fragment.setArguments(args);
            replaceFragment(R.id.cdl_container, fragment);
        } else if (fragmentId == FRAGMENT_ID_HELP) {
            currentFragmentId = FRAGMENT_ID_HELP;
            fragment = new HelpFragment();
            fragment.setArguments(args);
            replaceFragment(R.id.cdl_container, fragment);
        }
    }

    /**
     * Wraps the restart flag in a Bundle under the key the start fragments read; as above, it has
     * no effect if that start screen is already displayed.
     */
    private void handleFragment(int fragmentId, final boolean isRestart) {
        Bundle args = new Bundle();
        args.putBoolean("jp.co.midetix.cooldevicelibrary.app.fragment.TYPE_VALUE", isRestart);
        handleFragment(fragmentId, args);
    }

    /**
     * Passes null args, so the new fragment gets no arguments.
     */
    private void handleFragment(final int fragmentId) {
        handleFragment(fragmentId, null);
    }

    private void replaceFragment(int id, BaseFragment fragment) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The fragment's own tag is used for the replace, and commit schedules the swap rather
        // than running it at once.
        ft.replace(id, fragment, fragment.getFragmentTag());
        ft.commit();
    }

    /**
     * Needs a name of at least three characters. For example, a name whose second character is 'a'
     * or 'A' gives TYPE_DEVICE_UA, any other second character gives TYPE_DEVICE_UB, and a null or
     * two-character name gives TYPE_DEVICE_NONE.
     */
    public byte getDeviceType() {
        // デバイス名の2文字目で種別を判定する
        if (bluetoothDevice.getName() != null && bluetoothDevice.getName().length() > 2) {
            // substring(1, 2) takes just the second character, and equalsIgnoreCase lets both
            // cases match.
            if (bluetoothDevice.getName().substring(1, 2).equalsIgnoreCase("A")) {
                return TYPE_DEVICE_UA;
            } else {
                return TYPE_DEVICE_UB;
            }
        } else {
            return TYPE_DEVICE_NONE;
        }
    }

    /**
     * デバイス種別をもとに開始フラグメントを決定する.
     */
    private void selectStartFragment() {
        // TYPE_DEVICE_UA opens the measurement start screen, TYPE_DEVICE_UB opens the
        // StartCpgFragment screen, and any other type shows an internal error dialog instead of a
        // screen.
        if(getDeviceType() == TYPE_DEVICE_UA) {
            handleFragment(FRAGMENT_ID_START_MEASUREMENT);
        } else if(getDeviceType() == TYPE_DEVICE_UB) {
            handleFragment(FRAGMENT_ID_START_CPG);
        } else {// 未対応
            showInternalErrorDialog(InternalError.createInternalErrorInternal());
        }
    }

    /**
     * Same choice as the no-argument version, but it also passes the restart flag on to the start
     * fragment.
     */
    private void selectStartFragment(final boolean isRestart) {
        if(getDeviceType() == TYPE_DEVICE_UA) {
            handleFragment(FRAGMENT_ID_START_MEASUREMENT, isRestart);
        } else if(getDeviceType() == TYPE_DEVICE_UB) {
            handleFragment(FRAGMENT_ID_START_CPG, isRestart);
        } else {// 未対応
            showInternalErrorDialog(InternalError.createInternalErrorInternal());
        }
    }

    /**
     * Each request method forwards to the helper only while it exists, so calls made after
     * onDestroy are ignored.
     */
    public void requestDisconnectDevice() {
        if (helper != null) {
            helper.requestDisconnectDevice();
        }
    }

    public void requestStartMeasurement() {
        if (helper != null) {
            helper.requestStartMeasurement();
        }
    }

    /**
     * Both this method and requestCancelButton stop the measurement; they differ only in the
     * broadcast sent afterwards.
     */
    public void requestStopMeasurement() {
        if (helper != null) {
            helper.requestStopMeasurement();
            helper.sendBroadcastStopButtonPushed();
        }
    }

    public void requestCancelButton() {
        if (helper != null) {
            helper.requestStopMeasurement();
            helper.sendBroadcastCdlCanceled();
        }
    }

    public void requestRestartMeasurement() {
        if (helper != null) {
            helper.requestRestartMeasurement();
        }
    }

    public void requestStartSettings() {
        if (helper != null) {
            helper.requestStartSettings();
        }
    }

    public void requestEndSettings() {
        if (helper != null) {
            helper.requestEndSettings();
        }
    }

    public void requestSaveSettings() {
        if (helper != null) {
            helper.requestSaveSettings();
        }
    }

    public void requestStartHelp() {
        if (helper != null) {
            helper.requestStartHelp();
        }
    }

    public void requestEndHelp() {
        if (helper != null) {
            helper.requestEndHelp();
        }
    }

    public void requestStartSendAcceleration() {
        if (helper != null) {
            helper.requestStartSendAcceleration();
        }
    }

    public void requestStopSendAcceleration() {
        if (helper != null) {
            helper.requestStopSendAcceleration();
        }
    }

    public void requestUnpair() {
        if (helper != null) {
            helper.requestUnpair();
        }
    }

    public void requestRemoveUser() {
        if (helper != null) {
            helper.requestRemoveUser();
        }
    }

    /**
     * Forwards to the helper's stored-data send.
     */
    public void requestSendAllData() {
        if (helper != null) {
            helper.requestSendStoredData();
        }
    }

    public void requestAddUser() {
        if (helper != null) {
            helper.requestAddUser();
        }
    }

    /**
     * Reports false when there is no helper.
     */
    public boolean isNeedFirmwareUpdate() {
        return  helper != null && helper.isNeedFirmwareUpdate();
    }

    public void requestModeChangeFirmwareUpdate() {
        if (helper != null) {
            helper.requestModeChangeFirmwareUpdate();
        }
    }

    public void requestStartFirmwareUpdate() {
        if (helper != null) {
            helper.requestStartFirmwareUpdate();
        }
    }

    public void requestSkipFirmwareUpdate() {
        if (helper != null) {
            helper.requestSkipFirmwareUpdate();
        }
    }

    public void requestRestartFirmwareUpdate() {
        if (helper != null) {
            helper.requestRestartFirmwareUpdate();
        }
    }

    /**
     * Calling finish runs onDestroy, which stops the service and state machine.
     */
    public void activityFinish() {
        finish();
    }

    /**
     * 低バッテリーエラーのダイアログを表示する.
     */
    public void showDeviceErrorLbDialog() {

        // Only one dialog is kept; a shown one is dismissed before its replacement is built.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.CdlTheme_Dialog));
        builder.setMessage(R.string.cdl_error_lb).setTitle(R.string.cdl_error_title)
                .setCancelable(false)
                .setPositiveButton(R.string.cdl_ok, new DialogInterface.OnClickListener() {
                    // The empty handler only closes the dialog. No dismiss listener clears
                    // alertDialog here, so the field keeps this reference until the next dialog or
                    // onDestroy.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The dialog text depends on the error status. Status 3 shows the failing command in hex,
     * statuses 0 to 2 each pick a message, and status 4 shows a disconnected title; for all four,
     * OK requests disconnection and dismissal clears alertDialog.
     */
    private void showInternalErrorDialog(final InternalError internalErrorItem) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.CdlTheme_Dialog));

        final int status = internalErrorItem.getErrorStatus();
        if (status == 3) {
            final byte command = internalErrorItem.getErrorCommand();
            // %02X prints the byte as two uppercase hex digits with a leading zero, treating
            // negative bytes as unsigned; for example, 0x0A gives "0A" and -1 gives "FF".
            final String message = String.format(getString(R.string.cdl_error_08_message), String.format("%02X", command));
            builder.setTitle(R.string.cdl_error_08_title).setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cdl_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            helper.requestDisconnectDevice();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            alertDialog = null;
                        }
                    });
        } else if (status == 0 ||
                status == 1 ||
                status == 2) {
            // These three statuses set only a message and no title.
            String message = null;
            if (status == 0) {
                message = getResources().getString(R.string.cdl_error_err9);
            } else if (status == 1) {
                message = getResources().getString(R.string.cdl_error_err10);
            } else {
                message = getResources().getString(R.string.cdl_error_errE);
            }
            builder.setMessage(message).setCancelable(false)
                    .setPositiveButton(R.string.cdl_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            helper.requestDisconnectDevice();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            alertDialog = null;
                        }
                    });
        } else if (status == 4) {
            builder.setTitle(getString(R.string.cdl_disconnected))
                    .setMessage(getString(R.string.cdl_error_internal))
                    .setCancelable(false)
                    .setPositiveButton(R.string.cdl_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            helper.requestDisconnectDevice();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            alertDialog = null;
                        }
                    });
        }

        // The builder is created and shown after the branches, so the dialog is stored in
        // alertDialog for the dismiss logic above.
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * This getter and the setters below need a live helper; they throw instead of returning a
     * default, so callers must not use them after onDestroy.
     */
    public AndCustomService.DeviceSettingsItem getRemoteDeviceSettingsItem() {
        if (helper != null) {
            return helper.getRemoteDeviceSettingsItem();
        } else {
            throw new IllegalStateException("BleHelper is not started!");
        }
    }

    public void setCurrentDeviceSettingsItem(final AndCustomService.DeviceSettingsItem item) {
        if (helper != null) {
            helper.setCurrentDeviceSettingsItem(item);
        } else {
            throw new IllegalStateException("BleHelper is not started!");
        }
    }

    public AndCustomService.StandaloneSettingsItem getRemoteStandaloneSettingsItem() {
        if (helper != null) {
            return helper.getRemoteStandaloneSettingsItem();
        } else {
            throw new IllegalStateException("BleHelper is not started!");
        }
    }

    public void setCurrentStandaloneSettingsItem(final AndCustomService.StandaloneSettingsItem item) {
        if (helper != null) {
            helper.setCurrentStandaloneSettingsItem(item);
        } else {
            throw new IllegalStateException("BleHelper is not started!");
        }
    }

    public AndCustomService.BloodPressureUnitSettingsItem getRemoteBloodPressureUnitSettingsItem() {
        if (helper != null) {
            return helper.getRemoteBloodPressureUnitSettingsItem();
        } else {
            throw new IllegalStateException("BleHelper is not started!");
        }
    }

    public void setCurrentBloodPressureUnitSettingsItem(final AndCustomService.BloodPressureUnitSettingsItem item) {
        if (helper != null) {
            helper.setCurrentBloodPressureUnitSettingsItem(item);
        } else {
            throw new IllegalStateException("BleHelper is not started!");
        }
    }

    public String getRemoteUserNickname() {
        if (helper != null) {
            return helper.getRemoteUserNickname();
        } else {
            throw new IllegalStateException("BleHelper is not started!");
        }
    }

    public void setCurrentUserNickname(final String userNickname) {
        if (helper != null) {
            helper.setCurrentUserNickname(userNickname);
        } else {
            throw new IllegalStateException("BleHelper is not started!");
        }
    }

    /**
     * Unlike the other getters, this one does not throw without a helper.
     */
    public int getRemoteBatteryLevel() {
        if (helper != null) {
            return helper.getRemoteBatteryLevel();
        } else {
            // Reports a full level of 100 when there is no helper.
            return 100;
        }
    }

    public void sendBroadcastNicknameChanged(String nickname) {
        if (helper != null) {
            helper.sendBroadcastNicknameChanged(nickname);
        } else {
            throw new IllegalStateException("BleHelper is not started!");
        }
    }

    public AndCustomService.AccelerationValueItem getTempAccelerationValueItem() {
        if (helper != null) {
            return helper.getTempAccelerationValueItem();
        } else {
            throw new IllegalStateException("BleHelper is not started!");
        }
    }

    /**
     * Set by the receiver when the service reports a measurement error, and kept until
     * resetMeasurementError clears it.
     */
    private MeasurementError measurementError;
    public MeasurementError getMeasurementError() {
        return this.measurementError;
    }

    public void setMeasurementError(final MeasurementError measurementError) {
        this.measurementError = measurementError;
    }

    public void resetMeasurementError() {
        this.measurementError = null;
    }

    // UA/UB共通の起動用
    public static void startCdlActivity(Context context, BluetoothDevice bluetoothDevice, String userMailAddress
            , String userNickname, boolean isUpdate) {
        // The launchers can build the item because the enclosing class may call its private
        // constructor.
        CdlInformationItem cdlInfo = new CdlInformationItem();
        cdlInfo.bluetoothDevice = bluetoothDevice;
        cdlInfo.userMailAddress = userMailAddress;
        cdlInfo.userNickname = userNickname;
        // Maps the boolean to the 1/0 nickname-update flag that onCreate passes to the helper.
        cdlInfo.isUserNicknameUpdate = isUpdate == true ? CdlInformationItem
                .USER_NICKNAME_UPDATE_ENABLED : CdlInformationItem.USER_NICKNAME_UPDATE_DISABLED;
        // 0 equals IS_READ_STORED_DATA_FALSE, which selects the normal measurement branch in
        // onCreate.
        cdlInfo.isReadStoredData = 0;
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(KEY_CDL_INFORMATION, cdlInfo);
        context.startActivity(intent);
    }

    // 蓄積データ取得用
    public static void startCdlActivityAndReadStoredData(Context context, BluetoothDevice
            bluetoothDevice, String userMailAddress) {
        CdlInformationItem cdlInfo = new CdlInformationItem();
        cdlInfo.bluetoothDevice = bluetoothDevice;
        cdlInfo.userMailAddress = userMailAddress;
        // 1 equals IS_READ_STORED_DATA_TRUE, so onCreate starts the stored-data state machine;
        // nickname and update flag stay unset.
        cdlInfo.isReadStoredData = 1;
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(KEY_CDL_INFORMATION, cdlInfo);
        context.startActivity(intent);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; it matches the action against each
     * known BleService action in turn, and unmatched actions are ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String type = intent.getStringExtra("jp.co.midetix.cooldevicelibrary.ble.BleService.EXTRA_TYPE");
            Bundle extra = intent.getBundleExtra("jp.co.midetix.cooldevicelibrary.ble.BleService.EXTRA_VALUES");
            // A disconnect tells the helper to broadcast it and then finishes the activity, which
            // runs the full teardown in onDestroy.
            if(action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_DISCONNECTED")) {
                // 接続解除
                helper.sendBroadcastCdlDisconnected();
                activityFinish();
            } else if(action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_TRANSITION_START")) {
                // 計測開始画面へ遷移
                selectStartFragment(false);
            } else if(action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_TRANSITION_RESTART")) {
                // 再計測開始画面へ遷移
                selectStartFragment(true);
            } else if(action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_TRANSITION_MEASUREMENT")) {
                // 計測中画面へ遷移
                handleFragment(FRAGMENT_ID_MEASUREMENT);
            } else if(action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_TRANSITION_RESULT")) {
                // 計測結果画面へ遷移
                handleFragment(FRAGMENT_ID_RESULT);
            } else if(action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_TRANSITION_SETTINGS")) {
                // 設定画面へ遷移
                Bundle data = new Bundle();
                // The settings screen gets the nickname and the three settings items read from the
                // device through the throwing getters, so the helper must still exist here.
                data.putString("KEY_USER_NICKNAME", getRemoteUserNickname());
                data.putSerializable("KEY_DEVICE_SETTINGS", getRemoteDeviceSettingsItem());
                data.putSerializable("KEY_STANDALONE_SETTINGS", getRemoteStandaloneSettingsItem());
                data.putSerializable("KEY_BLOOD_PRESSURE_UNIT_SETTINGS", getRemoteBloodPressureUnitSettingsItem());
                handleFragment(FRAGMENT_ID_SETTINGS, data);
            } else if(action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_TRANSITION_HELP")) {
                // ヘルプ画面へ遷移
                handleFragment(FRAGMENT_ID_HELP);
            } else if(action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES")) {
                // 測定結果取得
                if(extra == null)
                    return;
                // Only the blood pressure value type opens the result screen with the received
                // extras; other types are ignored.
                if(type.equals("jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_BlOOD_PRESSURE")) {
                    handleFragment(FRAGMENT_ID_RESULT, extra);
                }
            } else if(action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY")) {
                // Low Battery Error
                showDeviceErrorLbDialog();
            } else if(action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_MEASUREMENT")) {
                // 測定エラー
                if(extra == null)
                    return;
                // The error is only stored here, not shown; an ERROR_MEASUREMENT broadcast without
                // extras leaves the previous value in place.
                MeasurementError error = (MeasurementError) extra.getSerializable(
                        "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_DEVICE_ERROR_MEASUREMENT");
                setMeasurementError(error);
            } else if(action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_INTERNAL")) {
                // 内部エラー
                if(extra == null)
                    return;
                InternalError error = (InternalError) extra.getSerializable
                        ("jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_DEVICE_ERROR_INTERNAL");
                showInternalErrorDialog(error);
                // After the error dialog is shown, the helper also broadcasts a device
                // disconnection.
                helper.sendBroadcastDeviceDisconnected();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the settings and help screens take the back key, and returning true consumes it so
        // the activity stays open; on other screens the default back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && (fragment instanceof SettingsFragment || fragment instanceof HelpFragment)) {
            fragment.onBackKeyDown();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
