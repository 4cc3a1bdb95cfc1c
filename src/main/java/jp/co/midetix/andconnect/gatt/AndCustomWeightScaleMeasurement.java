/*
 * Decodes a weight-scale measurement into a Bundle. It reads a flags byte, then walks flag bits 0
 * to 3 while an offset moves through the payload. The weight is always read, and bit 0 picks its
 * unit. Bit 1 picks between a timestamp in the payload and the phone's current time, and bit 2
 * marks a user ID byte that is skipped over. The device's address and name are added at the end.
 */
package jp.co.midetix.andconnect.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import jp.co.midetix.andconnect.base.ADGattService;

/**
 * ADGattService
 * <br>
 * AndCustomWeightScale Measurement.
 */
public class AndCustomWeightScaleMeasurement extends ADGattService {
    public static Bundle readCharacteristic(BluetoothGattCharacteristic bc, BluetoothGatt gatt) {
        Bundle bundle = new Bundle();
        // read the characteristic data
        int flag = bc.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        // Padded to eight digits, so bits 1 and 2 are visited even when zero. Walking i down from
        // length visits bit 0 first, then bit 1 and bit 2.
        String strbin = Integer.toBinaryString(flag | 0x100).substring(1);
        // Offset 0 holds the flags byte; each branch advances offset by exactly the bytes it
        // consumes, so fields must be read in this bit order.
        int offset = 0;
        // strbin always has eight characters, so i = 8, 7, 6 and 5 match bits 0, 1, 2 and 3; lower
        // i values, bits 4 to 7, match no branch and are ignored.
        for (int i = strbin.length(); i > 0; i--) {
            String temp = strbin.substring(i - 1, i);

            // The weight is read whether bit 0 is set or not; the bit only chooses the unit
            // string.
            if (i == strbin.length()) {
                if (temp.equals("0")) {
                    bundle.putString("unit", "kg");
                } else {
                    bundle.putString("unit", "lb");
                }
                offset = offset + 1;

                // Reads a little-endian uint16 at offset 1 and multiplies by 0.1f widened to
                // double, so a raw 705 gives about 70.5 with a small float error in the last
                // digits.
                final Double double1 = bc.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT16, offset)
                        * (double) 0.1f;
                // Offset is now 3, where the timestamp or user ID starts if present.
                offset = offset + 2;
                Log.d("SN", "V :" + double1);
                bundle.putDouble("weight", double1);

            } else if (i == (strbin.length() - 1)) {
                // to set date and time
                if (temp.equals("1")) {
                    // The timestamp takes seven bytes, a uint16 year and then one byte each for
                    // month, day, hour, minute and second, moving offset from 3 to 10.
                    Log.d("SN", "Y :" + String.format("%04d", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT16, offset)));
                    bundle.putInt(
                            "year",
                            bc.getIntValue(
                                    BluetoothGattCharacteristic.FORMAT_UINT16,
                                    offset));

                    offset = offset + 2;
                    Log.d("SN", "M :" + String.format("%02d", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, offset)));
                    bundle.putInt("month", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, offset));

                    offset = offset + 1;
                    Log.d("SN", "D :" + String.format("%02d", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, offset)));
                    bundle.putInt("day", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, offset));

                    offset = offset + 1;
                    Log.d("SN", "H :" + String.format("%02d", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, offset)));
                    bundle.putInt("hours", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, offset));

                    offset = offset + 1;
                    Log.d("SN", "M :" + String.format("%02d", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, offset)));
                    bundle.putInt("minutes", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, offset));

                    offset = offset + 1;
                    Log.d("SN", "S :" + String.format("%02d", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, offset)));
                    bundle.putInt("seconds", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, offset));

                    offset = offset + 1;
                } else {
                    // Without a timestamp the phone's local time is used instead, so the keys are
                    // always present; Calendar.MONTH counts from zero, hence the +1.
                    final Calendar calendar = Calendar
                            .getInstance(Locale.getDefault());
                    int currentYear = calendar.get(Calendar.YEAR);
                    int curentMonth = calendar.get(Calendar.MONTH) + 1;
                    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int curentHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int curentMinute = calendar.get(Calendar.MINUTE);
                    int currentSecond = calendar.get(Calendar.SECOND);
                    bundle.putInt("year", currentYear);
                    bundle.putInt("month", curentMonth);
                    bundle.putInt("day", currentDay);
                    bundle.putInt("hours", curentHour);
                    bundle.putInt("minutes", curentMinute);
                    bundle.putInt("seconds", currentSecond);

                }
            } else if (i == (strbin.length() - 2)) {
                // User ID
                if (temp.equals("1")) {
                    // The ID byte is only logged and never put in the bundle; offset still moves
                    // past it.
                    Log.d("SN", "ID :" + String.format("%02d", bc.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, offset)));
                    offset = offset + 1;
                }
            } else if (i == (strbin.length() - 3)) {
                // Measurement type flag, not used
                temp.equals("1");
            }
        }
        // Added after the loop, so these keys are present whatever the flags say.
        String bluetoothaddress = gatt.getDevice().getAddress();
        String modelName = gatt.getDevice().getName();
        bundle.putString("bluetoothid", bluetoothaddress);
        bundle.putString("modelName", modelName);
        return bundle;
    }
}
