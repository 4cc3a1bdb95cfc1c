/*
 * Checks the tutorial rows and the device-setup tutorial pop-up. Each row on the tutorial screen
 * starts a video intent, and a row falls back to a web page when the app intent cannot be
 * resolved. Device setup starts TutorialDialog for a result, carrying the device type. The pop-up
 * closes with RESULT_OK both after its video returns and from its close image.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The tutorial rows open their videos; device setup opens each kind's tutorial pop-up. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void rowsOpenTheVideosInTheAppOrElseOnTheWeb() throws Exception {
        Ui.createAccount("Hana", "hana@example.com", "Secret12");
        Activity dashboard = Ui.logIn("hana@example.com", "Secret12");
        Activity tutorial = Ui.openFromMenu(dashboard, R.id.ll_menu_tutorial);

        tutorial.findViewById(R.id.ll_set_pro_connect).performClick();
        // The first row's intent carries an app URI for the video rather than a web address.
        assertEquals(Uri.parse("vnd.youtube:gg07Ky2_VX8"), shadowOf(tutorial).getNextStartedActivity().getData());

        // Without the video app the web page opens.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=dHxaqNMjrJE"));
        // Only the web intent gets a resolving activity, so only it can start.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, starting an intent that nothing resolves throws, which sends
        // the second row down its web fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tutorial.findViewById(R.id.ll_set_plus_connect).performClick();
        assertEquals(web.getData(), shadowOf(tutorial).getNextStartedActivity().getData());
    }

    @Test
    public void deviceSetupOpensTheKindsTutorialWhichClosesWithOk() throws Exception {
        Activity setup = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), DeviceSetUpActivity.class));
        setup.findViewById(R.id.tv_tutorial_device_1).performClick();
        // The setup row opens the pop-up for a result with TutorialDialog's request code and
        // device type 1.
        ShadowActivity.IntentForResult opened = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(TutorialDialog.REQUEST_CODE, opened.requestCode);
        assertEquals(1, opened.intent.getIntExtra(TutorialDialog.INTENT_KEY_DEVICE_TYPE, 0));

        Activity dialog = AppStart.start(opened.intent);
        assertEquals("Pro connect", ((TextView) dialog.findViewById(R.id.deviceName)).getText().toString());
        dialog.findViewById(R.id.launch_video).performClick();
        ShadowActivity.IntentForResult video = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=gg07Ky2_VX8&t=2s"), video.intent.getData());
        // Back from the video closes the pop-up with RESULT_OK.
        shadowOf(dialog).receiveResult(video.intent, Activity.RESULT_CANCELED, null);
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        // Row 7 opens another kind's pop-up, which closes through its close image with RESULT_OK
        // as well.
        setup.findViewById(R.id.tv_tutorial_device_7).performClick();
        Activity other = AppStart.start(shadowOf(setup).getNextStartedActivityForResult().intent);
        other.findViewById(R.id.closeImage).performClick();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
    }
}
