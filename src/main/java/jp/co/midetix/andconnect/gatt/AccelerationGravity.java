/*
 * Builds a 20-byte write command for a characteristic: three fixed header bytes, then one byte
 * holding the given value as thousandths above the minimum, with every other byte left zero.
 */
package jp.co.midetix.andconnect.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.math.BigDecimal;

import jp.co.midetix.andconnect.base.ADGattService;

/**
 * ADGattService
 * <br>
 * Original Acceleration And Gravity Service. <br>
 * Send command data write to Characteristic .
 */
public class AccelerationGravity extends ADGattService {

    static final float MIN_ACCELERATION_GRAVITY_VALUE = (float) 9.744;
    static final float MAX_ACCELERATION_GRAVITY_VALUE = (float) 9.999;

    static BluetoothGattCharacteristic convertCommandFromFloatValue(BluetoothGattCharacteristic characteristic, float accelerationValue) {
        // Both bounds are inclusive; a value outside them throws before the characteristic is
        // touched.
        if (accelerationValue < MIN_ACCELERATION_GRAVITY_VALUE || accelerationValue > MAX_ACCELERATION_GRAVITY_VALUE) {
            throw new IllegalArgumentException("accelerationValue is Illegal Value");
        } else {

            byte[] byteCommand = new byte[20];
            byteCommand[0] = 0x03;
            byteCommand[1] = 0x01;
            byteCommand[2] = 0x13;

            BigDecimal aByteValue = new BigDecimal(Float.toString(accelerationValue));
            BigDecimal aMinValue = new BigDecimal(Float.toString(MIN_ACCELERATION_GRAVITY_VALUE));
            // Float.toString yields the short decimal form, so 9.8f becomes exactly 9.8; then 9800
            // - 9744 = 56 is stored. The maximum 9.999 gives 255, which byteValue stores as -1,
            // the same 0xFF bits.
            BigDecimal bigDecimal1k = new BigDecimal(1000);
            // 小数点省略 1000 倍
            byteCommand[3] = aByteValue.multiply(bigDecimal1k).setScale(0, BigDecimal.ROUND_DOWN).subtract(
                    (aMinValue.multiply(bigDecimal1k).setScale(0, BigDecimal.ROUND_DOWN))).byteValue();
            // Sets the value on the passed object and returns that same object.
            characteristic.setValue(byteCommand);
        }
        return characteristic;
    }

}
