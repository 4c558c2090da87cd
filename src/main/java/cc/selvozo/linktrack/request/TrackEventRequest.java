/*
 * Uploads a batch of tracking events and, when the server answers with header code 200, deletes
 * those events from EventStore by id. The ids arrive inside the post under the event-id key. The
 * constructor takes them out before the body is sent and keeps them for the success callback.
 */
package cc.selvozo.linktrack.request;

import android.content.Context;

import cc.selvozo.common.LinkGrowth;
import cc.selvozo.common.network.base.ServerRequest;
import cc.selvozo.common.network.base.ServerResponse;
import cc.selvozo.common.util.LMLogger;
import cc.selvozo.linktrack.model.TrackConstants;
import cc.selvozo.linktrack.storage.EventStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackEventRequest extends ServerRequest {

    private JSONArray eventIds = new JSONArray();

    private Context context;

    public TrackEventRequest(Context context, JSONObject post) {
        super(TrackConstants.Endpoint.TRACK.getPath(), post, context);
        this.context = context;

        // Removing the ids keeps them out of the uploaded body; setPost then hands the trimmed
        // object to the base request.
        eventIds = (JSONArray) post.remove(TrackConstants.ParamKey.EVENT_ID.getName());
        setPost(post);
    }

    @Override
    public boolean handleErrors(Context context) {
        boolean hasInternet = super.doesAppHasInternetPermission(context);
        if (!hasInternet) {
            LMLogger.info("网络问题");
            return true;
        }

        return false;
    }

    @Override
    public void onRequestSucceeded(ServerResponse resp, LinkGrowth linkGrowth) {

        try {
            JSONObject respJson = resp.getObject();

            if (respJson == null) {
                return;
            }

            // The header is read as a string and parsed again, so a missing header gives an empty
            // string whose parse throws into the catch, leaving the events stored.
            String header = respJson.optString("header");

            JSONObject headerJson = new JSONObject(header);

            int code = headerJson.optInt("code", 500);

            if (code == 200) {

                // Each id is cast to Long; deletes happen only after a 200, so on any other code
                // the events remain in the store.
                for (int i = 0; i < eventIds.length(); i++) {
                    EventStore.getInstance(context).deleteEvent((Long) eventIds.get(i));//循环清除已经上传的埋点数据
                }
            } else {
                LMLogger.info("请求失败！");
            }
        } catch (Exception e) {
            LMLogger.info("参数处理请求失败！");
        }
    }

    @Override
    public void handleFailure(int statusCode, String causeMsg) {
        LMLogger.info("请求失败，状态码：" + statusCode + ",原因：" + causeMsg);
    }

    @Override
    public boolean isGetRequest() {
        return false;
    }

    @Override
    public void clearCallbacks() {

    }

    @Override
    public boolean shouldRetryOnFail() {
        return true;
    }
}
