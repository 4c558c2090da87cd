/*
 * Records analytics events locally and later uploads them in batches, with all work done on one
 * background thread. trackEvent builds a JSON payload from the event name, current time and the
 * caller's properties, cleans the properties, merges in the stored common properties, and saves
 * the serialized payload through EventStore. sendEvents reads up to a given number of saved
 * records and queues them as a single track-event request, pairing each record id with its
 * payload. Because both methods submit to the same single-threaded executor, tasks run in
 * submission order, so an event tracked before a send is saved before that send loads records.
 */
package cc.selvozo.linktrack.tracker;

import android.content.Context;
import android.text.TextUtils;

import cc.selvozo.common.network.base.ServerRequest;
import cc.selvozo.common.network.base.ServerRequestQueueManager;
import cc.selvozo.common.referral.CommonPrefHelper;
import cc.selvozo.common.util.LMLogger;
import cc.selvozo.linktrack.model.EventRecord;
import cc.selvozo.linktrack.model.TrackConstants;
import cc.selvozo.linktrack.request.LinkRequestFactory;
import cc.selvozo.linktrack.storage.EventStore;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    /**
     * One worker thread: tracking and sending tasks never overlap and run first in, first out.
     */
    private static final ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);

    private static EventTracker instance;

    private Context context;

    private EventTracker(Context context) {
        this.context = context;
    }

    /**
     * Only the context passed on the first call is kept; contexts passed later are ignored.
     */
    public static EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker(context);
        }
        return instance;
    }

    /**
     * Runs asynchronously and edits the caller's properties object in place (empty arrays removed,
     * common keys added or overwritten).
     */
    public void trackEvent(String eventName, JSONObject properties) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EventRecord eventRecord = new EventRecord();
                    JSONObject payload = new JSONObject();
                    payload.putOpt(TrackConstants.ParamKey.EVENT.getName(), eventName);
                    payload.putOpt(TrackConstants.ParamKey.EVENT_TIME.getName(), System.currentTimeMillis());

                    // 校验数据
                    validateProperties(properties);
                    // 检查是否有普通属性
                    JSONObject commonProperties = CommonPrefHelper.getInstance(context).getCommonProperties();
                    // Common properties are written into the caller's properties object, or a new
                    // one when there is none; a key already present is overwritten by the common value.
                    JSONArray names = commonProperties.names();
                    JSONObject eventProperties = properties == null && names != null ? new JSONObject() : properties;
                    if (names != null) {
                        for (int i = 0; i < names.length();i++) {
                            // JSONObject key names are always strings, so this cast holds.
                            String key = (String) names.get(i);
                            eventProperties.put(key, commonProperties.get(key));
                        }
                    }
                    // If properties was null and there are no common properties, eventProperties
                    // is null and putOpt leaves the "properties" key out entirely.
                    payload.putOpt(TrackConstants.ParamKey.PROPERTIES.getName(), eventProperties);
                    eventRecord.setData(payload.toString());
                    EventStore.getInstance(context).saveEvent(eventRecord);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 校验数据
    private void validateProperties(JSONObject properties) {
        try {
            // Null or empty properties are left untouched.
            if (properties != null && properties.length() > 0) {
                // names() returns a separate array, so removing keys inside the loop does not
                // disturb iteration.
                JSONArray names = properties.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        String key = (String) names.get(i);
                        Object value = properties.get(key);
                        // Numbers, strings and booleans pass unchanged; empty arrays are dropped;
                        // anything else, such as a nested object, is only logged and still kept.
                        if (value instanceof Number || value instanceof String) {
                            continue;
                        } else if (value instanceof JSONArray) {
                            if (((JSONArray) value).length() < 1) {
                                // 如果数组是空，则删除此键值对
                                properties.remove(key);
                            }
                        } else if (value instanceof Boolean) {
                            continue;
                        } else {
                            LMLogger.info("校验数据异常，异常的 Key 为" + key + "，对应的 Value 为：" + value);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Validation errors are logged, not rethrown, so the event is still recorded.
            LMLogger.error(-100, "校验数据异常", e);
        }
    }

    public void sendEvents(final int limit) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing is sent until both a session id and a user id exist; saved events stay
                // in the store meanwhile.
                if (TextUtils.isEmpty(CommonPrefHelper.getInstance(context).getSessionID())) return;
                if (TextUtils.isEmpty(CommonPrefHelper.getInstance(context).getLkmeUserId())) return;
                try {
                    List<EventRecord> eventRecords = EventStore.getInstance(context).loadEvents(limit);
                    if (eventRecords != null && eventRecords.size() > 0) {
                        JSONObject requestPayload = new JSONObject();
                        JSONArray data = new JSONArray();
                        JSONArray eventIds = new JSONArray();
                        // Ids and payloads are appended in the same order, so event_id[i] belongs
                        // to events[i]; for records 7 and 9 the request carries event_id [7, 9].
                        for (EventRecord eventRecord : eventRecords) {
                            eventIds.put(eventRecord.getId());
                            // Stored strings are parsed back so the request nests events as JSON
                            // objects, not as quoted strings.
                            data.put(new JSONObject(eventRecord.getData()));
                        }
                        requestPayload.putOpt(TrackConstants.ParamKey.EVENT_ID.getName(), eventIds);
                        requestPayload.putOpt(TrackConstants.ParamKey.EVENTS.getName(), data);
                        ServerRequest request = LinkRequestFactory.newTrackEventRequest(requestPayload, context);
                        ServerRequestQueueManager.getInstance(context).addRequestToQueue(request);
                    }
                } catch (Throwable e) {
                    // Any failure, including a stored payload that is not valid JSON, is logged
                    // and the whole batch is skipped.
                    LMLogger.undefinedError(e);
                }
            }
        });
    }
}
