/*
 * Drives both sign-up screens against the local web service and checks what each screen refuses.
 * stepOne starts at the log-in link and fills in name, gender, birth date and height on the first
 * screen. It then returns the intent that Continue starts, without starting it. stepTwo starts
 * that intent, enters e-mail and matching passwords, and waits for the alert that the server's
 * answer produces. The full test chains the two, while the other tests start the screens directly
 * to reach their validation alerts.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.wheel.WheelView;
import standin.WebService;

/** Sign-up through both screens against the stand-in server, and the screens' rules. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /** Fills step one from the log-in screen's link and returns the intent it starts. */
    private static Intent stepOne(String first, String last) throws Exception {
        // Starting from the log-in screen's create-account link proves that link leads to step
        // one.
        Activity login = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.tv_create_account).performClick();
        Activity one = AppStart.start(shadowOf(login).getNextStartedActivity());
        Ui.type(one, R.id.et_firstname, first);
        Ui.type(one, R.id.et_lastname, last);
        one.findViewById(R.id.femaleButton).performClick();
        one.findViewById(R.id.linear_date).performClick();
        // The birth-date row opens a DatePickerDialog, which is taken as the latest dialog shown.
        DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
        birth.updateDate(1985, 5, 15);
        birth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date posts work to the main looper; idling runs it before the height is
        // picked.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the height row shows the feet and inch wheels, and Done reads their positions
        // into the single height extra checked later.
        one.findViewById(R.id.spiner_height).performClick();
        ((WheelView) one.findViewById(R.id.wheelHeightUSfeet)).setCurrentItem(3);
        ((WheelView) one.findViewById(R.id.wheelHeightInch)).setCurrentItem(6);
        one.findViewById(R.id.btn_done).performClick();
        one.findViewById(R.id.btn_continue_accnt).performClick();
        // The intent is returned unstarted so the caller can inspect its extras before starting
        // step two.
        return shadowOf(one).getNextStartedActivity();
    }

    private static Activity stepTwo(Intent intent, String email, String password) throws Exception {
        Activity two = AppStart.start(intent);
        Ui.type(two, R.id.et_email, email);
        Ui.type(two, R.id.et_password, password);
        Ui.type(two, R.id.et_cpassword, password);
        two.findViewById(R.id.btn_create_accnt).performClick();
        // Account creation answers asynchronously, so the helper polls until an alert appears
        // rather than asserting at once.
        Ui.waitFor(() -> Ui.latestAlert() != null);
        return two;
    }

    @Test
    public void signUpCreatesTheAccountAndReturnsToLogIn() throws Exception {
        // The server must be running before step two, or the create request has nothing to answer
        // it.
        WebService.start();
        Intent toTwo = stepOne("Fiona", "Fox");
        assertEquals(CreateAccountScreenTwo.class.getName(), toTwo.getComponent().getClassName());
        assertEquals("FEMALE", toTwo.getStringExtra("user_gender"));
        // The feet and inch wheel positions arrive as one height string, and the birth date
        // arrives as a non-zero long.
        assertEquals("66", toTwo.getStringExtra("user_height"));
        assertTrue(toTwo.getLongExtra("user_dob_long", 0) != 0);

        Activity two = stepTwo(toTwo, "fiona@example.com", "Secret12");
        // Accepting the success alert is what starts LoginActivity, so the looper is idled before
        // the started intent is read.
        Ui.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(two).getNextStartedActivity().getComponent().getClassName());

        assertTrue(Ui.logIn("fiona@example.com", "Secret12") instanceof DashboardActivity);
        // Log-in stores the profile in preferences: the last name entered in step one, and the US
        // measuring unit.
        assertEquals("Fox", ADSharedPreferences.getString("login_lastname", ""));
        assertEquals("US", ADSharedPreferences.getString("measuringUnit", ""));

        // The same e-mail again: the server's 400 message, and no way on.
        Activity again = stepTwo(stepOne("Fiona", "Fox"), "fiona@example.com", "Secret12");
        assertTrue(Ui.alertMessage().contains("already exists"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void stepOneAsksForTheBirthDate() throws Exception {
        // Continue with names but no birth date opens the date picker instead of moving on.
        Activity one = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), CreateAccountScreenone.class));
        Ui.type(one, R.id.et_firstname, "Fiona");
        Ui.type(one, R.id.et_lastname, "Fox");
        one.findViewById(R.id.btn_continue_accnt).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertNull(shadowOf(one).getNextStartedActivity());
    }

    @Test
    public void theScreensRefuseAShortNameAndAWeakPassword() throws Exception {
        Activity one = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), CreateAccountScreenone.class));
        // A one-letter first name is the only fault here, so the alert must be the first-name
        // length message.
        Ui.type(one, R.id.et_firstname, "F");
        Ui.type(one, R.id.et_lastname, "Fox");
        // the age shown for a birth date thirty years back, with its space
        one.findViewById(R.id.linear_date).performClick();
        DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        // Going back thirty years and one more day puts the birthday just past, so the age shows
        // as exactly 30, with a space after the colon.
        born.add(Calendar.DAY_OF_MONTH, -1);
        birth.updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
        birth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Age: 30", ((TextView) one.findViewById(R.id.txt_dob)).getText().toString());
        one.findViewById(R.id.btn_continue_accnt).performClick();
        assertEquals(one.getString(R.string.info_length_firstname), Ui.alertMessage());
        assertNull(shadowOf(one).getNextStartedActivity());

        // Step two is started directly, so its password check can be tested without step one's
        // extras.
        Activity two = AppStart.start(new Intent(one, CreateAccountScreenTwo.class));
        Ui.type(two, R.id.et_email, "weak@example.com");
        // The password is long enough and has a digit but no capital letter, which yields the
        // capital-letter alert.
        Ui.type(two, R.id.et_password, "secret12");
        Ui.type(two, R.id.et_cpassword, "secret12");
        two.findViewById(R.id.btn_create_accnt).performClick();
        assertEquals(two.getString(R.string.info_empty_capital_password), Ui.alertMessage());
    }
}
