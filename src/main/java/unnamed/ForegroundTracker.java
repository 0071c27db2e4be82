package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the app's started activities: the app is in the foreground while one is started. */
public final class ForegroundTracker {
    public static final AtomicInteger startedActivities = new AtomicInteger();

    public static boolean isForeground(Context context) {
        return startedActivities.get() > 0;
    }
}
