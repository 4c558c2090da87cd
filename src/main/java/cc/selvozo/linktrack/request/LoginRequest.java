/*
 * Posts login data to the login endpoint. When the response header code is 200, it stores the user
 * id from the response body through CommonPrefHelper. Other codes are logged as failures, and a
 * missing body or empty id leaves the stored id unchanged. Internet permission is checked before
 * sending, and the request is marked for retry and persistence.
 */
package cc.selvozo.linktrack.request;

import android.content.Context;
import android.text.TextUtils;

import cc.selvozo.common.LinkGrowth;
import cc.selvozo.common.network.base.ServerRequest;
import cc.selvozo.common.network.base.ServerResponse;
import cc.selvozo.common.referral.CommonPrefHelper;
import cc.selvozo.common.util.CommonDefines;
import cc.selvozo.common.util.LMLogger;
import cc.selvozo.linktrack.model.TrackConstants;

import org.json.JSONObject;

public class LoginRequest extends ServerRequest {

    /**
     * Kept past construction because the success callback needs it to reach the preference helper.
     */
    private Context context;

    public LoginRequest(Context context, JSONObject post) {
        super(TrackConstants.Endpoint.LOGIN.getPath(), post, context);
        this.context = context;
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

            JSONObject header = respJson.optJSONObject(CommonDefines.CommonRespKey.HEADER.getKey());
            if (header != null) {
                // A missing code defaults to 500, so only an explicit 200 leads to storing an id;
                // with no header at all nothing happens.
                int code = header.optInt(CommonDefines.CommonRespKey.CODE.getKey(), 500);

                if (code == 200) {
                    JSONObject bodyJson = respJson.optJSONObject(CommonDefines.CommonRespKey.BODY.getKey());
                    if (bodyJson == null) {
                        return;
                    }

                    String linkGrowthID = bodyJson.optString(CommonDefines.CommonRespKey.LKME_USER_ID.getKey(), "");
                    // An absent id reads as the empty string and is skipped, so a previously
                    // stored id is never replaced with a blank one.
                    if (!TextUtils.isEmpty(linkGrowthID)) {
                        CommonPrefHelper.getInstance(this.context).setLkmeUserId(linkGrowthID);
                    }
                } else {
                    // The logged status is 500 whatever code the header actually carried, for
                    // example 403.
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
