/*
 * Routes WebView chrome events into state held on MainActivity. A fullscreen custom view is
 * swapped in for the swipe-refresh layout, a file-chooser callback is parked for the activity's
 * launcher, and the splash is hidden partway through loading. The activity's customView field
 * records which display state is current, and both the show and hide paths check it before acting.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.branedex.software.MainActivity;

/**
 * Chrome client for the activity's WebView: fullscreen custom views, file chooser,
 * permission requests and page progress.
 */
public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) { this.activity = activity; }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Every web permission request is refused; a null request is ignored.
        if (request != null) request.deny();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is shown at a time, so a second request is dismissed at once
        // through its own callback.
        if (activity.customView != null) {
            if (callback != null) callback.onCustomViewHidden();
            return;
        }

        // Stored on the activity so onHideCustomView can remove this exact view and notify the
        // same callback.
        activity.customView = view;
        activity.customViewCallback = callback;

        activity.customViewContainer.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        activity.customViewContainer.setVisibility(View.VISIBLE);
        activity.swipeRefreshLayout.setVisibility(View.GONE);

        // Hide the system bars while the custom view is shown
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(window, window.getDecorView());
        // The bars come back for a moment with a swipe.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onHideCustomView() {
        // With no custom view showing there is nothing to undo, so repeated calls are harmless.
        if (activity.customView == null) return;

        Window window = activity.getWindow();
        new WindowInsetsControllerCompat(window, window.getDecorView())
                .show(WindowInsetsCompat.Type.systemBars());

        activity.customViewContainer.removeView(activity.customView);
        activity.customViewContainer.setVisibility(View.GONE);
        activity.swipeRefreshLayout.setVisibility(View.VISIBLE);

        if (activity.customViewCallback != null) {
            activity.customViewCallback.onCustomViewHidden();
        }

        // Cleared last so that a later onShowCustomView is accepted again.
        activity.customView = null;
        activity.customViewCallback = null;
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams
    ) {
        // WebView expects every file-chooser callback to get a value, so an older pending one is
        // answered with null, meaning cancel, before it is replaced.
        if (activity.fileChooserCallback != null) {
            activity.fileChooserCallback.onReceiveValue(null);
        }
        activity.fileChooserCallback = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        String[] mimeTypes = {"image/*", "video/*", "*/*"};

        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        activity.storagePermissionLauncher.launch(Intent.createChooser(intent, "Select File"));

        // True tells WebView that fileChooserCallback will be answered later, not now.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        // Progress runs from 0 to 100, so the splash goes once loading reaches 35 rather than
        // waiting for a full load; each later progress callback calls hideSplash again.
        if (newProgress >= 35) {
            MainActivity.hideSplash(activity);
        }
    }
}
