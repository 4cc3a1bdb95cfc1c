/*
 * Runs one Bluetooth LE blood-pressure device session as a single-threaded state machine. The
 * public on...Event methods turn GATT callbacks, device notifications and caller requests into
 * Messages posted to a Handler on a private HandlerThread. handleEvent hands each message to the
 * handleEventOn... method for the current state, and that method returns the next state. When the
 * state changes, handleEvent stores it and at once calls itself with EVENT_INTERNAL_NEW_STATE and
 * the same payload, so each state's entry action (a command, a descriptor write, a timer) sits in
 * its NEW_STATE branch. Timeouts are delayed messages on the same handler, cancelled with
 * removeMessages by whichever state gets the awaited reply. Device I/O, storage and broadcasts all
 * go through the shared BleServiceHelper.
 */
package jp.co.midetix.cooldevicelibrary.state;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.midetix.cooldevicelibrary.ble.BleServiceHelper;
import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;
import jp.co.midetix.cooldevicelibrary.ble.gatt.BloodPressureService;
import jp.co.midetix.cooldevicelibrary.ble.gatt.DeviceInformationService;
import jp.co.midetix.cooldevicelibrary.data.database.item.BaseItem;
import jp.co.midetix.cooldevicelibrary.data.database.item.DeviceDebugInformationItem;
import jp.co.midetix.cooldevicelibrary.data.database.item.MeasurementResultItem;
import jp.co.midetix.cooldevicelibrary.debug.Debug;
import jp.co.midetix.cooldevicelibrary.firmware.FirmwareUpdateManager;
import jp.co.midetix.cooldevicelibrary.state.model.InternalError;
import jp.co.midetix.cooldevicelibrary.state.model.MeasurementError;

/**
 * Every transition method and timer starter is protected, so a subclass can override how one state
 * is handled while keeping handleEvent's routing and the re-entry that follows each state change.
 */
public class StateMachine {

    protected static final String TAG = StateMachine.class.getSimpleName();

    /**
     * Milliseconds armed when SERVICE_CHANGED_CONTROL is entered. If neither a battery-level nor a
     * temperature notification cancels it within 30 s, the session moves to AND_CCCD_DISABLED and
     * tears the link down.
     */
    protected static final long TIME_CONNECT = 30000;
    /**
     * Shared by two timers. EVENT_TIMEOUT_RESEND starts once the start-measurement command is
     * written, and 30 s with no acceleration or pressure packet makes the command go out again.
     * EVENT_TIMEOUT_RESEND_TIMEOUT starts with that resend, and 30 s more of silence ends the
     * session.
     */
    protected static final long TIME_RESEND = 30000;
    /**
     * Time allowed between sending the BLE mode-transition command and reconnecting to the device
     * in firmware-update mode. When it runs out, the state becomes
     * HOST_FIRMWARE_UPDATE_DISCONNECTING_ERROR.
     */
    protected static final long TIME_MODE_CHANGE = 60000;
    /**
     * Used twice in a row: Service Changed is enabled 250 ms after REQUEST_AND_CCCD_ENABLED is
     * entered, and the custom CCCD a further 250 ms later, so about 500 ms after entry.
     */
    private static final long TIME_ANDCCCD_DELAY = 250;
    /**
     * Upper bound on GATT refresh retries. Once this fires, the state moves on even though
     * helper.refresh() never returned true.
     */
    protected static final long TIME_FINISH_REFRESH_GATT = 1000;
    /**
     * Gap between refresh attempts. With the 1000 ms finish timer this allows up to roughly 20
     * retries after the first failed attempt (1000 / 50).
     */
    protected static final long TIME_REPEAT_REFRESH_GATT = 50;
    /**
     * Armed after a finished measurement result has been broadcast. If no restart, stop or
     * disconnect request cancels it within 60 s, sendBroadcastCdlTimeout runs and the BPM CCCD is
     * disabled.
     */
    protected static final long TIME_FINISH_CDL = 60000;
    /**
     * Quiet window that closes a batch of BPM indications. Each indication re-arms it, so records
     * arriving at 0 s, 1 s and 2 s are written once, at about 5 s.
     */
    protected static final long TIME_RECEIVE_BPM_INTERVAL = 3000;
    /**
     * Wait after the device disconnects following a successful host firmware update, before
     * ACTION_FINISH_FIRMWARE_UPDATE is broadcast and the GATT is refreshed.
     */
    protected static final long TIME_FINISH_HOST_FIRMWARE = 180000;
    /**
     * Time allowed for the device to drop the link after a successful host update. If it has not
     * disconnected by then, the state becomes HOST_FIRMWARE_UPDATE_DISCONNECTING_ERROR.
     */
    protected static final long TIME_HOST_FIRMWARE_DISCONNECT = 180000;

    /**
     * Current state. It starts idle, and the shown code assigns it only in handleEvent, which runs
     * from the handler's handleMessage on the state-machine thread.
     */
    private int state = STATE_WAITING_CONNECT;
    /**
     * The TYPE_/KEY_ pairs form the public contract with broadcast receivers. Each TYPE_ string is
     * passed as the type argument of sendBroadcastIntent, and the matching KEY_ names the Bundle
     * extra. The current-pressure pairs carry a float read from the packet.
     */
    public static final String TYPE_CURRENT_PRESSURE = "jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_CURRENT_PRESSURE";
    public static final String KEY_CURRENT_PRESSURE = "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_CURRENT_PRESSURE";
    public static final String TYPE_CURRENT_PRESSURE_MOTION_ERROR = "jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_CURRENT_PRESSURE_MOTION_ERROR";
    public static final String KEY_CURRENT_PRESSURE_MOTION_ERROR = "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_CURRENT_PRESSURE_MOTION_ERROR";
    public static final String TYPE_CURRENT_PRESSURE_CUFF_ERROR = "jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_CURRENT_PRESSURE_CUFF_ERROR";
    public static final String KEY_CURRENT_PRESSURE_CUFF_ERROR = "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_CURRENT_PRESSURE_CUFF_ERROR";
    public static final String TYPE_CURRENT_PRESSURE_MOTION_AND_CUFF_ERROR = "jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_CURRENT_PRESSURE_MOTION_AND_CUFF_ERROR";
    public static final String KEY_CURRENT_PRESSURE_MOTION_AND_CUFF_ERROR = "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_CURRENT_PRESSURE_MOTION_AND_CUFF_ERROR";
    /**
     * Carries a BloodPressureService.BloodPressureItem stored with putSerializable. The spelling
     * with a lowercase l is part of the string receivers compare against, so it has to stay as it
     * is.
     */
    public static final String TYPE_BlOOD_PRESSURE = "jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_BlOOD_PRESSURE";
    public static final String KEY_BlOOD_PRESSURE = "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_BlOOD_PRESSURE";
    /**
     * Carries an InternalError, built either from the error packet's command and first byte or
     * from the generic factory when no packet is available.
     */
    public static final String TYPE_DEVICE_ERROR_INTERNAL = "jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_DEVICE_ERROR_INTERNAL";
    public static final String KEY_DEVICE_ERROR_INTERNAL = "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_DEVICE_ERROR_INTERNAL";
    /**
     * Carries the value from readAccelerationValueFromCommandData, stored with putSerializable,
     * and is broadcast for each acceleration packet while measuring.
     */
    public static final String TYPE_CURRENT_ACCELERATION = "jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_CURRENT_ACCELERATION";
    public static final String KEY_CURRENT_ACCELERATION = "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_CURRENT_ACCELERATION";
    /**
     * Carries a MeasurementError built from the first data byte of the device-error packet.
     */
    public static final String TYPE_DEVICE_ERROR_MEASUREMENT = "jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_DEVICE_ERROR_MEASUREMENT";
    public static final String KEY_DEVICE_ERROR_MEASUREMENT = "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_DEVICE_ERROR_MEASUREMENT";
    /**
     * Carries the int from readBatteryInformationFromCommandData, sent once per connection while
     * in SERVICE_CHANGED_CONTROL.
     */
    public static final String TYPE_BATTERY_INFORMATION = "jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_BATTERY_INFORMATION";
    public static final String KEY_BATTERY_INFORMATION = "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_BATTERY_INFORMATION";

    /**
     * State ids serve only as identities compared with ==. Their numbers do not follow the
     * connection order, and handleEvent logs them as two-digit hex, so STATE_DISCOVER_SERVICES
     * (43) appears as 2B.
     */
    protected static final int STATE_WAITING_CONNECT = 0;
    protected static final int STATE_DEVICE_CONNECTING = 1;
    protected static final int STATE_REQUEST_AND_CCCD_ENABLED = 2;
    protected static final int STATE_SERVICE_CHANGED_CONTROL = 3;
    protected static final int STATE_READ_DEVICE_INFORMATION_SERVICE = 4;
    protected static final int STATE_USER_INFORMATION_READ = 5;
    protected static final int STATE_USER_INFORMATION_WRITE = 6;
    protected static final int STATE_OLED_IMAGE_SEND = 7;
    protected static final int STATE_DEVICE_SETTINGS_READ = 8;
    protected static final int STATE_BPM_CCCD_ENABLED = 9;
    /**
     * Hub state between operations. Measurement, settings, help and stop flows return here, and
     * each return re-broadcasts ACTION_USER_EVENT_WAITING.
     */
    protected static final int STATE_WAITING_USER_EVENT = 10;
    protected static final int STATE_HELP = 11;
    protected static final int STATE_SETTINGS = 12;
    protected static final int STATE_MY_POSITION_SETTINGS = 13;
    protected static final int STATE_UNPAIR = 14;
    protected static final int STATE_REMOVE_USER = 15;
    protected static final int STATE_READ_STORED_DATA = 16;
    protected static final int STATE_OLED_IMAGE_RESEND = 17;
    protected static final int STATE_DEVICE_SETTINGS_WRITE = 18;
    protected static final int STATE_BLOOD_PRESSURE_UNIT_WRITE = 19;
    protected static final int STATE_STANDALONE_SETTINGS_WRITE = 20;
    protected static final int STATE_START_MEASUREMENT = 21;
    protected static final int STATE_RESEND_START_MEASUREMENT = 22;
    protected static final int STATE_RECEPTION_ACCELERATION = 23;
    protected static final int STATE_RECEPTION_MEASURE_RESULT = 24;
    protected static final int STATE_STOP_MEASUREMENT = 25;
    protected static final int STATE_BPM_CCCD_DISABLED = 26;
    protected static final int STATE_AND_CCCD_DISABLED = 27;
    protected static final int STATE_DEVICE_DISCONNECTING = 28;
    protected static final int STATE_CHANGE_MODE_FIRMWARE_UPDATE = 29;
    protected static final int STATE_CONNECTING_FIRMWARE_UPDATE_MODE = 30;
    protected static final int STATE_CHECK_FIRMWARE_UPDATE = 31;
    protected static final int STATE_BLE_FIRMWARE_UPDATE = 32;
    protected static final int STATE_BLE_FIRMWARE_UPDATE_SUCCESS = 33;
    protected static final int STATE_BLE_FIRMWARE_UPDATE_FAILURE = 34;
    protected static final int STATE_HOST_FIRMWARE_UPDATE = 35;
    protected static final int STATE_HOST_FIRMWARE_UPDATE_SUCCESS = 36;
    protected static final int STATE_HOST_FIRMWARE_UPDATE_FAILURE = 37;
    protected static final int STATE_HOST_FIRMWARE_UPDATE_DISCONNECTING_ERROR = 38;
    /**
     * STATE_ERROR reports a device or protocol error and waits for a pause or disconnect request.
     * STATE_GATT_ERROR reports a generic internal error and leaves toward REFRESH_GATT on a
     * disconnect request or completion.
     */
    protected static final int STATE_ERROR = 39;
    protected static final int STATE_GATT_ERROR = 40;
    /**
     * Most states send a completed disconnect here. Its retry loop ends in FINALIZE_DEVICE, which
     * returns the machine to WAITING_CONNECT.
     */
    protected static final int STATE_REFRESH_GATT = 41;
    protected static final int STATE_FINALIZE_DEVICE = 42;
    protected static final int STATE_DISCOVER_SERVICES = 43;

    // base event
    protected static final int EVENT_INTERNAL_NEW_STATE = 1;
    /**
     * The only event that leaves WAITING_CONNECT. Internal events come from the BLE layer through
     * the public onInternal... methods, except NEW_STATE, which handleEvent builds itself and
     * passes to itself directly rather than posting.
     */
    protected static final int EVENT_INTERNAL_REQUEST_CONNECT_DEVICE = 2;
    protected static final int EVENT_INTERNAL_COMPLETED_CONNECT_DEVICE = 3;
    protected static final int EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE = 4;
    protected static final int EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE = 5;
    protected static final int EVENT_INTERNAL_COMPLETED_DISCOVER_SERVICE = 6;
    protected static final int EVENT_INTERNAL_WROTE_DESCRIPTOR = 8;
    protected static final int EVENT_INTERNAL_READ_CHARACTERISTIC = 9;
    protected static final int EVENT_INTERNAL_WROTE_CHARACTERISTIC = 10;
    protected static final int EVENT_INTERNAL_READ_AND_CHARACTERISTIC = 11;
    protected static final int EVENT_INTERNAL_FINISH_INSERT = 12;
    protected static final int EVENT_INTERNAL_GATT_UNKNOWN_STATUS = 13;
    protected static final int EVENT_INTERNAL_ON_PAUSE = 14;

    /**
     * Device-originated events. All of them except EVENT_RECEIVED_BPM are produced by
     * onReceivedAndNotification from a custom-service packet, and each carries that characteristic
     * in an EventParam.
     */
    protected static final int EVENT_RECEIVED_BATTERY_LEVEL = 50;
    protected static final int EVENT_RECEIVED_TEMPERATURE = 51;
    protected static final int EVENT_RECEIVED_ACCELERATION = 52;
    protected static final int EVENT_RECEIVED_PRESSURE = 53;
    protected static final int EVENT_RECEIVED_PRESSURE_ERROR_MOTION = 54;
    protected static final int EVENT_RECEIVED_PRESSURE_ERROR_CUFF = 55;
    protected static final int EVENT_RECEIVED_PRESSURE_ERROR_MOTION_AND_CUFF = 56;
    protected static final int EVENT_RECEIVED_BPM = 57;
    protected static final int EVENT_RECEIVED_ERROR_LOW_BATTERY = 58;
    protected static final int EVENT_RECEIVED_ERROR_MEASUREMENT = 59;
    protected static final int EVENT_RECEIVED_ERROR_INTERNAL = 60;
    protected static final int EVENT_RECEIVED_DEVICE_STATUS = 61;

    /**
     * Caller requests. A state that does not list a request falls to its else branch and stays
     * where it is, so a request sent in the wrong state is dropped without any error.
     */
    protected static final int EVENT_REQUEST_START_MEASUREMENT = 81;
    protected static final int EVENT_REQUEST_STOP_MEASUREMENT = 82;
    protected static final int EVENT_REQUEST_RESTART_MEASUREMENT = 83;
    protected static final int EVENT_REQUEST_START_SETTINGS = 84;
    protected static final int EVENT_REQUEST_SAVE_SETTINGS = 85;
    protected static final int EVENT_REQUEST_END_SETTINGS = 86;
    protected static final int EVENT_REQUEST_START_HELP = 87;
    protected static final int EVENT_REQUEST_END_HELP = 88;
    protected static final int EVENT_REQUEST_ADD_USER = 89;
    protected static final int EVENT_REQUEST_START_SEND_ACCELERATION = 90;
    protected static final int EVENT_REQUEST_STOP_SEND_ACCELERATION = 91;
    protected static final int EVENT_REQUEST_UNPAIR = 92;
    protected static final int EVENT_REQUEST_REMOVE_USER = 93;
    protected static final int EVENT_REQUEST_SEND_STORED_DATA = 94;
    protected static final int EVENT_REQUEST_MODE_CHANGE_FIRMWARE_UPDATE = 95;
    protected static final int EVENT_REQUEST_START_FIRMWARE_UPDATE = 96;
    protected static final int EVENT_REQUEST_SKIP_FIRMWARE_UPDATE = 97;
    protected static final int EVENT_REQUEST_RESTART_FIRMWARE_UPDATE = 98;

    /**
     * Timeout events are posted only by the startTimer... methods with sendEmptyMessageDelayed, so
     * their msg.obj is null. No branch that handles a timeout reads param.
     */
    protected static final int EVENT_TIMEOUT_CONNECT = 129;
    protected static final int EVENT_TIMEOUT_RESEND = 130;
    protected static final int EVENT_TIMEOUT_RESEND_TIMEOUT = 131;
    protected static final int EVENT_TIMEOUT_MODE_CHANGE = 132;
    protected static final int EVENT_TIMEOUT_REFRESH_GATT_FINISH = 133;
    protected static final int EVENT_TIMEOUT_REFRESH_GATT_REPEAT = 134;
    protected static final int EVENT_TIMEOUT_RECEIVE_BPM_INDICATION = 135;
    protected static final int EVENT_TIMEOUT_HOST_FIRMWARE_DISCONNECT = 136;
    protected static final int EVENT_TIMEOUT_FINISH_HOST_FIRMWARE = 137;
    protected static final int EVENT_TIMEOUT_FINISH_CDL = 138;

    /**
     * Single gateway for GATT operations, stored device and user data, the measurement result
     * list, the database and broadcasts. The state logic itself holds no BLE objects.
     */
    protected BleServiceHelper helper;
    /**
     * Serves both as the event queue and as the timer store: a pending timeout is just a delayed
     * message with that what code, so hasMessages and removeMessages query and cancel timers.
     */
    protected Handler handler;

    /**
     * Each instance starts its own looper thread, which keeps running until quit is called.
     */
    public StateMachine(BleServiceHelper helper) {
        this.helper = helper;
        HandlerThread thread = new HandlerThread("StateMachine");
        thread.start();
        // Binding the handler to the new thread's looper makes every transition run on that
        // thread, whatever thread called the posting methods, so state needs no locking.
        handler = new MeasurementStateMachineHandler(thread.getLooper());
    }

    /**
     * Ends the StateMachine thread once the messages already due are handled (BleServiceHelper.stopStateMachine).
     */
    public void quit() {
        // quitSafely also drops delayed messages that are not yet due, so pending timeouts and the
        // 500 ms finalize runnable never run, and later posts are not delivered.
        handler.getLooper().quitSafely();
    }

    /**
     * The no-payload posting methods differ only in their what code. Handler.sendToTarget can be
     * called from any thread, and the event is handled later, in arrival order, on the
     * state-machine thread.
     */
    public void onInternalRequestConnectDeviceEvent() {
        handler.obtainMessage(EVENT_INTERNAL_REQUEST_CONNECT_DEVICE).sendToTarget();
    }

    public void onInternalRequestDisconnectDeviceEvent() {
        handler.obtainMessage(EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE).sendToTarget();
    }

    public void onInternalCompletedConnectDeviceEvent() {
        handler.obtainMessage(EVENT_INTERNAL_COMPLETED_CONNECT_DEVICE).sendToTarget();
    }

    public void onInternalCompletedDisconnectDeviceEvent() {
        handler.obtainMessage(EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE).sendToTarget();
    }

    public void onInternalCompletedDiscoverServiceEvent() {
        handler.obtainMessage(EVENT_INTERNAL_COMPLETED_DISCOVER_SERVICE).sendToTarget();
    }

    /**
     * Payload events wrap the callback object in an EventParam. The receiving state casts
     * getData() to BluetoothGattCharacteristic and parses it only when the message is handled, not
     * when it is posted.
     */
    public void onInternalWroteDescriptorEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_INTERNAL_WROTE_DESCRIPTOR, param).sendToTarget();
    }

    public void onInternalReadAndCharacteristicEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_INTERNAL_READ_AND_CHARACTERISTIC, param).sendToTarget();
    }

    public void onInternalReadCharacteristicEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_INTERNAL_READ_CHARACTERISTIC, param).sendToTarget();
    }

    public void onInternalWroteCharacteristicEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_INTERNAL_WROTE_CHARACTERISTIC, param).sendToTarget();
    }

    /**
     * Completes the two BPM batch flows: READ_STORED_DATA and RECEPTION_MEASURE_RESULT wait for
     * this event after handing their list to the helper for a bulk write.
     */
    public void onInternalFinishInsertEvent() {
        handler.obtainMessage(EVENT_INTERNAL_FINISH_INSERT).sendToTarget();
    }

    /**
     * Most connected states go to STATE_GATT_ERROR on this event. The firmware-update and
     * unpair/remove-user states handle it in their own way.
     */
    public void onInternalGattUnknownStatusEvent() {
        handler.obtainMessage(EVENT_INTERNAL_GATT_UNKNOWN_STATUS).sendToTarget();
    }

    /**
     * Nearly every connected state answers with STATE_DEVICE_DISCONNECTING, which sends the
     * disconnect command. States outside the session, such as WAITING_CONNECT and REFRESH_GATT,
     * ignore it.
     */
    public void onInternalOnPauseEvent() {
        handler.obtainMessage(EVENT_INTERNAL_ON_PAUSE).sendToTarget();
    }

    public void onReceivedAndNotification(Object obj) {
        // This decodes the command byte of an AndCustomService notification on the caller's thread
        // and posts a typed event. The handler later parses the same characteristic object again.
        // Unlisted commands produce no event, and so do device-config values other than 1 and
        // device-error ids other than those listed. obj must be a BluetoothGattCharacteristic.
        // Packets that do not parse or carry no data produce no event either.
        AndCustomService.CommandPacketItem packetItem = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) obj);
        // Checked before reading the command byte, so a packet that fails to parse is dropped here
        // rather than reaching a state handler.
        if (packetItem == null || packetItem.getData() == null) {
            return;
        }
        // The command byte alone chooses the event. The value logged for each branch shows its
        // meaning: 65 battery level, 66 temperature, 32 device config, 8 command error. The 68–73
        // branches feed the measurement states.
        byte command = packetItem.getCommand();
        if (command == 65) {
            Debug.logD("Receive Battery Level.");
            // Battery level is what SERVICE_CHANGED_CONTROL waits for before sending the Service
            // Changed control command.
            this.onReceivedBatteryLevelEvent(obj);
        } else if (command == 66) {
            Debug.logD("Receive Temp");
            this.onReceivedTemperatureEvent(obj);
        } else if(command == 32) {
            Debug.logD("Receive Device config");
            // Only a first byte of 1 becomes
            // EVENT_RECEIVED_DEVICE_STATUS. BPM_CCCD_ENABLED, MY_POSITION_SETTINGS and
            // STOP_MEASUREMENT wait for that event before moving on.
            if(packetItem.getData()[0] == 1) {
                // Only a first byte of 1 makes the config packet matter to the state machine.
                onReceivedDeviceStatusEvent(obj);
            }
        } else if (command == 69) {
            // Acceleration packets both keep the resend timers from firing and start
            // RECEPTION_ACCELERATION when they arrive in the idle hub.
            this.onReceivedAccelerationEvent(obj);
        } else if (command == 68) {
            // Commands 68, 71, 72 and 73 are the four cuff-pressure variants. States that handle
            // them read the same pressure field and differ only in the broadcast TYPE_/KEY_.
            this.onReceivedPressureEvent(obj);
        } else if (command == 71) {
            this.onReceivedPressureMotionErrorEvent(obj);
        } else if (command == 72) {
            this.onReceivedPressureCuffErrorEvent(obj);
        } else if (command == 73) {
            this.onReceivedPressureMotionAndCuffErrorEvent(obj);
        } else if (command == 70) {
            // The first data byte is the error id, and it selects between low battery, measurement
            // error and internal error.
            byte errorId = packetItem.getData()[0];
            Debug.logD("Receive device error: " + errorId);
            if (errorId == 0) {
                this.onReceivedErrorLbEvent(obj);
            } else if (errorId == 1 || errorId == 2 || errorId == 3) {
                this.onReceivedErrorMeasurementEvent(obj);
            } else if(errorId == 9 || errorId == 16 || errorId == 14) {
                this.onReceivedErrorInternalEvent(obj);
            }
        }  else if (command == 8) {
            Debug.logD("Receive Command error.");
            // A command error always becomes an internal error. handleEventOnError later builds
            // the InternalError from command 8 and the first data byte.
            this.onReceivedErrorInternalEvent(obj);
        }
    }

    /**
     * These protected posters are reached only through onReceivedAndNotification in the shown
     * code, and each wraps the same characteristic object the dispatcher parsed.
     */
    protected void onReceivedBatteryLevelEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_BATTERY_LEVEL, param).sendToTarget();
    }

    protected void onReceivedTemperatureEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_TEMPERATURE, param).sendToTarget();
    }

    protected void onReceivedDeviceStatusEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_DEVICE_STATUS, param).sendToTarget();
    }


    protected void onReceivedAccelerationEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_ACCELERATION, param).sendToTarget();
    }

    protected void onReceivedPressureEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_PRESSURE, param).sendToTarget();
    }

    protected void onReceivedPressureMotionErrorEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_PRESSURE_ERROR_MOTION, param).sendToTarget();
    }

    protected void onReceivedPressureCuffErrorEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_PRESSURE_ERROR_CUFF, param).sendToTarget();
    }

    protected void onReceivedPressureMotionAndCuffErrorEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_PRESSURE_ERROR_MOTION_AND_CUFF, param).sendToTarget();
    }

    /**
     * BPM indications are parsed with BloodPressureService instead of AndCustomService, so callers
     * post them here directly instead of through onReceivedAndNotification.
     */
    public void onReceivedBpmEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_BPM, param).sendToTarget();
    }

    /**
     * Public as well as called by the dispatcher, so a caller can report low battery without a
     * packet. Every state that handles it only broadcasts ACTION_DEVICE_ERROR_LOW_BATTERY and
     * stays put, so it never stops a flow.
     */
    public void onReceivedErrorLbEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_ERROR_LOW_BATTERY, param).sendToTarget();
    }

    /**
     * States that handle this read the first data byte of the packet to build MeasurementError, so
     * the payload must be a custom-service characteristic with at least one data byte.
     */
    public void onReceivedErrorMeasurementEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_ERROR_MEASUREMENT, param).sendToTarget();
    }

    /**
     * Most states answer with STATE_ERROR, passing the packet on so the error entry can report its
     * command and code.
     */
    public void onReceivedErrorInternalEvent(Object obj) {
        EventParam param = new EventParam();
        param.setData(obj);
        handler.obtainMessage(EVENT_RECEIVED_ERROR_INTERNAL, param).sendToTarget();
    }

    /**
     * Honoured only in WAITING_USER_EVENT, which moves to START_MEASUREMENT.
     */
    public void onRequestStartMeasurementEvent() {
        handler.obtainMessage(EVENT_REQUEST_START_MEASUREMENT).sendToTarget();
    }

    /**
     * Stop is accepted from the setup states too. States before the BPM CCCD is enabled go
     * straight to AND_CCCD_DISABLED, later ones to BPM_CCCD_DISABLED or STOP_MEASUREMENT.
     */
    public void onRequestStopMeasurementEvent() {
        handler.obtainMessage(EVENT_REQUEST_STOP_MEASUREMENT).sendToTarget();
    }

    /**
     * Only RECEPTION_MEASURE_RESULT reacts. It cancels its timers and goes to STOP_MEASUREMENT,
     * which returns to the hub when the device reports its status.
     */
    public void onRequestRestartMeasurementEvent() {
        handler.obtainMessage(EVENT_REQUEST_RESTART_MEASUREMENT).sendToTarget();
    }

    public void onRequestStartSettingsEvent() {
        handler.obtainMessage(EVENT_REQUEST_START_SETTINGS).sendToTarget();
    }

    /**
     * Starts the save chain from SETTINGS: nickname image, device settings, standalone settings,
     * then blood-pressure unit. Each step is skipped when the helper reports no difference.
     */
    public void onRequestSaveSettingsEvent() {
        handler.obtainMessage(EVENT_REQUEST_SAVE_SETTINGS).sendToTarget();
    }

    public void onRequestEndSettingsEvent() {
        handler.obtainMessage(EVENT_REQUEST_END_SETTINGS).sendToTarget();
    }

    public void onRequestStartHelpEvent() {
        handler.obtainMessage(EVENT_REQUEST_START_HELP).sendToTarget();
    }

    public void onRequestEndHelpEvent() {
        handler.obtainMessage(EVENT_REQUEST_END_HELP).sendToTarget();
    }

    public void onRequestAddUserEvent() {
        handler.obtainMessage(EVENT_REQUEST_ADD_USER).sendToTarget();
    }

    /**
     * The start/stop acceleration pair drives MY_POSITION_SETTINGS. Start is taken from SETTINGS,
     * and stop only inside that state.
     */
    public void onRequestStartSendAccelerationEvent() {
        handler.obtainMessage(EVENT_REQUEST_START_SEND_ACCELERATION).sendToTarget();
    }

    public void onRequestStopSendAccelerationEvent() {
        handler.obtainMessage(EVENT_REQUEST_STOP_SEND_ACCELERATION).sendToTarget();
    }

    public void onRequestUnpairEvent() {
        handler.obtainMessage(EVENT_REQUEST_UNPAIR).sendToTarget();
    }

    public void onRequestRemoveUserEvent() {
        handler.obtainMessage(EVENT_REQUEST_REMOVE_USER).sendToTarget();
    }

    public void onRequestSendStoredDataEvent() {
        handler.obtainMessage(EVENT_REQUEST_SEND_STORED_DATA).sendToTarget();
    }

    /**
     * Accepted in READ_DEVICE_INFORMATION_SERVICE, after ACTION_FIRMWARE_UPDATE_IS_NEED, and in
     * SETTINGS.
     */
    public void onRequestModeChangeFirmwareUpdateEvent() {
        handler.obtainMessage(EVENT_REQUEST_MODE_CHANGE_FIRMWARE_UPDATE).sendToTarget();
    }

    public void onRequestStartFirmwareUpdateEvent() {
        handler.obtainMessage(EVENT_REQUEST_START_FIRMWARE_UPDATE).sendToTarget();
    }

    /**
     * In READ_DEVICE_INFORMATION_SERVICE this sends the current time, and the normal connection
     * path then continues without an update.
     */
    public void onRequestSkipFirmwareUpdateEvent() {
        handler.obtainMessage(EVENT_REQUEST_SKIP_FIRMWARE_UPDATE).sendToTarget();
    }

    /**
     * From either firmware failure state, goes back to CHECK_FIRMWARE_UPDATE, whose entry
     * broadcasts ACTION_FINISH_MODE_CHANGE again.
     */
    public void onRequestRestartFirmwareUpdateEvent() {
        handler.obtainMessage(EVENT_REQUEST_RESTART_FIRMWARE_UPDATE).sendToTarget();
    }
    /**
     * イベント(内部用)
     */
    protected void startTimerConnectEvent() {
        // Each timer starter posts a fresh delayed message. Two calls without a removeMessages in
        // between leave two pending messages, and both fire, so callers cancel before re-arming
        // where that matters.
        handler.sendEmptyMessageDelayed(EVENT_TIMEOUT_CONNECT, TIME_CONNECT);
    }

    protected void startTimerFinishRefreshGattEvent() {
        handler.sendEmptyMessageDelayed(EVENT_TIMEOUT_REFRESH_GATT_FINISH, TIME_FINISH_REFRESH_GATT);
    }

    /**
     * Re-armed after each failed refresh attempt, so only one repeat message is pending at a time.
     */
    protected void startTimerRepeatRefreshGattEvent() {
        handler.sendEmptyMessageDelayed(EVENT_TIMEOUT_REFRESH_GATT_REPEAT, TIME_REPEAT_REFRESH_GATT);
    }

    protected void startTimerFinishCdlEvent() {
        handler.sendEmptyMessageDelayed(EVENT_TIMEOUT_FINISH_CDL, TIME_FINISH_CDL);
    }

    protected void startTimerResendEvent() {
        handler.sendEmptyMessageDelayed(EVENT_TIMEOUT_RESEND, TIME_RESEND);
    }

    protected void startTimerResendTimeoutEvent() {
        handler.sendEmptyMessageDelayed(EVENT_TIMEOUT_RESEND_TIMEOUT, TIME_RESEND);
    }

    protected void startTimerModeChangeTimeoutEvent() {
        handler.sendEmptyMessageDelayed(EVENT_TIMEOUT_MODE_CHANGE, TIME_MODE_CHANGE);
    }

    protected void startTimerHostFirmwareDisconnectEvent() {
        handler.sendEmptyMessageDelayed(EVENT_TIMEOUT_HOST_FIRMWARE_DISCONNECT, TIME_HOST_FIRMWARE_DISCONNECT);
    }

    protected void startTimerFinishHostFirmwareEvent() {
        handler.sendEmptyMessageDelayed(EVENT_TIMEOUT_FINISH_HOST_FIRMWARE, TIME_FINISH_HOST_FIRMWARE);
    }

    /**
     * Called again for every BPM record, which moves the 3 s deadline forward. It is cancelled
     * first at each call site so that only one timeout stays pending.
     */
    protected void startTimerReceiveBpmIndicationEvent() {
        handler.sendEmptyMessageDelayed(EVENT_TIMEOUT_RECEIVE_BPM_INDICATION, TIME_RECEIVE_BPM_INTERVAL);
    }

    /**
     * イベント → 状態　振り分け
     *
     * @param msg イベント情報
     */
    protected void handleEvent(Message msg) {
        // Logs the state and event as hex, so the idle hub with a start request reads "0A" and
        // "51".
        Debug.logD("handleMessage state: " + String.format("%02X", state) + " ,event: " + String.format("%02X", msg.what));
        // Every STATE_ constant has a branch below. The 0 default would only take effect if state
        // held some other value, and then it resets to STATE_WAITING_CONNECT.
        int newState = 0;
        if (state == STATE_WAITING_CONNECT) {
            newState = handleEventOnWaitingConnect(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_DEVICE_CONNECTING) {
            newState = handleEventOnDeviceConnecting(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_REFRESH_GATT) {
            newState = handleEventOnRefreshGatt(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_DISCOVER_SERVICES) {
            newState = handleEventOnDiscoverServices(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_REQUEST_AND_CCCD_ENABLED) {
            newState = handleEventOnRequestAndCccdEnabled(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_SERVICE_CHANGED_CONTROL) {
            newState = handleEventOnServiceChangedControl(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_READ_DEVICE_INFORMATION_SERVICE) {
            newState = handleEventOnReadDeviceInformationService(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_USER_INFORMATION_READ) {
            newState = handleEventOnUserInformationRead(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_USER_INFORMATION_WRITE) {
            newState = handleEventOnUserInformationWrite(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_OLED_IMAGE_SEND) {
            newState = handleEventOnOledImageSend(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_DEVICE_SETTINGS_READ) {
            newState = handleEventOnDeviceSettingsRead(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_BPM_CCCD_ENABLED) {
            newState = handleEventOnRequestBpmCccdEnabled(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_WAITING_USER_EVENT) {
            newState = handleEventOnWaitingUserEvent(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_SETTINGS) {
            newState = handleEventOnSettings(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_MY_POSITION_SETTINGS) {
            newState = handleEventOnMyPositionSettings(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_UNPAIR) {
            newState = handleEventOnUnpair(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_REMOVE_USER) {
            newState = handleEventOnRemoveUser(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_READ_STORED_DATA) {
            newState = handleEventOnReadStoredData(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_HELP) {
            newState = handleEventOnHelp(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_OLED_IMAGE_RESEND) {
            newState = handleEventOnOledImageResend(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_DEVICE_SETTINGS_WRITE) {
            newState = handleEventOnDeviceSettingsWrite(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_STANDALONE_SETTINGS_WRITE) {
            newState = handleEventOnStandaloneSettingsWrite(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_BLOOD_PRESSURE_UNIT_WRITE) {
            newState = handleEventOnBloodPressureUnitWrite(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_CHANGE_MODE_FIRMWARE_UPDATE) {
            newState = handleEventOnChangeModeFirmwareUpdate(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_CHECK_FIRMWARE_UPDATE) {
            newState = handleEventOnCheckFirmwareUpdate(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_CONNECTING_FIRMWARE_UPDATE_MODE) {
            newState = handleEventOnConnectingFirmwareUpdateMode(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_BLE_FIRMWARE_UPDATE) {
            newState = handleEventOnBleFirmwareUpdate(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_BLE_FIRMWARE_UPDATE_SUCCESS) {
            newState = handleEventOnBleFirmwareUpdateSuccess(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_BLE_FIRMWARE_UPDATE_FAILURE) {
            newState = handleEventOnBleFirmwareUpdateFailure(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_HOST_FIRMWARE_UPDATE) {
            newState = handleEventOnHostFirmwareUpdate(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_HOST_FIRMWARE_UPDATE_SUCCESS) {
            newState = handleEventOnHostFirmwareUpdateSuccess(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_HOST_FIRMWARE_UPDATE_FAILURE) {
            newState = handleEventOnHostFirmwareUpdateFailure(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_HOST_FIRMWARE_UPDATE_DISCONNECTING_ERROR) {
            newState = handleEventOnHostFirmwareUpdateDisconnectingError(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_START_MEASUREMENT) {
            newState = handleEventOnStartMeasurement(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_RECEPTION_ACCELERATION) {
            newState = handleEventOnReceptionAcceleration(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_RECEPTION_MEASURE_RESULT) {
            newState = handleEventOnReceptionMeasureResult(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_BPM_CCCD_DISABLED) {
            newState = handleEventOnRequestBpmCccdDisabled(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_AND_CCCD_DISABLED) {
            newState = handleEventOnRequestAndCccdDisabled(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_DEVICE_DISCONNECTING) {
            newState = handleEventOnDeviceDisconnecting(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_FINALIZE_DEVICE) {
            newState = handleEventOnFinalizeDevice(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_RESEND_START_MEASUREMENT) {
            newState = handleEventOnResendStartMeasurement(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_STOP_MEASUREMENT) {
            newState = handleEventOnStopMeasurement(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_ERROR) {
            newState = handleEventOnError(msg.what, (EventParam) msg.obj);
        } else if (state == STATE_GATT_ERROR) {
            newState = handleEventOnGattError(msg.what, (EventParam) msg.obj);
        }
        // Re-entry is a direct recursive call, not a posted message, so a run of entry transitions
        // finishes before the next queued event. With nothing changed, SAVE_SETTINGS goes from
        // OLED_IMAGE_RESEND through DEVICE_SETTINGS_WRITE and STANDALONE_SETTINGS_WRITE to
        // BLOOD_PRESSURE_UNIT_WRITE in one message.
        if (state != newState) {
            Debug.logD("state change " + String.format("%02X", state) + " to " + String.format("%02X", newState));
            state = newState;
            // Passing the triggering msg.obj lets the new state's entry use the packet that caused
            // the change. A pressure packet received in the hub is broadcast by
            // RECEPTION_MEASURE_RESULT's entry.
            handleEvent(handler.obtainMessage(EVENT_INTERNAL_NEW_STATE, msg.obj));
        }
        return;
    }

    /**
     * 状態変換
     *
     * STATE_DEVICE_CONNECTING
     */
    protected int handleEventOnDeviceConnecting(final int event, final EventParam param) {
        // The connection attempt is started only on entry. The state then waits for the BLE layer
        // to report connect, disconnect or an unknown GATT status. There is no timer here, and a
        // pause is ignored.
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            helper.connectDevice();
            result = STATE_DEVICE_CONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_CONNECT_DEVICE) {
            result = STATE_DISCOVER_SERVICES;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            // A link that drops before it is fully connected goes straight to the
            // refresh-and-finalize path, which ends back in WAITING_CONNECT.
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_DEVICE_CONNECTING;
        }
        return result;
    }

    /**
     * Service discovery runs once on entry, and its completion starts the CCCD setup.
     */
    protected int handleEventOnDiscoverServices(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            helper.discoverServices();
            result = STATE_DISCOVER_SERVICES;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCOVER_SERVICE) {
            result = STATE_REQUEST_AND_CCCD_ENABLED;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            // Pausing during discovery disconnects directly but keeps the state. The disconnect
            // completion that follows then leads to REFRESH_GATT.
            helper.disconnectDevice();
            result = STATE_DISCOVER_SERVICES;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        }  else {
            result = STATE_DISCOVER_SERVICES;
        }
        return result;
    }


    /**
     * 状態変換
     *
     * STATE_REQUEST_AND_CCCD_ENABLED
     */
    protected int handleEventOnRequestAndCccdEnabled(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // enable Service Changed, then the A&D custom CCCD.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The inner Handler is created while the outer runnable runs on this thread's
                    // looper, so both delays are measured on the state-machine thread. These
                    // runnables belong to separate Handler objects and cannot be cancelled through
                    // handler.removeMessages.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Debug.logD("A&D Custom CCCD Enabled");
                            helper.setAndCccd(true);
                        }
                    }, TIME_ANDCCCD_DELAY);
                    Debug.logD("Send ServiceChanged Enable");
                    helper.setServiceChanged(true);
                }
            }, TIME_ANDCCCD_DELAY);

            // The descriptor writes complete asynchronously, and the state waits here for the
            // first write-completion event.
            result = STATE_REQUEST_AND_CCCD_ENABLED;
        } else if (event == EVENT_REQUEST_STOP_MEASUREMENT) {
            // The BPM CCCD has not been enabled yet at this point, so stopping only needs to
            // disable the custom CCCD.
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_WROTE_DESCRIPTOR) {
            // The event's param is not checked, so whichever descriptor write completes first
            // moves the flow on. A later one arrives in SERVICE_CHANGED_CONTROL, where it falls to
            // the else branch.
            result = STATE_SERVICE_CHANGED_CONTROL;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_REQUEST_AND_CCCD_ENABLED;
        } else if (event == EVENT_RECEIVED_ERROR_MEASUREMENT) {
            // Only the first data byte is used for the MeasurementError. The state is unchanged,
            // so setup carries on after reporting it.
            MeasurementError error = MeasurementError.createMeasurementError(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData()[0]);
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_DEVICE_ERROR_MEASUREMENT, error);
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_MEASUREMENT", TYPE_DEVICE_ERROR_MEASUREMENT, bundle);
            result = STATE_REQUEST_AND_CCCD_ENABLED;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_REQUEST_AND_CCCD_ENABLED;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_SERVICE_CHANGED_CONTROL
     */
    protected int handleEventOnServiceChangedControl(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Starts the 30 s window for the device to send its first battery or temperature
            // notification.
            startTimerConnectEvent();
            result = STATE_SERVICE_CHANGED_CONTROL;
        } else if (event == EVENT_REQUEST_STOP_MEASUREMENT) {
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_RECEIVED_BATTERY_LEVEL) {
            // The battery reading is the cue for this state: it cancels the connect timer, records
            // and broadcasts the level, then sends the Service Changed control command. The write
            // completion of that command advances the flow.
            if (handler.hasMessages(EVENT_TIMEOUT_CONNECT)) {
                handler.removeMessages(EVENT_TIMEOUT_CONNECT);
            }
            // The characteristic is parsed twice: readCharacteristic pulls the command packet, and
            // readBatteryInformationFromCommandData turns its data bytes into the int stored on
            // the helper and broadcast.
            int batteryInfo = AndCustomService.readBatteryInformationFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            helper.setRemoteBatteryLevel(batteryInfo);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_BATTERY_INFORMATION, batteryInfo);
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_BATTERY_INFORMATION, bundle);
            helper.sendSetServiceChangedControlCommand();
            result = STATE_SERVICE_CHANGED_CONTROL;
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            // This completion belongs to the Service Changed control command sent in the battery
            // branch, which makes device-information reads the next step.
            result = STATE_READ_DEVICE_INFORMATION_SERVICE;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_TIMEOUT_CONNECT) {
            // No notification arrived in time. This disables the custom CCCD and disconnects
            // rather than waiting indefinitely.
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            if (handler.hasMessages(EVENT_TIMEOUT_CONNECT)) {
                handler.removeMessages(EVENT_TIMEOUT_CONNECT);
            }
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // A temperature notification also cancels the connect timer. After that, the state
            // waits for the battery level with no deadline.
            if (handler.hasMessages(EVENT_TIMEOUT_CONNECT)) {
                handler.removeMessages(EVENT_TIMEOUT_CONNECT);
            }
            // Temperature packets are logged as debug records in every state that handles them:
            // the device name, the current time in whole seconds and the parsed temperature go to
            // insertDeviceDebugInformation, and the state does not change.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            // Milliseconds are divided by 1000 before the int cast, so 1,234,567,890,123 ms is
            // stored as 1,234,567,890.
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_SERVICE_CHANGED_CONTROL;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_SERVICE_CHANGED_CONTROL;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_SERVICE_CHANGED_CONTROL;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_READ_DEVICE_INFORMATION_SERVICE
     */
    protected int handleEventOnReadDeviceInformationService(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The firmware revision is read first, and its reply requests the software revision,
            // so the two reads never overlap.
            helper.readFirmwareRevisionCharacteristic();
            result = STATE_READ_DEVICE_INFORMATION_SERVICE;
        } else if (event == EVENT_REQUEST_STOP_MEASUREMENT) {
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_READ_DEVICE_INFORMATION_SERVICE;
        } else if (event == EVENT_INTERNAL_READ_CHARACTERISTIC) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param.getData();
            // The reply is matched by UUID because both Device Information reads report through
            // the same event.
            if (characteristic.getUuid().equals(DeviceInformationService.FirmwareRevisionString)) {
                String fwRevision = characteristic.getStringValue(0);
                Debug.logD("FW Rev: " + fwRevision);
                if(fwRevision.startsWith("Beta")) {
                    // substring(5) drops "Beta" plus the character after it, so "Beta 1.02" is
                    // stored as "1.02".
                    fwRevision = fwRevision.substring(5);
                }
                helper.setBleFirmwareVersion(fwRevision);
                helper.readSoftwareRevisionCharacteristic();
                result = STATE_READ_DEVICE_INFORMATION_SERVICE;
            } else if (characteristic.getUuid().equals(DeviceInformationService.SoftwareRevisionString)) {
                String swRevision = characteristic.getStringValue(0);
                helper.setHostFirmwareVersion(swRevision);
                // When an update is needed the flow pauses here after broadcasting. It resumes on
                // EVENT_REQUEST_MODE_CHANGE_FIRMWARE_UPDATE or EVENT_REQUEST_SKIP_FIRMWARE_UPDATE,
                // and skipping sends the time command the else branch would have sent.
                if (helper.isNeedFirmwareUpdate()) {
                    helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FIRMWARE_UPDATE_IS_NEED");
                    result = STATE_READ_DEVICE_INFORMATION_SERVICE;
                } else {
                    helper.sendSetCurrentTimeCommand();
                    result = STATE_READ_DEVICE_INFORMATION_SERVICE;
                }
            } else {
                // Any other characteristic read arriving here is treated as a protocol error.
                result = STATE_ERROR;
            }
        } else if (event == EVENT_REQUEST_MODE_CHANGE_FIRMWARE_UPDATE) {
            result = STATE_CHANGE_MODE_FIRMWARE_UPDATE;
        } else if(event == EVENT_REQUEST_SKIP_FIRMWARE_UPDATE) {
            helper.sendSetCurrentTimeCommand();
            result = STATE_READ_DEVICE_INFORMATION_SERVICE;
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            // This completion is the current-time write from either the no-update path or the skip
            // path, and user lookup follows.
            result = STATE_USER_INFORMATION_READ;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_READ_DEVICE_INFORMATION_SERVICE;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_READ_DEVICE_INFORMATION_SERVICE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_USER_INFORMATION_READ
     */
    protected int handleEventOnUserInformationRead(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The users-index reply arrives as a custom-characteristic read and is matched on
            // command 23. Other commands arriving in the meantime leave the state as it is.
            helper.sendReadUsersIndexCommand();
            result = STATE_USER_INFORMATION_READ;
        } else if (event == EVENT_REQUEST_STOP_MEASUREMENT) {
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_READ_AND_CHARACTERISTIC) {
            AndCustomService.CommandPacketItem packetItem = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData());
            if (packetItem.getCommand() == 23) {
                AndCustomService.UserInformationItem itemUserInfo = AndCustomService.readUserInformationFromCommandData(packetItem.getData());
                // The index is stored even when it is one of the two special values tested below.
                helper.setUserIndex(itemUserInfo.getUserIndex());
                if (itemUserInfo.getUserIndex() == -31) { // E1H
                    // This value leads to writing the user information before uploading the
                    // nickname image.
                    result = STATE_USER_INFORMATION_WRITE;
                } else if (itemUserInfo.getUserIndex() == -95) { // A1H
                    // The device asked to add a user. The state waits for EVENT_REQUEST_ADD_USER,
                    // which goes to USER_INFORMATION_WRITE.
                    helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_ADD_USER_REQUEST");
                    result = STATE_USER_INFORMATION_READ;
                } else {
                    // A pending nickname change forces a new image upload. The OLED state clears
                    // the flag and comes back here, so this read runs again after each upload and
                    // then depends only on whether the device reports an image.
                    if (helper.getIsRemoteUserNicknameUpdate() == (byte) 0x01) {
                        result = STATE_OLED_IMAGE_SEND;
                    } else {
                        if(itemUserInfo.getIsExistOledImage() == 1) {
                            result = STATE_DEVICE_SETTINGS_READ;
                        } else {
                            result = STATE_OLED_IMAGE_SEND;
                        }
                    }
                }
            } else {
                result = STATE_USER_INFORMATION_READ;
            }
        } else if (event == EVENT_REQUEST_ADD_USER) {
            result = STATE_USER_INFORMATION_WRITE;
        } else if (event == EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE) {
            // A disconnect request during user lookup goes through custom CCCD disable and then
            // the disconnect command.
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_USER_INFORMATION_READ;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_USER_INFORMATION_READ;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_USER_INFORMATION_READ;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_USER_INFORMATION_WRITE
     */
    protected int handleEventOnUserInformationWrite(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Writes the user information, and the write completion leads straight to the nickname
            // image upload.
            helper.sendSetUserInfoCommand();
            result = STATE_USER_INFORMATION_WRITE;
        } else if (event == EVENT_REQUEST_STOP_MEASUREMENT) {
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            result = STATE_OLED_IMAGE_SEND;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_USER_INFORMATION_WRITE;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_USER_INFORMATION_WRITE;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_USER_INFORMATION_WRITE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_OLED_IMAGE_SEND
     */
    protected int handleEventOnOledImageSend(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Resets the helper's image chunker, renders the stored remote nickname and sends the
            // first chunk. Each write completion then sends the next chunk.
            helper.initOledManager();
            helper.setOledImage(helper.getRemoteUserNickname());
            byte[] data = helper.getOledImageData();
            helper.sendSetOledImageCommand(data);
            result = STATE_OLED_IMAGE_SEND;
        } else if (event == EVENT_REQUEST_STOP_MEASUREMENT) {
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            // For an image split into 3 chunks, entry sends chunk 1, the completions for chunks 1
            // and 2 send chunks 2 and 3, and the completion for chunk 3 finds the last chunk sent.
            if (helper.isSentLastOledImage()) {
                // Clearing the flag makes the repeated user lookup go to DEVICE_SETTINGS_READ
                // instead of uploading again, as long as the device reports an image.
                helper.setIsRemoteUserNicknameUpdate((byte) 0x00);
                result = STATE_USER_INFORMATION_READ;
            } else {
                byte[] data = helper.getOledImageData();
                helper.sendSetOledImageCommand(data);
                result = STATE_OLED_IMAGE_SEND;
            }
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_OLED_IMAGE_SEND;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_OLED_IMAGE_SEND;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_DEVICE_SETTINGS_READ
     */
    protected int handleEventOnDeviceSettingsRead(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Three reads run in sequence, each sent when the previous reply arrives: device
            // settings (command 6), standalone settings (12), then blood-pressure unit (17). Each
            // reply is stored on the helper as the remote copy that the save chain compares
            // against.
            helper.sendReadDeviceSettingInfoCommand();
            result = STATE_DEVICE_SETTINGS_READ;
        } else if (event == EVENT_REQUEST_STOP_MEASUREMENT) {
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_READ_AND_CHARACTERISTIC) {
            AndCustomService.CommandPacketItem packetItem = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData());
            byte command = packetItem.getCommand();
            if (command == 6) {
                AndCustomService.DeviceSettingsItem itemDeviceSetting = AndCustomService.readDeviceSettingsFromCommandData(packetItem.getData());
                helper.setRemoteDeviceSettingsItem(itemDeviceSetting);
                helper.sendReadStandaloneSettingsCommand();
                result = STATE_DEVICE_SETTINGS_READ;
            } else if (command == 12) {
                AndCustomService.StandaloneSettingsItem itemStandaloneSettings = AndCustomService.readStandaloneSettingsFromCommandData(packetItem.getData());
                helper.setRemoteStandaloneSettingsItem(itemStandaloneSettings);
                helper.sendReadBloodPressureUnitCommand();
                result = STATE_DEVICE_SETTINGS_READ;
            } else if (command == 17) {
                AndCustomService.BloodPressureUnitSettingsItem itemBloodPressureUnitSettings = AndCustomService.readBloodPressureUnitFromCommandData(packetItem.getData());
                helper.setRemoteBloodPressureUnitSettingsItem(itemBloodPressureUnitSettings);
                // With all three settings cached, the BPM indications are enabled next.
                result = STATE_BPM_CCCD_ENABLED;
            } else {
                result = STATE_DEVICE_SETTINGS_READ;
            }
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_DEVICE_SETTINGS_READ;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_DEVICE_SETTINGS_READ;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_DEVICE_SETTINGS_READ;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_BPM_CCCD_ENABLED
     */
    protected int handleEventOnRequestBpmCccdEnabled(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The state advances on the device-status notification rather than on the descriptor
            // write, so a write-completion event here falls to the else branch.
            helper.setBpmCccd(true);
            result = STATE_BPM_CCCD_ENABLED;
        } else if (event == EVENT_REQUEST_STOP_MEASUREMENT) {
            // Once the BPM CCCD is on, stopping disables it before the custom CCCD.
            result = STATE_BPM_CCCD_DISABLED;
        } else if (event == EVENT_RECEIVED_DEVICE_STATUS) {
            result = STATE_WAITING_USER_EVENT;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_BPM_CCCD_ENABLED;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_BPM_CCCD_ENABLED;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_BPM_CCCD_ENABLED;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_WAITING_USER_EVENT
     */
    protected int handleEventOnWaitingUserEvent(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Sent on every entry, including returns from settings, help and stop, so listeners
            // learn each time the device is idle again.
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_USER_EVENT_WAITING");
            result = STATE_WAITING_USER_EVENT;
        } else if (event == EVENT_REQUEST_START_MEASUREMENT) {
            result = STATE_START_MEASUREMENT;
        } else if (event == EVENT_REQUEST_STOP_MEASUREMENT) {
            result = STATE_BPM_CCCD_DISABLED;
        } else if (event == EVENT_REQUEST_START_SETTINGS) {
            result = STATE_SETTINGS;
        } else if (event == EVENT_REQUEST_START_HELP) {
            result = STATE_HELP;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_RECEIVED_ACCELERATION) {
            // The device began a measurement from its own button with no start command, so no
            // resend timer is pending and the broadcast tells listeners the hardware switch was
            // used.
            helper.sendBroadcastHardwareSwitchOn();
            result = STATE_RECEPTION_ACCELERATION;
        } else if (event == EVENT_RECEIVED_PRESSURE
                || event == EVENT_RECEIVED_PRESSURE_ERROR_CUFF
                    || event == EVENT_RECEIVED_PRESSURE_ERROR_MOTION
                        || event == EVENT_RECEIVED_PRESSURE_ERROR_MOTION_AND_CUFF) {
            helper.sendBroadcastHardwareSwitchOn();
            // The pressure packet travels as the new state's entry param and is broadcast as the
            // first live pressure value there.
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_WAITING_USER_EVENT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_WAITING_USER_EVENT;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_WAITING_USER_EVENT;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_SETTINGS
     */
    protected int handleEventOnSettings(final int event, final EventParam param) {
        int result;
        // Logs every event handled in this state, including ones that leave it unchanged.
        Debug.logD("==handleEventOnSettings");
        if (event == EVENT_INTERNAL_NEW_STATE) {
            helper.sendBroadcastTransitionSettings();
            result = STATE_SETTINGS;
        } else if (event == EVENT_RECEIVED_ACCELERATION) {
            // A measurement started on the device leaves the settings screen. Acceleration first
            // sends a transition-start broadcast, while pressure moves without it.
            helper.sendBroadcastTransitionStart();
            result = STATE_RECEPTION_ACCELERATION;
        } else if (event == EVENT_RECEIVED_PRESSURE
                || event == EVENT_RECEIVED_PRESSURE_ERROR_CUFF
                || event == EVENT_RECEIVED_PRESSURE_ERROR_MOTION
                || event == EVENT_RECEIVED_PRESSURE_ERROR_MOTION_AND_CUFF) {
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_REQUEST_END_SETTINGS) {
            helper.sendBroadcastTransitionRestart();
            // Ending settings without saving sends a restart broadcast and goes back to the hub.
            result = STATE_WAITING_USER_EVENT;
        } else if (event == EVENT_REQUEST_MODE_CHANGE_FIRMWARE_UPDATE) {
            result = STATE_CHANGE_MODE_FIRMWARE_UPDATE;
        } else if (event == EVENT_REQUEST_SAVE_SETTINGS) {
            // Saving enters the write chain. It finishes in BLOOD_PRESSURE_UNIT_WRITE, which only
            // an end-settings request, pause, disconnect or error leaves, so the caller sends
            // EVENT_REQUEST_END_SETTINGS after ACTION-style finish broadcasts.
            result = STATE_OLED_IMAGE_RESEND;
        } else if (event == EVENT_REQUEST_START_SEND_ACCELERATION) {
            result = STATE_MY_POSITION_SETTINGS;
        } else if (event == EVENT_REQUEST_UNPAIR) {
            result = STATE_UNPAIR;
        } else if (event == EVENT_REQUEST_REMOVE_USER) {
            result = STATE_REMOVE_USER;
        } else if (event == EVENT_REQUEST_SEND_STORED_DATA) {
            // Stored-data upload returns here when the batch has been written, unlike live
            // measurement, which stays in RECEPTION_MEASURE_RESULT.
            result = STATE_READ_STORED_DATA;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_SETTINGS;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_SETTINGS;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_MY_POSITION_SETTINGS
     */
    protected int handleEventOnMyPositionSettings(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // A byte of 1 asks the device to stream acceleration samples. Each sample replaces the
            // temporary value on the helper and nothing is broadcast.
            helper.sendSetRequestAccelerationCommand((byte) 1);
            result = STATE_MY_POSITION_SETTINGS;
        } else if (event == EVENT_RECEIVED_ACCELERATION) {
            AndCustomService.CommandPacketItem packetItem = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData());
            helper.setTempAccelerationValueItem(AndCustomService.readAccelerationValueFromCommandData(packetItem.getData()));
            result = STATE_MY_POSITION_SETTINGS;
        } else if (event == EVENT_REQUEST_STOP_SEND_ACCELERATION) {
            // A byte of 0 stops the stream. The state then waits for the device-status
            // notification before going back to SETTINGS.
            helper.sendSetRequestAccelerationCommand((byte) 0);
            result = STATE_MY_POSITION_SETTINGS;
        } else if (event == EVENT_RECEIVED_DEVICE_STATUS) {
            result = STATE_SETTINGS;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_MY_POSITION_SETTINGS;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_MY_POSITION_SETTINGS;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_UNPAIR
     */
    protected int handleEventOnUnpair(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The unpair command is expected to end the link. Disconnect completion and unknown
            // GATT status both broadcast the result but keep the state, and the state leaves
            // toward REFRESH_GATT only on EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE.
            helper.sendSetRequestUnpairCommand();
            result = STATE_UNPAIR;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            helper.sendBroadcastFinishUnpair();
            result = STATE_UNPAIR;
        } else if (event == EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_UNPAIR;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            helper.sendBroadcastFinishUnpair();
            result = STATE_UNPAIR;
        } else {
            result = STATE_UNPAIR;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_REMOVE_USER
     */
    protected int handleEventOnRemoveUser(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Same disconnect handling as unpair: completion or unknown status broadcasts the
            // finish, and a later disconnect request goes to REFRESH_GATT.
            helper.sendSetRequestRemoveUserCommand();
            result = STATE_REMOVE_USER;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            helper.sendBroadcastFinishRemoveUser();
            result = STATE_REMOVE_USER;
        } else if (event == EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_REMOVE_USER;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            helper.sendBroadcastFinishRemoveUser();
            result = STATE_REMOVE_USER;
        } else {
            result = STATE_REMOVE_USER;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_READ_STORED_DATA
     */
    protected int handleEventOnReadStoredData(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The list is cleared before the device sends its stored records, and the 3 s timer is
            // armed at once. If no record arrives, the timer still fires and an empty list goes to
            // bulkReplaceMeasurementResult.
            helper.initMeasurementResultList();
            helper.sendSetRequestSendStoredAllDataCommand();
            startTimerReceiveBpmIndicationEvent();
            result = STATE_READ_STORED_DATA;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_BPM) {
            // Each record cancels and re-arms the quiet timer, so the batch is written 3 s after
            // the last record.
            if (handler.hasMessages(EVENT_TIMEOUT_RECEIVE_BPM_INDICATION)) {
                handler.removeMessages(EVENT_TIMEOUT_RECEIVE_BPM_INDICATION);
            }
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param.getData();
            BloodPressureService.BloodPressureItem itemBloodPressure = BloodPressureService.readCharacteristic(characteristic);
            Calendar measurementTime = Calendar.getInstance();
            // clear() resets every field, so milliseconds are zero, and the cleared calendar keeps
            // the default time zone the device timestamp is read in.
            measurementTime.clear();
            measurementTime.set(Calendar.YEAR, itemBloodPressure.getTimeStamp().getYear());
            // Calendar months count from 0, so a device month of 3 becomes Calendar.MARCH (2).
            measurementTime.set(Calendar.MONTH, itemBloodPressure.getTimeStamp().getMonth() - 1);
            measurementTime.set(Calendar.DAY_OF_MONTH, itemBloodPressure.getTimeStamp().getDay());
            measurementTime.set(Calendar.HOUR_OF_DAY, itemBloodPressure.getTimeStamp().getHours());
            measurementTime.set(Calendar.MINUTE, itemBloodPressure.getTimeStamp().getMinutes());
            measurementTime.set(Calendar.SECOND, itemBloodPressure.getTimeStamp().getSeconds());
            MeasurementResultItem measurementResultItem = new MeasurementResultItem();
            measurementResultItem.setDeviceName(helper.getRemoteDeviceName());
            measurementResultItem.setUserMailAddress(helper.getRemoteUserMailAddress());
            // The raw indication bytes are stored so that the record can be parsed again later, as
            // RECEPTION_MEASURE_RESULT does with MeasurementResultItem.parseBpmCharacteristic.
            measurementResultItem.setBpmCharacteristicBytes(characteristic.getValue());
            // Both timestamps are stored as whole seconds in an int, using the same
            // divide-then-cast as the debug records.
            measurementResultItem.setMeasurementTime((int) (measurementTime.getTimeInMillis() / 1000));
            measurementResultItem.setReceivedTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            measurementResultItem.setSentFrag(0); // 未配信
            helper.addMeasurementResult(measurementResultItem);
            startTimerReceiveBpmIndicationEvent();
            result = STATE_READ_STORED_DATA;
        } else if (event == EVENT_TIMEOUT_RECEIVE_BPM_INDICATION) {
            // Stored data uses bulkReplace, while live measurement uses bulkInsert. Either way the
            // state stays put until the helper reports EVENT_INTERNAL_FINISH_INSERT.
            helper.bulkReplaceMeasurementResult(helper.getMeasurementResultList());
            result = STATE_READ_STORED_DATA;
        } else if (event == EVENT_INTERNAL_FINISH_INSERT) {
            helper.sendBroadcastFinishReceivedBloodPressure();
            // Once the write finishes, the flow returns to SETTINGS, whose entry broadcasts the
            // settings transition again.
            result = STATE_SETTINGS;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_READ_STORED_DATA;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_HELP
     */
    protected int handleEventOnHelp(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Help mirrors SETTINGS: device-started measurements leave it, and only an end-help
            // request returns to the hub with a restart broadcast.
            helper.sendBroadcastTransitionHelp();
            result = STATE_HELP;
        } else if (event == EVENT_RECEIVED_ACCELERATION) {
            helper.sendBroadcastTransitionStart();
            result = STATE_RECEPTION_ACCELERATION;
        } else if (event == EVENT_RECEIVED_PRESSURE
                || event == EVENT_RECEIVED_PRESSURE_ERROR_CUFF
                || event == EVENT_RECEIVED_PRESSURE_ERROR_MOTION
                || event == EVENT_RECEIVED_PRESSURE_ERROR_MOTION_AND_CUFF) {
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_REQUEST_END_HELP) {
            helper.sendBroadcastTransitionRestart();
            result = STATE_WAITING_USER_EVENT;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_HELP;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_HELP;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_OLED_IMAGE_RESEND
     */
    protected int handleEventOnOledImageResend(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The image is re-sent only when the current nickname differs from the remote copy.
            // Otherwise this entry moves on in the same message.
            if (helper.isDifferenceNickname()) {
                helper.initOledManager();
                helper.setOledImage(helper.getCurrentUserNickname());
                byte[] data = helper.getOledImageData();
                helper.sendSetOledImageCommand(data);
                result = STATE_OLED_IMAGE_RESEND;
            } else {
                result = STATE_DEVICE_SETTINGS_WRITE;
            }
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            if (helper.isSentLastOledImage()) {
                // The remote nickname is updated only after the last chunk is written, so an
                // upload interrupted by pause or error is still seen as different next time.
                helper.syncRemoteNicknameFromCurrent();
                result = STATE_DEVICE_SETTINGS_WRITE;
            } else {
                byte[] data = helper.getOledImageData();
                helper.sendSetOledImageCommand(data);
                result = STATE_OLED_IMAGE_RESEND;
            }
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_OLED_IMAGE_RESEND;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_OLED_IMAGE_RESEND;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_DEVICE_SETTINGS_WRITE
     */
    protected int handleEventOnDeviceSettingsWrite(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Writes only when the current settings differ from the remote copy read at connect
            // time. After the write completes, the remote copy is synced so a second save finds
            // nothing to send.
            if (helper.isDifferenceDeviceSettings()) {
                helper.sendSetDeviceSettingsCommand();
                result = STATE_DEVICE_SETTINGS_WRITE;
            } else {
                result = STATE_STANDALONE_SETTINGS_WRITE;
            }
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            helper.syncRemoteDeviceSettingsItemFromCurrent();
            result = STATE_STANDALONE_SETTINGS_WRITE;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_DEVICE_SETTINGS_WRITE;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_DEVICE_SETTINGS_WRITE;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_DEVICE_SETTINGS_WRITE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_STANDALONE_SETTINGS_WRITE
     */
    protected int handleEventOnStandaloneSettingsWrite(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Same compare, write, sync-on-completion pattern as device settings, for the
            // standalone settings.
            if (helper.isDifferenceStandaloneSettings()) {
                helper.sendSetStandaloneSettingsCommand();
                result = STATE_STANDALONE_SETTINGS_WRITE;
            } else {
                result = STATE_BLOOD_PRESSURE_UNIT_WRITE;
            }
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            helper.syncRemoteStandaloneSettingsItemFromCurrent();
            result = STATE_BLOOD_PRESSURE_UNIT_WRITE;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_STANDALONE_SETTINGS_WRITE;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_STANDALONE_SETTINGS_WRITE;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_STANDALONE_SETTINGS_WRITE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_BLOOD_PRESSURE_UNIT_WRITE
     */
    protected int handleEventOnBloodPressureUnitWrite(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Last link of the save chain. Whether or not the unit had to be written,
            // sendBroadcastFinishSettings goes out and the state waits for
            // EVENT_REQUEST_END_SETTINGS.
            if (helper.isDifferenceBloodPressureUnit()) {
                helper.sendSetBloodPressureUnitCommand();
                result = STATE_BLOOD_PRESSURE_UNIT_WRITE;
            } else {
                helper.sendBroadcastFinishSettings();
                result = STATE_BLOOD_PRESSURE_UNIT_WRITE;
            }
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            helper.syncRemoteBloodPressureUnitSettingItemFromCurrent();
            helper.sendBroadcastFinishSettings();
            result = STATE_BLOOD_PRESSURE_UNIT_WRITE;
        } else if (event == EVENT_REQUEST_END_SETTINGS) {
            // Leaving after a save works like leaving SETTINGS without one: a restart broadcast,
            // then the hub.
            helper.sendBroadcastTransitionRestart();
            result = STATE_WAITING_USER_EVENT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_BLOOD_PRESSURE_UNIT_WRITE;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_BLOOD_PRESSURE_UNIT_WRITE;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_BLOOD_PRESSURE_UNIT_WRITE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_CHANGE_MODE_FIRMWARE_UPDATE
     */
    protected int handleEventOnChangeModeFirmwareUpdate(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The transition command makes the device drop the link and come back in update mode.
            // The 60 s timer covers the whole disconnect, refresh, scan and reconnect cycle.
            helper.sendSetBleModeTransitionCommand();
            startTimerModeChangeTimeoutEvent();
            result = STATE_CHANGE_MODE_FIRMWARE_UPDATE;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            // Refreshes the GATT cache before scanning. If refresh fails at once, it is retried
            // every 50 ms for up to 1 s.
            if (helper.refresh()) {
                helper.startModeChangeLeScan();
                result = STATE_CHANGE_MODE_FIRMWARE_UPDATE;
            } else {
                startTimerFinishRefreshGattEvent();
                startTimerRepeatRefreshGattEvent();
                result = STATE_CHANGE_MODE_FIRMWARE_UPDATE;
            }
        } else if (event == EVENT_TIMEOUT_REFRESH_GATT_REPEAT) {
            // If refresh fails at 0, 50 and 100 ms and succeeds at 150 ms, this branch cancels the
            // 1 s finish timer and starts the scan.
            if (helper.refresh()) {
                if (handler.hasMessages(EVENT_TIMEOUT_REFRESH_GATT_FINISH)) {
                    handler.removeMessages(EVENT_TIMEOUT_REFRESH_GATT_FINISH);
                }
                helper.startModeChangeLeScan();
                result = STATE_CHANGE_MODE_FIRMWARE_UPDATE;
            } else {
                startTimerRepeatRefreshGattEvent();
                result = STATE_CHANGE_MODE_FIRMWARE_UPDATE;
            }
        } else if (event == EVENT_TIMEOUT_REFRESH_GATT_FINISH) {
            // If refresh never succeeds, the scan starts anyway once the 1 s cap is reached.
            if (handler.hasMessages(EVENT_TIMEOUT_REFRESH_GATT_REPEAT)) {
                handler.removeMessages(EVENT_TIMEOUT_REFRESH_GATT_REPEAT);
            }
            helper.startModeChangeLeScan();
            result = STATE_CHANGE_MODE_FIRMWARE_UPDATE;
        } else if (event == EVENT_INTERNAL_COMPLETED_CONNECT_DEVICE) {
            if (handler.hasMessages(EVENT_TIMEOUT_MODE_CHANGE)) {
                handler.removeMessages(EVENT_TIMEOUT_MODE_CHANGE);
            }
            // A connection during the scan means the device came back in update mode. The
            // mode-change timer and the scan stop, and service discovery follows.
            helper.stopModeChangeLeScan();
            result = STATE_CONNECTING_FIRMWARE_UPDATE_MODE;
        } else if (event == EVENT_TIMEOUT_MODE_CHANGE) {
            if (handler.hasMessages(EVENT_TIMEOUT_REFRESH_GATT_REPEAT)) {
                handler.removeMessages(EVENT_TIMEOUT_REFRESH_GATT_REPEAT);
            }
            helper.stopModeChangeLeScan();
            // Only the repeat timer is cleared here, and the scan is stopped before the
            // host-update disconnecting error is reported.
            result = STATE_HOST_FIRMWARE_UPDATE_DISCONNECTING_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            // An unknown GATT status is handled like a disconnect: the link is closed if still
            // open, then the same refresh-and-scan sequence runs, with the mode-change timer still
            // running.
            if (helper.isConnectedDevice()) {
                helper.disconnectDevice();
            }
            if (helper.refresh()) {
                helper.startModeChangeLeScan();
            } else {
                startTimerFinishRefreshGattEvent();
                startTimerRepeatRefreshGattEvent();
            }
            result = STATE_CHANGE_MODE_FIRMWARE_UPDATE;
        } else {
            result = STATE_CHANGE_MODE_FIRMWARE_UPDATE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_CONNECTING_FIRMWARE_UPDATE_MODE
     */
    protected int handleEventOnConnectingFirmwareUpdateMode(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // In update mode only the custom CCCD is enabled. Its descriptor write completion
            // leads to the firmware check.
            helper.discoverServices();
            result = STATE_CONNECTING_FIRMWARE_UPDATE_MODE;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCOVER_SERVICE) {
            helper.setAndCccd(true);
            result = STATE_CONNECTING_FIRMWARE_UPDATE_MODE;
        } else if (event == EVENT_INTERNAL_WROTE_DESCRIPTOR) {
            result = STATE_CHECK_FIRMWARE_UPDATE;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_CONNECTING_FIRMWARE_UPDATE_MODE;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_CONNECTING_FIRMWARE_UPDATE_MODE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_CHECK_FIRMWARE_UPDATE
     */
    protected int handleEventOnCheckFirmwareUpdate(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Tells the caller the device is in update mode. The check itself waits for
            // EVENT_REQUEST_START_FIRMWARE_UPDATE.
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FINISH_MODE_CHANGE");
            result = STATE_CHECK_FIRMWARE_UPDATE;
        } else if (event == EVENT_REQUEST_START_FIRMWARE_UPDATE) {
            // The check request goes out as a read command, and its reply arrives as
            // EVENT_INTERNAL_READ_AND_CHARACTERISTIC with command 48.
            byte[] packet = helper.getSendRequestCheckStartPacket();
            helper.sendReadFirmwareUpdateCommand(packet);
            result = STATE_CHECK_FIRMWARE_UPDATE;
        } else if (event == EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE) {
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_READ_AND_CHARACTERISTIC) {
            AndCustomService.CommandPacketItem packetItem = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData());
            if (packetItem.getCommand() == 48) {
                byte[] data = packetItem.getData();
                // Only a two-byte reply is treated as the check answer, and its second byte is
                // compared with the FirmwareUpdateManager battery responses.
                if (data.length == 2) {
                    if (data[1] == FirmwareUpdateManager.RESPONSE_BATTERY_OK) {
                        result = STATE_BLE_FIRMWARE_UPDATE;
                    } else if(data[1] == FirmwareUpdateManager.RESPONSE_BATTERY_NOTHING) {
                        // Re-sending ACTION_FINISH_MODE_CHANGE puts the caller back at the start
                        // step, so EVENT_REQUEST_START_FIRMWARE_UPDATE can repeat the check.
                        helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FINISH_MODE_CHANGE");
                        result = STATE_CHECK_FIRMWARE_UPDATE;
                    } else {
                        result = STATE_CHECK_FIRMWARE_UPDATE;
                    }
                } else {
                    result = STATE_CHECK_FIRMWARE_UPDATE;
                }
            } else {
                result = STATE_CHECK_FIRMWARE_UPDATE;
            }
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_CHECK_FIRMWARE_UPDATE;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        }  else {
            result = STATE_CHECK_FIRMWARE_UPDATE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_BLE_FIRMWARE_UPDATE
     */
    protected int handleEventOnBleFirmwareUpdate(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The update kind is a bit mask. With both KIND_BLE and KIND_HOST set, the BLE image
            // is sent first and its success state continues with the host image. Without the BLE
            // bit, this entry goes straight to HOST_FIRMWARE_UPDATE.
            if ((helper.getFirmwareUpdateKind() & FirmwareUpdateManager.KIND_BLE) == FirmwareUpdateManager.KIND_BLE) {
                // If the firmware image cannot be prepared, the update goes to STATE_ERROR before
                // anything is sent.
                if (helper.createFirmwareData("ble")) {
                    byte[] packet = helper.getSendRequestUpdateStartPacket(FirmwareUpdateManager.KIND_BLE);
                    helper.sendSetFirmwareUpdateCommand(packet);
                    result = STATE_BLE_FIRMWARE_UPDATE;
                } else {
                    result = STATE_ERROR;
                }
            } else {
                result = STATE_HOST_FIRMWARE_UPDATE;
            }
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            // This local state holds the helper's update phase and hides the state field, which
            // this branch does not touch. Phases 2 and 3 stream data packets until
            // getSendFirmwareDataPacket returns null, then send the finish request. Phase 4 sends
            // the check-finish read.
            int state = helper.getFirmwareUpdateState();
            if (state == 2) {
                byte[] data = helper.getSendFirmwareDataPacket();
                if (data != null) {
                    helper.sendSetFirmwareUpdateCommand(data);
                    result = STATE_BLE_FIRMWARE_UPDATE;
                } else {
                    byte[] packet = helper.getSendRequestUpdateFinishPacket("ble");
                    helper.sendSetFirmwareUpdateCommand(packet);
                    result = STATE_BLE_FIRMWARE_UPDATE;
                }
            } else if (state == 3) {
                byte[] data = helper.getSendFirmwareDataPacket();
                if (data != null) {
                    Debug.logD("DATA SET");
                    final byte[] firmData = data;
                    // In phase 3 each BLE data packet goes out 25 ms after the previous write
                    // completes, through a separate Handler on this thread that
                    // handler.removeMessages does not cancel.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            helper.sendSetFirmwareUpdateCommand(firmData);
                        }
                    }, 25L);
                    result = STATE_BLE_FIRMWARE_UPDATE;
                } else {
                    byte[] packet = helper.getSendRequestUpdateFinishPacket("ble");
                    helper.sendSetFirmwareUpdateCommand(packet);
                    result = STATE_BLE_FIRMWARE_UPDATE;
                }
            } else if (state == 4) {
                byte[] packet = helper.getSendRequestCheckFinishPacket();
                helper.sendReadFirmwareUpdateCommand(packet);
                result = STATE_BLE_FIRMWARE_UPDATE;
            } else {
                result = STATE_BLE_FIRMWARE_UPDATE;
            }
        } else if (event == EVENT_INTERNAL_READ_AND_CHARACTERISTIC) {
            AndCustomService.CommandPacketItem packetItem = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData());
            if (packetItem.getCommand() == 48) {
                byte[] data = packetItem.getData();
                // The final answer is a three-byte command-48 reply, and its third byte decides
                // success, failure or continuing. Any other third byte is treated as an error.
                if (data.length == 3) {
                    if (data[2] == FirmwareUpdateManager.RESPONSE_SEND_SUCCESS) {
                        result = STATE_BLE_FIRMWARE_UPDATE_SUCCESS;
                    } else if (data[2] == FirmwareUpdateManager.RESPONSE_SEND_FAILURE) {
                        result = STATE_BLE_FIRMWARE_UPDATE_FAILURE;
                    } else if (data[2] == FirmwareUpdateManager.RESPONSE_SEND_ANOTHER) {
                        result = STATE_BLE_FIRMWARE_UPDATE;
                    } else {
                        result = STATE_ERROR;
                    }
                } else {
                    result = STATE_BLE_FIRMWARE_UPDATE;
                }
            } else {
                result = STATE_BLE_FIRMWARE_UPDATE;
            }
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_BLE_FIRMWARE_UPDATE;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_BLE_FIRMWARE_UPDATE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_BLE_FIRMWARE_UPDATE_SUCCESS
     */
    protected int handleEventOnBleFirmwareUpdateSuccess(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // When a host image is also due, the success state hands over to the host update at
            // once, without disconnecting.
            if ((helper.getFirmwareUpdateKind() & FirmwareUpdateManager.KIND_HOST) == FirmwareUpdateManager.KIND_HOST) {
                result = STATE_HOST_FIRMWARE_UPDATE;
            } else {
                // BLE-only update: disabling the custom CCCD ends the session from the device
                // side. The disconnect completion then broadcasts the finish and refreshes.
                helper.setAndCccd(false);
                result = STATE_BLE_FIRMWARE_UPDATE_SUCCESS;
            }
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FINISH_FIRMWARE_UPDATE");
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            // An unknown GATT status also reports the update as finished, but the state stays
            // until a disconnect completion or pause.
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FINISH_FIRMWARE_UPDATE");
            result = STATE_BLE_FIRMWARE_UPDATE_SUCCESS;
        } else {
            result = STATE_BLE_FIRMWARE_UPDATE_SUCCESS;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_BLE_FIRMWARE_UPDATE_FAILURE
     */
    protected int handleEventOnBleFirmwareUpdateFailure(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Reports the failure and waits: a restart request goes back to the check, while a
            // disconnect request disables the CCCD and waits for the link to drop.
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FIRMWARE_UPDATE_IS_FAILURE");
            result = STATE_BLE_FIRMWARE_UPDATE_FAILURE;
        } else if (event == EVENT_REQUEST_RESTART_FIRMWARE_UPDATE) {
            result = STATE_CHECK_FIRMWARE_UPDATE;
        } else if (event == EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE) {
            helper.setAndCccd(false);
            result = STATE_BLE_FIRMWARE_UPDATE_FAILURE;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_REFRESH_GATT;
        } else {
            result = STATE_BLE_FIRMWARE_UPDATE_FAILURE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_HOST_FIRMWARE_UPDATE
     */
    protected int handleEventOnHostFirmwareUpdate(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Runs after a BLE success or when only the host bit is set. If the host bit is clear
            // here too, the custom CCCD is disabled and the state waits for the link to drop.
            if ((helper.getFirmwareUpdateKind() & FirmwareUpdateManager.KIND_HOST) == FirmwareUpdateManager.KIND_HOST) {
                if (helper.createFirmwareData("host")) {
                    byte[] packet = helper.getSendRequestUpdateStartPacket(FirmwareUpdateManager.KIND_HOST);
                    helper.sendSetFirmwareUpdateCommand(packet);
                    result = STATE_HOST_FIRMWARE_UPDATE;
                } else {
                    result = STATE_ERROR;
                }
            } else {
                helper.setAndCccd(false);
                result = STATE_HOST_FIRMWARE_UPDATE;
            }
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            // Same phase handling as the BLE update, except that phase-3 packets are sent at once,
            // with no 25 ms delay.
            int state = helper.getFirmwareUpdateState();
            if (state == 2) {
                byte[] data = helper.getSendFirmwareDataPacket();
                if (data != null) {
                    helper.sendSetFirmwareUpdateCommand(data);
                    result = STATE_HOST_FIRMWARE_UPDATE;
                } else {
                    byte[] packet = helper.getSendRequestUpdateFinishPacket("host");
                    helper.sendSetFirmwareUpdateCommand(packet);
                    result = STATE_HOST_FIRMWARE_UPDATE;
                }
            } else if (state == 3) {
                byte[] data = helper.getSendFirmwareDataPacket();
                if (data != null) {
                    helper.sendSetFirmwareUpdateCommand(data);
                    result = STATE_HOST_FIRMWARE_UPDATE;
                } else {
                    byte[] packet = helper.getSendRequestUpdateFinishPacket("host");
                    helper.sendSetFirmwareUpdateCommand(packet);
                    result = STATE_HOST_FIRMWARE_UPDATE;
                }
            } else if (state == 4) {
                byte[] packet = helper.getSendRequestCheckFinishPacket();
                helper.sendReadFirmwareUpdateCommand(packet);
                result = STATE_HOST_FIRMWARE_UPDATE;
            } else {
                result = STATE_HOST_FIRMWARE_UPDATE;
            }
        } else if (event == EVENT_INTERNAL_READ_AND_CHARACTERISTIC) {
            AndCustomService.CommandPacketItem packetItem = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData());
            if (packetItem.getCommand() == 48) {
                byte[] data = packetItem.getData();
                // Same three-byte command-48 result check as the BLE update, leading to the host
                // success or failure state.
                if (data.length == 3) {
                    if (data[2] == FirmwareUpdateManager.RESPONSE_SEND_SUCCESS) {
                        result = STATE_HOST_FIRMWARE_UPDATE_SUCCESS;
                    } else if (data[2] == FirmwareUpdateManager.RESPONSE_SEND_FAILURE) {
                        result = STATE_HOST_FIRMWARE_UPDATE_FAILURE;
                    } else if (data[2] == FirmwareUpdateManager.RESPONSE_SEND_ANOTHER) {
                        result = STATE_HOST_FIRMWARE_UPDATE;
                    } else {
                        result = STATE_ERROR;
                    }
                } else {
                    result = STATE_HOST_FIRMWARE_UPDATE;
                }
            } else {
                result = STATE_HOST_FIRMWARE_UPDATE;
            }
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_HOST_FIRMWARE_UPDATE;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_HOST_FIRMWARE_UPDATE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_HOST_FIRMWARE_UPDATE_SUCCESS
     */
    protected int handleEventOnHostFirmwareUpdateSuccess(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Disables the custom CCCD and gives the device 180 s to drop the link. After it
            // disconnects, a second 180 s timer runs before the finish is broadcast, so the whole
            // wait can take up to 360 s.
            helper.setAndCccd(false);
            startTimerHostFirmwareDisconnectEvent();
            result = STATE_HOST_FIRMWARE_UPDATE_SUCCESS;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            if (handler.hasMessages(EVENT_TIMEOUT_HOST_FIRMWARE_DISCONNECT)) {
                handler.removeMessages(EVENT_TIMEOUT_HOST_FIRMWARE_DISCONNECT);
            }
            startTimerFinishHostFirmwareEvent();
            result = STATE_HOST_FIRMWARE_UPDATE_SUCCESS;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            // An unknown GATT status counts as the link dropping and starts the same finish wait.
            if (handler.hasMessages(EVENT_TIMEOUT_HOST_FIRMWARE_DISCONNECT)) {
                handler.removeMessages(EVENT_TIMEOUT_HOST_FIRMWARE_DISCONNECT);
            }
            startTimerFinishHostFirmwareEvent();
            result = STATE_HOST_FIRMWARE_UPDATE_SUCCESS;
        } else if (event == EVENT_TIMEOUT_FINISH_HOST_FIRMWARE) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FINISH_FIRMWARE_UPDATE");
            // Only after the finish wait is the update reported complete and the GATT refreshed
            // for teardown.
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_TIMEOUT_HOST_FIRMWARE_DISCONNECT) {
            result = STATE_HOST_FIRMWARE_UPDATE_DISCONNECTING_ERROR;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else {
            result = STATE_HOST_FIRMWARE_UPDATE_SUCCESS;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_HOST_FIRMWARE_UPDATE_FAILURE
     */
    protected int handleEventOnHostFirmwareUpdateFailure(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Same failure handling as the BLE update: report the failure, then restart the check
            // or disable the CCCD on request.
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FIRMWARE_UPDATE_IS_FAILURE");
            result = STATE_HOST_FIRMWARE_UPDATE_FAILURE;
        } else if (event == EVENT_REQUEST_RESTART_FIRMWARE_UPDATE) {
            result = STATE_CHECK_FIRMWARE_UPDATE;
        } else if (event == EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE) {
            helper.setAndCccd(false);
            result = STATE_HOST_FIRMWARE_UPDATE_FAILURE;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_REFRESH_GATT;
        } else {
            result = STATE_HOST_FIRMWARE_UPDATE_FAILURE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_HOST_FIRMWARE_UPDATE_DISCONNECTING_ERROR
     */
    protected int handleEventOnHostFirmwareUpdateDisconnectingError(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Reports that the device did not come back or did not disconnect in time.
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_HOST_FIRMWARE_UPDATE_ERROR");
            result = STATE_HOST_FIRMWARE_UPDATE_DISCONNECTING_ERROR;
        } else if (event == EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE) {
            // A disconnect request here only broadcasts ACTION_DEVICE_DISCONNECTED. The state
            // leaves only on a pause, toward DEVICE_DISCONNECTING.
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_DISCONNECTED");
            result = STATE_HOST_FIRMWARE_UPDATE_DISCONNECTING_ERROR;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else {
            result = STATE_HOST_FIRMWARE_UPDATE_DISCONNECTING_ERROR;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_START_MEASUREMENT
     */
    protected int handleEventOnStartMeasurement(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The resend timer is armed only when the start command's write completes, so a write
            // that never completes leaves no timer running.
            helper.sendStartMeasurementCommand();
            result = STATE_START_MEASUREMENT;
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            startTimerResendEvent();
            // The next state's entry receives the written start-command characteristic as param.
            // Its command is not 69, so no acceleration is broadcast until a real sample arrives.
            result = STATE_RECEPTION_ACCELERATION;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_START_MEASUREMENT;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_START_MEASUREMENT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_START_MEASUREMENT;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_RECEPTION_ACCELERATION
     *
     */
    protected int handleEventOnReceptionAcceleration(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // param is null when entry follows a timeout, and the broadcast happens only when the
            // triggering packet was itself an acceleration sample (command 69), as when coming
            // from the hub.
            if (param != null) {
                AndCustomService.CommandPacketItem packetItem = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData());
                if (packetItem.getCommand() == 69) {
                    byte[] data = packetItem.getData();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_CURRENT_ACCELERATION, AndCustomService.readAccelerationValueFromCommandData(data));
                    helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_CURRENT_ACCELERATION, bundle);
                }
            }
            result = STATE_RECEPTION_ACCELERATION;
        } else if (event == EVENT_RECEIVED_ACCELERATION) {
            // Any acceleration sample proves the measurement is running, so both the first resend
            // timer and the post-resend timer are cancelled.
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND);
            }
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND_TIMEOUT)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND_TIMEOUT);
            }
            byte[] data = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData();
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_CURRENT_ACCELERATION, AndCustomService.readAccelerationValueFromCommandData(data));
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_CURRENT_ACCELERATION, bundle);
            result = STATE_RECEPTION_ACCELERATION;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_RECEPTION_ACCELERATION;
        } else if (event == EVENT_RECEIVED_PRESSURE
                || event == EVENT_RECEIVED_PRESSURE_ERROR_MOTION
                || event == EVENT_RECEIVED_PRESSURE_ERROR_CUFF
                || event == EVENT_RECEIVED_PRESSURE_ERROR_MOTION_AND_CUFF) {
            // Pressure readings also cancel the resend timers before the move to
            // RECEPTION_MEASURE_RESULT, which broadcasts the reading on entry.
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND);
            }
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND_TIMEOUT)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND_TIMEOUT);
            }
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_TIMEOUT_RESEND) {
            // First 30 s of silence after the start command: send it once more.
            result = STATE_RESEND_START_MEASUREMENT;
        } else if (event == EVENT_TIMEOUT_RESEND_TIMEOUT) {
            // Silence after the resend as well: the BPM CCCD is disabled and the session is torn
            // down.
            result = STATE_BPM_CCCD_DISABLED;
        } else if (event == EVENT_REQUEST_STOP_MEASUREMENT) {
            // removeMessages is harmless when nothing is pending, so no hasMessages check is
            // needed before it.
            handler.removeMessages(EVENT_TIMEOUT_RESEND);
            handler.removeMessages(EVENT_TIMEOUT_RESEND_TIMEOUT);
            result = STATE_STOP_MEASUREMENT;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_RECEPTION_ACCELERATION;
        } else if (event == EVENT_RECEIVED_ERROR_MEASUREMENT) {
            // Measurement errors are broadcast and the state is kept, so the device decides
            // whether it keeps sending data.
            MeasurementError error = MeasurementError.createMeasurementError(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData()[0]);
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_DEVICE_ERROR_MEASUREMENT, error);
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_MEASUREMENT", TYPE_DEVICE_ERROR_MEASUREMENT, bundle);
            result = STATE_RECEPTION_ACCELERATION;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_RECEPTION_ACCELERATION;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_RECEPTION_MEASURE_RESULT
     */
    protected int handleEventOnReceptionMeasureResult(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Each entry clears the result list, including re-entry after a resend, so only BPM
            // records received during this pass are batched.
            helper.sendBroadcastTransitionMeasurement();
            helper.initMeasurementResultList();
            if (param != null) {
                AndCustomService.CommandPacketItem packetItem = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData());
                byte[] data = packetItem.getData();
                Bundle bundle = new Bundle();
                // The four pressure commands share one reader, and any other command broadcasts
                // nothing. A packet without two data bytes (the resent start command) gives 0.
                float pressureValue = data != null && data.length >= 2 ? AndCustomService.readPressureValueFromCommandData(data) : 0;
                if (packetItem.getCommand() == 68) {
                    bundle.putFloat(KEY_CURRENT_PRESSURE, pressureValue);
                    helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_CURRENT_PRESSURE, bundle);
                } else if (packetItem.getCommand() == 71) {
                    bundle.putFloat(KEY_CURRENT_PRESSURE_MOTION_ERROR, pressureValue);
                    helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_CURRENT_PRESSURE_MOTION_ERROR, bundle);
                } else if (packetItem.getCommand() == 72) {
                    bundle.putFloat(KEY_CURRENT_PRESSURE_CUFF_ERROR, pressureValue);
                    helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_CURRENT_PRESSURE_CUFF_ERROR, bundle);
                }  else if (packetItem.getCommand() == 73) {
                    bundle.putFloat(KEY_CURRENT_PRESSURE_MOTION_AND_CUFF_ERROR, pressureValue);
                    helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_CURRENT_PRESSURE_MOTION_AND_CUFF_ERROR, bundle);
                }
            }
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_RECEIVED_BPM) {
            // A BPM indication ends the pressure phase. It cancels the resend timers and restarts
            // the 3 s batch window.
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND);
            }
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND_TIMEOUT)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND_TIMEOUT);
            }
            if (handler.hasMessages(EVENT_TIMEOUT_RECEIVE_BPM_INDICATION)) {
                handler.removeMessages(EVENT_TIMEOUT_RECEIVE_BPM_INDICATION);
            }
            // Sent for every indication in a batch, not only the first one.
            helper.sendBroadcastStartReceivedBloodPressure();
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param.getData();
            BloodPressureService.BloodPressureItem itemBloodPressure = BloodPressureService.readCharacteristic(characteristic);
            Calendar measurementTime = Calendar.getInstance();
            measurementTime.clear();
            measurementTime.set(Calendar.YEAR, itemBloodPressure.getTimeStamp().getYear());
            measurementTime.set(Calendar.MONTH, itemBloodPressure.getTimeStamp().getMonth() - 1);
            measurementTime.set(Calendar.DAY_OF_MONTH, itemBloodPressure.getTimeStamp().getDay());
            measurementTime.set(Calendar.HOUR_OF_DAY, itemBloodPressure.getTimeStamp().getHours());
            measurementTime.set(Calendar.MINUTE, itemBloodPressure.getTimeStamp().getMinutes());
            measurementTime.set(Calendar.SECOND, itemBloodPressure.getTimeStamp().getSeconds());
            MeasurementResultItem measurementResultItem = new MeasurementResultItem();
            measurementResultItem.setDeviceName(helper.getRemoteDeviceName());
            measurementResultItem.setUserMailAddress(helper.getRemoteUserMailAddress());
            measurementResultItem.setBpmCharacteristicBytes(characteristic.getValue());
            measurementResultItem.setMeasurementTime((int) (measurementTime.getTimeInMillis() / 1000));
            measurementResultItem.setReceivedTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            measurementResultItem.setSentFrag(0); // 未配信
            helper.addMeasurementResult(measurementResultItem);
            startTimerReceiveBpmIndicationEvent();
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_TIMEOUT_RECEIVE_BPM_INDICATION) {
            // Live results are appended with bulkInsert, unlike the stored-data path. The state
            // waits for EVENT_INTERNAL_FINISH_INSERT from the helper.
            helper.bulkInsertMeasurementResult(helper.getMeasurementResultList());
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_INTERNAL_FINISH_INSERT) {
            helper.sendBroadcastFinishReceivedBloodPressure();
            ArrayList<BaseItem> bpmList = helper.getMeasurementResultList();
            // The last record in the list, the most recent indication, is the one broadcast. This
            // branch relies on at least one BPM having been added since entry.
            MeasurementResultItem item = (MeasurementResultItem) bpmList.get(bpmList.size() - 1);
            // The result is rebuilt from the stored bytes instead of a kept object, so listeners
            // get exactly what was saved.
            BluetoothGattCharacteristic bpmCharacteristic = MeasurementResultItem.parseBpmCharacteristic(item.getBpmCharacteristicBytes());
            BloodPressureService.BloodPressureItem itemBloodPressure = BloodPressureService.readCharacteristic(bpmCharacteristic);
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_BlOOD_PRESSURE, itemBloodPressure);
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_BlOOD_PRESSURE, bundle);
            // Starts the 60 s window in which the caller can restart or stop before the session
            // closes by itself.
            startTimerFinishCdlEvent();
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_RECEIVED_PRESSURE) {
            // Live cuff-pressure updates during the measurement each cancel the resend timers and
            // broadcast the reading. The three error variants below differ only in their
            // TYPE_/KEY_.
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND);
            }
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND_TIMEOUT)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND_TIMEOUT);
            }
            byte[] data = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData();
            Bundle bundle = new Bundle();
            float pressureValue = AndCustomService.readPressureValueFromCommandData(data);
            bundle.putFloat(KEY_CURRENT_PRESSURE, pressureValue);
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_CURRENT_PRESSURE, bundle);
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_RECEIVED_PRESSURE_ERROR_MOTION) {
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND);
            }
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND_TIMEOUT)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND_TIMEOUT);
            }
            byte[] data = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData();
            Bundle bundle = new Bundle();
            float pressureValue = AndCustomService.readPressureValueFromCommandData(data);
            bundle.putFloat(KEY_CURRENT_PRESSURE_MOTION_ERROR, pressureValue);
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_CURRENT_PRESSURE_MOTION_ERROR, bundle);
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_RECEIVED_PRESSURE_ERROR_CUFF) {
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND);
            }
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND_TIMEOUT)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND_TIMEOUT);
            }
            byte[] data = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData();
            Bundle bundle = new Bundle();
            float pressureValue = AndCustomService.readPressureValueFromCommandData(data);
            bundle.putFloat(KEY_CURRENT_PRESSURE_CUFF_ERROR, pressureValue);
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_CURRENT_PRESSURE_CUFF_ERROR, bundle);
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_RECEIVED_PRESSURE_ERROR_MOTION_AND_CUFF) {
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND);
            }
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND_TIMEOUT)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND_TIMEOUT);
            }
            byte[] data = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData();
            Bundle bundle = new Bundle();
            float pressureValue = AndCustomService.readPressureValueFromCommandData(data);
            bundle.putFloat(KEY_CURRENT_PRESSURE_MOTION_AND_CUFF_ERROR, pressureValue);
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES", TYPE_CURRENT_PRESSURE_MOTION_AND_CUFF_ERROR, bundle);
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_TIMEOUT_FINISH_CDL) {
            // No follow-up within 60 s of the result: report the timeout and close the session
            // through BPM CCCD disable.
            helper.sendBroadcastCdlTimeout();
            result = STATE_BPM_CCCD_DISABLED;
        } else if (event == EVENT_REQUEST_RESTART_MEASUREMENT) {
            // Restart cancels the CDL and resend timers and sends the stop command.
            // STOP_MEASUREMENT returns to the hub once the device reports its status.
            if (handler.hasMessages(EVENT_TIMEOUT_FINISH_CDL)) {
                handler.removeMessages(EVENT_TIMEOUT_FINISH_CDL);
            }
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND);
            }
            if (handler.hasMessages(EVENT_TIMEOUT_RESEND_TIMEOUT)) {
                handler.removeMessages(EVENT_TIMEOUT_RESEND_TIMEOUT);
            }
            result = STATE_STOP_MEASUREMENT;
        } else if (event == EVENT_REQUEST_STOP_MEASUREMENT) {
            // Stop cancels the same timers as restart, and saves a batch that is still waiting.
            if (handler.hasMessages(EVENT_TIMEOUT_RECEIVE_BPM_INDICATION)) {
                handler.removeMessages(EVENT_TIMEOUT_RECEIVE_BPM_INDICATION);
                helper.bulkInsertMeasurementResult(helper.getMeasurementResultList());
            }
            // Each removeMessages call here cancels one pending timer and does nothing when that
            // timer is absent.
            handler.removeMessages(EVENT_TIMEOUT_FINISH_CDL);
            handler.removeMessages(EVENT_TIMEOUT_RESEND);
            handler.removeMessages(EVENT_TIMEOUT_RESEND_TIMEOUT);
            result = STATE_STOP_MEASUREMENT;
        } else if (event == EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE) {
            // A disconnect request in mid-measurement goes through the full teardown: BPM CCCD,
            // custom CCCD, then the disconnect command.
            result = STATE_BPM_CCCD_DISABLED;
        } else if (event == EVENT_TIMEOUT_RESEND) {
            result = STATE_RESEND_START_MEASUREMENT;
        } else if (event == EVENT_TIMEOUT_RESEND_TIMEOUT) {
            result = STATE_BPM_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_RECEIVED_ERROR_MEASUREMENT) {
            // The error is broadcast and the state kept, as in RECEPTION_ACCELERATION.
            MeasurementError error = MeasurementError.createMeasurementError(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData()[0]);
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_DEVICE_ERROR_MEASUREMENT, error);
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_MEASUREMENT", TYPE_DEVICE_ERROR_MEASUREMENT, bundle);
            result = STATE_RECEPTION_MEASURE_RESULT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_RECEPTION_MEASURE_RESULT;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_BPM_CCCD_DISABLED
     */
    protected int handleEventOnRequestBpmCccdDisabled(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Teardown order: BPM CCCD off, then custom CCCD off on this write completion, then
            // the disconnect command. The disconnect completion leads to REFRESH_GATT, then
            // FINALIZE_DEVICE and WAITING_CONNECT.
            helper.setBpmCccd(false);
            result = STATE_BPM_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_WROTE_DESCRIPTOR) {
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_BPM_CCCD_DISABLED;
        } else if (event == EVENT_RECEIVED_TEMPERATURE) {
            // Same debug temperature logging as in SERVICE_CHANGED_CONTROL.
            int temperature = AndCustomService.readCurrentTemperatureFromCommandData(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData());
            DeviceDebugInformationItem item = new DeviceDebugInformationItem();
            item.setDeviceName(helper.getRemoteDeviceName());
            item.setDateTime((int) (Calendar.getInstance().getTimeInMillis() / 1000));
            item.setTemperature(temperature);
            helper.insertDeviceDebugInformation(item);
            result = STATE_BPM_CCCD_DISABLED;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_BPM_CCCD_DISABLED;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_AND_CCCD_DISABLED
     */
    protected int handleEventOnRequestAndCccdDisabled(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The custom CCCD is disabled, and its write completion leads to the disconnect
            // command. A link that drops first goes straight to refresh.
            helper.setAndCccd(false);
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_WROTE_DESCRIPTOR) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_AND_CCCD_DISABLED;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_AND_CCCD_DISABLED;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_DEVICE_DISCONNECTING
     */
    protected int handleEventOnDeviceDisconnecting(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // Asks the device to end the measurement session. The state waits for the disconnect
            // completion, or treats an unknown GATT status the same way.
            helper.sendDisconnectMeasurementCommand();
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_REFRESH_GATT;
        } else {
            result = STATE_DEVICE_DISCONNECTING;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_REFRESH_GATT
     */
    protected int handleEventOnRefreshGatt(final int event, final EventParam param) {
        int result;
        // Retry the refresh at intervals until it succeeds or the finish timer fires.
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // If refresh fails on entry, attempts repeat every 50 ms. If none succeeds by 1000 ms,
            // the finish timer moves on anyway, so teardown always reaches FINALIZE_DEVICE.
            if (helper.refresh()) {
                result = STATE_FINALIZE_DEVICE;
            } else {
                startTimerFinishRefreshGattEvent();
                startTimerRepeatRefreshGattEvent();
                result = STATE_REFRESH_GATT;
            }
        } else if (event == EVENT_TIMEOUT_REFRESH_GATT_REPEAT) {
            if (helper.refresh()) {
                // A successful retry cancels the 1 s cap so that it does not fire later in another
                // state.
                if (handler.hasMessages(EVENT_TIMEOUT_REFRESH_GATT_FINISH)) {
                    handler.removeMessages(EVENT_TIMEOUT_REFRESH_GATT_FINISH);
                }
                result = STATE_FINALIZE_DEVICE;
            } else {
                startTimerRepeatRefreshGattEvent();
                result = STATE_REFRESH_GATT;
            }
        } else if (event == EVENT_TIMEOUT_REFRESH_GATT_FINISH) {
            if (handler.hasMessages(EVENT_TIMEOUT_REFRESH_GATT_REPEAT)) {
                handler.removeMessages(EVENT_TIMEOUT_REFRESH_GATT_REPEAT);
            }
            result = STATE_FINALIZE_DEVICE;
        } else {
            result = STATE_REFRESH_GATT;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_FINALIZE_DEVICE
     */
    protected int handleEventOnFinalizeDevice(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The state is already WAITING_CONNECT while the 500 ms delay runs, so an event
            // arriving in that window is handled as in the idle state. finalizeDevice and the
            // disconnected broadcast happen afterwards on the same thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    helper.finalizeDevice();
                    helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_DISCONNECTED");
                }
            }, 500);
            result = STATE_WAITING_CONNECT;
        } else {
            result = STATE_FINALIZE_DEVICE;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_STOP_MEASUREMENT
     */
    protected int handleEventOnStopMeasurement(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // After the stop command, the device-status notification confirms the device is idle,
            // and the flow returns to the hub with a restart broadcast.
            helper.sendStopMeasurementCommand();
            result = STATE_STOP_MEASUREMENT;
        } else if (event == EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE) {
            // A disconnect request while stopping runs the full CCCD teardown.
            result = STATE_BPM_CCCD_DISABLED;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_DEVICE_STATUS) {
            helper.sendBroadcastTransitionRestart();
            result = STATE_WAITING_USER_EVENT;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_STOP_MEASUREMENT;
        } else if (event == EVENT_RECEIVED_ERROR_MEASUREMENT) {
            // Errors reported while stopping are broadcast without leaving the state.
            MeasurementError error = MeasurementError.createMeasurementError(AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData()).getData()[0]);
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_DEVICE_ERROR_MEASUREMENT, error);
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_MEASUREMENT", TYPE_DEVICE_ERROR_MEASUREMENT, bundle);
            result = STATE_STOP_MEASUREMENT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_STOP_MEASUREMENT;
        }
        return result;
    }

    protected int handleEventOnResendStartMeasurement(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            helper.sendStartMeasurementCommand();
            // The resend-timeout timer armed here keeps running into the next state, where an
            // incoming sample cancels it or its expiry ends the session.
            startTimerResendTimeoutEvent();
            result = STATE_RESEND_START_MEASUREMENT;
        } else if (event == EVENT_INTERNAL_WROTE_CHARACTERISTIC) {
            // the second character of the device name selects the next state
            BluetoothDevice device = helper.getBluetoothDevice();
            // For a name such as "xA01" the second character is "A", so the flow resumes at the
            // pressure stage. Any other second character resumes at the acceleration stage.
            if (device.getName().substring(1, 2).equalsIgnoreCase("A")) result = STATE_RECEPTION_MEASURE_RESULT;
            else result = STATE_RECEPTION_ACCELERATION;
        } else if (event == EVENT_RECEIVED_ERROR_LOW_BATTERY) {
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_LOW_BATTERY");
            result = STATE_RESEND_START_MEASUREMENT;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_RECEIVED_ERROR_INTERNAL) {
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_GATT_UNKNOWN_STATUS) {
            result = STATE_GATT_ERROR;
        } else {
            result = STATE_RESEND_START_MEASUREMENT;
        }
        return result;
    }

    protected int handleEventOnError(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The error entry's param comes from whatever event caused the move to STATE_ERROR. It
            // is null after a timeout and a non-error packet after a failed firmware step, and
            // only a command 8 or 70 packet gives a specific error code.
            if (param != null) {
                AndCustomService.CommandPacketItem packetItem = AndCustomService.readCharacteristic((BluetoothGattCharacteristic) param.getData());
                if (packetItem.getCommand() == 8 || packetItem.getCommand() == 70) {
                    // The InternalError is built from the command byte and the first data byte, so
                    // command 8 and a code-70 device error produce different errors.
                    InternalError error = InternalError.createInternalError(packetItem.getCommand(), packetItem.getData()[0]);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_DEVICE_ERROR_INTERNAL, error);
                    helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_INTERNAL", TYPE_DEVICE_ERROR_INTERNAL, bundle);
                } else {
                    InternalError error = InternalError.createInternalErrorInternal();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_DEVICE_ERROR_INTERNAL, error);
                    helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_INTERNAL", TYPE_DEVICE_ERROR_INTERNAL, bundle);
                }
            } else {
                InternalError error = InternalError.createInternalErrorInternal();
                Bundle bundle = new Bundle();
                bundle.putSerializable(KEY_DEVICE_ERROR_INTERNAL, error);
                helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_INTERNAL", TYPE_DEVICE_ERROR_INTERNAL, bundle);
            }
            result = STATE_ERROR;
        } else if (event == EVENT_INTERNAL_ON_PAUSE) {
            // Both pause and a disconnect request send the disconnect command. The state otherwise
            // stays here after reporting the error.
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE) {
            result = STATE_DEVICE_DISCONNECTING;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else {
            result = STATE_ERROR;
        }
        return result;
    }

    protected int handleEventOnGattError(final int event, final EventParam param) {
        int result;
        if (event == EVENT_INTERNAL_NEW_STATE) {
            // The CDL timer is the one timeout cleared on a GATT error, so the 60 s result window
            // cannot fire once the session has failed.
            if (handler.hasMessages(EVENT_TIMEOUT_FINISH_CDL)) {
                handler.removeMessages(EVENT_TIMEOUT_FINISH_CDL);
            }
            InternalError error = InternalError.createInternalErrorInternal();
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_DEVICE_ERROR_INTERNAL, error);
            helper.sendBroadcastIntent("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_INTERNAL", TYPE_DEVICE_ERROR_INTERNAL, bundle);
            result = STATE_GATT_ERROR;
        } else if (event == EVENT_INTERNAL_REQUEST_DISCONNECT_DEVICE) {
            // A GATT error skips the disconnect command and goes straight to refresh and finalize.
            result = STATE_REFRESH_GATT;
        } else if (event == EVENT_INTERNAL_COMPLETED_DISCONNECT_DEVICE) {
            result = STATE_REFRESH_GATT;
        } else {
            result = STATE_GATT_ERROR;
        }
        return result;
    }

    /**
     * 状態変換
     *
     * STATE_WAITING_CONNECT
     */
    protected int handleEventOnWaitingConnect(final int event, final EventParam param) {
        int result;
        // Every other event, late timeouts and stray notifications included, is ignored while
        // idle.
        if (event == EVENT_INTERNAL_REQUEST_CONNECT_DEVICE) {
            result = STATE_DEVICE_CONNECTING;
        } else {
            result = STATE_WAITING_CONNECT;
        }
        return result;
    }

    /**
     * Non-static inner class, so it holds its StateMachine and calls handleEvent on the looper
     * thread for each message.
     */
    private class MeasurementStateMachineHandler extends Handler {
        public MeasurementStateMachineHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Handler's own handleMessage does nothing, so every message goes through handleEvent.
            super.handleMessage(msg);
            handleEvent(msg);
        }
    }
}
