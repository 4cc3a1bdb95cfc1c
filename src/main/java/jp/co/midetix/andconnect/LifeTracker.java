/*
 * Uploads the activity readings (distance, calories, steps) that the local database marks as
 * unsynced. On creation it reads the stored login values, opens the per-user database and queues a
 * popup that shows only a tutorial image. A background task then loads the unsynced readings, and
 * each one is posted as JSON by its own upload task on the serial executor. Readings the server
 * answers with status 202 are collected and saved back once the upload for the last position
 * finishes. After that the popup switches to a result view whose button leads to
 * DashboardActivity. The popup views, lstUnsync and lstInfoSynced are shared across the dialog
 * runnable and both tasks.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeTracker extends Activity
{
	Context context;
	Button btnsave;
	LinearLayout background;
	ArrayList<Lifetrack_infobean> Lifetrackitems;
	Lifetrack_infobean lt_info=new Lifetrack_infobean();
	DataBase db;
	TextView txt1,txt2,header;
	String localYear;
	Calendar c;
	String formattedDate, monthString,daystring,final_date;
	private static final int REQUEST_ENABLE_BT = 0;
	BluetoothAdapter mBluetoothAdapter;
	boolean bScanning = true;
	Handler handler;
	Dialog dialog;
	int result,i,j=1;
	SQLiteDatabase sqldbObj;
	public String msaveresponse;
	private String auth_token = "";
	private String userID = "";
	/**
	 * Holds the readings loaded from the database; its size tells an upload task whether it
	 * carries the last position.
	 */
	ArrayList<Lifetrack_infobean> lstUnsync =new ArrayList<Lifetrack_infobean>();
	/**
	 * Collects the readings the server accepted, in upload order; they are written to the database
	 * in one go after the last upload.
	 */
	ArrayList<Lifetrack_infobean> lstInfoSynced =new ArrayList<Lifetrack_infobean>();
	private ConnectionManager connection;
	private int uploadPosition=0;

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		connection=new ConnectionManager();
		// Missing preference keys fall back to empty strings, so an absent login gives an empty
		// username, token and user id.
		SharedPreferences sp= getSharedPreferences("ANDMEDICAL", MODE_PRIVATE);
		final String username = sp.getString("login_username", "");
		auth_token = (sp.getString("auth_token", ""));
		userID = (sp.getString("userId", ""));
		db=new DataBase(context,username);
		Lifetrackitems=new ArrayList<Lifetrack_infobean>();
		c = Calendar.getInstance();
		System.out.println("Current time => " + c.getTime());
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yy");
		formattedDate = df.format(c.getTime());
		// The popup shows while the unsynced readings go up.
		Connection_activity();
		new getUnsyncedActivityReadings().execute();
	}

	/**
	 * Builds the popup on the main thread with its text views and button hidden, so only the
	 * tutorial background shows while uploads run. The button dismisses the popup, opens
	 * DashboardActivity and finishes this activity.
	 */
	public void Connection_activity() 
	{
		handler = new Handler();
		Runnable showDialog = new Runnable() 
		{
			@Override
			public void run() {
				dialog = new Dialog(LifeTracker.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCanceledOnTouchOutside(false);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
						Color.TRANSPARENT));
				dialog.setContentView(R.layout.and_popupdevice);
				background = (LinearLayout) dialog.findViewById(R.id.hdn_layout);
				txt1 = (TextView) dialog.findViewById(R.id.text);
				txt2 = (TextView) dialog.findViewById(R.id.text1);
				btnsave = (Button) dialog.findViewById(R.id.dialogsave);
				txt1.setVisibility(View.GONE);
				txt2.setVisibility(View.GONE);
				btnsave.setVisibility(View.GONE);
				background.setBackgroundResource(R.drawable.tutorial_image);
				bScanning = true;
				btnsave.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						dialog.dismiss();
						Intent intent=new Intent(LifeTracker.this, DashboardActivity.class);
						startActivity(intent);
						finish();
					}
				});
				dialog.show();
			}
		};
		// The runnable is queued on the main looper before the loading task is started, so the
		// dialog views exist by the time either task's onPostExecute touches them.
		handler.postDelayed(showDialog, 0);
	}

	/**
	 * Checks whether Bluetooth is on and asks the user to turn it on if not
	 * */
	public boolean isBluetoothEnable() {
		// Always returns true; the enable request is only started here, and the user's answer
		// comes back later to onActivityResult, not to this return value.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBluetoothIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Wraps the reading at position in a one-element JSON array carrying userId, readingType
	 * "activity", the reading's timestamp, three measurements in the fixed order distance,
	 * calories, steps, and metadata lastChangedBy "self". If a JSONException is thrown, the object
	 * is never added and "[]" is sent instead.
	 */
	private synchronized void makeJSONPOST(ArrayList<Lifetrack_infobean> arrLT,int position)
	{
		Date date = new Date();
		SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		sdfSource.setTimeZone(TimeZone.getTimeZone("GMT"));
		String changedDate = arrLT.get(position).getDate();
		// The reading time is the reading's stored timestamp (epoch ms); the stored date is yyyy-MM-dd.
		String dateTodaya = arrLT.get(position).getDateTimeStamp();

		sdfSource.format(date);
		String[] measurementType=new String[]{"distance","calories","steps"};

		JSONArray jsonArray=new JSONArray();
		if(arrLT!=null && arrLT.size()>0)
		{
			JSONObject obj=new JSONObject();
			try {
				obj.put("userId", userID);
				obj.put("readingType", "activity");
				obj.put("readingTakenTime", dateTodaya);

				JSONArray jsonMeasurements=new JSONArray();
				for(int i=0;i<measurementType.length;i++)
				{
					JSONObject jsonMeasurement=new JSONObject();
					jsonMeasurement.put("measurementType", measurementType[i]);
					if(measurementType[i].equalsIgnoreCase("distance"))
					{
						// Only distance takes its unit from the reading; calories and steps use
						// the fixed units "calories" and "scalar".
						jsonMeasurement.put("units", arrLT.get(position).getDistanceUnit());
						jsonMeasurement.put("value", arrLT.get(position).getDistance());
					}
					else if(measurementType[i].equalsIgnoreCase("calories"))
					{
						jsonMeasurement.put("units", "calories");
						jsonMeasurement.put("value", arrLT.get(position).getCal());
					}
					else if(measurementType[i].equalsIgnoreCase("steps"))
					{
						jsonMeasurement.put("units", "scalar");
						jsonMeasurement.put("value", arrLT.get(position).getSteps());
					}

					jsonMeasurements.put(jsonMeasurement);
				}
				JSONObject jsonMetaData=new JSONObject();
				jsonMetaData.put("lastChangedBy", "self");

				obj.put("measurements", jsonMeasurements);
				obj.put("metadata", jsonMetaData);
				jsonArray.put(obj);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// SERIAL_EXECUTOR runs the uploads one at a time in call order, so the task for the last
		// position completes after all earlier ones have added their results.
		new uploadReadingActivityMonitor(arrLT.get(position),position).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,jsonArray.toString());
	}

	private class getUnsyncedActivityReadings extends AsyncTask<String, String, ArrayList<Lifetrack_infobean>>
	{
		@Override
		protected void onPreExecute() 
		{
		}

		@Override
		protected ArrayList<Lifetrack_infobean> doInBackground(String... params) 
		{
			// Asks for readings whose sync flag is "no", the same flag a successful upload sets to
			// "yes".
			return (db.getUnSyncAcivityDetails("no"));
		}

		@Override
		protected void onPostExecute(ArrayList<Lifetrack_infobean> result) 
		{
			// Must be set before any upload finishes, because each upload compares its position
			// against this list's size.
			lstUnsync=result;
			if(result!=null && result.size()>0)
			{

				for(int i=0;i<result.size();i++)
				{
					// Each call queues one upload task; with three readings, positions 0, 1 and 2
					// are queued in that order.
					makeJSONPOST(result,i);
				}
			}
			else
			{
				// Nothing to upload: the result view shows at once.
				background.setBackgroundResource(R.drawable.white_popup);
				txt1.setVisibility(View.VISIBLE);
				txt2.setVisibility(View.VISIBLE);
				btnsave.setVisibility(View.VISIBLE);
			}
		}
	}

	private class uploadReadingActivityMonitor extends AsyncTask<String, String, String>
	{
		Lifetrack_infobean _infoBean=null;
		private int _position=0;
		public uploadReadingActivityMonitor(Lifetrack_infobean infobean,int _uploadPosition) {
			this._infoBean=infobean;
			this._position=_uploadPosition;
		}
		@Override
		protected void onPreExecute() 
		{

		}

		@Override
		protected String doInBackground(String... params) 
		{
			// params[0] is the JSON array string built by makeJSONPOST, sent with the stored auth
			// token.
			return (connection.uploadReading(AndMedicalConstant.UPLOAD_READING_URL, auth_token, params[0]));
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			// Hides the popup after every upload; it is shown again, in its result form, only
			// after the last one.
			dialog.dismiss();
			if(result!=null && !result.equalsIgnoreCase(""))
			{
				try 
				{
					JSONObject obj=new JSONObject(result);
					// Only a statusCode of "202" marks the reading as synced. Any other code, an
					// empty reply or unparseable JSON leaves it out of lstInfoSynced, so it stays
					// unsynced for a later run.
					if(obj.getString("statusCode").equalsIgnoreCase("202"))
					{
						_infoBean.setIsSynced("yes");
						lstInfoSynced.add(_infoBean);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// With three unsynced readings, only the task for position 2 (size 3 minus 1) saves
			// the results and shows the result view.
			if(_position==lstUnsync.size()-1)
			{
				// Both database calls get the same accepted list, which is empty if the server
				// accepted no reading.
				db.lifetrackentryUnsynced(lstInfoSynced);
				db.lifetrackentry(lstInfoSynced);

				background.setBackgroundResource(R.drawable.white_popup);
				txt1.setVisibility(View.VISIBLE);
				txt2.setVisibility(View.VISIBLE);
				btnsave.setVisibility(View.VISIBLE);
				// An activity left with Back while uploading has no window to show the dialog in.
				if(!isFinishing())
				{
					dialog.show();
				}
			}
		}
	}
}
