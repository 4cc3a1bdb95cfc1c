/*
 * Runs whole library sessions against a CdlMonitor device under Robolectric. setUp grants the
 * Bluetooth permissions and registers one receiver for both the BLE service's actions and the
 * library's host actions, so every broadcast lands in broadcasts. openLibrary starts the library
 * as a host activity would and launches MainActivity from the intent that call produced. Tests
 * advance only by polling with waitFor for a broadcast, a view or a monitor state, and they check
 * the packets the monitor received through wrote and written.
 */
package jp.co.midetix.cooldevicelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.ble.BleService;
import jp.co.midetix.cooldevicelibrary.ble.gatt.BloodPressureService;
import jp.co.midetix.cooldevicelibrary.state.StateMachine;
import standin.CdlMonitor;

/** A library session with the stand-in monitor, started as the host app starts it. */
@RunWith(RobolectricTestRunner.class)
public class CdlSessionTest {

    private static final String MAIL = "hanako@example.com";
    private static final String NAME = "UA0001";

    /**
     * The list is synchronized because the receiver adds to it while the test thread scans it.
     * Iteration still has to hold the list's lock, as received and the pressure loop do.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private Application app;
    private CdlMonitor monitor;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        IntentFilter filter = BleService.getCdlBleServiceIntentFilter();
        IntentFilter host = CoolDeviceLibrary.getCoolDeviceLibraryIntentFilter();
        // The library's own host actions, such as ACTION_DISCONNECTED_CDL, are merged into the
        // service filter so that one receiver records both kinds.
        for (int i = 0; i < host.countActions(); i++) {
            filter.addAction(host.getAction(i));
        }
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // NAME is also the device name that the stored-data counts and reads are keyed by.
        monitor = CdlMonitor.create(NAME, "00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        // controller is set only once a test has opened the library, so activity teardown is
        // skipped when that never happened.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        monitor.close();
    }

    /** Lets the clock run with real time (the library's timers use it) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each of up to 1000 rounds advances the main looper's clock by 10 ms and sleeps 10 ms of
        // real time. A condition therefore gets about 10 s of both before the final assertion
        // fails with "timed out".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Returns the first recorded broadcast with the action, also matching EXTRA_TYPE unless type
     * is null. Returns null when none has arrived yet.
     */
    private Intent received(String action, String type) {
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)
                        && (type == null || type.equals(intent.getStringExtra(BleService.EXTRA_TYPE)))) {
                    return intent;
                }
            }
        }
        return null;
    }

    /** The host app starts the library for the monitor; the session runs until the user may measure. */
    private void startSession() throws Exception {
        openLibrary();
        waitFor(() -> received(BleService.ACTION_USER_EVENT_WAITING, null) != null);
    }

    private void openLibrary() {
        // A plain Activity plays the host app. Under Robolectric the started intent is only
        // recorded, so it is taken from the shadow and used to build MainActivity with the same
        // extras.
        Activity hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        CoolDeviceLibrary.startCoolDeviceLibrary(hostActivity, monitor.getDevice(), MAIL, "Hanako", true);
        Intent intent = shadowOf(hostActivity).getNextStartedActivity();
        // setup() takes MainActivity through create, start and resume, which lets the session
        // begin.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The user presses start; the monitor measures and the result is saved. */
    private void measure() throws Exception {
        activity.findViewById(R.id.cdl_start_measurement_start_button).performClick();
        waitFor(() -> received(BleService.ACTION_RECEIVED_VALUES, StateMachine.TYPE_BlOOD_PRESSURE) != null);
    }

    @Test
    public void sessionConnectsAndReachesTheWaitingState() throws Exception {
        startSession();

        // The user registered on the monitor is the e-mail passed to startCoolDeviceLibrary.
        assertEquals(Collections.singletonList(MAIL), monitor.users());
        // The image written to the display is 20 × 19 = 380 bytes.
        assertEquals(20 * 19, monitor.oledImage().length);
        assertTrue(monitor.wrote(1, 0x04));
        assertTrue(monitor.wrote(0, 0x11));
        Intent battery = received(BleService.ACTION_RECEIVED_VALUES, StateMachine.TYPE_BATTERY_INFORMATION);
        // The battery level reaches the host as a bundle under KEY_BATTERY_INFORMATION, and the
        // monitor reports 100.
        assertEquals(100, battery.getBundleExtra(BleService.EXTRA_VALUES).getInt(StateMachine.KEY_BATTERY_INFORMATION));
        assertNotNull(activity.findViewById(R.id.cdl_start_measurement_start_button));
    }

    @Test
    public void measurementStreamsPressuresAndStoresTheResult() throws Exception {
        startSession();
        measure();

        List<Float> pressures = new ArrayList<>();
        // Collects every live cuff-pressure broadcast of the measurement; both 160 and 60 must
        // appear among them.
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if (StateMachine.TYPE_CURRENT_PRESSURE.equals(intent.getStringExtra(BleService.EXTRA_TYPE))) {
                    pressures.add(intent.getBundleExtra(BleService.EXTRA_VALUES).getFloat(StateMachine.KEY_CURRENT_PRESSURE));
                }
            }
        }
        assertTrue(pressures.toString(), pressures.contains(160f) && pressures.contains(60f));
        // The result arrives as a serialised BloodPressureItem of 120/80 with pulse 70, after
        // which one record is stored for this monitor and user.
        Bundle values = received(BleService.ACTION_RECEIVED_VALUES, StateMachine.TYPE_BlOOD_PRESSURE)
                .getBundleExtra(BleService.EXTRA_VALUES);
        BloodPressureService.BloodPressureItem result =
                (BloodPressureService.BloodPressureItem) values.getSerializable(StateMachine.KEY_BlOOD_PRESSURE);
        assertEquals(120f, result.getSystolic(), 0f);
        assertEquals(80f, result.getDiastolic(), 0f);
        assertEquals(70f, result.getPulseRate().getPulseRate(), 0f);
        assertEquals(1, CoolDeviceLibrary.getCountStoredData(app, NAME, MAIL));

        // "Done" on the result screen ends the session: the link drops and the host is told
        waitFor(() -> activity.findViewById(R.id.cdl_result_done_view) != null);
        // The Done view exists only once the result screen is shown, which is why the test waits
        // for it before clicking.
        activity.findViewById(R.id.cdl_result_done_view).performClick();
        waitFor(() -> received(CoolDeviceLibrary.ACTION_DISCONNECTED_CDL, null) != null);
        assertTrue(activity.isFinishing());
        // Ending the session writes a packet with 0x15 0x13 at bytes 2 and 3 before the link
        // drops.
        assertTrue(monitor.written().stream().anyMatch(p -> p[2] == 0x15 && p[3] == 0x13));
        assertTrue(!monitor.isConnected());
    }

    @Test
    public void storedResultsAreReadOnceAndMarkedSent() throws Exception {
        startSession();
        measure();
        // Counts are kept per user, so the same monitor has nothing stored under another e-mail.
        assertEquals(0, CoolDeviceLibrary.getCountStoredData(app, NAME, "someone@example.com"));

        final List<CoolDeviceLibrary.StoredData> read = new ArrayList<>();
        // Reading is asynchronous: the callback receives the list, and the test waits until it is
        // filled.
        CoolDeviceLibrary.readStoredDataFromCoolDeviceLibrary(app, NAME, MAIL, read::addAll);
        waitFor(() -> !read.isEmpty());

        assertEquals(1, read.size());
        assertEquals(NAME, read.get(0).getDeviceName());
        assertEquals(120f, BloodPressureService.readCharacteristic(read.get(0).getBpmCharacteristic()).getSystolic(), 0f);
        // After the read the user's count is 0, so a record is handed out only once.
        assertEquals(0, CoolDeviceLibrary.getCountStoredData(app, NAME, MAIL));
    }

    @Test
    public void stopPressedAsTheResultArrivesStillStoresIt() throws Exception {
        startSession();
        activity.findViewById(R.id.cdl_start_measurement_start_button).performClick();
        // Stop is requested only after the blood pressure result has begun to arrive, which is the
        // race this test covers.
        waitFor(() -> received(BleService.ACTION_START_RECEIVED_BLOOD_PRESSURE, null) != null);
        activity.requestStopMeasurement();
        waitFor(() -> received(BleService.ACTION_TRANSITION_RESTART, null) != null);
        // Four seconds of looper time let the restart's timers run before the test checks that the
        // result was still stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> CoolDeviceLibrary.getCountStoredData(app, NAME, MAIL) == 1);
    }

    @Test
    public void startIsSentAgainWhenNoDataComes() throws Exception {
        // The monitor ignores the first start command, so no data follows it.
        monitor.startsToIgnore = 1;
        startSession();
        activity.findViewById(R.id.cdl_start_measurement_start_button).performClick();
        waitFor(() -> monitor.wrote(1, 0x15));
        // Thirty-one seconds without data let the library's wait expire and send start again, and
        // the monitor answers this second start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> received(BleService.ACTION_RECEIVED_VALUES, StateMachine.TYPE_BlOOD_PRESSURE) != null);

        int starts = 0;
        for (byte[] packet : monitor.written()) {
            // Packets with 0x15 0x01 at bytes 2 and 3 are the start commands; they are counted to
            // show exactly one resend.
            if (packet[2] == 0x15 && packet[3] == 0x01) {
                starts++;
            }
        }
        assertEquals(2, starts);
        assertEquals(1, CoolDeviceLibrary.getCountStoredData(app, NAME, MAIL));
    }

    @Test
    public void lowBatteryNotificationGivesItsBroadcastAndDialog() throws Exception {
        startSession();
        // Command 0x46 with id 0 is the low-battery error, as NotificationSplitTest also shows.
        monitor.notify(0x46, 0x00);
        waitFor(() -> received(BleService.ACTION_DEVICE_ERROR_LOW_BATTERY, null) != null);

        // The dialog is shown from a posted task, so the looper runs once before the test looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(activity.getString(R.string.cdl_error_lb),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void firmwareUpdateSendsTheShippedImagesAfterTheModeChange() throws Exception {
        // With these revisions the library reports that a firmware update is needed.
        monitor.firmwareRevision = "Beta 0.90";
        monitor.softwareRevision = "0.90";
        openLibrary();
        waitFor(() -> received(BleService.ACTION_FIRMWARE_UPDATE_IS_NEED, null) != null);
        assertTrue(activity.isNeedFirmwareUpdate());

        // The update takes two steps in order: the mode change must finish before the images are
        // sent.
        activity.requestModeChangeFirmwareUpdate();
        waitFor(() -> received(BleService.ACTION_FINISH_MODE_CHANGE, null) != null);
        activity.requestStartFirmwareUpdate();
        // The link drops after the update starts, and 181 s of looper time let the transfer's
        // timers run until it finishes.
        waitFor(() -> !monitor.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        waitFor(() -> received(BleService.ACTION_FINISH_FIRMWARE_UPDATE, null) != null);

        int sent = 0;
        for (byte[] packet : monitor.written()) {
            // Counts payload bytes in the image packets, where 6 bytes of each are not image data.
            // The total equals two images of 256 and 384 bytes.
            if (packet[1] == 1 && packet[2] == 0x30 && packet[3] == 0x03) {
                sent += packet.length - 6;
            }
        }
        assertEquals(256 + 384, sent);
    }
}
