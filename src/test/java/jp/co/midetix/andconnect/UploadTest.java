/*
 * Drives the three upload paths end to end against the test web service: the activity upload the
 * dashboard starts first, the blood-pressure upload it starts second, and the activity tracker
 * screen, which uploads on opening. Each test creates an account with Ui.createAccount, fills the
 * user's local store, and logs in so the dashboard queues its services. It then runs the upload
 * and polls with Ui.waitFor until the local sync flags change, since uploads run on real
 * background threads. Results are checked in the local DataBase and by reading back what the
 * server stored.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import jp.co.midetix.andconnect.Services.UploadBpReading;
import jp.co.midetix.andconnect.Services.UploadReadingsService;
import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;

/** Unsynced readings go up to the server; the ones it accepts (202) are marked synced. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Two activity rows with their time, and one without (the server refuses it). */
    private static DataBase storeActivity(Application app, String user) {
        // The store is opened under the account's first name, and every test here passes the same
        // first name it gave Ui.createAccount.
        DataBase db = new DataBase(app, user);
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        // Each pair is steps, then timestamp in epoch milliseconds. The third row's null timestamp
        // is the one the server refuses, so that row stays unsynced with 500 steps.
        String[][] rows = {{"1200", "1764577800000"}, {"3400", "1764664200000"}, {"500", null}};
        for (String[] row : rows) {
            Lifetrack_infobean bean = new Lifetrack_infobean();
            bean.setDate("2026-12-01");
            bean.setTime("08:30");
            bean.setDateTimeStamp(row[1]);
            bean.setDeviceId("tracker");
            // Every row starts as "no", so getUnSyncAcivityDetails("no") counts all three until an
            // upload marks them.
            bean.setIsSynced("no");
            bean.setSteps(row[0]);
            bean.setCal("80");
            bean.setDistance("150");
            bean.setHeartRate("70");
            list.add(bean);
        }
        db.lifetrackentry(list);
        return db;
    }

    /** The user's readings of a type on the stand-in server. */
    private static JSONArray onServer(String type) throws Exception {
        // Reads back through the same ConnectionManager the app uses, with the user id and auth
        // token the log-in saved in ADSharedPreferences. The reply's entity.userReadings array is
        // what comes back.
        String reply = new ConnectionManager().setUpHttpGet(AndMedicalConstant.GET_ACTIVITY_MONITOR_URL
                + ADSharedPreferences.getString("userId", "") + "&reading_type=" + type,
                ADSharedPreferences.getString("auth_token", ""));
        return new JSONObject(reply).getJSONObject("entity").getJSONArray("userReadings");
    }

    @Test
    public void theDashboardsUploadMarksAcceptedActivityRowsSynced() throws Exception {
        Ui.createAccount("Uma", "uma@example.com", "Secret12");
        DataBase db = storeActivity(app, "Uma");
        Activity dashboard = Ui.logIn("uma@example.com", "Secret12");

        // Log-in queues the activity upload as the dashboard's first started service. Robolectric
        // records it but does not run it, so the test builds and starts the service itself.
        Intent upload = shadowOf(dashboard.getApplication()).getNextStartedService();
        Robolectric.buildService(UploadReadingsService.class, upload).create().startCommand(0, 1);
        // Two, not three: only the rows that have a timestamp are accepted.
        Ui.waitFor(() -> db.getUnSyncAcivityDetails("yes").size() == 2);

        assertEquals("500", db.getUnSyncAcivityDetails("no").get(0).getSteps());
        JSONArray stored = onServer("activity");
        assertEquals(2, stored.length());
        assertEquals("1764577800000", stored.getJSONObject(0).getString("readingTakenTime"));
        // In each uploaded reading the steps value sits at measurement index 2. The first stored
        // reading is the 1200-step row.
        assertEquals("1200", stored.getJSONObject(0).getJSONArray("measurements").getJSONObject(2).getString("value"));
    }

    @Test
    public void theBloodPressureUploadSendsBloodPressureRows() throws Exception {
        Ui.createAccount("Bea", "bea@example.com", "Secret12");
        // The blood-pressure row and the activity rows share the user's file, so the test can show
        // that the blood-pressure upload leaves activity rows alone.
        DashboardTest.storeBloodPressure(new DataBase(app, "Bea"), "121", "79", "70");
        DataBase db = storeActivity(app, "Bea");
        Activity dashboard = Ui.logIn("bea@example.com", "Secret12");

        // The first queued service is the activity upload. It is taken off the queue and not run,
        // so only the blood-pressure upload acts.
        shadowOf(dashboard.getApplication()).getNextStartedService();
        Intent upload = shadowOf(dashboard.getApplication()).getNextStartedService();
        Robolectric.buildService(UploadBpReading.class, upload).create().startCommand(0, 1);
        Ui.waitFor(() -> "yes".equals(db.getBpDetails().get(0).getIsSynced()));

        JSONObject bp = onServer("bp").getJSONObject(0);
        assertEquals("1764577800000", bp.getString("readingTakenTime"));
        JSONArray values = bp.getJSONArray("measurements");
        // Measurement index 1 is systolic, and index 2 carries the mmHg units.
        assertEquals("systolic", values.getJSONObject(1).getString("measurementType"));
        assertEquals("121", values.getJSONObject(1).getString("value"));
        assertEquals("mmHg", values.getJSONObject(2).getString("units"));
        // the activity rows are not the blood-pressure upload's
        assertEquals(3, db.getUnSyncAcivityDetails("no").size());
    }

    @Test
    public void theActivityTrackerUploadsThenLeadsToTheDashboard() throws Exception {
        Ui.createAccount("Tia", "tia@example.com", "Secret12");
        DataBase db = storeActivity(app, "Tia");
        Activity dashboard = Ui.logIn("tia@example.com", "Secret12");
        Activity setup = AppStart.start(new Intent(dashboard, DeviceSetUpActivity.class));
        // Choosing the activity tracker on the set-up screen opens LifeTracker, which uploads the
        // stored rows itself without a service being started by the test.
        setup.findViewById(R.id.tv_device_lifetracker).performClick();

        Activity tracker = AppStart.start(shadowOf(setup).getNextStartedActivity());
        assertTrue(tracker instanceof LifeTracker);
        Ui.waitFor(() -> db.getUnSyncAcivityDetails("yes").size() == 2);
        assertEquals(2, onServer("activity").length());

        // The result popup shown after the upload; its save button leads on.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.dialogsave).performClick();
        // Idling runs the click's posted work, so the next activity start and the finish are
        // recorded before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DashboardActivity.class.getName(), shadowOf(tracker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tracker.isFinishing());
    }

    @Test
    public void theActivityTrackerWithNothingToUploadShowsTheResultAtOnce() throws Exception {
        Ui.createAccount("Ned", "ned@example.com", "Secret12");
        Activity dashboard = Ui.logIn("ned@example.com", "Secret12");
        AppStart.start(new Intent(dashboard, LifeTracker.class));

        // No rows were stored, so the only sign the tracker finished is the popup's save button
        // turning visible. Polling allows for that change being posted to the main looper.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogsave).getVisibility() == View.VISIBLE);
    }

    @Test
    public void leavingTheActivityTrackerWhileUploadingStillMarksTheRowsAndShowsNoPopup() throws Exception {
        Ui.createAccount("Lea", "lea@example.com", "Secret12");
        DataBase db = storeActivity(app, "Lea");
        Activity dashboard = Ui.logIn("lea@example.com", "Secret12");
        Activity tracker = AppStart.start(new Intent(dashboard, LifeTracker.class));
        Dialog popup = ShadowDialog.getLatestDialog();
        // Cancelling the popup and pressing back leave the screen while the upload thread is still
        // running.
        popup.cancel();
        tracker.onBackPressed();

        Ui.waitFor(() -> db.getUnSyncAcivityDetails("yes").size() == 2);
        // Runs anything the finished upload posted back to the main thread before checking that
        // the popup stays hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
    }
}
