/*
 * Lets the user pick one of seven user slots during pairing, shows any names already stored for
 * those slots, and returns the chosen slot's name and number to the calling activity. onCreate
 * reads a name array and a number array from the launching intent and hands them to populateView,
 * which fills the seven text boxes and attaches focus listeners. Focusing a box writes the login
 * name into it and records that box's index in textBoxValue. The confirm button then reads that
 * box's text and number and finishes with RESULT_OK, while Back returns Guest with number 8.
 * Binding to the BLE service is separate: once it connects, onServiceConnected forwards the
 * current userName and userNumber to the service.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.Arrays;

import jp.co.midetix.andconnect.gatt.BleConnectService;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/**
 * Activity for selecting the user slot during Transtek BLE pairing
 */
public class TranstekPairing extends Activity {


	/**
	 * Set by the confirm handler and read again in onServiceConnected, so the service receives
	 * whatever was last confirmed, or null and 0 if confirm was never pressed.
	 */
	private String userName;
	private int userNumber;
	/**
	 * Slot index 1 to 7 of the box that last gained focus; it stays 0 until a box is focused,
	 * which sends the confirm handler to the Guest branch.
	 */
	private int textBoxValue;
	/**
	 * Boxes for slots 1 to 7, looked up in populateView; they are null until it runs.
	 */
	private EditText p1user,p2user,p3user,p4user,p5user,p6user,p7user;
	protected BleConnectService mBleService;

	/**
	 * boolean value for connect service binding status
	 */
	private boolean mIsServiceBind = false;



	/**
	 * Stores the service from the binder before calling the activity's own callback, so
	 * mBleService is already set when onServiceConnected reads it.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get connect service from binder so that BLE connection method can be called
			mBleService = ((BleConnectService.BleConnectionBinder) service)
					.getService();
			TranstekPairing.this.onServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// On disconnected, set connect service instance to null
			mBleService = null;
			TranstekPairing.this.onServiceDisconnected();
		}
	};

	/**
	 * Maps textBoxValue to the matching box and slot number. For example, after the third box was
	 * focused textBoxValue is 3, so p3user's text and number 3 are returned. Any other value,
	 * including the initial 0, yields Guest and 8.
	 */
	private View.OnClickListener mOnConfirmButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d("Sim","Clicked the Ok button in transtek and textBox value is " + textBoxValue);
			Intent data = new Intent();
			if(textBoxValue == 1){
				userName = p1user.getText().toString();
				userNumber = 1;
			}
			else if(textBoxValue == 2){
				userName = p2user.getText().toString();
				userNumber = 2;
			}
			else if(textBoxValue == 3){
				userName = p3user.getText().toString();
				userNumber = 3;
			}
			else if(textBoxValue == 4){
				userName = p4user.getText().toString();
				userNumber = 4;
			}
			else if(textBoxValue == 5){
				userName = p5user.getText().toString();
				userNumber = 5;
			}
			else if(textBoxValue == 6){
				userName = p6user.getText().toString();
				userNumber = 6;
			}
			else if(textBoxValue == 7){
				userName = p7user.getText().toString();
				userNumber = 7;
			}
			else{
				userName = "Guest";
				userNumber = 8;
			}
			Log.d("Sim","The username saved is " + userName);
			Log.d("Sim","The userNumber saved is " + userNumber);
			// The caller reads these two extra keys to learn the selection.
			data.putExtra("transtek_username",userName);
			data.putExtra("transtek_usernumber",userNumber);
			setResult(RESULT_OK, data);
			finish();
		}
	};


	/**
	 * Bind BLE connection service
	 */
	protected void doBindService() {
		bindService(new Intent(TranstekPairing.this, BleConnectService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		// The flag is set when the bind is requested, not when the connection arrives, so
		// doUnbindService still unbinds if onServiceConnected never ran.
		mIsServiceBind = true;
	}

	/**
	 * Unbind BLE connection service
	 */
	protected void doUnbindService() {
		// Keeps unbindService from being called twice or without a prior bind.
		if (mIsServiceBind) {

			// Detach our existing connection.
			unbindService(mConnection);
			mIsServiceBind = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		setContentView(R.layout.transtek_pairing);
		Log.d("Sim","Invoked the transtek pairing app");
		Bundle bdl = getIntent().getExtras();
		// The launching intent must carry both arrays; a missing bundle or name array throws here,
		// and populateView reads name indexes 0 to 6.
		String[] username = bdl.getStringArray("com.andmedical.transtek.username");
		for( int i=0; i<username.length; i++){
			Log.d("Sim","Each individual name is " + username[i]);
		}
		int[] usernumber = bdl.getIntArray("com.andmedical.transtek.usernumber");
		populateView(username,usernumber);
	}


	/**
	 * Expects usernameCont to hold at least seven entries, while usernumberCont is only logged. It
	 * has to run after setContentView because it looks up views.
	 */
	protected void populateView(String[] usernameCont,int[] usernumberCont){
		Log.d("Sim","Entered case of populateView with username " + Arrays.toString(usernameCont));
		Log.d("Sim","Entered case of populateView with usernumber " + Arrays.toString(usernumberCont));
		Button btn_ok = (Button)findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(mOnConfirmButtonClickListener);
		p1user = (EditText) findViewById(R.id.p1_transtek);
		p2user = (EditText) findViewById(R.id.p2_transtek);
		p3user = (EditText) findViewById(R.id.p3_transtek);
		p4user = (EditText) findViewById(R.id.p4_transtek);
		p5user = (EditText) findViewById(R.id.p5_transtek);
		p6user = (EditText) findViewById(R.id.p6_transtek);
		p7user = (EditText) findViewById(R.id.p7_transtek);
		// Entries containing no_name count as empty slots and leave the box blank; any other entry
		// is shown as the stored name.
		if(!usernameCont[0].contains("no_name")){
			p1user.setText(usernameCont[0]);
		}
		if(!usernameCont[1].contains("no_name")){
			p2user.setText(usernameCont[1]);
		}
		if(!usernameCont[2].contains("no_name")){
			p3user.setText(usernameCont[2]);
		}
		if(!usernameCont[3].contains("no_name")){
			p4user.setText(usernameCont[3]);
		}
		if(!usernameCont[4].contains("no_name")){
			p5user.setText(usernameCont[4]);
		}
		if(!usernameCont[5].contains("no_name")){
			p6user.setText(usernameCont[5]);
		}
		if(!usernameCont[6].contains("no_name")){
			p7user.setText(usernameCont[6]);
		}

		// Read once here; focusing any box overwrites its text with this value, replacing a stored
		// name shown earlier.
		final String userName = ADSharedPreferences.getString("login_username", "");
		
		// Each listener acts only on gaining focus, so losing focus leaves textBoxValue unchanged
		// and it names the box focused last.
		p1user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true){
					Log.d("Sim","User has selected p1");
					p1user.setText(userName);
					textBoxValue = 1;
				}
			}
		});
		
       p2user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true){
					Log.d("Sim","User has selected p2");
					p2user.setText(userName);
					textBoxValue = 2;
				}
			}
		});
       
       p3user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true){
					Log.d("Sim","User has selected p3");
					p3user.setText(userName);
					textBoxValue = 3;
				}
			}
		});
       
       p4user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
  			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true){
					Log.d("Sim","User has selected p4");
					p4user.setText(userName);
					textBoxValue = 4;
				}
			}
		});
       
       p5user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
  			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true){
					Log.d("Sim","User has selected p5");
					p5user.setText(userName);
					textBoxValue = 5;
				}
			}
		});
       
       p6user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
  			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true){
					Log.d("Sim","User has selected p6");
					p6user.setText(userName);
					textBoxValue = 6;
				}
			}
		});
       
       p7user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
 			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true){
					Log.d("Sim","User has selected p7");
					p7user.setText(userName);
					textBoxValue = 7;
				}
			}
		});
	}

	/**
	 * Call-back method of ServiceConnection
	 */
	protected void onServiceConnected() {
		// Pass the selected user to the BLE service
		Log.d("Sim","Entered the onServiceConnected in transtek pairing");
		// The service is null after a disconnect, and then nothing is sent.
		if(mBleService!=null){
			Log.d("Sim","Calling the functionHandler in transtek pairing");
			// Sends the last confirmed name and number; before confirm they are null and 0.
			mBleService.functionHandler(userName,userNumber);
		}
		else{
			Log.d("Sim","BLE service is null in transtek pairing");
		}
	}

	/**
	 * Call-back method of ServiceConnection
	 */
	protected void onServiceDisconnected() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("SN", "Transtek onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("SN", "Transtek  onPause");
	}

	/**
	 * Back is treated as a Guest choice, not a cancel: the result is RESULT_OK with number 8, the
	 * same as confirming with no box focused.
	 */
	@Override
	public void onBackPressed() {
		Log.d("Sim","Pressing the onBackPressed now");
		Intent data = new Intent();
		data.putExtra("transtek_username","Guest");
		data.putExtra("transtek_usernumber",8);
		setResult(RESULT_OK, data);
		finish();
	}

}
