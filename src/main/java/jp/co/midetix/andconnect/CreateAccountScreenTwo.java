/*
 * Collects e-mail, password and confirmation, and checks them against rules in a fixed order. When
 * all pass, it builds a JSON profile from these fields plus the extras of the starting intent and
 * posts it from a background task. A progress dialog shows while the request runs. A reply whose
 * statusCode contains 201 shows the server's message, and OK then returns to LoginActivity. A
 * failed request or any other reply is shown in an info dialog and leaves the screen open.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import org.json.JSONObject;

import java.util.TimeZone;

import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.utilities.ANDMedicalUtilities;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;

/**
 * Second step of account creation: e-mail and password, checked as when adding a user, then the
 * profile with step one's extras is sent to the server. Created (201) returns to the log-in screen.
 */
public class CreateAccountScreenTwo extends Activity {

    private EditText emailid, password, confirmpassword;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.and_create_account_two);

        emailid = (EditText) findViewById(R.id.et_email);
        password = (EditText) findViewById(R.id.et_password);
        confirmpassword = (EditText) findViewById(R.id.et_cpassword);

        findViewById(R.id.btn_create_accnt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the e-mail is trimmed; the passwords are checked exactly as typed.
                int problem = check(emailid.getText().toString().trim(), password.getText().toString(),
                        confirmpassword.getText().toString());
                // A non-zero result is the string resource id of the message to show.
                if (problem != 0) {
                    inFo(getString(problem));
                } else {
                    new CreateProfileTask().execute(profile());
                }
            }
        });
    }

    /** The message of the first rule the input breaks, or 0. */
    private static int check(String email, String pw, String confirm) {
        // Both password traits are computed up front because several rules below combine them.
        boolean capital = pw.matches(".*[A-Z].*"), digit = pw.matches(".*[0-9].*");
        if (email.isEmpty()) return R.string.info_enter_email_id;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return R.string.info_enter_valid_email_id;
        if (pw.isEmpty()) return R.string.info_enter_password;
        // Short and lacking a capital or a digit gives the combined message. For example, "abc"
        // gets it here, while "Ab1" is short but has both traits and falls through to the
        // length-only message.
        if (pw.length() < 7 && !(capital && digit)) return R.string.info_minimum_length_and_captal_password;
        if (pw.length() < 7) return R.string.info_minimum_length_password;
        // A password of at least 7 characters reaches these checks, so "Abcdefg" fails only on the
        // missing digit.
        if (!capital) return R.string.info_empty_capital_password;
        if (!digit) return R.string.info_empty_number_password;
        // The confirmation is looked at only after the password passes every rule.
        if (confirm.isEmpty()) return R.string.info_confirm_password;
        if (!pw.equals(confirm)) return R.string.info_not_match_password;
        return 0;
    }

    /** The profile as Add_New_User sends it; step one gives no height unit, so it is derived here as there. */
    private JSONObject profile() {
        Intent extras = getIntent();
        String timezone = TimeZone.getDefault().getID();
        JSONObject json = new JSONObject();
        try {
            json.put("firstName", extras.getStringExtra("user_fname"));
            json.put("lastName", extras.getStringExtra("user_lname"));
            // Integer.parseInt throws on a missing or non-numeric height. The catch below then
            // returns the object holding only the names put before it.
            json.put("defaultHeight", Integer.parseInt(extras.getStringExtra("user_height")));
            // The unit is "cm" when isTimeZoneADR accepts the device's time zone id, and "in"
            // otherwise.
            json.put("heightUnit", ANDMedicalUtilities.isTimeZoneADR(timezone) ? "cm" : "in");
            json.put("emailAddress", emailid.getText().toString().trim());
            json.put("password", password.getText().toString());
            // The date of birth travels as a long, with 0 when the extra is absent.
            json.put("dateOfBirth", extras.getLongExtra("user_dob_long", 0));
            json.put("gender", extras.getStringExtra("user_gender"));
            json.put("timezone", timezone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    private void inFo(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_info).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    private class CreateProfileTask extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            // The dialog is kept in the field so onPostExecute can dismiss it.
            progressDialog = ProgressDialog.show(CreateAccountScreenTwo.this,
                    getString(R.string.dialog_progress_wait), getString(R.string.createaccnt), true);
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            try {
                // Any exception from the request or from parsing its reply yields null, which
                // onPostExecute reports as a failure to create the account.
                return new JSONObject(new ConnectionManager().getJSONFromUrl(AndMedicalConstant.CREATE_PROFILE_URL, params[0]));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            progressDialog.dismiss();
            if (reply == null) {
                inFo(getString(R.string.dialog_message_fail_to_create_account));
            } else if (reply.optString("statusCode").contains("201")) {
                // The dialog cannot be cancelled, so the user leaves only through OK.
                new AlertDialog.Builder(CreateAccountScreenTwo.this).setMessage(reply.optString("statusMessage"))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent login = new Intent(CreateAccountScreenTwo.this, LoginActivity.class);
                                // CLEAR_TOP removes the activities above an existing LoginActivity
                                // in the task, and finish() also closes this screen.
                                login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(login);
                                finish();
                            }
                        }).show();
            } else {
                // Other status codes show the server's own message and keep the entered fields for
                // another try.
                inFo(reply.optString("statusMessage"));
            }
        }
    }
}
