package jp.co.midetix.andconnect.utilities;

import android.content.Context;

import java.text.DecimalFormat;

import jp.co.midetix.andconnect.R;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

/**
 * Body-temperature readings. A stored thermometerValue is in the thermometer's own unit; the
 * reading row keeps no unit, and no body temperature in °C is above 50, so a value above 50 is
 * taken as °F. The user's unit is °F for the imperial "measuringUnit" ("US" or "in"), else °C.
 */
public class ThermometerUtilites {

    private static final float FAHRENHEIT_ABOVE = 50f;
    // Usual clinical thermometer range, °C.
    private static final float BODY_MIN_C = 32f;
    private static final float BODY_MAX_C = 43f;

    /** Number format of the reading (one decimal), or null when it has no numeric value. */
    public static DecimalFormat getDegreeUnitFromThermometerName(Lifetrack_infobean bean) {
        return bean == null || Float.isNaN(value(bean)) ? null : new DecimalFormat("0.0");
    }

    /** The reading in the user's current unit; 0 when it has no numeric value. */
    public static float convertValueFromDegreeUnit(Lifetrack_infobean bean) {
        float v = value(bean);
        if (Float.isNaN(v)) {
            return 0f;
        }
        boolean deviceF = v > FAHRENHEIT_ABOVE;
        if (deviceF == isUserFahrenheit()) {
            return v;
        }
        return deviceF ? (v - 32f) * 5f / 9f : v * 9f / 5f + 32f;
    }

    /** "°C" or "°F". */
    public static String getCurrentUnit(Context context) {
        return context.getString(isUserFahrenheit() ? R.string.thermometer_unit_fahrenheit
                : R.string.thermometer_unit_celsius);
    }

    /** True when the reading is usable: a body temperature of 32-43 °C (89.6-109.4 °F). */
    public static boolean checkErrData(Lifetrack_infobean bean) {
        float v = value(bean);
        if (Float.isNaN(v)) {
            return false;
        }
        float c = v > FAHRENHEIT_ABOVE ? (v - 32f) * 5f / 9f : v;
        return c >= BODY_MIN_C && c <= BODY_MAX_C;
    }

    private static boolean isUserFahrenheit() {
        String unit = ADSharedPreferences.getString("measuringUnit", "");
        return unit.equalsIgnoreCase("US") || unit.equalsIgnoreCase("in");
    }

    private static float value(Lifetrack_infobean bean) {
        try {
            return Float.parseFloat(bean.getThermometerValue().trim());
        } catch (Exception e) {
            return Float.NaN;
        }
    }
}
