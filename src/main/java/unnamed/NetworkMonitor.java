/*
 * Holds the ConnectivityManager and a single callback that wraps the given listener, so the same
 * object can be registered and later unregistered. The registered field records whether that has
 * happened.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Watches the network for the activity; MainActivity registers and unregisters its callback. */
public final class NetworkMonitor {
    public boolean registered;
    public final ConnectivityManager connectivityManager;
    public final NetworkCallbackImpl callback;

    public NetworkMonitor(Context context, NetworkMonitorCallback listener) {
        this.connectivityManager = context.getSystemService(ConnectivityManager.class);
        this.callback = new NetworkCallbackImpl(listener);
    }

    public boolean isOnline() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Online means there is an active network that reports itself connected; no active network
        // counts as offline.
        return info != null && info.isConnected();
    }
}
