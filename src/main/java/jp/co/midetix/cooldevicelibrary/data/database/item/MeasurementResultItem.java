/*
 * Holds one stored measurement: the raw Blood Pressure Measurement bytes plus the device, user,
 * time and sent-flag columns that CdlDatabaseManager reads and writes. The bytes are stored
 * unparsed. parseBpmCharacteristic wraps them back in a characteristic so
 * BloodPressureService.readCharacteristic can decode them later.
 */
package jp.co.midetix.cooldevicelibrary.data.database.item;

import android.bluetooth.BluetoothGattCharacteristic;

import jp.co.midetix.cooldevicelibrary.ble.gatt.BloodPressureService;

/**
 * 測定結果 (Blood Pressure Measurement の生データ) 1件.
 */
public class MeasurementResultItem extends BaseItem {

    /**
     * Tag passed to every measurement callback in CdlDatabaseManager.
     */
    public static final String TAG = MeasurementResultItem.class.getSimpleName();

    private String deviceName;
    private String userMailAddress;
    /**
     * Stored as a BLOB. The getter and setter pass the same array reference, so changes to the
     * array show through the item.
     */
    private byte[] bpmCharacteristicBytes;
    /** 測定日時 (秒) */
    private int measurementTime;
    /** 受信日時 (秒) */
    private int receivedTime;
    /** 0: 未配信, 1: 配信済み */
    private int sentFrag;

    public MeasurementResultItem() {
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * 保存したバイト列を Blood Pressure Measurement の特性に戻す.
     * @param bytes BPM特性の値
     * @return 特性 (BloodPressureService.readCharacteristic で読める)
     */
    public static BluetoothGattCharacteristic parseBpmCharacteristic(byte[] bytes) {
        // A standalone characteristic with the BPM UUID, the indicate property and no permissions.
        // It belongs to no service and only carries the value for parsing.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                BloodPressureService.BloodPressureMeasurement,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        characteristic.setValue(bytes);
        return characteristic;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUserMailAddress() {
        return userMailAddress;
    }

    public void setUserMailAddress(String userMailAddress) {
        this.userMailAddress = userMailAddress;
    }

    public byte[] getBpmCharacteristicBytes() {
        return bpmCharacteristicBytes;
    }

    public void setBpmCharacteristicBytes(byte[] bpmCharacteristicBytes) {
        this.bpmCharacteristicBytes = bpmCharacteristicBytes;
    }

    public int getMeasurementTime() {
        return measurementTime;
    }

    /**
     * Forms the UNIQUE key with device name and mail address, so two readings for the same device
     * and user in the same second clash on insert.
     */
    public void setMeasurementTime(int measurementTime) {
        this.measurementTime = measurementTime;
    }

    public int getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(int receivedTime) {
        this.receivedTime = receivedTime;
    }

    public int getSentFrag() {
        return sentFrag;
    }

    public void setSentFrag(int sentFrag) {
        this.sentFrag = sentFrag;
    }
}
