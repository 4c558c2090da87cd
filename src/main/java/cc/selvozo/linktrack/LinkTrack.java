/*
 * Singleton entry point that wires an app into event tracking and exposes calls that either pass
 * events to EventTracker or build JSON payloads for user and channel requests on the shared
 * ServerRequestQueueManager. Setup registers two local broadcast receivers, an activity lifecycle
 * listener and a request factory. The most recently resumed activity is held through a weak
 * reference so that track can add the page URL and title to each event. Code 10209 on the first
 * receiver triggers broadcastFlush, whose intent carries the second receiver's action and its code
 * 12001 as extras.
 */
package cc.selvozo.linktrack;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cc.selvozo.common.LinkGrowth;
import cc.selvozo.common.network.base.ServerRequest;
import cc.selvozo.common.network.base.ServerRequestQueueManager;
import cc.selvozo.common.referral.CommonPrefHelper;
import cc.selvozo.common.util.AndroidUtils;
import cc.selvozo.common.util.CommonDefines;
import cc.selvozo.common.util.LMLogger;
import cc.selvozo.linktrack.model.TrackConstants;
import cc.selvozo.linktrack.request.LinkRequestFactory;
import cc.selvozo.linktrack.tracker.EventTracker;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkTrack {

    /**
     * Volatile so that the double-checked locking in getInstance(Context, String) gives other
     * threads a fully constructed object.
     */
    private static volatile LinkTrack instance;

    private Context appContext;
    private WeakReference<Activity> currentActivity;

    /**
     * Returns null without creating anything when key is null or empty. Apart from that check the
     * key has no effect, because the constructor never reads it.
     */
    public static LinkTrack getInstance(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            LMLogger.debug("key is null");
            return null;
        }
        if (instance == null) {
            synchronized (LinkTrack.class) {
                if (instance == null) {
                    instance = createInstance(context, key);
                }
            }
        }
        // Runs on every call, so the latest caller's application context replaces the stored one
        // even when the instance already existed.
        instance.appContext = context.getApplicationContext();
        return instance;
    }

    private static LinkTrack createInstance(Context context, String key) {
        return new LinkTrack(context.getApplicationContext(), key);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static LinkTrack getInstance() {
        if (instance == null) {
            LMLogger.error(10001, "", null);
        }
        return instance;
    }

    /**
     * context must be an Application because it is cast for lifecycle registration; createInstance
     * supplies the application context to satisfy this.
     */
    public LinkTrack(Context context, String key) {
        appContext = context;
        registerTrackReceiver(appContext);
        registerFlushReceiver(appContext);
        registerLifecycleCallbacks((Application) appContext);
        ServerRequestQueueManager.getInstance(appContext).registerRequestFactory(new LinkRequestFactory());
    }

    private void registerTrackReceiver(Context context) {
        BroadcastReceiver mainReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                // An intent without a code extra defaults to -1 and reaches the no-op branch.
                switch (intent.getIntExtra("code", -1)) {
                    // Code 10202 flushes through EventTracker with -1, the same argument
                    // eventFlush uses.
                    case 10202: {
                        EventTracker.getInstance(appContext).sendEvents(-1);
                        break;
                    }
                    // Code 10209 sends nothing directly; it goes through broadcastFlush.
                    case 10209: {
                        broadcastFlush();
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("cc.selvozo.linkgrowth.MAIN_ACTION");
        LocalBroadcastManager.getInstance(context).registerReceiver(mainReceiver, filter);
    }

    private void registerFlushReceiver(Context context) {
        BroadcastReceiver flushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                switch (intent.getIntExtra("code", -1)) {
                    // 12001 is the result value that broadcastFlush puts in its intent; here
                    // events are sent with 30 instead of -1.
                    case 12001: {
                        EventTracker.getInstance(appContext).sendEvents(30);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // This action differs from the one the track receiver listens on, and it is the value
        // broadcastFlush passes as broad_object.
        filter.addAction("cc.linkedme.linktrack.MAIN_ACTION");
        LocalBroadcastManager.getInstance(context).registerReceiver(flushReceiver, filter);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerLifecycleCallbacks(Application application) {
        // Any failure, such as a missing lifecycle API, is swallowed so construction still
        // finishes.
        try {
            ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();
            application.unregisterActivityLifecycleCallbacks(tracker);
            application.registerActivityLifecycleCallbacks(tracker);
        } catch (Throwable e) { }
    }

    /**
     * Keeps currentActivity pointing at the most recently resumed activity and records a page view
     * each time an activity resumes.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // A weak reference so a remembered activity can still be garbage collected after it
        // finishes.
        currentActivity = new WeakReference<>(activity);
        // Called after currentActivity is set, so track adds this activity's page URL and title.
        LinkTrack.this.track("$pageView", null);
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the remembered one; if another activity has
        // resumed since, its reference stays.
        if (currentActivity != null && currentActivity.get() == activity) {
            currentActivity.clear();
        }
    }

}

    private CommonPrefHelper getPrefHelper() {
        return CommonPrefHelper.getInstance(appContext);
    }

    /**
     * When a live activity is remembered, a null properties becomes a new object, and a non-null
     * one is modified in place with the page URL (the canonical class name) and the title. putOpt
     * skips null values, so an anonymous activity class gets no URL. Without a live activity,
     * properties reaches trackEvent unchanged and may still be null. Errors while adding page keys
     * are ignored so the event is still tracked.
     */
    public void track(String eventName, JSONObject properties) {
        if (currentActivity != null) {
            Activity activity = currentActivity.get();
            if (activity != null) {
                if (properties == null) {
                    properties = new JSONObject();
                }
                try {
                    properties.putOpt(
                            CommonDefines.PresetPropKey.$PAGE_URL.getKey(),
                            activity.getClass().getCanonicalName());
                    properties.putOpt(
                            CommonDefines.PresetPropKey.$PAGE_TITLE.getKey(),
                            AndroidUtils.getActivityTitle(activity));
                } catch (Throwable t) {

                }
            }
        }
        EventTracker.getInstance(appContext).trackEvent(eventName, properties);
    }

    /**
     * Performs the same flush as code 10202 on the track receiver.
     */
    public void eventFlush() {
        EventTracker.getInstance(appContext).sendEvents(-1);
    }

    /**
     * The properties are held by CommonPrefHelper, not by this object.
     */
    public void setCommonProperties(JSONObject commonProperties) {
        getPrefHelper().setCommonProperties(commonProperties);
    }

    public void clearCommonProperties() {
        getPrefHelper().clearCommonProperties();
    }

    public void removeCommonProperty(String property) {
        getPrefHelper().removeCommonProperty(property);
    }

    /**
     * Like the profile and channel calls below, builds a payload with REMOVE_PRESET_PROP set to
     * true and enqueues a request from LinkRequestFactory. Nothing is sent here. On a
     * JSONException the trace is printed and nothing is queued.
     */
    public void login(String consumerUserId) {
        JSONObject postData = new JSONObject();
        try {
            postData.put(TrackConstants.ParamKey.USER_ID.getName(), consumerUserId);
            postData.put(CommonDefines.CommonParamKey.REMOVE_PRESET_PROP.getKey(), true);

            ServerRequest request = LinkRequestFactory.newLoginRequest(postData, appContext);
            ServerRequestQueueManager.getInstance(appContext).addRequestToQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to userProfileSet except that FIXED is true.
     */
    public void userProfileSetImmutable(JSONObject userProfile) {
        JSONObject postData = new JSONObject();
        try {
            postData.put(TrackConstants.ParamKey.FIXED.getName(), true);
            postData.put(TrackConstants.ParamKey.USER_PROP.getName(), userProfile);
            postData.put(CommonDefines.CommonParamKey.REMOVE_PRESET_PROP.getKey(), true);

            ServerRequest request = LinkRequestFactory.newUserProfileSetRequest(postData, appContext);
            ServerRequestQueueManager.getInstance(appContext).addRequestToQueue(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * FIXED set to false is the only difference from userProfileSetImmutable; both use the same
     * request type.
     */
    public void userProfileSet(JSONObject userProfile) {
        JSONObject postData = new JSONObject();
        try {
            postData.put(TrackConstants.ParamKey.FIXED.getName(), false);
            postData.put(TrackConstants.ParamKey.USER_PROP.getName(), userProfile);
            postData.put(CommonDefines.CommonParamKey.REMOVE_PRESET_PROP.getKey(), true);

            ServerRequest request = LinkRequestFactory.newUserProfileSetRequest(postData, appContext);
            ServerRequestQueueManager.getInstance(appContext).addRequestToQueue(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends no FIXED flag and uses the unset request instead of the set request.
     */
    public void userProfileRemove(JSONObject userProfile) {
        JSONObject postData = new JSONObject();
        try {
            postData.put(TrackConstants.ParamKey.USER_PROP.getName(), userProfile);
            postData.put(CommonDefines.CommonParamKey.REMOVE_PRESET_PROP.getKey(), true);

            ServerRequest request = LinkRequestFactory.newUserProfileUnsetRequest(postData, appContext);
            ServerRequestQueueManager.getInstance(appContext).addRequestToQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload holds only the REMOVE_PRESET_PROP flag.
     */
    public void userProfileDelete() {
        JSONObject postData = new JSONObject();
        try {
            postData.put(CommonDefines.CommonParamKey.REMOVE_PRESET_PROP.getKey(), true);

            ServerRequest request = LinkRequestFactory.newUserProfileDeleteRequest(postData, appContext);
            ServerRequestQueueManager.getInstance(appContext).addRequestToQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setInstallChannel(String channel) {
        JSONObject postData = new JSONObject();
        try {
            postData.put(TrackConstants.ParamKey.CHANNEL.getName(), channel);
            postData.put(CommonDefines.CommonParamKey.REMOVE_PRESET_PROP.getKey(), true);

            ServerRequest request = LinkRequestFactory.newInstallChannelRequest(postData, appContext);
            ServerRequestQueueManager.getInstance(appContext).addRequestToQueue(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends on the track receiver's own action with code 10211, which that receiver drops in its
     * default branch, so the broadcast does not loop back into itself. The extras name the flush
     * receiver's action and code 12001. The manager is obtained from LinkGrowth's application
     * context, not from appContext.
     */
    private void broadcastFlush() {
        Intent intent = new Intent();
        intent.setAction("cc.selvozo.linkgrowth.MAIN_ACTION");
        intent.putExtra("code", 10211);
        intent.putExtra("broad_arg1", 1);
        intent.putExtra("broad_arg2", 20);
        intent.putExtra("broad_object", "cc.linkedme.linktrack.MAIN_ACTION");
        intent.putExtra("result", 12001);
        LocalBroadcastManager.getInstance(LinkGrowth.getInstance().getApplicationContext())
                .sendBroadcast(intent);
    }
}
