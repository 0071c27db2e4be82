/*
 * Adapts ConnectivityManager's network callbacks to NetworkMonitorCallback, reducing each event to
 * a boolean: true when a network becomes available, false when one is lost.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

/** Hands network gained and lost to the activity's callback. */
public final class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
    private final NetworkMonitorCallback listener;

    public NetworkCallbackImpl(NetworkMonitorCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onAvailable(Network network) {
        // Only the availability reaches the listener; the Network object itself is dropped.
        listener.onNetworkChanged(true);
    }

    @Override
    public void onLost(Network network) {
        listener.onNetworkChanged(false);
    }
}
