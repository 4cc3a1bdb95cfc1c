package jp.co.midetix.andconnect.entities;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client of the web service (URLs in AndMedicalConstant). Every call is synchronous, so
 * callers run it off the main thread (doInBackground). Each returns the reply body whatever the
 * HTTP status (callers read the JSON field statusCode), or null when the server cannot be reached.
 * The auth token travels in the header "authToken" and is left out when empty.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";
    private static final String TOKEN_HEADER = "authToken";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public ConnectionManager() {
    }

    /** GET with the token (login passes "" and sends none). */
    public String setUpHttpGet(String url, String authToken) {
        return request("GET", url, authToken, null);
    }

    /** DELETE with the token. */
    public String setUpHttpDelete(String url, String authToken) {
        return request("DELETE", url, authToken, null);
    }

    /** POST of a JSON array of readings with the token. */
    public String uploadReading(String url, String authToken, String jsonArrayBody) {
        return request("POST", url, authToken, jsonArrayBody == null ? "[]" : jsonArrayBody);
    }

    /** POST of a JSON object without a token (create profile). */
    public String getJSONFromUrl(String url, JSONObject body) {
        return request("POST", url, null, body == null ? "{}" : body.toString());
    }

    private String request(String method, String url, String authToken, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (authToken != null && !authToken.isEmpty()) {
                connection.setRequestProperty(TOKEN_HEADER, authToken);
            }
            if (body != null) {
                // No streaming mode: with it a 401 reply to a POST throws instead of giving its body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return in == null ? "" : readAll(in);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, method + " " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
