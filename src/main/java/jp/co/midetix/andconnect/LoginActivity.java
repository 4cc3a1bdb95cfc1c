/*
 * Runs the log-in screen: the button checks that both fields are filled, then a background task
 * sends them to the server and reads a JSON reply. On success, storeSession writes the session
 * keys to shared preferences, the user's row to a database named after the first name and a group
 * row to "Allaccount.db", and only then opens the dashboard, so the dashboard finds the keys in
 * place. The guest entry skips the server: it blanks the session keys and sets the user name
 * "Guest", which MeasuDataManager reads to pick the guest database.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;

/**
 * Log-in screen started by SplashActivity. A successful log-in stores the session keys, the user's
 * row in the user's database and the user's place in the account group, then opens the dashboard.
 * The guest entry opens the dashboard with the guest database.
 */
public class LoginActivity extends Activity {

    private EditText mEmail;
    private EditText mPassword;
    private Button mLoginButton;
    private TextView mCreateAccount;
    private TextView mGuest;
    /**
     * Created in LoginTask.onPreExecute and dismissed in onPostExecute, so the two must pair up on
     * the same task.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.and_login);

        mEmail = (EditText) findViewById(R.id.et_login_email);
        mPassword = (EditText) findViewById(R.id.et_login_password);
        mLoginButton = (Button) findViewById(R.id.btn_login);
        mCreateAccount = (TextView) findViewById(R.id.tv_create_account);
        mGuest = (TextView) findViewById(R.id.tv_guest);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the e-mail is trimmed, so spaces in the password count as part of it.
                String email = mEmail.getText().toString().trim();
                String password = mPassword.getText().toString();
                if (email.isEmpty() || password.isEmpty()) {
                    showMessage(getString(R.string.login_enter_email_password));
                } else {
                    // The e-mail goes at index 0 and the password at index 1, the order
                    // doInBackground reads them in.
                    new LoginTask().execute(email, password);
                }
            }
        });

        mCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, CreateAccountScreenone.class));
            }
        });

        mGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blanking these keys keeps values from an earlier log-in from reaching the guest
                // session, and for Manage_user it leaves groupName empty.
                for (String key : new String[] {"login_lastname", "login_email", "auth_token", "userId", "groupName"}) {
                    ADSharedPreferences.putString(key, "");
                }
                // MeasuDataManager.syncMeasudata compares this name with "Guest", ignoring case,
                // and opens the guest database on a match.
                ADSharedPreferences.putString("login_username", "Guest");
                openDashboard();
            }
        });
    }

    private void openDashboard() {
        startActivity(new Intent(this, DashboardActivity.class));
        // Finishing removes the log-in screen from the back stack, so Back from the dashboard does
        // not return here.
        finish();
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    /** GET LOGIN_URL with the e-mail and password; the reply's statusCode "200" is a success. */
    private class LoginTask extends AsyncTask<String, Void, JSONObject> {

        private String email;
        private String password;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(LoginActivity.this, getString(R.string.dialog_progress_wait),
                    getString(R.string.dialog_progress_login), true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Kept in fields because storeSession runs later on the main thread and needs both
            // values.
            email = params[0];
            password = params[1];
            try {
                // The encoded e-mail is appended directly to LOGIN_URL, and the password follows
                // as its own query parameter.
                String reply = new ConnectionManager().setUpHttpGet(AndMedicalConstant.LOGIN_URL
                        + encode(email) + "&password=" + encode(password), "");
                return new JSONObject(reply);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            progressDialog.dismiss();
            if (reply == null) {
                showMessage(getString(R.string.login_failed));
            } else if (reply.optString("statusCode").contains("200")) {
                storeSession(reply.optJSONObject("entity"));
                openDashboard();
            } else {
                // The server's own message is shown if there is one; otherwise the generic failure
                // text is shown.
                showMessage(reply.optString("statusMessage", getString(R.string.login_failed)));
            }
        }

        private String encode(String text) throws Exception {
            // URLEncoder writes a space as "+", so the replace turns "a b" from "a+b" into
            // "a%20b". A literal "+" was already encoded as "%2B", so the replace leaves it alone.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        }

        /** Writes the keys the screens read and the user's rows. */
        private void storeSession(JSONObject entity) {
            String firstName = entity.optString("firstName");
            String heightUnit = entity.optString("heightUnit");
            ADSharedPreferences.putString("login_username", firstName);
            ADSharedPreferences.putString("login_lastname", entity.optString("lastName"));
            ADSharedPreferences.putString("login_email", email);
            ADSharedPreferences.putString("auth_token", entity.optString("authToken"));
            ADSharedPreferences.putString("userId", entity.optString("userId"));
            // The logged-in account heads its own group of users.
            ADSharedPreferences.putString("groupName", email);
            // A height unit of "in", in any case, selects "US"; any other value, including an
            // empty one, selects "cm".
            ADSharedPreferences.putString("measuringUnit", heightUnit.equalsIgnoreCase("in") ? "US" : "cm");

            RegistrationInfoBean user = new RegistrationInfoBean();
            user.setUserName(firstName);
            user.setUserLastname(entity.optString("lastName"));
            user.setUserEmail(email);
            user.setUserPassword(password);
            user.setUserSex(entity.optString("gender"));
            // dateOfBirth is read as epoch milliseconds and formatted in the device's time zone. A
            // missing value reads as 0, which gives the epoch's date in that zone.
            user.setUserDateBirth(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(entity.optLong("dateOfBirth"))));
            user.setUserHeight(entity.optString("defaultHeight"));
            user.setUserHeightUnit(heightUnit);
            user.setUserTimeZone(entity.optString("timezone"));
            // A stored row keeps the user's settings.
            DataBase userDb = new DataBase(LoginActivity.this, firstName);
            // The row is written only when none exists for this e-mail, so logging in again keeps
            // the stored settings and adds no duplicate.
            if (userDb.getUserDetailAccount(email) == null) {
                userDb.registerEntry(user);
            }
            userDb.close();

            // Manage_user reads this same database and lists the group named by groupName, which
            // was set to the e-mail just above.
            DataBase accounts = new DataBase(LoginActivity.this, "Allaccount.db");
            accounts.GroupEntry(email, firstName, entity.optString("lastName"), email, password,
                    entity.optInt("defaultHeight"), heightUnit, entity.optString("gender"),
                    entity.optLong("dateOfBirth"), entity.optString("timezone"));
            accounts.close();
        }
    }
}
