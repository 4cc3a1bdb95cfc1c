/*
 * Checks that the bp manual-entry switch on the settings screen decides whether the Dashboard
 * shows its bp plus button, and that the setting survives a restart. The switch is turned off, the
 * Dashboard it opens is inspected, and then fresh settings and Dashboard instances are built.
 * Because those instances share nothing with the earlier ones, they can only see the setting
 * through stored state. The test also checks that the hidden gravity row still opens its own
 * screen.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A manual-entry switch decides its "+" on the Dashboard; the gravity row stays hidden and joined. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void switchOffHidesThatKindsPlusAndSurvivesARestart() throws Exception {
        Ui.createAccount("Sara", "sara@example.com", "Secret12");
        Activity dashboard = Ui.logIn("sara@example.com", "Secret12");
        Activity settings = Ui.openFromMenu(dashboard, R.id.ll_menu_settings);
        Switch bp = settings.findViewById(R.id.slide_btn_bp);
        // Checking the switch first makes the uncheck a real change whatever state was stored
        // before, because a switch only notifies its listener when its state flips.
        bp.setChecked(true);
        bp.setChecked(false);

        // The Dashboard icon starts a Dashboard; its captured intent is started by hand so the
        // plus button's visibility can be read.
        settings.findViewById(R.id.ibDashBoard_setting).performClick();
        Activity back = AppStart.start(shadowOf(settings).getNextStartedActivity());
        assertEquals(View.INVISIBLE, back.findViewById(R.id.button_plus_bp).getVisibility());

        // This new instance carries none of the first one's state, so an unchecked switch here
        // proves the off setting was saved.
        Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.slide_btn_bp)).isChecked());
        ((Switch) again.findViewById(R.id.slide_btn_bp)).setChecked(true);
        // Re-checking the switch, then building a fresh Dashboard, shows the plus button coming
        // back from the saved setting alone.
        Activity restarted = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.button_plus_bp).getVisibility());

        // The row is invisible, yet performClick still runs its listener, which starts the gravity
        // selection screen.
        View gravity = again.findViewById(R.id.ll_set_gravitational_acceleration);
        assertEquals(View.INVISIBLE, gravity.getVisibility());
        gravity.performClick();
        assertEquals(SelectAccelerationGravityActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
