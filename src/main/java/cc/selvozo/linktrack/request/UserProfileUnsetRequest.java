/*
 * Posts the caller's JSON to the user-profile unset endpoint and, when a response arrives, checks
 * only its header code, logging a failure for anything but 200. Internet permission is checked
 * through ServerRequest before sending. The retry and persist flags leave failed sends to that
 * shared base class.
 */
package cc.selvozo.linktrack.request;

import android.content.Context;

import cc.selvozo.common.LinkGrowth;
import cc.selvozo.common.network.base.ServerRequest;
import cc.selvozo.common.network.base.ServerResponse;
import cc.selvozo.common.util.CommonDefines;
import cc.selvozo.common.util.LMLogger;
import cc.selvozo.linktrack.model.TrackConstants;

import org.json.JSONObject;

public class UserProfileUnsetRequest extends ServerRequest {

    private Context context;

    public UserProfileUnsetRequest(Context context, JSONObject post) {
        super(TrackConstants.Endpoint.USER_PROFILE_UNSET.getPath(), post, context);
        this.context = context;
    }

    @Override
    public boolean handleErrors(Context context) {
        // True is returned only when the inherited permission check fails, which is the sole error
        // this request looks for.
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

            // No JSON object in the response means nothing is checked and no failure is logged.
            if (respJson == null) {
                return;
            }

            JSONObject header = respJson.optJSONObject(CommonDefines.CommonRespKey.HEADER.getKey());
            if (header != null) {
                // A header without a code defaults to 500 and is logged as failed; a response
                // lacking the header is accepted without any check.
                int code = header.optInt(CommonDefines.CommonRespKey.CODE.getKey(), 500);
                if (code != 200) {
                    handleFailure(500, "失败");
                }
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

    @Override
    public boolean isPersist() {
        return true;
    }
}
