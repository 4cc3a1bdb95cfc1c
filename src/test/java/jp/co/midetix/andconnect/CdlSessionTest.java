package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary;
import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.app.fragment.measurement.MeasurementDonutView;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.ResultFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.start.StartCpgFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.start.StartMeasurementFragment;
import jp.co.midetix.cooldevicelibrary.ble.BleService;
import standin.CdlMonitor;

/** J32-J33: a session with the stand-in monitor, started from the Dashboard's panel. */
@RunWith(RobolectricTestRunner.class)
public class CdlSessionTest {

    private CdlMonitor monitor;

    @After
    public void tearDown() {
        if (monitor != null) {
            monitor.close();
        }
    }

    /** Opens the library from the Dashboard for the one monitor nearby. */
    static ActivityController<MainActivity> session(CdlMonitor monitor, String first) throws Exception {
        WAITING.set(0);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WAITING.incrementAndGet();
            }
        }, new IntentFilter(BleService.ACTION_USER_EVENT_WAITING), Context.RECEIVER_NOT_EXPORTED);
        NearbyMonitorsTest.advertise(monitor.getDevice().getAddress(), monitor.getDevice().getName());
        Activity dashboard = NearbyMonitorsTest.dashboard(first);
        dashboard.findViewById(jp.co.midetix.andconnect.R.id.detected_take_measurement_layout).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
    }

    /** Runs the clock in 20 ms steps (the library and the monitor wait on timers) until the condition holds. */
    static void run(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.cdl_container);
    }

    /** How often the library has waited for the user (ACTION_USER_EVENT_WAITING) in this session. */
    static final AtomicInteger WAITING = new AtomicInteger();

    /** Waits until the monitor has the user with the nickname image and the library waits for the user. */
    static void ready(CdlMonitor monitor) throws Exception {
        run(() -> WAITING.get() > 0);
        assertTrue(monitor.oledImage().length > 0);
    }

    @Test
    public void upperArmMonitorMeasuresShowsTheResultAndStoresIt() throws Exception {
        monitor = CdlMonitor.create("UA-1", "00:11:22:33:44:11");
        monitor.systolic = 134;
        monitor.diastolic = 86;
        monitor.pulse = 72;
        MainActivity library = session(monitor, "Sara").get();
        assertTrue(shown(library) instanceof StartMeasurementFragment);
        ready(monitor);
        assertEquals("sara@example.com", monitor.users().get(0));

        library.findViewById(R.id.cdl_start_measurement_start_button).performClick();
        run(() -> shown(library) != null && shown(library).getClass().getSimpleName().equals("MeasurementFragment"));
        MeasurementDonutView donut = (MeasurementDonutView) library.findViewById(R.id.cdl_measurement_pressure_value);
        Field progress = MeasurementDonutView.class.getDeclaredField("progress");
        progress.setAccessible(true);
        run(() -> {
            try {
                return progress.getFloat(donut) > 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        run(() -> shown(library) instanceof ResultFragment);
        assertEquals("134", ((TextView) library.findViewById(R.id.cdl_result_systolic_text_view)).getText().toString());
        assertEquals("86", ((TextView) library.findViewById(R.id.cdl_result_diastolic_text_view)).getText().toString());
        assertEquals(1, CoolDeviceLibrary.getCountStoredData(library, "UA-1", "sara@example.com"));
    }

    @Test
    public void wristMonitorGuidesTheArmBeforeMeasuring() throws Exception {
        monitor = CdlMonitor.create("UB-2", "00:11:22:33:44:12");
        MainActivity library = session(monitor, "Tina").get();
        assertTrue(shown(library) instanceof StartCpgFragment);
        ready(monitor);

        library.findViewById(R.id.cdl_start_measurement_start_button).performClick();
        run(() -> library.findViewById(R.id.cdl_start_measurement_start_layout).getVisibility() != View.VISIBLE);
        String guide = ((TextView) library.findViewById(R.id.cdl_start_measurement_message)).getText().toString();
        assertTrue(guide, guide.equals(library.getString(R.string.cdl_cpg_just))
                || guide.equals(library.getString(R.string.cdl_cpg_low)) || guide.equals(library.getString(R.string.cdl_cpg_high)));
        run(() -> shown(library) instanceof ResultFragment);
    }
}
