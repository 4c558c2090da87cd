package cc.selvozo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the tracking server, for the example and the tests: plain HTTP on loopback, on a
 * free port, serving the six tracking paths. It keeps users, their events, profiles and first
 * install channel in memory, answers {"header":{"code":N,"msg":"..."},"body":{...}}, and prints
 * one line per request.
 */
public class TrackServerStub {

    private final HttpServer server;
    private final Map<String, String> lkmeUserIds = new HashMap<>();
    private final Map<String, JSONArray> events = new HashMap<>();
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private final Map<String, String> channels = new HashMap<>();
    private final List<String> log = new ArrayList<>();

    public TrackServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sdk/track/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONArray events(String lkmeUserId) {
        return events.get(lkmeUserId);
    }

    public synchronized JSONObject profile(String lkmeUserId) {
        return profiles.get(lkmeUserId);
    }

    public synchronized String channel(String lkmeUserId) {
        return channels.get(lkmeUserId);
    }

    /**
     * The lines printed so far, one per request.
     */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply;
        try {
            JSONObject post = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = answer(path, post);
        } catch (JSONException e) {
            reply = reply(400, "bad json: " + e.getMessage(), null);
        }
        JSONObject header = reply.optJSONObject("header");
        String line = path + " -> " + header.optInt("code") + " " + header.optString("msg");
        synchronized (this) {
            log.add(line);
        }
        System.out.println("[stub] " + line);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject post) throws JSONException {
        if (path.equals("/sdk/track/login")) {
            String userId = post.optString("user_id", "");
            if (userId.isEmpty()) {
                return reply(400, "user_id missing", null);
            }
            String lkmeUserId = lkmeUserIds.computeIfAbsent(userId, k -> "lk" + (lkmeUserIds.size() + 1));
            return reply(200, "logged in " + userId + " as " + lkmeUserId, new JSONObject(Map.of("lkme_user_id", lkmeUserId)));
        }
        String user = post.optString("lkme_user_id", "");
        if (!lkmeUserIds.containsValue(user)) {
            return reply(401, "unknown lkme_user_id '" + user + "'", null);
        }
        JSONObject userProp = post.optJSONObject("user_prop");
        switch (path) {
            case "/sdk/track/report":
                JSONArray sent = post.optJSONArray("events");
                JSONArray kept = events.computeIfAbsent(user, k -> new JSONArray());
                for (int i = 0; sent != null && i < sent.length(); i++) {
                    kept.put(sent.get(i));
                }
                return reply(200, "kept " + (sent == null ? 0 : sent.length()) + " events of " + user, null);
            case "/sdk/track/user/profile/set":
                JSONObject profile = profiles.computeIfAbsent(user, k -> new JSONObject());
                for (int i = 0; userProp != null && userProp.names() != null && i < userProp.names().length(); i++) {
                    String key = userProp.names().getString(i);
                    if (!post.optBoolean("fixed") || !profile.has(key)) {
                        profile.put(key, userProp.get(key));
                    }
                }
                return reply(200, "profile of " + user + " is " + profile, null);
            case "/sdk/track/user/profile/unset":
                for (int i = 0; userProp != null && userProp.names() != null && i < userProp.names().length(); i++) {
                    profiles.getOrDefault(user, new JSONObject()).remove(userProp.names().getString(i));
                }
                return reply(200, "profile of " + user + " is " + profiles.get(user), null);
            case "/sdk/track/user/profile/del":
                profiles.remove(user);
                return reply(200, "profile of " + user + " deleted", null);
            case "/sdk/track/first/install/channel":
                channels.putIfAbsent(user, post.optString("channel"));
                return reply(200, "install channel of " + user + " is " + channels.get(user), null);
            default:
                return reply(404, "no such path", null);
        }
    }

    private static JSONObject reply(int code, String msg, JSONObject body) {
        return new JSONObject(Map.of("header", Map.of("code", code, "msg", msg),
                "body", body == null ? new JSONObject() : body));
    }
}
