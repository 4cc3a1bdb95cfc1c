package jp.co.midetix.andconnect.utilities;

/**
 * Error checks of blood-pressure and SpO2 readings: true means the reading is not usable
 * (a device error, a placeholder of zeros, or a value that is not a number).
 */
public class AndMedicalLogic {

    // Usual monitor ranges: pressure up to 299 mmHg, BP pulse 40-180 /min, SpO2 up to 100 %,
    // oximeter pulse up to 250 /min.
    private static final double PRESSURE_MAX = 299;
    private static final double BP_PULSE_MIN = 40;
    private static final double BP_PULSE_MAX = 180;
    private static final double SPO2_MAX = 100;
    private static final double SPO2_PR_MAX = 250;

    public AndMedicalLogic() {
    }

    /** Systolic and diastolic in (0, 299] with diastolic below systolic; a given pulse must pass too. */
    public static boolean checkBPError(String systolic, String diastolic, String pulse) {
        double sys = parse(systolic);
        double dia = parse(diastolic);
        if (!(dia > 0 && dia < sys && sys <= PRESSURE_MAX)) {
            return true;
        }
        // a manual entry may leave the pulse empty
        return pulse != null && !pulse.trim().isEmpty() && checkBPPulseError(pulse);
    }

    /** Pulse in [40, 180]. */
    public static boolean checkBPPulseError(String pulse) {
        double p = parse(pulse);
        return !(p >= BP_PULSE_MIN && p <= BP_PULSE_MAX);
    }

    /** SpO2 in (0, 100] and pulse rate in (0, 250]; the PI is not judged (manual entries have none). */
    public static boolean checkSPO2Error(String spo2, String pr, String pi) {
        double s = parse(spo2);
        double p = parse(pr);
        return !(s > 0 && s <= SPO2_MAX && p > 0 && p <= SPO2_PR_MAX);
    }

    /** The number, or NaN (fails every range) when missing or not a number. */
    private static double parse(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }
}
