/*
 * Covers writing the gravity value picked in SelectAccelerationGravityActivity to a WeightScale.
 * Setup turns on Bluetooth and real service binding before each test. Most tests click through
 * three list levels to Tokyo / Osaka, pair an advertising scale, then check the bytes the scale
 * received and the dialog shown. The failure paths are a scale that refuses writes and is retried
 * from the dialog, no scale at all (giving up after about thirty seconds), and destroying the
 * screen while an attempt's broadcast receiver is still registered.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import standin.AppBleDevice;
import standin.WeightScale;

/** A place picked in the gravity list is written to the scale; success, failure and retry, timeout. */
@RunWith(RobolectricTestRunner.class)
public class GravitySettingTest {

    /**
     * A new scale is made for every test. It only advertises in tests that call advertise, which
     * is how the timeout test runs without a device.
     */
    private WeightScale scale;

    @Before
    public void scale() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        AppBleDevice.bluetoothOn();
        scale = new WeightScale("00:11:22:33:44:77", "Scale-02");
        Ui.createAccount("Gina", "gina@example.com", "Secret12");
        Ui.logIn("gina@example.com", "Secret12");
    }

    @After
    public void unbind() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as the settings' gravity row does, then picks Asia, Japan, Tokyo / Osaka. */
    private static Activity pickTokyo() throws Exception {
        Activity gravity = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), SelectAccelerationGravityActivity.class));
        // Positions 1, 7, 0 pick Asia, its nested parent at index 7, then that parent's first
        // child, whose gravity is 9.798. Each click shows a new list, so the list is looked up
        // again on every pass as child 0 of the frame.
        for (int position : new int[] {1, 7, 0}) {
            idle();
            ViewGroup lists = (ViewGroup) gravity.findViewById(R.id.fl_acceleration_gravity);
            shadowOf((ListView) lists.getChildAt(0)).performItemClick(position);
        }
        // A final drain lets the screen begin its attempt to reach the scale.
        idle();
        return gravity;
    }

    private void pairScale(Activity gravity) {
        scale.confirmPairing(gravity);
        idle();
    }

    @Test
    public void theValueIsWrittenAndSuccessLeadsToTheDashboard() throws Exception {
        scale.advertise();
        Activity gravity = pickTokyo();
        pairScale(gravity);

        // 9.798 → 9798 - 9744 = 0x36
        byte[] expected = new byte[20];
        // The write is 20 bytes and only the first four are non-zero. Byte 3 carries the offset
        // worked out above.
        expected[0] = 0x03;
        expected[1] = 0x01;
        expected[2] = 0x13;
        expected[3] = 0x36;
        assertArrayEquals(expected, scale.lastWritten());
        assertEquals(gravity.getString(R.string.finish_set_acceleration_gravity), Ui.alertMessage());
        // Confirming the success dialog starts DashboardActivity.
        Ui.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DashboardActivity.class.getName(), shadowOf(gravity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedWriteOffersRetry() throws Exception {
        // Writes are refused before the scale advertises, so the first attempt fails. They are
        // then allowed again, and the retry button must deliver the same offset and end in the
        // success dialog.
        scale.refuseWrites(true);
        scale.advertise();
        Activity gravity = pickTokyo();
        pairScale(gravity);
        assertEquals(gravity.getString(R.string.fail_set_acceleration_gravity), Ui.alertMessage());

        scale.refuseWrites(false);
        Ui.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0x36, scale.lastWritten()[3]);
        assertEquals(gravity.getString(R.string.finish_set_acceleration_gravity), Ui.alertMessage());
    }

    @Test
    public void withoutAScaleTheAttemptFailsAfterThirtySeconds() throws Exception {
        Activity gravity = pickTokyo();
        assertNull(Ui.latestAlert());
        long start = System.currentTimeMillis();
        // Real time passes here: the looper is drained every 100 ms, with a 40-second cap so the
        // loop ends even if no dialog ever comes. The failure must not appear before about 29
        // seconds.
        while (Ui.latestAlert() == null && System.currentTimeMillis() - start < 40_000) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(System.currentTimeMillis() - start >= 29_000);
        assertEquals(gravity.getString(R.string.fail_set_acceleration_gravity), Ui.alertMessage());
        // Declining the retry on the failure dialog finishes the screen.
        Ui.latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(gravity.isFinishing());
    }

    /**
     * Counts the registered receivers that are ConnectWeightScaleBroadcastReceiver instances,
     * which is how an attempt in progress is detected.
     */
    private static long attemptReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof SelectAccelerationGravityActivity.ConnectWeightScaleBroadcastReceiver)
                .count();
    }

    @Test
    public void closingTheScreenDuringAnAttemptUnregistersItsReceiver() throws Exception {
        // The screen is built through an ActivityController so the test can drive pause, stop and
        // destroy itself. Picking Tokyo registers exactly one receiver, and destroying the screen
        // must leave none.
        ActivityController<SelectAccelerationGravityActivity> screen = Robolectric.buildActivity(SelectAccelerationGravityActivity.class).setup();
        for (int position : new int[] {1, 7, 0}) {
            idle();
            ViewGroup lists = (ViewGroup) screen.get().findViewById(R.id.fl_acceleration_gravity);
            shadowOf((ListView) lists.getChildAt(0)).performItemClick(position);
        }
        idle();
        assertEquals(1, attemptReceivers());
        screen.pause().stop().destroy();
        assertEquals(0, attemptReceivers());
    }
}
