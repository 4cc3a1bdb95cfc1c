/*
 * Stores users, group members, goals, reminders, labels and six kinds of health readings in
 * SQLite, and creates every table in one pass the first time a file is opened. The six reading
 * tables share five columns and differ only in their value columns and key name. key() and
 * valueColumns() supply those differences, so insertReadings, readings and deleteRow serve all six
 * tables. Beans map both ways by column name: readingValues keeps only the columns a table has,
 * and text() gives null for the rest, so one bean type carries every kind of reading. Reading
 * values are stored as text.
 */
package jp.co.midetix.andconnect.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Local SQLite store. One file per name ("Allaccount.db", a user's first name, "Guest"; null is
 * in memory), every file with the same tables: users, group members, goals, reminders, reminder
 * labels, and one table per reading kind. Each method opens the database itself, so callers may
 * close() and keep using the object.
 */
public class DataBase extends SQLiteOpenHelper {

    /**
     * Stored in each file. Raising it makes SQLiteOpenHelper call onUpgrade on existing files;
     * onCreate runs only for new ones.
     */
    private static final int VERSION = 1;

    /**
     * Table names are concatenated into SQL and matched by the switches in key() and
     * valueColumns(), so a new reading table needs a case in both.
     */
    private static final String USERS = "users", GROUPS = "usergroup", GOALS = "goal",
            REMINDERS = "reminder", LABELS = "reminderlabel";
    // One table per reading kind
    private static final String ACTIVITY = "activity", WEIGHT = "weight", BP = "bloodpressure",
            GLUCOSE = "glucose", THERMOMETER = "thermometer", SPO2 = "spo2";

    // Every reading table has these columns, unique on (dateTimeStamp, deviceId)
    private static final String[] COMMON = {"date", "time", "dateTimeStamp", "deviceId", "isSynced"};
    /**
     * The order of these arrays sets only the column order in CREATE TABLE; reads and writes go by
     * column name.
     */
    private static final String[] ACTIVITY_COLS = {"steps", "stepsUnits", "distance", "distanceInMiles",
            "distanceUnit", "cal", "calorieUnits", "heartRate", "heartRateUnit", "sleep", "readingType",
            "readingTakenTime"};

    /**
     * The columns firstUser reads into a bean.
     */
    private static final String[] USER_COLS = {"userName", "userLastname", "userEmail", "userPassword",
            "userSex", "userDateBirth", "userHeight", "userHeightUnit", "userTimeZone", "glucoseUnit",
            "glucoseEnable", "bpEnable", "wsEnable", "spoEnable"};
    // Columns updateUserInfo may set
    private static final String[] USER_SETTINGS = {"glucoseUnit", "glucoseEnable", "bpEnable", "wsEnable",
            "spoEnable"};

    /**
     * name chooses the file, which SQLiteOpenHelper opens on first use. A null name gives an
     * in-memory database that is lost when closed.
     */
    public DataBase(Context ctx, String name) {
        super(ctx, name, null, VERSION);
    }

    /** The guest's file. */
    public DataBase(Context ctx) {
        this(ctx, "Guest");
    }

    /**
     * Runs once, when a file with no tables is opened, so every file gets the full set of tables,
     * including its own users table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // COLLATE NOCASE treats e-mails that differ only in letter case as the same key, so
        // lookups, updates and replaces ignore case.
        db.execSQL("CREATE TABLE " + USERS + " (userEmail TEXT PRIMARY KEY COLLATE NOCASE, userName TEXT,"
                + " userLastname TEXT, userPassword TEXT, userSex TEXT, userDateBirth TEXT, userHeight TEXT,"
                + " userHeightUnit TEXT, userTimeZone TEXT, glucoseUnit TEXT, glucoseEnable TEXT, bpEnable TEXT,"
                + " wsEnable TEXT, spoEnable TEXT)");
        // Keyed by group and e-mail together: one e-mail may belong to several groups but only
        // once per group, and here letter case counts.
        db.execSQL("CREATE TABLE " + GROUPS + " (groupName TEXT, firstName TEXT, lastName TEXT, email TEXT,"
                + " password TEXT, height INTEGER, heightUnit TEXT, gender TEXT, dob INTEGER, timeZone TEXT,"
                + " PRIMARY KEY (groupName, email))");
        db.execSQL("CREATE TABLE " + GOALS + " (userName TEXT PRIMARY KEY, goalSteps TEXT, goalCalories TEXT,"
                + " goalDistance TEXT, goalMint TEXT, goalHour TEXT, goalWeight TEXT,"
                + " goalHeightScaleUnit TEXT, goalWeightScaleUnit TEXT)");
        // AUTOINCREMENT ids are never reused, so ids returned by addReminderItem stay unique after
        // deletes.
        db.execSQL("CREATE TABLE " + REMINDERS + " (keyidreminder INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " userName TEXT, alarm_time TEXT, alarm_repeat_days TEXT, alarm_label TEXT, alarm_sound TEXT,"
                + " alarm_snooze TEXT, alarm_enabled TEXT, alarmRingtoneUri TEXT)");
        // The label text is the key, so each label is stored at most once.
        db.execSQL("CREATE TABLE " + LABELS + " (label TEXT PRIMARY KEY)");
        for (String table : new String[] {ACTIVITY, WEIGHT, BP, GLUCOSE, THERMOMETER, SPO2}) {
            // Example: for WEIGHT this creates keyidLifeTrack as the autoincrement key, the five
            // COMMON columns, then weight and weightUnit, all as TEXT, unique on (dateTimeStamp,
            // deviceId). SQLite treats NULLs in a UNIQUE pair as distinct, so readings without a
            // timestamp or device id are never matched as duplicates.
            db.execSQL("CREATE TABLE " + table + " (" + key(table) + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + String.join(" TEXT, ", COMMON) + " TEXT, " + String.join(" TEXT, ", valueColumns(table))
                    + " TEXT, UNIQUE (dateTimeStamp, deviceId))");
        }
    }

    /** The row key of a reading table; it fills the bean member of the same name. */
    private static String key(String table) {
        // Activity, weight and blood pressure share the key name keyidLifeTrack; any table not
        // listed falls to the default.
        switch (table) {
            case GLUCOSE: return "glucoseKeyId";
            case THERMOMETER: return "thermometerKeyId";
            case SPO2: return "spo2id";
            default: return "keyidLifeTrack";
        }
    }

    /** The columns of a reading table besides the key and COMMON. */
    private static String[] valueColumns(String table) {
        switch (table) {
            case ACTIVITY: return ACTIVITY_COLS;
            case WEIGHT: return new String[] {"weight", "weightUnit"};
            case BP: return new String[] {"systolic", "diastolic", "pulse"};
            case GLUCOSE: return new String[] {"glucoseValue", "glucoseUnit", "glucoseMealTime"};
            case THERMOMETER: return new String[] {"thermometerValue"};
            // SPO2, and any other table name, reaches this default.
            default: return new String[] {"spO2", "spO2PR", "spO2PI"};
        }
    }

    /**
     * With an empty body, a higher VERSION changes nothing in existing files, so their tables keep
     * the version 1 columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far
    }

    // ---- users ----

    /** Inserts the user, or replaces the row with the same e-mail. */
    public void registerEntry(RegistrationInfoBean bean) {
        // Every column is set, so a replace overwrites the whole stored row, including with any
        // nulls from the bean.
        ContentValues cv = new ContentValues();
        cv.put("userName", bean.getUserName());
        cv.put("userLastname", bean.getUserLastname());
        cv.put("userEmail", bean.getUserEmail());
        cv.put("userPassword", bean.getUserPassword());
        cv.put("userSex", bean.getUserSex());
        cv.put("userDateBirth", bean.getUserDateBirth());
        cv.put("userHeight", bean.getUserHeight());
        cv.put("userHeightUnit", bean.getUserHeightUnit());
        cv.put("userTimeZone", bean.getUserTimeZone());
        cv.put("glucoseUnit", bean.getGlucoseUnit());
        cv.put("glucoseEnable", bean.getGlucoseEnable());
        cv.put("bpEnable", bean.getBpEnable());
        cv.put("wsEnable", bean.getWsEnable());
        cv.put("spoEnable", bean.getSpoEnable());
        // For an e-mail already stored (in any case), REPLACE deletes the old row and inserts this
        // one. The new row gets a new rowid and so moves to the end of the order firstUser uses.
        getWritableDatabase().insertWithOnConflict(USERS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The user with that e-mail, or null. */
    public RegistrationInfoBean getUserDetailAccount(String email) {
        return firstUser("userEmail = ?", email);
    }

    /** The first user of this file, or a bean named "Guest". */
    public RegistrationInfoBean getGuestInfo() {
        // No where clause, so this is the lowest rowid: the oldest inserted user still stored.
        RegistrationInfoBean bean = firstUser(null);
        if (bean == null) {
            bean = new RegistrationInfoBean();
            bean.setUserName("Guest");
        }
        return bean;
    }

    /** The user with that e-mail, or an empty bean. */
    public RegistrationInfoBean getUserGlucoseInfo(String email) {
        // Unlike getUserDetailAccount, this never returns null.
        RegistrationInfoBean bean = firstUser("userEmail = ?", email);
        return bean != null ? bean : new RegistrationInfoBean();
    }

    /** Sets one setting column of the user's row; a missing row is created with only that value. */
    public void updateUserInfo(String email, String field, String value) {
        // field becomes a column name in the SQL, so only the five setting columns are accepted;
        // anything else throws before the database is opened.
        if (!Arrays.asList(USER_SETTINGS).contains(field)) {
            throw new IllegalArgumentException("not a user setting: " + field);
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(field, value);
        // update returns the number of rows changed. Zero means no user has that e-mail (case
        // ignored), so a row is inserted holding only the e-mail and this setting, with every
        // other user column null.
        if (db.update(USERS, cv, "userEmail = ?", new String[] {email}) == 0) {
            cv.put("userEmail", email);
            db.insert(USERS, null, cv);
        }
    }

    private RegistrationInfoBean firstUser(String where, String... args) {
        // Ordered by rowid and limited to one row; the try closes the cursor on every path.
        try (Cursor c = getReadableDatabase().query(USERS, USER_COLS, where, args, null, null, "rowid", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            RegistrationInfoBean bean = new RegistrationInfoBean();
            bean.setUserName(text(c, "userName"));
            bean.setUserLastname(text(c, "userLastname"));
            bean.setUserEmail(text(c, "userEmail"));
            bean.setUserPassword(text(c, "userPassword"));
            bean.setUserSex(text(c, "userSex"));
            bean.setUserDateBirth(text(c, "userDateBirth"));
            bean.setUserHeight(text(c, "userHeight"));
            bean.setUserHeightUnit(text(c, "userHeightUnit"));
            bean.setUserTimeZone(text(c, "userTimeZone"));
            bean.setGlucoseUnit(text(c, "glucoseUnit"));
            bean.setGlucoseEnable(text(c, "glucoseEnable"));
            bean.setBpEnable(text(c, "bpEnable"));
            bean.setWsEnable(text(c, "wsEnable"));
            bean.setSpoEnable(text(c, "spoEnable"));
            return bean;
        }
    }

    // ---- group ----

    /** Adds a member to the group, or replaces the member with the same e-mail. */
    public void GroupEntry(String group, String firstName, String lastName, String email, String password,
            int height, String heightUnit, String gender, long dobMillis, String timeZoneId) {
        ContentValues cv = new ContentValues();
        cv.put("groupName", group);
        cv.put("firstName", firstName);
        cv.put("lastName", lastName);
        cv.put("email", email);
        cv.put("password", password);
        cv.put("height", height);
        cv.put("heightUnit", heightUnit);
        cv.put("gender", gender);
        cv.put("dob", dobMillis);
        cv.put("timeZone", timeZoneId);
        // A second entry with the same group and e-mail replaces the member, who then comes last
        // in getUserbyGroup's rowid order.
        getWritableDatabase().insertWithOnConflict(GROUPS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The group's members in the order they were entered. */
    public ArrayList<GroupInfoBean> getUserbyGroup(String group) {
        ArrayList<GroupInfoBean> list = new ArrayList<GroupInfoBean>();
        // Only three columns are read; firstName fills the bean's username.
        try (Cursor c = getReadableDatabase().query(GROUPS, new String[] {"firstName", "email", "password"},
                "groupName = ?", new String[] {group}, null, null, "rowid")) {
            while (c.moveToNext()) {
                GroupInfoBean bean = new GroupInfoBean();
                bean.setUsername(c.getString(0));
                bean.setEmail(c.getString(1));
                bean.setPassword(c.getString(2));
                list.add(bean);
            }
        }
        return list;
    }

    // ---- goals, reminders, labels ----

    /** The user's goals, or null when none are stored. */
    public Goal_value_infobean getgoalvaluedetails(String userName) {
        try (Cursor c = getReadableDatabase().query(GOALS, null, "userName = ?", new String[] {userName},
                null, null, null)) {
            // An empty cursor means no goal row exists for that user name.
            if (!c.moveToFirst()) {
                return null;
            }
            Goal_value_infobean bean = new Goal_value_infobean();
            bean.setGoalSteps(text(c, "goalSteps"));
            bean.setGoalCalories(text(c, "goalCalories"));
            bean.setGoalDistance(text(c, "goalDistance"));
            bean.setGoalMint(text(c, "goalMint"));
            bean.setGoalHour(text(c, "goalHour"));
            bean.setGoalWeight(text(c, "goalWeight"));
            bean.setGoalHeightScaleUnit(text(c, "goalHeightScaleUnit"));
            bean.setGoalWeightScaleUnit(text(c, "goalWeightScaleUnit"));
            return bean;
        }
    }

    public ArrayList<Goal_value_infobean> getReminderItems(String userName) {
        ArrayList<Goal_value_infobean> list = new ArrayList<Goal_value_infobean>();
        // Ordered by id, which is the order in which reminders were created.
        try (Cursor c = getReadableDatabase().query(REMINDERS, null, "userName = ?", new String[] {userName},
                null, null, "keyidreminder")) {
            while (c.moveToNext()) {
                Goal_value_infobean bean = new Goal_value_infobean();
                // This id is the value updateReminderItem and deleteReminderItem take.
                bean.setKeyidreminder(c.getInt(c.getColumnIndexOrThrow("keyidreminder")));
                bean.setAlarm_time(text(c, "alarm_time"));
                bean.setAlarm_repeat_days(text(c, "alarm_repeat_days"));
                bean.setAlarm_label(text(c, "alarm_label"));
                bean.setAlarm_sound(text(c, "alarm_sound"));
                bean.setAlarm_snooze(text(c, "alarm_snooze"));
                bean.setAlarm_enabled(text(c, "alarm_enabled"));
                bean.setAlarmRingtoneUri(text(c, "alarmRingtoneUri"));
                list.add(bean);
            }
        }
        return list;
    }

    /** Stores the reminder for the user and returns its new id. */
    public long addReminderItem(Goal_value_infobean bean, String userName) {
        ContentValues cv = alarmValues(bean);
        cv.put("userName", userName);
        // insert returns the new keyidreminder, or -1 when the insert fails.
        return getWritableDatabase().insert(REMINDERS, null, cv);
    }

    public void updateReminderItem(long id, Goal_value_infobean bean) {
        // Only the seven alarm columns change, and the owning userName stays. An id with no row
        // changes nothing.
        getWritableDatabase().update(REMINDERS, alarmValues(bean), "keyidreminder = ?",
                new String[] {String.valueOf(id)});
    }

    public void deleteReminderItem(long id) {
        getWritableDatabase().delete(REMINDERS, "keyidreminder = ?", new String[] {String.valueOf(id)});
    }

    /**
     * userName is left out so the same values serve both insert and update.
     */
    private static ContentValues alarmValues(Goal_value_infobean bean) {
        ContentValues cv = new ContentValues();
        cv.put("alarm_time", bean.getAlarm_time());
        cv.put("alarm_repeat_days", bean.getAlarm_repeat_days());
        cv.put("alarm_label", bean.getAlarm_label());
        cv.put("alarm_sound", bean.getAlarm_sound());
        cv.put("alarm_snooze", bean.getAlarm_snooze());
        cv.put("alarm_enabled", bean.getAlarm_enabled());
        cv.put("alarmRingtoneUri", bean.getAlarmRingtoneUri());
        return cv;
    }

    /** The labels the user added, oldest first. */
    public ArrayList<String> getReminderLabels() {
        ArrayList<String> list = new ArrayList<String>();
        // rowid order is the order in which labels were added.
        try (Cursor c = getReadableDatabase().query(LABELS, new String[] {"label"}, null, null, null, null,
                "rowid")) {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        }
        return list;
    }

    public void addReminderLabel(String label) {
        ContentValues cv = new ContentValues();
        cv.put("label", label);
        // CONFLICT_IGNORE drops a label that is already stored, so the label keeps its first
        // position. The match is case-sensitive.
        getWritableDatabase().insertWithOnConflict(LABELS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteReminderLabel(String label) {
        // Exact, case-sensitive match; an unknown label deletes nothing.
        getWritableDatabase().delete(LABELS, "label = ?", new String[] {label});
    }

    // ---- activity ----

    /** Inserts the readings; one already stored is left as it is. */
    public void lifetrackentry(ArrayList<Lifetrack_infobean> list) {
        // Rows already stored are never changed by this call.
        insertReadings(ACTIVITY, list, false);
    }

    /** Inserts the readings; one already stored gets the bean's isSynced. */
    public void lifetrackentryUnsynced(ArrayList<Lifetrack_infobean> list) {
        // Lets a reading that is sent again carry a new sync state into the stored row.
        insertReadings(ACTIVITY, list, true);
    }

    /** The activity readings whose isSynced is flag ("yes"/"no"). */
    public ArrayList<Lifetrack_infobean> getUnSyncAcivityDetails(String flag) {
        // An exact text match, so flag must be spelled exactly as it is stored.
        return readings(ACTIVITY, "isSynced = ?", flag);
    }

    public ArrayList<Lifetrack_infobean> getLifeDetails() {
        return readings(ACTIVITY, null);
    }

    /**
     * Runs the same query as getLifeDetails.
     */
    public ArrayList<Lifetrack_infobean> getAllActivityDetails() {
        return readings(ACTIVITY, null);
    }

    /** The activity readings of one "yyyy-MM-dd" date. */
    public ArrayList<Lifetrack_infobean> getAcivityDetails(String date) {
        // The readings of that date, in insertion order; the text must match the stored date
        // exactly.
        return readings(ACTIVITY, "date = ?", date);
    }

    /** The activity readings with minMs <= dateTimeStamp <= maxMs (epoch ms as text). */
    public ArrayList<Lifetrack_infobean> getAcivityforDay(String minMs, String maxMs) {
        // dateTimeStamp is text, so both sides are cast to integers: as text "999" sorts after
        // "1000", but as numbers it does not. Bounds are inclusive, and text that is not a number
        // casts to 0.
        return readings(ACTIVITY, "CAST(dateTimeStamp AS INTEGER) BETWEEN CAST(? AS INTEGER)"
                + " AND CAST(? AS INTEGER)", minMs, maxMs);
    }

    /**
     * date must match the stored text exactly; if nothing matches, nothing is deleted.
     */
    public void deleteLifeTracForDate(String date) {
        getWritableDatabase().delete(ACTIVITY, "date = ?", new String[] {date});
    }

    /** The screens show the same activity table, so this clears the same rows. */
    public void deleteLifeTracForDateDisplay(String date) {
        deleteLifeTracForDate(date);
    }

    // ---- weight ----

    public void weighttrackentry(ArrayList<Lifetrack_infobean> list) {
        // Same rules as lifetrackentry, on the weight table.
        insertReadings(WEIGHT, list, false);
    }

    public void weightTrackEntryUnsynced(ArrayList<Lifetrack_infobean> list) {
        insertReadings(WEIGHT, list, true);
    }

    /**
     * Takes the weight table's own keyidLifeTrack; ids are counted separately in each table.
     */
    public void deleteweightscaleRow(int keyidLifeTrack) {
        deleteRow(WEIGHT, keyidLifeTrack);
    }

    public ArrayList<Lifetrack_infobean> getWeightDetails() {
        return readings(WEIGHT, null);
    }

    // ---- blood pressure ----

    public void bpEntry(ArrayList<Lifetrack_infobean> list) {
        insertReadings(BP, list, false);
    }

    public void bpEntry_unsync(ArrayList<Lifetrack_infobean> list) {
        insertReadings(BP, list, true);
    }

    public ArrayList<Lifetrack_infobean> getBpDetails() {
        return readings(BP, null);
    }

    // ---- glucose, thermometer, SpO2 ----

    public void entryGlucoseInfo(ArrayList<Lifetrack_infobean> list) {
        // Duplicates are skipped; glucose, thermometer and SpO2 have no variant that updates
        // isSynced.
        insertReadings(GLUCOSE, list, false);
    }

    public void deleteGlucoseInfoRow(int glucoseKeyId) {
        deleteRow(GLUCOSE, glucoseKeyId);
    }

    public ArrayList<Lifetrack_infobean> getGlucoseDetails() {
        return readings(GLUCOSE, null);
    }

    public void deleteThermometerInfoRow(int thermometerKeyId) {
        deleteRow(THERMOMETER, thermometerKeyId);
    }

    public ArrayList<Lifetrack_infobean> getThermometerDetails() {
        return readings(THERMOMETER, null);
    }

    public void spo2Entry(ArrayList<Lifetrack_infobean> list) {
        insertReadings(SPO2, list, false);
    }

    public void deletePulseOximeterRow(int spo2id) {
        deleteRow(SPO2, spo2id);
    }

    public ArrayList<Lifetrack_infobean> getSpO2Details() {
        return readings(SPO2, null);
    }

    // ---- readings, shared ----

    /**
     * Inserts each bean into table. A reading already stored (same dateTimeStamp and deviceId) is
     * skipped, or with setFlag gets the bean's isSynced.
     */
    private void insertReadings(String table, ArrayList<Lifetrack_infobean> list, boolean setFlag) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole list: if any step throws, endTransaction without
        // setTransactionSuccessful rolls back every insert of this call. A null list also throws
        // inside it.
        db.beginTransaction();
        try {
            for (Lifetrack_infobean bean : list) {
                ContentValues cv = readingValues(table, bean);
                // Returns -1 when the (dateTimeStamp, deviceId) pair is already stored and the row
                // is skipped.
                long id = db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                // Example: a stored row (T, D, isSynced "no") and a bean (T, D, "yes"). Through
                // lifetrackentry the row stays "no"; through lifetrackentryUnsynced it becomes
                // "yes". Its other columns never change either way.
                if (id == -1 && setFlag) {
                    ContentValues flag = new ContentValues();
                    flag.put("isSynced", bean.getIsSynced());
                    // Matches on the same pair as the UNIQUE constraint, so only the colliding row
                    // gets the flag.
                    db.update(table, flag, "dateTimeStamp = ? AND deviceId = ?",
                            new String[] {bean.getDateTimeStamp(), bean.getDeviceId()});
                }
            }
            // Without this mark, endTransaction rolls back everything.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The bean's values for the columns that table has (the key excepted). */
    private static ContentValues readingValues(String table, Lifetrack_infobean b) {
        // Every bean value is gathered first, then only the columns this table has are copied,
        // because a column the table lacks would make the insert fail.
        ContentValues all = new ContentValues();
        all.put("date", b.getDate());
        all.put("time", b.getTime());
        all.put("dateTimeStamp", b.getDateTimeStamp());
        all.put("deviceId", b.getDeviceId());
        all.put("isSynced", b.getIsSynced());
        all.put("steps", b.getSteps());
        all.put("stepsUnits", b.getStepsUnits());
        all.put("distance", b.getDistance());
        all.put("distanceInMiles", b.getDistanceInMiles());
        all.put("distanceUnit", b.getDistanceUnit());
        all.put("cal", b.getCal());
        all.put("calorieUnits", b.getCalorieUnits());
        all.put("heartRate", b.getHeartRate());
        all.put("heartRateUnit", b.getHeartRateUnit());
        all.put("sleep", b.getSleep());
        all.put("readingType", b.getReadingType());
        all.put("readingTakenTime", b.getReadingTakenTime());
        all.put("weight", b.getWeight());
        all.put("weightUnit", b.getWeightUnit());
        all.put("systolic", b.getSystolic());
        all.put("diastolic", b.getDiastolic());
        all.put("pulse", b.getPulse());
        all.put("spO2", b.getSpO2());
        all.put("spO2PR", b.getSpO2PR());
        all.put("spO2PI", b.getSpO2PI());
        all.put("thermometerValue", b.getThermometerValue());
        all.put("glucoseValue", b.getGlucoseValue());
        all.put("glucoseUnit", b.getGlucoseUnit());
        all.put("glucoseMealTime", b.getGlucoseMealTime());
        ContentValues cv = new ContentValues();
        // COMMON comes first, then the table's own columns; for THERMOMETER that is six columns:
        // the five common ones plus thermometerValue.
        for (String[] cols : new String[][] {COMMON, valueColumns(table)}) {
            for (String col : cols) {
                // getAsString gives null for a null value, so a missing bean value is stored as
                // NULL.
                cv.put(col, all.getAsString(col));
            }
        }
        return cv;
    }

    /** The rows of table matching where, oldest first, as beans with their key set. */
    private ArrayList<Lifetrack_infobean> readings(String table, String where, String... args) {
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        String key = key(table);
        // Reads all columns, ordered by the autoincrement key, which is insertion order, not
        // reading time.
        try (Cursor c = getReadableDatabase().query(table, null, where, args, null, null, key)) {
            while (c.moveToNext()) {
                Lifetrack_infobean b = new Lifetrack_infobean();
                // The key column always exists in a reading table, so the throwing lookup cannot
                // fail here.
                int id = c.getInt(c.getColumnIndexOrThrow(key));
                // Sets whichever bean key member has the same name as this table's key column.
                switch (key) {
                    case "glucoseKeyId": b.setGlucoseKeyId(id); break;
                    case "thermometerKeyId": b.setThermometerKeyId(id); break;
                    case "spo2id": b.setSpo2id(id); break;
                    default: b.setKeyidLifeTrack(id); break;
                }
                b.setDate(text(c, "date"));
                b.setTime(text(c, "time"));
                b.setDateTimeStamp(text(c, "dateTimeStamp"));
                b.setDeviceId(text(c, "deviceId"));
                b.setIsSynced(text(c, "isSynced"));
                // Columns this table lacks come back as null through text(), so a weight bean, for
                // example, has null steps.
                b.setSteps(text(c, "steps"));
                b.setStepsUnits(text(c, "stepsUnits"));
                b.setDistance(text(c, "distance"));
                b.setDistanceInMiles(text(c, "distanceInMiles"));
                b.setDistanceUnit(text(c, "distanceUnit"));
                b.setCal(text(c, "cal"));
                b.setCalorieUnits(text(c, "calorieUnits"));
                b.setHeartRate(text(c, "heartRate"));
                b.setHeartRateUnit(text(c, "heartRateUnit"));
                b.setSleep(text(c, "sleep"));
                b.setReadingType(text(c, "readingType"));
                b.setReadingTakenTime(text(c, "readingTakenTime"));
                b.setWeight(text(c, "weight"));
                b.setWeightUnit(text(c, "weightUnit"));
                b.setSystolic(text(c, "systolic"));
                b.setDiastolic(text(c, "diastolic"));
                b.setPulse(text(c, "pulse"));
                b.setSpO2(text(c, "spO2"));
                b.setSpO2PR(text(c, "spO2PR"));
                b.setSpO2PI(text(c, "spO2PI"));
                b.setThermometerValue(text(c, "thermometerValue"));
                b.setGlucoseValue(text(c, "glucoseValue"));
                b.setGlucoseUnit(text(c, "glucoseUnit"));
                b.setGlucoseMealTime(text(c, "glucoseMealTime"));
                // Only activity beans get "0" for missing values.
                if (ACTIVITY.equals(table)) {
                    // the activity screens parse these without a null test
                    zeroWhenAbsent(b);
                }
                list.add(b);
            }
        }
        return list;
    }

    /**
     * Replaces null with "0" in five activity values, whether the value was stored as NULL or the
     * column is absent. Units and other fields stay null.
     */
    private static void zeroWhenAbsent(Lifetrack_infobean b) {
        if (b.getSteps() == null) b.setSteps("0");
        if (b.getDistance() == null) b.setDistance("0");
        if (b.getCal() == null) b.setCal("0");
        if (b.getHeartRate() == null) b.setHeartRate("0");
        if (b.getSleep() == null) b.setSleep("0");
    }

    private void deleteRow(String table, int id) {
        // Deletes by the table's own key column; an id with no row deletes nothing.
        getWritableDatabase().delete(table, key(table) + " = ?", new String[] {String.valueOf(id)});
    }

    /** The column's text, or null when the row has no such column or value. */
    private static String text(Cursor c, String column) {
        // getColumnIndex gives -1 for a column the cursor lacks, which lets one mapping serve all
        // six reading tables; a stored NULL also comes back as null.
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }
}
