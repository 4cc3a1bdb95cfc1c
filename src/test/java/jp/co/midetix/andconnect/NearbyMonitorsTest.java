/*
 * Tests the Dashboard's nearby-monitor panel and its hand-off to the cooldevicelibrary. Monitors
 * are queued on the shadow Bluetooth LE scanner before login so the Dashboard's scan finds them.
 * With one monitor, the take-measurement action starts the library's MainActivity at once; with
 * two, a picker dialog comes first. The last test inserts measurement records into the library's
 * database and ends the library session. The Dashboard must then turn the valid records into blood
 * pressure readings in the user's database and leave none unread in the library.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.data.database.CdlDatabaseManager;
import jp.co.midetix.cooldevicelibrary.data.database.item.BaseItem;
import jp.co.midetix.cooldevicelibrary.data.database.item.MeasurementResultItem;

/** The nearby-monitors panel on the Dashboard starts the library, and its results become BP readings. */
@RunWith(RobolectricTestRunner.class)
public class NearbyMonitorsTest {

    /**
     * The adapter comes from the application's BluetoothManager, so devices and scan results added
     * through it are visible to the app under test.
     */
    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A monitor advertising the Blood Pressure service, found by the Dashboard's scan. */
    static BluetoothDevice advertise(String address, String name) {
        // getRemoteDevice gives a device for the MAC address. Its name can only be set through the
        // shadow, since the Android API has no setter.
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The raw advertisement bytes are parsed into a ScanRecord, so the scan result carries the
        // advertised service named in the Javadoc.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {3, 0x03, 0x10, 0x18});
        // Each test calls advertise before dashboard, so the result is already queued when the
        // Dashboard starts scanning.
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
        return device;
    }

    static Activity dashboard(String first) throws Exception {
        Ui.createAccount(first, first.toLowerCase() + "@example.com", "Secret12");
        Activity dashboard = Ui.logIn(first.toLowerCase() + "@example.com", "Secret12");
        // Idling runs the work the Dashboard posted during start-up before the test inspects the
        // panel.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    @Test
    public void oneMonitorStartsTheLibraryAtOnce() throws Exception {
        advertise("00:11:22:33:44:01", "UA-1");
        Activity dashboard = dashboard("Olga");
        // The monitor found shows the panel's arrow strip; the arrow opens the panel.
        View panel = dashboard.findViewById(R.id.cdl_detected_layout);
        // After 300 ms the slide animation has finished. The panel is then moved down by exactly
        // the animation layout's height, so only part of it, the arrow strip, is on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(dashboard.findViewById(R.id.cdl_detected_animation_layout).getHeight(), panel.getTranslationY(), 0.5f);
        assertTrue(panel.getTranslationY() > 0 && panel.getTranslationY() < panel.getHeight());
        dashboard.findViewById(R.id.cdl_arrow_text_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After the arrow click and another 300 ms, a translation of 0 means the panel is fully
        // open.
        assertEquals(0f, panel.getTranslationY(), 0.5f);

        dashboard.findViewById(R.id.detected_take_measurement_layout).performClick();
        // With a single monitor, the click starts MainActivity directly, with no picker in
        // between.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void twoMonitorsOfferAPickerAndStartThePickedOne() throws Exception {
        advertise("00:11:22:33:44:01", "UA-1");
        advertise("00:11:22:33:44:02", "UB-2");
        Activity dashboard = dashboard("Pia");

        dashboard.findViewById(R.id.detected_read_stored_data_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With two monitors nothing is started yet, because the choice has to be made in the
        // dialog first.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = (ListView) picker.findViewById(R.id.detected_dialog_device_list);
        assertEquals(2, list.getAdapter().getCount());
        // The scan reports them in no fixed order.
        int wrist = "UB-2".equals(((BluetoothDevice) list.getAdapter().getItem(1)).getName()) ? 1 : 0;
        // wrist is the index of the UB-2 entry, 0 or 1, so the other index must hold UA-1.
        assertEquals("UA-1", ((BluetoothDevice) list.getAdapter().getItem(1 - wrist)).getName());

        // Position and id are both set to that index. Picking it must start MainActivity and
        // dismiss the picker.
        list.performItemClick(null, wrist, wrist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertFalse(picker.isShowing());
    }

    /** A stored BPM record as the library keeps it: flags (pulse), SFLOAT systolic, diastolic, MAP, pulse. */
    static MeasurementResultItem stored(String device, String mail, int systolic, int diastolic, int pulse, boolean kpa, int minute) {
        MeasurementResultItem item = new MeasurementResultItem();
        item.setDeviceName(device);
        item.setUserMailAddress(mail);
        // The flag byte and the second byte of each pressure depend on kpa, so one call builds a
        // record in either unit from the same integers.
        item.setBpmCharacteristicBytes(new byte[] {(byte) (kpa ? 0x05 : 0x04), (byte) systolic, (byte) (kpa ? 0xF0 : 0), (byte) diastolic, (byte) (kpa ? 0xF0 : 0), 0, 0, (byte) pulse, 0});
        Calendar time = Calendar.getInstance();
        // Calendar.getInstance leaves the current milliseconds in place, and the division by 1000
        // drops them, because the library stores whole epoch seconds.
        time.set(2026, Calendar.DECEMBER, 10, 7, minute, 0);
        item.setMeasurementTime((int) (time.getTimeInMillis() / 1000));
        item.setReceivedTime((int) (System.currentTimeMillis() / 1000));
        // A sent flag of 0 marks the record as unread, which is what getCountStoredData counts: 3
        // before the import and 0 after it.
        item.setSentFrag(0);
        return item;
    }

    /**
     * CdlDatabaseManager needs a callback, but the test waits by polling getCountStoredData, so
     * every method is empty.
     */
    static class NoCallback implements CdlDatabaseManager.CdlDatabaseManagerCallback {
        public void onDeleteComplete(CdlDatabaseManager manager, String tag) { }
        public void onUpdateComplete(CdlDatabaseManager manager, String tag) { }
        public void onInsertComplete(CdlDatabaseManager manager, String tag, long newRowIndex) { }
        public void onSelectComplete(CdlDatabaseManager manager, String tag, ArrayList<BaseItem> resultList) { }
        public void onBulkInsertComplete(CdlDatabaseManager manager, String tag, java.util.List<Long> newRowIndexArray) { }
        public void onBulkUpdateComplete(CdlDatabaseManager manager, String tag) { }
    }

    @Test
    public void theLibrarysResultsBecomeBloodPressureReadings() throws Exception {
        advertise("00:11:22:33:44:01", "UA-1");
        Activity dashboard = dashboard("Rita");
        dashboard.findViewById(R.id.detected_take_measurement_layout).performClick();
        // Building the library activity from the intent the Dashboard started gives it the same
        // extras as a real launch.
        ActivityController<MainActivity> session = Robolectric.buildActivity(MainActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        MainActivity library = session.get();

        // What the library stored during the session: one reading in mmHg, one in kPa (17.0/10.6 kPa), one failed.
        ArrayList<BaseItem> results = new ArrayList<BaseItem>();
        results.add(stored("UA-1", "rita@example.com", 128, 82, 66, false, 45));
        results.add(stored("UA-1", "rita@example.com", 170, 106, 70, true, 5));
        MeasurementResultItem failed = stored("UA-1", "rita@example.com", 0, 0, 0, false, 50);
        // The failed record's bytes are replaced, and it must not become a reading, so only two
        // readings are expected below.
        failed.setBpmCharacteristicBytes(new byte[] {0, (byte) 0xFF, 0x07, (byte) 0xFF, 0x07, (byte) 0xFF, 0x07});
        results.add(failed);
        new CdlDatabaseManager(library, new NoCallback()).bulkInsertMeasurementResult(results);
        // The bulk insert is not awaited through the callback, so the test polls until all three
        // records are counted.
        Ui.waitFor(() -> CoolDeviceLibrary.getCountStoredData(library, "UA-1", "rita@example.com") == 3);

        // Leaving the library tells the Dashboard, which takes the results over.
        session.pause().stop().destroy();
        // The value is polled because the import happens after the library activity is destroyed.
        // 128/82 is the later mmHg record, taken at 07:45 against 07:05 for the kPa one.
        Ui.waitFor(() -> ((TextView) dashboard.findViewById(R.id.tv_dashboard_bp_value)).getText().toString().startsWith("128/82"));
        // Two readings, not three, because the failed record is dropped. Their order is not relied
        // on, so each is picked by its time.
        ArrayList<Lifetrack_infobean> readings = new DataBase(dashboard, "Rita").getBpDetails();
        assertEquals(2, readings.size());
        Lifetrack_infobean mmhg = readings.get(0).getTime().equals("07:45") ? readings.get(0) : readings.get(1);
        Lifetrack_infobean kpa = readings.get(0).getTime().equals("07:05") ? readings.get(0) : readings.get(1);
        assertEquals("66", mmhg.getPulse());
        assertEquals("2026-12-10", mmhg.getDate());
        assertEquals("UA-1", mmhg.getDeviceId());
        // The expected 128/80 match 17.0 and 10.6 kPa converted at about 7.5 mmHg per kPa and
        // rounded: 127.5 becomes 128 and 79.5 becomes 80.
        assertEquals("128", kpa.getSystolic());
        assertEquals("80", kpa.getDiastolic());
        // Read once: they are marked sent in the library.
        assertEquals(0, CoolDeviceLibrary.getCountStoredData(library, "UA-1", "rita@example.com"));
    }
}
