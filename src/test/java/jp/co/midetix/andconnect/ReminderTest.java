/*
 * Robolectric tests of reminders: the list screen Set_Reminder_Activity, the editor
 * Set_Alarm_Reminder_Activity with its repeat, label and sound sub-screens, ReminderManager's
 * per-user items, and AlarmService's scheduling. UI actions ask for AlarmService starts.
 * runAlarmService drains those start intents and runs each service, and the tests then compare
 * DataBase rows with ShadowAlarmManager's scheduled alarms. Sub-screens are started by hand, and
 * their results are handed back to the editor with back. AlarmService.nextTime is also checked
 * directly against fixed clock times.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.brarivan.SlideMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Goal_value_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/** The reminder list, its editor and the alarms AlarmService sets. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /** Logs in and opens the reminder list from the slide menu. */
    static Activity openReminders(String name) throws Exception {
        // The e-mail is the lower-cased name, the same address that logIn receives on the next
        // line.
        Ui.createAccount(name, name.toLowerCase() + "@example.com", "Secret12");
        Activity dashboard = Ui.logIn(name.toLowerCase() + "@example.com", "Secret12");
        ((SlideMenu) dashboard.findViewById(R.id.slideMenu)).performClick();
        // The menu click only records an intent. It is checked for the list screen and then
        // started with AppStart.start.
        dashboard.findViewById(R.id.ll_menu_reminder).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Set_Reminder_Activity.class.getName(), next.getComponent().getClassName());
        return AppStart.start(next);
    }

    /** Runs the AlarmService starts the app asked for, as the system would. */
    static void runAlarmService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once every queued
        // start is handled. Starts of other services are skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AlarmService.class.getName().equals(intent.getComponent().getClassName())) {
                // create then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and
                // start id 1, as for a first delivery.
                Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
            }
        }
        // Idling afterwards lets work the service posted to the main thread, such as list
        // refreshes, run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static View row(Activity activity, int list, int position) {
        ListView view = (ListView) activity.findViewById(list);
        // Idling first runs any pending list layout. getChildAt counts visible rows, which match
        // adapter positions only while the list is unscrolled.
        shadowOf(Looper.getMainLooper()).idle();
        return view.getChildAt(position);
    }

    /**
     * Sends a left swipe: down at x 400, moves to 300 and then 150, and up at 100, all at y 20
     * within 50 ms.
     */
    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 150, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 20, 0));
    }

    /** Adds a reminder with the list's plus and saves it at hour:minute in the editor. */
    static void addReminder(Activity list, int hour, int minute) throws Exception {
        list.findViewById(R.id.plus_btn).performClick();
        Intent editorIntent = shadowOf(list).getNextStartedActivity();
        Activity editor = AppStart.start(editorIntent);
        TimePicker picker = (TimePicker) editor.findViewById(R.id.timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        editor.findViewById(R.id.save_btn).performClick();
        // The editor's OK is delivered to the list by hand, as onActivityResult would be after the
        // editor finishes.
        shadowOf(list).receiveResult(editorIntent, Activity.RESULT_OK, null);
        // Running the service here makes the new reminder's alarm exist before the caller checks
        // alarms.
        runAlarmService();
    }

    static List<Goal_value_infobean> stored(String name) {
        // A new DataBase reads the rows stored for the user, independent of what the screens show.
        return new DataBase(RuntimeEnvironment.getApplication(), name).getReminderItems(name);
    }

    @Test
    public void addToggleAndDeleteKeepDatabaseAndAlarmsInStep() throws Exception {
        Activity list = openReminders("Rita");
        addReminder(list, 7, 30);
        assertEquals(1, stored("Rita").size());
        // The database keeps the time as 07:30AM with no space, while the row below shows 07:30
        // AM.
        assertEquals("07:30AM", stored("Rita").get(0).getAlarm_time());
        // One enabled reminder gives exactly one scheduled alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());

        View row = row(list, R.id.listview_reminders, 0);
        assertEquals("07:30 AM", ((TextView) row.findViewById(R.id.tv_alarm_time)).getText().toString());
        ToggleButton toggle = (ToggleButton) row.findViewById(R.id.slide_btn);
        assertTrue(toggle.isChecked());
        // Turning the toggle off stores off and, once the service runs, leaves no alarm. Turning
        // it back on schedules one again.
        toggle.performClick();
        runAlarmService();
        assertEquals("off", stored("Rita").get(0).getAlarm_enabled());
        assertEquals(0, alarms().getScheduledAlarms().size());
        toggle.performClick();
        runAlarmService();
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Only after the swipe is the row's delete button visible. Clicking it must remove the
        // row, the stored reminder and the alarm.
        swipeLeft(row);
        View delete = row.findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        runAlarmService();
        assertEquals(0, stored("Rita").size());
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, ((ListView) list.findViewById(R.id.listview_reminders)).getAdapter().getCount());

        // A new reminder left by Cancel stays on, and so does its alarm.
        list.findViewById(R.id.plus_btn).performClick();
        // After Cancel a stored reminder still exists at index 0, so opening the editor with plus
        // already kept the new reminder.
        AppStart.start(shadowOf(list).getNextStartedActivity()).findViewById(R.id.cancel_btn).performClick();
        runAlarmService();
        assertEquals("on", stored("Rita").get(0).getAlarm_enabled());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    /** The device's media store, holding two ringtones. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the columns _id, title, uri and title_key.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "uri", "title_key"});
            String base = MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString();
            // A query on the whole internal audio table returns both ringtones. A query on one id
            // returns that row, titled Bell for id 1 and Chime for any other id, with an empty
            // title_key.
            if (uri.toString().equals(base)) {
                cursor.addRow(new Object[] {1L, "Bell", base, "bell"});
                cursor.addRow(new Object[] {2L, "Chime", base, "chime"});
            } else if (uri.toString().startsWith(base + "/")) {
                cursor.addRow(new Object[] {Long.parseLong(uri.getLastPathSegment()),
                        uri.getLastPathSegment().equals("1") ? "Bell" : "Chime", base, ""});
            }
            // Any other URI gets an empty cursor rather than null.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations change nothing and return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the screen the editor opened and hands its Back result to the editor. */
    static Activity openFromEditor(Activity editor, int row) throws Exception {
        editor.findViewById(row).performClick();
        // peek leaves the intent queued, so back can later take it with getNextStartedActivity and
        // match it in receiveResult.
        return AppStart.start(shadowOf(editor).peekNextStartedActivity());
    }

    static void back(Activity editor, Activity child) {
        // onBackPressed lets the sub-screen set its result and finish. That code and intent are
        // then handed to the editor's onActivityResult.
        child.onBackPressed();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    @Test
    public void editorSavesRepeatDaysLabelAndSound() throws Exception {
        // Registering the provider under the authority media routes MediaStore audio queries to
        // Media.
        Robolectric.setupContentProvider(Media.class, "media");
        for (int id = 1; id <= 2; id++) {
            // Media info is registered for ringtone ids 1 and 2, with a 1000 ms duration and no
            // preparation delay, so a player can be set up on either URI.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/" + id)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Activity list = openReminders("Edda");
        list.findViewById(R.id.plus_btn).performClick();
        Intent editorIntent = shadowOf(list).getNextStartedActivity();
        Activity editor = AppStart.start(editorIntent);

        Activity repeat = openFromEditor(editor, R.id.ll_repeat);
        CheckBox everyday = (CheckBox) repeat.findViewById(R.id.cb_Everyday);
        everyday.performClick();
        // Checking Everyday ticks every day row, and row 3 stands for any of them.
        assertTrue(((CheckBox) row(repeat, R.id.list_repeatdays, 3).findViewById(R.id.label_checkbox)).isChecked());
        // Unchecking Everyday clears the days again, and then ticking rows 1 and 5 leaves Mon and
        // Fri, so the list starts at Sunday.
        everyday.performClick();
        row(repeat, R.id.list_repeatdays, 1).findViewById(R.id.label_checkbox).performClick();
        row(repeat, R.id.list_repeatdays, 5).findViewById(R.id.label_checkbox).performClick();
        back(editor, repeat);
        // The editor shows the days with a space, Mon, Fri, while the stored value is Mon,Fri.
        assertEquals("Mon, Fri", ((TextView) editor.findViewById(R.id.tv_repeat_days)).getText().toString());

        Activity label = openFromEditor(editor, R.id.ll_label);
        for (String own : new String[] {"Walk", "Swim"}) {
            Ui.type(label, R.id.et_custom_label, own);
            // Typing a new label shows the add button, and each click adds that label.
            assertEquals(View.VISIBLE, label.findViewById(R.id.btn_add).getVisibility());
            label.findViewById(R.id.btn_add).performClick();
        }
        Ui.type(label, R.id.et_custom_label, "Weight");
        // The button stays hidden for Weight, because it is already a label.
        assertEquals(View.GONE, label.findViewById(R.id.btn_add).getVisibility());
        // The newest label is row 0: Swim, added last, comes before Walk.
        View swim = row(label, R.id.list_label, 0);
        assertEquals("Swim", ((TextView) swim.findViewById(R.id.label_text)).getText().toString());
        swipeLeft(swim);
        swim.findViewById(R.id.btn_delete).performClick();
        // After deleting Swim, only the own label Walk is stored.
        assertEquals("[Walk]", new DataBase(label, "Edda").getReminderLabels().toString());
        View walk = row(label, R.id.list_label, 0);
        walk.findViewById(R.id.label_checkbox).performClick();
        back(editor, label);
        assertEquals("Walk", ((TextView) editor.findViewById(R.id.tv_Label)).getText().toString());

        Activity sound = openFromEditor(editor, R.id.ll_sound);
        ((RadioButton) row(sound, R.id.listringtones, 1).findViewById(R.id.tone_radiobutton)).performClick();
        // Row 1 of the ringtone list is Chime, the second row Media returns.
        back(editor, sound);
        assertEquals("Chime", ((TextView) editor.findViewById(R.id.tv_soundlabel)).getText().toString());

        editor.findViewById(R.id.save_btn).performClick();
        Goal_value_infobean saved = stored("Edda").get(0);
        assertEquals("Mon,Fri", saved.getAlarm_repeat_days());
        assertEquals("Walk", saved.getAlarm_label());
        assertEquals("Chime", saved.getAlarm_sound());
        // The stored URI is the internal audio table plus the picked id, 2.
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/2", saved.getAlarmRingtoneUri());
    }

    @Test
    public void firedOneShotIsSwitchedOffAndTheListRefreshes() throws Exception {
        Activity list = openReminders("Otto");
        list.findViewById(R.id.plus_btn).performClick();
        Intent editorIntent = shadowOf(list).getNextStartedActivity();
        Activity editor = AppStart.start(editorIntent);
        ((TimePicker) editor.findViewById(R.id.timePicker)).setCurrentHour(6);
        ((TimePicker) editor.findViewById(R.id.timePicker)).setCurrentMinute(15);
        Activity label = openFromEditor(editor, R.id.ll_label);
        // Row 3 of the label list is picked, and the notification title below shows it is
        // Medicine.
        row(label, R.id.list_label, 3).findViewById(R.id.label_checkbox).performClick();
        back(editor, label);
        editor.findViewById(R.id.save_btn).performClick();
        shadowOf(list).receiveResult(editorIntent, Activity.RESULT_OK, null);
        runAlarmService();

        // peek leaves the alarm scheduled so it can be fired below.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        // With no repeat days, the alarm is the next 06:15 after now, so it is later than now and
        // at most one day ahead.
        assertTrue(at.getTimeInMillis() > now && at.getTimeInMillis() <= now + 24 * 3600 * 1000L);

        // Firing sends the alarm's pending intent, and the AlarmService start it asks for is run
        // next.
        alarms().fireAlarm(alarm);
        runAlarmService();
        Notification shown = shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Medicine", shown.extras.getString(Notification.EXTRA_TITLE));
        // A fired one-shot is switched off in the database, and no alarm is left for it.
        assertEquals("off", stored("Otto").get(0).getAlarm_enabled());
        assertEquals(0, alarms().getScheduledAlarms().size());
        // The main looper is advanced 100 ms to let the list's refresh run before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(((ToggleButton) row(list, R.id.listview_reminders, 0).findViewById(R.id.slide_btn)).isChecked());
    }

    @Test
    public void nextTimeKeepsToTheRepeatDays() {
        // ReminderManager works per user name from preferences, so one is set before newItem.
        ADSharedPreferences.putString("login_username", "Rule");
        ReminderManager.ReminderItem item = ReminderManager.getInstance().newItem();
        Calendar now = Calendar.getInstance();
        now.clear();
        now.set(2026, Calendar.DECEMBER, 16, 10, 0); // a Wednesday
        item.hour = 9;
        item.minute = 0;
        // With no repeat days and the clock at Wednesday 10:00, 9:00 has passed, so the next time
        // is Thursday 9:00. 11:00 is still ahead, so it stays on Wednesday.
        assertEquals(day(now, 17, 9, 0), AlarmService.nextTime(item, now.getTimeInMillis()));
        item.hour = 11;
        assertEquals(day(now, 16, 11, 0), AlarmService.nextTime(item, now.getTimeInMillis()));
        item.hour = 9;
        item.setRepeatMask(1);
        item.setRepeatMask(5);
        // Days 1 and 5 are Monday and Friday, as the expected Friday 9:00 from a Wednesday shows.
        assertEquals(day(now, 18, 9, 0), AlarmService.nextTime(item, now.getTimeInMillis()));
        item.clearRepeatMaskAsEveryday();
        item.setRepeatMask(3);
        item.hour = 10;
        // Only day 3, Wednesday, is left. 10:00 equals the current time, which does not count as
        // upcoming, so the next time is a week later.
        assertEquals(day(now, 23, 10, 0), AlarmService.nextTime(item, now.getTimeInMillis()));
        item.setRepeatMaskAsEveryday();
        item.minute = 1;
        // Every day at 10:01 is one minute ahead, so it falls on the same Wednesday.
        assertEquals(day(now, 16, 10, 1), AlarmService.nextTime(item, now.getTimeInMillis()));
    }

    private static long day(Calendar base, int date, int hour, int minute) {
        // Cloning keeps the base's cleared seconds and milliseconds, so only the day, hour and
        // minute differ from it.
        Calendar c = (Calendar) base.clone();
        c.set(Calendar.DAY_OF_MONTH, date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void remindersAreReadAgainForAnotherUser() {
        ADSharedPreferences.putString("login_username", "Anna");
        // The item is added while the first user is logged in.
        ReminderManager.getInstance().addItem(ReminderManager.getInstance().newItem());
        int labels = ReminderManager.getInstance().getNumberOfLabels();
        ADSharedPreferences.putString("login_username", "Bert");
        // After the user name changes, the manager shows none of the first user's items, while the
        // label count is the same for both users.
        assertEquals(0, ReminderManager.getInstance().getNumberOfItems());
        assertEquals(labels, ReminderManager.getInstance().getNumberOfLabels());
        ADSharedPreferences.putString("login_username", "Anna");
        // Switching back to the first user brings the one item back, so items follow the current
        // user name.
        assertEquals(1, ReminderManager.getInstance().getNumberOfItems());
    }

    @Test
    public void appStartSetsTheAlarmsOfTheEnabledReminders() {
        DataBase db = new DataBase(RuntimeEnvironment.getApplication(), "Sven");
        Goal_value_infobean reminder = new Goal_value_infobean();
        reminder.setAlarm_time("08:00AM");
        reminder.setAlarm_repeat_days("Mon");
        reminder.setAlarm_snooze("off");
        reminder.setAlarm_enabled("on");
        // The same bean is stored twice with only the enabled flag changed, giving one reminder
        // that is on and one that is off.
        db.addReminderItem(reminder, "Sven");
        reminder.setAlarm_enabled("off");
        db.addReminderItem(reminder, "Sven");
        ADSharedPreferences.putString("login_username", "Sven");

        // Starting SplashActivity must schedule alarms for the enabled reminder only: one alarm,
        // on Monday at 8.
        Robolectric.buildActivity(SplashActivity.class).setup();
        runAlarmService();
        assertEquals(1, alarms().getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void saveKeepsTheOffFlagOfAnAlarmThatWentOffWhileEditing() throws Exception {
        Activity list = openReminders("Vera");
        addReminder(list, 7, 30);
        // As the list's row tap opens it.
        Activity editor = AppStart.start(new Intent(list, Set_Alarm_Reminder_Activity.class).putExtra("index", 0));
        // The one-shot alarm goes off while the editor is open: AlarmService switches it off.
        ReminderManager.ReminderItem fired = ReminderManager.getInstance().getItem(0).clone();
        // The change goes to a clone through the manager, which leaves the editor's loaded copy
        // still on, as it would be after a fired alarm.
        fired.isEnabled = false;
        ReminderManager.getInstance().updateItemWithoutControllingAlarm(fired);
        editor.findViewById(R.id.save_btn).performClick();
        // Saving the editor must keep the off flag rather than restoring on.
        assertEquals("off", stored("Vera").get(0).getAlarm_enabled());
    }
}
