/*
 * Shows the partner-connection screen and drives connect, status and disconnect calls for one
 * partner service. onCreate builds the layout, starts a participation lookup, and sets up the
 * partner row based on a guest login and the time zone; it also sets up the slide menu and the
 * dashboard button. The participation task sends a GET with the stored auth token and sets
 * isWalgreensConnected and the row label from the token expiry it reads. Tapping the row reads
 * that flag. When it is false, a connect task opens the onboarding URL it fetches. When it is
 * true, a confirmation dialog starts a revoke task, whose 202 reply clears the flag. All tasks
 * post their results on the UI thread, which is where the shared flag and label are updated.
 */
package jp.co.midetix.andconnect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarivan.SlideMenu;

import java.util.TimeZone;

import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.utilities.ANDMedicalUtilities;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The PartnerActivity class is the blue print/controller where we decide which
 * elements are made visible or off and also launches the relating icons
 */

public class PartnerActivity extends ADBaseActivity {

	/**
	 * Shared by the tasks and the row's click listener. onCreate sets it false, a participation
	 * reply with an unexpired token sets it true, and a 202 revoke reply sets it false again.
	 */
	private Boolean isWalgreensConnected;
	private ImageButton mDashBoardSettingImageButton;
	private SlideMenu mSlideMenu;
	private ImageView mHealthVaultIamgeView;
	private ImageView mWalgreenImageView;
	private TextView mHeaderTextView;
	private LinearLayout mHealthVaultLinearLayout;
	private LinearLayout mWalgreenLinearLayout;
	/**
	 * Assigned only in onCreate when isTimeZoneADR returns false; the tasks write the connect or
	 * disconnect label into it.
	 */
	private TextView mWalgreenTextView;
	private String mUserName = "";
	/**
	 * Read from the same login_username preference as mUserName, so the slide menu receives that
	 * value in both arguments.
	 */
	private String mUserType = "";

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A new bean is created here. If it reports no time zone, the device default ID is stored
		// on it, and that ID decides below whether the partner row is hidden or wired.
		RegistrationInfoBean regInfoBean = new RegistrationInfoBean();

		String timeZone = regInfoBean.getUserTimeZone();
		if (timeZone == null) {
			timeZone = TimeZone.getDefault().getID();
			regInfoBean.setUserTimeZone(timeZone);
		}

		setContentView(R.layout.partners_layout);
		// Reset before the lookup task starts. A tap that comes before the participation reply
		// therefore runs the connect flow.
		isWalgreensConnected = false;
		/* Execute the asyncTask to check if user has participated or not */
		new WalgreenParticipation().execute("");
		mUserType = ADSharedPreferences.getString("login_username",
				"");
		mHeaderTextView = (TextView) findViewById(R.id.header);
		mHeaderTextView.setText(getString(R.string.personal_partners));
		/* The logic to fetch the login user name from the Shared Preferences */
		if (ADSharedPreferences.getString("login_username",
				"").equalsIgnoreCase("Guest")) {
			// Guest login: outside ADR time zones, the partner row and its divider are removed
			// from the layout and no click listener is attached. In ADR zones, the row is left as
			// inflated.
			if (!ANDMedicalUtilities.isTimeZoneADR(timeZone)) {
				mWalgreenLinearLayout = (LinearLayout) findViewById(R.id.ll_set_walgreen);
				mWalgreenTextView = (TextView) findViewById(R.id.ll_set_walgreen_text);
				View walgreenDivider = findViewById(R.id.walgreen_divider);
				mWalgreenLinearLayout.setVisibility(View.GONE);
				walgreenDivider.setVisibility(View.GONE);
			}

		} else {
			// Signed-in user: only outside ADR time zones does the row get a click listener. It
			// chooses between connecting and the revoke confirmation, based on the current flag.
			if (!ANDMedicalUtilities.isTimeZoneADR(timeZone)) {
				mWalgreenLinearLayout = (LinearLayout) findViewById(R.id.ll_set_walgreen);
				mWalgreenTextView = (TextView) findViewById(R.id.ll_set_walgreen_text);
				mWalgreenImageView = (ImageView) findViewById(R.id.image_view_walgreen);
				mWalgreenLinearLayout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Log.d("Sim",
										"Click to launch walgreen page or disconnect");
								if (!isWalgreensConnected) {
									new connectWalgreenServer()
											.execute("");
								} else {
									CreateDialogWalgreenRevoke(getResources()
											.getString(
													R.string.dialog_confirm_walgreen_revoke));

								}

							}
						});
			}

		}
		mHealthVaultLinearLayout = (LinearLayout) findViewById(R.id.ll_set_health_vault);
		findViewById(R.id.health_vault);
		mDashBoardSettingImageButton = (ImageButton) findViewById(R.id.ibDashBoard_setting);
		mSlideMenu = (SlideMenu) findViewById(R.id.slideMenu);

		String addNewUserVisiblity = ADSharedPreferences.getString(
				"addnewuservisiblity", "");
		String manageUserVisiblity = ADSharedPreferences.getString(
				"manageuservisibility", "");
		String fromManageVisiblity = ADSharedPreferences.getString(
				"frommanagevisibility", "");
		String lastName = ADSharedPreferences.getString(
				"login_lastname", "");
		mUserName = ADSharedPreferences.getString(
				"login_username", "");
		// Every preference value missing from storage reaches the menu as an empty string, because
		// each read above defaults to "".
		mSlideMenu.init(this, this,
				333,
				mUserName, mUserType, addNewUserVisiblity,
				manageUserVisiblity, fromManageVisiblity, lastName);
		mSlideMenu.setHeaderImage(getResources().getDrawable(
				R.drawable.logo_small));

		// Tapping the menu view opens it; closing goes through onBackPressed or the menu itself.
		mSlideMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSlideMenu.show();
			}
		});

		mDashBoardSettingImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Always passes false, so the dashboard started from here gets start_sync_hv set
				// to false.
				gotoDashBoardActivity(false);
			}
		});
	}

	/* Launch the dashboard page */
	private void gotoDashBoardActivity(boolean is_start_sync) {

		// The flag travels to the dashboard as the boolean extra start_sync_hv.
		Intent dashboardActivity = new Intent(this, DashboardActivity.class);
		dashboardActivity.putExtra("start_sync_hv",
				is_start_sync);
		startActivity(dashboardActivity);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back toggles the slide menu instead of finishing the activity. When the menu is null,
		// the back press is ignored.
		if (mSlideMenu != null) {
			if (!mSlideMenu.isShown()) {
				mSlideMenu.show();
			} else {
				mSlideMenu.hide();
			}
		}
	}

	@Override
	public SlideMenu getSlideMenu() {
		return mSlideMenu;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/* Fetch the response from the server and updte the TextView */
	private class WalgreenParticipation extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			Log.d("Setting", "Calling preexecute Walgreens");

		}

		/**
		 * Runs off the UI thread. It uses the stored timezone preference, or the device default
		 * written back when that is empty, then sends a GET to the participation endpoint with the
		 * auth_token preference ("" if absent). The raw response string goes to onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {
			Log.d("Sim",
					"Calling the doInBackground function to access walgreens ");
			RegistrationInfoBean registrationInfoBean = new RegistrationInfoBean();
			
			String userTimeZone = ADSharedPreferences.getString(
					"timezone", "");
			Log.d("Sim", "the timezone is" + userTimeZone);
			/*
			 * If the string value returned is null, we set the timezone to the
			 * default timezone of the phone
			 */
			if (userTimeZone == null || userTimeZone.isEmpty()) {
				Log.d("Sim", "The timezone  in login activity is null");

				userTimeZone = TimeZone.getDefault().getID();
				ADSharedPreferences.putString("timezone",
						userTimeZone);

			}
			registrationInfoBean.setUserTimeZone(userTimeZone);
			String authToken = ADSharedPreferences.getString(
					"auth_token", "");
			ConnectionManager httpConnection = new ConnectionManager();
			String result = httpConnection.setUpHttpGet(
					AndMedicalConstant.WALGREEN_PARTICIPATION, authToken);
			Log.d("Sim", "The response received for participation is " + result);
			return result;

		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			/* We have received the response from the server */
			try {
				Log.d("Sim", "The result for participation is the response"
						+ result);
				// A null or malformed reply, a missing statusCode or statusMessage, or any later
				// parse error ends in the catch below. There it is only logged, and the flag and
				// label stay as they were.
				JSONObject resultJSON = new JSONObject(result);
				String status_code = resultJSON
						.getString("statusCode");
				String status_message = resultJSON
						.getString("statusMessage");
				/* If the status code returned is 200 */
				if (status_code
						.equalsIgnoreCase("200")) {
					/* If the entity is found in the response */
					if (resultJSON.has("entity")) {
						JSONArray jSONArrayEntity = resultJSON
								.getJSONArray("entity");
						// Entries without clientId, or with another id, are skipped. The first
						// walgreenssteps entry ends the whole method through the return below.
						for (int i = 0; i < jSONArrayEntity.length(); i++) {
							Log.d("Sim",
									"Enter the scenario where we received entity");
							JSONObject jsonObject = jSONArrayEntity
									.getJSONObject(i);
							if (jsonObject.has("clientId")) {
								String clientId = jsonObject
										.getString("clientId");
								Log.d("Sim", "The client id is " + clientId);
								/* Check for the walgreenssteps appid */
								if (clientId
										.equalsIgnoreCase("walgreenssteps")) {
									Log.d("Sim",
											"The walgreens steps is found");
									String token_expiration_date;
									/* Check if the token_expiration_data is present */
									if (jsonObject
											.has("tokenExpirationDate")) {
										// The value is parsed as epoch milliseconds and compared
										// with the current time. For example, now plus one hour
										// marks the service connected, while a value already past
										// marks it disconnected. A non-numeric value throws into
										// the catch, leaving the state untouched.
										token_expiration_date = jsonObject
												.getString("tokenExpirationDate");

										/*
										 * Check if the expiry date is later than
										 * today
										 */

										if (Long.parseLong(token_expiration_date) > System
												.currentTimeMillis()) {
											Log.d("Sim",
													"This is a valid token id hence its connected");
											isWalgreensConnected = true;
											mWalgreenTextView
													.setText("Disconnect Balance\u00ae Rewards");

										} else {
											isWalgreensConnected = false;
											mWalgreenTextView
													.setText("Connect to Balance\u00ae Rewards");

										}

									}
									// Only the first matching entry counts. If that entry has no
									// tokenExpirationDate, nothing is changed and later entries
									// are never examined.
									return;
								}

							}

						}

					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/* Method to connect to walgreen server */
	private class connectWalgreenServer extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			Log.d("Setting", "Calling preexecute Walgreens");

		}

		@Override
		protected String doInBackground(String... params) {
			Log.d("Sim",
					"Calling the doInBackground function to access walgreens ");
			RegistrationInfoBean registrationInfoBean = new RegistrationInfoBean();
			/* Reading the user time zone from Shared Preferences */
			String userTimeZone = ADSharedPreferences.getString(
					"timezone", "");
			Log.d("Sim", "the timezone is" + userTimeZone);
			/*
			 * If the string value returned is null, we set the timezone to the
			 * default timezone of the phone
			 */
			if (userTimeZone == null || userTimeZone.isEmpty()) {
				Log.d("Sim", "The timezone  in login activity is null");

				userTimeZone = TimeZone.getDefault().getID();
				ADSharedPreferences.putString("timezone",
						userTimeZone);

			}
			registrationInfoBean.setUserTimeZone(userTimeZone);
			/* Reading the auth token string from the shared preferences */
			String authToken = ADSharedPreferences.getString(
					"auth_token", "");
			ConnectionManager httpConnection = new ConnectionManager();
			/* Connect to the server and obtain the response */
			String result = httpConnection.setUpHttpGet(
					AndMedicalConstant.WALGREEN_CONNECT, authToken);
			Log.d("Sim", "The response received is " + result);
			return result;

		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			/* We have received the response from the server */
			try {
				Log.d("Sim", "The result is the response" + result);
				JSONObject resultJSON = new JSONObject(result);
				String status_code = resultJSON
						.getString("statusCode");
				String status_message = resultJSON
						.getString("statusMessage");
				/* If the status code returned is 200 */
				if (status_code
						.equalsIgnoreCase("200")) {
					// On a 200 reply, the entity object must hold initiateOnboardingUrl, which
					// opens in HelpWebActivity through the keyTitle and keyURL extras. Any other
					// status does nothing; a missing field or bad JSON shows the toast. The
					// connection flag is not changed here.
					JSONObject entity = resultJSON
							.getJSONObject("entity");
					String url = entity.getString("initiateOnboardingUrl");
					Log.d("Sim", "The url returned is " + url);
					Intent helpWebActivity = new Intent(PartnerActivity.this,
							HelpWebActivity.class);
					helpWebActivity.putExtra("keyTitle","Walgreen Authentication");
					helpWebActivity.putExtra("keyURL",url);
					startActivity(helpWebActivity);
					

				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(PartnerActivity.this,
						"Unable to connect to Balance\u00ae Rewards. Please try again.",
						Toast.LENGTH_LONG).show();
			}

		}

	}

	/* Dialog to display the walgreen revoke message */
	public AlertDialog CreateDialogWalgreenRevoke(String title) {
		// The dialog is not cancelable, so only Yes or No dismiss it. Yes starts the revoke task,
		// No just cancels, and the shown dialog is returned to the caller.
		AlertDialog alert = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(R.string.dialog_walgreens_revoke)
				.setCancelable(false)
				.setPositiveButton(R.string.text_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								new WalgreenRevoke().execute("");
							}
						})
				.setNegativeButton(R.string.text_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		alert = builder.create();
		alert.show();
		return alert;
	}

	/* Call to the walgreen server to revoke token */
	private class WalgreenRevoke extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			Log.d("Setting", "Calling preexecute Walgreens");

		}

		@Override
		protected String doInBackground(String... params) {
			Log.d("Sim",
					"Calling the doInBackground function to revoke walgreens ");
			RegistrationInfoBean registrationInfoBean = new RegistrationInfoBean();
			/* Reading the time zone from the share preferences */
			String userTimeZone = ADSharedPreferences.getString(
					"timezone", "");
			/*
			 * If the string value returned is null, we set the timezone to the
			 * default timezone of the phone
			 */
			if (userTimeZone == null || userTimeZone.isEmpty()) {
				Log.d("Sim", "The timezone  in login activity is null");

				userTimeZone = TimeZone.getDefault().getID();
				ADSharedPreferences.putString("timezone",
						userTimeZone);

			}
			registrationInfoBean.setUserTimeZone(userTimeZone);
			/* Reading the auth token from the shared preferences */
			String authToken = ADSharedPreferences.getString(
					"auth_token", "");
			// The revoke URL ends with the same client id, walgreenssteps, that the participation
			// scan matches on.
			String revokeUrl = AndMedicalConstant.WALGREEN_REVOKE+"walgreenssteps";
			ConnectionManager httpConnection = new ConnectionManager();
			String resultReceived = httpConnection.setUpHttpDelete(
					revokeUrl, authToken);

			// The reply is parsed here only for logging. A null reply is returned as null, and
			// onPostExecute then does nothing. An unparsable reply is replaced by the literal text
			// "null", which fails to parse as an object in onPostExecute and shows the failure
			// toast.
			try {
				if(resultReceived != null){
					JSONObject jsonObject = new JSONObject(resultReceived);
					Log.d("Sim",
							"The response received for revoke  is "
									+ jsonObject.toString());
				}
				

			} catch (Exception e) {
				e.printStackTrace();
				return "null";

			}

			return resultReceived;

		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			Log.d("Sim", "The result for revoke is" + result);

			try {
				/* Condition to find if the string returned is null or not */
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					String statusCode = jsonObject
							.getString("statusCode");
					Log.d("Sim-Delete",
							"The delete response code in revoke is "
									+ statusCode);

					// Only status 202 counts as revoked. Any other code leaves the flag and label
					// unchanged, with no message.
					if (statusCode
							.equalsIgnoreCase("202")) {
						Log.d("Sim", "Token revoke is successful");
						isWalgreensConnected = false;
						mWalgreenTextView
								.setText("Connect to Balance\u00ae Rewards");

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(PartnerActivity.this,
						"Unable to disconnect Balance\u00ae Rewards. Please try again.",
						Toast.LENGTH_LONG).show();
			}

		}

	}
}
