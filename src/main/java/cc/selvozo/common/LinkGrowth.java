package cc.selvozo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cc.selvozo.common.referral.CommonPrefHelper;

import java.util.UUID;

/**
 * The SDK core. Setting it up keeps the application context and the tracking server's base URL,
 * starts a session, and answers code 10211 on the shared action.
 */
public class LinkGrowth {

    private static LinkGrowth instance;

    private final Context applicationContext;
    private final String serverUrl;

    private LinkGrowth(Context context, String serverUrl) {
        this.applicationContext = context.getApplicationContext();
        this.serverUrl = serverUrl;
        CommonPrefHelper.getInstance(applicationContext).setSessionID(UUID.randomUUID().toString());
        registerMainReceiver();
    }

    /**
     * Sets the core up on the first call; later calls return the same instance.
     */
    public static synchronized LinkGrowth getInstance(Context context, String serverUrl) {
        if (instance == null) {
            instance = new LinkGrowth(context, serverUrl);
        }
        return instance;
    }

    /**
     * Null until getInstance(Context, String) has set the core up.
     */
    public static LinkGrowth getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    private void registerMainReceiver() {
        // Code 10211 asks for its "result" extra to be broadcast back, as "code", on the action
        // named by its "broad_object" extra.
        BroadcastReceiver mainReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("code", -1) != 10211) return;
                Intent reply = new Intent(intent.getStringExtra("broad_object"));
                reply.putExtra("code", intent.getIntExtra("result", -1));
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(reply);
            }
        };
        LocalBroadcastManager.getInstance(applicationContext)
                .registerReceiver(mainReceiver, new IntentFilter("cc.selvozo.linkgrowth.MAIN_ACTION"));
    }
}
