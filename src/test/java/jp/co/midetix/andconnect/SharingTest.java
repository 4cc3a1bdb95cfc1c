/*
 * Checks that the Dashboard's share icon starts SharingActivity and that this screen sets up its
 * pin button. The test asserts the button's image URL, link, description and partner id, and
 * checks the view order inside the frame that holds the button.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.pinterest.pinit.PinItButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Dashboard's share icon opens the sharing screen with its pin button set up. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    @Test
    public void shareIconOpensThePinButtonWithImageUrlAndDescription() throws Exception {
        Ui.createAccount("Fay", "fay@example.com", "Secret12");
        Activity dashboard = Ui.logIn("fay@example.com", "Secret12");
        dashboard.findViewById(R.id.iv_dashboard_share).performClick();
        Activity sharing = AppStart.start(shadowOf(dashboard).getNextStartedActivity());

        assertEquals(SharingActivity.class, sharing.getClass());
        // On the sharing screen the slide menu is removed from layout, not just hidden.
        assertEquals(View.GONE, sharing.findViewById(R.id.slideMenu).getVisibility());
        PinItButton pin = (PinItButton) sharing.findViewById(R.id.pin_it);
        assertEquals("http://placekitten.com/400/300", pin.getImageUrl());
        assertEquals("http://www.acmehealth.example/", pin.getUrl());
        // Only the first line of the description is fixed: a set title followed by a newline.
        assertTrue(pin.getDescription().startsWith("AcmeHealth\n"));
        assertEquals("YOUR_PINTEREST_PARTNER_ID", PinItButton.getPartnerId());
        // The picture is moved under the button.
        FrameLayout frame = (FrameLayout) sharing.findViewById(R.id.pintereset_parent);
        // A FrameLayout draws later children on top, so the picture at index 0 lies beneath the
        // pin button at index 1.
        assertEquals(R.id.btn_pinterest_cuisineresult, frame.getChildAt(0).getId());
        assertEquals(pin, frame.getChildAt(1));
    }
}
