/*
 * Collects one manually typed reading of blood glucose, blood pressure, SpO2 or weight and hands
 * it back to the launching activity. onCreate picks a layout from the "InputType" extra and
 * presets a cancelled result. enableManualEntry then wires the fields and save button for that
 * type, using the user's stored registration data for the glucose unit and the weight label.
 * Glucose is range-checked and written to the database through saveGlucose before finishing with
 * RESULT_OK. The other three types put their text, or the parsed weight, into a Bundle on the
 * result intent instead. The views and the DataBase are set once in enableManualEntry and read
 * later by the click handlers.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.utilities.GlucoseUtilities;

/**
 * GlucoseMeter Input Activity for listening to manual entry
 */
public class GlucoseMeterInputActivity extends Activity {
    /* validation values */
    private String manual_type;

    /* glucose views */
    private EditText valueText = null;
    /**
     * Each view field is looked up only by the enableManualEntry branch for the input types that
     * use it, so in any one run the fields of the other types stay null.
     */
    private EditText sysValueText = null;
    private EditText diaValueText = null;
    private EditText pulseValueText= null;
    private EditText spoValueText = null;
    private EditText bpmValueText = null;
    private EditText wsValueText = null;
    private TextView wsUnitValue = null;

    private RadioGroup mealRadioGroup = null;
    /**
     * Holds the meal timing as the number string from GlucoseUtilities.getMealNumber; it starts at
     * the "none" option and then follows the checked radio button.
     */
    private String mealTime = null;
    private TextView saveButton = null;
    /**
     * Opened in enableManualEntry with the stored login user name; for a "Guest" login it is
     * replaced by a DataBase built from the context alone.
     */
    private DataBase database = null;

    /* unit */
    private String unit = null;
    /**
     * Position of unit in GlucoseUtilities.GLUCOSE_UNIT; that entry supplies the decimal places,
     * the valid range and the display label for glucose entry.
     */
    private int unitIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        manual_type = intent.getStringExtra("InputType");
        // The launching intent must carry an "InputType" string, since it is compared here without
        // a null check; the same string later selects the branch in enableManualEntry.
        if(manual_type.equalsIgnoreCase("bp")) {
            setContentView(R.layout.bp_manual_entry);
        }
        else if (manual_type.equalsIgnoreCase("glucose")) {
            setContentView(R.layout.glucose_meter_value_input);
        } else if(manual_type.equalsIgnoreCase("spo")) {
            setContentView(R.layout.pulseox_manual_input);
        }
        else if(manual_type.equalsIgnoreCase("ws")) {
            setContentView(R.layout.ws_manual_input);
        }
        else{
            // Any InputType other than the four known ones also gets the glucose layout.
            setContentView(R.layout.glucose_meter_value_input);
        }
        // set default result
        setResult(RESULT_CANCELED);

        // set display type
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run after setContentView, because it looks up views in the chosen layout. The
        // RESULT_CANCELED set above remains the outcome of any exit that sets no other result,
        // such as saving an empty weight.
        enableManualEntry(manual_type);
    }

    /**
     * Shows a cancellable dialog with the given message and title whose OK button only dismisses
     * it, leaving the activity open so the user can correct the entry.
     */
    private void inFo(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(true);

        builder.setTitle(title);
        builder.setIcon(R.drawable.app_icon);

        builder.setCancelable(true);
        builder.setIcon(null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Save the Values
     */
    protected void saveGlucose(Lifetrack_infobean glucoseBean,String inputType) {
        // entryGlucoseInfo takes a list, so the single reading is wrapped in a one-element list.
        // Only the "glucose" branch finishes the activity. An unknown type is stored, but the
        // activity stays open. The bp, ws and spo branches store nothing here, because their save
        // handlers return the values through the result intent.
        ArrayList<Lifetrack_infobean> array_glucoseBean = new ArrayList<Lifetrack_infobean>();
        // collect values into array
        array_glucoseBean.add(glucoseBean);

        if (inputType.equalsIgnoreCase("glucose")) {
            // save to DB
            database.entryGlucoseInfo(array_glucoseBean);

            // set result & finish
            setResult(RESULT_OK);
            // RESULT_OK with no data intent tells the caller that a new reading is now in the
            // database.
            finish();
        }
        else if(inputType.equalsIgnoreCase("bp")) {
            //just send the data back
        }else if(inputType.equalsIgnoreCase("ws")){
            // just send the data back
        }else if(inputType.equalsIgnoreCase("spo")) {
            // just send the data back
        } else {
            // save to DB
            database.entryGlucoseInfo(array_glucoseBean);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Glucose Number Filter
     */
    private class GlucoseValueFilter implements InputFilter {
        /**
         * InputFilter that allows at most decimalPlaces digits after the dot, and no dot at all
         * when it is zero, and turns a leading dot into "0.". Returning "" refuses the edit;
         * returning source accepts it unchanged.
         */
        private int decimalPlaces = 0;

        /**
         * Create Filter
         */
        public GlucoseValueFilter(int decimalPlaces) {
            super();
            this.decimalPlaces = decimalPlaces;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // resultString is the text the field would hold if the edit were accepted: the old
            // text with the range dstart to dend replaced by source.
            String sourceString = dest.toString();
            String resultString = sourceString.substring(0, dstart) + source +
                    sourceString.substring(dend);

            if (! resultString.isEmpty()) {
                // firstDotIndex is the dot position in the old text, and lastDotIndex is the first
                // dot position in the would-be text, so the two differ when a dot is inserted
                // ahead of an existing one.
                int firstDotIndex = sourceString.indexOf('.');
                int lastDotIndex = resultString.indexOf('.');
                // for integer
                if (decimalPlaces <= 0 && source.toString().equals(".")) {
                    return "";
                }

                // reject a second dot
                if (source.toString().equals(".") && firstDotIndex != lastDotIndex && firstDotIndex != -1) {
                    return "";
                }

                // Any edit leaving a dot in a field without decimal places, or more than
                // decimalPlaces characters after the first dot, is refused. For example, with one
                // decimal place, input after "5.2" is refused.
                if (lastDotIndex != -1 && (decimalPlaces <= 0 || resultString.length() - lastDotIndex - 1 > decimalPlaces)) {
                    return "";
                }

                // if the dot is input first, add ahead 0
                if (lastDotIndex == 0 && (dstart == lastDotIndex)) {
                    // Example with one decimal place: typing "." before "5" gives ".5", which
                    // passes the decimal check, and the inserted text becomes "0." so the field
                    // reads "0.5". The LengthFilter placed after this filter counts the added "0".
                    source = "0" + source;
                }
            }
            // Edits that leave the field empty, such as deleting the last character, skip every
            // check and are accepted.
            return source;
        }
    }

    /**
     * An Editor for manual entry of glucose, blood pressure, SpO2 and weight values.
     * @param manual_type = id of input type.
     */
    private void enableManualEntry(String manual_type) {
        Log.d("Sim", "Clicked on the enable manual entry");
        // The registration data comes from the DataBase opened for the stored login user name, or
        // for a "Guest" login from a DataBase built from the context alone; both look it up by the
        // stored login email.
        String loginType = ADSharedPreferences.getString("login_username", "");
        database = new DataBase(getApplicationContext(), ADSharedPreferences.getString("login_username", ""));
        RegistrationInfoBean registInfoBean = null;
        if(!loginType.equalsIgnoreCase("Guest")) {
            registInfoBean = database.getUserGlucoseInfo(ADSharedPreferences.getString("login_email", ""));
        }else {
            database = new DataBase(getApplicationContext());
            registInfoBean = database.getUserGlucoseInfo(ADSharedPreferences.getString("login_email", ""));
        }

        if (manual_type.equalsIgnoreCase("glucose")) {

            // Falls back to the name of the first GLUCOSE_UNIT entry when the user has no stored
            // glucose unit.
            unit = registInfoBean.getGlucoseUnit();
            if (unit == null) {
                unit = getResources().getString(GlucoseUtilities.GLUCOSE_UNIT.get(0).getNameResource());
            }

            // unitIndex is fixed here and read again by the save handler, so the filter, the unit
            // label and the range check all follow the same unit.
            unitIndex = GlucoseUtilities.getGlucoseUnitIndex(getApplicationContext(), unit);

            valueText = (EditText) findViewById(R.id.et_glucose_value);
            valueText.setMaxLines(1);
            InputFilter[] filters = new InputFilter[2];
            // Array order matters: the value filter runs first, and the 4-character LengthFilter
            // then limits its output, including any "0" it prepends.
            filters[0] = new GlucoseValueFilter(GlucoseUtilities.GLUCOSE_UNIT.get(unitIndex).getDecimalPlace());
            filters[1] = new InputFilter.LengthFilter(4);
            valueText.setFilters(filters);

            TextView unitText = (TextView) findViewById(R.id.tv_glucose_unit);
            unitText.setText(GlucoseUtilities.GLUCOSE_UNIT.get(unitIndex).getDisplayResource());


            // set meal time
            mealTime = String.valueOf(GlucoseUtilities.getMealNumber(this, getResources().getString(R.string.text_glucose_meter_meal_none)));


            // mealTime starts as the number for the "none" option and is replaced whenever a radio
            // button becomes checked, by mapping that button's visible text back to its meal
            // number.
            mealRadioGroup = (RadioGroup) findViewById(R.id.rg_glucose_mealtime);
            mealRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton radioButton = (RadioButton)findViewById(checkedId);
                    if(radioButton.isChecked()) {
                        mealTime = String.valueOf(GlucoseUtilities.getMealNumber(getApplicationContext(), radioButton.getText().toString()));
                    }
                }
            });

            saveButton = (TextView) findViewById(R.id.tv_glucose_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // validate value

                    float minValue = GlucoseUtilities.GLUCOSE_UNIT.get(unitIndex).getMinValue();
                    // The range bounds and decimal places come from the same unit entry that the
                    // field's filter used.
                    float maxValue = GlucoseUtilities.GLUCOSE_UNIT.get(unitIndex).getMaxValue();
                    int decimalPlace = GlucoseUtilities.GLUCOSE_UNIT.get(unitIndex).getDecimalPlace();

                    String floatString = null;

                    int textLength = valueText.getText().toString().length();
                    // floatString stays null for an empty field, for text that Float.parseFloat
                    // rejects, or for a value outside minValue to maxValue, with both ends
                    // allowed. A null floatString selects the error dialog below.
                    if (textLength > 0) {
                        try {
                            float inputValue = Float.parseFloat(valueText.getText().toString());
                            if (inputValue <= maxValue && inputValue >= minValue) {
                                floatString = GlucoseUtilities.floatToString(inputValue, decimalPlace);
                            }
                        } catch (Exception e) {
                            // glucose validate error
                        }
                    }

                    // The dialog quotes the allowed range formatted with the unit's decimal places
                    // and leaves the activity open for another try.
                    if (floatString == null) {
                        String min = GlucoseUtilities.floatToString(minValue, decimalPlace);
                        String max = GlucoseUtilities.floatToString(maxValue, decimalPlace);

                        String message = getString(R.string.info_distance_input_range_glucose, min, max);
                        String title = getResources().getString(R.string.blood_glucose_title);
                        inFo(message,title);

                    } else {
                        Calendar cal = Calendar.getInstance();
                        int year = cal.get(Calendar.YEAR);
                        // The reading is stamped with the moment Save is pressed. Calendar.MONTH
                        // counts from zero, so March, whose field value is 2, is written as 03.
                        int month = cal.get(Calendar.MONTH) + 1;
                        int date = cal.get(Calendar.DAY_OF_MONTH);
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int minute = cal.get(Calendar.MINUTE);

                        String date_format = "%04d-%02d-%02d";
                        String general_date = String.format(Locale.getDefault(), date_format, year, month, date);

                        String time_format = "%02d:%02d";
                        String general_time = String.format(Locale.getDefault(), time_format, hour, minute);

                        // The millisecond timestamp is the same instant as the date and time
                        // strings.
                        String general_time_stamp = String.valueOf(cal.getTimeInMillis());

                        Lifetrack_infobean glucoseBean = new Lifetrack_infobean();
                        glucoseBean.setDate(general_date);
                        glucoseBean.setTime(general_time);
                        glucoseBean.setDateTimeStamp(general_time_stamp);
                        // The stored value is the rounded string in the unit shown to the user,
                        // and the bean is tagged with that unit.
                        glucoseBean.setGlucoseValue(floatString);
                        glucoseBean.setGlucoseMealTime(mealTime);
                        glucoseBean.setGlucoseUnit(unit);
                        Log.d("Sim","calling the save glucose function");
                        // In this class, saveGlucose is called only from here.
                        saveGlucose(glucoseBean,"glucose");
                    }
                }
            });
        }
// Blood Pressure Manual Input View and methods
        else if(manual_type.equalsIgnoreCase("bp")){
            sysValueText = (EditText)findViewById(R.id.systolic_input);
            sysValueText.setMaxLines(1);
            // A zero-decimal GlucoseValueFilter refuses any dot, and the LengthFilter caps each
            // field at three characters, so each value is at most 999. The one array is shared by
            // all three fields, which works because the filter keeps no state besides
            // decimalPlaces.
            InputFilter bpFilters[] = new InputFilter[2];
            bpFilters[0] = new GlucoseValueFilter(0);
            bpFilters[1] = new InputFilter.LengthFilter(3);
            sysValueText.setFilters(bpFilters);

            diaValueText = (EditText)findViewById(R.id.diastolic_input);
            diaValueText.setMaxLines(1);
            diaValueText.setFilters(bpFilters);

            pulseValueText = (EditText)findViewById(R.id.pulse_input);
            pulseValueText.setMaxLines(1);
            pulseValueText.setFilters(bpFilters);

            saveButton = (TextView)findViewById(R.id.tv_bp_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("Sim","Clicking on the save manual entry");
                    String sysValue = sysValueText.getText().toString();
                    String diaValue = diaValueText.getText().toString();
                    String pulseRate  = pulseValueText.getText().toString();

                    // No range or empty check is made, so the three strings go back as typed,
                    // possibly empty, in the "manual_bp" Bundle.
                    Bundle bpValue = new Bundle();
                    bpValue.putString("pulseRate",pulseRate);
                    bpValue.putString("systolic",sysValue);
                    bpValue.putString("diastolic",diaValue);
                    // The intent is only the result data for setResult; naming DashboardActivity
                    // does not start that activity.
                    Intent intentMessage = new Intent(GlucoseMeterInputActivity.this,DashboardActivity.class);
                    intentMessage.putExtra("manual_bp",bpValue);
                    setResult(RESULT_OK,intentMessage);
                    finish();

                }
            });
        }
// Spo input view and methods for manual mode
        else if(manual_type.equalsIgnoreCase("spo")){
            spoValueText = (EditText)findViewById(R.id.spo_input);
            spoValueText.setMaxLines(1);

            // The oxygen and pulse fields share a dot-free, three-character filter array, as in
            // the blood-pressure branch.
            InputFilter bpFilters[] = new InputFilter[2];
            bpFilters[0] = new GlucoseValueFilter(0);
            bpFilters[1] = new InputFilter.LengthFilter(3);
            spoValueText.setFilters(bpFilters);

            // pulse_input is looked up again here, this time in the SpO2 layout.
            pulseValueText = (EditText)findViewById(R.id.pulse_input);
            pulseValueText.setMaxLines(1);
            pulseValueText.setFilters(bpFilters);

            saveButton = (TextView)findViewById(R.id.tv_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("Sim","Clicking on the spo save manual entry");
                    String oxygenContains = spoValueText.getText().toString();
                    String pulseValue = pulseValueText.getText().toString();
                    // The values go back unchecked and possibly empty, as "spo_oxygen" and
                    // "spo_pulse" in the "manual_spo" Bundle.
                    Bundle spoBundle = new Bundle();
                    spoBundle.putString("spo_pulse",pulseValue);
                    spoBundle.putString("spo_oxygen",oxygenContains);
                    Intent spomessage = new Intent(GlucoseMeterInputActivity.this,DashboardActivity.class);
                    spomessage.putExtra("manual_spo",spoBundle);
                    setResult(RESULT_OK,spomessage);
                    finish();
                }
            });
        }
// weight scale manual entry view and methods
        else if(manual_type.equalsIgnoreCase("ws")){
            Log.d("Sim","Entered the case of ws in enable manual");
            wsUnitValue = (TextView)findViewById(R.id.ws_unit);

            // The label follows the user's height unit: "cm" means metric and gives kg, and any
            // other non-empty unit gives lb.
            if(registInfoBean != null) { // selected units are taken from the database.
                String get_ws_unit = registInfoBean.getUserHeightUnit();
                if(!(get_ws_unit == null || get_ws_unit.isEmpty())) {
                    if (get_ws_unit.equalsIgnoreCase("cm")) { // displays in kg
                        wsUnitValue.setText("kg");
                    } else {
                        wsUnitValue.setText("lb");
                    }
                }else{
                    // With no stored height unit, kg is set only when "measuringUnit" is also
                    // empty; otherwise the label keeps the text the layout gave it.
                    String kgValue = ADSharedPreferences.getString("measuringUnit","");
                    if(kgValue == null || kgValue.isEmpty()){
                        wsUnitValue.setText("kg");
                    }
                }
            }else{
                // depends upon the shared preferences
                String mesUnit = ADSharedPreferences.getString("measuringUnit","");
                // Without registration data, "measuringUnit" decides: "cm" gives kg, and anything
                // else, including empty, gives lb.
                if(mesUnit.equalsIgnoreCase("cm")) {
                    wsUnitValue.setText("kg");
                }else{
                    wsUnitValue.setText("lb");
                }
            }
            wsValueText = (EditText)findViewById(R.id.ws_input);
            wsValueText.setMaxLines(1);
            InputFilter wsFilters[] = new InputFilter[2];
            // One decimal place and five characters allow values such as "123.4".
            wsFilters[0] = new GlucoseValueFilter(1);
            wsFilters[1] = new InputFilter.LengthFilter(5);
            wsValueText.setFilters(wsFilters);

            saveButton = (TextView)findViewById(R.id.tv_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String wsValue     = wsValueText.getText().toString();
                    Log.d("Sim", "The wsValue is " + wsValue);
                    // A blank entry finishes without setting a result, so the caller gets the
                    // RESULT_CANCELED set in onCreate.
                    if(wsValue.trim().isEmpty()){
                        finish(); // do nothing we move out of this by finishing the activity.
                    }
                    else {
                        Bundle wsBundle = new Bundle();
                        // The returned unit is read back from the label, so it matches what the
                        // user saw; any label text other than kg is sent as lb.
                        if(wsUnitValue.getText().toString().equalsIgnoreCase("kg"))
                            wsBundle.putString("unit","kg");
                        else
                            wsBundle.putString("unit","lb");
                        // Unlike the other types, the weight is sent as a parsed double rather
                        // than as a string.
                        wsBundle.putDouble("weight", Double.parseDouble(wsValue));
                        Intent wsmessage = new Intent(GlucoseMeterInputActivity.this, DashboardActivity.class);
                        wsmessage.putExtra("manual_ws", wsBundle);
                        setResult(RESULT_OK, wsmessage);
                        finish();
                    }
                }
            });
        }
    }
}
