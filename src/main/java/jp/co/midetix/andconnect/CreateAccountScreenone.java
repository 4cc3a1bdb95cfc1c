/*
 * Runs the first account-creation screen, where the user enters first and last name, picks a
 * gender, chooses a birth date in a date dialog and sets a height on scroll wheels in a panel that
 * slides into view. Wheel change listeners store the chosen text and wheel position in fields, and
 * the panel's Done button turns them into a height in centimetres or in total inches. The date
 * dialog's callback fills a calendar, from which the age label, a date string and a millisecond
 * timestamp are derived. The continue button checks the names and the date in turn, then passes
 * all values as extras to CreateAccountScreenTwo.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarivan.SlideMenu;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import jp.co.midetix.andconnect.entities.ANDmedicalCommons;
import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.utilities.ANDMedicalUtilities;
import jp.co.midetix.andconnect.wheel.ArrayWheelAdapter;
import jp.co.midetix.andconnect.wheel.OnWheelChangedListener;
import jp.co.midetix.andconnect.wheel.OnWheelScrollListener;
import jp.co.midetix.andconnect.wheel.WheelView;

import org.joda.time.DateMidnight;
import org.joda.time.Years;

/**
 * First step of account creation: collects name, gender, birth date and height.
 **/
public class CreateAccountScreenone extends ADBaseActivity {
	/**
	 * Request code shared by showDialog, onCreateDialog and onPrepareDialog so all three refer to
	 * the same birth-date picker.
	 */
	static final int DATE_DIALOG_ID = 1;
	private EditText firstname,lastname;
	private TextView spinnerweight, spinnerheight,header;
	private String final_height;
	private ImageButton  radio_btn_female,radio_btn_male;
	private boolean ismale = true;
	private boolean isChecked;
	private Button btncountaccnt;
	private Context context;
	DataBase data;
	ProgressDialog progressDialog;
	ConnectionManager connection = new ConnectionManager();
	
	private String fname,lname,email1,password1,confrmpassword1;
	private SlideMenu slidemenu;
	private String response_code ,statusMessage, timezoneID;
	private Calendar myCalendar = Calendar.getInstance();
	
	
	// years
	private int mYear;
	// month
	private int mMonth;
	// day
	private int mDay;
	private int yearOld1,mDay1,mMonth1,mYear1;

	// date and time
	private TextView txtyear;
	private TextView txtmonth;
	private TextView txtdate;
	private String finalDate;

	private LinearLayout linearDate;
	SimpleDateFormat fmtDate = new SimpleDateFormat("MM dd yyyy");
	SimpleDateFormat day = new SimpleDateFormat("dd");
	SimpleDateFormat month = new SimpleDateFormat("MM");
	/**
	 * These single-field formatters build the date part of finalDate in updateDisplay; inside
	 * onDateSet the name year means the int parameter, not this formatter.
	 */
	SimpleDateFormat year = new SimpleDateFormat("yyyy");
	
	/**
	 * Matches only strings of one or more ASCII letters and digits, with no spaces or punctuation.
	 */
	public static Pattern alphanumeric = Pattern.compile("[A-Za-z0-9]+");
	String username="",userType="";
	boolean isSpinnerWeight = false, isHiddenInfowindow = false;
	String[] wheelMenu1 = new String[] { "1", "2", "3", "4", "5" };
	String[] wheelMenu2 = new String[] { "meters" };
	
	// 60cm to 241cm
	String[] wheelMenu3 = new String[182];
	String[] wheelMenu4 = new String[] { "cm" };
	
	String[] Us_height = new String[] { "2", "3","4","5","6","7" };
	String[] Us_height1 = new String[] { "feet" };
	String[] Us_height2 = new String[] { "0", "1","2","3","4","5","6","7","8","9","10","11" };
	String[] Us_height3 = new String[] { "inch" };
	WheelView	wheelFeet,wheelInches,wheelMetricDistance;
	 Context ctx;
	/**
	 * True while the user is dragging a wheel; set and cleared by scrolledListener on every wheel
	 * that gets it.
	 */
	private boolean wheelScrolled = false;
	SharedPreferences prefs;
	String height="", weight="";
	String user_gender = "MALE";
	String metric_height = "61 cm";
	String us_height = "2 feet 0 inch";
	LinearLayout hiddenLayout, myLayout;
	View hiddenInfo;
	/**
	 * Shared by every wheel built in this class, so wheelScrolled reflects whichever wheel is
	 * moving.
	 */
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		public void onScrollStarts(WheelView wheel) {
			wheelScrolled = true;
		}
		public void onScrollEnds(WheelView wheel) {
			wheelScrolled = false;
		}
		public void onScrollingFinished(WheelView wheel) {
		}
		public void onScrollingStarted(WheelView wheel) {
		}
	};
	
	
	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolled) {
			}
		}
	};
	private int weightPosition1 = 0;
	private int weightPosition2 = 0;
	private int heightPosition1 = 0;
	private int heightPosition2 = 0;
	/**
	 * Wheel values as text, preset to the first item of each wheel so Done yields 60 cm or 2 feet
	 * 0 inch before any scrolling.
	 */
	String metricValue = "60";
	String feetValue = "2";
	String inchValue = "0";
	/**
	 * Wheel indices saved on each change and restored when the panel reopens, so the wheels show
	 * the last choice.
	 */
	private int heightPositionMetric = 0;
	private int HeightFeetPosition = 0;
	private int HeightInchPosition = 0;
	/**
	 * Committed heights, zero until Done is pressed: centimetres for the metric wheel, total
	 * inches for the feet and inch wheels.
	 */
	int  final_metric_height = 0,final_us_height = 0;
	long final_birth_date_timestamp;
	
	private int diffYears = 0;
	/**
	 * Called when the user confirms a date; monthOfYear is zero-based, matching Calendar.MONTH, so
	 * it can be set on myCalendar unchanged before updateDisplay derives age and timestamp.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			
			 diffYears = ANDmedicalCommons.getYears2(year, monthOfYear,dayOfMonth);
		        myCalendar.set(Calendar.YEAR, year);
		        myCalendar.set(Calendar.MONTH, monthOfYear);
		        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateDisplay();
		
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferences(MODE_PRIVATE).getString("login_username", "");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.and_new_create_account);
		context = this;
		final SharedPreferences spref = getSharedPreferences("ANDMEDICAL", MODE_PRIVATE);
		
		// The stored login name is passed to the slide menu as the user type.
		userType =  spref.getString("login_username", "");
		linearDate = (LinearLayout) findViewById(R.id.linear_date);
		txtdate = (TextView) findViewById(R.id.txt_dob);
		header = (TextView)findViewById (R.id.header);
		hiddenLayout= (LinearLayout)findViewById(R.id.hiddenLayout);
		myLayout=(LinearLayout)findViewById(R.id.linearLayout2);
		slidemenu = (SlideMenu)findViewById(R.id.slideMenu);
		slidemenu.setVisibility(View.VISIBLE);
		spinnerweight = (TextView) findViewById(R.id.spiner_weight);
		spinnerheight=(TextView)findViewById(R.id.spiner_height);
		radio_btn_male = (ImageButton) findViewById(R.id.maleButton);
		radio_btn_female = (ImageButton) findViewById(R.id.femaleButton);
		btncountaccnt=(Button)findViewById(R.id.btn_continue_accnt);
		firstname=(EditText)findViewById(R.id.et_firstname);
		lastname=(EditText)findViewById(R.id.et_lastname);

		// The male and female buttons behave as a pair: selecting one clears the other
		radio_btn_male.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				v.setSelected(!v.isSelected());
				radio_btn_female.setSelected(false);
				user_gender = "MALE";
			}
		});
		radio_btn_female.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				v.setSelected(!v.isSelected());
				radio_btn_male.setSelected(false);
				user_gender = "FEMALE";
			}
		});
		header.setText(R.string.createaccnt);

		// Focusing either name field hides the wheel panel; INVISIBLE keeps its space in the
		// layout, unlike GONE used by Done and Back.
		firstname.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					if( myLayout.getVisibility() == View.VISIBLE){
						myLayout.setVisibility(View.INVISIBLE);

					}
				}
			}
		});
		
		lastname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(hasFocus){
					if (myLayout.getVisibility() == View.VISIBLE) {
						myLayout.setVisibility(View.INVISIBLE);

					}
				}
			}
		});
		
		String addNewUserVisibility= spref.getString("addnewuservisiblity", "");
		String manageUserVisibility= spref.getString("manageuservisibility", "");
		String fromManageVisibility=spref.getString("frommanagevisibility", "");
		slidemenu.init(this,this,333,username,userType,addNewUserVisibility,manageUserVisibility,fromManageVisibility,"");
		slidemenu.setHeaderImage(getResources().getDrawable(R.drawable.logo_small));
		slidemenu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				slidemenu.show();
			}
		});
		
		// Inflated without attaching so the parent's layout params apply, then added by hand; the
		// wheels and Done button are found inside this view.
		hiddenInfo = getLayoutInflater().inflate(R.layout.and_wheel,myLayout,false);
		myLayout.addView(hiddenInfo);
		
		ctx = this;
		
		// i runs from 60 to 241 while j runs from 0 to 181, exactly filling the 182 slots; index
		// 110 holds "170".
		int j = 0;
		for (int i = 60; i < 242; i++) {
			wheelMenu3[j++] = ""+ i;
		}
		// Feet offers 2 to 7 and inches 0 to 11; each wheel records its own value through the
		// listeners set up in its init method.
		wheelFeet = initWheelfeet(hiddenInfo,R.id.wheelHeightUSfeet,Us_height,0);
		wheelInches = initWheelInches(hiddenInfo,R.id.wheelHeightInch,Us_height2,0);
		wheelMetricDistance = initWheelMetricDistance(hiddenInfo,R.id.wheelHeightMetric,wheelMenu3,0);
		
		
		// Opening the panel first hides the soft keyboard so it does not cover the wheels.
		spinnerheight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = 
	        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE );  
	 		   imm.hideSoftInputFromWindow(  
	 			  getWindow().getDecorView().getWindowToken(), 0 );  

				// The same default-time-zone test picks the unit here, in the Done handler and in
				// the continue button, so the height sent on matches the wheels shown.
				if(ANDMedicalUtilities.isTimeZoneADR(TimeZone.getDefault().getID()))
				{
					// Restores the saved index; the unit wheels are rebuilt each time and reset to
					// their single item.
					wheelMetricDistance.setCurrentItem(heightPositionMetric);
					 initWheel4(hiddenInfo,R.id.wheelHeightMetricUnit,wheelMenu4);	
						hiddenInfo.findViewById(R.id.ll_metric).setVisibility(View.VISIBLE);
						hiddenInfo.findViewById(R.id.ll_us).setVisibility(View.GONE);
				}
				else
				{
					hiddenInfo.findViewById(R.id.ll_metric).setVisibility(View.GONE);
					hiddenInfo.findViewById(R.id.ll_us).setVisibility(View.VISIBLE);
					wheelFeet.setCurrentItem(HeightFeetPosition);
					wheelInches.setCurrentItem(HeightInchPosition);
					initWheel2(hiddenInfo,R.id.wheelHeightFeetUnit,Us_height1);
					initWheel4(hiddenInfo,R.id.wheelHeightInchUnit,Us_height3);
					
					
				}
				myLayout.setVisibility(View.VISIBLE);
				
				isSpinnerWeight = false;

				// A new listener is set on each opening, replacing the one set before.
				Button doneWeightBtn = (Button) hiddenInfo.findViewById(R.id.btn_done);

				doneWeightBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if(height.equalsIgnoreCase(""))
						{
							if(ANDMedicalUtilities.isTimeZoneADR(TimeZone.getDefault().getID()))
							{
								spinnerheight.setText(metricValue +" cm");
								final_metric_height = Integer.parseInt(metricValue);
								
							}
							else
							{
								spinnerheight.setText(feetValue+" feet "+inchValue+" inch");
								// Converts to total inches, so 5 feet 7 inch becomes 5 * 12 + 7 =
								// 67.
								final_us_height = (Integer.parseInt(feetValue)*12)+Integer.parseInt(inchValue);
								
							}
						}
						
						myLayout.setVisibility(View.GONE);
					}
				});
			}
		});

		btncountaccnt.setOnClickListener(new OnClickListener() {
			
			

			@Override
			public void onClick(View v) {

					// Checks run in order (first name present and at least two characters, last
					// name the same, then a birth date), and the first failure shows its message
					// and stops.
					if ((!firstname.getText().toString().equals(""))
							&& (firstname.getText().toString() != null)) {
						if (firstname.getText().toString().length() < 2) {
							inFo(getResources().getString(R.string.info_length_firstname));

						}
						else {

							if ((!lastname.getText().toString().equals("")) && (lastname.getText().toString() != null)) {
								if (lastname.getText().toString().length() < 2) {
									inFo(getResources().getString(R.string.info_length_lastname));

								}
								else{
									// finalDate is set only by updateDisplay, so without a chosen
									// date the picker opens instead of moving on.
									if (finalDate == null) {
										showDialog(DATE_DIALOG_ID);
										return;
									}
									Intent intent = new Intent(CreateAccountScreenone.this, CreateAccountScreenTwo.class);
									intent.putExtra("user_fname", firstname.getText().toString());
									intent.putExtra("user_lname", lastname.getText().toString());
									intent.putExtra("user_gender", user_gender);
									intent.putExtra("user_dob", finalDate);
									intent.putExtra("user_dob_long", final_birth_date_timestamp);

									// Sends centimetres or total inches as a string; if Done was
									// never pressed the value is "0".
									if(ANDMedicalUtilities.isTimeZoneADR(TimeZone.getDefault().getID()))
										intent.putExtra("user_height", String.valueOf(final_metric_height));
									else
										intent.putExtra("user_height", String.valueOf(final_us_height));


									startActivity(intent);

								}

							} else {
								inFo(getResources().getString(R.string.info_enter_lastname));
							}

						}
					} else {

						inFo(getResources().getString(R.string.info_enter_firstname));

					}

				
			}
		});

		final Calendar c = Calendar.getInstance();
		// mMonth is zero-based for the picker, so together with yearOld1 the dialog opens on 1
		// February 1969.
		mMonth = 1;
		mDay = 1;
		mYear = c.get(Calendar.YEAR);


		yearOld1 = 1969;
		
		// Today's day, month and year, taken from a separate calendar.
		final Calendar c1 = Calendar.getInstance();
		mMonth1 = c1.get(Calendar.MONTH);
		mDay1 =c1.get(Calendar.DAY_OF_MONTH);
		mYear1 = c1.get(Calendar.YEAR);

		txtdate.setText(R.string.dob);
		linearDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showDialog(DATE_DIALOG_ID);
			}
		});

	}
	
	/**
	 * Builds a one-item unit label wheel and resets it to its first item.
	 */
	private void initWheel2(View view,int id,String data[]) {
		WheelView wheel = (WheelView)view.findViewById(id);
	    wheel.setViewAdapter(new ArrayWheelAdapter<String>(ctx, data));
	    wheel.setVisibleItems(4);
	    wheel.setCurrentItem(0);
	    wheel.addChangingListener(changedListener);
	    wheel.addScrollingListener(scrolledListener);
	    
	}
	
	
	/**
	 * Besides the shared listeners, adds one that looks up the text at the current index in the
	 * same array given to the adapter, so the label always matches the shown item.
	 */
	private WheelView initWheelMetricDistance(View view,int id,final String[] dataarray,int currentItem) {
		final WheelView wheelprevious = (WheelView)view.findViewById(id);
		wheelprevious.setViewAdapter(new ArrayWheelAdapter<String>(ctx, dataarray));
		wheelprevious.setVisibleItems(4);
		wheelprevious.addChangingListener(changedListener);
		wheelprevious.addScrollingListener(scrolledListener);
	    
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String itemText = dataarray[wheelprevious.getCurrentItem()];
				// Unlike the feet and inch wheels, the metric wheel updates the height label
				// during scrolling, not only on Done.
				processMetricWeight(itemText,wheelprevious);
				
			}
		};
		wheelprevious.addChangingListener(listener);
		return wheelprevious;
	}
	
	private WheelView initWheelfeet(View view,int id,final String[] dataarray,int currentItem) {
		final WheelView wheelfeet = (WheelView)view.findViewById(id);
		wheelfeet.setViewAdapter(new ArrayWheelAdapter<String>(ctx, dataarray));
		wheelfeet.setVisibleItems(4);
		wheelfeet.addChangingListener(changedListener);
		wheelfeet.addScrollingListener(scrolledListener);
	    
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Reads the current item from the wheel rather than using newValue from the
				// callback.
				String itemText = dataarray[wheelfeet.getCurrentItem()];
				processWeightfeet(itemText,wheelfeet);
				
			}
		};
		wheelfeet.addChangingListener(listener);
		return wheelfeet;
	}

	private WheelView initWheelInches(View view,int id,final String[] dataarray,int currentItem) {
		final WheelView wheelinch = (WheelView)view.findViewById(id);
		wheelinch.setViewAdapter(new ArrayWheelAdapter<String>(ctx, dataarray));
		wheelinch.setVisibleItems(4);
		wheelinch.addChangingListener(changedListener);
		wheelinch.addScrollingListener(scrolledListener);
	    
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String itemText = dataarray[wheelinch.getCurrentItem()];
				
				processWeightInch(itemText,wheelinch);
				
			}
		};
		wheelinch.addChangingListener(listener);
		return wheelinch;
	}
	
	// To set the value of wheel spinner of US feet
	private void processWeightfeet(String str,WheelView wheelfeet) {
	
		feetValue=str;
		HeightFeetPosition = wheelfeet.getCurrentItem();
		Log.v("value is", feetValue);
		
	}

	// To set the value of wheel spinner of US inch
	private void processWeightInch(String str,WheelView wheelInch) {
	
		inchValue=str;
		HeightInchPosition = wheelInch.getCurrentItem();
		Log.v("value is", inchValue);
		
	}
	
	
	/**
	 * Same setup as initWheel2, used for the centimetre and inch unit labels.
	 */
	private void initWheel4(View view,int id,String data[]) {
		WheelView wheel = (WheelView)view.findViewById(id);
	    wheel.setViewAdapter(new ArrayWheelAdapter<String>(ctx, data));
	    wheel.setVisibleItems(4);
	    wheel.setCurrentItem(0);
	    wheel.addChangingListener(changedListener);
	    wheel.addScrollingListener(scrolledListener);
	    
	}
	
	// To get specific wheel
	private WheelView getWheel(int id) {
		return (WheelView)findViewById(id);
	}
	
	// To get current item value
	private int getWheelValue(int id) {
		return getWheel(id).getCurrentItem();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case DATE_DIALOG_ID:

			// Parses the earliest date the picker may show; the day/month/year pattern must match
			// the literal below.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			Date date = null;
			try {
				date = dateFormat.parse("01/01/1900");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// onDateChanged is overridden to only log, so scrolling the picker does not change the
			// title or fields; only the confirm callback stores a date.
			DatePickerDialog dialog = new DatePickerDialog(this,
					mDateSetListener, yearOld1, mMonth, mDay){
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
					Log.v("", "");
				}
					};
	
			dialog.getDatePicker().setMinDate(date.getTime());
			return dialog;
		}

		// Any id other than DATE_DIALOG_ID gets no dialog.
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(yearOld1, mMonth, mDay);
			break;
		}
	}

	private void updateDisplay() {
		// Joda months are one-based, hence the + 1 on Calendar.MONTH; yearsBetween counts only
		// full years, so someone whose birthday has not come yet this year gets one year less.
		int age = Years.yearsBetween(
				new DateMidnight(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH) + 1, myCalendar.get(Calendar.DAY_OF_MONTH)),
				new DateMidnight(new Date())). getYears();
		
	txtdate.setText(getResources().getString(R.string.text_age_2)+String.valueOf(age));
		
		// The time of day comes from myCalendar, which keeps the hour and minute from when it was
		// created, since onDateSet changes only year, month and day.
		SimpleDateFormat s1 = new SimpleDateFormat("HH:mm:s.SSSZ");
		String time=s1.format(myCalendar.getTime().getTime());
		// Yields year-month-day, a space and the time with zone offset, the form sent on as
		// user_dob.
		finalDate = year.format(myCalendar.getTime().getTime())+"-"+month.format(myCalendar.getTime().getTime())+"-"+day.format(myCalendar.getTime().getTime())+" "+time;
	// Parsing with the same pattern used to build the string turns it back into the millisecond
	// timestamp sent as user_dob_long.
	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:s.SSSZ");
	Date date = null;
	try {
		date = (Date)formatter.parse(finalDate);
		final_birth_date_timestamp = date.getTime();
	} catch (ParseException e) {
		e.printStackTrace();
	}
	System.out.println("Today is "+date.getTime() );	
		
	}
	

	
	private String getFormattedTimestamp() {

		// The Z is a quoted literal, so the offset is not formatted; correctness rests on the UTC
		// zone set next.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date();
		return dateFormat.format(date);
	}


	
	@Override
	protected void onResume() {

		super.onResume();
		Log.v("Resume Called ..", "Resume..");
	}

	public boolean isEmailValid1(String email) {
		String regExpn = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
				+ "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
				+ "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+";

		CharSequence inputStr = email;
		Pattern pattern = Pattern.compile(regExpn,
				Pattern.CASE_INSENSITIVE);
		java.util.regex.Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches())
			return true;
		else
			return false;
	}

	public static boolean isEmailValid(String password) {
		
		// Lookaheads require at least one uppercase letter and one digit anywhere, and the total
		// length must be seven or more, so Abcdef1 passes and abcdef1 fails.
		String regExpn = "^(?=.*[A-Z])(?=.*[0-9]).{7,}$";

		CharSequence inputStr = password;
		Pattern pattern = Pattern.compile(regExpn);
		java.util.regex.Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches())
			return true;
		else
			return false;
	}

	public boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			// Returns true on the first network reported as CONNECTED; a missing service or null
			// list gives false.
			if (info != null) for (int i = 0; i < info.length; i++) if (info[i].getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}

		}
		return false;
	}

	private void inFo(String sErrorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(sErrorMsg)
		.setCancelable(true);
		builder.setTitle(this
				.getString(R.string.dialog_info));
		builder.setIcon(R.drawable.app_icon);
		builder.setCancelable(true);
		// This later call replaces the app icon set above, so the dialog shows none.
		builder.setIcon(null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes the wheel panel and shows the committed height, or the
		// prompts. Back leaves the screen only when the panel is not showing.
		if(myLayout.getVisibility()==View.VISIBLE)
		{
			myLayout.setVisibility(View.GONE);
				if(height.equalsIgnoreCase(""))
				{
					// Metric is tested first; a US value of 67 inches shows as 67 / 12 = 5 feet
					// and 67 % 12 = 7 inch.
					if(final_metric_height != 0)
						spinnerheight.setText(final_metric_height +" cm");
					else if(final_us_height != 0)
						spinnerheight.setText(final_us_height/12+" feet "+final_us_height%12+" inch");
					else
						spinnerheight.setText(R.string.height_prompt);
				}
				if(weight.equalsIgnoreCase(""))
				{
					spinnerweight.setText(R.string.weight_prompt);
				}	
		}
		else
		{
			finish();
		}
	}
	
	@Override
	public SlideMenu getSlideMenu() {
		return slidemenu;
	}

	/**
	 * Keeps the text of the chosen adapter item in final_height.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View arg1, int pos,
				long id) {
			final_height = parent.getItemAtPosition(pos).toString();

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

	// To set the value of wheel spinner of metric height

	private void processMetricWeight(String str,WheelView wheelprevious) {
		// Stores the text for Done and the index for reopening, and shows the value at once in the
		// height label.
		metricValue=str;
		heightPositionMetric = wheelprevious.getCurrentItem();
		spinnerheight.setText(metricValue + " cm");
		
	}
	
}
