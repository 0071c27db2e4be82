/*
 * Handles back presses for MainActivity in a fixed order: it hides a custom, fullscreen view
 * through the WebChromeClient, otherwise steps back in the WebView's history, otherwise hands the
 * press on to the system.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;

import com.branedex.software.MainActivity;

/** Back leaves fullscreen video first, else goes back in the page history, else closes. */
public final class MainBackPressedCallback extends OnBackPressedCallback {
    private final MainActivity activity;

    public MainBackPressedCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.customView != null) {
            activity.webView.getWebChromeClient().onHideCustomView();
        } else if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            // Disabling this callback first makes the dispatcher skip it on the next call, so the
            // press reaches the default handler instead of looping back here; nothing here enables
            // it again.
            setEnabled(false);
            activity.getOnBackPressedDispatcher().onBackPressed();
        }
    }
}
