/*
 * Uploads locally stored activity readings whose sync flag is "no" to a remote reading service,
 * with one HTTP request per reading. onHandleIntent reads the user, token and device fields from
 * the intent, opens that user's DataBase and starts a task that loads the unsynced readings. When
 * loading finishes, each index goes to makeJSONPOST, which builds a four-measurement JSON payload
 * and queues an upload on AsyncTask's serial executor. Upload results add accepted readings to the
 * shared lstInfoSynced list, and the task holding the last index writes that list back through two
 * DataBase calls.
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

public class UploadReadingsService extends IntentService {

	/**
	 * Built in onHandleIntent before any task starts; both the loader and the last upload task
	 * depend on it.
	 */
	DataBase db;
	/**
	 * Holds the loaded list once loading ends; upload tasks read its size to recognise the last
	 * index.
	 */
	ArrayList<Lifetrack_infobean> lstUnsync = new ArrayList<Lifetrack_infobean>();
	/**
	 * Shared by all upload tasks; it grows by one bean per 202 response and is persisted only by
	 * the last task.
	 */
	ArrayList<Lifetrack_infobean> lstInfoSynced = new ArrayList<Lifetrack_infobean>();
	ConnectionManager connection = new ConnectionManager();
	SharedPreferences.Editor editor;
	SharedPreferences prefs;
String userID, auth_token, deviceid;
	Calendar c = Calendar.getInstance();
	Context cxt =this;

	

	public UploadReadingsService() {
		super("UploadReadingsService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Serializes reading i and queues its upload; callers pass the indexes 0 to size-1 of the
	 * loaded list.
	 */
	private synchronized void makeJSONPOST(ArrayList<Lifetrack_infobean> lstUnsync,int i) {
		
		Date now = new Date();
		
		// In GMT, the Z pattern yields an offset of +0000.
		SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		sfd.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		String readingTakenDate = lstUnsync.get(i).getDate() + "T" + lstUnsync.get(i).getTime()+".372"+"-"+"0000";
		
		String request_timestamp = sfd.format(now);
		
		
		// Fixes the order of the measurements array: distance, calories, steps, then pulse.
		String measureMentTypes[] = { "distance","calories","steps","pulse"};
		

		
		JSONArray jsonArrayPost;

		jsonArrayPost = new JSONArray();

		if (lstUnsync != null && lstUnsync.size() > 0) {

			JSONObject jsonObjectFinal = new JSONObject();

			try {
				jsonObjectFinal.put("userId", userID);
				jsonObjectFinal.put("readingType", "activity");
				// readingTakenTime takes the bean's stored timestamp as it is.
				jsonObjectFinal.put("readingTakenTime", lstUnsync.get(i).getDateTimeStamp());
				jsonObjectFinal.put("deviceId", "9DEA020D-1795-3B89-D184-DE7CD609FAD0");

				JSONArray jsonArrayMeasurement = new JSONArray();
				for (int k = 0; k < measureMentTypes.length; k++) {
					JSONObject jsonObjectdistanceMeasurement = new JSONObject();
					jsonObjectdistanceMeasurement.put("measurementType",
							measureMentTypes[k]);
					
					// Distance is the only measurement whose unit comes from the bean; the others
					// use fixed units.
					if(measureMentTypes[k].equalsIgnoreCase("distance"))
					{
						jsonObjectdistanceMeasurement.put("units",lstUnsync.get(i).getDistanceUnit());
						jsonObjectdistanceMeasurement.put("value", lstUnsync.get(i).getDistance());
					}
					else if(measureMentTypes[k].equalsIgnoreCase("calories"))
					{
						jsonObjectdistanceMeasurement.put("units","calories");
						jsonObjectdistanceMeasurement.put("value", lstUnsync.get(i).getCal());
					}
					else if (measureMentTypes[k].equalsIgnoreCase("steps")) {
						jsonObjectdistanceMeasurement.put("units","scalar");
						jsonObjectdistanceMeasurement.put("value", lstUnsync.get(i).getSteps());
					}
					else if (measureMentTypes[k].equalsIgnoreCase("pulse")) {
						jsonObjectdistanceMeasurement.put("units", "bpm");
						// The pulse entry's value is the bean's heart rate.
						jsonObjectdistanceMeasurement.put("value", lstUnsync.get(i).getHeartRate());
					}
					jsonArrayMeasurement.put(jsonObjectdistanceMeasurement);
				}

				JSONObject jsonObjectMetaData = new JSONObject();
				jsonObjectMetaData.put("lastChangedBy", "self");

				jsonObjectFinal.put("measurements", jsonArrayMeasurement);
				jsonObjectFinal.put("metadata", jsonObjectMetaData);

				jsonArrayPost.put(jsonObjectFinal);
				
			} catch (JSONException e) {
				// The array put is the try block's last step, so after a JSON error jsonArrayPost
				// stays empty and "[]" is still uploaded.
				e.printStackTrace();
			}
		}
		
		
		// The task keeps the bean and index so it can flag this reading and recognise the final
		// one.
		uploadReadingActivityMonitor uploadReading = new uploadReadingActivityMonitor(lstUnsync.get(i), i);
		// The serial executor runs uploads strictly one after another, so results come back in the
		// order the readings were queued.
		uploadReading.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, jsonArrayPost.toString());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		

		String username=	intent.getExtras().getString("login_username");
		userID = intent.getExtras().getString("userID");
		auth_token=intent.getExtras().getString("auth_token");
		deviceid=intent.getExtras().getString("deviceid");
		db = new DataBase(UploadReadingsService.this, username);
		getUnsyncedActivityReadings unsyncedReadings = new getUnsyncedActivityReadings();
		unsyncedReadings.execute();
	}

	private class getUnsyncedActivityReadings extends AsyncTask<String, String, ArrayList<Lifetrack_infobean>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<Lifetrack_infobean> doInBackground(String... params) {
			// The query is given the flag value "no" to select unsynced rows.
			ArrayList<Lifetrack_infobean> lstUnsync = db.getUnSyncAcivityDetails("no");
			return lstUnsync;
		}

		@Override
		protected void onPostExecute(ArrayList<Lifetrack_infobean> lstUnsync) {
			// Saved on the service before any upload is queued, so the last-index check sees the
			// full size.
			UploadReadingsService.this.lstUnsync = lstUnsync;
			if (lstUnsync != null && lstUnsync.size() > 0) {
				// An empty or null result starts no uploads and therefore no database write.
				for (int i = 0; i < lstUnsync.size(); i++) {
					makeJSONPOST(lstUnsync,i);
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

			// The time zone comes from a new RegistrationInfoBean; when it is null, the device
			// default zone ID is used and then stored back on the bean.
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

			// Chooses between the _RUSSIA and the standard upload URL constants based on the ADR
			// check.
			if (tzADR) // if adr true
				serviceUrl = AndMedicalConstant.UPLOAD_READING_URL_RUSSIA;
			else
				// if adr false
				serviceUrl = AndMedicalConstant.UPLOAD_READING_URL;

			// Sends the payload string from makeJSONPOST with the intent's auth token; the
			// response body decides the sync flag.
			String response = connection.uploadReading(serviceUrl, auth_token, params[0]);

			return response;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// A missing or empty response skips parsing, and the reading stays unsynced.
			if (s != null && !s.equalsIgnoreCase("")) {
				try {
					JSONObject response = new JSONObject(s);

					// A response without statusCode throws here and is caught, so the reading is
					// not counted.
					String statusCode = response.getString("statusCode");
					
					
					// Case-insensitive match on exactly "202"; other codes, such as "200", do not
					// mark the reading as accepted.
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

				// Fires only for the task whose position equals size-1, after all earlier results.
				// For example, with four readings answered 202, 202, 400 and 202, three beans are
				// written when index 3 returns. An empty list is passed when none were accepted,
				// and the two calls run in this order.
				db.lifetrackentryUnsynced(lstInfoSynced); // make unSynced data
															// to synced data
				db.lifetrackentry(lstInfoSynced);
			}
		}
	}

}
