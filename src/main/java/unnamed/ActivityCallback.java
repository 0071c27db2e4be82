/*
 * Serves as MainActivity's result, refresh and scroll-up callback, and the int kind picks which
 * branch of onActivityResult runs. Kind 0 turns a file chooser's result into a Uri array for the
 * page's pending chooser callback. Any other kind stores the permission outcome and answers the
 * page through the active NotificationBridge. The refresh and scroll-up methods read
 * activity.webView each time they run, so they act on whichever WebView the activity holds at that
 * moment.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branedex.software.MainActivity;
import com.branedex.software.NotificationBridge;

/**
 * MainActivity's callbacks. 0: the file chooser's result; 1: the notification permission's
 * result; 2: the swipe refresh; 3: whether the WebView can still scroll up.
 */
public final class ActivityCallback implements ActivityResultCallback,
        SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback {
    private final MainActivity activity;
    private final int kind;

    public ActivityCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        if (kind == 0) {
            // With no pending chooser callback the result is dropped; the field is cleared after
            // each answer, so a second result for the same request also stops here.
            if (activity.fileChooserCallback == null) return;
            ActivityResult activityResult = (ActivityResult) result;
            Intent data = activityResult.getData();
            Uri[] uris = null;
            // A cancelled chooser or a result without data leaves uris null, which tells the
            // WebView that nothing was picked.
            if (activityResult.getResultCode() == Activity.RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                // A multiple selection comes in ClipData with one Uri per item; a single pick
                // comes as the intent's data instead.
                if (clip != null) {
                    uris = new Uri[clip.getItemCount()];
                    for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    uris = new Uri[] {data.getData()};
                }
            }
            activity.fileChooserCallback.onReceiveValue(uris);
            // Cleared so that each chooser request is answered only once.
            activity.fileChooserCallback = null;
        } else {
            // Any result that is not Boolean.TRUE, null included, counts as denied.
            boolean granted = Boolean.TRUE.equals(result);
            activity.getSharedPreferences("branedex_notification_permission_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("is_notification_granted", granted).apply();
            NotificationBridge bridge = NotificationBridge.Companion.getActiveBridge();
            // The page is answered only if it asked, meaning a callback id is set, and a bridge is
            // active; the id is cleared either way, so a later result cannot answer it again.
            if (activity.permissionCallbackId != null && bridge != null) {
                bridge.sendResult(activity.permissionCallbackId,
                    granted ? "{\"display\":\"granted\"}" : "{\"display\":\"denied\"}", true);
            }
            activity.permissionCallbackId = null;
        }
    }

    @Override
    public void onRefresh() {
        activity.webView.reload();
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // A swipe may start a refresh only when the WebView is at its top, where scrollY is 0.
        return activity.webView.getScrollY() > 0;
    }
}
