/*
 * Exercises ConnectionManager's GET, DELETE, reading upload and profile POST calls against the
 * test web service, and against a port with nothing listening. The upload test follows the
 * server's own order: create a profile, log in by GET to get the user id and auth token, then post
 * a reading array. Each reply's statusCode field is what gets checked.
 */
package jp.co.midetix.andconnect.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import jp.co.midetix.andconnect.utilities.AndMedicalConstant;
import standin.WebService;

/** ConnectionManager against the stand-in web service: the token header, error replies, no server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private final ConnectionManager connection = new ConnectionManager();

    @Before
    public void startServer() {
        // Before AndMedicalConstant is first used: it reads the base URL once.
        String base = WebService.start();
        // Clears what earlier tests stored on the shared server. The assertion shows the URL
        // constants point at this server's base URL.
        WebService.reset();
        assertTrue(AndMedicalConstant.LOGIN_URL.startsWith(base + "/"));
    }

    @Test
    public void uploadGives202WithTokenAnd401Without() throws Exception {
        connection.getJSONFromUrl(AndMedicalConstant.CREATE_PROFILE_URL, profile("taro@example.com"));
        // The log-in GET appends the email and password to LOGIN_URL. Its reply's entity holds
        // userId and authToken.
        JSONObject entity = new JSONObject(connection.setUpHttpGet(
                AndMedicalConstant.LOGIN_URL + "taro@example.com&password=secret1", "")).getJSONObject("entity");
        String body = new JSONArray().put(new JSONObject()
                .put("userId", entity.getString("userId"))
                .put("readingType", "activity")
                .put("readingTakenTime", "1700000000000")
                .put("measurements", new JSONArray().put(new JSONObject()
                        .put("measurementType", "steps").put("units", "scalar").put("value", "4200"))))
                .toString();

        JSONObject accepted = new JSONObject(connection.uploadReading(AndMedicalConstant.UPLOAD_READING_URL,
                entity.getString("authToken"), body));
        assertEquals("202", accepted.getString("statusCode"));

        // An empty token and an unknown one each give 401. They are checked on the other two
        // reading URLs, so all three upload endpoints are exercised.
        JSONObject noToken = new JSONObject(connection.uploadReading(AndMedicalConstant.UPLAOD_BP_READING, "", body));
        assertEquals("401", noToken.getString("statusCode"));
        JSONObject badToken = new JSONObject(connection.uploadReading(AndMedicalConstant.UPLOAD_READING_MONITOR_URL,
                "not-a-token", body));
        assertEquals("401", badToken.getString("statusCode"));
    }

    @Test
    public void refusedConnectionGivesNull() throws Exception {
        int port;
        // Binding port 0 on loopback lets the system pick a free port. Closing the socket at the
        // end of the block leaves that port with no listener, so every call below meets a refused
        // connection.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/api/webservice/v1/";
        // Each of the four request methods reports the failed connection by returning null instead
        // of throwing.
        assertNull(connection.setUpHttpGet(url + "partner/participation", "token"));
        assertNull(connection.setUpHttpDelete(url + "partner/revoke/walgreenssteps", "token"));
        assertNull(connection.uploadReading(url + "reading", "token", "[]"));
        assertNull(connection.getJSONFromUrl(url + "profile", new JSONObject()));
    }

    private static JSONObject profile(String email) throws Exception {
        return new JSONObject()
                .put("firstName", "Taro").put("lastName", "Yamada")
                .put("defaultHeight", 170).put("heightUnit", "cm")
                .put("emailAddress", email).put("password", "secret1")
                .put("dateOfBirth", 315532800000L).put("gender", "Male")
                .put("timezone", "Asia/Tokyo");
    }
}
