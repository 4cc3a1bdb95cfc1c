/*
 * Links the screens with one Bluetooth device for a library session. Screen requests become
 * StateMachine events, and the StateMachine calls back into the GATT, command, settings and data
 * methods here. The GATT handle is shared across threads, so each method reads the volatile field
 * into a local once. Settings come in remote/current pairs: a remote setter seeds both, the screen
 * edits current, isDifference* compares them field by field, and sync*FromCurrent makes remote
 * match current. In stored-data mode, sendBroadcastIntent watches its own outgoing actions and
 * requests all stored data once.
 */
package jp.co.midetix.cooldevicelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary;
import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;
import jp.co.midetix.cooldevicelibrary.ble.gatt.BaseService;
import jp.co.midetix.cooldevicelibrary.ble.gatt.BloodPressureService;
import jp.co.midetix.cooldevicelibrary.ble.gatt.DeviceInformationService;
import jp.co.midetix.cooldevicelibrary.data.database.CdlDatabaseManager;
import jp.co.midetix.cooldevicelibrary.data.database.item.BaseItem;
import jp.co.midetix.cooldevicelibrary.data.database.item.DeviceDebugInformationItem;
import jp.co.midetix.cooldevicelibrary.data.database.item.MeasurementResultItem;
import jp.co.midetix.cooldevicelibrary.debug.Debug;
import jp.co.midetix.cooldevicelibrary.firmware.FirmwareUpdateManager;
import jp.co.midetix.cooldevicelibrary.oled.OledManager;
import jp.co.midetix.cooldevicelibrary.state.StateMachine;

/**
 * MainActivity・StateMachine と Bluetooth デバイスの間を受け持つ.
 * - 画面の要求を StateMachine のイベントにする.
 * - StateMachine の指示で GATT を操作し、A&D固有コマンドを書く
 *   (AndCustomCharacteristic1 に書き込み、AndCustomCharacteristic2 の通知で受け取る).
 * - デバイスから読んだ設定 (remote) と画面で変えた設定 (current) を持つ.
 * - 画面とホストアプリへ Broadcast を送る.
 */
public class BleServiceHelper {

    /** Generic Attribute Service (0x1801) / Service Changed (0x2A05) */
    private static final UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE_CHANGED = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice bluetoothDevice;
    /**
     * getUserKey encodes this as UTF-8 to identify the user to the device. It may be null, which
     * gives an empty key.
     */
    private final String userMailAddress;
    /**
     * The nickname the device holds (remote) and the one edited on screen (current). Both start
     * from the constructor argument.
     */
    private String remoteUserNickname;
    private String currentUserNickname;
    /**
     * Byte flag: 0x01 means the nickname image is sent again. The state machine reads and changes
     * it through the getter and setter.
     */
    private byte isRemoteUserNicknameUpdate;

    /**
     * The application context, set by initDatabaseManager. It must be set before connecting,
     * scanning, broadcasting or any firmware work, since all of them use it.
     */
    private Context context;
    /**
     * Null before startStateMachine and after stopStateMachine. While it is null, every request*
     * method and the database callback do nothing.
     */
    private volatile StateMachine stateMachine;
    private CdlDatabaseManager databaseManager;
    /** StateMachine のスレッドと画面のスレッド (stopStateMachine) から使うので、各メソッドは一度だけ読む. */
    private volatile BluetoothGatt bluetoothGatt;
    /**
     * GattCallback sets this on connection changes. isConnectedDevice also requires a non-null
     * GATT handle.
     */
    private volatile boolean isConnected;
    /**
     * The scan callback that is running now. Each callback compares itself with this field, so a
     * result that arrives after a stop, or after a newer scan has started, is ignored.
     */
    private ScanCallback modeChangeScanCallback;
    /** 蓄積データ取得モードで、まだ全データ送信を要求していない (StateMachine のスレッドで読み書きする) */
    private boolean isStoredDataToRequest;

    /**
     * Stays at 100 until setRemoteBatteryLevel stores a value from the device.
     */
    private int remoteBatteryLevel = 100;
    /**
     * FirmwareUpdateManager compares these two versions to choose the update kind. Each is null
     * until the state machine sets it.
     */
    private String bleFirmwareVersion;
    private String hostFirmwareVersion;
    private byte userIndex;

    /**
     * Remote holds the last value read from the device or synced from current; current holds the
     * screen's edits. Every getter and setter clones, so no caller shares these objects.
     */
    private AndCustomService.DeviceSettingsItem remoteDeviceSettingsItem = new AndCustomService.DeviceSettingsItem();
    private AndCustomService.DeviceSettingsItem currentDeviceSettingsItem = new AndCustomService.DeviceSettingsItem();
    private AndCustomService.StandaloneSettingsItem remoteStandaloneSettingsItem = new AndCustomService.StandaloneSettingsItem();
    private AndCustomService.StandaloneSettingsItem currentStandaloneSettingsItem = new AndCustomService.StandaloneSettingsItem();
    private AndCustomService.BloodPressureUnitSettingsItem remoteBloodPressureUnitSettingsItem = new AndCustomService.BloodPressureUnitSettingsItem();
    private AndCustomService.BloodPressureUnitSettingsItem currentBloodPressureUnitSettingsItem = new AndCustomService.BloodPressureUnitSettingsItem();
    /**
     * Stored as the same object that was passed in, unlike the settings items, which are cloned.
     */
    private AndCustomService.AccelerationValueItem tempAccelerationValueItem;

    /**
     * Holds the results collected in a session. initMeasurementResultList replaces the list rather
     * than clearing it, so a list returned earlier keeps its items.
     */
    private ArrayList<BaseItem> measurementResultList = new ArrayList<BaseItem>();
    /**
     * Created by initOledManager, which the OLED methods require to have been called first.
     */
    private OledManager oledManager;
    /**
     * Built lazily by getFirmwareUpdateManager, so a session without firmware work never creates
     * it.
     */
    private FirmwareUpdateManager firmwareUpdateManager;

    /**
     * 通常の計測.
     * @param isUserNicknameUpdate 0x01: ニックネーム画像を送り直す
     */
    public BleServiceHelper(BluetoothDevice bluetoothDevice, String userMailAddress, String userNickname,
                            byte isUserNicknameUpdate) {
        this.bluetoothDevice = bluetoothDevice;
        this.userMailAddress = userMailAddress;
        // Remote and current start equal, so isDifferenceNickname is false until
        // setCurrentUserNickname changes current.
        this.remoteUserNickname = userNickname;
        this.currentUserNickname = userNickname;
        this.isRemoteUserNicknameUpdate = isUserNicknameUpdate;
    }

    /**
     * 蓄積データ取得. ニックネームは無い.
     */
    public BleServiceHelper(BluetoothDevice bluetoothDevice, String userMailAddress) {
        // A null nickname and flag 0x00. setOledImage draws an empty nickname, and
        // isDifferenceNickname stays false unless current is set later.
        this(bluetoothDevice, userMailAddress, null, (byte) 0x00);
    }

    ////////////////////////////////
    // 開始・終了
    ////////////////////////////////

    public void initDatabaseManager(Context context) {
        // Keeps the application context rather than the caller's, so the helper holds no reference
        // to a screen.
        this.context = context.getApplicationContext();
        // Only bulk-insert completions are forwarded. The other callbacks, including the single
        // debug-info insert, do nothing.
        databaseManager = new CdlDatabaseManager(this.context, new CdlDatabaseManager.CdlDatabaseManagerCallback() {
            @Override
            public void onDeleteComplete(CdlDatabaseManager manager, String tag) {
            }

            @Override
            public void onUpdateComplete(CdlDatabaseManager manager, String tag) {
            }

            @Override
            public void onInsertComplete(CdlDatabaseManager manager, String tag, long newRowIndex) {
                // デバッグ情報の保存. StateMachine には知らせない.
            }

            @Override
            public void onSelectComplete(CdlDatabaseManager manager, String tag, ArrayList<BaseItem> resultList) {
            }

            @Override
            public void onBulkInsertComplete(CdlDatabaseManager manager, String tag, List<Long> newRowIndexArray) {
                // 測定結果の一括保存 (登録・置き換え) の完了だけを StateMachine に知らせる
                if (stateMachine != null) {
                    stateMachine.onInternalFinishInsertEvent();
                }
            }

            @Override
            public void onBulkUpdateComplete(CdlDatabaseManager manager, String tag) {
            }
        });
    }

    public void startStateMachine() {
        // The machine must exist before connectDevice, because connect hands it to the new GATT
        // callback.
        stateMachine = new StateMachine(this);
        stateMachine.onInternalRequestConnectDeviceEvent();
    }

    /**
     * 蓄積データ取得モード. 接続からの流れは通常と同じで、待機状態になったら設定状態を経て
     * 「全データ送信」を一度だけ自ら要求する (sendBroadcastIntent).
     */
    public void startReadStoredDataStateMachine() {
        // The flag is set before the machine starts, so it is already in place when the waiting
        // broadcast goes out.
        isStoredDataToRequest = true;
        startStateMachine();
    }

    /** StateMachine のスレッドを止め、残っている接続を閉じる. */
    public void stopStateMachine() {
        // Clearing the field makes every request* a no-op and stops database completions from
        // being forwarded.
        if (stateMachine != null) {
            stateMachine.quit();
            stateMachine = null;
        }
        // Stops a pending mode-change scan, which could otherwise reconnect after the stop.
        stopModeChangeLeScan();
        // The volatile field is read once into a local, because finalizeDevice on another thread
        // may clear it at the same time.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            bluetoothGatt = null;
        }
    }

    public void startBleService(Context context) {
        // The service stays started until stopBleService sends the matching stop.
        context.startService(new Intent(context, BleService.class));
    }

    public void stopBleService(Context context) {
        context.stopService(new Intent(context, BleService.class));
    }

    ////////////////////////////////
    // 画面からの要求
    ////////////////////////////////

    public void requestOnPause() {
        // Each request* method forwards one screen action as a StateMachine event. The action is
        // dropped when no machine is running.
        if (stateMachine != null) stateMachine.onInternalOnPauseEvent();
    }

    public void requestDisconnectDevice() {
        if (stateMachine != null) stateMachine.onInternalRequestDisconnectDeviceEvent();
    }

    public void requestStartMeasurement() {
        if (stateMachine != null) stateMachine.onRequestStartMeasurementEvent();
    }

    public void requestStopMeasurement() {
        if (stateMachine != null) stateMachine.onRequestStopMeasurementEvent();
    }

    public void requestRestartMeasurement() {
        if (stateMachine != null) stateMachine.onRequestRestartMeasurementEvent();
    }

    public void requestStartSettings() {
        if (stateMachine != null) stateMachine.onRequestStartSettingsEvent();
    }

    public void requestEndSettings() {
        if (stateMachine != null) stateMachine.onRequestEndSettingsEvent();
    }

    public void requestSaveSettings() {
        if (stateMachine != null) stateMachine.onRequestSaveSettingsEvent();
    }

    public void requestStartHelp() {
        if (stateMachine != null) stateMachine.onRequestStartHelpEvent();
    }

    public void requestEndHelp() {
        if (stateMachine != null) stateMachine.onRequestEndHelpEvent();
    }

    public void requestStartSendAcceleration() {
        if (stateMachine != null) stateMachine.onRequestStartSendAccelerationEvent();
    }

    public void requestStopSendAcceleration() {
        if (stateMachine != null) stateMachine.onRequestStopSendAccelerationEvent();
    }

    public void requestUnpair() {
        if (stateMachine != null) stateMachine.onRequestUnpairEvent();
    }

    public void requestRemoveUser() {
        if (stateMachine != null) stateMachine.onRequestRemoveUserEvent();
    }

    public void requestSendStoredData() {
        if (stateMachine != null) stateMachine.onRequestSendStoredDataEvent();
    }

    public void requestAddUser() {
        if (stateMachine != null) stateMachine.onRequestAddUserEvent();
    }

    public void requestModeChangeFirmwareUpdate() {
        if (stateMachine != null) stateMachine.onRequestModeChangeFirmwareUpdateEvent();
    }

    public void requestStartFirmwareUpdate() {
        if (stateMachine != null) stateMachine.onRequestStartFirmwareUpdateEvent();
    }

    public void requestSkipFirmwareUpdate() {
        if (stateMachine != null) stateMachine.onRequestSkipFirmwareUpdateEvent();
    }

    public void requestRestartFirmwareUpdate() {
        if (stateMachine != null) stateMachine.onRequestRestartFirmwareUpdateEvent();
    }

    ////////////////////////////////
    // GATT
    ////////////////////////////////

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void connectDevice() {
        connect(bluetoothDevice);
    }

    private void connect(BluetoothDevice device) {
        // A new callback per connection, bound to the current StateMachine. startStateMachine must
        // already have run.
        BleService.GattCallback callback = new BleService.GattCallback(this, stateMachine);
        // From API 23 the LE transport is asked for explicitly, so a dual-mode device is not
        // reached over classic Bluetooth. Older versions lack that overload. autoConnect false
        // makes a direct attempt instead of waiting in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(context, false, callback);
        }
    }

    public void disconnectDevice() {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null) {
            // Only disconnects. The handle stays, so the disconnect callback can still arrive and
            // finalizeDevice can close the handle later.
            gatt.disconnect();
        }
    }

    void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean isConnectedDevice() {
        // Both conditions are needed: after finalizeDevice the handle is null even if no
        // disconnect callback came.
        return bluetoothGatt != null && isConnected;
    }

    public void discoverServices() {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null) {
            // The result arrives in GattCallback.onServicesDiscovered.
            gatt.discoverServices();
        }
    }

    /**
     * GATTのキャッシュを消す (非公開の BluetoothGatt.refresh()).
     * @return 成功したか
     */
    public boolean refresh() {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) {
            return false;
        }
        try {
            // refresh is not in the public SDK, so it is looked up by reflection. A missing
            // method, a call that throws, or a non-Boolean result all give false.
            Method method = gatt.getClass().getMethod("refresh");
            Object result = method.invoke(gatt);
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            Debug.logD("refresh failed: " + e);
            return false;
        }
    }

    /** 接続を閉じる */
    public void finalizeDevice() {
        // The field is cleared before close, so other threads stop using a handle that is being
        // closed.
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.close();
        }
        // Reset here as well, since no connection callback is expected for a closed handle.
        isConnected = false;
    }

    /**
     * Returns null when the handle is null, when the service has not been discovered, or when the
     * characteristic is absent. Callers treat null as "skip".
     */
    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /** 特性の通知 (indication) を有効・無効にし、CCCDに書く */
    private void setCccd(UUID serviceUuid, UUID characteristicUuid, boolean enable, boolean indication) {
        // getCharacteristic returns null for a null handle, so gatt is non-null whenever a
        // characteristic was found.
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            Debug.logD("characteristic not found: " + characteristicUuid);
            return;
        }
        // Local notification routing is set even when the CCCD is missing. In that case no
        // descriptor write follows, and so no onDescriptorWrite event arrives.
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BaseService.ClientCharacteristicConfiguration);
        if (descriptor == null) {
            Debug.logD("CCCD not found: " + characteristicUuid);
            return;
        }
        // Disable takes priority over the indication flag. For example, enable=true with
        // indication=true writes ENABLE_INDICATION_VALUE, while enable=false writes DISABLE
        // whatever indication is.
        if (!enable) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if (indication) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        // The outcome arrives through GattCallback.onDescriptorWrite.
        gatt.writeDescriptor(descriptor);
    }

    /** A&D固有サービスの通知 */
    public void setAndCccd(boolean enable) {
        // Uses notification, not indication, on the receiving characteristic, where both command
        // responses and device notifications arrive.
        setCccd(AndCustomService.ServiceUuid, AndCustomService.AndCustomCharacteristic2, enable, false);
    }

    /** Blood Pressure Measurement の indication */
    public void setBpmCccd(boolean enable) {
        setCccd(BloodPressureService.ServiceUuid, BloodPressureService.BloodPressureMeasurement, enable, true);
    }

    /** Service Changed の indication */
    public void setServiceChanged(boolean enable) {
        setCccd(GENERIC_ATTRIBUTE_SERVICE, SERVICE_CHANGED, enable, true);
    }

    private void readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic != null) {
            // The result arrives in GattCallback.onCharacteristicRead. If the characteristic is
            // missing, no read starts and no event follows.
            gatt.readCharacteristic(characteristic);
        }
    }

    public void readFirmwareRevisionCharacteristic() {
        readCharacteristic(DeviceInformationService.ServiceUuid, DeviceInformationService.FirmwareRevisionString);
    }

    public void readSoftwareRevisionCharacteristic() {
        readCharacteristic(DeviceInformationService.ServiceUuid, DeviceInformationService.SoftwareRevisionString);
    }

    /** ファームウェア更新モードで再起動したデバイスを探して接続する */
    public void startModeChangeLeScan() {
        // Returns without scanning when there is no manager, adapter or LE scanner, for example
        // when Bluetooth is off.
        BluetoothLeScanner scanner = getLeScanner();
        if (scanner == null) {
            return;
        }
        // The device is matched by its address, found again by scanning, and then connected
        // through a new GATT handle.
        final String address = bluetoothDevice.getAddress();
        modeChangeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The self-comparison drops results from a callback that was stopped or replaced.
                // Results from other addresses are also dropped.
                if (modeChangeScanCallback == this && address.equals(result.getDevice().getAddress())) {
                    // The scan stops before connecting, so a second result for the same device
                    // cannot start another connection.
                    stopModeChangeLeScan();
                    connect(result.getDevice());
                }
            }
        };
        // The scan has no filter; onScanResult does the matching.
        scanner.startScan(modeChangeScanCallback);
    }

    public void stopModeChangeLeScan() {
        // The field is cleared first, so a result already on its way sees a mismatch and is
        // dropped.
        ScanCallback callback = modeChangeScanCallback;
        modeChangeScanCallback = null;
        BluetoothLeScanner scanner = getLeScanner();
        if (callback != null && scanner != null) {
            scanner.stopScan(callback);
        }
    }

    private BluetoothLeScanner getLeScanner() {
        // Needs context from initDatabaseManager.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    ////////////////////////////////
    // A&D固有コマンド
    ////////////////////////////////

    /** コマンドを書き込む. 完了は onCharacteristicWrite で届く. */
    private void writeCommand(byte[] packet) {
        // The default write type asks for a write with response, so completion comes back through
        // onCharacteristicWrite. The packet is stored as the characteristic's value, which is what
        // that callback copies.
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, AndCustomService.ServiceUuid,
                AndCustomService.AndCustomCharacteristic1);
        if (characteristic == null) {
            // If the characteristic is missing (not discovered, or the handle is closed), nothing
            // is written and no completion event follows.
            Debug.logD("custom characteristic not found");
            return;
        }
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(packet);
        gatt.writeCharacteristic(characteristic);
    }

    /** ユーザーを見分けるデータ (メールアドレス UTF-8) */
    private byte[] getUserKey() {
        // A null address gives an empty key instead of throwing.
        return userMailAddress == null ? new byte[0] : userMailAddress.getBytes(Charset.forName("UTF-8"));
    }

    public void sendSetServiceChangedControlCommand() {
        writeCommand(AndCustomService.createSetServiceChangedControl());
    }

    public void sendSetCurrentTimeCommand() {
        writeCommand(AndCustomService.createSetCurrentTimeCommandPacket());
    }

    public void sendReadUsersIndexCommand() {
        // Commands that take getUserKey send the mail address bytes. AndCustomService builds every
        // packet layout.
        writeCommand(AndCustomService.createReadUsersIndexCommandPacket(getUserKey()));
    }

    public void sendSetUserInfoCommand() {
        writeCommand(AndCustomService.createSetUserInfoPacket(getUserKey()));
    }

    public void sendSetOledImageCommand(byte[] data) {
        writeCommand(AndCustomService.createSetOledImagePacket(data));
    }

    public void sendReadDeviceSettingInfoCommand() {
        writeCommand(AndCustomService.createReadDeviceSettingInfoCommandPacket());
    }

    public void sendReadStandaloneSettingsCommand() {
        writeCommand(AndCustomService.createReadStandaloneSettingsCommandPacket());
    }

    public void sendReadBloodPressureUnitCommand() {
        writeCommand(AndCustomService.createReadBloodPressureUnitPacket());
    }

    public void sendSetDeviceSettingsCommand() {
        // Set commands write the current (edited) settings, not the remote copy. The matching
        // sync*FromCurrent method then makes remote match current.
        writeCommand(AndCustomService.createSetDeviceSettingsPacket(currentDeviceSettingsItem));
    }

    public void sendSetStandaloneSettingsCommand() {
        writeCommand(AndCustomService.createSetStandaloneSettingsPacket(currentStandaloneSettingsItem));
    }

    public void sendSetBloodPressureUnitCommand() {
        writeCommand(AndCustomService.createSetBloodPressureUnitPacket(currentBloodPressureUnitSettingsItem));
    }

    public void sendStartMeasurementCommand() {
        writeCommand(AndCustomService.createStartMeasurementCommandPacket());
    }

    public void sendStopMeasurementCommand() {
        writeCommand(AndCustomService.createStopMeasurementCommandPacket());
    }

    public void sendDisconnectMeasurementCommand() {
        writeCommand(AndCustomService.createDisconnectMeasurementCommandPacket());
    }

    public void sendSetRequestAccelerationCommand(byte option) {
        writeCommand(AndCustomService.createSetRequestAccelerationPacket(option));
    }

    public void sendSetRequestUnpairCommand() {
        writeCommand(AndCustomService.createSetRequestUnpair());
    }

    public void sendSetRequestRemoveUserCommand() {
        writeCommand(AndCustomService.createSetRequestRemoveUser());
    }

    public void sendSetRequestSendStoredAllDataCommand() {
        writeCommand(AndCustomService.createSetRequestSendStoredAllData());
    }

    public void sendSetBleModeTransitionCommand() {
        writeCommand(AndCustomService.createSetBleModeTransitionPacket());
    }

    public void sendSetFirmwareUpdateCommand(byte[] data) {
        writeCommand(AndCustomService.createSetFirmwareUpdatePacket(data));
    }

    public void sendReadFirmwareUpdateCommand(byte[] data) {
        // Uses the generic read-command builder with the firmware update command code, unlike the
        // set variant above.
        writeCommand(AndCustomService.createAndReadCommandPacket(AndCustomService.COMMAND_FIRMWARE_UPDATE, data));
    }

    ////////////////////////////////
    // デバイス・ユーザー
    ////////////////////////////////

    public String getRemoteDeviceName() {
        return bluetoothDevice.getName();
    }

    public String getRemoteUserMailAddress() {
        return userMailAddress;
    }

    public int getRemoteBatteryLevel() {
        return remoteBatteryLevel;
    }

    public void setRemoteBatteryLevel(int remoteBatteryLevel) {
        this.remoteBatteryLevel = remoteBatteryLevel;
    }

    public void setBleFirmwareVersion(String bleFirmwareVersion) {
        this.bleFirmwareVersion = bleFirmwareVersion;
    }

    public void setHostFirmwareVersion(String hostFirmwareVersion) {
        this.hostFirmwareVersion = hostFirmwareVersion;
    }

    public void setUserIndex(byte userIndex) {
        this.userIndex = userIndex;
    }

    public byte getIsRemoteUserNicknameUpdate() {
        return isRemoteUserNicknameUpdate;
    }

    public void setIsRemoteUserNicknameUpdate(byte isRemoteUserNicknameUpdate) {
        this.isRemoteUserNicknameUpdate = isRemoteUserNicknameUpdate;
    }

    public String getRemoteUserNickname() {
        return remoteUserNickname;
    }

    public String getCurrentUserNickname() {
        return currentUserNickname;
    }

    public void setCurrentUserNickname(String userNickname) {
        this.currentUserNickname = userNickname;
    }

    public boolean isDifferenceNickname() {
        // A null current gives false, so clearing the screen nickname never counts as a change.
        // For example, remote "A" with current "B" gives true, and current "A" gives false.
        return currentUserNickname != null && !currentUserNickname.equals(remoteUserNickname);
    }

    public void syncRemoteNicknameFromCurrent() {
        remoteUserNickname = currentUserNickname;
    }

    /** @return デバイスの設定のコピー (画面が書き換えてもデバイスの値は変わらない) */
    public AndCustomService.DeviceSettingsItem getRemoteDeviceSettingsItem() {
        return remoteDeviceSettingsItem.clone();
    }

    /** デバイスから読んだ設定. 画面で変える前の current も同じ値にする. */
    public void setRemoteDeviceSettingsItem(AndCustomService.DeviceSettingsItem item) {
        // Two separate clones, so editing current never changes remote.
        remoteDeviceSettingsItem = item.clone();
        currentDeviceSettingsItem = item.clone();
    }

    public void setCurrentDeviceSettingsItem(AndCustomService.DeviceSettingsItem item) {
        currentDeviceSettingsItem = item.clone();
    }

    public boolean isDifferenceDeviceSettings() {
        AndCustomService.DeviceSettingsItem r = remoteDeviceSettingsItem;
        AndCustomService.DeviceSettingsItem c = currentDeviceSettingsItem;
        // Only these four fields are compared; differences in any other field do not count. For
        // example, if only the angle differs, the result is true.
        return r.getUserIndex() != c.getUserIndex() || r.isCpgEnabled() != c.isCpgEnabled()
                || r.isMyPositionEnabled() != c.isMyPositionEnabled()
                || r.getMyPositionAngle() != c.getMyPositionAngle();
    }

    public void syncRemoteDeviceSettingsItemFromCurrent() {
        remoteDeviceSettingsItem = currentDeviceSettingsItem.clone();
    }

    public AndCustomService.StandaloneSettingsItem getRemoteStandaloneSettingsItem() {
        return remoteStandaloneSettingsItem.clone();
    }

    public void setRemoteStandaloneSettingsItem(AndCustomService.StandaloneSettingsItem item) {
        remoteStandaloneSettingsItem = item.clone();
        currentStandaloneSettingsItem = item.clone();
    }

    public void setCurrentStandaloneSettingsItem(AndCustomService.StandaloneSettingsItem item) {
        currentStandaloneSettingsItem = item.clone();
    }

    public boolean isDifferenceStandaloneSettings() {
        // Compares only the standalone time and the display order.
        return remoteStandaloneSettingsItem.getStandaloneTime() != currentStandaloneSettingsItem.getStandaloneTime()
                || remoteStandaloneSettingsItem.getDisplayOrder() != currentStandaloneSettingsItem.getDisplayOrder();
    }

    public void syncRemoteStandaloneSettingsItemFromCurrent() {
        remoteStandaloneSettingsItem = currentStandaloneSettingsItem.clone();
    }

    public AndCustomService.BloodPressureUnitSettingsItem getRemoteBloodPressureUnitSettingsItem() {
        return remoteBloodPressureUnitSettingsItem.clone();
    }

    public void setRemoteBloodPressureUnitSettingsItem(AndCustomService.BloodPressureUnitSettingsItem item) {
        remoteBloodPressureUnitSettingsItem = item.clone();
        currentBloodPressureUnitSettingsItem = item.clone();
    }

    public void setCurrentBloodPressureUnitSettingsItem(AndCustomService.BloodPressureUnitSettingsItem item) {
        currentBloodPressureUnitSettingsItem = item.clone();
    }

    public boolean isDifferenceBloodPressureUnit() {
        return remoteBloodPressureUnitSettingsItem.getUnit() != currentBloodPressureUnitSettingsItem.getUnit();
    }

    public void syncRemoteBloodPressureUnitSettingItemFromCurrent() {
        remoteBloodPressureUnitSettingsItem = currentBloodPressureUnitSettingsItem.clone();
    }

    public AndCustomService.AccelerationValueItem getTempAccelerationValueItem() {
        return tempAccelerationValueItem;
    }

    public void setTempAccelerationValueItem(AndCustomService.AccelerationValueItem item) {
        // Stored by reference, without cloning.
        this.tempAccelerationValueItem = item;
    }

    ////////////////////////////////
    // OLED
    ////////////////////////////////

    public void initOledManager() {
        oledManager = new OledManager();
    }

    /** ニックネーム画像を作る (ニックネームが無ければ空白) */
    public void setOledImage(String nickname) {
        // initOledManager must have run first. A null nickname is passed on as an empty string.
        oledManager.createOledImageData2ByteFix10Character(nickname == null ? "" : nickname);
    }

    public byte[] getOledImageData() {
        return oledManager.getSendImageDataPacket();
    }

    public boolean isSentLastOledImage() {
        return oledManager.isSentLastData();
    }

    ////////////////////////////////
    // 測定結果・データベース
    ////////////////////////////////

    public void initMeasurementResultList() {
        measurementResultList = new ArrayList<BaseItem>();
    }

    public void addMeasurementResult(MeasurementResultItem item) {
        measurementResultList.add(item);
    }

    public ArrayList<BaseItem> getMeasurementResultList() {
        return measurementResultList;
    }

    public void bulkInsertMeasurementResult(ArrayList<BaseItem> list) {
        // A copy of the list is passed, so the caller's list can change or be reinitialised while
        // the database works. Completion reaches the state machine as onInternalFinishInsertEvent.
        databaseManager.bulkInsertMeasurementResult(new ArrayList<BaseItem>(list));
    }

    public void bulkReplaceMeasurementResult(ArrayList<BaseItem> list) {
        // Also copied, and its completion arrives through the same bulk-insert callback.
        databaseManager.bulkReplaceMeasurementResult(new ArrayList<BaseItem>(list));
    }

    public void insertDeviceDebugInformation(DeviceDebugInformationItem item) {
        // A single insert whose completion is not forwarded.
        databaseManager.insertDeviceDebugInformation(item);
    }

    ////////////////////////////////
    // ファームウェア
    ////////////////////////////////

    public boolean isNeedFirmwareUpdate() {
        // Kind 0 means no update. FirmwareUpdateManager chooses the kind from the two versions,
        // either of which may still be null.
        return getFirmwareUpdateKind() != 0;
    }

    public int getFirmwareUpdateKind() {
        return FirmwareUpdateManager.getFirmwareUpdateKind(bleFirmwareVersion, hostFirmwareVersion);
    }

    private FirmwareUpdateManager getFirmwareUpdateManager() {
        // Built on first use with the application context, so initDatabaseManager must have set
        // context.
        if (firmwareUpdateManager == null) {
            firmwareUpdateManager = new FirmwareUpdateManager(context);
        }
        return firmwareUpdateManager;
    }

    public boolean createFirmwareData(String kind) {
        return getFirmwareUpdateManager().createFirmwareData(kind);
    }

    public byte[] getSendRequestCheckStartPacket() {
        return getFirmwareUpdateManager().getSendRequestCheckStartPacket();
    }

    public byte[] getSendRequestUpdateStartPacket(int kind) {
        return getFirmwareUpdateManager().getSendRequestUpdateStartPacket(kind);
    }

    public int getFirmwareUpdateState() {
        return getFirmwareUpdateManager().getFirmwareUpdateState();
    }

    public byte[] getSendFirmwareDataPacket() {
        return getFirmwareUpdateManager().getSendFirmwareDataPacket();
    }

    public byte[] getSendRequestUpdateFinishPacket(String kind) {
        return getFirmwareUpdateManager().getSendRequestUpdateFinishPacket(kind);
    }

    public byte[] getSendRequestCheckFinishPacket() {
        return getFirmwareUpdateManager().getSendRequestCheckFinishPacket();
    }

    ////////////////////////////////
    // Broadcast
    ////////////////////////////////

    public void sendBroadcastIntent(String action) {
        sendBroadcastIntent(action, null, null);
    }

    public void sendBroadcastIntent(String action, String type, Bundle values) {
        Intent intent = new Intent(action);
        // Limiting the broadcast to this app's package means only receivers in the same app get
        // it.
        intent.setPackage(context.getPackageName());
        // The type and values extras are added only when given, so receivers must handle their
        // absence.
        if (type != null) {
            intent.putExtra(BleService.EXTRA_TYPE, type);
        }
        if (values != null) {
            intent.putExtra(BleService.EXTRA_VALUES, values);
        }
        context.sendBroadcast(intent);
        // 蓄積データ取得モード: 待機状態から設定状態へ移り、設定状態で全データ送信を要求する
        if (isStoredDataToRequest && BleService.ACTION_USER_EVENT_WAITING.equals(action)) {
            // Runs on the caller's thread right after sending. For example: the waiting broadcast
            // asks for settings while the flag stays set; the following TRANSITION_SETTINGS
            // broadcast then clears the flag and requests all stored data.
            requestStartSettings();
        } else if (isStoredDataToRequest && BleService.ACTION_TRANSITION_SETTINGS.equals(action)) {
            // Cleared before the request, so the request happens only once even if settings are
            // entered again.
            isStoredDataToRequest = false;
            requestSendStoredData();
        }
    }

    public void sendBroadcastHardwareSwitchOn() {
        sendBroadcastIntent(BleService.ACTION_HARDWARE_SWITCH_ON);
    }

    public void sendBroadcastTransitionStart() {
        sendBroadcastIntent(BleService.ACTION_TRANSITION_START);
    }

    public void sendBroadcastTransitionRestart() {
        sendBroadcastIntent(BleService.ACTION_TRANSITION_RESTART);
    }

    public void sendBroadcastTransitionMeasurement() {
        sendBroadcastIntent(BleService.ACTION_TRANSITION_MEASUREMENT);
    }

    public void sendBroadcastTransitionSettings() {
        sendBroadcastIntent(BleService.ACTION_TRANSITION_SETTINGS);
    }

    public void sendBroadcastTransitionHelp() {
        sendBroadcastIntent(BleService.ACTION_TRANSITION_HELP);
    }

    public void sendBroadcastFinishUnpair() {
        sendBroadcastIntent(BleService.ACTION_FINISH_UNPAIR);
    }

    public void sendBroadcastFinishRemoveUser() {
        sendBroadcastIntent(BleService.ACTION_FINISH_REMOVE_USER);
    }

    public void sendBroadcastStartReceivedBloodPressure() {
        sendBroadcastIntent(BleService.ACTION_START_RECEIVED_BLOOD_PRESSURE);
    }

    public void sendBroadcastFinishReceivedBloodPressure() {
        sendBroadcastIntent(BleService.ACTION_FINISH_RECEIVED_BLOOD_PRESSURE);
    }

    public void sendBroadcastFinishSettings() {
        sendBroadcastIntent(BleService.ACTION_FINISH_SETTINGS);
    }

    // ホストアプリへ

    public void sendBroadcastCdlTimeout() {
        // These actions are CoolDeviceLibrary's, meant for the host app. They go through the same
        // path, including the package restriction.
        sendBroadcastIntent(CoolDeviceLibrary.ACTION_CDL_TIMEOUT);
    }

    public void sendBroadcastFinishCoolDeviceLibrary() {
        sendBroadcastIntent(CoolDeviceLibrary.ACTION_FINISH_CDL);
    }

    public void sendBroadcastStopButtonPushed() {
        sendBroadcastIntent(CoolDeviceLibrary.ACTION_MEASURE_STOP);
    }

    public void sendBroadcastCdlCanceled() {
        sendBroadcastIntent(CoolDeviceLibrary.ACTION_DISCONNECTED_CANCEL_BTM);
    }

    public void sendBroadcastCdlDisconnected() {
        sendBroadcastIntent(CoolDeviceLibrary.ACTION_DISCONNECTED_CDL);
    }

    public void sendBroadcastDeviceDisconnected() {
        sendBroadcastIntent(CoolDeviceLibrary.ACTION_DISCONNECTED_DEVICE);
    }

    public void sendBroadcastNicknameChanged(String nickname) {
        // Built directly, because the nickname travels under its own extra key. The stored-data
        // check does not apply.
        Intent intent = new Intent(CoolDeviceLibrary.ACTION_NICKNAME_CHANGED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(CoolDeviceLibrary.KEY_NICKNAME_CHANGED, nickname);
        context.sendBroadcast(intent);
    }
}
