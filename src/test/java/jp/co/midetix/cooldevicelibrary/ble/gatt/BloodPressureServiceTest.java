/*
 * Feeds raw Blood Pressure Measurement bytes through parseBpmCharacteristic and readCharacteristic
 * and checks the decoded fields. Values are IEEE-11073 SFLOAT: 16 bits, little-endian, with a
 * 4-bit exponent above a 12-bit signed mantissa. The flags byte decides which optional fields
 * follow.
 */
package jp.co.midetix.cooldevicelibrary.ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.midetix.cooldevicelibrary.data.database.item.MeasurementResultItem;

/** Blood Pressure Measurement values as the library reads them (SFLOAT, optional fields). */
@RunWith(RobolectricTestRunner.class)
public class BloodPressureServiceTest {

    private static BloodPressureService.BloodPressureItem read(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Ints above 127 keep only their low 8 bits, so 0xF0 becomes the byte -16.
            value[i] = (byte) bytes[i];
        }
        return BloodPressureService.readCharacteristic(MeasurementResultItem.parseBpmCharacteristic(value));
    }

    @Test
    public void sfloatKeepsExponentAndSign() {
        // kPa: 160 x 10^-1, 107 x 10^-1, MAP -1 (mantissa 0xFFF)
        BloodPressureService.BloodPressureItem item = read(0x01, 0xA0, 0xF0, 0x6B, 0xF0, 0xFF, 0x0F);
        // Flags 0x01 set only the kPa bit, so no optional field is present. 0xF0A0 has exponent -1
        // and mantissa 160, giving 16.0.
        assertEquals(1, item.getUnit());
        assertEquals(16.0f, item.getSystolic(), 0.001f);
        assertEquals(10.7f, item.getDiastolic(), 0.001f);
        assertNull(item.getTimeStamp());
        assertNull(item.getPulseRate());
        assertNull(item.getMeasurementStatusFlag());
    }

    @Test
    public void specialValuesBecomeTheSentinelsTheResultScreenChecks() {
        // systolic NaN (0x07FF), diastolic NRes (0x0800), pulse NaN
        BloodPressureService.BloodPressureItem item = read(0x04, 0xFF, 0x07, 0x00, 0x08, 0x00, 0x00, 0xFF, 0x07);
        // Flags 0x04 add only the pulse. The special mantissas come out as their raw 2047 and
        // -2048 instead of being scaled.
        assertEquals(2047f, item.getSystolic(), 0f);
        assertEquals(-2048f, item.getDiastolic(), 0f);
        assertEquals(2047f, item.getPulseRate().getPulseRate(), 0f);
    }

    @Test
    public void optionalFieldsFollowTheFlagsInOrder() {
        // time stamp, pulse, user id, status: body movement + irregular pulse + improper position
        BloodPressureService.BloodPressureItem item = read(0x1E, 132, 0, 85, 0, 100, 0,
                0xEA, 0x07, 12, 16, 13, 5, 9, 72, 0, 3, 0x25, 0x00);
        // Flags 0x1E mean mmHg followed by time stamp, pulse, user id and status. The time stamp
        // is a little-endian year, then month, day, hours, minutes and seconds. The status 0x0025
        // has bits 0, 2 and 5 set, while bit 1, cuff fit, is clear.
        assertEquals(0, item.getUnit());
        assertEquals(132f, item.getSystolic(), 0f);
        assertEquals(85f, item.getDiastolic(), 0f);
        assertEquals(2026, item.getTimeStamp().getYear());
        assertEquals(12, item.getTimeStamp().getMonth());
        assertEquals(16, item.getTimeStamp().getDay());
        assertEquals(13, item.getTimeStamp().getHours());
        assertEquals(5, item.getTimeStamp().getMinutes());
        assertEquals(9, item.getTimeStamp().getSeconds());
        assertEquals(72f, item.getPulseRate().getPulseRate(), 0f);
        assertEquals(1, item.getMeasurementStatusFlag().getBodyMovementDetection());
        assertEquals(0, item.getMeasurementStatusFlag().getCuffFitDetection());
        assertEquals(1, item.getMeasurementStatusFlag().getIrregularPulseDetection());
        assertEquals(1, item.getMeasurementStatusFlag().getMeasurementPositionDetection());
    }
}
