/*
 * Robolectric tests of the login screen. Ui's helpers create an account and log in through the
 * real screens. The tests then check the started activity, the session values in
 * ADSharedPreferences and the rows in the per-user and all-account databases. A wrong password
 * must leave the user on LoginActivity with the server's alert text and no token. The guest entry
 * must open DashboardActivity, read the database opened without a user name, and start no service.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/** Log in against the stand-in server, and the guest entry. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInStoresTheSessionAndOpensTheDashboard() throws Exception {
        Ui.createAccount("Anna", "anna@example.com", "Secret12");
        Activity dashboard = Ui.logIn("anna@example.com", "Secret12");

        assertTrue(dashboard instanceof DashboardActivity);
        // The last name is not passed to createAccount, so the expected value comes from the
        // account that the helpers set up.
        assertEquals("Anna", ADSharedPreferences.getString("login_username", ""));
        assertEquals("Tester", ADSharedPreferences.getString("login_lastname", ""));
        assertEquals("anna@example.com", ADSharedPreferences.getString("login_email", ""));
        // Only non-emptiness is checked for the token and the user id, because the test does not
        // fix their values.
        assertFalse(ADSharedPreferences.getString("auth_token", "").isEmpty());
        assertFalse(ADSharedPreferences.getString("userId", "").isEmpty());
        assertEquals("cm", ADSharedPreferences.getString("measuringUnit", ""));
        // The per-user database is opened under the first name. Group membership is read from
        // Allaccount.db, where the new account must have exactly one row.
        assertNotNull(new DataBase(dashboard, "Anna").getUserDetailAccount("anna@example.com"));
        assertEquals(1, new DataBase(dashboard, "Allaccount.db").getUserbyGroup("anna@example.com").size());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        Ui.createAccount("Ben", "ben@example.com", "Secret12");
        Activity screen = Ui.logIn("ben@example.com", "Wrong999");

        assertTrue(screen instanceof LoginActivity);
        // The alert text must match the server's reply word for word.
        assertEquals("Invalid e-mail address or password", Ui.alertMessage());
        // With an empty default, an empty result means the failed attempt stored no token.
        assertEquals("", ADSharedPreferences.getString("auth_token", ""));
    }

    @Test
    public void guestEntersTheDashboardWithTheGuestDatabase() throws Exception {
        Activity login = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // The reading goes into the database opened with no user name. The 118/76 shown later
        // proves the guest reads that database.
        DashboardTest.storeBloodPressure(new DataBase(login), "118", "76", "64");
        login.findViewById(R.id.tv_guest).performClick();

        // Under Robolectric the click only records the intent, so the dashboard is launched by
        // hand from it with AppStart.start.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Guest", ADSharedPreferences.getString("login_username", ""));
        Activity dashboard = AppStart.start(next);
        // startsWith allows the shown text to go on after systolic/diastolic, for example with the
        // pulse.
        assertTrue(((TextView) dashboard.findViewById(R.id.tv_dashboard_bp_value)).getText().toString().startsWith("118/76"));
        // The guest has no account: nothing is sent to the server.
        assertNull(shadowOf(login.getApplication()).getNextStartedService());
    }
}
