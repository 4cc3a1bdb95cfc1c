/*
 * Holds one debug row: device name, receive time and temperature. insertDeviceDebugInformation
 * writes these three values to their columns and stores the new row ID back through setRowId.
 */
package jp.co.midetix.cooldevicelibrary.data.database.item;

/**
 * デバイスのデバッグ情報 (温度) 1件.
 */
public class DeviceDebugInformationItem extends BaseItem {

    /**
     * The simple class name, sent as the tag to onInsertComplete so callers can tell this row kind
     * from measurement rows.
     */
    public static final String TAG = DeviceDebugInformationItem.class.getSimpleName();

    private String deviceName;
    /** 受信日時 (秒) */
    private int dateTime;
    private int temperature;

    public DeviceDebugInformationItem() {
    }

    @Override
    public String getTag() {
        return TAG;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDateTime() {
        return dateTime;
    }

    public void setDateTime(int dateTime) {
        this.dateTime = dateTime;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }
}
