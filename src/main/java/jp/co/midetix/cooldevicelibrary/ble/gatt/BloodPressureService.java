/*
 * Turns a Blood Pressure Measurement value into a BloodPressureItem by reading its fields in the
 * order the GATT layout fixes. readCharacteristic reads the flags byte first and takes the two
 * required pressures from fixed offsets. It then moves a running offset past each optional block
 * whose flag bit is set, so where each later field sits depends on the earlier flags. The nested
 * item classes are filled only here and expose getters. They are Serializable so a parsed reading
 * can be passed around whole.
 */
package jp.co.midetix.cooldevicelibrary.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Blood Pressure Service (0x1810). Blood Pressure Measurement (0x2A35) の値を読む.
 */
public class BloodPressureService extends BaseService {

    /**
     * Service UUID 0x1810, expanded to 128 bits by uuid16.
     */
    public static final UUID ServiceUuid = uuid16(0x1810);

    /** Blood Pressure Measurement (indicate) */
    public static final UUID BloodPressureMeasurement = uuid16(0x2A35);


    /**
     * Bits of the first (flags) byte: bit 0 is the unit, and each other bit marks one optional
     * block as present.
     */
    private static final int FLAG_UNIT_KPA = 0x01;
    private static final int FLAG_TIME_STAMP = 0x02;
    private static final int FLAG_PULSE_RATE = 0x04;
    private static final int FLAG_USER_ID = 0x08;
    private static final int FLAG_MEASUREMENT_STATUS = 0x10;

    /**
     * Blood Pressure Measurement の値を読む.
     * 血圧・脈拍は SFLOAT (NaN 0x07FF は 2047.0, NRes 0x0800 は -2048.0 になる).
     * 省略された項目 (タイムスタンプ・脈拍・ステータス) は null.
     * @param characteristic 特性
     * @return 血圧
     */
    public static BloodPressureItem readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value must be at least as long as the flags imply, because Android's getters return
        // null past the end and unboxing that into the primitive fields throws.
        BloodPressureItem item = new BloodPressureItem();
        // Byte 0 holds the flags, and every optional read below depends on it.
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Only bit 0 is kept, so unit is 0 (mmHg) or 1 (kPa) whatever the other flag bits are.
        item.unit = (byte) (flags & FLAG_UNIT_KPA);
        // Systolic is the 2-byte SFLOAT at bytes 1-2, and diastolic is at bytes 3-4.
        item.systolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
        item.diastolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3);
        // Bytes 5-6 hold the mean arterial pressure, which is not read, so optional fields start
        // at byte 7. Example: flags 0x06 puts the time stamp at bytes 7-13 and the pulse rate at
        // 14-15, leaving offset at 16.
        int offset = 7;
        if ((flags & FLAG_TIME_STAMP) != 0) {
            TimeStampItem timeStamp = new TimeStampItem();
            // Year is a little-endian UINT16 over two bytes, and month through seconds take one
            // byte each, 7 bytes in all.
            timeStamp.year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            timeStamp.month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2);
            timeStamp.day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 3);
            timeStamp.hours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 4);
            timeStamp.minutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 5);
            timeStamp.seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 6);
            item.timeStamp = timeStamp;
            offset += 7;
        }
        if ((flags & FLAG_PULSE_RATE) != 0) {
            PulseRateItem pulseRate = new PulseRateItem();
            // Pulse rate is a 2-byte SFLOAT at the current offset. Example: flags 0x04 alone reads
            // it from bytes 7-8.
            pulseRate.pulseRate = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
            item.pulseRate = pulseRate;
            offset += 2;
        }
        // The 1-byte user ID is not kept; the offset moves past it only so the status is read from
        // the right place. Example: flags 0x18 puts the user ID at byte 7 and the status at bytes
        // 8-9.
        if ((flags & FLAG_USER_ID) != 0) {
            offset += 1;
        }
        if ((flags & FLAG_MEASUREMENT_STATUS) != 0) {
            // Status is a 2-byte field, and only bits 0, 1, 2 and 5 are copied, each as 0 or 1.
            // The offset is not advanced because nothing is read after it.
            int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            MeasurementStatusFlagItem statusFlag = new MeasurementStatusFlagItem();
            statusFlag.bodyMovementDetection = status & 0x01;
            statusFlag.cuffFitDetection = (status >> 1) & 0x01;
            statusFlag.irregularPulseDetection = (status >> 2) & 0x01;
            statusFlag.measurementPositionDetection = (status >> 5) & 0x01;
            item.measurementStatusFlag = statusFlag;
        }
        return item;
    }

    /** 血圧 */
    public static class BloodPressureItem implements Serializable {
        /**
         * Written only by readCharacteristic; the three nested items stay null when their flag bit
         * is clear.
         */
        private byte unit;
        private float systolic;
        private float diastolic;
        private TimeStampItem timeStamp;
        private PulseRateItem pulseRate;
        private MeasurementStatusFlagItem measurementStatusFlag;

        /** 0: mmHg, 1: kPa */
        public byte getUnit() {
            return unit;
        }

        public float getSystolic() {
            return systolic;
        }

        public float getDiastolic() {
            return diastolic;
        }

        public TimeStampItem getTimeStamp() {
            return timeStamp;
        }

        public PulseRateItem getPulseRate() {
            return pulseRate;
        }

        public MeasurementStatusFlagItem getMeasurementStatusFlag() {
            return measurementStatusFlag;
        }
    }

    /** 測定日時 (月は1-12) */
    public static class TimeStampItem implements Serializable {
        private int year;
        private int month;
        private int day;
        private int hours;
        private int minutes;
        private int seconds;

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }

        public int getHours() {
            return hours;
        }

        public int getMinutes() {
            return minutes;
        }

        public int getSeconds() {
            return seconds;
        }
    }

    /** 脈拍 */
    public static class PulseRateItem implements Serializable {
        private float pulseRate;

        public float getPulseRate() {
            return pulseRate;
        }
    }

    /** 測定ステータス (1: 検出) */
    public static class MeasurementStatusFlagItem implements Serializable {
        private int bodyMovementDetection;
        private int cuffFitDetection;
        private int irregularPulseDetection;
        private int measurementPositionDetection;

        public int getBodyMovementDetection() {
            return bodyMovementDetection;
        }

        public int getCuffFitDetection() {
            return cuffFitDetection;
        }

        public int getIrregularPulseDetection() {
            return irregularPulseDetection;
        }

        /** 0: 適切な測定姿勢 */
        public int getMeasurementPositionDetection() {
            return measurementPositionDetection;
        }
    }
}
