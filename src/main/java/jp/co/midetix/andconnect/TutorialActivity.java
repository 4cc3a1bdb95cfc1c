/*
 * Shows a tutorial screen with three tappable sections, each opening a video, plus a slide menu
 * and a dashboard shortcut. onCreate binds the views, reads login and visibility values from the
 * private preferences file and from ADSharedPreferences, and passes them to the slide menu's init.
 * The activity is its own click listener. The skip and done buttons toggle the slide menu, and
 * each section opens a fixed video id through watchYoutubeVideo, which tries the YouTube app first
 * and falls back to the web page.
 */
package jp.co.midetix.andconnect;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarivan.SlideMenu;

import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

public class TutorialActivity extends ADBaseActivity implements
		View.OnClickListener {
	private SlideMenu slidemenu;
	LinearLayout ultraconnect_layout, proconnect_layout, plusconnect_layout;
	SharedPreferences prefs;
	ImageView tv_navg_back;
	TextView header;
	ImageButton ibDashBoard;
	ImageView logo;
	Button btn_skip;
	TextView btn_done;
	String username = "";
	String userType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.and_device_tutorial);

		ultraconnect_layout = (LinearLayout) findViewById(R.id.ll_set_ultra_connect);
		proconnect_layout = (LinearLayout) findViewById(R.id.ll_set_pro_connect);
		plusconnect_layout = (LinearLayout) findViewById(R.id.ll_set_plus_connect);
		header = (TextView) findViewById(R.id.header);
		header.setText(getString(R.string.tutorial_header));
		tv_navg_back = (ImageView) findViewById(R.id.tv_Navig_back);
		logo = (ImageView) findViewById(R.id.top_iv_right);
		btn_skip = (Button) findViewById(R.id.skip_button);
		btn_done = (TextView) findViewById(R.id.done_button);

		slidemenu = (SlideMenu) findViewById(R.id.slideMenu);
		slidemenu.setVisibility(View.VISIBLE);

		logo.setVisibility(View.VISIBLE);
		tv_navg_back.setVisibility(View.GONE);

		ultraconnect_layout.setOnClickListener(this);
		proconnect_layout.setOnClickListener(this);
		plusconnect_layout.setOnClickListener(this);
		btn_skip.setOnClickListener(this);
		btn_done.setOnClickListener(this);

		// userType comes from the login_username key of this preferences file, while username
		// reads the same key through ADSharedPreferences; both go to the menu.
		prefs = getSharedPreferences("ANDMEDICAL", Context.MODE_PRIVATE);
		userType = prefs.getString("login_username", "");
		String addvisr = prefs.getString("addnewuservisiblity", "");
		String manageVisr = prefs.getString("manageuservisibility", "");
		String fmgVisr = prefs.getString("frommanagevisibility", "");
		username = ADSharedPreferences.getString("login_username", "");
		String lastName = ADSharedPreferences.getString("login_lastname", "");
		slidemenu.init(this, this, 333, username, userType, addvisr, manageVisr, fmgVisr,lastName);
		slidemenu.setHeaderImage(getResources().getDrawable(R.drawable.logo_small));

		slidemenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidemenu.show();
			}
		});
		// The dashboard is started on top without finishing this screen, so Back returns here.
		ibDashBoard = (ImageButton) findViewById(R.id.ibDashBoard_setting);
		ibDashBoard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(TutorialActivity.this,DashboardActivity.class);

				startActivity(newActivity);
			}
		});
	}

	@Override
	public SlideMenu getSlideMenu() {
		return slidemenu;
	}

	/**
	 * Skip and done behave the same way: each shows the slide menu when hidden and hides it
	 * otherwise. A null menu is ignored.
	 */
	@Override
	public void onClick(View v) {
		String video_id;
		switch (v.getId()) {
		case R.id.done_button:
			if (slidemenu != null) {
				if (!slidemenu.isShown()) {
					slidemenu.show();
				} else {
					slidemenu.hide();
				}
			}
			break;
		case R.id.skip_button:
			if (slidemenu != null) {
				if (!slidemenu.isShown()) {
					slidemenu.show();
				} else {
					slidemenu.hide();
				}
			}
			break;
		// Each section maps to one fixed video id handed to watchYoutubeVideo.
		case R.id.ll_set_ultra_connect:
			video_id = "-3P9z0Qz05c"; 
			watchYoutubeVideo(video_id);
			break;
		case R.id.ll_set_pro_connect:
			video_id = "gg07Ky2_VX8"; 
			watchYoutubeVideo(video_id);
			break;
		case R.id.ll_set_plus_connect:
			video_id = "dHxaqNMjrJE"; 
			watchYoutubeVideo(video_id);
			break;
		default:
			break;
		}

	}


	/**
	 * The vnd.youtube scheme targets an installed YouTube app. When no activity handles it,
	 * startActivity throws ActivityNotFoundException and the same id is opened as a watch URL by
	 * whatever handles web links.
	 */
	public void watchYoutubeVideo(String id){
		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+id));
		Intent webIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://www.youtube.com/watch?v="+id));
		try {
			startActivity(appIntent);
		} catch (ActivityNotFoundException ex) {
			startActivity(webIntent);
		}
	}

}
