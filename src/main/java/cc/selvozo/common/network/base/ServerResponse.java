package cc.selvozo.common.network.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's reply to a request.
 */
public class ServerResponse {

    private JSONObject object;

    public ServerResponse(String body) {
        try {
            object = new JSONObject(body);
        } catch (JSONException e) {
            object = null;
        }
    }

    /**
     * The reply body as a JSONObject, or null when it is not one.
     */
    public JSONObject getObject() {
        return object;
    }
}
