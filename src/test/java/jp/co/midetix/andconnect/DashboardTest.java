/*
 * Checks two dashboard behaviours in Robolectric. In the first test, a blood-pressure reading is
 * written straight into the user's DataBase before login. The test then reads the value text and
 * pops the started services in order: first UploadReadingsService with its extras, then
 * UploadBpReading. In the second test, an SpO2 reading is stored, its PI is shown on the card, and
 * the spo2 table is emptied behind the dashboard's back. Resuming the activity must then blank the
 * card.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import jp.co.midetix.andconnect.Services.UploadBpReading;
import jp.co.midetix.andconnect.Services.UploadReadingsService;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

/** The dashboard shows the user's latest reading per kind and starts the upload services. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Stores one blood-pressure reading for the DataBase's user through bpEntry, which takes a
     * list. Values are strings. The date, time and timestamp are fixed, and the reading is marked
     * as manual and unsynced. The database is closed at the end, so callers must not reuse db
     * afterwards.
     */
    static void storeBloodPressure(DataBase db, String systolic, String diastolic, String pulse) {
        Lifetrack_infobean bp = new Lifetrack_infobean();
        bp.setSystolic(systolic);
        bp.setDiastolic(diastolic);
        bp.setPulse(pulse);
        bp.setDate("2026-12-01");
        bp.setTime("08:30");
        bp.setDateTimeStamp("1764577800000");
        bp.setDeviceId("manual");
        bp.setIsSynced("no");
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        list.add(bp);
        db.bpEntry(list);
        db.close();
    }

    @Test
    public void showsTheLatestReadingAndStartsTheUploads() throws Exception {
        // The reading is stored before logging in, so it is already in the database when the
        // dashboard is built.
        Ui.createAccount("Carla", "carla@example.com", "Secret12");
        storeBloodPressure(new DataBase(RuntimeEnvironment.getApplication(), "Carla"), "121", "79", "70");
        Activity dashboard = Ui.logIn("carla@example.com", "Secret12");

        TextView bp = (TextView) dashboard.findViewById(R.id.tv_dashboard_bp_value);
        // Only the prefix is compared, because the same view also carries the unit and the pulse
        // (the device test expects "120/79 mmHg  70"-style text there).
        assertTrue(bp.getText().toString().startsWith("121/79"));
        assertTrue(((TextView) dashboard.findViewById(R.id.tv_dashboard_bp_date)).getText().length() > 0);

        // getNextStartedService hands back started services in the order they were started and
        // removes each one. So the first call must yield UploadReadingsService and the second,
        // below, UploadBpReading.
        Intent upload = shadowOf(dashboard.getApplication()).getNextStartedService();
        assertEquals(UploadReadingsService.class.getName(), upload.getComponent().getClassName());
        // The upload intent must carry the login name unchanged, plus a non-empty auth token and
        // user id.
        assertEquals("Carla", upload.getStringExtra("login_username"));
        assertTrue(upload.getStringExtra("auth_token").length() > 0);
        assertTrue(upload.getStringExtra("userID").length() > 0);
        assertEquals(UploadBpReading.class.getName(),
                shadowOf(dashboard.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theSpO2CardIsClearedWhenItsLastReadingIsGone() throws Exception {
        Ui.createAccount("Sina", "sina@example.com", "Secret12");
        Lifetrack_infobean ox = ChartsUi.reading("2026-12-01", "08:30");
        ox.setSpO2("97");
        ox.setSpO2PR("70");
        ox.setSpO2PI("3");
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        list.add(ox);
        DataBase db = new DataBase(RuntimeEnvironment.getApplication(), "Sina");
        db.spo2Entry(list);
        db.close();
        Activity dashboard = Ui.logIn("sina@example.com", "Secret12");
        // The PI text is looked up inside value_layout_pi because disp_data_spo2_value_textview is
        // reused in each value layout of the card; the SpO2 value uses the same id under
        // value_layout_spo2.
        android.view.View card = dashboard.findViewById(R.id.ll_dashboard_spo2);
        TextView pi = (TextView) card.findViewById(R.id.value_layout_pi).findViewById(R.id.disp_data_spo2_value_textview);
        assertEquals("3", pi.getText().toString());

        // The rows are deleted with raw SQL through a separate DataBase, so the dashboard is not
        // told. Only its own reload can notice the change.
        db = new DataBase(dashboard, "Sina");
        db.getWritableDatabase().execSQL("DELETE FROM spo2");
        db.close();
        // Driving onResume directly makes the dashboard refresh. The card must then show empty
        // strings for PI and date rather than keep the old values.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        assertEquals("", pi.getText().toString());
        assertEquals("", ((TextView) card.findViewById(R.id.text_date)).getText().toString());
    }
}
