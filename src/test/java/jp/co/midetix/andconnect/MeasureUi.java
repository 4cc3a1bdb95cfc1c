package jp.co.midetix.andconnect;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.co.midetix.andconnect.entities.ConnectionManager;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;

/** The logged-in user's readings on the stand-in server, for the measurement screens' tests. */
final class MeasureUi {

    private MeasureUi() {
    }

    /** Uploads the reading (taken at its dateTimeStamp) with the given measurements (type, units, value). */
    static void upload(String type, Lifetrack_infobean reading, String... measurements) throws Exception {
        JSONArray values = new JSONArray();
        for (int i = 0; i < measurements.length; i += 3) {
            values.put(new JSONObject().put("measurementType", measurements[i]).put("units", measurements[i + 1])
                    .put("value", measurements[i + 2]));
        }
        JSONObject json = new JSONObject().put("readingType", type).put("readingTakenTime", reading.getDateTimeStamp())
                .put("deviceId", reading.getDeviceId()).put("measurements", values);
        new ConnectionManager().uploadReading(AndMedicalConstant.UPLOAD_READING_URL,
                ADSharedPreferences.getString("auth_token", ""), new JSONArray().put(json).toString());
    }

    /** The taken times of the user's readings of that type on the server. */
    static String takenTimes(String type) throws Exception {
        String reply = new ConnectionManager().setUpHttpGet(AndMedicalConstant.GET_ACTIVITY_MONITOR_URL
                + ADSharedPreferences.getString("userId", "") + "&reading_type=" + type,
                ADSharedPreferences.getString("auth_token", ""));
        JSONArray readings = new JSONObject(reply).getJSONObject("entity").getJSONArray("userReadings");
        StringBuilder times = new StringBuilder();
        for (int i = 0; i < readings.length(); i++) {
            times.append(i == 0 ? "" : ",").append(readings.getJSONObject(i).getString("readingTakenTime"));
        }
        return times.toString();
    }
}
