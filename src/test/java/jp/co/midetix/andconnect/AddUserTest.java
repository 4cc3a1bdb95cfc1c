/*
 * Robolectric tests for adding a user from the dashboard's slide menu. openAndFill creates and
 * logs in an owner, opens the add-user screen, fills every field and picks a birth date through
 * the date dialog. The tests then submit online, with a full group, and with every network
 * disconnected. They check the group in the accounts database, the next started activity and any
 * alert. One test runs under an Arabic locale and checks how the age label prints its digits.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.brarivan.SlideMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.midetix.andconnect.entities.DataBase;

/** Add a user from the slide menu, online (server profile and group entry) and offline. */
@RunWith(RobolectricTestRunner.class)
public class AddUserTest {

    /** Logs in, opens "add user" from the menu and fills the form. */
    private static Activity openAndFill(String owner, String email) throws Exception {
        // The owner's login is derived from the lowercased name, and group lookups later use that
        // same value.
        Ui.createAccount(owner, owner.toLowerCase() + "@example.com", "Secret12");
        Activity dashboard = Ui.logIn(owner.toLowerCase() + "@example.com", "Secret12");
        ((SlideMenu) dashboard.findViewById(R.id.slideMenu)).show();
        dashboard.findViewById(R.id.ll_menu_adduser).performClick();
        // The menu click only records an intent; AppStart.start launches it so the form can be
        // filled.
        Activity add = AppStart.start(shadowOf(dashboard).getNextStartedActivity());
        Ui.type(add, R.id.et_firstname, "Hugo");
        Ui.type(add, R.id.et_lastname, "Hill");
        Ui.type(add, R.id.et_email, email);
        Ui.type(add, R.id.et_password, "Secret34");
        Ui.type(add, R.id.et_cpassword, "Secret34");
        add.findViewById(R.id.linear_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 5 is June. The positive button applies the date,
        // and the idle runs the posted UI updates.
        date.updateDate(1985, 5, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return add;
    }

    private static DataBase accounts(Activity activity) {
        // Group membership is read through a DataBase opened with "Allaccount.db" as its name
        // argument instead of a user name.
        return new DataBase(activity, "Allaccount.db");
    }

    @Test
    public void onlineTheUserJoinsTheGroupAndManageUserOpens() throws Exception {
        Activity add = openAndFill("Iris", "hugo@example.com");
        add.findViewById(R.id.btn_create_accnt).performClick();
        // The alert appears only some time after the click, so the test polls for it before
        // pressing its positive button.
        Ui.waitFor(() -> Ui.latestAlert() != null);
        Ui.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Manage_user.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // The group holds two users: the owner at index 0 and the new user at index 1.
        assertEquals(2, accounts(add).getUserbyGroup("iris@example.com").size());
        assertEquals("Hugo", accounts(add).getUserbyGroup("iris@example.com").get(1).getUsername());
        // The server knows the new user too.
        assertEquals(DashboardActivity.class, Ui.logIn("hugo@example.com", "Secret34").getClass());
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void theAgeShowsInALocaleWithOtherDigits() throws Exception {
        Activity add = openAndFill("Nora", "nour@example.com");
        String age = ((TextView) add.findViewById(R.id.txt_dob)).getText().toString();
        // The regex strips only trailing ASCII digits, so the label must be text_age_2 followed by
        // ASCII digits, not Arabic-Indic ones.
        assertEquals(add.getString(R.string.text_age_2), age.replaceAll("[0-9]+$", ""));
    }

    @Test
    public void aFullGroupIsRefused() throws Exception {
        Ui.createAccount("Jane", "jane@example.com", "Secret12");
        Ui.logIn("jane@example.com", "Secret12");
        DataBase db = accounts(Ui.logIn("jane@example.com", "Secret12"));
        // Three members written directly into the owner's group make four with the owner, a group
        // the form then refuses.
        for (String member : new String[] {"a", "b", "c"}) {
            db.GroupEntry("jane@example.com", member, "M", member + "@example.com", "Secret12", 170, "cm", "MALE", 0L, "UTC");
        }
        Activity add = openAndFill("Jane", "kim@example.com");
        add.findViewById(R.id.btn_create_accnt).performClick();

        assertEquals(add.getString(R.string.aleady_filled), ShadowToast.getTextOfLatestToast());
        // The group still holds four, so the refused user was not added.
        assertEquals(4, accounts(add).getUserbyGroup("jane@example.com").size());
    }

    @Test
    public void offlineTheUserIsStoredLocallyAndDeviceSetupOpens() throws Exception {
        Activity add = openAndFill("Lena", "hugo.offline@example.com");
        // Every network is marked disconnected so the form takes its offline path.
        for (NetworkInfo network : ((ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        add.findViewById(R.id.btn_create_accnt).performClick();

        // On the offline path, the new user's account is stored locally.
        assertNotNull(accounts(add).getUserDetailAccount("hugo.offline@example.com"));
        // The device setup start is recorded on the application's shadow, not the add-user
        // activity's.
        assertEquals(DeviceSetUpActivity.class.getName(),
                shadowOf(add.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The offline path shows no alert.
        assertNull(Ui.latestAlert());
    }
}
