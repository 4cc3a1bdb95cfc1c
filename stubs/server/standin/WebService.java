/*
 * Stand-in for the app's web service (the server behind AndMedicalConstant's URLs, as its callers
 * use it; the README names it). A small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1 on a free port, that keeps everything in memory:
 * accounts, auth tokens, readings per user and the Walgreens partner link.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class WebService {

    private static final String API = "/api/webservice/v1/";
    private static final String ONBOARDING = "/onboarding/";
    // the blood-pressure library's help page
    private static final String SUPPORT = "/support/";
    private static final String PARTNER = "walgreenssteps";
    private static final long PARTNER_TOKEN_LIFE_MS = 90L * 24 * 60 * 60 * 1000;
    private static final String[] PROFILE_FIELDS = {"firstName", "lastName", "defaultHeight", "heightUnit",
            "emailAddress", "password", "dateOfBirth", "gender", "timezone"};

    private static HttpServer server;
    private static String baseUrl;

    // e-mail (lower case) -> profile as created, plus userId
    private static final Map<String, JSONObject> accounts = new HashMap<>();
    // auth token -> userId
    private static final Map<String, String> tokens = new HashMap<>();
    // userId -> uploaded readings (readingTakenTime as epoch ms text when it parses)
    private static final Map<String, List<JSONObject>> readings = new HashMap<>();
    // userId -> expiry (epoch ms) of the Walgreens token; absent = never connected
    private static final Map<String, Long> partnerExpiry = new HashMap<>();
    // onboarding page id -> userId
    private static final Map<String, String> onboarding = new HashMap<>();
    private static int nextUserId = 1001;

    private WebService() {
    }

    /**
     * Starts the server once per class loader, sets the system property "andconnect.server" to
     * its base URL (and "cooldevicelibrary.help" to its support page) and returns that URL. Call it
     * before AndMedicalConstant is first used.
     */
    public static synchronized String start() {
        if (server == null) {
            try {
                HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                created.createContext("/", WebService::handle);
                // Its dispatcher thread inherits the daemon flag: started so, it does not keep the JVM alive.
                Thread starter = new Thread(created::start, "web-service-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = created;
                baseUrl = "http://127.0.0.1:" + created.getAddress().getPort();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stand-in web service did not start", e);
            }
        }
        System.setProperty("andconnect.server", baseUrl);
        System.setProperty("cooldevicelibrary.help", baseUrl + SUPPORT);
        return baseUrl;
    }

    /** Forgets every account, token, reading and partner link. */
    public static synchronized void reset() {
        accounts.clear();
        tokens.clear();
        readings.clear();
        partnerExpiry.clear();
        onboarding.clear();
        nextUserId = 1001;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (method.equals("GET") && path.startsWith(ONBOARDING)) {
                String userId = onboarding.get(path.substring(ONBOARDING.length()));
                if (userId == null) {
                    send(exchange, 404, "text/html", "<html><body><h1>Unknown link</h1></body></html>");
                } else {
                    partnerExpiry.put(userId, System.currentTimeMillis() + PARTNER_TOKEN_LIFE_MS);
                    send(exchange, 200, "text/html", "<html><body><h1>Balance\u00ae Rewards connected</h1>"
                            + "<p>You can return to the app.</p></body></html>");
                }
                return;
            }
            if (method.equals("GET") && path.equals(SUPPORT)) {
                send(exchange, 200, "text/html", "<html><body><h1>Support</h1>"
                        + "<p>Put the cuff on, press Start and keep still until the result shows.</p></body></html>");
                return;
            }
            if (method.equals("GET") && path.equals(API + "help")) {
                send(exchange, 200, "text/html", "<html><body><h1>Help</h1>"
                        + "<p>Pair a device under Device Setup; its readings then show on the Dashboard.</p></body></html>");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String call = path.startsWith(API) ? path.substring(API.length()) : "";
            JSONObject reply;
            if (method.equals("GET") && call.equals("login")) {
                reply = login(query.get("email"), query.get("password"));
            } else if (method.equals("POST") && call.equals("profile")) {
                reply = createProfile(body);
            } else if (!isTokenCall(method, call)) {
                reply = reply(404, "No such resource: " + method + " " + path, null);
            } else {
                String userId = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("authToken")));
                if (userId == null) {
                    reply = reply(401, "Missing or invalid auth token", null);
                } else {
                    reply = tokenCall(method, call, query, body, userId);
                }
            }
            send(exchange, Integer.parseInt(reply.getString("statusCode")), "application/json", reply.toString());
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "application/json",
                    "{\"statusCode\":\"400\",\"statusMessage\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}");
        }
    }

    private static boolean isTokenCall(String method, String call) {
        return (call.equals("reading") && (method.equals("POST") || method.equals("GET")))
                || (call.startsWith("reading/") && method.equals("DELETE"))
                || (call.equals("partner/participation") && method.equals("GET"))
                || (call.startsWith("partner/connect/") && method.equals("GET"))
                || (call.startsWith("partner/revoke/") && method.equals("DELETE"));
    }

    private static JSONObject tokenCall(String method, String call, Map<String, String> query, String body,
            String userId) throws JSONException {
        if (call.equals("reading") && method.equals("POST")) {
            return upload(body, userId);
        } else if (call.equals("reading")) {
            return queryReadings(query, userId);
        } else if (call.equals("reading/activity")) {
            long start = Long.parseLong(query.get("delete_time_start"));
            long end = Long.parseLong(query.get("delete_time_end"));
            int n = delete(userId, "activity", null, start, end);
            return reply(200, n + " reading(s) deleted", null);
        } else if (call.startsWith("reading/")) {
            // reading/<type>/<timestamp>
            String[] parts = call.split("/");
            if (parts.length != 3) {
                return reply(404, "No such resource: " + call, null);
            }
            Long time = toMs(parts[2]);
            int n = delete(userId, parts[1], parts[2], time == null ? 1 : time, time == null ? 0 : time + 1);
            return reply(200, n + " reading(s) deleted", null);
        } else if (call.equals("partner/participation")) {
            JSONArray entity = new JSONArray();
            Long expiry = partnerExpiry.get(userId);
            if (expiry != null) {
                entity.put(new JSONObject().put("clientId", PARTNER).put("tokenExpirationDate", String.valueOf(expiry)));
            }
            return reply(200, "OK", entity);
        } else if (!call.endsWith("/" + PARTNER)) {
            return reply(404, "Unknown partner", null);
        } else if (call.startsWith("partner/connect/")) {
            String page = UUID.randomUUID().toString();
            onboarding.put(page, userId);
            return reply(200, "OK", new JSONObject().put("initiateOnboardingUrl", baseUrl + ONBOARDING + page));
        } else {
            // revoke: the link stays listed with an expiry that is already past
            partnerExpiry.put(userId, System.currentTimeMillis());
            return reply(202, "Partner access revoked", null);
        }
    }

    private static JSONObject login(String email, String password) throws JSONException {
        JSONObject account = email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null || !account.getString("password").equals(password)) {
            return reply(401, "Invalid e-mail address or password", null);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.getString("userId"));
        JSONObject entity = new JSONObject(account.toString());
        entity.remove("password");
        entity.put("authToken", token);
        return reply(200, "Login successful", entity);
    }

    private static JSONObject createProfile(String body) throws JSONException {
        JSONObject profile = new JSONObject(body);
        for (String field : PROFILE_FIELDS) {
            if (!profile.has(field) || profile.isNull(field) || profile.getString(field).trim().isEmpty()) {
                return reply(400, "Missing field: " + field, null);
            }
        }
        String key = profile.getString("emailAddress").trim().toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            return reply(400, "An account with this e-mail address already exists", null);
        }
        String userId = String.valueOf(nextUserId++);
        profile.put("userId", userId);
        accounts.put(key, profile);
        return reply(201, "Your account has been created", new JSONObject().put("userId", userId));
    }

    private static JSONObject upload(String body, String tokenUserId) throws JSONException {
        JSONArray array = new JSONArray(body);
        for (int i = 0; i < array.length(); i++) {
            JSONObject reading = array.getJSONObject(i);
            if (!reading.has("readingType") || !reading.has("readingTakenTime")) {
                return reply(400, "Reading " + i + " has no readingType or readingTakenTime", null);
            }
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject reading = new JSONObject(array.getJSONObject(i).toString());
            // A moved reading names its target user; the token only has to be valid.
            String userId = reading.optString("userId", "");
            if (userId.isEmpty()) {
                userId = tokenUserId;
            }
            reading.put("userId", userId);
            Long time = toMs(reading.getString("readingTakenTime"));
            if (time != null) {
                reading.put("readingTakenTime", String.valueOf(time));
            }
            // The same reading sent again replaces the earlier copy.
            delete(userId, reading.getString("readingType"), reading.getString("readingTakenTime"), 1, 0);
            List<JSONObject> list = readings.get(userId);
            if (list == null) {
                list = new ArrayList<>();
                readings.put(userId, list);
            }
            list.add(reading);
        }
        return reply(202, array.length() + " reading(s) accepted", null);
    }

    private static JSONObject queryReadings(Map<String, String> query, String tokenUserId) throws JSONException {
        String userId = query.containsKey("userId") ? query.get("userId") : tokenUserId;
        long start = query.containsKey("query_time_start") ? Long.parseLong(query.get("query_time_start")) : Long.MIN_VALUE;
        long end = query.containsKey("query_time_end") ? Long.parseLong(query.get("query_time_end")) : Long.MAX_VALUE;
        String type = query.get("reading_type");
        JSONArray found = new JSONArray();
        List<JSONObject> list = readings.get(userId);
        if (list != null) {
            for (JSONObject reading : list) {
                Long time = toMs(reading.getString("readingTakenTime"));
                if (time != null && time >= start && time <= end
                        && (type == null || type.equalsIgnoreCase(reading.getString("readingType")))) {
                    found.put(reading);
                }
            }
        }
        return reply(200, found.length() + " reading(s)", new JSONObject().put("userReadings", found));
    }

    /** Removes the user's readings of a type taken at exactly `raw`, or in [start, end). */
    private static int delete(String userId, String type, String raw, long start, long end) throws JSONException {
        List<JSONObject> list = readings.get(userId);
        int n = 0;
        if (list != null) {
            for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
                JSONObject reading = it.next();
                String taken = reading.getString("readingTakenTime");
                Long time = toMs(taken);
                if (reading.getString("readingType").equalsIgnoreCase(type)
                        && (taken.equals(raw) || (time != null && time >= start && time < end))) {
                    it.remove();
                    n++;
                }
            }
        }
        return n;
    }

    /** Epoch ms from epoch-ms text or "yyyy-MM-dd'T'HH:mm:ss.SSSZ"; null when neither. */
    private static Long toMs(String text) {
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private static JSONObject reply(int code, String message, Object entity) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("statusCode", String.valueOf(code));
        reply.put("statusMessage", message);
        if (entity != null) {
            reply.put("entity", entity);
        }
        return reply;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(name, URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
