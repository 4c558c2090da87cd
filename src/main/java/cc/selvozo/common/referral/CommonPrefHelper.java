/*
 * Keeps the SDK's shared state in one private SharedPreferences file: common properties and
 * pending requests as JSON object text, the session and lkme user ids as plain strings. Writes go
 * through apply(), so a later read on this instance sees them at once while the disk write happens
 * in the background. The three read-modify-write methods are synchronized on the instance, so two
 * of them cannot interleave and drop each other's change.
 */
package cc.selvozo.common.referral;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton over the SDK's one SharedPreferences file.
 */
public class CommonPrefHelper {

    private static final String KEY_COMMON_PROPERTIES = "common_properties";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_LKME_USER_ID = "lkme_user_id";
    private static final String KEY_PENDING_REQUESTS = "pending_requests";

    private static CommonPrefHelper instance;

    private final SharedPreferences prefs;

    private CommonPrefHelper(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getApplicationContext().getSharedPreferences("selvozo_common", Context.MODE_PRIVATE);
    }

    public static synchronized CommonPrefHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CommonPrefHelper(context);
        }
        return instance;
    }

    /**
     * Never null: nothing stored reads as an empty object.
     */
    public JSONObject getCommonProperties() {
        return getObject(KEY_COMMON_PROPERTIES);
    }

    public void setCommonProperties(JSONObject commonProperties) {
        // Replaces the whole stored object; merging is up to the caller, as removeCommonProperty
        // reads, changes and writes it back.
        prefs.edit().putString(KEY_COMMON_PROPERTIES, commonProperties.toString()).apply();
    }

    /**
     * Removing a key that is not stored rewrites the object unchanged.
     */
    public synchronized void removeCommonProperty(String property) {
        JSONObject commonProperties = getCommonProperties();
        commonProperties.remove(property);
        setCommonProperties(commonProperties);
    }

    public void clearCommonProperties() {
        // Removing the key, rather than storing an empty object, lets getCommonProperties fall
        // back to its default.
        prefs.edit().remove(KEY_COMMON_PROPERTIES).apply();
    }

    public String getSessionID() {
        // Null until setSessionID; LinkGrowth stores a new UUID each time it is set up.
        return prefs.getString(KEY_SESSION_ID, null);
    }

    public void setSessionID(String sessionId) {
        prefs.edit().putString(KEY_SESSION_ID, sessionId).apply();
    }

    public String getLkmeUserId() {
        // Null until setLkmeUserId has been called.
        return prefs.getString(KEY_LKME_USER_ID, null);
    }

    public void setLkmeUserId(String lkmeUserId) {
        prefs.edit().putString(KEY_LKME_USER_ID, lkmeUserId).apply();
    }

    /**
     * Unsent requests by key, each {"path":...,"post":{...}}, in the order they were added.
     */
    public JSONObject getPendingRequests() {
        return getObject(KEY_PENDING_REQUESTS);
    }

    /**
     * Keeps an unsent request and returns the key to remove it by.
     */
    public synchronized String addPendingRequest(String path, JSONObject post) throws JSONException {
        // A random key keeps two adds of the same path and post as two separate records.
        String key = UUID.randomUUID().toString();
        JSONObject pending = getPendingRequests();
        pending.put(key, new JSONObject().put("path", path).put("post", post));
        prefs.edit().putString(KEY_PENDING_REQUESTS, pending.toString()).apply();
        return key;
    }

    public synchronized void removePendingRequest(String key) {
        JSONObject pending = getPendingRequests();
        pending.remove(key);
        // An unknown key leaves the stored object as it was.
        prefs.edit().putString(KEY_PENDING_REQUESTS, pending.toString()).apply();
    }

    private JSONObject getObject(String key) {
        try {
            // A missing key reads as an empty object, and stored text that does not parse as one
            // also becomes an empty object instead of throwing.
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
