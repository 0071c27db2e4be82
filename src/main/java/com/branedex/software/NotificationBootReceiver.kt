package com.branedex.software

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * BroadcastReceiver that restarts the native notification polling
 * after device reboot or app update.
 */
class NotificationBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action ends here.
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        // Both scheduling and an immediate poll run for each of the two accepted actions.
        NotificationHelper.scheduleBackgroundSync(context)
        NotificationHelper.pollAndNotifyAsync(context)
    }
}
