/*
 * Checks what LinkTrack keeps on the device: set-up rules, stored event payloads, automatic page
 * views and common properties. Each test restarts the SDK's singletons first, so none starts with
 * a LinkTrack already set up. stored() drains the tracker and the request queue, then reads every
 * row from EventStore and maps its payload by event name.
 */
package cc.selvozo.linktrack;

import static cc.selvozo.linktrack.TrackTestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cc.selvozo.linktrack.model.EventRecord;
import cc.selvozo.linktrack.storage.EventStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What stays on the device: set-up, tracking, page views and common properties.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTrackTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TrackTestSupport.restart();
        app = RuntimeEnvironment.getApplication();
    }

    /** Stored payloads by event name. */
    private Map<String, JSONObject> stored() throws Exception {
        drain();
        Map<String, JSONObject> events = new HashMap<>();
        for (EventRecord record : EventStore.getInstance(app).loadEvents(0)) {
            JSONObject payload = new JSONObject(record.getData());
            // Keyed by name, so a later event with the same name would replace an earlier one in
            // the map.
            events.put(payload.getString("event"), payload);
        }
        return events;
    }

    @Test
    public void getInstanceNeedsSetUpAndAKey() {
        assertNull(LinkTrack.getInstance());
        // Without a keyed set-up getInstance() returns null and logs a message containing 10001.
        assertTrue(ShadowLog.getLogsForTag("Selvozo").stream().anyMatch(log -> log.msg.contains("10001")));
        assertNull(LinkTrack.getInstance(app, ""));
        // An empty key is refused and leaves no instance behind.
        assertNull(LinkTrack.getInstance());

        LinkTrack track = LinkTrack.getInstance(app, "key");
        assertNotNull(track);
        // Once set up, the no-argument getInstance returns that same instance.
        assertSame(track, LinkTrack.getInstance());
    }

    @Test
    public void trackStoresEventWithCommonPropertiesAndWithoutEmptyArrays() throws Exception {
        LinkTrack track = LinkTrack.getInstance(app, "key");
        track.setCommonProperties(new JSONObject().put("plan", "gold"));
        // The common plan gold wins over the event's plan free, and the empty tags array is left
        // out of the stored properties.
        track.track("buy", new JSONObject().put("item", "tea").put("plan", "free").put("tags", new JSONArray()));

        JSONObject payload = stored().get("buy");
        // event_time is filled in by the SDK, so it is only checked to be positive.
        assertTrue(payload.getLong("event_time") > 0);
        JSONObject properties = payload.getJSONObject("properties");
        assertEquals("tea", properties.getString("item"));
        assertEquals("gold", properties.getString("plan"));
        assertFalse(properties.has("tags"));
    }

    @Test
    public void resumedActivityRecordsPageView() throws Exception {
        LinkTrack.getInstance(app, "key");
        // setup() takes the activity through resume, which stores the page view.
        Robolectric.buildActivity(PageActivity.class).setup();

        JSONObject properties = stored().get("$pageView").getJSONObject("properties");
        // The page URL is the activity's canonical class name, not a web address.
        assertEquals(PageActivity.class.getCanonicalName(), properties.getString("$page_url"));
        assertEquals("Home", properties.getString("$page_title"));
    }

    @Test
    public void commonPropertiesGoIntoLaterEventsEvenWithoutProperties() throws Exception {
        LinkTrack track = LinkTrack.getInstance(app, "key");
        track.setCommonProperties(new JSONObject().put("a", 1).put("b", 2));
        // Only b remains after the removal.
        track.removeCommonProperty("a");
        track.track("one", null);
        // drain stores one before the clear below, so one carries {"b":2}.
        drain();
        track.clearCommonProperties();
        track.track("two", null);

        Map<String, JSONObject> events = stored();
        assertEquals("{\"b\":2}", events.get("one").getJSONObject("properties").toString());
        // With no common properties and null properties, the payload has no properties key at all.
        assertFalse(events.get("two").has("properties"));
    }

    public static class PageActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Home");
        }
    }
}
