package jp.co.midetix.andconnect.utilities;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.midetix.andconnect.R;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.GlucoseUnit;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;

/**
 * Glucose units and meal codes, and the current user's glucose unit and manual-entry settings
 * (kept in the user's row of the database).
 */
public class GlucoseUtilities {

    /** mg/dL per mmol/L (glucose). */
    private static final float MGDL_PER_MMOLL = 18.0f;

    /** The units; index 0 (mg/dL) is the default. Usual meter ranges: 20-600 mg/dL, 1.1-33.3 mmol/L. */
    public static final List<GlucoseUnit> GLUCOSE_UNIT = new ArrayList<GlucoseUnit>();
    private static final int MGDL = 0;

    static {
        GLUCOSE_UNIT.add(unit(R.string.glucose_unit_mgdl, R.string.glucose_unit_mgdl_display, 20f, 600f, 0));
        GLUCOSE_UNIT.add(unit(R.string.glucose_unit_mmoll, R.string.glucose_unit_mmoll_display, 1.1f, 33.3f, 1));
    }

    /** Meal labels by stored code; 0 = none, 1-5 follow the meal values of the BLE glucose profile. */
    private static final int[] MEAL_LABELS = {
            R.string.text_glucose_meter_meal_none,
            R.string.text_glucose_meter_meal_before,
            R.string.text_glucose_meter_meal_after,
            R.string.text_glucose_meter_meal_fasting,
            R.string.text_glucose_meter_meal_snack,
            R.string.text_glucose_meter_meal_bedtime,
    };

    private static GlucoseUnit unit(int name, int display, float min, float max, int decimals) {
        GlucoseUnit unit = new GlucoseUnit();
        unit.setNameResource(name);
        unit.setDisplayResource(display);
        unit.setMinValue(min);
        unit.setMaxValue(max);
        unit.setDecimalPlace(decimals);
        return unit;
    }

    /** Index in GLUCOSE_UNIT of the unit with that label; 0 when unknown. */
    public static int getGlucoseUnitIndex(Context context, String unitLabel) {
        for (int i = 0; i < GLUCOSE_UNIT.size(); i++) {
            if (context.getString(GLUCOSE_UNIT.get(i).getNameResource()).equalsIgnoreCase(unitLabel)) {
                return i;
            }
        }
        return 0;
    }

    /** Decimal places of the unit with that label. */
    public static int getUnitDecimal(Context context, String unitLabel) {
        return GLUCOSE_UNIT.get(getGlucoseUnitIndex(context, unitLabel)).getDecimalPlace();
    }

    /** Converts a value from fromUnit to toUnit; 0 when the value is not a number. */
    public static float fixUnitValue(Context context, String toUnit, String fromUnit, String value) {
        float v;
        try {
            v = Float.parseFloat(value);
        } catch (Exception e) {
            return 0f;
        }
        int to = getGlucoseUnitIndex(context, toUnit);
        int from = getGlucoseUnitIndex(context, fromUnit);
        if (to == from) {
            return v;
        }
        return to == MGDL ? v * MGDL_PER_MMOLL : v / MGDL_PER_MMOLL;
    }

    /** Rounded text with that many decimals; a '.' in every locale, as it is stored and parsed back. */
    public static String floatToString(float value, int decimals) {
        return String.format(Locale.US, "%." + Math.max(decimals, 0) + "f", value);
    }

    /** Label of a stored meal code; the "none" label for an unknown code. */
    public static String getMealString(Context context, String mealCode) {
        int code = 0;
        try {
            code = Integer.parseInt(mealCode.trim());
        } catch (Exception e) {
            // unknown code: none
        }
        if (code < 0 || code >= MEAL_LABELS.length) {
            code = 0;
        }
        return context.getString(MEAL_LABELS[code]);
    }

    /** Code of a meal label (any case); 0 (none) when unknown. */
    public static int getMealNumber(Context context, String mealLabel) {
        for (int i = 0; i < MEAL_LABELS.length; i++) {
            if (context.getString(MEAL_LABELS[i]).equalsIgnoreCase(mealLabel)) {
                return i;
            }
        }
        return 0;
    }

    /** The current user's unit label, or the default unit's when none is stored. */
    public static String getUsersGlucoseUnit(Context context) {
        String unit = getUserInfo(context).getGlucoseUnit();
        if (unit == null || unit.isEmpty()) {
            unit = context.getString(GLUCOSE_UNIT.get(0).getNameResource());
        }
        return unit;
    }

    public static void updateSettingGlucoseUnit(Context context, String unitLabel) {
        updateUserInfo(context, "glucoseUnit", unitLabel);
    }

    /** "yes"/"no", or null when never set. */
    public static String getUserGlucoseEnable(Context context) {
        return getUserInfo(context).getGlucoseEnable();
    }

    public static String getUsersBpEnable(Context context) {
        return getUserInfo(context).getBpEnable();
    }

    public static String getUsersWsEnable(Context context) {
        return getUserInfo(context).getWsEnable();
    }

    public static String getUsersSpOEnable(Context context) {
        return getUserInfo(context).getSpoEnable();
    }

    /** Stores a manual-entry flag; kind "glucose", "bp", "ws" or "spo" names the field kind + "Enable". */
    public static void updateManualEntrySetting(Context context, String yesNo, String kind) {
        updateUserInfo(context, kind + "Enable", yesNo);
    }

    private static DataBase openUserDataBase(Context context) {
        String userName = ADSharedPreferences.getString("login_username", "");
        return "Guest".equalsIgnoreCase(userName) ? new DataBase(context) : new DataBase(context, userName);
    }

    private static RegistrationInfoBean getUserInfo(Context context) {
        DataBase db = openUserDataBase(context);
        RegistrationInfoBean info = db.getUserGlucoseInfo(ADSharedPreferences.getString("login_email", ""));
        db.close();
        return info;
    }

    private static void updateUserInfo(Context context, String field, String value) {
        DataBase db = openUserDataBase(context);
        db.updateUserInfo(ADSharedPreferences.getString("login_email", ""), field, value);
        db.close();
    }
}
