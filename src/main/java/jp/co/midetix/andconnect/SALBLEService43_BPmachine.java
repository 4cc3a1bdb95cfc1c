/*
 * Connects to a Bluetooth LE blood-pressure device and turns its indications into broadcasts.
 * connectToDevice opens the GATT link. mBleCallback then starts service discovery, looks up
 * BP_SERVICE, enables indications on BP_CHAR and reads BP_CHAR once the descriptor write
 * completes. Each indicated packet longer than 14 bytes is decoded into systolic, diastolic,
 * pulse, date and time strings and broadcast with action "BP". The command methods write to
 * characteristics of mGattService, which only onServicesDiscovered sets, so they depend on
 * discovery having finished. Device-info reads report back through a message to objDevDataHandler.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

public class SALBLEService43_BPmachine extends SALService_BPmachine {
    static final String TAG = "SALBLEService43";

    /**
     * Set in onCreate to the creation day formatted with the pattern dd-MM-yy.
     */
    String formattedDate;
    TextView header, txt1, txt2;
    Button btnsave;
    Dialog dialog;
    LinearLayout background;
    DataBase db;
    /**
     * Intent action of every reading broadcast; receivers must register for "BP" to get the extras
     * sys, dia, pul, date and time.
     */
    public static final String ACTION_DATA_AVAILABLE_BP = "BP";
    ArrayList<Lifetrack_infobean> Lifetrackitems;
    /**
     * The live GATT link; null means not connected, and the command methods then return 8.
     */
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothAdapter mBtAdapter = null;
    private Activity mParent = null;
    /**
     * Set only when discovery finds BP_SERVICE.
     */
    private BluetoothGattService mGattService;
    Lifetrack_infobean lt_info = new Lifetrack_infobean();
    public byte[] bytes = new byte[7];


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG + " bp", "onCreate");

        // Mode 0 is private; if no user is stored the name is empty and the DataBase is opened
        // with it.
        SharedPreferences preferences = this.getSharedPreferences("ANDMEDICAL", 0);
        final String login_username = preferences.getString("login_username", "");

        db = new DataBase(getApplicationContext(), login_username);
        Lifetrackitems = new ArrayList<Lifetrack_infobean>();

        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yy");
        formattedDate = df.format(c.getTime());

        // Initialize bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mGattService == null)
            Log.e(TAG + " bp", "SAL Service not found!");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // Closing here releases the GATT link when the last client unbinds.
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public int connectToDevice(String DeviceAddr) {

        // getRemoteDevice throws IllegalArgumentException for a malformed address. autoConnect is
        // false, so the attempt is direct. The return of 0 only means the attempt started;
        // progress arrives in mBleCallback.
        mDevice = mBtAdapter.getRemoteDevice(DeviceAddr);
        mBluetoothGatt = mDevice.connectGatt(mParent, false, mBleCallback);

        return 0;
    }


    @Override
    public int disconnectFromDevice() {
        // Nothing to close yet.
        if (mBluetoothGatt == null)
            return 8;

        // Close the connection after a short delay
        new Thread() {
            public void run() {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            }
        }.start();

        return 0;
    }

    @Override
    public int sendCustomCommand(byte[] cmdBytes) {
        // Get the command characteristic
        BluetoothGattCharacteristic cmdCharacteristic = mGattService
                .getCharacteristic(SAL_DEV_COMMAND_UUID);

        if (cmdCharacteristic == null) {
            Log.e(TAG, "Salutron Dev Command Characteristic not supported");
            return 7;
        }

        // 4095 is stored as the current command for a custom write, and the reply flag is reset
        // before the write goes out.
        nCurrentCommand = 4095;
        bPacketReplyRcvd = false;

        Log.i(TAG, "Send custom command to device");

        // writeCharacteristic sends the value stored on the characteristic, so it must be set
        // first.
        cmdCharacteristic.setValue(cmdBytes);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.writeCharacteristic(cmdCharacteristic);
            return 0;
        }

        return 8;
    }

    @Override
    protected int sendCommandToDevice(int nCommand) {
        // Get the command characteristic
        BluetoothGattCharacteristic cmdCharacteristic = mGattService
                .getCharacteristic(BP_FEATURE);
        if (cmdCharacteristic == null) {
            Log.e(TAG, "Salutron Dev Command Characteristic not supported");
            return 7;

        }

        // nCommand is stored and written as the characteristic's one-byte value.
        nCurrentCommand = nCommand;
        // The cast keeps only the low 8 bits: 193 becomes the byte 0xC1, seen as -63 in Java.
        cmdCharacteristic.setValue(new byte[]{(byte) nCommand});
        bPacketReplyRcvd = false;

        Log.i(TAG, "Send command to device");

        // Every listed value and the default just break, so all commands reach the same write
        // below.
        switch (nCurrentCommand) {
            case 193:
            case 195:
            case 197:
            case 199:
            case 201:
            case 209:
            case 225:
            case 229:
            case 206:
            case 207:
                break;

            default:
                break;
        }

        if (mBluetoothGatt != null) {
            mBluetoothGatt.writeCharacteristic(cmdCharacteristic);
        } else
            return 8;

        return 0;

    }

    @Override
    protected int readDeviceInfoString(UUID uuidCharecteristicId) {
        // The value is not returned here. A successful read ends in onCharacteristicRead, which
        // posts it to objDevDataHandler.
        if (mBluetoothGatt == null)
            return 8;

        // Get the desired service
        BluetoothGattService service = mBluetoothGatt
                .getService(DEVICE_INFO_SERVICE_UUID);
        // 7 is returned when the device lacks the service or the requested characteristic, 8 when
        // there is no link.
        if (service == null) {
            Log.e(TAG, "Device Info Service not supported");
            return 7;
        }

        // Get the characteristic of the service
        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(uuidCharecteristicId);
        if (characteristic == null) {
            Log.e(TAG, "Device Info Characteristic not supported");
            return 7;
        }

        if (mBluetoothGatt != null) {
            Log.i(TAG, "Reading device info");
            mBluetoothGatt.readCharacteristic(characteristic);
            return 0;
        }
        return 8;

    }

    private void writecharacterticsBP() {

    }


    /*****************************************
     * BLE GATT callbacks
     ******************************************/
    private final BluetoothGattCallback mBleCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            Log.v("Piaring", "on service descovered new satate" + newState);
            Log.v("Piaring", "on service descovered mDevice  is" + mDevice.getBondState());
            Log.v("Piaring", "on service descovered status  is" + status);

            // Discovery is started only on connect; any other state change is only logged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mBluetoothGatt != null)
                    mBluetoothGatt.discoverServices();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {

            Log.v("", "");
            // Runs after any descriptor write whatever its status, reading BP_CHAR once
            // indications have been requested.
            BluetoothGattCharacteristic cmdCharacteristic = mGattService
                    .getCharacteristic(BP_CHAR);
            mBluetoothGatt.readCharacteristic(cmdCharacteristic);

        }

        // Callback - Services discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.v("Piaring", "Status in onServicesDisc bfr if" + status);
            // On failure nothing is set up, and mGattService keeps its previous value.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                Log.v("Piaring", "Service Discovered Status Value is" + status);

                if (mBluetoothGatt != null) {
                    Log.v("Piaring", "BPmachine.this.mBluetoothGatt != null - True");
                    mGattService = mBluetoothGatt.getService(BP_SERVICE);

                    if (mGattService == null) {
                        Log.e(TAG, "SAL Service not found!");

                    } else {

                        BluetoothGattService newservice = mGattService;
                        if (newservice != null) {
                            BluetoothGattCharacteristic dataCharac = newservice.getCharacteristic(BP_CHAR);

                            if (dataCharac == null) {
                                Log.e(TAG, "SAL Data charateristic not found!");


                            } else {
                                // setCharacteristicNotification only enables delivery on the
                                // phone; the device starts sending only after its configuration
                                // descriptor is written below.
                                mBluetoothGatt.setCharacteristicNotification(dataCharac, true);

                                // Enable indications on the data characteristic
                                BluetoothGattDescriptor descriptor = dataCharac.getDescriptor(SAL_DEV_DATA_CONFIG_UUID);
                                if (descriptor != null) {
                                    // Indication rather than notification means each packet is
                                    // acknowledged by the phone.
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    mBluetoothGatt.writeDescriptor(descriptor);

                                }

                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicRead");
                Bundle devInfoData = new Bundle();

                // Message code 7 carries the device-info kind from nDevInfoType and the
                // characteristic value read as a string from offset 0.
                Message devInfoMsg = Message.obtain(objDevDataHandler, 7);
                devInfoData.putInt("com.salutron.blesdk.devinfotype", nDevInfoType);
                devInfoData.putString("com.salutron.blesdk.devinfo", characteristic.getStringValue(0));

                devInfoMsg.setData(devInfoData);
                devInfoMsg.sendToTarget();
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            Log.v("Piaring", "characteristic ChangedGetting value");
            Log.i(TAG, "onCharacteristicChanged");

            // Layout used: byte 1 systolic, byte 3 diastolic, bytes 7–8 year, bytes 9 and 10 the
            // next two date fields, bytes 11 and 12 the hh:mm time, byte 14 pulse.
            byte[] value = characteristic.getValue();
            // Packets of 14 bytes or fewer are ignored (the pulse is byte 14).
            if (value.length > 14) {
                lt_info = new Lifetrack_infobean();


                // The year is little-endian across two bytes, e.g. byte 7 = 16 and byte 8 = 1 give
                // 1*256+16 = 272.
                int year = (255 & (value[8])) * 256 + (255 & (value[7]));
                Intent intent = new Intent(ACTION_DATA_AVAILABLE_BP);
                Log.i("sys", "" + (value[1]));
                Log.i("dia", "" + (value[3]));
                Log.i("pul", "" + (value[14]));

                // Masking with 255 reads each byte as unsigned: the Java byte -56 becomes 200.
                int systolic = 255 & (value[1]);
                int dialostic = 255 & (value[3]);
                int pulse = 255 & (value[14]);

                Log.i("Int sys", "" + systolic);
                Log.i("Int dia", "" + dialostic);
                Log.i("Int pul", "" + pulse);

                Log.v("Piaring", "Systolic value " + systolic);
                Log.v("Piaring", "Dialostic " + dialostic);
                Log.v("Piaring", "Pulse value " + pulse);

                // Readings are sent as decimal strings, so receivers must parse them.
                intent.putExtra("sys", "" + systolic);
                intent.putExtra("dia", "" + dialostic);
                intent.putExtra("pul", "" + pulse);
                intent.putExtra("date", year + "-" + pad(value[9])
                        + "-" + pad(value[10]));
                intent.putExtra("time",
                        pad(value[11]) + ":"
                                + pad(value[12]));

                // The broadcast is not limited to a package, so any registered "BP" receiver gets
                // it.
                sendBroadcast(intent);
                Log.v("Piaring", "Date " + year + "-" + pad(value[9])
                        + "-" + pad(value[10]));
                Log.v("Piaring", "time " + pad(value[11]) + ":"
                        + pad(value[12]));
            }
            // Called after every indication, long or short.
            writecharacterticsBP();

        }
    };


    /**
     * Cuts s into consecutive pieces of partLength characters, the last possibly shorter. The part
     * count is a ceiling division: length 10 with partLength 4 gives (10+3)/4 = 3 parts of 4, 4
     * and 2 characters. An empty string gives an empty array, and a partLength of 0 throws
     * ArithmeticException.
     */
    public String[] splitInParts(String s, int partLength) {
        int len = s.length();

        // Number of parts
        int nparts = (len + partLength - 1) / partLength;
        String parts[] = new String[nparts];

        // Break into parts
        int offset = 0;
        int i = 0;
        while (i < nparts) {
            parts[i] = s.substring(offset, Math.min(offset + partLength, len));
            offset += partLength;
            i++;
        }

        return parts;
    }


    /**
     * Zero-pads a field to two digits for the date and time strings: 7 gives "07", 12 stays "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

}
