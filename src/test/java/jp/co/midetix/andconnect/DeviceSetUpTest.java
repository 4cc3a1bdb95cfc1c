/*
 * Pairs Bluetooth devices through the device setup screen and follows their measurements into
 * storage and onto the dashboard. Each test turns Bluetooth on, lets Robolectric bind real
 * services, has one device advertise, opens setup from the menu and clicks the single list row.
 * The scale path also confirms bonding, answers the TranstekPairing request with slot 3 and checks
 * the status line. The device then pushes measurement bytes, the main looper is drained, and both
 * the dashboard text and the user's stored row are checked.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import standin.AppBleDevice;
import standin.BpMachine;
import standin.WeightScale;

/**
 * Device setup scans, lists, bonds a scale and takes its user slot from TranstekPairing;
 * the scale's measurement becomes a weight reading on the Dashboard;
 * a BP machine picked there indicates a reading that is stored and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetUpTest {

    @Before
    public void bluetooth() {
        // Set before every test and cleared in unbind, so real service binding does not carry over
        // to other test classes run in the same JVM.
        System.setProperty("robolectric.bindRealServices", "true");
        AppBleDevice.bluetoothOn();
    }

    @After
    public void unbind() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Runs the tasks queued on the main looper, so callbacks the app posted there have run before
     * the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scaleIsPairedWithAUserSlotAndItsWeightReachesTheDashboard() throws Exception {
        Ui.createAccount("Emil", "emil@example.com", "Secret12");
        Activity dashboard = Ui.logIn("emil@example.com", "Secret12");
        WeightScale scale = new WeightScale("00:11:22:33:44:55", "Scale-01");
        scale.advertise();

        Activity setup = Ui.openFromMenu(dashboard, R.id.ll_menu_device_setup);
        idle();
        ListView list = (ListView) setup.findViewById(R.id.lv_device_setup);
        // There is exactly one row because only this scale advertises. The row text is the device
        // name followed by its kind in parentheses.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Scale-01 (Weight scale)", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        idle();
        scale.confirmPairing(setup);
        idle();
        // After bonding, setup starts TranstekPairing for a result. The username array it passes
        // must hold no_name at index 2.
        ShadowActivity.IntentForResult pairing = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(TranstekPairing.class.getName(), pairing.intent.getComponent().getClassName());
        assertEquals("no_name", pairing.intent.getStringArrayExtra("com.andmedical.transtek.username")[2]);

        // The pairing screen is built from the same intent so it receives that array. Focusing the
        // p3 field before pressing OK selects slot 3, which comes back as transtek_usernumber.
        Activity slots = Robolectric.buildActivity(TranstekPairing.class, pairing.intent).setup().get();
        slots.findViewById(R.id.p3_transtek).requestFocus();
        slots.findViewById(R.id.btn_ok).performClick();
        assertEquals(3, shadowOf(slots).getResultIntent().getIntExtra("transtek_usernumber", 0));
        // The result is fed back to setup by hand with receiveResult. Setup must then report the
        // device as set up in its status text.
        shadowOf(setup).receiveResult(pairing.intent, Activity.RESULT_OK, shadowOf(slots).getResultIntent());
        assertEquals("Scale-01 (Weight scale) is set up.",
                ((TextView) setup.findViewById(R.id.tv_device_setup_status)).getText().toString());

        // 65.5 kg at 2024-05-04 10:12:13
        scale.measure(new byte[] {0x02, (byte) 0x8F, 0x02, (byte) 0xE8, 0x07, 5, 4, 10, 12, 13});
        // Drains the main looper so the measurement has been handled and stored before the
        // dashboard is opened.
        idle();
        Activity shown = Ui.openFromMenu(setup, R.id.ll_menu_dashboard);
        assertEquals("65.5 kg", ((TextView) shown.findViewById(R.id.tv_dashboard_weight_value)).getText().toString());
        DataBase db = new DataBase(RuntimeEnvironment.getApplication(), "Emil");
        Lifetrack_infobean stored = db.getWeightDetails().get(0);
        db.close();
        // The stored time keeps hours and minutes only: the seconds in the measurement are
        // dropped. The device id is the scale's Bluetooth address.
        assertEquals("2024-05-04", stored.getDate());
        assertEquals("10:12", stored.getTime());
        assertEquals("00:11:22:33:44:55", stored.getDeviceId());
    }

    @Test
    public void bpMachineReadingIsStoredAndShown() throws Exception {
        Ui.createAccount("Fiona", "fiona@example.com", "Secret12");
        Activity dashboard = Ui.logIn("fiona@example.com", "Secret12");
        BpMachine machine = new BpMachine("00:11:22:33:44:66", "BP-01", "BP-MODEL-1");
        machine.advertise();

        Activity setup = Ui.openFromMenu(dashboard, R.id.ll_menu_device_setup);
        idle();
        ListView list = (ListView) setup.findViewById(R.id.lv_device_setup);
        // The blood-pressure machine is labelled the same way as the scale: name, then kind in
        // parentheses.
        assertEquals("BP-01 (Blood pressure monitor)", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        idle();
        idle();

        // 120/80, MAP 93, 2024-05-04 10:12:13, pulse 70
        machine.measure(new byte[] {0x06, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, (byte) 0xE8, 0x07, 5, 4, 10, 12, 13, 0x46, 0x00});
        idle();
        Activity shown = Ui.openFromMenu(setup, R.id.ll_menu_dashboard);
        // The value text starts with systolic/diastolic, then the unit, two spaces and the pulse.
        // Anything after the pulse is not checked.
        assertTrue(((TextView) shown.findViewById(R.id.tv_dashboard_bp_value)).getText().toString().startsWith("120/80 mmHg  70"));
        DataBase db = new DataBase(RuntimeEnvironment.getApplication(), "Fiona");
        // Index 0 is the only blood-pressure row this user has, so it must be the measured one.
        Lifetrack_infobean stored = db.getBpDetails().get(0);
        db.close();
        assertEquals("2024-05-04", stored.getDate());
        assertEquals("00:11:22:33:44:66", stored.getDeviceId());
    }
}
