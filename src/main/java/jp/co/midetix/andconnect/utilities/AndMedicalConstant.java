package jp.co.midetix.andconnect.utilities;

import android.os.Environment;

/**
 * URLs of the web service and the shared-files folder. The base URL is the system property
 * "andconnect.server" (default https://service.example), read once when the class loads; the
 * _RUSSIA (ADR region) constants use the same base and paths.
 */
public class AndMedicalConstant {

    private static final String BASE = System.getProperty("andconnect.server", "https://service.example")
            + "/api/webservice/v1/";

    // GET + email + "&password=" + password, no token
    public static final String LOGIN_URL = BASE + "login?email=";
    public static final String LOGIN_URL_RUSSIA = BASE + "login?email=";

    // POST JSON object
    public static final String CREATE_PROFILE_URL = BASE + "profile";

    // POST JSON array of readings, token
    public static final String UPLOAD_READING_URL = BASE + "reading";
    public static final String UPLOAD_READING_URL_RUSSIA = BASE + "reading";
    public static final String UPLOAD_READING_MONITOR_URL = BASE + "reading";
    public static final String UPLOAD_READING_MONITOR_URL_RUSSIA = BASE + "reading";
    public static final String UPLAOD_BP_READING = BASE + "reading";
    public static final String UPLAOD_BP_READING_RUSSIA = BASE + "reading";

    // DELETE + "temperature/" + ts or "spo2/" + ts, token
    public static final String DELETE_API_V1 = BASE + "reading/";
    public static final String DELETE_API_V1_RUSSIA = BASE + "reading/";

    // DELETE + startMs + "&delete_time_end=" + endMs, token
    public static final String ACTIVITY_DELETE = BASE + "reading/activity?delete_time_start=";
    public static final String ACTIVITY_DELETE_RUSSIA = BASE + "reading/activity?delete_time_start=";

    // GET + userId + "&query_time_start=...&query_time_end=...&reading_type=activity", token
    public static final String GET_ACTIVITY_MONITOR_URL = BASE + "reading?userId=";
    public static final String GET_ACTIVITY_MONITOR_URL_RUSSIA = BASE + "reading?userId=";

    // Walgreens partner, token
    public static final String WALGREEN_PARTICIPATION = BASE + "partner/participation";
    public static final String WALGREEN_CONNECT = BASE + "partner/connect/walgreenssteps";
    public static final String WALGREEN_REVOKE = BASE + "partner/revoke/";

    // The help page the slide menu opens (a web page, no token)
    public static final String HELP_URL = BASE + "help";

    // Folder of exported files (ends with "/")
    public static final String SHARES_FILE_DIR = Environment.getExternalStorageDirectory() + "/ANDConnect/";
}
