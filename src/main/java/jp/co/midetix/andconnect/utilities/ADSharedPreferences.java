package jp.co.midetix.andconnect.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's "ANDMEDICAL" preferences, the same file the screens also open
 * directly. The application initialises it once with init.
 */
public class ADSharedPreferences {

    public static final String PREFS_NAME = "ANDMEDICAL";

    /** Default of "Weight_scale_unit"; both names must give the same unit. */
    public static final String DEFAULT_VALUE_WEIGHAT_SCALE = "kg";
    public static final String DEFAULT_WEIGHT_SCALE_UNITS = DEFAULT_VALUE_WEIGHAT_SCALE;

    /** Keys of the four manual-entry switches of the settings screen ("yes"/"no"). */
    public static final String SET_GLUCOSE_VALUE = "set_glucose_value";
    public static final String SET_BLOOD_PRESSURE = "set_blood_pressure";
    public static final String SET_WEIGHT_SCALE = "set_weight_scale";
    public static final String SET_PULSE_OX = "set_pulse_ox";

    private static SharedPreferences prefs;

    public static synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static synchronized void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
