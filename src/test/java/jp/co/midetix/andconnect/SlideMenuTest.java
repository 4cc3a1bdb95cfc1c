/*
 * Checks the slide menu on the Dashboard. It opens on a click, the dashboard row closes it and
 * starts the Dashboard again, and sign-out clears the stored login and returns to log-in. The
 * sign-out step needs a confirmation alert to be accepted and the looper idled before its effects
 * can be asserted.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.brarivan.SlideMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/** The slide menu opens its screens and signs out. */
@RunWith(RobolectricTestRunner.class)
public class SlideMenuTest {

    @Test
    public void rowsOpenTheirScreensAndSignOutReturnsToLogIn() throws Exception {
        Ui.createAccount("Dora", "dora@example.com", "Secret12");
        Activity dashboard = Ui.logIn("dora@example.com", "Secret12");
        SlideMenu menu = (SlideMenu) dashboard.findViewById(R.id.slideMenu);

        // Clicking the menu view shows it, and while it is open the goal value row stays out of
        // layout.
        menu.performClick();
        assertTrue(menu.isShown());
        assertEquals(View.GONE, dashboard.findViewById(R.id.ll_menu_goal_value_setting).getVisibility());
        // The dashboard row both hides the menu and starts a new DashboardActivity.
        dashboard.findViewById(R.id.ll_menu_dashboard).performClick();
        assertFalse(menu.isShown());
        assertEquals(DashboardActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // The menu was closed by the dashboard row, so it is shown again before its sign-out row
        // is clicked.
        menu.show();
        dashboard.findViewById(R.id.ll_menu_signout).performClick();
        // Sign-out only acts after its confirmation alert is accepted and the posted work runs.
        Ui.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the auth token and the username are emptied before LoginActivity is started and the
        // Dashboard finishes.
        assertEquals("", ADSharedPreferences.getString("auth_token", ""));
        assertEquals("", ADSharedPreferences.getString("login_username", ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
    }
}
