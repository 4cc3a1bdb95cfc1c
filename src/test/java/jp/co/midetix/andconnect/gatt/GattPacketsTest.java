/*
 * Checks weight-scale packet parsing and the gravity command without a real device. read puts a
 * packet on a weight-measurement characteristic over a shadow GATT for a named fake device, and
 * returns the Bundle AndCustomWeightScaleMeasurement produces from it. command returns byte 3 of
 * the value AccelerationGravity builds for a gravity reading.
 */
package jp.co.midetix.andconnect.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Calendar;

/** Rules of the scale's packets: the weight measurement read, the gravity command written. */
@RunWith(RobolectricTestRunner.class)
public class GattPacketsTest {

    private static Bundle read(byte[] value) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88");
        shadowOf(device).setName("Scale-03");
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(ADGattUUID.WeightScaleMeasurement,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        measurement.setValue(value);
        return AndCustomWeightScaleMeasurement.readCharacteristic(measurement, gatt);
    }

    private static byte command(float g) {
        BluetoothGattCharacteristic custom = new BluetoothGattCharacteristic(ADGattUUID.AndCustomCharacteristic,
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // Only byte 3 is checked; it carries the gravity count.
        return AccelerationGravity.convertCommandFromFloatValue(custom, g).getValue()[3];
    }

    @Test
    public void withoutTimestampThePoundsTakeThePhonesTime() {
        // flags 0x01: pounds, no timestamp; 1443 → 144.3 lb
        Bundle weight = read(new byte[] {0x01, (byte) 0xA3, 0x05});
        assertEquals("lb", weight.getString("unit"));
        assertEquals(144.3, weight.getDouble("weight"), 0.001);
        // With no timestamp in the packet, the date fields come from the phone's clock, so only
        // the current year and a nonzero month can be asserted.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), weight.getInt("year"));
        assertFalse(weight.getInt("month") == 0);
    }

    @Test
    public void theGravityCommandCountsThousandthsAbove9744() {
        // The byte counts thousandths above 9.744. So 9.800 gives 56 (0x38), 9.813 gives 69
        // (0x45), and 9.999 gives 255 (0xFF), the most a byte holds.
        assertEquals(0x00, command(9.744f));
        assertEquals(0x38, command(9.8f));
        assertEquals(0x45, command(9.813f));
        assertEquals((byte) 0xFF, command(9.999f));
        // 9.743 is below the zero point, and 10.0 would need 256, one past a byte, so both must
        // throw.
        for (float outside : new float[] {9.743f, 10.0f}) {
            try {
                command(outside);
                fail("accepted " + outside);
            } catch (IllegalArgumentException expected) {
                // outside the scale's range
            }
        }
    }
}
