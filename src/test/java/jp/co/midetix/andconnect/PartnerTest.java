/*
 * Tests the partner screen's connect row against WebService. Connecting opens HelpWebActivity on
 * the service's onboarding URL. After that page is requested over HTTP, a newly started
 * PartnerActivity shows the disconnect label. Confirming the revoke dialog turns it back to
 * connect, and a third screen checks this by opening the onboarding page again. For the guest, the
 * row and its divider are hidden.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.WebService;

/** The partner row connects through the onboarding page, revokes after a confirm, hides for the guest. */
@RunWith(RobolectricTestRunner.class)
public class PartnerTest {

    private static final String CONNECT = "Connect to Balance\u00ae Rewards";
    private static final String DISCONNECT = "Disconnect Balance\u00ae Rewards";

    private static String label(Activity partner) {
        return ((TextView) partner.findViewById(R.id.ll_set_walgreen_text)).getText().toString();
    }

    @Test
    public void connectOpensTheOnboardingPageAndRevokeDisconnects() throws Exception {
        Ui.createAccount("Erik", "erik@example.com", "Secret12");
        Activity dashboard = Ui.logIn("erik@example.com", "Secret12");
        final Activity partner = Ui.openFromMenu(dashboard, R.id.ll_menu_partners);
        assertEquals(CONNECT, label(partner));

        partner.findViewById(R.id.ll_set_walgreen).performClick();
        // The page is started after a server reply, so the test polls with peek, which leaves the
        // intent queued for getNextStartedActivity.
        Ui.waitFor(() -> shadowOf(partner).peekNextStartedActivity() != null);
        Intent page = shadowOf(partner).getNextStartedActivity();
        assertEquals(HelpWebActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("keyURL");
        // start() returns the service's base URL, and passing url as the message shows the actual
        // value if the check fails.
        assertTrue(url, url.startsWith(WebService.start() + "/onboarding/"));
        Activity web = AppStart.start(page);
        assertEquals("Walgreen Authentication", ((TextView) web.findViewById(R.id.header)).getText().toString());
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview_help)).getLastLoadedUrl());

        // The user finishes the onboarding page (what the web view would load).
        HttpURLConnection onboarding = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, onboarding.getResponseCode());
        onboarding.disconnect();

        // A new screen reads the connection state afresh. The label is polled because it changes
        // only after that read returns.
        final Activity again = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), PartnerActivity.class));
        Ui.waitFor(() -> DISCONNECT.equals(label(again)));
        again.findViewById(R.id.ll_set_walgreen).performClick();
        // Revoking needs confirmation, which the alert's positive button gives.
        Ui.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> CONNECT.equals(label(again)));

        // The server agrees: a fresh screen stays "connect".
        final Activity third = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), PartnerActivity.class));
        // The fresh screen opening the onboarding page again shows that the revoke reached the
        // server, not just this screen's label.
        third.findViewById(R.id.ll_set_walgreen).performClick();
        Ui.waitFor(() -> shadowOf(third).peekNextStartedActivity() != null);
        assertEquals(HelpWebActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGuestHasNoPartnerRow() throws Exception {
        // The service is started so that the screens have a server to reach, even though the guest
        // logs into no account.
        WebService.start();
        Activity login = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.tv_guest).performClick();
        Activity partner = Ui.openFromMenu(AppStart.start(shadowOf(login).getNextStartedActivity()), R.id.ll_menu_partners);
        // Both the row and its divider are GONE, not just invisible, so they take no space in the
        // layout.
        assertEquals(View.GONE, partner.findViewById(R.id.ll_set_walgreen).getVisibility());
        assertEquals(View.GONE, partner.findViewById(R.id.walgreen_divider).getVisibility());
    }
}
