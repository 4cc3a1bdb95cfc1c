/*
 * Checks the local DataBase helper through its public calls: user rows keyed by email, one
 * database file per name, group members, reminders and labels, and the activity, weight,
 * blood-pressure, glucose, SpO2 and thermometer tables. A recurring rule is the pair an uploader
 * uses after the server accepts a reading. It first calls the unsynced entry method with the bean
 * flagged "yes", then the plain entry method, and together they update the stored row instead of
 * adding a second. Every helper opened through open or keep is closed after each test.
 */
package jp.co.midetix.andconnect.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the local store: keys, duplicates, the sync-flag pair, files per user. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Each helper a test opens is added here so closeAll can close it, including helpers opened
     * only for a single call.
     */
    private final ArrayList<DataBase> opened = new ArrayList<DataBase>();

    /** Helpers opened here are closed after each test. */
    private DataBase keep(DataBase db) {
        opened.add(db);
        return db;
    }

    private DataBase open(String name) {
        // The name picks the database file; the tests pass a user name, "Allaccount.db", "Guest"
        // or null.
        return keep(new DataBase(ctx, name));
    }

    @After
    public void closeAll() {
        for (DataBase db : opened) {
            db.close();
        }
    }

    private static RegistrationInfoBean user(String name, String email, String heightUnit) {
        RegistrationInfoBean bean = new RegistrationInfoBean();
        bean.setUserName(name);
        bean.setUserEmail(email);
        bean.setUserHeightUnit(heightUnit);
        return bean;
    }

    private static Lifetrack_infobean reading(String date, String stamp, String device, String synced) {
        Lifetrack_infobean bean = new Lifetrack_infobean();
        bean.setDate(date);
        bean.setTime("08:20");
        bean.setDateTimeStamp(stamp);
        bean.setDeviceId(device);
        bean.setIsSynced(synced);
        return bean;
    }

    private static ArrayList<Lifetrack_infobean> list(Lifetrack_infobean... beans) {
        return new ArrayList<Lifetrack_infobean>(Arrays.asList(beans));
    }

    @Test
    public void usersAreKeyedByEmailIgnoringCase() {
        DataBase db = open("Allaccount.db");
        // On an empty store, getUserDetailAccount gives null and getGuestInfo gives a bean named
        // Guest. getUserGlucoseInfo gives a bean whose email is null, not null itself.
        assertNull(db.getUserDetailAccount("taro@example.com"));
        assertEquals("Guest", db.getGuestInfo().getUserName());
        assertNull(db.getUserGlucoseInfo("taro@example.com").getUserEmail());

        db.registerEntry(user("Taro", "taro@example.com", "cm"));
        db.registerEntry(user("Hanako", "hanako@example.com", "in"));
        db.registerEntry(user("Taro2", "TARO@example.com", "in"));
        assertEquals("Taro2", db.getUserDetailAccount("Taro@Example.com").getUserName());
        assertEquals("in", db.getUserDetailAccount("taro@example.com").getUserHeightUnit());
        assertEquals("Hanako", db.getGuestInfo().getUserName());
        assertEquals("Hanako", db.getUserGlucoseInfo("hanako@example.com").getUserName());
    }

    @Test
    public void updateUserInfoSetsOneSettingAndCreatesAMissingRow() {
        DataBase db = open("Taro");
        db.registerEntry(user("Taro", "taro@example.com", "cm"));
        // Each call writes one named column and leaves the rest of the row, such as the height
        // unit, as it was.
        db.updateUserInfo("taro@example.com", "glucoseUnit", "mmol/L");
        db.updateUserInfo("taro@example.com", "bpEnable", "yes");
        RegistrationInfoBean taro = db.getUserGlucoseInfo("taro@example.com");
        assertEquals("mmol/L", taro.getGlucoseUnit());
        assertEquals("yes", taro.getBpEnable());
        assertEquals("cm", taro.getUserHeightUnit());

        // For an email with no row, a new row is created that holds only this setting, so its name
        // stays null.
        db.updateUserInfo("new@example.com", "spoEnable", "no");
        RegistrationInfoBean added = db.getUserDetailAccount("new@example.com");
        assertEquals("no", added.getSpoEnable());
        assertNull(added.getUserName());
        // A column name outside the accepted settings is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> db.updateUserInfo("taro@example.com", "userPassword", "x"));
    }

    @Test
    public void eachNameIsItsOwnFileAndTheGuestFileIsGuest() {
        open("Taro").registerEntry(user("Taro", "taro@example.com", "cm"));
        // Rows written under one name are not seen under another, since each name opens its own
        // file.
        assertNull(open("Hanako").getUserDetailAccount("taro@example.com"));
        assertEquals("Taro", open("Taro").getUserDetailAccount("taro@example.com").getUserName());

        // The helper built without a name writes to the file named Guest.
        keep(new DataBase(ctx)).registerEntry(user("Visitor", "v@example.com", "in"));
        assertEquals("Visitor", open("Guest").getGuestInfo().getUserName());

        // every file has every table, and a closed helper opens again
        DataBase all = open("Allaccount.db");
        all.entryGlucoseInfo(list(reading("2017-05-04", "1493885000000", null, null)));
        // Reading after close still works, because the helper opens its database again on the next
        // call.
        all.close();
        assertEquals(1, all.getGlucoseDetails().size());
        // A null name also gives a usable file with the reminder-label table, empty here.
        assertEquals(0, open(null).getReminderLabels().size());
    }

    @Test
    public void groupMembersAreKeyedByGroupAndEmailInEntryOrder() {
        DataBase db = open("Allaccount.db");
        db.GroupEntry("G1", "Taro", "Yamada", "taro@example.com", "pw1", 170, "cm", "Male", 0L, "Asia/Tokyo");
        db.GroupEntry("G1", "Hanako", "Yamada", "hanako@example.com", "pw2", 62, "in", "Female", 1L, "UTC");
        db.GroupEntry("G2", "Jiro", "Sato", "jiro@example.com", "pw3", 180, "cm", "Male", 2L, "UTC");
        // A repeat of the same group and email replaces the stored member. Hanako keeps second
        // place in entry order, but her password becomes pw4.
        db.GroupEntry("G1", "Hanako", "Yamada", "hanako@example.com", "pw4", 62, "in", "Female", 1L, "UTC");

        ArrayList<GroupInfoBean> g1 = db.getUserbyGroup("G1");
        assertEquals(2, g1.size());
        assertEquals("Taro", g1.get(0).getUsername());
        assertEquals("hanako@example.com", g1.get(1).getEmail());
        assertEquals("pw4", g1.get(1).getPassword());
        // An unknown group gives an empty list, not null.
        assertEquals(0, db.getUserbyGroup("none").size());
    }

    @Test
    public void remindersRoundTripTheirIdAndLabelsIgnoreDuplicates() {
        DataBase db = open("Taro");
        // With no goal row for the user, this read gives null.
        assertNull(db.getgoalvaluedetails("Taro"));

        Goal_value_infobean alarm = new Goal_value_infobean();
        alarm.setAlarm_time("07:05PM");
        alarm.setAlarm_repeat_days("Never");
        alarm.setAlarm_enabled("on");
        alarm.setAlarm_snooze("off");
        long first = db.addReminderItem(alarm, "Taro");
        // Adding the same bean twice gives two rows with distinct ids. The row added for Hanako is
        // kept apart and is not returned for Taro.
        long second = db.addReminderItem(alarm, "Taro");
        db.addReminderItem(alarm, "Hanako");
        alarm.setAlarm_time("06:00AM");
        alarm.setAlarm_label("Walk");
        // Updates by id: the second row takes the new time and label, and keeps snooze off from
        // the same bean.
        db.updateReminderItem(second, alarm);
        db.deleteReminderItem(first);

        ArrayList<Goal_value_infobean> items = db.getReminderItems("Taro");
        assertEquals(1, items.size());
        assertEquals(second, items.get(0).getKeyidreminder());
        assertEquals("06:00AM", items.get(0).getAlarm_time());
        assertEquals("Walk", items.get(0).getAlarm_label());
        assertEquals("off", items.get(0).getAlarm_snooze());

        db.addReminderLabel("Walk");
        db.addReminderLabel("Pills");
        // The repeated Walk is ignored, so labels come back once each, in the order first added.
        db.addReminderLabel("Walk");
        assertEquals(Arrays.asList("Walk", "Pills"), db.getReminderLabels());
        db.deleteReminderLabel("Walk");
        assertEquals(Arrays.asList("Pills"), db.getReminderLabels());
    }

    @Test
    public void theSyncPairMarksStoredActivityAsSyncedWithoutDuplicates() {
        DataBase db = open("Taro");
        Lifetrack_infobean walk = reading("2017-05-04", "1493885000000", "AM-1", "no");
        walk.setSteps("1200");
        // Two unsynced readings from the same device on different days.
        db.lifetrackentryUnsynced(list(walk, reading("2017-05-05", "1493971400000", "AM-1", "no")));

        ArrayList<Lifetrack_infobean> unsynced = db.getUnSyncAcivityDetails("no");
        assertEquals(2, unsynced.size());
        Lifetrack_infobean stored = unsynced.get(0);
        assertEquals("1200", stored.getSteps());
        // Fields the bean left unset are stored as "0", so distance and sleep read back as that
        // string.
        assertEquals("0", stored.getDistance());
        assertEquals("0", stored.getSleep());
        assertTrue(stored.getKeyidLifeTrack() > 0);

        // what an uploader does after a 202: the pair with the bean flagged "yes"
        stored.setIsSynced("yes");
        // The pair, with the flag now "yes", updates the stored reading: afterwards one row is
        // "no" and the total stays at two.
        db.lifetrackentryUnsynced(list(stored));
        db.lifetrackentry(list(stored));
        assertEquals(1, db.getUnSyncAcivityDetails("no").size());
        assertEquals("1493885000000", db.getUnSyncAcivityDetails("yes").get(0).getDateTimeStamp());

        // lifetrackentry leaves a stored reading alone
        db.lifetrackentry(list(reading("2017-05-05", "1493971400000", "AM-1", "yes")));
        assertEquals(2, db.getLifeDetails().size());
        assertEquals(1, db.getUnSyncAcivityDetails("no").size());
    }

    @Test
    public void activityIsReadByDateAndRangeAndDeletedByDate() {
        DataBase db = open("Taro");
        // The last two rows share date and stamp but differ in device, one being null, and both
        // are kept, giving four.
        db.lifetrackentry(list(reading("2017-05-04", "999", "AM-1", "yes"),
                reading("2017-05-04", "1000", "AM-1", "yes"),
                reading("2017-05-05", "2000", "AM-1", "yes"),
                reading("2017-05-05", "2000", null, "yes")));
        assertEquals(4, db.getAllActivityDetails().size());
        assertEquals(2, db.getAcivityDetails("2017-05-04").size());
        // The stamp range includes both bounds. The row at 1000 and both rows at 2000 are
        // returned; the row at 999 is not.
        assertEquals(3, db.getAcivityforDay("1000", "2000").size());

        // Each of the two deletes clears every row of its date, leaving none.
        db.deleteLifeTracForDate("2017-05-04");
        db.deleteLifeTracForDateDisplay("2017-05-05");
        assertEquals(0, db.getLifeDetails().size());
    }

    @Test
    public void otherReadingKindsKeepTheirKeysAndDeleteByThem() {
        DataBase db = open("Taro");
        Lifetrack_infobean weight = reading("2017-05-04", "1000", "WS-1", "no");
        // The weight is stored as the text given, comma included.
        weight.setWeight("60,5");
        db.weightTrackEntryUnsynced(list(weight));
        weight.setIsSynced("yes");
        db.weightTrackEntryUnsynced(list(weight));
        // The first weight already went through the pair, so only the 2000 reading is added. That
        // gives two rows, with the first flagged yes.
        db.weighttrackentry(list(weight, reading("2017-05-05", "2000", "WS-1", "yes")));
        ArrayList<Lifetrack_infobean> weights = db.getWeightDetails();
        assertEquals(2, weights.size());
        assertEquals("60,5", weights.get(0).getWeight());
        assertEquals("yes", weights.get(0).getIsSynced());
        // Deleting by row key leaves the 2000 reading first.
        db.deleteweightscaleRow(weights.get(0).getKeyidLifeTrack());
        assertEquals("2000", db.getWeightDetails().get(0).getDateTimeStamp());

        Lifetrack_infobean bp = reading("2017-05-04", "1000", "BP-1", "no");
        bp.setSystolic("120");
        db.bpEntry_unsync(list(bp));
        bp.setIsSynced("yes");
        db.bpEntry_unsync(list(bp));
        // The same pair for blood pressure ends with one row, flagged yes and keeping its systolic
        // value.
        db.bpEntry(list(bp));
        assertEquals(1, db.getBpDetails().size());
        assertEquals("yes", db.getBpDetails().get(0).getIsSynced());
        assertEquals("120", db.getBpDetails().get(0).getSystolic());

        Lifetrack_infobean glucose = reading("2017-05-04", "1000", null, null);
        glucose.setGlucoseValue("5.4");
        db.entryGlucoseInfo(list(glucose));
        Lifetrack_infobean storedGlucose = db.getGlucoseDetails().get(0);
        assertEquals("5.4", storedGlucose.getGlucoseValue());
        // Unlike the activity table, an unset steps field reads back as null for glucose.
        assertNull(storedGlucose.getSteps());
        db.deleteGlucoseInfoRow(storedGlucose.getGlucoseKeyId());
        assertEquals(0, db.getGlucoseDetails().size());

        Lifetrack_infobean spo2 = reading("2017-05-04", "1000", "manual", null);
        spo2.setSpO2("98");
        // The same reading given twice in one call is stored once.
        db.spo2Entry(list(spo2, spo2));
        assertEquals(1, db.getSpO2Details().size());
        db.deletePulseOximeterRow(db.getSpO2Details().get(0).getSpo2id());
        assertEquals(0, db.getSpO2Details().size());

        // thermometer rows have no inserter here; one is written directly
        db.getWritableDatabase().execSQL("INSERT INTO thermometer (date, thermometerValue) VALUES (?, ?)",
                new Object[] {"2017-05-04", "36.5"});
        Lifetrack_infobean temp = db.getThermometerDetails().get(0);
        assertEquals("36.5", temp.getThermometerValue());
        db.deleteThermometerInfoRow(temp.getThermometerKeyId());
        assertEquals(0, db.getThermometerDetails().size());
    }
}
