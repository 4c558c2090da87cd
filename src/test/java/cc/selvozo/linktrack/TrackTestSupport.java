package cc.selvozo.linktrack;

import android.support.v4.content.LocalBroadcastManager;

import cc.selvozo.common.LinkGrowth;
import cc.selvozo.common.network.base.ServerRequestQueueManager;
import cc.selvozo.common.referral.CommonPrefHelper;
import cc.selvozo.linktrack.storage.EventStore;
import cc.selvozo.linktrack.tracker.EventTracker;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reaches the SDK's singletons and executors by reflection: Robolectric gives each test a new
 * Application, but static singletons would keep the first one.
 */
public final class TrackTestSupport {

    private TrackTestSupport() {
    }

    /**
     * Stops the request queue and forgets every singleton, as a restart of the app would. Stored
     * events and preferences stay.
     */
    public static void restart() throws Exception {
        Object queue = get(ServerRequestQueueManager.class, null, "instance");
        if (queue != null) {
            ExecutorService executor = (ExecutorService) get(ServerRequestQueueManager.class, queue, "executor");
            executor.shutdown();
            executor.awaitTermination(20, TimeUnit.SECONDS);
        }
        for (Class<?> type : new Class<?>[] {LinkTrack.class, EventTracker.class, EventStore.class,
                CommonPrefHelper.class, ServerRequestQueueManager.class, LinkGrowth.class}) {
            set(type, "instance");
        }
        set(LocalBroadcastManager.class, "mInstance");
    }

    /**
     * Waits until the tracker's executor, then the request queue, have run all they were given.
     */
    public static void drain() throws Exception {
        ((ExecutorService) get(EventTracker.class, null, "executor")).submit(() -> { }).get(20, TimeUnit.SECONDS);
        Object queue = get(ServerRequestQueueManager.class, null, "instance");
        if (queue != null) {
            ((ExecutorService) get(ServerRequestQueueManager.class, queue, "executor"))
                    .submit(() -> { }).get(20, TimeUnit.SECONDS);
        }
    }

    private static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
