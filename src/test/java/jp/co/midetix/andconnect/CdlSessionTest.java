/*
 * Runs whole sessions of the library's MainActivity against a CdlMonitor that advertises and
 * answers over the simulated Bluetooth stack. session() advertises the monitor, logs a user in to
 * the Dashboard and clicks a panel button, then builds MainActivity from the intent the Dashboard
 * started. ready() waits until the library has broadcast that it waits for the user, and only then
 * do tests press buttons. Time moves only through run(), which steps the paused main looper 20 ms
 * at a time with a short sleep for code driven by wall-clock time. The static dashboard and
 * WAITING are reset by each session() and read later by bpRow and ready.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary;
import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.app.fragment.help.HelpFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.measurement.MeasurementDonutView;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.ResultFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.start.StartCpgFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.start.StartMeasurementFragment;
import jp.co.midetix.cooldevicelibrary.ble.BleService;
import standin.CdlMonitor;
import standin.WebService;

/** Sessions with the stand-in monitor, started from the Dashboard's panel. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class CdlSessionTest {

    /**
     * Set by each test as its first step, so tearDown closes it. tearDown skips it when a test
     * failed before creating one.
     */
    private CdlMonitor monitor;

    @After
    public void tearDown() {
        if (monitor != null) {
            monitor.close();
        }
    }

    /**
     * The Dashboard the current session was opened from. bpRow reads it after the library session
     * is destroyed, so it is kept in a static field.
     */
    static Activity dashboard;
    /**
     * These are the app's ids, fully qualified because the plain R in this file is the library's
     * resource class.
     */
    static final int MEASURE = jp.co.midetix.andconnect.R.id.detected_take_measurement_layout;
    static final int READ_STORED = jp.co.midetix.andconnect.R.id.detected_read_stored_data_layout;

    /** Opens the library from the Dashboard for the one monitor nearby. */
    static ActivityController<MainActivity> session(CdlMonitor monitor, String first, int panelButton) throws Exception {
        // Zeroed before the receiver is registered, so ready() counts only this session's waits.
        WAITING.set(0);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WAITING.incrementAndGet();
            }
        }, new IntentFilter(BleService.ACTION_USER_EVENT_WAITING), Context.RECEIVER_NOT_EXPORTED);
        // The monitor is advertised before the Dashboard is built and the panel button is clicked.
        NearbyMonitorsTest.advertise(monitor.getDevice().getAddress(), monitor.getDevice().getName());
        dashboard = NearbyMonitorsTest.dashboard(first);
        dashboard.findViewById(panelButton).performClick();
        // The click only records the start intent, so MainActivity is built from it and set up
        // here. The controller is returned so a test can later pause, stop and destroy the
        // session.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
    }

    /** Runs the clock in 20 ms steps (the library and the monitor wait on timers) until the condition holds. */
    static void run(BooleanSupplier condition) throws InterruptedException {
        run(condition, 2);
    }

    /** The same, sleeping this long between steps (the donut is refreshed by a wall-clock timer). */
    static void run(BooleanSupplier condition, int sleep) throws InterruptedException {
        // At most 1500 steps of 20 ms, which is 30 seconds of looper time. With the default 2 ms
        // sleep, a full run also takes at least 3 seconds of wall time.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(sleep);
        }
        // Checked once more after the loop, so a condition that never held fails with "timed out"
        // instead of returning quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static Fragment shown(Activity activity) {
        // The fragment currently in the library's container, or null when none is attached.
        // Callers compare it by class.
        return activity.getFragmentManager().findFragmentById(R.id.cdl_container);
    }

    /** How often the library has waited for the user (ACTION_USER_EVENT_WAITING) in this session. */
    static final AtomicInteger WAITING = new AtomicInteger();

    /** Waits until the monitor has the user with the nickname image and the library waits for the user. */
    static void ready(CdlMonitor monitor) throws Exception {
        // Only WAITING is waited on. The image check that follows requires the monitor to hold
        // some nickname image bytes by that point.
        run(() -> WAITING.get() > 0);
        assertTrue(monitor.oledImage().length > 0);
    }

    @Test
    public void upperArmMonitorMeasuresShowsTheResultAndStoresIt() throws Exception {
        monitor = CdlMonitor.create("UA-1", "00:11:22:33:44:11");
        monitor.systolic = 134;
        monitor.diastolic = 86;
        monitor.pulse = 72;
        // Sixty pressures rising by 3, from 0 up to 177, given to the monitor before the session.
        monitor.pressures = new int[60];
        for (int i = 0; i < monitor.pressures.length; i++) {
            monitor.pressures[i] = 3 * i;
        }
        ActivityController<MainActivity> session = session(monitor, "Sara", MEASURE);
        MainActivity library = session.get();
        assertTrue(shown(library) instanceof StartMeasurementFragment);
        ready(monitor);
        // The logged-in user's e-mail becomes the monitor's first registered user.
        assertEquals("sara@example.com", monitor.users().get(0));

        library.findViewById(R.id.cdl_start_measurement_start_button).performClick();
        // MeasurementFragment is matched by its simple name because it is not imported here.
        run(() -> shown(library) != null && shown(library).getClass().getSimpleName().equals("MeasurementFragment"));
        MeasurementDonutView donut = (MeasurementDonutView) library.findViewById(R.id.cdl_measurement_pressure_value);
        // The donut's progress field is private, so it is read by reflection. A value above zero
        // shows the view has begun to move.
        Field progress = MeasurementDonutView.class.getDeclaredField("progress");
        progress.setAccessible(true);
        // A 40 ms sleep per step lets the donut's wall-clock timer run between looper steps.
        run(() -> {
            try {
                return progress.getFloat(donut) > 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 40);

        run(() -> shown(library) instanceof ResultFragment);
        assertEquals("134", ((TextView) library.findViewById(R.id.cdl_result_systolic_text_view)).getText().toString());
        assertEquals("86", ((TextView) library.findViewById(R.id.cdl_result_diastolic_text_view)).getText().toString());
        ImageView bar = (ImageView) library.findViewById(R.id.cdl_result_bp_bar_image_view);
        // The result bar is identified by the resource id its drawable was created from.
        assertEquals(R.drawable.bpbar_aha_stage1, shadowOf(bar.getDrawable()).getCreatedFromResId());
        // The library holds exactly one stored result for this device name and user.
        assertEquals(1, CoolDeviceLibrary.getCountStoredData(library, "UA-1", "sara@example.com"));

        // Done ends the session; back on the Dashboard the result is the latest BP reading.
        library.findViewById(R.id.cdl_result_done_view).performClick();
        // Done finishes MainActivity. The test then drives the controller through pause, stop and
        // destroy before polling the Dashboard's BP row.
        run(library::isFinishing);
        session.pause().stop().destroy();
        Ui.waitFor(() -> bpRow().startsWith("134/86"));
    }

    static String bpRow() {
        return ((TextView) dashboard.findViewById(jp.co.midetix.andconnect.R.id.tv_dashboard_bp_value)).getText().toString();
    }

    /** Nickname images the app began to send (command 09 with the FF FE header). */
    static int imagesSent(CdlMonitor monitor) {
        // A packet counts when it has at least 5 bytes, byte 2 is 0x09 and bytes 3 and 4 are FF
        // FE. The & 0xFF makes those two bytes unsigned, since Java bytes are signed.
        int count = 0;
        for (byte[] p : monitor.written()) {
            if (p.length >= 5 && p[2] == 0x09 && (p[3] & 0xFF) == 0xFF && (p[4] & 0xFF) == 0xFE) {
                count++;
            }
        }
        return count;
    }

    static void positive() {
        // Clicks the positive button of the newest alert, then idles so work its listener posted
        // has run.
        Ui.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickRow(ListView list, int position) {
        // The row view is built from the adapter and passed with its position and id, the same
        // arguments a tap on that row delivers.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSaveTheNicknameImageAndTheUnitToTheMonitor() throws Exception {
        monitor = CdlMonitor.create("UA-3", "00:11:22:33:44:13");
        MainActivity library = session(monitor, "Ulla", MEASURE).get();
        ready(monitor);
        // Images already sent while the session set up are counted first, so the final check sees
        // exactly the one added by saving.
        int images = imagesSent(monitor);

        library.findViewById(R.id.cdl_start_measurement_settings_button).performClick();
        run(() -> library.findViewById(R.id.cdl_settings_list_view) != null);
        ListView list = (ListView) library.findViewById(R.id.cdl_settings_list_view);
        clickRow(list, 0);
        // Row 0 opens a dialog whose custom view is the nickname field.
        EditText nickname = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        nickname.setText("Nana");
        positive();
        clickRow(list, 1);
        // Row 1 offers the unit. Choice 1 is kPa, as the row's value reads after the choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("kPa", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.cdl_settings_list_item_value)).getText().toString());

        library.findViewById(R.id.cdl_title_bar_settings_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(library.getString(R.string.cdl_settings_check_save), Ui.alertMessage());
        positive();
        // Saving asks for confirmation first, then shows a second alert with the completion
        // message.
        run(() -> Ui.latestAlert() != null && library.getString(R.string.cdl_settings_save_complete_message).equals(Ui.alertMessage()));
        positive();
        run(() -> shown(library) instanceof StartMeasurementFragment);
        assertTrue(monitor.wrote(1, 0x11));
        // Saving sent exactly one more nickname image than before.
        assertEquals(images + 1, imagesSent(monitor));
    }

    @Test
    public void aNewerFirmwareIsOfferedAndSkippedOnTheStartScreen() throws Exception {
        monitor = CdlMonitor.create("UA-7", "00:11:22:33:44:17");
        // With this older firmware revision, the library shows the update alert as soon as the
        // session starts. Its positive button leads on to the usual wait for the user and the
        // start screen.
        monitor.firmwareRevision = "0.50";
        MainActivity library = session(monitor, "Yvonne", MEASURE).get();

        run(() -> Ui.latestAlert() != null);
        assertEquals(library.getString(R.string.cdl_start_firmware_update_is_need_message), Ui.alertMessage());
        positive();
        ready(monitor);
        assertTrue(shown(library) instanceof StartMeasurementFragment);
    }

    @Test
    public void helpOpensAndBackReturnsToTheStartScreen() throws Exception {
        monitor = CdlMonitor.create("UA-4", "00:11:22:33:44:14");
        MainActivity library = session(monitor, "Vera", MEASURE).get();
        ready(monitor);

        library.findViewById(R.id.cdl_start_measurement_help_button).performClick();
        run(() -> shown(library) instanceof HelpFragment);
        String page = shadowOf((WebView) library.findViewById(R.id.cdl_help_web_view)).getLastLoadedUrl();
        // The help page is the web service's /support/ path, and fetching it directly returns 200.
        assertEquals(WebService.start() + "/support/", page);
        assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
        // The library takes the back key: it returns to the start screen and does not finish the
        // activity.
        assertTrue(library.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        run(() -> shown(library) instanceof StartMeasurementFragment);
        assertFalse(library.isFinishing());
    }

    @Test
    public void aMeasurementErrorShowsItsDialogOnTheResult() throws Exception {
        monitor = CdlMonitor.create("UA-5", "00:11:22:33:44:15");
        MainActivity library = session(monitor, "Wilma", MEASURE).get();
        ready(monitor);

        library.findViewById(R.id.cdl_start_measurement_start_button).performClick();
        run(() -> shown(library) != null && shown(library).getClass().getSimpleName().equals("MeasurementFragment"));
        // The monitor sends this notification while measuring. The library then shows the result
        // screen with an alert holding the cdl_error_err1 text.
        monitor.notify(0x46, 1);
        run(() -> shown(library) instanceof ResultFragment && Ui.latestAlert() != null);
        assertEquals(library.getString(R.string.cdl_error_err1), Ui.alertMessage());
    }

    /** Readings taken on the monitor alone, while the phone was away: systolic, diastolic, pulse, day of December. */
    private static void keptOnMonitor(CdlMonitor monitor, int[]... readings) throws Exception {
        // storedResults is private in CdlMonitor, so readings are appended by reflection. Each one
        // is a bpmValue packet for 06:30 on the given December day.
        Field stored = CdlMonitor.class.getDeclaredField("storedResults");
        stored.setAccessible(true);
        for (int[] r : readings) {
            Calendar time = Calendar.getInstance();
            // Calendar.set does not reset milliseconds, so each stamp keeps the current time's
            // millisecond part.
            time.set(2026, Calendar.DECEMBER, r[3], 6, 30, 0);
            ((List<byte[]>) stored.get(monitor)).add(CdlMonitor.bpmValue(r[0], r[1], r[2], time));
        }
    }

    @Test
    public void sendAllStoredDataFromMaintenanceTakesTheMonitorsReadingsToTheDashboard() throws Exception {
        monitor = CdlMonitor.create("UA-6", "00:11:22:33:44:16");
        keptOnMonitor(monitor, new int[] {142, 91, 77, 12});
        ActivityController<MainActivity> session = session(monitor, "Xena", MEASURE);
        MainActivity library = session.get();
        ready(monitor);

        library.findViewById(R.id.cdl_start_measurement_settings_button).performClick();
        run(() -> library.findViewById(R.id.cdl_settings_list_view_maintenance) != null);
        // Maintenance row 0 opens the reset list, and row 2 of that list is the send-all-data
        // choice.
        clickRow((ListView) library.findViewById(R.id.cdl_settings_list_view_maintenance), 0);
        run(() -> library.findViewById(R.id.cdl_settings_reset_list_view) != null);
        clickRow((ListView) library.findViewById(R.id.cdl_settings_reset_list_view), 2);
        assertEquals(library.getString(R.string.cdl_setting_maintenance_send_all_data_question), Ui.alertMessage());
        positive();
        // Waits until no alert and no other dialog is showing, before the stored count is read.
        run(() -> Ui.latestAlert() == null && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        // The single reading kept on the monitor is now stored by the library.
        assertEquals(1, CoolDeviceLibrary.getCountStoredData(library, "UA-6", "xena@example.com"));

        session.pause().stop().destroy();
        // After the session is destroyed, the Dashboard shows that reading as its latest BP value.
        Ui.waitFor(() -> bpRow().startsWith("142/91"));
    }

    @Test
    public void readStoredDataModeTakesTheMonitorsReadingsWithNoTap() throws Exception {
        monitor = CdlMonitor.create("UA-7", "00:11:22:33:44:17");
        keptOnMonitor(monitor, new int[] {142, 91, 77, 12}, new int[] {128, 84, 70, 13});
        ActivityController<MainActivity> session = session(monitor, "Yvonne", READ_STORED);
        MainActivity library = session.get();
        // No button is pressed: opening through the read-stored panel alone brings both readings
        // into the library.
        run(() -> CoolDeviceLibrary.getCountStoredData(library, "UA-7", "yvonne@example.com") == 2);

        session.pause().stop().destroy();
        // The Dashboard's row shows the later day's reading, and the app's own database holds both
        // rows for the user.
        Ui.waitFor(() -> bpRow().startsWith("128/84"));
        assertEquals(2, new DataBase(dashboard, "Yvonne").getBpDetails().size());
    }

    @Test
    public void wristMonitorGuidesTheArmBeforeMeasuring() throws Exception {
        monitor = CdlMonitor.create("UB-2", "00:11:22:33:44:12");
        MainActivity library = session(monitor, "Tina", MEASURE).get();
        // With this device name, the library opens StartCpgFragment rather than
        // StartMeasurementFragment.
        assertTrue(shown(library) instanceof StartCpgFragment);
        ready(monitor);

        library.findViewById(R.id.cdl_start_measurement_start_button).performClick();
        // Start hides the start layout while the arm guide is shown. The guide text must be one of
        // the three position messages.
        run(() -> library.findViewById(R.id.cdl_start_measurement_start_layout).getVisibility() != View.VISIBLE);
        String guide = ((TextView) library.findViewById(R.id.cdl_start_measurement_message)).getText().toString();
        assertTrue(guide, guide.equals(library.getString(R.string.cdl_cpg_just))
                || guide.equals(library.getString(R.string.cdl_cpg_low)) || guide.equals(library.getString(R.string.cdl_cpg_high)));
        // After the guide, the measurement still runs through to the result screen.
        run(() -> shown(library) instanceof ResultFragment);
    }
}
