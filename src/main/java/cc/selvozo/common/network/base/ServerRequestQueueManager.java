/*
 * Turns ServerRequest objects into HTTP calls against LinkGrowth's server URL on one worker
 * thread, so requests run one after another in the order they were handed over. addRequestToQueue
 * first records a persisted request in CommonPrefHelper, then execute schedules it. The worker
 * asks handleErrors, sends with up to three tries, and removes the record only when the server
 * gave any status. registerRequestFactory replays records left from an earlier start through a
 * module's factory, reusing their keys so the same removal applies.
 */
package cc.selvozo.common.network.base;

import android.content.Context;

import cc.selvozo.common.LinkGrowth;
import cc.selvozo.common.referral.CommonPrefHelper;
import cc.selvozo.common.util.CommonDefines;
import cc.selvozo.common.util.LMLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends queued requests one at a time, in order, on its own thread, to LinkGrowth's server URL.
 * A persisted request is kept in CommonPrefHelper from the moment it is queued until the server
 * has answered it.
 */
public class ServerRequestQueueManager {

    /**
     * Upper bound on HTTP attempts per send; a 200 ends the loop at once and shouldRetryOnFail can
     * end it sooner.
     */
    private static final int MAX_TRIES = 3;

    private static ServerRequestQueueManager instance;

    private final Context context;
    /**
     * One thread is what keeps requests in order: each runs only after the one before it has
     * finished all its tries, and record removal and clearCallbacks run on this same thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ServerRequestQueueManager(Context context) {
        // Only the application context is kept, since this instance lives in a static field for
        // the whole process.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context decides; contexts passed later are ignored.
     */
    public static synchronized ServerRequestQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServerRequestQueueManager(context);
        }
        return instance;
    }

    /**
     * Rebuilds through the factory every request kept from an earlier start, and sends it. A path
     * the factory does not know stays kept.
     */
    public void registerRequestFactory(ServerRequestFactory factory) {
        JSONObject pending = CommonPrefHelper.getInstance(context).getPendingRequests();
        // names() is null for an empty object, hence the null check in the loop condition.
        JSONArray keys = pending.names();
        for (int i = 0; keys != null && i < keys.length(); i++) {
            JSONObject kept = pending.optJSONObject(keys.optString(i));
            // optJSONObject yields null when the stored post is missing or not an object, and the
            // factory receives that null.
            ServerRequest request = factory.getExtendedServerRequest(
                    kept.optString("path"), kept.optJSONObject("post"), context);
            if (request != null) {
                // The stored key is passed on, so a sent request removes this same record; a path
                // the factory returns null for stays in storage for another factory or start.
                execute(request, keys.optString(i));
            }
        }
    }

    public void addRequestToQueue(ServerRequest request) {
        String pendingKey = null;
        // The record is written on the caller's thread before scheduling, so it exists even if the
        // process ends before the worker reaches it.
        if (request.isPersist()) {
            try {
                pendingKey = CommonPrefHelper.getInstance(context)
                        .addPendingRequest(request.getRequestPath(), request.getPost());
            } catch (JSONException e) {
                // If the record cannot be built, pendingKey stays null: the request is still sent
                // but is not replayed after a restart.
                LMLogger.undefinedError(e);
            }
        }
        execute(request, pendingKey);
    }

    private void execute(final ServerRequest request, final String pendingKey) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A request that handleErrors holds back is not sent, and so stays kept.
                if (!request.handleErrors(context) && send(request) && pendingKey != null) {
                    // Removal needs all three: not held back, a status from the server (any
                    // status, see send), and a key; a request that only met I/O errors stays kept
                    // for the next start.
                    CommonPrefHelper.getInstance(context).removePendingRequest(pendingKey);
                }
                // Runs after every outcome, a held-back request included.
                request.clearCallbacks();
            }
        });
    }

    /**
     * Returns whether the server answered, whatever its status. An I/O error reports status -1.
     */
    private boolean send(ServerRequest request) {
        // Turns true once any try reads a status and is never reset, so a 500 followed by an I/O
        // error still counts as answered.
        boolean answered = false;
        for (int tries = 0; tries < MAX_TRIES; tries++) {
            int status = -1;
            String message;
            try {
                // The base URL and path are joined as they are, with no separator added; a failure
                // here, as when LinkGrowth is not set up, is caught below as a status -1 try.
                URL url = new URL(LinkGrowth.getInstance().getServerUrl() + request.getRequestPath());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(request.isGetRequest() ? "GET" : "POST");
                if (!request.isGetRequest()) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body(request).toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
                answered = true;
                // Only 200 is success; a 201 goes to handleFailure like any other status, and a
                // body that is not a JSON object reaches onRequestSucceeded with a null object.
                if (status == HttpURLConnection.HTTP_OK) {
                    request.onRequestSucceeded(new ServerResponse(read(connection.getInputStream())),
                            LinkGrowth.getInstance());
                    return true;
                }
                message = connection.getResponseMessage();
            } catch (Exception e) {
                // Any exception, one thrown by onRequestSucceeded included, becomes the message,
                // paired with -1 or the status already read, e.g. (200, message).
                message = String.valueOf(e);
            }
            request.handleFailure(status, message);
            if (!request.shouldRetryOnFail()) {
                break;
            }
        }
        return answered;
    }

    /**
     * The post with the stored session id and lkme user id, which tell the server whose request it is.
     */
    private JSONObject body(ServerRequest request) throws JSONException {
        CommonPrefHelper prefHelper = CommonPrefHelper.getInstance(context);
        // Copying through the string form means adding the two ids never changes the request's own
        // post, which may be kept and replayed.
        JSONObject body = new JSONObject(request.getPost().toString());
        // putOpt skips a null value, so an id not yet stored leaves its key out; both ids are read
        // at send time, so a replayed request carries the current session id.
        body.putOpt(CommonDefines.CommonParamKey.SESSION_ID.getKey(), prefHelper.getSessionID());
        body.putOpt(CommonDefines.CommonParamKey.LKME_USER_ID.getKey(), prefHelper.getLkmeUserId());
        return body;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            // Decoding once at the end keeps a multi-byte UTF-8 character intact even when it is
            // split across two 4096-byte reads.
            return reply.toString("UTF-8");
        }
    }
}
