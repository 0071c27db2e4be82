/*
 * Creates the app's two notification channels each time ensureChannel runs. Both are built with
 * fixed ids, so calling it again does not add further channels.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/** The two channels that notifications are posted to: alerts (high) and progress (low, silent). */
public final class NotificationChannels {
    public static void ensureChannel(Context context) {
        NotificationChannel alerts = new NotificationChannel(
            "jdg-alerts", "Notifications", NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel progress = new NotificationChannel(
            "jdg-progress", "Progress", NotificationManager.IMPORTANCE_LOW);
        // A null sound keeps the low-importance progress channel silent.
        progress.setSound(null, null);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Both channels get the same lock-screen visibility and badge setting before they are
        // registered with the manager.
        for (NotificationChannel channel : new NotificationChannel[] {alerts, progress}) {
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }
}
