/*
 * Personal settings screen with four switches for glucose, blood pressure, weight scale and pulse
 * oximeter entry. Each switch is restored in onCreate from GlucoseUtilities and then kept in sync
 * by its listener, which writes "yes" or "no" to ADSharedPreferences and through
 * GlucoseUtilities.updateManualEntrySetting. Each listener is attached only after its switch is
 * restored, so the restoring setChecked calls do not fire it. A slide menu and a dashboard button
 * handle navigation. The glucose unit panel saves the chosen unit and opens
 * GlucoseMeterInputActivity for a result, which either opens the dashboard with a sync flag or
 * turns the glucose switch off.
 */
package jp.co.midetix.andconnect;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brarivan.SlideMenu;

import java.util.ArrayList;
import java.util.TimeZone;

import jp.co.midetix.andconnect.entities.GlucoseUnit;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.utilities.GlucoseUtilities;

public class SettingActivity extends ADBaseActivity {

    /**
     * Request code that moveToInputGlucoseActivity sends and onActivityResult matches to recognise
     * the glucose input result.
     */
    private static final int REQUEST_GLUCOSE_INPUT = 1;
    private Switch mGlucoseToggleButton;
    private Switch mBloodPressureToggleButton;
    private Switch mWeightScaleToggleButton;
    private Switch mPulseOxToggleButton;
    private Switch mPasswordRememberButton;
    private SlideMenu mSlideMenu;
    /**
     * Both this and mUserType are filled from the "login_username" preference and handed to
     * SlideMenu.init.
     */
    private String mUserName = "";
    private String mUserType = "";
    private TextView mHeaderTextView;
    private ImageButton mDashBoardSettingImageButton;
    private ImageView mHealthVaultIamgeView;
    private LinearLayout mHealthVaultLinearLayout;
    private TextView mWalgreenTextView;
    private ImageView mWalgreenImageView;
    private LinearLayout mWalgreenLinearLayout;
    private Boolean isWalgreensConnected;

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

        // Fall back to the device time zone when none is set.
        RegistrationInfoBean info = new RegistrationInfoBean();
        if (info.getUserTimeZone() == null) {
            info.setUserTimeZone(TimeZone.getDefault().getID());
        }

        setContentView(R.layout.and_setting_new);

        mUserType = ADSharedPreferences.getString("login_username", "");
        mHeaderTextView = (TextView) findViewById(R.id.header);
        mHeaderTextView.setText(getString(R.string.personal_settings));

        String username = ADSharedPreferences.getString("login_username", "");

        LinearLayout ll_setGravity = (LinearLayout) findViewById(R.id.ll_set_gravitational_acceleration);
        View divider_gravity = findViewById(R.id.gravitational_acceleration);
        LinearLayout ll_setHealthVault = (LinearLayout) findViewById(R.id.ll_set_health_vault);
        View divider_vault = findViewById(R.id.health_vault);

        // INVISIBLE hides the gravitational acceleration row and its divider while still keeping
        // their layout space.
        ll_setGravity.setVisibility(View.INVISIBLE);
        divider_gravity.setVisibility(View.INVISIBLE);

        findViewById(R.id.ll_set_gravitational_acceleration).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SettingActivity.this, SelectAccelerationGravityActivity.class);
                        startActivity(intent);
                    }
                }
        );


        mGlucoseToggleButton = (Switch) findViewById(R.id.slide_btn);

        String enableStr = GlucoseUtilities.getUserGlucoseEnable(getApplicationContext());

        // A null value leaves the switch off and writes nothing. Any non-null value other than
        // "yes" counts as off and is written back unchanged as the glucose setting.
        if (enableStr != null) {
            if (enableStr.equals("yes")) {
                GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), enableStr,"glucose");
                mGlucoseToggleButton.setChecked(true);
            } else {
                GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), enableStr,"glucose");
                mGlucoseToggleButton.setChecked(false);
            }
        } else {
            mGlucoseToggleButton.setChecked(false);
        }

        // Restoring the saved state above does not reach this listener. Later taps do, and so do
        // programmatic changes such as turnGlucoseReadingOff, but only when they actually change
        // the state.
        mGlucoseToggleButton.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                if (isChecked) {
                    ADSharedPreferences.putString(ADSharedPreferences.SET_GLUCOSE_VALUE,"yes");
                    GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "yes","glucose");  // update setting(UserInfo)
                    // The switch is already checked here, so the setChecked inside
                    // turnGlucoseReadingOn changes nothing and does not re-enter this listener.
                    turnGlucoseReadingOn();

                } else {
                    //update setting(UserInfo)

                    ADSharedPreferences.putString(ADSharedPreferences.SET_GLUCOSE_VALUE,"no");
                    GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "no","glucose");

                    turnGlucoseReadingOff();

                }
            }
        });

        mBloodPressureToggleButton = (Switch) findViewById(R.id.slide_btn_bp);
        String enableStrPressure = GlucoseUtilities.getUsersBpEnable(getApplicationContext());
        // Unlike the glucose restore, this writes the literal "yes" or "no", so any stored value
        // other than "yes" is normalised to "no".
        if (enableStrPressure != null) {
            if (enableStrPressure.equals("yes")) {
                GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "yes","bp");
                mBloodPressureToggleButton.setChecked(true);
            } else {
                GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "no","bp");
                mBloodPressureToggleButton.setChecked(false);
            }
        } else {
            mBloodPressureToggleButton.setChecked(false);
        }


        mBloodPressureToggleButton.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.d("Sim", "Setting the bp enable to true");
                    ADSharedPreferences.putString(ADSharedPreferences.SET_BLOOD_PRESSURE, "yes");
                    GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "yes", "bp");
                    // CompoundButton ignores setChecked with the state it already holds, so this
                    // call does not run the listener again.
                    mBloodPressureToggleButton.setChecked(true);
                } else {
                    ADSharedPreferences.putString(ADSharedPreferences.SET_BLOOD_PRESSURE, "no");
                    GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "no", "bp");
                    mBloodPressureToggleButton.setChecked(false);
                }
            }
        });

        mWeightScaleToggleButton = (Switch) findViewById(R.id.slide_btn_weight);
        String enableStrWeightScale = GlucoseUtilities.getUsersWsEnable(getApplicationContext());
        // The weight scale restore also mirrors the value into ADSharedPreferences, which the
        // glucose and blood pressure restores do not.
        if (enableStrWeightScale != null) {
            if (enableStrWeightScale.equals("yes")) {
                GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "yes", "ws");
                ADSharedPreferences.putString(ADSharedPreferences.SET_WEIGHT_SCALE,"yes");
                mWeightScaleToggleButton.setChecked(true);
            } else {
                GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "no", "ws");
                ADSharedPreferences.putString(ADSharedPreferences.SET_WEIGHT_SCALE,"no");
                mWeightScaleToggleButton.setChecked(false);
            }
        } else {
            mWeightScaleToggleButton.setChecked(false);
        }

        mWeightScaleToggleButton.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ADSharedPreferences.putString(ADSharedPreferences.SET_WEIGHT_SCALE, "yes");
                    GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "yes", "ws");
                    mWeightScaleToggleButton.setChecked(true);
                } else {
                    GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "no", "ws");
                    ADSharedPreferences.putString(ADSharedPreferences.SET_WEIGHT_SCALE, "no");
                    mWeightScaleToggleButton.setChecked(false);
                }
            }
        });

        mPulseOxToggleButton = (Switch) findViewById(R.id.slide_btn_spo);
        String enableStrSpo = GlucoseUtilities.getUsersSpOEnable(getApplicationContext());
        if (enableStrSpo != null) {
            if (enableStrSpo.equals("yes")) {
                ADSharedPreferences.putString(ADSharedPreferences.SET_PULSE_OX, "yes");
                GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "yes", "spo"); // update setting(UserInfo)
                mPulseOxToggleButton.setChecked(true);
            } else {
                ADSharedPreferences.putString(ADSharedPreferences.SET_PULSE_OX, "no");
                GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "no", "spo");
                mPulseOxToggleButton.setChecked(false);
            }
        } else {
            // No record to store Pulse Oximeter in preference, disable it as default.
            ADSharedPreferences.putString(ADSharedPreferences.SET_PULSE_OX, "no");
            mPulseOxToggleButton.setChecked(false);
        }

        mPulseOxToggleButton.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ADSharedPreferences.putString(ADSharedPreferences.SET_PULSE_OX, "yes");
                    GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "yes", "spo");
                    mPulseOxToggleButton.setChecked(true);
                } else {
                    ADSharedPreferences.putString(ADSharedPreferences.SET_PULSE_OX, "no");
                    GlucoseUtilities.updateManualEntrySetting(getApplicationContext(), "no", "spo");
                    mPulseOxToggleButton.setChecked(false);
                }
            }
        });

        mDashBoardSettingImageButton = (ImageButton) findViewById(R.id.ibDashBoard_setting);

        mSlideMenu = (SlideMenu) findViewById(R.id.slideMenu);
        // These three flags and the last name go to SlideMenu.init unchanged; an absent key
        // becomes an empty string.
        String addnewuservisiblity = ADSharedPreferences.getString("addnewuservisiblity", "");
        String manageuservisibility = ADSharedPreferences.getString("manageuservisibility", "");
        String frommanagevisibility = ADSharedPreferences.getString("frommanagevisibility", "");

        String user_lastname = ADSharedPreferences.getString("login_lastname", "");
        mUserName = ADSharedPreferences.getString("login_username", "");
        mSlideMenu.init(this, this, 333, mUserName, mUserType, addnewuservisiblity, manageuservisibility, frommanagevisibility, user_lastname);

        mSlideMenu.setHeaderImage(getResources().getDrawable(R.drawable.logo_small));

        // Tapping the menu view opens it; onBackPressed toggles it.
        mSlideMenu.setOnClickListener(new View.OnClickListener() {
                                          public void onClick(View v) {
                                              mSlideMenu.show();
                                          }
                                      }
        );

        mDashBoardSettingImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDashBoardActivity(false);
            }
        });

    }

    /**
     * The dashboard button passes false, and only a RESULT_OK from the glucose input screen passes
     * true.
     */
    private void gotoDashBoardActivity(boolean startSyncHv) {
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra("start_sync_hv", startSyncHv);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back never reaches super, so it does not finish this activity. It opens the slide menu when
     * hidden, closes it when shown, and does nothing if the menu was not found.
     */
    @Override
    public void onBackPressed() {
        if(mSlideMenu!= null) {
            if (!mSlideMenu.isShown()) {
                mSlideMenu.show();
            } else {
                mSlideMenu.hide();
            }
        }
    }


    /**
     * Returns the SlideMenu found and initialised in onCreate, or null before onCreate has run.
     */
    public SlideMenu getSlideMenu() {
        return mSlideMenu;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_GLUCOSE_INPUT is handled; other request codes get just the super call.
        switch (requestCode) {
            case REQUEST_GLUCOSE_INPUT:
                if (resultCode == RESULT_OK) {
                    gotoDashBoardActivity(true);
                } else {
                    // Any other result, including RESULT_CANCELED from leaving with back, unchecks
                    // the switch. If it was on, this is a state change, so the glucose listener
                    // runs and stores "no".
                    turnGlucoseReadingOff();
                }
                break;
        }
    }

    /**
     * Called from the checked branch of the glucose listener, where the switch is already on.
     */
    private void turnGlucoseReadingOn() {
        Log.d("SettingActivity", "Show Unit Select Dialog");
        mGlucoseToggleButton.setChecked(true);
    }

    private void turnGlucoseReadingOff() {
        mGlucoseToggleButton.setChecked(false);
    }

    /**
     * Names follow the order of GlucoseUtilities.GLUCOSE_UNIT, so the nth unit's name goes to the
     * nth row of the panel.
     */
    private void showSelectionGlucoseUnitDialog() {
        ArrayList<String> units = new ArrayList<String>();
        for (GlucoseUnit unit : GlucoseUtilities.GLUCOSE_UNIT) {
            units.add(getResources().getString(unit.getNameResource()));
        }
        createUnitSelectionView(units);
    }

    /**
     * The panel is cleared and re-inflated on each call, so repeated calls do not stack copies.
     */
    private void createUnitSelectionView(ArrayList<String> unitSelect) {
        final LinearLayout selectUnitLayout = (LinearLayout) findViewById(R.id.ll_glucose_unit_select);
        selectUnitLayout.removeAllViews();
        View tmpView = getLayoutInflater().inflate(R.layout.popup_unit_select, selectUnitLayout, false);
        selectUnitLayout.addView(tmpView);
        // Rows are looked up by the resource names tv_unit_item_1 to tv_unit_item_N, while the
        // list index is i - 1. For two units, tv_unit_item_1 and tv_unit_item_2 are looked up. A
        // name the layout lacks resolves to 0 and is skipped, leaving that unit without a row.
        for (int i = 1; i <= unitSelect.size(); i++) {
            String idBtn = "tv_unit_item_" + i;
            int resource = getResources().getIdentifier(idBtn, "id", getPackageName());
            if (resource != 0) {
                // The activity-wide lookup finds the row because tmpView was added to the layout
                // just above.
                TextView tv = (TextView) findViewById(resource);
                tv.setText(unitSelect.get(i - 1));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectUnitLayout.setVisibility(View.GONE);
                        // The row's displayed text is what gets saved as the unit setting.
                        String unit = ((TextView) v).getText().toString();

                        if (unit != null) {
                            //save setting
                            GlucoseUtilities.updateSettingGlucoseUnit(getApplicationContext(), unit);
                            // The activity is started for a result so that onActivityResult can
                            // choose between the dashboard and turning glucose off.
                            moveToInputGlucoseActivity();
                        }
                    }
                });
            }
        }
        Button cancelBtn = (Button) tmpView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectUnitLayout.setVisibility(View.GONE);
                // Unchecking the switch fires the glucose listener, which stores "no" if the
                // switch was on.
                turnGlucoseReadingOff();
            }
        });

        // The panel is shown only after all rows and the cancel button are wired; any choice hides
        // it again with GONE.
        selectUnitLayout.setVisibility(View.VISIBLE);
    }

    protected void moveToInputGlucoseActivity() {
        Intent intent = new Intent(this, GlucoseMeterInputActivity.class);
        startActivityForResult(intent, REQUEST_GLUCOSE_INPUT);
    }
}
