/*
 * Checks the manual entry screens and the glucose screen. The glucose input validates the value,
 * saves it and finishes with RESULT_OK. Blood-pressure and SpO2 inputs return their results, which
 * are passed to the dashboard with receiveResult before the user's DataBase is read. The glucose
 * screen pages its readings in a ViewPager, opening on the newest page. Its range spinner switches
 * to a newest-first history list whose delete button removes a row from both the list and the
 * database. Sharing writes a CSV to the cache directory and sends it as a FileProvider URI inside
 * a chooser. A last test checks that the weight field keeps one decimal.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/** Manual entry, and the glucose screen. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseMeterTest {

    /**
     * Builds one glucose reading on top of ChartsUi.reading, with the given value in mg/dL and
     * meal time "1".
     */
    private static Lifetrack_infobean glucose(String date, String time, String value) {
        Lifetrack_infobean bean = ChartsUi.reading(date, time);
        bean.setGlucoseValue(value);
        bean.setGlucoseUnit("mg/dL");
        bean.setGlucoseMealTime("1");
        return bean;
    }

    /**
     * Opens a fresh DataBase for the user, reads every glucose row and closes it. Each call
     * therefore sees what is stored at that moment.
     */
    private static ArrayList<Lifetrack_infobean> glucoseOf(String user) {
        DataBase db = new DataBase(RuntimeEnvironment.getApplication(), user);
        ArrayList<Lifetrack_infobean> list = db.getGlucoseDetails();
        db.close();
        return list;
    }

    /**
     * Each call builds a new DashboardActivity with start_sync_hv set to false. Screens opened
     * from it read the database as it is when the call is made.
     */
    private static Activity dashboard() throws Exception {
        return AppStart.start(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra("start_sync_hv", false));
    }

    @Test
    public void manualGlucoseIsCheckedSavedAndShownOnItsScreen() throws Exception {
        Ui.createAccount("Gina", "gina@example.com", "Secret12");
        Activity dashboard = Ui.logIn("gina@example.com", "Secret12");
        // The plus button is found inside the glucose card, because other cards reuse the
        // button_plus id.
        View plus = dashboard.findViewById(R.id.ll_dashboard_glucose).findViewById(R.id.button_plus);

        Activity input = ChartsUi.open(dashboard, plus);
        // The plus button opens the shared input activity with InputType "glucose". The weight
        // test below opens the same activity with "ws".
        assertEquals("glucose", input.getIntent().getStringExtra("InputType"));
        assertEquals("mg/dL", ((TextView) input.findViewById(R.id.tv_glucose_unit)).getText().toString());

        // 20..600 mg/dL: 19 is refused with the range dialog and nothing is stored
        Ui.type(input, R.id.et_glucose_value, "19");
        input.findViewById(R.id.tv_glucose_save).performClick();
        // The range dialog is only looked for after the main looper has been drained.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text is built from the same string resource with the bounds 20 and 600, so
        // the check does not depend on the wording.
        assertEquals(input.getString(R.string.info_distance_input_range_glucose, "20", "600"), Ui.alertMessage());
        assertTrue(glucoseOf("Gina").isEmpty());
        Ui.latestAlert().dismiss();

        Ui.type(input, R.id.et_glucose_value, "142");
        input.findViewById(R.id.tv_glucose_save).performClick();
        // An in-range value saves, sets RESULT_OK and finishes the input screen.
        assertTrue(input.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());

        // A new dashboard is built after the save. Tapping its glucose card opens
        // GlucoseMeterPagerActivity, where 142 is both the headline value and the only point
        // plotted.
        Activity screen = ChartsUi.open(dashboard(), dashboard().findViewById(R.id.ll_dashboard_glucose));
        assertEquals(GlucoseMeterPagerActivity.class, screen.getClass());
        assertEquals("142", ((TextView) screen.findViewById(R.id.tv_glucose_value)).getText().toString());
        assertEquals(Arrays.asList(142f), ChartsUi.plotted(screen));
    }

    @Test
    public void manualBloodPressureAndSpO2AreStoredByTheDashboard() throws Exception {
        Ui.createAccount("Hugo", "hugo@example.com", "Secret12");
        Ui.logIn("hugo@example.com", "Secret12");
        Activity dashboard = dashboard();

        Activity input = ChartsUi.open(dashboard, dashboard.findViewById(R.id.button_plus_bp));
        Ui.type(input, R.id.systolic_input, "131");
        Ui.type(input, R.id.diastolic_input, "84");
        Ui.type(input, R.id.pulse_input, "66");
        input.findViewById(R.id.tv_bp_save).performClick();
        // The input's result code and result intent are handed to the dashboard. That result is
        // what the reading is stored from, as the DataBase read below confirms.
        shadowOf(dashboard).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());

        input = ChartsUi.open(dashboard, dashboard.findViewById(R.id.ll_dashboard_spo2).findViewById(R.id.button_plus));
        Ui.type(input, R.id.spo_input, "97");
        Ui.type(input, R.id.pulse_input, "61");
        input.findViewById(R.id.tv_save).performClick();
        shadowOf(dashboard).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());

        DataBase hugo = new DataBase(dashboard, "Hugo");
        Lifetrack_infobean bp = hugo.getBpDetails().get(0);
        hugo.close();
        // The four fields are joined so one assertion covers them all. Manual entries carry the
        // device id "manual".
        assertEquals("131/84/66/manual", bp.getSystolic() + "/" + bp.getDiastolic() + "/" + bp.getPulse() + "/" + bp.getDeviceId());
        // a manual SpO2 reading has no PI; the dashboard shows it
        dashboard = dashboard();
        // These checks run on the newly built dashboard, so the texts come from stored rows and
        // not from the instance that received the results.
        assertTrue(((TextView) dashboard.findViewById(R.id.tv_dashboard_bp_value)).getText().toString().startsWith("131/84"));
        View spo2 = dashboard.findViewById(R.id.ll_dashboard_spo2).findViewById(R.id.value_layout_spo2);
        assertEquals("97", ((TextView) spo2.findViewById(R.id.disp_data_spo2_value_textview)).getText().toString());
    }

    @Test
    public void readingsOfTwoWeeksPageDeleteAndExport() throws Exception {
        Ui.createAccount("Ida", "ida@example.com", "Secret12");
        ArrayList<Lifetrack_infobean> list = new ArrayList<Lifetrack_infobean>();
        // Three readings: one earlier reading and two later ones on consecutive days. This
        // produces two pages, with the later pair together on the last page.
        list.add(glucose("2026-11-03", "08:00", "101"));
        list.add(glucose("2026-11-12", "19:30", "155"));
        list.add(glucose("2026-11-13", "07:15", "98"));
        DataBase db = new DataBase(RuntimeEnvironment.getApplication(), "Ida");
        db.entryGlucoseInfo(list);
        db.close();
        // Storage permissions are granted up front so the export at the end can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity first = Ui.logIn("ida@example.com", "Secret12");

        Activity screen = ChartsUi.open(first, first.findViewById(R.id.ll_dashboard_glucose));
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
        // There are two pages and page 1, the last, is current. Its headline is the newest
        // reading, 98, and its plot holds that page's readings in time order: 155 then 98. The
        // right arrow is hidden because no later page exists.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("98", ((TextView) screen.findViewById(R.id.tv_glucose_value)).getText().toString());
        assertEquals(Arrays.asList(155f, 98f), ChartsUi.plotted(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.left_arrow_layout).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.right_arrow_layout).getVisibility());

        // The left arrow moves to page 0, which holds only 101. The left arrow is then hidden too,
        // since this is the first page.
        screen.findViewById(R.id.left_arrow_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("101", ((TextView) screen.findViewById(R.id.tv_glucose_value)).getText().toString());
        assertEquals(Arrays.asList(101f), ChartsUi.plotted(screen));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.left_arrow_layout).getVisibility());

        // History (spinner's last item): newest first; delete the newest
        ((Spinner) screen.findViewById(R.id.date_range_change_spinner)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting spinner position 3 removes the graph area entirely. The history list shows all
        // three readings, not only the current page.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_graph).getVisibility());
        ListView history = (ListView) screen.findViewById(R.id.listview_glucose_history);
        ListAdapter rows = history.getAdapter();
        assertEquals(3, rows.getCount());
        // Row 0 is built straight from the adapter. Newest first means it is 98, and its delete
        // button must shrink both the adapter and the stored rows to two.
        View row = rows.getView(0, null, history);
        assertEquals("98", ((TextView) row.findViewById(R.id.tv_value)).getText().toString());
        row.findViewById(R.id.btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, history.getAdapter().getCount());
        assertEquals(2, glucoseOf("Ida").size());

        // Share on the list tab: the CSV with its rows, sent by mail
        ChartsUi.forgetFileProviderRoots();
        // The logo acts as the share button on the list tab. The started activity is awaited
        // rather than read at once; it is a chooser that wraps the mail intent in EXTRA_INTENT.
        screen.findViewById(R.id.logo).performClick();
        Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("jp.co.midetix.andconnect.fileprovider", uri.getAuthority());
        // The CSV is written to the cache directory under the user name with the suffix .GM.csv.
        File csv = new File(screen.getCacheDir(), "Ida.GM.csv");
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains("\"Reading\""));
        assertTrue(lines.get(1).contains("\"155\",\"mg/dL\""));
        assertNotNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void manualWeightKeepsOneDecimal() throws Exception {
        // No account is created here. The login name is set straight in the preferences, and the
        // input screen opens with InputType "ws" for weight.
        ADSharedPreferences.putString("login_username", "Guest");
        Activity input = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), GlucoseMeterInputActivity.class)
                .putExtra("InputType", "ws"));
        EditText weight = (EditText) input.findViewById(R.id.ws_input);
        weight.setText("72.5");
        // Inserting 3 at index 3 would turn 72.5 into 72.35. The field refuses the second decimal,
        // so the text stays 72.5.
        weight.getText().insert(3, "3");
        assertEquals("72.5", weight.getText().toString());
        input.findViewById(R.id.tv_save).performClick();
        // The weight comes back as a double in the manual_ws bundle and must equal 72.5 exactly.
        assertEquals(72.5, shadowOf(input).getResultIntent().getBundleExtra("manual_ws").getDouble("weight"), 0.0);
    }
}
