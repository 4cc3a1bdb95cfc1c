/*
 * Static entry point that host apps call to open the device screens and to count or fetch
 * measurement records kept in the local database. The two launch methods pass their arguments
 * straight to MainActivity. The count query returns its result directly. Reading stored data is an
 * asynchronous chain: a select whose completion marks each returned record as sent and starts a
 * bulk update, and whose update completion hands the collected StoredData list to the caller's
 * Callback. The constants are broadcast action names, and getCoolDeviceLibraryIntentFilter gathers
 * them so a single receiver can listen for them.
 */
package jp.co.midetix.cooldevicelibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.data.database.CdlDatabaseManager;
import jp.co.midetix.cooldevicelibrary.data.database.item.BaseItem;
import jp.co.midetix.cooldevicelibrary.data.database.item.MeasurementResultItem;

public class CoolDeviceLibrary {

    /* Public Final Top */

    // Broadcast Action: ニックネーム変更
    public static final String ACTION_NICKNAME_CHANGED =
            "jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary.ACTION_NICKNAME_CHANGED";

    // Extra Key: ニックネーム変更
    public static final String KEY_NICKNAME_CHANGED =
            "jp.co.midetix.cooldevicelibrary.ble.BleService.KEY_NICKNAME_CHANGED";

    // Broadcast Action: CDL終了
    public static final String ACTION_FINISH_CDL =
            "jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary.ACTION_FINISH_CDL";

    // Broadcast Action: CDL接続解除
    public static final String ACTION_DISCONNECTED_CDL =
            "jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary.ACTION_DISCONNECTED_CDL";

    // Broadcast Action: デバイス接続解除
    public static final String ACTION_DISCONNECTED_DEVICE =
            "jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary.ACTION_DISCONNECTED_DEVICE";

    // Broadcast Action: 接続解除キャンセル
    public static final String ACTION_DISCONNECTED_CANCEL_BTM =
            "jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary.ACTION_DISCONNECTED_CANCEL";

    // Broadcast Action: 測定ストップ
    public static final String ACTION_MEASURE_STOP =
            "jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary.ACTION_MEASURE_STOP";

    // Broadcast Action: タイムアウト
    public static final String ACTION_CDL_TIMEOUT =
            "jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary.ACTION_CDL_TIMEOUT";

    /////////////////////////////
    // Public Class Method     //
    /////////////////////////////

    /**
     * CDLが送信するBroadcastのIntentFilterを返す
     */
    public static IntentFilter getCoolDeviceLibraryIntentFilter() {
        // Each action constant above is registered so a receiver using this filter gets all of
        // these broadcasts; KEY_NICKNAME_CHANGED is an extra key rather than an action, so it is
        // not added.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NICKNAME_CHANGED);
        intentFilter.addAction(ACTION_FINISH_CDL);
        intentFilter.addAction(ACTION_DISCONNECTED_CDL);
        intentFilter.addAction(ACTION_DISCONNECTED_CDL);
        intentFilter.addAction(ACTION_DISCONNECTED_DEVICE);
        intentFilter.addAction(ACTION_DISCONNECTED_CANCEL_BTM);
        intentFilter.addAction(ACTION_MEASURE_STOP);
        intentFilter.addAction(ACTION_CDL_TIMEOUT);
        return intentFilter;
    }

    /**
     *
     * @param context          コンテキスト
     * @param device           ペアリング対象のデバイス
     * @param userMailAddress  Cool Latteに登録したメールアドレス
     * @param googleApiProjectNumber  Project Number
     * @param isEnableSave     データを保存するかどうか
     */
    public static void startCoolDeviceLibrary(
            Context context,
            BluetoothDevice device,
            String userMailAddress,
            String googleApiProjectNumber,
            boolean isEnableSave) {

        // Only delegates; how the device, address, project number and save flag are used is
        // decided by MainActivity.startCdlActivity.
        MainActivity.startCdlActivity(
                context, device, userMailAddress, googleApiProjectNumber, isEnableSave);
    }

    /**
     *
     * @param context          コンテキスト
     * @param device           ペアリング対象のデバイス
     * @param userMailAddress  Cool Latteに登録したメールアドレス
     */
    public static void startCoolDeviceLibraryAndReadStoredData(
            Context context,
            BluetoothDevice device,
            String userMailAddress) {

        // Same delegation as startCoolDeviceLibrary, but without a project number or save flag;
        // the stored-data behaviour lives in MainActivity.startCdlActivityAndReadStoredData.
        MainActivity.startCdlActivityAndReadStoredData(context, device, userMailAddress);
    }

    /**
     * @return CDLにいくつデータが溜まっているのか
     */
    public static long getCountStoredData(Context context,
                                          String deviceId,
                                          String userMailAddress) {

        // A null device id or address returns 0 without opening the database, which is the same
        // answer an empty store gives.
        if (deviceId == null || userMailAddress == null) {
            return 0;
        }

        // The manager's constructor takes a callback, but the count comes from the direct return
        // value of getCountMeasurementResult, so every callback method here is left empty.
        CdlDatabaseManager databaseManager = new CdlDatabaseManager(context,
                new CdlDatabaseManager.CdlDatabaseManagerCallback() {
                    @Override
                    public void onDeleteComplete(CdlDatabaseManager manager, String tag) {
                    }

                    @Override
                    public void onUpdateComplete(CdlDatabaseManager manager, String tag) {
                    }

                    @Override
                    public void onInsertComplete(CdlDatabaseManager manager,
                                                 String tag, long newRowIndex) {
                    }

                    @Override
                    public void onSelectComplete(CdlDatabaseManager manager,
                                                 String tag, ArrayList<BaseItem> resultList) {
                    }

                    @Override
                    public void onBulkInsertComplete(CdlDatabaseManager manager,
                                                     String tag,
                                                     List<Long> newRowIndexArray) {
                    }

                    @Override
                    public void onBulkUpdateComplete(CdlDatabaseManager manager, String tag) {
                    }
                });

        // The third argument 0 matches the one passed to the select in
        // readStoredDataFromCoolDeviceLibrary.
        return databaseManager.getCountMeasurementResult(deviceId, userMailAddress, 0);
    }

    /** CDLからdBaseItemのデータを取ってくるコールバック
     */
    public interface Callback {
        /**
         *
         * @param storedDataArrayList dBaseItemの測定データ（BPM Characteristic Byte Array）をとってくる
         */
        void onReceiveStoredData(ArrayList<StoredData> storedDataArrayList);
    }


    /**
     * CDLからdBaseItemのデータを取ってくる
     * @param context コンテキスト
     * @param deviceId ペアリング対象のデバイス（DeviceId）
     * @param userMailAddress Cool Latteに登録したメールアドレス
     * @param callback CDLからdBaseItemのデータを取ってくるコールバック
     */
    public static void readStoredDataFromCoolDeviceLibrary(Context context,
                                                           String deviceId,
                                                           String userMailAddress,
                                                           final Callback callback) {

        // Shared by the two callbacks below. onSelectComplete fills it and onBulkUpdateComplete
        // hands it to the caller, so it is still in use after this method returns.
        final ArrayList<StoredData> storedDataArrayList = new ArrayList<StoredData>();

        CdlDatabaseManager databaseManager = new CdlDatabaseManager(context,
                new CdlDatabaseManager.CdlDatabaseManagerCallback() {
                    @Override
                    public void onDeleteComplete(CdlDatabaseManager manager, String tag) {
                    }

                    @Override
                    public void onUpdateComplete(CdlDatabaseManager manager, String tag) {
                    }

                    @Override
                    public void onInsertComplete(CdlDatabaseManager manager,
                                                 String tag, long newRowIndex) {
                    }

                    @Override
                    public void onSelectComplete(CdlDatabaseManager manager, String tag,
                                                 ArrayList<BaseItem> resultList) {

                        // With no callback, records are neither collected nor flagged as sent, and
                        // no bulk update is started.
                        if(callback != null) {

                            ArrayList<BaseItem> bulkUpdateList = new ArrayList<BaseItem>();
                            // Emptied first so a repeated select on this manager does not add to
                            // records from an earlier one.
                            storedDataArrayList.clear();

                            for(int i = 0; i < resultList.size(); i++) {

                                BaseItem item = resultList.get(i);
                                // Only items tagged as MeasurementResultItem are kept; any other
                                // BaseItem in the result is skipped and is not updated.
                                if(item.getTag().equals(MeasurementResultItem.TAG)) {
                                    MeasurementResultItem measurementResultItem =
                                            (MeasurementResultItem)item;
                                    // 一度読みされたものは読み飛ばされるようにBulkUpdateする
                                    measurementResultItem.setSentFrag(1);
                                    bulkUpdateList.add(item);
                                    storedDataArrayList.add(
                                            new StoredData(measurementResultItem));
                                }
                            }
                            // The caller is notified only after this update completes, so the flag
                            // change is written before onReceiveStoredData runs.
                            manager.bulkUpdateMeasurementResultList(bulkUpdateList);
                        }
                    }

                    @Override
                    public void onBulkInsertComplete(CdlDatabaseManager manager, String tag,
                                                     List<Long> newRowIndexArray) {
                    }

                    @Override
                    public void onBulkUpdateComplete(CdlDatabaseManager manager, String tag) {

                        // Guarded again because this method only reads the captured callback and
                        // has no other work.
                        if(callback != null) {
                            callback.onReceiveStoredData(storedDataArrayList);
                        }
                    }
                });

        // Starts the chain; this method returns before the callback runs, whenever the manager
        // reports completion.
        databaseManager.selectMeasurementResult(deviceId, userMailAddress, 0);
    }

    /**
     * Snapshot of one stored measurement handed to callers: the database row's raw fields are
     * turned into a GATT characteristic and Date objects when it is built.
     */
    public static class StoredData {
        private String deviceName;
        private String userMailAddress;
        private BluetoothGattCharacteristic bpmCharacteristic;
        private Date measurementTime;
        private Date receivedTime;

        public StoredData(MeasurementResultItem item) {
            deviceName = item.getDeviceName();
            userMailAddress = item.getUserMailAddress();
            // Rebuilds a BluetoothGattCharacteristic from the stored raw bytes using
            // MeasurementResultItem.parseBpmCharacteristic.
            bpmCharacteristic =
                    MeasurementResultItem.parseBpmCharacteristic(item.getBpmCharacteristicBytes());
            Date measurementTime = new Date();
            // Stored times are in seconds and Date takes epoch milliseconds, so 1,500,000,000
            // becomes 1,500,000,000,000; the 1000L literal forces long arithmetic so the product
            // cannot overflow an int.
            measurementTime.setTime(item.getMeasurementTime() * 1000L);
            this.measurementTime = measurementTime;    // 測定日時（秒）
            Date receivedTime = new Date();
            receivedTime.setTime(item.getReceivedTime() * 1000L);    // 受信日時（秒）
            this.receivedTime = receivedTime;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getUserMailAddress() {
            return userMailAddress;
        }

        public BluetoothGattCharacteristic getBpmCharacteristic() {
            return bpmCharacteristic;
        }

        public Date getMeasurementTime() {
            return measurementTime;
        }

        public Date getReceivedTime() {
            return receivedTime;
        }
    }
}
