/*
 * Opens the help row from the dashboard menu and checks the resulting HelpWebActivity: its header
 * reads "Help", its WebView was last asked to load AndMedicalConstant.HELP_URL, and the back arrow
 * finishes it.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.midetix.andconnect.utilities.AndMedicalConstant;

/** The slide menu's help row shows the help page; its back arrow closes it. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpRowShowsTheHelpPage() throws Exception {
        Ui.createAccount("Gus", "gus@example.com", "Secret12");
        Activity dashboard = Ui.logIn("gus@example.com", "Secret12");
        Activity help = Ui.openFromMenu(dashboard, R.id.ll_menu_help);

        assertEquals(HelpWebActivity.class, help.getClass());
        assertEquals("Help", ((TextView) help.findViewById(R.id.header)).getText().toString());
        // The shadow WebView records the URL passed to it without fetching a page. The string must
        // therefore match HELP_URL exactly.
        assertEquals(AndMedicalConstant.HELP_URL, shadowOf((WebView) help.findViewById(R.id.webview_help)).getLastLoadedUrl());
        help.findViewById(R.id.iv_help_back).performClick();
        assertTrue(help.isFinishing());
    }
}
