/*
 * Drives every LinkTrack call in turn against a local server started by TrackServerStub, printing
 * each step's result instead of asserting it. LinkGrowth is set up before LinkTrack, and drain()
 * runs before each read so the tracker's executor and the request queue have both finished. Local
 * rows are read straight from EventStore, and broadcasts to the main action show what codes 10202
 * and 10209 do to them.
 */
package cc.selvozo.example;

import static cc.selvozo.linktrack.TrackTestSupport.drain;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cc.selvozo.common.LinkGrowth;
import cc.selvozo.common.referral.CommonPrefHelper;
import cc.selvozo.linktrack.LinkTrack;
import cc.selvozo.linktrack.model.EventRecord;
import cc.selvozo.linktrack.storage.EventStore;
import cc.selvozo.stub.TrackServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example start: Robolectric plays the host app, which starts the tracking server stand-in,
 * holds INTERNET and sets LinkGrowth up; then every LinkTrack call is made as an app would make it,
 * and what came back is printed. Run it with: mvn -q test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        TrackServerStub server = new TrackServerStub();
        // Without INTERNET requests are held back, as LinkTrackServerTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        LinkGrowth.getInstance(app, server.url());

        // Both print null: no LinkTrack exists yet, and an empty key is refused.
        show("getInstance() before set-up", LinkTrack.getInstance());
        show("getInstance(app, \"\")", LinkTrack.getInstance(app, ""));
        LinkTrack track = LinkTrack.getInstance(app, "example-key");
        show("getInstance(app, key)", track);

        track.setCommonProperties(new JSONObject().put("app_version", "1.0").put("beta", true));
        track.removeCommonProperty("beta");
        // Prints only app_version once beta is removed.
        show("common properties", CommonPrefHelper.getInstance(app).getCommonProperties());
        track.track("open_app", new JSONObject().put("from", "icon").put("tags", new JSONArray()));
        // drain lets open_app be stored with app_version before the clear below; its empty tags
        // array is left out.
        drain();
        track.clearCommonProperties();
        track.track("add_to_cart", new JSONObject().put("item", "tea").put("count", 2));
        // setup() resumes HomeActivity, which stores a $pageView with its class name and the title
        // Home.
        Robolectric.buildActivity(HomeActivity.class).setup();
        showRows("stored events");

        track.eventFlush();
        // Before login the flush sends nothing, so the rows remain.
        showRows("after eventFlush before login");
        track.login("ann");
        drain();
        // The id the login answer saved; the server's per-user events, profile and channel are
        // looked up by it.
        String user = CommonPrefHelper.getInstance(app).getLkmeUserId();
        show("saved lkme_user_id", user);
        track.eventFlush();
        showRows("after eventFlush");
        show("events at the server", server.events(user));

        track.userProfileSet(new JSONObject().put("name", "Ann").put("city", "Oslo"));
        track.userProfileSetImmutable(new JSONObject().put("name", "Bob").put("age", 30));
        // Expected profile: name Ann from the first set, age 30 added by the immutable set while
        // name keeps Ann, and city removed.
        track.userProfileRemove(new JSONObject().put("city", ""));
        drain();
        show("profile at the server", server.profile(user));
        track.userProfileDelete();
        track.setInstallChannel("store");
        // Two calls show which channel the server keeps after both reach it.
        track.setInstallChannel("web");
        drain();
        show("profile after delete", server.profile(user));
        show("install channel at the server", server.channel(user));

        track.track("share", null);
        broadcast(10202);
        showRows("after broadcast 10202");
        track.track("logout", null);
        broadcast(10209);
        showRows("after broadcast 10209");
        server.stop();
    }

    private void broadcast(int code) throws Exception {
        drain();
        // Sent on the action LinkGrowth's receiver listens on, with only the code extra set.
        Intent intent = new Intent("cc.selvozo.linkgrowth.MAIN_ACTION").putExtra("code", code);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager delivers on the main looper, so idling it runs the receivers
        // before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void showRows(String step) throws Exception {
        drain();
        JSONArray rows = new JSONArray();
        for (EventRecord record : EventStore.getInstance(app).loadEvents(0)) {
            rows.put(new JSONObject(record.getData()));
        }
        show(step + " (" + rows.length() + " local rows)", rows);
    }

    private static void show(String step, Object result) {
        System.out.println("== " + step + ": " + result);
    }

    public static class HomeActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read back as $page_title in the page view.
            setTitle("Home");
        }
    }
}
