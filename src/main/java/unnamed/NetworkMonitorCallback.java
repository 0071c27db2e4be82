package unnamed;

import android.view.View;

import com.branedex.software.MainActivity;

/** When the network comes back while the offline screen shows, the page loads again. */
public final class NetworkMonitorCallback {
    private final MainActivity activity;

    public NetworkMonitorCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onNetworkChanged(boolean online) {
        if (!online) return;
        activity.runOnUiThread(() -> {
            if (activity.offlineScreen.getVisibility() == View.VISIBLE) {
                new RetryClickListener(activity).onClick(activity.btnRetry);
            }
        });
    }
}
