package cc.selvozo.common.network.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import cc.selvozo.common.LinkGrowth;

import org.json.JSONObject;

/**
 * One request to the tracking server: a path under the server's base URL and a JSON post.
 * ServerRequestQueueManager sends it and reports back through the abstract methods.
 */
public abstract class ServerRequest {

    private final String requestPath;
    private JSONObject post;

    public ServerRequest(String requestPath, JSONObject post, Context context) {
        this.requestPath = requestPath;
        this.post = post;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public JSONObject getPost() {
        return post;
    }

    public void setPost(JSONObject post) {
        this.post = post;
    }

    public boolean doesAppHasInternetPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A persisted request is kept until the server answers it, and is sent again after a restart.
     */
    public boolean isPersist() {
        return false;
    }

    /**
     * Returns true when the request must not be sent.
     */
    public abstract boolean handleErrors(Context context);

    public abstract void onRequestSucceeded(ServerResponse resp, LinkGrowth linkGrowth);

    public abstract void handleFailure(int statusCode, String causeMsg);

    public abstract boolean isGetRequest();

    public abstract void clearCallbacks();

    public abstract boolean shouldRetryOnFail();
}
