/*
 * Checks the app's entry path, in which the splash activity starts LoginActivity and the log-in
 * screen shows its five fields and links. It also checks that the slide-menu library's layout and
 * string ids resolve to their own entry names in the app's resources.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start shows the splash and opens the log-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensLoginWhichShowsItsFields() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After setup the splash has already asked for LoginActivity, which is read from its
        // started intents without starting it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Activity login = AppStart.start(next);
        // E-mail, password, log-in button, create-account link and guest link must all be visible.
        for (int id : new int[] {R.id.et_login_email, R.id.et_login_password, R.id.btn_login,
                R.id.tv_create_account, R.id.tv_guest}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }

    @Test
    public void slideMenuResourcesKeepTheirPinnedIds() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // The library's R ids are looked up through the app's Resources; a wrong id would give
        // another entry name or fail.
        assertEquals("slidemenu_new", res.getResourceEntryName(com.brarivan.R.layout.slidemenu_new));
        assertEquals("side_menu_dashboard", res.getResourceEntryName(com.brarivan.R.string.side_menu_dashboard));
        assertTrue(res.getString(com.brarivan.R.string.side_menu_dashboard).length() > 0);
    }
}
