/*
 * Uploads locally stored blood-pressure readings that are not yet synced to a remote reading
 * service, with one HTTP request per reading. onHandleIntent takes the user and token from the
 * intent, opens that user's DataBase and starts a background task that loads the readings flagged
 * "no". When loading finishes, each index goes to makeJSONPOST, which builds a one-element JSON
 * array and queues an upload task on AsyncTask's serial executor. Upload results add accepted
 * readings to the shared lstInfoSynced list, and the task holding the last index writes that list
 * back to the database.
 */
package jp.co.midetix.andconnect.Services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;
import jp.co.midetix.andconnect.utilities.ANDMedicalUtilities;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadBpReading extends IntentService {

	/**
	 * Opened in onHandleIntent for the login username, before any task starts; both the loader and
	 * the final write-back use it.
	 */
	DataBase db;
	/**
	 * Replaced by the loaded list in the loader's onPostExecute; each upload task compares its
	 * position with this list's last index.
	 */
	ArrayList<Lifetrack_infobean> lstUnsync = new ArrayList<Lifetrack_infobean>();
	/**
	 * Collects each reading answered with status 202, across every upload task of this service
	 * instance, until the last task persists it.
	 */
	ArrayList<Lifetrack_infobean> lstInfoSynced = new ArrayList<Lifetrack_infobean>();
	ConnectionManager connection = new ConnectionManager();
	SharedPreferences.Editor editor;
	SharedPreferences prefs;
String userID, auth_token, deviceid;
	Calendar c = Calendar.getInstance();
	Context cxt =this;

	

	public UploadBpReading() {
		super("UploadBpReading");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Serializes reading i of lstUnsync and queues its upload; i must be a valid index of that
	 * list.
	 */
	private synchronized void makeJSONPOST(ArrayList<Lifetrack_infobean> lstUnsync, int i) {

		Date now = new Date();

		// With the GMT zone set below, the Z pattern renders the offset as +0000.
		SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		sfd.setTimeZone(TimeZone.getTimeZone("GMT"));

		String readingTakenDate = lstUnsync.get(i).getDate();

		// The reading's own time, sent as its stored timestamp (epoch ms), as the activity upload does
		String readingTakenTime = lstUnsync.get(i).getDateTimeStamp();
		String request_timestamp = sfd.format(now);


		// The order here fixes the order of the measurements array: pulse, then systolic, then
		// diastolic.
		String measureMentTypes[] = { "pulse","systolic","diastolic"};



		JSONArray jsonArrayPost;

		jsonArrayPost = new JSONArray();

		if (lstUnsync != null && lstUnsync.size() > 0) {

			JSONObject jsonObjectFinal = new JSONObject();

			try {
				jsonObjectFinal.put("userId", userID);
				jsonObjectFinal.put("readingType", "bp");
				jsonObjectFinal.put("readingTakenTime", readingTakenTime);
				jsonObjectFinal.put("deviceId", "BLE.e1023");

				JSONArray jsonArrayMeasurement = new JSONArray();
				// Each type takes its value from the matching bean getter; pulse is sent in bpm
				// and both pressures in mmHg.
				for (int k = 0; k < measureMentTypes.length; k++) {
					JSONObject jsonObjectdistanceMeasurement = new JSONObject();
					jsonObjectdistanceMeasurement.put("measurementType",
							measureMentTypes[k]);

					if(measureMentTypes[k].equalsIgnoreCase("pulse"))
					{
						jsonObjectdistanceMeasurement.put("units","bpm");
						jsonObjectdistanceMeasurement.put("value", lstUnsync.get(i).getPulse());
						
					}
					else if(measureMentTypes[k].equalsIgnoreCase("systolic"))
					{
						jsonObjectdistanceMeasurement.put("units","mmHg");
						
						jsonObjectdistanceMeasurement.put("value", lstUnsync.get(i).getSystolic());
					}
					
					else if (measureMentTypes[k].equalsIgnoreCase("diastolic")) {
						jsonObjectdistanceMeasurement.put("units","mmHg");
						
						jsonObjectdistanceMeasurement.put("value", lstUnsync.get(i).getDiastolic());
					}
					
					jsonArrayMeasurement.put(jsonObjectdistanceMeasurement);
				}

				JSONObject jsonObjectMetaData = new JSONObject();
				jsonObjectMetaData.put("lastChangedBy", "self");

				jsonObjectFinal.put("measurements", jsonArrayMeasurement);
				jsonObjectFinal.put("metadata", jsonObjectMetaData);

				jsonArrayPost.put(jsonObjectFinal);

			} catch (JSONException e) {
				// The array put is the last step in the try block, so after a JSON error the array
				// is empty and "[]" is still uploaded below.
				e.printStackTrace();
			}
		}


		// The bean and index travel with the task so that its result can flag this exact reading
		// and detect the final one.
		uploadReadingActivityMonitor uploadReading = new uploadReadingActivityMonitor(lstUnsync.get(i), i);
		
		// SERIAL_EXECUTOR runs the uploads one at a time in the order they were queued, so results
		// come back in list order and the last index finishes last.
		uploadReading.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, jsonArrayPost.toString());
	}

	@Override
	protected void onHandleIntent(Intent intent) {


		String username=	intent.getExtras().getString("login_username");
		userID = intent.getExtras().getString("userID");
		auth_token=intent.getExtras().getString("auth_token");
		deviceid=intent.getExtras().getString("deviceid");
		db = new DataBase(UploadBpReading.this, username);
		// Uploads start only from this task's onPostExecute, once the list is loaded.
		getUnsyncedActivityReadings unsyncedReadings = new getUnsyncedActivityReadings();
		unsyncedReadings.execute();
	}

	private class getUnsyncedActivityReadings extends AsyncTask<String, String, ArrayList<Lifetrack_infobean>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<Lifetrack_infobean> doInBackground(String... params) {
			// The blood-pressure readings whose sync flag is "no"; accepted entries are set to "yes".
			ArrayList<Lifetrack_infobean> lstUnsync = db.getBpDetails();
			// Example: flags "no", "yes" and null leave only the first bean, because the match is
			// exact and case-sensitive.
			lstUnsync.removeIf(bean -> !"no".equals(bean.getIsSynced()));
			return lstUnsync;
		}

		@Override
		protected void onPostExecute(ArrayList<Lifetrack_infobean> lstUnsync) {
			// Stored on the service so each upload task can tell whether it holds the final index.
			UploadBpReading.this.lstUnsync = lstUnsync;
			if (lstUnsync != null && lstUnsync.size() > 0) {
				// One makeJSONPOST call per reading; an empty or null list queues nothing, so no
				// write-back happens.
				for (int i = 0; i < lstUnsync.size(); i++) {
					makeJSONPOST(lstUnsync, i);
				}
			}
		}
	}

	private class uploadReadingActivityMonitor extends AsyncTask<String, String, String> {

		Lifetrack_infobean _infoBean = null;

		private int _position;

		public uploadReadingActivityMonitor(Lifetrack_infobean infoBean, int position) {
			_infoBean = infoBean;
			_position = position;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			// A new bean supplies the time zone; when that is null, the device default zone ID is
			// used and then stored back on the bean.
			RegistrationInfoBean regBean = new RegistrationInfoBean();

			/** Get the required time zone of a user **/
			String userTimeZone = regBean.getUserTimeZone();

			/** Check for null timeZone **/
			if (userTimeZone == null)
				userTimeZone = TimeZone.getDefault().getID();

			/** Set the timeZone **/
			regBean.setUserTimeZone(userTimeZone);

			String serviceUrl = null;

			/** Check if the time zone belongs to ADR **/
			boolean tzADR = ANDMedicalUtilities.isTimeZoneADR(userTimeZone);

			// ADR time zones post to the _RUSSIA upload URL constant and all others to
			// UPLOAD_READING_URL.
			if (tzADR) // if adr true
				serviceUrl = AndMedicalConstant.UPLOAD_READING_URL_RUSSIA;
			else
				// if adr false
				serviceUrl = AndMedicalConstant.UPLOAD_READING_URL;

			// params[0] is the JSON string passed to executeOnExecutor, and the auth token comes
			// from the intent.
			String response = connection.uploadReading(serviceUrl, auth_token, params[0]);

			return response;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// A null or empty response leaves the reading unsynced, but it still reaches the
			// last-position check below.
			if (s != null && !s.equalsIgnoreCase("")) {
				try {
					JSONObject response = new JSONObject(s);

					// getString throws when statusCode is absent, and the catch then treats the
					// reading as not accepted.
					String statusCode = response.getString("statusCode");


					if (statusCode.equalsIgnoreCase("202")) {
						// mark the reading as synced and add it to the synced
						// list
						_infoBean.setIsSynced("yes");
						lstInfoSynced.add(_infoBean);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// after the last reading, store all synced data
			if (_position == lstUnsync.size() - 1) {

				// Runs once, on the task with the last index, whatever that task's own result was,
				// and passes the list even when it is empty. Example: three readings answered 202,
				// 500 and 202 give two beans, written when index 2 returns. Both DataBase calls
				// get the same list, in this order.
				db.bpEntry_unsync(lstInfoSynced); // make unSynced data
															// to synced data
				db.bpEntry(lstInfoSynced);
			}
		}
	}

}
