/*
 * Screen that collects a new group member's first and last name, email, password, sex, birth date
 * and height, checks them, and registers the user. Height comes from a wheel panel inflated into
 * myLayout. The wheels write their values into fields, the Done button commits them to
 * final_metric_height or final_us_height, and the metric and US radio buttons convert the height
 * label between units. The date picker fills finalDate and final_birth_date_timestamp, and the
 * timestamp must be set before the create button passes validation. When online and the group has
 * fewer than four users, callweb_Register sends the data as JSON and, on a 201 reply, stores the
 * user locally and opens Manage_user; when offline the user is stored locally and
 * DeviceSetUpActivity opens.
 */
package jp.co.midetix.andconnect;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brarivan.SlideMenu;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.midetix.andconnect.entities.ANDmedicalCommons;
import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.GroupInfoBean;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;
import jp.co.midetix.andconnect.wheel.ArrayWheelAdapter;
import jp.co.midetix.andconnect.wheel.OnWheelChangedListener;
import jp.co.midetix.andconnect.wheel.OnWheelScrollListener;
import jp.co.midetix.andconnect.wheel.WheelView;

import org.joda.time.DateMidnight;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All form state lives in instance fields, so the view listeners, the wheel callbacks, the date
 * dialog and the callweb_Register task all read and write the same values.
 */
public class Add_New_User extends ADBaseActivity {

	AndMedical_App_Global app_global;
	/**
	 * Users stored under the current group name, loaded once in onCreate. Its size decides whether
	 * registration may start (fewer than 4) and which slide-menu flags are written; it is not
	 * reloaded after a registration.
	 */
	ArrayList<GroupInfoBean> Lstgroupdata;
	/**
	 * USER VARIABLES
	 */
	public static Pattern alphanumeric = Pattern.compile("[A-Za-z0-9]+");
	private TextView spinnerheight, spinnerweight, txtmonth, txtyear, header,
			txtdate;
	TextView continueBtn;
	private LinearLayout linearDate;
	private RadioButton radio_btn_male, radio_btn_female, radio_btn_gender,
			radiobtnmetric, radiobtnUS;
	private Button btncreateaccnt;
	private EditText firstname, lastname, emailid, password, confirmpassword;
	private String response_code;
	private String fname, lname, email1, password1, confrmpassword1;
	private boolean ismale = true;
	ProgressDialog progressDialog;
	private SlideMenu slidemenu;
	private Context context;
	/**
	 * Created with the current date and time when the activity is built. The date picker
	 * overwrites only year, month and day, so the time of day from creation carries into finalDate
	 * and the birth timestamp.
	 */
	private Calendar myCalendar = Calendar.getInstance();
	SimpleDateFormat fmtDate = new SimpleDateFormat(
			"MM"+" "+"dd"+" "+"yyyy");
	/**
	 * These three single-field formatters build the yyyy-MM-dd part of finalDate in updateDisplay.
	 */
	SimpleDateFormat day = new SimpleDateFormat("dd");
	SimpleDateFormat month = new SimpleDateFormat("MM");
	SimpleDateFormat year = new SimpleDateFormat("yyyy");
	private int mYear, mMonth, mDay;
	private int mYear1, mMonth1, mDay1;
	private int yearOld1;



	/**
	 * Set to true by onScrollStarts and to false by onScrollEnds in scrolledListener.
	 */
	private boolean wheelScrolled;

	/**
	 * finalDate holds the chosen birth date as "yyyy-MM-dd HH:mm:s.SSSZ" text; it goes into the
	 * local registration record. statusMessage holds the server's reply text shown in the result
	 * dialog.
	 */
	private String finalDate, statusMessage;
	private String timezoneID;

	/**
	 * COMMON VARIABLES
	 */
	String username = "", userType = "";
	/**
	 * isSpinnerWeight is reset to false each time the height panel opens.
	 */
	boolean isSpinnerWeight = false, isHiddenInfowindow = false;
	static final int DATE_DIALOG_ID = 1;
	LinearLayout hiddenLayout;
	View hiddenInfo;

	/**
	 * Container into which the wheel picker layout is inflated
	 */
	LinearLayout myLayout;
	SharedPreferences prefs;
	String GroupName;
	DataBase dbHandlerObj, data;
	Context ctx;
	/**
	 * Wheels for dialog box
	 */
	WheelView wheelFeet,wheelInches;
	WheelView   wheelMetricDistance;



	RadioGroup radiogrp_sex;
	String[] wheelMenu1 = new String[] { "1", "2", "3", "4", "5" };
	String[] wheelMenu2 = new String[] { "meters" };
	/**
	 * Filled in onCreate with the strings "60" to "241", one per centimetre, so a wheel index plus
	 * 60 gives the height in cm.
	 */
	String[] wheelMenu3 = new String[182];
	String[] wheelMenu4 = new String[] { "cm" };
	/**
	 * Feet choices for the US wheel; the index is feet minus 2, which is why the US conversion
	 * calls setCurrentItem(metrics - 2).
	 */
	String[] Us_height=new String[]{"2","3","4","5","6","7"};
	String[] Us_height1=new String[]{"feet"};
	/**
	 * Inch choices; here the index equals the inch value.
	 */
	String[] Us_height2=new String[]{"0","1","2","3","4","5","6","7","8","9","10","11"};
	String[] Us_height3=new String[]{"inch"};

	String height = "", weight = "";
	String metric_height = "61 cm", us_height = "2 feet 0 inch";


	ConnectionManager connection = new ConnectionManager();
	private String final_height;
	/**
	 * Birth date in epoch milliseconds, set by updateDisplay. While it is 0 the create button
	 * shows the enter-birth-date message instead of registering.
	 */
	long final_birth_date_timestamp;
	/**
	 * final_metric_height is in centimetres; final_us_height is total inches, so 5 feet 7 inches
	 * is stored as 67.
	 */
	int final_metric_height,final_us_height;
	private int weightPosition1 = 0, weightPosition2 = 0, heightPosition1 = 0,
			heightPosition2 = 0;
	String addnewUserVisiblity = "";
	private int heightPositionMetric = 0;
	private int HeightFeetPosition = 0,HeightInchPosition=0;
	/**
	 * Last values read from the wheels. The defaults match index 0 of each wheel: "60" cm, "2"
	 * feet, "0" inches.
	 */
	String metricValue = "60", feetValue = "2",inchValue="0";
	private boolean isChecked;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefs is first taken from getPreferences and then replaced by the "ANDMEDICAL" file;
		// every later read and slideMenuInit use that shared file.
		prefs = getPreferences(0);
		prefs.getString("login_username", "");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.and_create_account);
		context = this;

		prefs = getSharedPreferences("ANDMEDICAL", 0);
		userType=prefs.getString("login_username", "");
		linearDate = (LinearLayout) findViewById(R.id.linear_date);
		txtdate = (TextView) findViewById(R.id.txt_dob);
		header = (TextView) findViewById(R.id.header);
		hiddenLayout = (LinearLayout) findViewById(R.id.hiddenLayout);
		myLayout = (LinearLayout) findViewById(R.id.linearLayout2);
		slidemenu=(SlideMenu)findViewById(R.id.slideMenu);
		slidemenu.setVisibility(View.VISIBLE);
		prefs = getSharedPreferences("ANDMEDICAL", 0);
		GroupName = prefs.getString("groupName", "");
		// Handle on the "Allaccount.db" database, used for the group lookup and for the local
		// registration and group entries.
		dbHandlerObj = new DataBase(context, "Allaccount.db");
		Lstgroupdata = new ArrayList<GroupInfoBean>();
		Lstgroupdata = dbHandlerObj.getUserbyGroup(GroupName);
		spinnerweight = (TextView) findViewById(R.id.spiner_weight);
		spinnerheight = (TextView) findViewById(R.id.spiner_height);

		radiobtnmetric = (RadioButton) findViewById(R.id.radiobtn_metric);
		radiobtnUS = (RadioButton) findViewById(R.id.radiobtn_US);
		continueBtn=(TextView)findViewById(R.id.continueBtn);
		continueBtn.setVisibility(View.GONE);

		radio_btn_male = (RadioButton) findViewById(R.id.radio_btn_male);
		radio_btn_female = (RadioButton) findViewById(R.id.radio_btn_female);
		btncreateaccnt = (Button) findViewById(R.id.btn_create_accnt);

		radiogrp_sex = (RadioGroup) findViewById(R.id.radiogrp_sex);
		firstname = (EditText) findViewById(R.id.et_firstname);
		lastname = (EditText) findViewById(R.id.et_lastname);
		emailid = (EditText) findViewById(R.id.et_email);
		password = (EditText) findViewById(R.id.et_password);
		confirmpassword = (EditText) findViewById(R.id.et_cpassword);

		header.setText(R.string.addnew);

		// Each of the five text fields hides the wheel panel when it gains focus, so the picker
		// does not stay open while the keyboard is used.
		firstname.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					if (myLayout.getVisibility() == View.VISIBLE) {
						myLayout.setVisibility(View.INVISIBLE);

					}
				}
			}
		});
		// Male is preselected, so getCheckedRadioButtonId has a button to return when the form is
		// submitted.
		radiogrp_sex.check(radio_btn_male.getId());

		lastname.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					if (myLayout.getVisibility() == View.VISIBLE) {
						myLayout.setVisibility(View.INVISIBLE);

					}
				}
			}
		});
		emailid.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					if (myLayout.getVisibility() == View.VISIBLE) {
						myLayout.setVisibility(View.INVISIBLE);

					}
				}
			}
		});
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					if (myLayout.getVisibility() == View.VISIBLE) {
						myLayout.setVisibility(View.INVISIBLE);

					}
				}
			}
		});
		confirmpassword
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View arg0, boolean arg1) {
						if (arg1) {
							if (myLayout.getVisibility() == View.VISIBLE) {
								myLayout.setVisibility(View.INVISIBLE);

							}
						}
					}
				});


		// Builds the slide menu from the visibility flags stored in prefs; the same call runs
		// again after a registration attempt rewrites those flags.
		slideMenuInit();
		slidemenu.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				slidemenu.show();
			}
			
		});

		// The wheel layout is inflated with attachToRoot false and then added by hand, so
		// hiddenInfo refers to the panel itself rather than to myLayout.
		hiddenInfo = getLayoutInflater().inflate(R.layout.and_wheel, myLayout,
				false);
		myLayout.addView(hiddenInfo);
		ctx = this;

		// metric height choices in cm
		int minHeight_metric = 60, maxHeight_metric = 242;

		// Fills 182 slots: k = 60 goes to index 0 and k = 241 goes to index 181.
		for (int k = minHeight_metric; k < maxHeight_metric; ++k)
			wheelMenu3[k - minHeight_metric] = k + "";

		/**
		 * Height
		 */

		wheelFeet = initWheelfeet(hiddenInfo, R.id.wheelHeightUSfeet,
				Us_height, 0);
		wheelInches = initWheelInches(hiddenInfo, R.id.wheelHeightInch,
				Us_height2, 0);

		wheelMetricDistance = initWheelMetricDistance(hiddenInfo,
				R.id.wheelHeightMetric, wheelMenu3, 0);
		
		/**
		 * set height value on create account screen
		 */
		spinnerheight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before showing the panel so the two do not overlap.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
						0);

				// Only the unit group for the checked radio button is made visible. The unit wheel
				// is rebuilt on each open and reset to its single item.
				if (radiobtnmetric.isChecked()) {
					wheelMetricDistance.setCurrentItem(heightPositionMetric);

				
					initWheel4(hiddenInfo, R.id.wheelHeightMetricUnit,
							wheelMenu4);

					hiddenInfo.findViewById(R.id.ll_metric).setVisibility(
							View.VISIBLE);
					hiddenInfo.findViewById(R.id.ll_us).setVisibility(
							View.GONE);

				} else if (radiobtnUS.isChecked()) {
					hiddenInfo.findViewById(R.id.ll_metric).setVisibility(
							View.GONE);
					hiddenInfo.findViewById(R.id.ll_us).setVisibility(
							View.VISIBLE);
				
					wheelFeet.setCurrentItem(HeightFeetPosition);
					wheelInches.setCurrentItem(HeightInchPosition);
					initWheel2(hiddenInfo, R.id.wheelHeightFeetUnit, Us_height1);
					initWheel4(hiddenInfo, R.id.wheelHeightInchUnit, Us_height3);
					
				}

				myLayout.setVisibility(View.VISIBLE);
				isSpinnerWeight = false;
			
				
				/**
				 * onclick on done button on metric or US
				 */
				((Button) hiddenInfo.findViewById(R.id.btn_done))
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// The commit happens only while the height field still holds its
								// initial empty string. Metric commits the raw centimetre value;
								// US commits feet times 12 plus inches.
								if (height.equalsIgnoreCase("")) {
									if (radiobtnmetric.isChecked()) {
										spinnerheight.setText(metricValue
												+ " "+"cm");
										final_metric_height=Integer.parseInt(metricValue);
									} else
									{
										spinnerheight.setText(feetValue + " "
												+ "feet" + " " + inchValue + " "
												+ "inch");
										// Example: feetValue "5" and inchValue "7" give 5 * 12 =
										// 60, plus 7 = 67 inches.
										final_us_height=Integer.parseInt(feetValue)*12;
										final_us_height +=Integer.parseInt(inchValue);
									}
										
								}

								myLayout.setVisibility(View.GONE);

							}

						});
			}

		});

		// US units are the default. setChecked does not fire the OnClickListener set below, so no
		// unit conversion runs at startup.
		radiobtnUS.setChecked(true);

		/**
		 * on metric button
		 */
		radiobtnmetric.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int height = 0;
				
				String item=spinnerheight.getText().toString();
				// Converts a label such as "5 feet 7 inch": "feet" becomes ".", "inch" and spaces
				// are removed, giving "5.7", which splits into 5 and 7. (5 * 12 + 7) * 2.54 =
				// 170.18, rounded to 170 cm.
				if (item != null && item.length() > 0 && item.contains("feet")) {
				
				String item_selc= item.replace("feet",".");
				 item_selc=item_selc.replace("inch", "");
				 item_selc=item_selc.replace(" ", "");
				String[] strlist=item_selc.split("\\.");
				 height=(int) Math.round((Integer.parseInt(strlist[0])*12+Integer.parseInt(strlist[1]))*2.54);

				spinnerheight.setText(height + " "+"cm");
				final_metric_height=height;

				}
				// The metric wheel index is centimetres minus 60, because index 0 holds "60".
				wheelMetricDistance.setCurrentItem(height-60);
			

			}
		});

		/**
		 * on US button
		 */

		radiobtnUS.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Converts a label such as "170 cm" to "170". 170 / 30.48 = 5.57 truncates to 5
				// feet; 170 / 2.54 - 60 = 6.93 truncates to 6 inches, so the label becomes "5 feet
				// 6 inch" and the feet wheel moves to index 3.
				String item=spinnerheight.getText().toString();
				
				item=item.replace(" meters ", ".");
				 item=item.replace(" cm", "");
				 item=item.replace(" ", "");
				 int metrics;
				 // If the label is not a bare number, such as the height prompt or a value already
				 // in feet, parseInt throws and the catch leaves everything unchanged.
				 try {
					 double item_h=(double)Integer.parseInt(item);
					 metrics=(int) (item_h/30.48);
					double inch=(item_h/2.54)-  metrics*12;
					 
					 spinnerheight.setText( metrics + " "+"feet"+ " " + ((int) inch) + " "+"inch");
					 wheelFeet.setCurrentItem(metrics-2);
					 wheelInches.setCurrentItem((int) inch);
					 // final_us_height is rebuilt from feetValue and inchValue, the fields that
					 // the feet and inch wheel listeners update.
					 final_us_height=Integer.parseInt(feetValue)*12;
						final_us_height +=Integer.parseInt(inchValue);
				 } catch (Exception e) {
				}
				 
				 
				
			}
		});

		btncreateaccnt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks run in this order: first name, last name, email, password, confirm
				// password, birth date, then password match. The first check that fails shows one
				// info dialog and stops.
				if (!firstname.getText().toString().equals("")
						&& firstname.getText().toString() != null) {

					if (firstname.getText().toString().length() < 2) {
						
						inFo(getResources().getString(R.string.info_length_firstname));
					} else if (!lastname.getText().toString().equals("")
							&& lastname.getText().toString() != null) {

						
						if (lastname.getText().toString().length() < 2) {
							
							inFo(getResources()
									.getString(R.string.info_length_lastname));
						} else if (!emailid.getText().toString().equals("")
								&& emailid.getText().toString() != null) {

									// The email is trimmed before it is matched, so surrounding
									// spaces do not fail the check.
									if (Patterns.EMAIL_ADDRESS.matcher(emailid.getText().toString().trim()).matches()
										&& emailid.getText().toString() != null) {

										
										if (!password.getText().toString()
												.equals("")
												&& password.getText()
														.toString() != null) {

											
											// Examples: "abc" is short and lacks a digit and a
											// capital, so it gets the combined message; "Abc1"
											// gets the length message; "abcdefgh" gets the capital
											// message; "Abcdefgh" gets the number message.
											if ((password.getText().toString().length() < 7)
													&& !regExpression(PASSWORD_REGEX)) {
												
												inFo(getResources()
														.getString(R.string.info_minimum_length_and_captal_password));
											} else if (password.getText()
													.toString().length() < 7) {
												
												inFo(getResources()
														.getString(R.string.info_minimum_length_password));
											} else if (!regExpression(REGEX_CAPITALLETTER_PASSWORD)) {
												
												inFo(getResources()
														.getString(R.string.info_empty_capital_password));
											} else if (!regExpression(REGEX_DIGITCHECK_PASSWORD)) {
												
												inFo(getResources()
														.getString(R.string.info_empty_number_password));
											} else if (!regExpression(REGEX_DIGITSFOR_CAPITAL_NUMMBERCHECK_PASSWORD)) {
												
												inFo(getResources()
														.getString(R.string.info_empty_capital_number_password));

											}
											
											else if (!confirmpassword
													.getText().toString()
													.equals("")
													&& confirmpassword
															.getText()
															.toString() != null) {
												
												// The birth date is required before the two
												// passwords are compared; 0 means no date has been
												// picked yet.
												if(final_birth_date_timestamp == 0){
													inFo(getResources().getString(R.string.info_enter_date_of_birth));
												} else if(password.getText().toString().equals(confirmpassword.getText().toString())){
													
												data = new DataBase(
														Add_New_User.this, (firstname
																.getText()
																.toString()));


												data = new DataBase(
														Add_New_User.this, (firstname
																.getText()
																.toString()));
												InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
												imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
														0);


												// Connectivity chooses the path: online goes to the
												// server request, offline goes to local registration
												// in the else branch.
												boolean inet = isConnectingToInternet(context);
												if (inet) {
													// With 0 to 3 users already in the group the request
													// starts; with 4 or more only a toast is shown and
													// nothing is sent.
													if (Lstgroupdata.size()<4) {
														new callweb_Register()
																.execute("");
													} else
													{
														Toast.makeText(
																Add_New_User.this,
																getString(R.string.aleady_filled),
																Toast.LENGTH_SHORT).show();
													}

													// These flags are written whether or not the request
													// was started. Add-new is marked visible while the
													// group has fewer than 3 users, and manage is marked
													// visible once it has any user.
													SharedPreferences prefs = getSharedPreferences(
															("ANDMEDICAL"),
															MODE_PRIVATE);
													SharedPreferences.Editor prefsEditor = prefs
															.edit();
													if (Lstgroupdata.size() < 3) {
														prefsEditor
																.putString(
																		"addnewuservisiblity",
																		getString(R.string.text_yes));
													} else {
														prefsEditor
																.putString(
																		"addnewuservisiblity",
																		getString(R.string.text_no));
													}
													prefsEditor.commit();
													SharedPreferences.Editor prefsEditor1 = prefs
															.edit();
													if (Lstgroupdata.size() != 0) {
														prefsEditor1
																.putString(
																		"manageuservisibility",
																		getString(R.string.text_yes));
													} else {
														prefsEditor1
																.putString(
																		"manageuservisibility",
																		getString(R.string.text_no));
													}
													prefsEditor1.commit();
													
													// Rebuilds the slide menu so it picks up the flags
													// just committed.
													slideMenuInit();
												} else {
													

													// Offline path: the registration, with the checked
													// sex button's text, the height in the chosen unit
													// and the default time zone, is stored only in the
													// local database before device setup opens.
													fname = firstname.getText()
															.toString();
													lname = lastname.getText()
															.toString();
													email1 = emailid.getText()
															.toString();
													password1 = password
															.getText()
															.toString();
													confrmpassword1 = confirmpassword
															.getText()
															.toString();
													
													
													RegistrationInfoBean regbean = new RegistrationInfoBean();
													regbean.setUserName(fname);
													regbean.setUserLastname(lname);
													regbean.setUserEmail(email1);
													regbean.setUserPassword(password1);
													regbean.setUserSex(((RadioButton) findViewById(radiogrp_sex
															.getCheckedRadioButtonId())).getText().toString());
													regbean.setUserDateBirth(finalDate);
													if (radiobtnmetric.isChecked()) {
														regbean.setUserHeight(final_metric_height + "");
														regbean.setUserHeightUnit("cm");
													} else if (radiobtnUS.isChecked()) {
														regbean.setUserHeight(final_us_height + "");
														regbean.setUserHeightUnit("in");
													}
													
													regbean.setUserTimeZone(TimeZone.getDefault().getID());
													
													dbHandlerObj.registerEntry(regbean);
													
													
													
													// An application context is not an activity, so
													// FLAG_ACTIVITY_NEW_TASK is needed to start an
													// activity from it.
													Context context = getApplicationContext();
													Intent intent = new Intent(context,
															DeviceSetUpActivity.class);
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													startActivity(intent);
													
												}
												
												} else {
													
													inFo(getString(R.string.info_not_match_password));
												}
											} else {

												inFo(getResources()
														.getString(
																R.string.info_confirm_password));
											}
									} else {

										inFo(getResources()
														.getString(R.string.info_enter_password));
									}
								} else {

									inFo(getResources()
													.getString(R.string.info_enter_valid_email_id));
								}
						} else {

							inFo(getResources().getString(
									R.string.info_enter_email_id));
						}
					} else {

						inFo(getResources().getString(
								R.string.info_enter_lastname));
					}
				} else {

					inFo(getResources().getString(
							R.string.info_enter_firstname));
				}

			}

		});

		// The picker opens at year 1900 with month index 1 and day 1; DatePicker month indexes
		// start at 0. mYear and the mX1 fields hold today's date.
		final Calendar c1 = Calendar.getInstance();
		mMonth = 1;
		mDay = 1;

		mYear = c1.get(Calendar.YEAR);
		yearOld1 = 1900;
		final Calendar c = Calendar.getInstance();
		mMonth1 = c.get(Calendar.MONTH);
		mDay1 = c.get(Calendar.DAY_OF_MONTH);
		mYear1 = c.get(Calendar.YEAR);
		txtdate.setText(R.string.dob);

		linearDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Uses the managed-dialog API, which calls onCreateDialog once and onPrepareDialog
				// before each show.
				showDialog(DATE_DIALOG_ID);

			}
		});
	}

	/**
	 * Sets up a unit wheel: a one-item adapter, reset to index 0, with the shared listeners
	 * attached.
	 */
	private  void initWheel2(View v, int id,
			String[] dataArray) {
		 WheelView wheel = (WheelView) v.findViewById(id);
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(ctx, dataArray));
		wheel.setVisibleItems(4);
		wheel.setCurrentItem(0);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
	}

	/**
	 * Each change writes the new value straight into the height label as "N cm" and records the
	 * value and index, so the label follows the wheel before Done is pressed.
	 */
	private WheelView initWheelMetricDistance(View v, int id,
			final String[] dataArray, int position) {
		final WheelView wheel = (WheelView) v.findViewById(id);
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(ctx, dataArray));
		wheel.setVisibleItems(4);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String s = dataArray[wheel.getCurrentItem()];

				spinnerheight.setText(s + " "+"cm");
				metricValue = s;
				heightPositionMetric = wheel.getCurrentItem();
				}
		});
		return wheel;
	}
	
	/**
	 * The feet and inch listeners store only the value and index; the label shows feet and inches
	 * only when Done is pressed.
	 */
	private WheelView initWheelfeet(View v, int id,
			final String[] dataArray, int position) {
		final WheelView wheel = (WheelView) v.findViewById(id);
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(ctx, dataArray));
		wheel.setVisibleItems(4);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String s = dataArray[wheel.getCurrentItem()];
				feetValue = s;
				HeightFeetPosition = wheel.getCurrentItem();
				Log.v("value is", s);
				}
		});
		return wheel;
	}
	
	private WheelView initWheelInches(View v, int id,
			final String[] dataArray, int position) {
		final WheelView wheel = (WheelView) v.findViewById(id);
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(ctx, dataArray));
		wheel.setVisibleItems(4);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String s = dataArray[wheel.getCurrentItem()];
				inchValue = s;
				HeightInchPosition = wheel.getCurrentItem();
				Log.v("value is", s);
				}
		});
		return wheel;
	}

	/**
	 * Same setup as initWheel2, used for the metric and inch unit wheels.
	 */
	private void initWheel4(View v, int id, String[] dataArray) {
		final WheelView wheel = (WheelView) v.findViewById(id);
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(ctx, dataArray));
		wheel.setVisibleItems(4);
		wheel.setCurrentItem(0);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);

	}

	/**
	 * Searches the whole content view, which includes the wheel panel added to myLayout.
	 */
	private WheelView getWheel(int id) {
		return (WheelView) findViewById(id);
	}

	private int getWheelValue(int id) {
		return getWheel(id).getCurrentItem();
	}

	/**
	 * The two interface callbacks do nothing; wheelScrolled is set only through onScrollStarts and
	 * onScrollEnds.
	 */
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {

		}

		public void onScrollStarts(WheelView wheel) {

			wheelScrolled = true;
		}

		public void onScrollEnds(WheelView wheel) {
			wheelScrolled = false;

		}

	};

	/**
	 * Change listener with an empty body, attached to every wheel next to the value-specific ones.
	 */
	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
		}
	};

	private int diffYears = 0;
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// diffYears is stored from ANDmedicalCommons.getYears2. The chosen date is then copied
			// into myCalendar and updateDisplay derives the age, finalDate and the timestamp.
			diffYears = ANDmedicalCommons.getYears2(year, monthOfYear,
					dayOfMonth);

			myCalendar.set(Calendar.YEAR, year);
			myCalendar.set(Calendar.MONTH, monthOfYear);
			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDisplay();
		}
	};

	/**
	 * Builds the birth date dialog once. Its minimum date is 01/01/1900, parsed in the default
	 * time zone.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			Date date_ = null;
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			try {
				date_ = formatter.parse("01/01/1900");
			} catch (ParseException e) {
				e.printStackTrace();
			}

			DatePickerDialog d = new DatePickerDialog(this, mDateSetListener,
					yearOld1, mMonth, mDay) {
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					Log.v("", "");
				}
			};
			d.getDatePicker().setMinDate(date_.getTime());
			return d;
		}
		return null;
	}

	/**
	 * Resets the picker to the 1900 start values each time it is shown, so a date picked earlier
	 * is not preselected.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(yearOld1, mMonth, mDay);
			break;
		}
	}

	private void updateDisplay() 
	{
		// Joda months run 1 to 12 while Calendar months start at 0, hence the + 1. yearsBetween
		// counts whole years, so a birthday one day short of its 34th anniversary gives 33.
		int ageuser = Years.yearsBetween(new DateMidnight(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH) + 1, myCalendar.get(Calendar.DAY_OF_MONTH)), new DateMidnight(new Date()))
                .getYears();
		txtdate.setText(getResources().getString(R.string.text_age_2) + String.valueOf(ageuser));
		
		// Appends the creation time of day and zone offset to the chosen date, then parses the
		// text back with the same pattern to get the epoch milliseconds used as the birth
		// timestamp.
		String currentDateTimeString = new SimpleDateFormat("HH:mm:s.SSSZ")
				.format(myCalendar.getTime().getTime());
		finalDate = (year.format(myCalendar.getTime().getTime()) + "-"
				+ month.format(myCalendar.getTime().getTime()) + "-"
				+ day.format(myCalendar.getTime().getTime()) + " " + currentDateTimeString);
		
		
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:s.SSSZ");
		Date date2 = null;
		try {
			date2 = (Date) formatter.parse(finalDate);
			
			final_birth_date_timestamp=date2.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println("Today is "+date2.getTime());
	}
	
	/**
	 * Formats the current instant as an ISO-style string in UTC with a literal Z suffix.
	 */
	private String getFormattedTimestamp() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date();
		return sdf.format(date);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("Resume Called ..", "Resume..");
	}

	/**
	 * Sends the registration to the server off the UI thread while a progress dialog blocks the
	 * screen; onPostExecute chooses the result dialog.
	 */
	private class callweb_Register extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			Resources res = getResources();


			progressDialog = ProgressDialog.show(Add_New_User.this, res
					.getString(R.string.dialog_progress_wait), res
					.getString(R.string.dialog_progress_login), true);
		}

		@Override
		protected String doInBackground(String... params) {

			// Reads the form fields again and stores them in fields, because the OK handler in
			// onPostExecute builds the local record from them.
			fname = firstname.getText().toString();
			lname = lastname.getText().toString();
			email1 = emailid.getText().toString();
			password1 = password.getText().toString();
			
			 timezoneID = TimeZone.getDefault().getID();
			
			int selectedId = radiogrp_sex.getCheckedRadioButtonId();
			radio_btn_gender = (RadioButton) findViewById(selectedId);
			JSONObject json = null;
			// The height and unit follow the checked radio button: centimetres with "cm", or total
			// inches with "in".
			if (radiobtnmetric.isChecked()) {
				
				json = getConvertedinJson(fname, lname, final_metric_height,
						email1, password1,final_birth_date_timestamp,
						radio_btn_gender.getText(), timezoneID,"cm");
			} else if (radiobtnUS.isChecked()) {
				
				json = getConvertedinJson(fname, lname, final_us_height,
						email1, password1, final_birth_date_timestamp,
						radio_btn_gender.getText(), timezoneID,"in");
			}

			String strURL = connection.getJSONFromUrl(AndMedicalConstant.CREATE_PROFILE_URL,
					json);

			// Any exception, including a reply that is not JSON or lacks statusCode or
			// statusMessage, returns "null", which leads to the generic failure dialog.
			try {
				JSONObject jsonobject = new JSONObject(strURL);
				response_code = jsonobject.getString("statusCode");
				statusMessage = jsonobject.getString("statusMessage");
				return "success";
			} catch (Exception e) {
				e.printStackTrace();
				return "null";
			}
		}

		@Override
		protected void onPostExecute(String result1) {
			super.onPostExecute(result1);
			progressDialog.dismiss();
			if (result1.equals("success")) {

				// The status code is matched by substring, so any code text containing "201"
				// counts as created.
				if (response_code != null
						&& response_code.contains("201")) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);

					Dialog dialog = new Dialog(context);

					dialog.getWindow();

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					builder.setMessage(statusMessage)
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
				
											// The user is stored locally only after the success
											// dialog's OK is pressed, first as a registration
											// entry and then as a group entry carrying the height
											// in the chosen unit.
											RegistrationInfoBean regbean = new RegistrationInfoBean();
											regbean.setUserName(fname);
											regbean.setUserLastname(lname);
											regbean.setUserEmail(email1);
											regbean.setUserPassword(password1);
											regbean.setUserSex(radio_btn_gender.getText().toString());
											regbean.setUserDateBirth(finalDate);
											if (radiobtnmetric.isChecked()) {
												regbean.setUserHeight(final_metric_height + "");
												regbean.setUserHeightUnit("cm");
											} else if (radiobtnUS.isChecked()) 
											{
												regbean.setUserHeight(final_us_height + "");
												regbean.setUserHeightUnit("in");
											}
											
											regbean.setUserTimeZone(timezoneID);

											dbHandlerObj.registerEntry(regbean);

											if(radiobtnmetric.isChecked()){
												dbHandlerObj.GroupEntry(GroupName, fname, lname, email1, password1, final_metric_height,"cm",radio_btn_gender.getText().toString(),final_birth_date_timestamp,timezoneID);
											} else if(radiobtnUS.isChecked()){

												dbHandlerObj.GroupEntry(GroupName, fname, lname, email1, password1, final_us_height,"in",radio_btn_gender.getText().toString(),final_birth_date_timestamp,timezoneID);
											}
                                           
											dialog.cancel();

											Intent in = new Intent(
													Add_New_User.this,
													Manage_user.class);
											startActivity(in);

											// Finishing removes this form from the back stack, so
											// Back from Manage_user does not return to it.
											finish();
										}

									});
					builder.create().show();

				} else if (response_code != null
						&& response_code.contains("400")) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);

					Dialog dialog = new Dialog(context);

					dialog.getWindow();

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					builder.setMessage(statusMessage)
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();

										}

									});
					builder.create().show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);

					Dialog dialog = new Dialog(context);

					dialog.getWindow();

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					builder.setMessage(statusMessage)
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();

										}

									});
					builder.create().show();
				}
			} else {
				// Reached when doInBackground returned "null"; a fixed failure message is shown
				// instead of the server's text.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Add_New_User.this);

				Dialog dialog = new Dialog(Add_New_User.this);

				dialog.getWindow();

				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				builder.setMessage(
						R.string.dialog_message_fail_to_create_account)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();

									}

								});
				builder.create().show();
			}
		}

	}

	/**
	 * Stores the text of the selected spinner item in final_height.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			final_height = parent.getItemAtPosition(pos).toString();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Builds the request body. The long parameter named timezone carries the birth timestamp and
	 * is written as dateOfBirth, and timeFromOutsideSource is written as timezone. A JSONException
	 * is only printed, so the object may come back partly filled.
	 */
	private JSONObject getConvertedinJson(String FirstName, String LastName,
			int height, String email, String password, long timezone, CharSequence sex, String timeFromOutsideSource, String heightUnit) {

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("firstName", FirstName);
			jsonObj.put("lastName", LastName);
			jsonObj.put("defaultHeight", (height));
			jsonObj.put("heightUnit", heightUnit);
			jsonObj.put("emailAddress", email);
			jsonObj.put("password", password);
			jsonObj.put("dateOfBirth", timezone);
			jsonObj.put("gender", sex);
			jsonObj.put("timezone", timeFromOutsideSource);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	public boolean isEmailValid1(String email) {
		boolean isValid = false;

		// Requires 1 to 256 local-part characters from letters, digits and + . _ % -, an @, a
		// domain label starting with a letter or digit, and at least one further dot-separated
		// label.
		String expression = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Checks for at least 7 characters including a capital letter and a digit
	 */

	public static boolean isEmailValid(String email) {

		// "Abcdef1" matches: 7 characters with a capital and a digit; "abcdef1" has no capital and
		// fails.
		String expression = "^(?=.*[A-Z])(?=.*[0-9]).{7,}$";

		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the service or its
	 * network list is null.
	 */
	public boolean isConnectingToInternet(Context _context) {
		ConnectivityManager connectivity = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
			}
		}
		return false;
	}

	/**
	 * Shows a cancelable info dialog whose OK button only closes it; every validation failure in
	 * the create handler goes through here.
	 */
	private void inFo(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(msg).setCancelable(true);
		builder.setTitle(getString(R.string.dialog_info));
		builder.setIcon(R.drawable.app_icon);
		builder.setCancelable(true);
		// This later call overrides the app icon set above, so the dialog shows no icon.
		builder.setIcon(null);
		/**
		 * Setting alert to ok button
		 */
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		/**
		 * Display alert
		 */
		builder.create().show();
	}

	/**
	 * FOR CHECK THE CONDITION*
	 */
	public boolean regExpression(String regularExpression) {
		// Always tests the password field's current text. matches() needs the whole text to match,
		// and the .* around the lookaheads lets the required characters sit anywhere.
		Pattern pattern = Pattern.compile(regularExpression);
		Matcher matcher = pattern.matcher(password.getText().toString());
		return matcher.matches();
	}

	/**
	 * PASSWORD_REGEX and REGEX_DIGITSFOR_CAPITAL_NUMMBERCHECK_PASSWORD have the same text: a digit
	 * and a capital letter anywhere. The other two require only a digit or only a capital letter.
	 */
	private static final String PASSWORD_REGEX = "^.*(?=.*[0-9])(?=.*[A-Z]).*$";
	private static final String REGEX_DIGITSFOR_CAPITAL_NUMMBERCHECK_PASSWORD = "^.*(?=.*[0-9])(?=.*[A-Z]).*$";
	private static final String REGEX_DIGITCHECK_PASSWORD = "^.*(?=.*[0-9]).*$";
	private static final String REGEX_CAPITALLETTER_PASSWORD = "^.*(?=.*[A-Z]).*$";
	
	/**
	 * While the wheel panel is open, Back closes it and restores the label from the last committed
	 * height; otherwise it finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		if (myLayout.getVisibility() == View.VISIBLE) {
			myLayout.setVisibility(View.GONE);

			// Undoes live label changes made by the metric wheel. A stored 67 inches is shown as
			// 67 / 12 = 5 feet and 67 % 12 = 7 inches; with nothing committed the prompt text
			// returns.
			if (height.equalsIgnoreCase("")) {
				if (radiobtnmetric.isChecked() && final_metric_height != 0) {
					spinnerheight.setText(final_metric_height + " " + "cm");
				} else if (radiobtnUS.isChecked() && final_us_height != 0) {
					spinnerheight.setText(final_us_height / 12 + " " + "feet" + " " + final_us_height % 12 + " " + "inch");
				} else {
					spinnerheight.setText(R.string.height_prompt);
				}
			}
			if (weight.equalsIgnoreCase("")) {
				spinnerweight.setText(R.string.weight_prompt);
			}
		}
		else
			finish();
	
	}



	/**
	 * Reads the three visibility flags from prefs and passes them, with username and userType, to
	 * the slide menu, then sets its header logo.
	 */
	private void slideMenuInit() {
		addnewUserVisiblity =prefs.getString("addnewuservisiblity", "");
		String manageuservisibility = prefs.getString("manageuservisibility",
				"");
		String frommanagevisibility = prefs.getString("frommanagevisibility",
				"");

		slidemenu.init(Add_New_User.this, this, 333, username, userType,
				addnewUserVisiblity, manageuservisibility,
				frommanagevisibility, "");
		slidemenu.setHeaderImage(getResources().getDrawable(R.drawable.logo_small));
		
	}
	
	/**
	 * Gives the base activity access to this screen's slide menu.
	 */
	@Override
	public SlideMenu getSlideMenu() {
		return slidemenu;
	}
}
