/*
 * Alarm receiver that re-arms the periodic job and next alarm, then starts a poll without waiting
 * for it.
 */
package com.branedex.software

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationPollReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationHelper.scheduleBackgroundSync(context)
        NotificationHelper.pollAndNotifyAsync(context)
    }
}
