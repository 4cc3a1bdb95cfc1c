/*
 * Tests PulseOximeterPagerActivity from end to end. Readings are written to the user's database
 * and uploaded through MeasureUi, and the screen is opened from a fresh Dashboard. The test then
 * checks the plotted values in both styles, deletes from the history list and checks the CSV
 * share. A deleted reading must be gone from the local database and from the server, which
 * MeasureUi.takenTimes is polled for. A second test covers a pulse rate equal to the SpO2 value.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

/** The SpO2 screen charts SpO2 and PR, and a deleted reading is gone locally and on the server. */
@RunWith(RobolectricTestRunner.class)
public class PulseOximeterTest {

    /**
     * Every reading gets the same SpO2PI of 2, which the CSV check below expects as the last
     * field.
     */
    private static Lifetrack_infobean spo2(String date, String time, String spo2, String pr) {
        Lifetrack_infobean bean = ChartsUi.reading(date, time);
        bean.setSpO2(spo2);
        bean.setSpO2PR(pr);
        bean.setSpO2PI("2");
        return bean;
    }

    @Test
    public void chartsSpO2AndPulseRateAndDeletesAReading() throws Exception {
        Ui.createAccount("Olga", "olga@example.com", "Secret12");
        Activity first = Ui.logIn("olga@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        list.add(spo2("2026-11-11", "08:00", "96", "64"));
        list.add(spo2("2026-11-12", "21:10", "98", "71"));
        DataBase db = new DataBase(first, "Olga");
        // The database is closed after writing, before the app opens the same file again.
        db.spo2Entry(list);
        db.close();
        for (Lifetrack_infobean bean : list) {
            // Each reading is uploaded as one spo2 reading with two measurements, spo2 in % and
            // pulse in bpm, so the server holds a copy for the delete check.
            MeasureUi.upload("spo2", bean, "spo2", "%", bean.getSpO2(), "pulse", "bpm", bean.getSpO2PR());
        }
        // Storage permissions are granted before the second login, so the screen opened from it
        // starts with them.
        shadowOf(first.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Logging in again gives a Dashboard that starts after the readings were stored and so can
        // show them.
        Activity dashboard = Ui.logIn("olga@example.com", "Secret12");

        Activity screen = ChartsUi.open(dashboard, dashboard.findViewById(R.id.ll_dashboard_spo2));
        assertEquals(PulseOximeterPagerActivity.class, screen.getClass());
        // The header shows the newest reading: 98 SpO2 with pulse 71.
        assertEquals("98", ((TextView) screen.findViewById(R.id.tv_spo2_value)).getText().toString());
        assertEquals("71", ((TextView) screen.findViewById(R.id.tv_pr_value)).getText().toString());
        // The week page: an SpO2 line and a PR line
        assertEquals(Arrays.asList(96f, 98f, 64f, 71f), ChartsUi.plotted(screen));

        // PR style: the pulse rate alone
        screen.findViewById(R.id.heartbeatrate_value_area).performClick();
        // Tapping the PR area switches to the pulse-rate style, so only the PR values 64 and 71
        // are plotted.
        assertEquals(Arrays.asList(64f, 71f), ChartsUi.plotted(screen));

        // History (the spinner's last item), newest first; delete the newest reading
        ((Spinner) screen.findViewById(R.id.date_range_change_spinner)).setSelection(3);
        // Idling lets the spinner's selection be handled, which brings up the history view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.li_bp_history).getVisibility());
        ListView history = (ListView) screen.findViewById(R.id.listview_pulse_oximeter_history);
        // getView builds row 0 directly without a layout pass. Row 0 is the newest reading, 98.
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("98", ((TextView) row.findViewById(R.id.tv_spo2)).getText().toString());
        row.findViewById(R.id.btn_delete).performClick();
        // Idling lets the delete's follow-up work run before the list and the database are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, history.getAdapter().getCount());
        // Only the older reading, with 96, is left locally.
        assertEquals("96", new DataBase(screen, "Olga").getSpO2Details().get(0).getSpO2());
        // takenTimes joins times with commas, so a server holding only the kept reading returns
        // just its timestamp.
        String kept = list.get(0).getDateTimeStamp();
        // takenTimes throws checked exceptions, which the polling lambda cannot, so they are
        // rethrown unchecked.
        Ui.waitFor(() -> {
            try {
                return MeasureUi.takenTimes("spo2").equals(kept);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // Share on the list tab: the CSV of the remaining reading
        ChartsUi.forgetFileProviderRoots();
        // On the list tab the logo starts the share, and the started activity shows that the file
        // has been written.
        screen.findViewById(R.id.logo).performClick();
        Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The CSV is named after the user with .OX.csv in the cache directory. It holds a header
        // and one row for the remaining reading, whose last fields are SpO2 96, PR 64 and SpO2PI
        // 2.
        List<String> lines = Files.readAllLines(new File(screen.getCacheDir(), "Olga.OX.csv").toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).endsWith("\"96\",\"64\",\"2\""));
    }

    @Test
    public void aPulseRateEqualToTheSpO2IsStillPlotted() throws Exception {
        Ui.createAccount("Odo", "odo@example.com", "Secret12");
        Activity first = Ui.logIn("odo@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        list.add(spo2("2026-11-12", "21:10", "95", "95"));
        DataBase db = new DataBase(first, "Odo");
        db.spo2Entry(list);
        db.close();
        Activity dashboard = Ui.logIn("odo@example.com", "Secret12");

        Activity screen = ChartsUi.open(dashboard, dashboard.findViewById(R.id.ll_dashboard_spo2));
        // Both 95 values are plotted, one on each line, so a PR equal to the SpO2 is neither
        // merged nor dropped.
        assertEquals(Arrays.asList(95f, 95f), ChartsUi.plotted(screen));
    }
}
