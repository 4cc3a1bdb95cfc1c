/*
 * Shows a small dialog-style screen for one device type with a title, a message, a device image
 * and a link that launches a tutorial video. onCreate reads the title, message and device type
 * from the intent extras, and the type picks both the image and the video id. Only types 1, 6 and
 * 7 have either. The video is started for a result, and when it returns, onActivityResult finishes
 * this screen with RESULT_OK, the same result the close image gives.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialDialog extends Activity {

	/**
	 * Extra keys callers use to pass the title, message and device type.
	 */
	public static String INTENT_KEY_TITLE_TUTORIAL = "com.andmedical.intent.key.title.tutorial";
	public static String INTENT_KEY_MESSAGE_TUTORIAL = "com.andmedical.intent.key.message.tutorial";
	public static String INTENT_KEY_DEVICE_TYPE = "com.andmedical.intent.key.device.type";
	public static int REQUEST_CODE = 201;
	public static int REQUEST_CODE_TUTORIAL = 202;
	protected int scanDeviceType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tutorial_pop_dialog);
		Intent intent = getIntent();
		if (null == intent) {
			this.finish();
		}
		Bundle data = intent.getExtras();
		String title = null;
		String message = null;
		// Without extras the title and message stay null and the type stays 0, so no image or
		// video is chosen; with extras, missing strings become empty text.
		if (null != data) {
			title = data.getString(INTENT_KEY_TITLE_TUTORIAL);
			message = data.getString(INTENT_KEY_MESSAGE_TUTORIAL);
			// getInt returns 0 when the key is absent.
			scanDeviceType = data.getInt(INTENT_KEY_DEVICE_TYPE);
			if (title == null) {
				title = "";
			}
			if (message == null) {
				message = "";
			}
		}
		TextView tvTitle = (TextView) this.findViewById(R.id.dialog_howto);
		tvTitle.setText(title);
		TextView tvName = (TextView) this.findViewById(R.id.deviceName);
		tvName.setText(message);
		ImageView image = (ImageView)findViewById(R.id.deviceImage);
		// Types other than 1, 6 and 7 keep the layout's default image.
		if(scanDeviceType == 1){
			image.setImageResource(R.drawable.ua_ble_cdl);
		}
		else if(scanDeviceType == 7){
			image.setImageResource(R.drawable.ultraconnect);
		}
		else if(scanDeviceType == 6){
			image.setImageResource(R.drawable.uc_tutorial);
		}



		TextView btnLaunchVideo = (TextView) this.findViewById(R.id.launch_video);

		// we define what happens when we hit the button
		btnLaunchVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Sim","enter the onClick function");
				if(scanDeviceType == 1){
					// The &t= suffix is appended to the id, so it ends up as an extra query
					// parameter in the watch URL.
					watchYoutubeVideo("gg07Ky2_VX8&t=2s");
				}
				else if(scanDeviceType == 7){
					watchYoutubeVideo("-3P9z0Qz05c&t=4s");
				}
				else if(scanDeviceType == 6){
					watchYoutubeVideo("dHxaqNMjrJE&t=1s");
				}
			}
		});


		ImageView iv = (ImageView) this.findViewById(R.id.closeImage);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});


	}

	/**
	 * Starts the web watch URL for a result under REQUEST_CODE_TUTORIAL, so returning from the
	 * video reaches onActivityResult and closes this dialog.
	 */
	public void watchYoutubeVideo(String id){
		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+id));
		Intent webIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://www.youtube.com/watch?v="+id));
		try {
			startActivityForResult(webIntent,REQUEST_CODE_TUTORIAL);
		} catch (ActivityNotFoundException ex) {
			startActivityForResult(webIntent,REQUEST_CODE_TUTORIAL);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the video request closes the screen; other request codes are ignored.
		if (requestCode == REQUEST_CODE_TUTORIAL) {
			setResult(RESULT_OK);
			finish();
		}
	}



}
