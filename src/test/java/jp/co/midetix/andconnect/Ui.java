package jp.co.midetix.andconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;
import standin.WebService;

/** Test helpers that drive the app as a user does. */
final class Ui {

    private Ui() {
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The newest dialog that is not a progress dialog, or null. */
    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String alertMessage() {
        return ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Creates an account on the stand-in server, as sign-up does. */
    static void createAccount(String first, String email, String password) throws Exception {
        WebService.start();
        JSONObject profile = new JSONObject().put("firstName", first).put("lastName", "Tester")
                .put("defaultHeight", 170).put("heightUnit", "cm").put("emailAddress", email)
                .put("password", password).put("dateOfBirth", 0L).put("gender", "MALE").put("timezone", "UTC");
        new ConnectionManager().getJSONFromUrl(AndMedicalConstant.CREATE_PROFILE_URL, profile);
    }

    /** Logs in from the log-in screen and returns the activity it opens. */
    static Activity logIn(String email, String password) throws Exception {
        final Activity login = AppStart.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class));
        type(login, R.id.et_login_email, email);
        type(login, R.id.et_login_password, password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || latestAlert() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        return next == null ? login : AppStart.start(next);
    }

    /** Opens a slide-menu row's screen from a screen with the menu. */
    static Activity openFromMenu(Activity screen, int row) throws Exception {
        screen.findViewById(R.id.slideMenu).performClick();
        screen.findViewById(row).performClick();
        return AppStart.start(shadowOf(screen).getNextStartedActivity());
    }
}
