/*
 * Builds the track module's request objects in two ways: a static method for each request type, or
 * a lookup by endpoint path in getExtendedServerRequest. Each method passes the post body and
 * context to the matching request's constructor, and that constructor fixes the endpoint path
 * itself.
 */
package cc.selvozo.linktrack.request;

import android.content.Context;

import cc.selvozo.common.network.base.ServerRequest;
import cc.selvozo.common.network.base.ServerRequestFactory;
import cc.selvozo.linktrack.model.TrackConstants;

import org.json.JSONObject;

public class LinkRequestFactory extends ServerRequestFactory {

    /**
     * The static creators reorder their arguments into each constructor's (context, post) form and
     * do no checks of their own.
     */
    public static ServerRequest newTrackEventRequest(JSONObject post, Context context) {

        return new TrackEventRequest(context, post);
    }

    public static ServerRequest newLoginRequest(JSONObject post, Context context) {

        return new LoginRequest(context, post);
    }

    public static ServerRequest newUserProfileSetRequest(JSONObject post, Context context) {

        return new UserProfileSetRequest(context, post);
    }

    public static ServerRequest newUserProfileUnsetRequest(JSONObject post, Context context) {

        return new UserProfileUnsetRequest(context, post);
    }

    public static ServerRequest newUserProfileDeleteRequest(JSONObject post, Context context) {

        return new UserProfileDeleteRequest(context, post);
    }

    public static ServerRequest newInstallChannelRequest(JSONObject post, Context context) {

        return new InstallChannelRequest(context, post);
    }

    @Override
    public ServerRequest getExtendedServerRequest(String requestPath, JSONObject post, Context context) {

        // Stays null unless a branch below matches, so any path not listed here yields null.
        ServerRequest endpoint = null;

        // Paths compare case-insensitively, so a path differing from an endpoint's only in letter
        // case still matches; requestPath must be non-null or equalsIgnoreCase throws.
        if (requestPath.equalsIgnoreCase(TrackConstants.Endpoint.LOGIN.getPath())) {
            endpoint = new LoginRequest(context, post);
        }
        else if (requestPath.equalsIgnoreCase(TrackConstants.Endpoint.USER_PROFILE_SET.getPath())) {
            endpoint = new UserProfileSetRequest(context, post);
        }
        else if (requestPath.equalsIgnoreCase(TrackConstants.Endpoint.USER_PROFILE_UNSET.getPath())) {
            endpoint = new UserProfileUnsetRequest(context, post);
        }
        else if (requestPath.equalsIgnoreCase(TrackConstants.Endpoint.USER_PROFILE_DEL.getPath())) {
            endpoint = new UserProfileDeleteRequest(context, post);
        }
        else if (requestPath.equalsIgnoreCase(TrackConstants.Endpoint.FIRST_INSTALL_CHANNEL.getPath())) {
            endpoint = new InstallChannelRequest(context, post);
        }

        return endpoint;
    }
}
