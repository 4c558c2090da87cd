package cc.selvozo.common.network.base;

import android.content.Context;

import org.json.JSONObject;

/**
 * Rebuilds a module's requests from the path and post they were kept under.
 */
public abstract class ServerRequestFactory {

    /**
     * Returns null for a path this factory does not know.
     */
    public abstract ServerRequest getExtendedServerRequest(String requestPath, JSONObject post, Context context);
}
