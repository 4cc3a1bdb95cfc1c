/*
 * Checks the thermometer screen. Readings are written straight into the user's thermometer table,
 * since the test is the only writer. The test then opens the screen from the Dashboard and checks
 * the value, unit, chart points and history rows. A stored value of 0 shows as the error text, and
 * is left out of the chart. With the US unit, values appear in Fahrenheit. The second test clicks
 * a row's move button and checks that the row stays.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/** The thermometer screen shows temperatures in the user's unit and error readings as such. */
@RunWith(RobolectricTestRunner.class)
public class ThermometerTest {

    // Nothing in the app writes thermometer readings yet: the test seeds the user's table.
    private static void seed(DataBase db, String date, String time, String value) {
        // The reading bean supplies the date, time and timestamp in the app's own formats; the
        // device id and synced flag are fixed.
        Lifetrack_infobean r = ChartsUi.reading(date, time);
        db.getWritableDatabase().execSQL("INSERT INTO thermometer (date, time, dateTimeStamp, deviceId, isSynced,"
                + " thermometerValue) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {r.getDate(), r.getTime(), r.getDateTimeStamp(), "TH.1", "yes", value});
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUsersUnitAndErrorReadingsAsErrors() throws Exception {
        Ui.createAccount("Tom", "tom@example.com", "Secret12");
        // The per-user database is opened under the same name passed to createAccount and is
        // closed before log-in opens it again.
        DataBase db = new DataBase(RuntimeEnvironment.getApplication(), "Tom");
        seed(db, "2026-11-04", "08:00", "36.6");
        seed(db, "2026-11-12", "07:00", "0");
        db.close();
        // Storage read and write are granted before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity dashboard = Ui.logIn("tom@example.com", "Secret12");
        // Set after log-in, because log-in writes its own measuringUnit value, as SignUpTest
        // shows.
        ADSharedPreferences.putString("measuringUnit", "US");

        Activity screen = ChartsUi.open(dashboard, dashboard.findViewById(R.id.ll_dashboard_thermometer));
        assertEquals(ThermometerPagerActivity.class, screen.getClass());
        // the latest reading is an error reading
        assertEquals(screen.getString(R.string.value_error), text(screen, R.id.tv_thermometer_value));
        assertEquals("°F", text(screen, R.id.tv_thermometer_unit));

        screen.findViewById(R.id.left_arrow_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Left steps to the earlier reading: 36.6 °C times 9/5 plus 32 gives 97.88 °F, shown with
        // one decimal as 97.9.
        assertEquals("97.9", text(screen, R.id.tv_thermometer_value));
        // The chart holds one point, the unrounded 97.88, because the error reading is not
        // plotted.
        assertEquals(1, ChartsUi.plotted(screen).size());
        assertEquals(97.88f, ChartsUi.plotted(screen).get(0), 0.01f);

        ((Spinner) screen.findViewById(R.id.date_range_change_spinner)).setSelection(3);
        // After the range spinner is set to position 3 and the looper runs, the history list is
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = (ListView) screen.findViewById(R.id.listview_activity_monitor_history);
        TextView[] newest = {
                (TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.tv_temperature),
                (TextView) history.getAdapter().getView(1, null, history).findViewById(R.id.tv_temperature)};
        // History rows run newest first: the error reading, then 97.9.
        assertEquals(Arrays.asList(screen.getString(R.string.value_error), "97.9"),
                Arrays.asList(newest[0].getText().toString(), newest[1].getText().toString()));

        // Back on the list shows the chart again; a second Back closes the screen
        screen.onBackPressed();
        // The first Back returns from the list to the chart without finishing; only the second
        // closes the screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_graph).getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void moveOnATemperatureRowDoesNotCrash() throws Exception {
        Ui.createAccount("Tess", "tess@example.com", "Secret12");
        DataBase db = new DataBase(RuntimeEnvironment.getApplication(), "Tess");
        seed(db, "2026-11-04", "08:00", "36.6");
        db.close();
        // A group entry under this user's e-mail is added to Allaccount.db before log-in.
        new DataBase(RuntimeEnvironment.getApplication(), "Allaccount.db").GroupEntry("tess@example.com", "Uma", "U",
                "uma@example.com", "Secret12", 160, "cm", "FEMALE", 0L, "UTC");
        Activity dashboard = Ui.logIn("tess@example.com", "Secret12");

        Activity screen = ChartsUi.open(dashboard, dashboard.findViewById(R.id.ll_dashboard_thermometer));
        ((Spinner) screen.findViewById(R.id.date_range_change_spinner)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = (ListView) screen.findViewById(R.id.listview_activity_monitor_history);
        // The first history row's move button is clicked and must not throw, and the row count
        // stays at one.
        history.getAdapter().getView(0, null, history).findViewById(R.id.btn_move).performClick();
        // the reading stays listed: nothing here moves a temperature
        assertEquals(1, history.getAdapter().getCount());
    }
}
