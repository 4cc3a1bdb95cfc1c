/*
 * Exercises the app's static helpers for glucose, meals, thermometer, blood pressure, SpO2, date
 * formatting and per-user settings under Robolectric. setUp initialises ADSharedPreferences before
 * any test writes to it. It also pins the JVM-wide default locale and time zone so that formatted
 * strings and local times are predictable, and tearDown puts the saved defaults back. The
 * thermometer and user-settings tests steer the helpers only through preference keys
 * ("measuringUnit", "login_username", "login_email"), so what a helper returns depends on what was
 * written earlier in the same test.
 */
package jp.co.midetix.andconnect.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.entities.RegistrationInfoBean;

/** Rules of the static helpers in utilities. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * The application context handed to every helper that takes one.
     */
    private Context ctx;
    /**
     * locale and zone hold the defaults found before setUp changed them, so tearDown can restore
     * them.
     */
    private Locale locale;
    private TimeZone zone;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Must run before the first ADSharedPreferences.putString, whether that comes from login
        // or from the thermometer test.
        ADSharedPreferences.init(ctx);
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        // US formats supply the English month and weekday names that the date assertions compare
        // against. Tokyo (+0900) decides the local time that convertmstodate returns.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @After
    public void tearDown() {
        // Locale and time zone defaults are process-wide, so without this they would leak into
        // later tests, including the GERMANY locale set inside glucoseUnitsConvertAndRound.
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void glucoseUnitsConvertAndRound() {
        // The expected values fit a factor of 18 between the units: 90 / 18 = 5.0 mmol/L and 5.5 ×
        // 18 = 99 mg/dL. Equal units leave the number as it is.
        assertEquals(5.0f, GlucoseUtilities.fixUnitValue(ctx, "mmol/L", "mg/dL", "90"), 0.001f);
        assertEquals(99.0f, GlucoseUtilities.fixUnitValue(ctx, "mg/dL", "mmol/L", "5.5"), 0.001f);
        assertEquals(123.0f, GlucoseUtilities.fixUnitValue(ctx, "mg/dL", "mg/dL", "123"), 0.001f);
        // a reading without a unit counts as the default unit (mg/dL)
        assertEquals(5.0f, GlucoseUtilities.fixUnitValue(ctx, "mmol/L", null, "90"), 0.001f);
        // A null reading yields 0 instead of failing.
        assertEquals(0f, GlucoseUtilities.fixUnitValue(ctx, "mg/dL", "mg/dL", null), 0f);

        // Decimals shown per unit are none for mg/dL and one for mmol/L.
        assertEquals(0, GlucoseUtilities.getUnitDecimal(ctx, "mg/dL"));
        assertEquals(1, GlucoseUtilities.getUnitDecimal(ctx, "mmol/L"));
        // The unit lookup ignores case, and an unrecognised unit falls back to index 0.
        assertEquals(1, GlucoseUtilities.getGlucoseUnitIndex(ctx, "MMOL/L"));
        assertEquals(0, GlucoseUtilities.getGlucoseUnitIndex(ctx, "unknown"));

        // The value is rounded to the given number of decimals: 99.4 with 0 gives "99", and 5.56
        // with 1 gives "5.6".
        assertEquals("99", GlucoseUtilities.floatToString(99.4f, 0));
        assertEquals("5.6", GlucoseUtilities.floatToString(5.56f, 1));
        // A German locale writes a decimal comma, so getting the same "5.6" shows that
        // floatToString's output does not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("5.6", GlucoseUtilities.floatToString(5.56f, 1));
    }

    @Test
    public void mealCodesAndLabelsMapBothWays() {
        // Codes 0 to 5 each round-trip through their label, and the label lookup ignores case.
        for (int code = 0; code <= 5; code++) {
            String label = GlucoseUtilities.getMealString(ctx, String.valueOf(code));
            assertEquals(code, GlucoseUtilities.getMealNumber(ctx, label));
            assertEquals(code, GlucoseUtilities.getMealNumber(ctx, label.toUpperCase()));
        }
        String none = ctx.getString(jp.co.midetix.andconnect.R.string.text_glucose_meter_meal_none);
        assertEquals(none, GlucoseUtilities.getMealString(ctx, "0"));
        // An unknown code and null both give the "none" label, just as code 0 does.
        assertEquals(none, GlucoseUtilities.getMealString(ctx, "9"));
        assertEquals(none, GlucoseUtilities.getMealString(ctx, null));
        // A string that is not one of the meal labels maps back to 0.
        assertEquals(0, GlucoseUtilities.getMealNumber(ctx, "Brunch"));
    }

    @Test
    public void thermometerConvertsBetweenDegreesAndFlagsErrors() {
        // Under "cm" the current unit is Celsius; under "US" it switches to Fahrenheit.
        ADSharedPreferences.putString("measuringUnit", "cm");
        assertEquals("°C", ThermometerUtilites.getCurrentUnit(ctx));
        // No scale is passed in, yet 36.5 and 97.7 are both expected as 36.5 °C, since (97.7 − 32)
        // × 5 / 9 = 36.5.
        assertEquals(36.5f, ThermometerUtilites.convertValueFromDegreeUnit(temp("36.5")), 0.01f);
        assertEquals(36.5f, ThermometerUtilites.convertValueFromDegreeUnit(temp("97.7")), 0.01f);
        // The format picked for a Celsius reading prints one decimal.
        assertEquals("36.5", ThermometerUtilites.getDegreeUnitFromThermometerName(temp("36.5")).format(36.5f));

        ADSharedPreferences.putString("measuringUnit", "US");
        assertEquals("°F", ThermometerUtilites.getCurrentUnit(ctx));
        // Under Fahrenheit both readings come out as 97.7, since 36.5 × 9 / 5 + 32 = 97.7.
        assertEquals(97.7f, ThermometerUtilites.convertValueFromDegreeUnit(temp("36.5")), 0.01f);
        assertEquals(97.7f, ThermometerUtilites.convertValueFromDegreeUnit(temp("97.7")), 0.01f);

        // checkErrData returns true for a usable reading, whether it lies in the Celsius or the
        // Fahrenheit range.
        assertTrue(ThermometerUtilites.checkErrData(temp("36.5")));
        assertTrue(ThermometerUtilites.checkErrData(temp("100.4")));
        // Zero, readings out of range in both scales, non-numbers and null all give false. The
        // value is passed as the assertion message so that a failure names it.
        for (String bad : new String[] {"0", "45.0", "120", "abc", null}) {
            assertFalse(bad, ThermometerUtilites.checkErrData(temp(bad)));
        }
        // With no value there is no format to pick, so null comes back, and a non-numeric value
        // converts to 0.
        assertNull(ThermometerUtilites.getDegreeUnitFromThermometerName(temp(null)));
        assertEquals(0f, ThermometerUtilites.convertValueFromDegreeUnit(temp("abc")), 0f);
    }

    @Test
    public void bloodPressureAndSpo2ErrorChecks() {
        // checkBPError returns true when the reading is an error. Decimal strings are accepted,
        // and an empty pulse is not an error.
        assertFalse(AndMedicalLogic.checkBPError("120", "80", "70"));
        assertFalse(AndMedicalLogic.checkBPError("120.0", "80.0", "70.0"));
        assertFalse(AndMedicalLogic.checkBPError("120", "80", ""));
        // Flagged as errors: all zeros, systolic below diastolic (80 over 90), a systolic of 300,
        // a pulse of 0 and a null systolic.
        assertTrue(AndMedicalLogic.checkBPError("0", "0", "0"));
        assertTrue(AndMedicalLogic.checkBPError("80", "90", "70"));
        assertTrue(AndMedicalLogic.checkBPError("300", "80", "70"));
        assertTrue(AndMedicalLogic.checkBPError("120", "80", "0"));
        assertTrue(AndMedicalLogic.checkBPError(null, "80", "70"));
        // The pulse check on its own flags both 0.0 and an empty string, unlike checkBPError,
        // which accepts an empty pulse.
        assertFalse(AndMedicalLogic.checkBPPulseError("70.0"));
        assertTrue(AndMedicalLogic.checkBPPulseError("0.0"));
        assertTrue(AndMedicalLogic.checkBPPulseError(""));

        // checkSPO2Error takes SpO2, pulse and a third value that may be null. Zeros, 101 % SpO2,
        // a zero pulse and a null SpO2 are errors.
        assertFalse(AndMedicalLogic.checkSPO2Error("98", "72", "1.2"));
        assertFalse(AndMedicalLogic.checkSPO2Error("98", "72", null));
        assertTrue(AndMedicalLogic.checkSPO2Error("0", "0", "0"));
        assertTrue(AndMedicalLogic.checkSPO2Error("101", "72", "1.2"));
        assertTrue(AndMedicalLogic.checkSPO2Error("98", "0", "1.2"));
        assertTrue(AndMedicalLogic.checkSPO2Error(null, "72", "1.2"));
    }

    @Test
    public void datesRoundTripAndFormat() {
        // The offset in the string is honoured: 08:00 at -0000 and 17:00 at +0900 are the same
        // instant and give the same milliseconds.
        assertEquals("1493884800000", ANDMedicalUtilities.convertDateintoMs("2017-05-04T08:00:00.000-0000"));
        assertEquals("1493884800000", ANDMedicalUtilities.convertDateintoMs("2017-05-04T17:00:00.000+0900"));
        // local time of Asia/Tokyo; callers split it at 'T' and ':'
        String local = ANDMedicalUtilities.convertmstodate(1493884800000L);
        // The result carries no offset and no fraction of a second.
        assertEquals("2017-05-04T17:00:00", local);
        assertEquals("2017-05-04", local.split("T")[0]);

        // Both display adapters replace the 'T' with a space.
        assertEquals("2017-05-04 08:05", ANDMedicalUtilities.formatDispdateAdapter("2017-05-04T08:05"));
        assertEquals("2017-05-04 08:05", ANDMedicalUtilities.FormatCsvDateAdapter(ctx, "2017-05-04T08:05"));
        // An input that does not parse as a date comes back unchanged.
        assertEquals("nullTnull", ANDMedicalUtilities.formatDispdateAdapter("nullTnull"));

        assertEquals("Thu, May 4, 2017", ANDMedicalUtilities.FormatGraphDayTitle(ctx, "2017-05-04"));
        // A mid-week day and the week's first day give the same title, so under the US locale the
        // week runs Sunday to Saturday around the given day.
        assertEquals("Apr 30 - May 6, 2017", ANDMedicalUtilities.FormatGraphWeekTitle(ctx, "2017-05-04"));
        assertEquals("Apr 30 - May 6, 2017", ANDMedicalUtilities.FormatGraphWeekTitle(ctx, "2017-04-30"));
        assertEquals("May 2017", ANDMedicalUtilities.FormatGraphMonthTitle("2017-05-31"));
        String row = ANDMedicalUtilities.FormatDispdateAdapter(ctx, "2017-05-04T08:05");
        // Only the date and the minutes are checked, which leaves the rest of the medium date-time
        // format free.
        assertTrue(row, row.contains("May 4, 2017") && row.contains("8:05"));
        String card = ANDMedicalUtilities.FormatDashboardDispDate(ctx, "2017-05-04T20:05");
        assertTrue(card, card.contains("May 4") && card.contains(":05"));

        // Null dates give an empty string instead of failing.
        assertEquals("", ADDateParser.parseMediumDate(ctx, null));
        assertEquals("", ADDateParser.parseTime(ctx, null));
        assertTrue(ADDateParser.parseMediumDate(ctx, new Date(1493884800000L)).contains("2017"));
    }

    @Test
    public void adrRegionIsRussiasZones() {
        // ADR covers Russian zones from Moscow to Vladivostok. A non-Russian zone, an empty id and
        // null all give false.
        assertTrue(ANDMedicalUtilities.isTimeZoneADR("Europe/Moscow"));
        assertTrue(ANDMedicalUtilities.isTimeZoneADR("Asia/Vladivostok"));
        assertFalse(ANDMedicalUtilities.isTimeZoneADR("Asia/Tokyo"));
        assertFalse(ANDMedicalUtilities.isTimeZoneADR(""));
        assertFalse(ANDMedicalUtilities.isTimeZoneADR(null));
    }

    // Needs the real DataBase (per-user rows, updateUserInfo).
    @Test
    public void userSettingsLiveInTheUsersRow() {
        // With the guest logged in, the file user name is "Guest", the glucose unit defaults to
        // mg/dL and the BP flag has no stored value yet.
        login("Guest", "");
        assertEquals("Guest", ANDMedicalUtilities.getFilesUserName(ctx));
        assertEquals("mg/dL", GlucoseUtilities.getUsersGlucoseUnit(ctx));
        assertNull(GlucoseUtilities.getUsersBpEnable(ctx));

        // A named login only changes the preferences. The DataBase row registered next under that
        // name is what getFilesUserName and the settings calls read and update.
        login("Anna", "anna@example.com");
        RegistrationInfoBean row = new RegistrationInfoBean();
        row.setUserEmail("anna@example.com");
        row.setUserName("Anna");
        DataBase db = new DataBase(ctx, "Anna");
        db.registerEntry(row);
        db.close();
        assertEquals("Anna", ANDMedicalUtilities.getFilesUserName(ctx));

        // Each update writes into the current user's row, so these calls need the row created
        // above.
        GlucoseUtilities.updateSettingGlucoseUnit(ctx, "mmol/L");
        GlucoseUtilities.updateManualEntrySetting(ctx, "yes", "glucose");
        GlucoseUtilities.updateManualEntrySetting(ctx, "no", "bp");
        GlucoseUtilities.updateManualEntrySetting(ctx, "yes", "ws");
        GlucoseUtilities.updateManualEntrySetting(ctx, "yes", "spo");
        assertEquals("mmol/L", GlucoseUtilities.getUsersGlucoseUnit(ctx));
        assertEquals("yes", GlucoseUtilities.getUserGlucoseEnable(ctx));
        assertEquals("no", GlucoseUtilities.getUsersBpEnable(ctx));
        assertEquals("yes", GlucoseUtilities.getUsersWsEnable(ctx));
        assertEquals("yes", GlucoseUtilities.getUsersSpOEnable(ctx));

        // the guest's settings are apart
        login("Guest", "");
        // Switching back to the guest shows the guest's default unit, not the mmol/L just set for
        // the other user.
        assertEquals("mg/dL", GlucoseUtilities.getUsersGlucoseUnit(ctx));
    }

    /**
     * Login state lives only in these two preference keys, which the helpers read to find the
     * current user.
     */
    private static void login(String name, String email) {
        ADSharedPreferences.putString("login_username", name);
        ADSharedPreferences.putString("login_email", email);
    }

    /**
     * Builds an entity with only the thermometer value set; null and non-numeric strings pass
     * straight through.
     */
    private static Lifetrack_infobean temp(String value) {
        Lifetrack_infobean bean = new Lifetrack_infobean();
        bean.setThermometerValue(value);
        return bean;
    }
}
