/*
 * Defines the broadcast action strings that the library screens listen for and builds an
 * IntentFilter that covers them. Also holds a started service with no work of its own, and the
 * GATT callback that turns Bluetooth stack events into StateMachine events. BleServiceHelper
 * creates one GattCallback per connection, passing itself and its StateMachine. A connection
 * change updates the helper's connected flag before the state machine hears of it. Each
 * characteristic value is copied into a new characteristic, so later callbacks cannot change data
 * that has already been handed over. Notifications are routed by UUID into three event kinds.
 */
package jp.co.midetix.cooldevicelibrary.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;
import jp.co.midetix.cooldevicelibrary.ble.gatt.BloodPressureService;
import jp.co.midetix.cooldevicelibrary.debug.Debug;
import jp.co.midetix.cooldevicelibrary.state.StateMachine;

/**
 * ライブラリの実行中に動くサービス (BleServiceHelper が開始・停止する).
 * 画面へのBroadcastのアクションと、GATTのコールバックを StateMachine のイベントにする GattCallback を持つ.
 */
public class BleService extends Service {

    /**
     * Every action and extra key starts with this prefix. Changing it changes the strings that
     * receivers must match.
     */
    private static final String PREFIX = "jp.co.midetix.cooldevicelibrary.ble.BleService.";

    /** Broadcastの値の種類 (StateMachine.TYPE_*) */
    public static final String EXTRA_TYPE = PREFIX + "EXTRA_TYPE";
    /** Broadcastの値 (StateMachine.KEY_* を持つBundle) */
    public static final String EXTRA_VALUES = PREFIX + "EXTRA_VALUES";

    /**
     * These actions are sent through BleServiceHelper.sendBroadcastIntent. An action the screens
     * need must also be listed in ACTIONS, or the filter will not match it.
     */
    public static final String ACTION_DEVICE_DISCONNECTED = PREFIX + "ACTION_DEVICE_DISCONNECTED";
    public static final String ACTION_TRANSITION_START = PREFIX + "ACTION_TRANSITION_START";
    public static final String ACTION_TRANSITION_RESTART = PREFIX + "ACTION_TRANSITION_RESTART";
    public static final String ACTION_TRANSITION_MEASUREMENT = PREFIX + "ACTION_TRANSITION_MEASUREMENT";
    public static final String ACTION_TRANSITION_RESULT = PREFIX + "ACTION_TRANSITION_RESULT";
    public static final String ACTION_TRANSITION_SETTINGS = PREFIX + "ACTION_TRANSITION_SETTINGS";
    public static final String ACTION_TRANSITION_HELP = PREFIX + "ACTION_TRANSITION_HELP";
    public static final String ACTION_RECEIVED_VALUES = PREFIX + "ACTION_RECEIVED_VALUES";
    public static final String ACTION_DEVICE_ERROR_LOW_BATTERY = PREFIX + "ACTION_DEVICE_ERROR_LOW_BATTERY";
    public static final String ACTION_DEVICE_ERROR_MEASUREMENT = PREFIX + "ACTION_DEVICE_ERROR_MEASUREMENT";
    public static final String ACTION_DEVICE_ERROR_INTERNAL = PREFIX + "ACTION_DEVICE_ERROR_INTERNAL";
    public static final String ACTION_USER_EVENT_WAITING = PREFIX + "ACTION_USER_EVENT_WAITING";
    public static final String ACTION_START_RECEIVED_BLOOD_PRESSURE = PREFIX + "ACTION_START_RECEIVED_BLOOD_PRESSURE";
    public static final String ACTION_FINISH_RECEIVED_BLOOD_PRESSURE = PREFIX + "ACTION_FINISH_RECEIVED_BLOOD_PRESSURE";
    public static final String ACTION_FINISH_SETTINGS = PREFIX + "ACTION_FINISH_SETTINGS";
    public static final String ACTION_FINISH_UNPAIR = PREFIX + "ACTION_FINISH_UNPAIR";
    public static final String ACTION_FINISH_REMOVE_USER = PREFIX + "ACTION_FINISH_REMOVE_USER";
    public static final String ACTION_FINISH_MODE_CHANGE = PREFIX + "ACTION_FINISH_MODE_CHANGE";
    public static final String ACTION_FINISH_FIRMWARE_UPDATE = PREFIX + "ACTION_FINISH_FIRMWARE_UPDATE";
    public static final String ACTION_FIRMWARE_UPDATE_IS_FAILURE = PREFIX + "ACTION_FIRMWARE_UPDATE_IS_FAILURE";
    public static final String ACTION_HOST_FIRMWARE_UPDATE_ERROR = PREFIX + "ACTION_HOST_FIRMWARE_UPDATE_ERROR";
    public static final String ACTION_FIRMWARE_UPDATE_IS_NEED = PREFIX + "ACTION_FIRMWARE_UPDATE_IS_NEED";
    public static final String ACTION_RECEIVED_ADD_USER_REQUEST = PREFIX + "ACTION_RECEIVED_ADD_USER_REQUEST";
    /** デバイスのボタンで測定が始まった */
    public static final String ACTION_HARDWARE_SWITCH_ON = PREFIX + "ACTION_HARDWARE_SWITCH_ON";

    /**
     * getCdlBleServiceIntentFilter registers every action in this array. An action left out is
     * still broadcast, but receivers using that filter never get it.
     */
    private static final String[] ACTIONS = {
            ACTION_DEVICE_DISCONNECTED, ACTION_TRANSITION_START, ACTION_TRANSITION_RESTART,
            ACTION_TRANSITION_MEASUREMENT, ACTION_TRANSITION_RESULT, ACTION_TRANSITION_SETTINGS,
            ACTION_TRANSITION_HELP, ACTION_RECEIVED_VALUES, ACTION_DEVICE_ERROR_LOW_BATTERY,
            ACTION_DEVICE_ERROR_MEASUREMENT, ACTION_DEVICE_ERROR_INTERNAL, ACTION_USER_EVENT_WAITING,
            ACTION_START_RECEIVED_BLOOD_PRESSURE, ACTION_FINISH_RECEIVED_BLOOD_PRESSURE,
            ACTION_FINISH_SETTINGS, ACTION_FINISH_UNPAIR, ACTION_FINISH_REMOVE_USER,
            ACTION_FINISH_MODE_CHANGE, ACTION_FINISH_FIRMWARE_UPDATE, ACTION_FIRMWARE_UPDATE_IS_FAILURE,
            ACTION_HOST_FIRMWARE_UPDATE_ERROR, ACTION_FIRMWARE_UPDATE_IS_NEED,
            ACTION_RECEIVED_ADD_USER_REQUEST, ACTION_HARDWARE_SWITCH_ON,
    };

    /**
     * ライブラリの画面が受け取るBroadcastのIntentFilter.
     */
    public static IntentFilter getCdlBleServiceIntentFilter() {
        // Each call builds a new filter, so callers can register it or add to it without affecting
        // one another.
        IntentFilter intentFilter = new IntentFilter();
        for (String action : ACTIONS) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Debug.logD("BleService started");
        // The service does nothing here. With START_NOT_STICKY the system does not recreate it
        // after killing the process unless a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means a bind request gets no interface, so the service is only started
        // and stopped.
        return null;
    }

    /**
     * GATTのコールバックを StateMachine のイベントにする.
     * 特性はコピーしてから渡す (スタックは同じオブジェクトを次の通知で書き換えるため).
     * A&D固有サービスの通知のうち、種類がレスポンスのものは読み出しコマンドの応答として渡す.
     */
    static class GattCallback extends BluetoothGattCallback {

        /** リンク切断として扱う status (接続タイムアウト・相手からの切断・自分からの切断) */
        private static final int GATT_CONN_TIMEOUT = 8;
        private static final int GATT_CONN_TERMINATE_PEER_USER = 19;
        private static final int GATT_CONN_TERMINATE_LOCAL_HOST = 22;

        /**
         * Both are fixed when the callback is built. The helper receives only the connected flag;
         * every other outcome goes to the state machine.
         */
        private final BleServiceHelper helper;
        private final StateMachine stateMachine;

        GattCallback(BleServiceHelper helper, StateMachine stateMachine) {
            this.helper = helper;
            this.stateMachine = stateMachine;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any disconnect clears the flag, whatever the status, before an event is chosen.
            // Success with CONNECTED gives connect-complete. DISCONNECTED with success or one of
            // the three link statuses gives disconnect-complete. Any other failure gives
            // unknown-status. For example, status 8 with DISCONNECTED gives disconnect-complete,
            // while status 1 with DISCONNECTED gives unknown-status. A success status with any
            // other newState sends no event.
            Debug.logD("onConnectionStateChange status:" + status + " newState:" + newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                helper.setConnected(false);
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                helper.setConnected(true);
                stateMachine.onInternalCompletedConnectDeviceEvent();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                    && (status == BluetoothGatt.GATT_SUCCESS || status == GATT_CONN_TIMEOUT
                    || status == GATT_CONN_TERMINATE_PEER_USER || status == GATT_CONN_TERMINATE_LOCAL_HOST)) {
                stateMachine.onInternalCompletedDisconnectDeviceEvent();
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                stateMachine.onInternalGattUnknownStatusEvent();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only success moves service discovery forward. Every GATT failure in this class
            // becomes the same unknown-status event, so that event alone does not say which
            // operation failed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                stateMachine.onInternalCompletedDiscoverServiceEvent();
            } else {
                stateMachine.onInternalGattUnknownStatusEvent();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The descriptor object is passed as it is, while characteristics are always
                // copied before they are passed on.
                stateMachine.onInternalWroteDescriptorEvent(descriptor);
            } else {
                stateMachine.onInternalGattUnknownStatusEvent();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The older callback form reads the value from the characteristic object and forwards
            // it to the overload that takes the value, so both forms share one path.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The event carries a snapshot: a new characteristic holding a cloned value.
                stateMachine.onInternalReadCharacteristicEvent(copyOf(characteristic, value));
            } else {
                stateMachine.onInternalGattUnknownStatusEvent();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The value sent is the one last set on the characteristic, which is the packet
                // that writeCommand stored before writing. It is copied the same way as a read.
                stateMachine.onInternalWroteCharacteristicEvent(copyOf(characteristic, characteristic.getValue()));
            } else {
                stateMachine.onInternalGattUnknownStatusEvent();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Forwards to the overload that takes the value, so both callback forms share the
            // routing below.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The copy is made once. The parsing and whichever event is sent both use this same
            // snapshot.
            BluetoothGattCharacteristic copy = copyOf(characteristic, value);
            if (BloodPressureService.BloodPressureMeasurement.equals(characteristic.getUuid())) {
                stateMachine.onReceivedBpmEvent(copy);
            } else if (AndCustomService.CharacteristicsUuidList.contains(characteristic.getUuid())) {
                // The packet is parsed here only to choose the route. A null parse result, or any
                // kind other than response, is treated as an unsolicited notification. A UUID in
                // neither list sends no event.
                AndCustomService.CommandPacketItem packetItem = AndCustomService.readCharacteristic(copy);
                if (packetItem != null && packetItem.getKind() == AndCustomService.CommandPacketItem.KIND_RESPONSE) {
                    stateMachine.onInternalReadAndCharacteristicEvent(copy);
                } else {
                    stateMachine.onReceivedAndNotification(copy);
                }
            }
        }

        /**
         * Builds a detached characteristic with the same UUID, properties and permissions and a
         * cloned value. It has no descriptors and no owning service, so receivers should read only
         * its UUID and value. A null value stays null.
         */
        static BluetoothGattCharacteristic copyOf(BluetoothGattCharacteristic characteristic, byte[] value) {
            BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(),
                    characteristic.getProperties(), characteristic.getPermissions());
            copy.setValue(value == null ? null : value.clone());
            return copy;
        }
    }
}
