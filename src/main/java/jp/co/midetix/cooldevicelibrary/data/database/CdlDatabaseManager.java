/*
 * Stores blood-pressure measurement rows and device debug rows in a local SQLite database and
 * reads them back. The count runs on the caller's thread. Each other public method queues its work
 * on one shared worker thread and posts the result to the main looper, where the matching callback
 * method runs with the row kind's tag. Because the worker is static and single-threaded, jobs from
 * all instances run one at a time in the order submitted, so a select queued after an insert sees
 * the inserted rows. OpenHelper creates both tables on first open, and toValues maps an item to
 * the columns that insert and update share.
 */
package jp.co.midetix.cooldevicelibrary.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.midetix.cooldevicelibrary.data.database.item.BaseItem;
import jp.co.midetix.cooldevicelibrary.data.database.item.DeviceDebugInformationItem;
import jp.co.midetix.cooldevicelibrary.data.database.item.MeasurementResultItem;

/**
 * ライブラリのデータベース (測定結果・デバッグ情報).
 * 件数取得以外は1本のワーカースレッドで順に実行し、結果をメインスレッドでコールバックする.
 */
public class CdlDatabaseManager {

    /** 完了通知. tag は対象の行の種類 (BaseItem.getTag()). */
    public interface CdlDatabaseManagerCallback {
        void onDeleteComplete(CdlDatabaseManager manager, String tag);

        void onUpdateComplete(CdlDatabaseManager manager, String tag);

        void onInsertComplete(CdlDatabaseManager manager, String tag, long newRowIndex);

        /**
         * resultList is built on the worker thread and is not touched again after it is posted.
         */
        void onSelectComplete(CdlDatabaseManager manager, String tag, ArrayList<BaseItem> resultList);

        void onBulkInsertComplete(CdlDatabaseManager manager, String tag, List<Long> newRowIndexArray);

        void onBulkUpdateComplete(CdlDatabaseManager manager, String tag);
    }

    private static final String DATABASE_NAME = "cool_device_library.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_MEASUREMENT_RESULT = "measurement_result";
    private static final String TABLE_DEVICE_DEBUG_INFORMATION = "device_debug_information";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_DEVICE_NAME = "device_name";
    private static final String COLUMN_USER_MAIL_ADDRESS = "user_mail_address";
    private static final String COLUMN_BPM_CHARACTERISTIC = "bpm_characteristic";
    private static final String COLUMN_MEASUREMENT_TIME = "measurement_time";
    private static final String COLUMN_RECEIVED_TIME = "received_time";
    private static final String COLUMN_SENT_FRAG = "sent_frag";
    private static final String COLUMN_DATE_TIME = "date_time";
    private static final String COLUMN_TEMPERATURE = "temperature";

    /**
     * Three placeholders, bound in the order device name, mail address, sent flag. The flag is
     * bound as its decimal string, so 0 becomes "0".
     */
    private static final String WHERE_MEASUREMENT_RESULT = COLUMN_DEVICE_NAME + " = ? AND "
            + COLUMN_USER_MAIL_ADDRESS + " = ? AND " + COLUMN_SENT_FRAG + " = ?";

    /** DBアクセスは全インスタンスでこの1本のスレッドに並べる. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final OpenHelper openHelper;

    /**
     * Every async method calls this without a null check, so it must be non-null for them to be
     * used.
     */
    private final CdlDatabaseManagerCallback callback;
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread built the
     * manager.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CdlDatabaseManager(Context context, CdlDatabaseManagerCallback callback) {
        this.callback = callback;
        // Holds the application context so the helper does not keep an Activity alive. The
        // database opens only on the first getReadableDatabase or getWritableDatabase call.
        this.openHelper = new OpenHelper(context.getApplicationContext());
    }

    /**
     * 測定結果の件数 (同期).
     * @param deviceName デバイス名
     * @param userMailAddress メールアドレス
     * @param sentFrag 0: 未配信, 1: 配信済み
     */
    public long getCountMeasurementResult(String deviceName, String userMailAddress, int sentFrag) {
        // Runs at once on the calling thread, outside the worker queue, so it can count before
        // earlier queued inserts have finished.
        return DatabaseUtils.queryNumEntries(openHelper.getReadableDatabase(), TABLE_MEASUREMENT_RESULT,
                WHERE_MEASUREMENT_RESULT, new String[] {deviceName, userMailAddress, String.valueOf(sentFrag)});
    }

    /** 測定結果の取得 → onSelectComplete */
    public void selectMeasurementResult(final String deviceName, final String userMailAddress, final int sentFrag) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<BaseItem> list = new ArrayList<BaseItem>();
                // Rows come back in ascending measurement time. Columns are looked up by name, so
                // their order in the table does not matter.
                Cursor cursor = openHelper.getReadableDatabase().query(TABLE_MEASUREMENT_RESULT, null,
                        WHERE_MEASUREMENT_RESULT,
                        new String[] {deviceName, userMailAddress, String.valueOf(sentFrag)},
                        null, null, COLUMN_MEASUREMENT_TIME + " ASC");
                try {
                    while (cursor.moveToNext()) {
                        MeasurementResultItem item = new MeasurementResultItem();
                        item.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)));
                        item.setDeviceName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DEVICE_NAME)));
                        item.setUserMailAddress(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_MAIL_ADDRESS)));
                        item.setBpmCharacteristicBytes(cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_BPM_CHARACTERISTIC)));
                        item.setMeasurementTime(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MEASUREMENT_TIME)));
                        item.setReceivedTime(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RECEIVED_TIME)));
                        item.setSentFrag(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SENT_FRAG)));
                        list.add(item);
                    }
                } finally {
                    // The cursor is closed even if reading a row throws. In that case the
                    // exception ends the job on the worker thread and no callback is posted.
                    cursor.close();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSelectComplete(CdlDatabaseManager.this, MeasurementResultItem.TAG, list);
                    }
                });
            }
        });
    }

    /** 測定結果の一括更新 (行IDで) → onBulkUpdateComplete. 空のリストでも通知する. */
    public void bulkUpdateMeasurementResultList(final ArrayList<BaseItem> list) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = openHelper.getWritableDatabase();
                // All updates share one transaction. If any item throws, for example one that is
                // not a MeasurementResultItem, endTransaction rolls back every row and no callback
                // is posted.
                db.beginTransaction();
                try {
                    for (BaseItem item : list) {
                        // Rows are matched by _id, so an item with rowId -1 (never saved) matches
                        // no row. Every column from toValues is overwritten, not only the sent
                        // flag.
                        db.update(TABLE_MEASUREMENT_RESULT, toValues((MeasurementResultItem) item),
                                COLUMN_ID + " = ?", new String[] {String.valueOf(item.getRowId())});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBulkUpdateComplete(CdlDatabaseManager.this, MeasurementResultItem.TAG);
                    }
                });
            }
        });
    }

    /** 測定結果の一括登録 → onBulkInsertComplete. 空のリストでも通知する. */
    public void bulkInsertMeasurementResult(final ArrayList<BaseItem> list) {
        // With CONFLICT_NONE, a row whose device name, mail address and measurement time already
        // exist breaks the UNIQUE key. The insert then throws and the whole batch rolls back
        // without a callback.
        bulkInsert(list, SQLiteDatabase.CONFLICT_NONE);
    }

    /**
     * 測定結果の一括登録 (同じデバイス・ユーザー・測定日時の行は置き換える) → onBulkInsertComplete.
     * 蓄積データの再送で行が重複しないようにする.
     */
    public void bulkReplaceMeasurementResult(final ArrayList<BaseItem> list) {
        // REPLACE deletes the clashing row and inserts a new one, so the row gets a fresh _id. Any
        // item still holding the old id then matches nothing in bulkUpdateMeasurementResultList.
        bulkInsert(list, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void bulkInsert(final ArrayList<BaseItem> list, final int conflictAlgorithm) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<Long> ids = new ArrayList<Long>();
                SQLiteDatabase db = openHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (BaseItem item : list) {
                        long id = db.insertWithOnConflict(TABLE_MEASUREMENT_RESULT, null,
                                toValues((MeasurementResultItem) item), conflictAlgorithm);
                        // Each item's rowId is set here on the worker thread, so callers should
                        // leave the list alone until onBulkInsertComplete. ids holds the new row
                        // IDs in list order.
                        item.setRowId(id);
                        ids.add(id);
                    }
                    // Only reached when every insert succeeded; otherwise endTransaction discards
                    // the batch, and items already given a rowId keep ids that were rolled back.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBulkInsertComplete(CdlDatabaseManager.this, MeasurementResultItem.TAG, ids);
                    }
                });
            }
        });
    }

    /** デバッグ情報の登録 → onInsertComplete */
    public void insertDeviceDebugInformation(final DeviceDebugInformationItem item) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(COLUMN_DEVICE_NAME, item.getDeviceName());
                values.put(COLUMN_DATE_TIME, item.getDateTime());
                values.put(COLUMN_TEMPERATURE, item.getTemperature());
                // insert returns -1 instead of throwing on failure, so the item keeps rowId -1 and
                // the callback receives -1.
                final long id = openHelper.getWritableDatabase().insert(TABLE_DEVICE_DEBUG_INFORMATION, null, values);
                item.setRowId(id);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onInsertComplete(CdlDatabaseManager.this, DeviceDebugInformationItem.TAG, id);
                    }
                });
            }
        });
    }

    /**
     * _id is never put, so inserts get a new id and updates leave the existing one unchanged.
     */
    private static ContentValues toValues(MeasurementResultItem item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_NAME, item.getDeviceName());
        values.put(COLUMN_USER_MAIL_ADDRESS, item.getUserMailAddress());
        values.put(COLUMN_BPM_CHARACTERISTIC, item.getBpmCharacteristicBytes());
        values.put(COLUMN_MEASUREMENT_TIME, item.getMeasurementTime());
        values.put(COLUMN_RECEIVED_TIME, item.getReceivedTime());
        values.put(COLUMN_SENT_FRAG, item.getSentFrag());
        return values;
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE key on device name, mail address and measurement time is what lets
            // CONFLICT_REPLACE swap a resent reading for the stored one instead of adding a second
            // row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MEASUREMENT_RESULT + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_DEVICE_NAME + " TEXT, "
                    + COLUMN_USER_MAIL_ADDRESS + " TEXT, "
                    + COLUMN_BPM_CHARACTERISTIC + " BLOB, "
                    + COLUMN_MEASUREMENT_TIME + " INTEGER, "
                    + COLUMN_RECEIVED_TIME + " INTEGER, "
                    + COLUMN_SENT_FRAG + " INTEGER, "
                    + "UNIQUE (" + COLUMN_DEVICE_NAME + ", " + COLUMN_USER_MAIL_ADDRESS + ", "
                    + COLUMN_MEASUREMENT_TIME + "))");
            // This table has no unique key, so every insert adds a row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEVICE_DEBUG_INFORMATION + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_DEVICE_NAME + " TEXT, "
                    + COLUMN_DATE_TIME + " INTEGER, "
                    + COLUMN_TEMPERATURE + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
