package cc.selvozo.common.util;

import android.app.Activity;

public class AndroidUtils {

    /**
     * The activity's title as a String, or null when it has none.
     */
    public static String getActivityTitle(Activity activity) {
        CharSequence title = activity.getTitle();
        return title == null ? null : title.toString();
    }
}
