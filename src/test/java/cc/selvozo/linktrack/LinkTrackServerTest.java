/*
 * Checks the LinkTrack calls that reach the tracking server, against a local server from
 * TrackServerStub whose log lines read as a path, an arrow and a status. Each test restarts the
 * SDK's singletons, starts a new server, then does what the host app does at start; tearDown stops
 * the server. The helpers hold the waits: login and storedRows drain both executors before
 * reading, and broadcast idles the main looper. Results are read from the server by the lkme user
 * id the login saved.
 */
package cc.selvozo.linktrack;

import static cc.selvozo.linktrack.TrackTestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cc.selvozo.common.LinkGrowth;
import cc.selvozo.common.referral.CommonPrefHelper;
import cc.selvozo.linktrack.storage.EventStore;
import cc.selvozo.stub.TrackServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calls that reach the tracking server, against the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTrackServerTest {

    private Application app;
    private TrackServerStub server;
    private LinkTrack track;

    @Before
    public void setUp() throws Exception {
        // Comes first so no singleton tied to the previous test's Application or server is reused.
        TrackTestSupport.restart();
        app = RuntimeEnvironment.getApplication();
        server = new TrackServerStub();
        start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What the host app does at each start. */
    private void start() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Each test's server has its own URL, and getInstance keeps its first instance, so this
        // works only because restart cleared it.
        LinkGrowth.getInstance(app, server.url());
        track = LinkTrack.getInstance(app, "key");
    }

    private String login(String userId) throws Exception {
        track.login(userId);
        drain();
        // Null while the login has not been answered.
        return CommonPrefHelper.getInstance(app).getLkmeUserId();
    }

    private int storedRows() throws Exception {
        drain();
        return EventStore.getInstance(app).loadEvents(0).size();
    }

    private boolean serverSaw(String path) {
        // Matching by prefix checks either a bare path or a path with its status.
        return server.log().stream().anyMatch(line -> line.startsWith(path));
    }

    private void broadcast(int code) {
        Intent intent = new Intent("cc.selvozo.linkgrowth.MAIN_ACTION").putExtra("code", code);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flushSendsStoredEventsOnlyOnceTheUserIsKnown() throws Exception {
        track.track("open", new JSONObject().put("from", "icon"));
        // Before login the flush keeps the event and makes no report request.
        track.eventFlush();
        assertEquals(1, storedRows());
        assertFalse(serverSaw("/sdk/track/report"));

        String user = login("ann");
        track.eventFlush();
        assertEquals(0, storedRows());
        // After login the same flush sends the row and empties local storage.
        assertEquals("open", server.events(user).getJSONObject(0).getString("event"));
    }

    @Test
    public void reportAnsweredWithAnErrorCodeKeepsTheRows() throws Exception {
        track.track("open", null);
        // A user id the server does not know makes the report answer 401, which leaves the row
        // stored.
        CommonPrefHelper.getInstance(app).setLkmeUserId("nobody");
        track.eventFlush();
        assertEquals(1, storedRows());
        assertTrue(serverSaw("/sdk/track/report -> 401"));
    }

    @Test
    public void loginSavesTheServerUserIdAndA400KeepsIt() throws Exception {
        String user = login("ann");
        assertNotNull(user);
        // A second login with a null id is answered 400, and the saved id stays the same.
        assertEquals(user, login(null));
        assertTrue(serverSaw("/sdk/track/login -> 400"));
    }

    @Test
    public void profileSetMergesAndImmutableSetKeepsExistingKeys() throws Exception {
        String user = login("ann");
        track.userProfileSet(new JSONObject().put("name", "Ann"));
        // name is already set, so the immutable set adds only city.
        track.userProfileSetImmutable(new JSONObject().put("name", "Bob").put("city", "Oslo"));
        drain();
        assertEquals("Ann", server.profile(user).getString("name"));
        assertEquals("Oslo", server.profile(user).getString("city"));
    }

    @Test
    public void profileRemoveUnsetsItsKeys() throws Exception {
        String user = login("ann");
        track.userProfileSet(new JSONObject().put("name", "Ann").put("city", "Oslo"));
        track.userProfileRemove(new JSONObject().put("city", ""));
        drain();
        // Only name is left once city is removed.
        assertEquals("{\"name\":\"Ann\"}", server.profile(user).toString());
    }

    @Test
    public void profileDeleteDropsTheProfile() throws Exception {
        String user = login("ann");
        track.userProfileSet(new JSONObject().put("name", "Ann"));
        track.userProfileDelete();
        drain();
        assertNull(server.profile(user));
    }

    @Test
    public void installChannelReachesTheServer() throws Exception {
        String user = login("ann");
        track.setInstallChannel("store");
        drain();
        assertEquals("store", server.channel(user));
    }

    @Test
    public void broadcastsFlushThirtyOrAllEvents() throws Exception {
        login("ann");
        // 31 events and code 10209 leave one row: that broadcast sent thirty.
        for (int i = 0; i < 31; i++) {
            track.track("e" + i, null);
        }
        broadcast(10209);
        assertEquals(1, storedRows());
        track.track("e31", null);
        // With two rows stored, code 10202 sends them both.
        broadcast(10202);
        assertEquals(0, storedRows());
    }

    @Test
    public void requestHeldBackWithoutInternetIsSentAfterARestart() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        // Without INTERNET the login is held back: no id is saved, the server sees nothing, and
        // the persisted request stays kept.
        assertNull(login("ann"));
        assertTrue(server.log().isEmpty());

        // Preferences survive the restart, so the kept login is sent after start, now with
        // INTERNET granted, and its answer saves the id.
        TrackTestSupport.restart();
        start();
        drain();
        assertNotNull(CommonPrefHelper.getInstance(app).getLkmeUserId());
        assertTrue(serverSaw("/sdk/track/login -> 200"));
    }
}
