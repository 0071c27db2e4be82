/*
 * Replaces a WebView whose renderer has gone. The old view is destroyed, and a new one with the
 * same id is added to the container at full size. The activity's webView field is then pointed at
 * the new view before configureWebView and loadUrlWithSplash run.
 */
package unnamed;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.branedex.software.MainActivity;

/** After the renderer died: a new WebView takes the dead one's place and the page loads again. */
public final class RecreateWebViewTask implements Runnable {
    private final WebView deadView;
    private final MainActivity activity;
    private final String url;

    public RecreateWebViewTask(WebView deadView, MainActivity activity, boolean didCrash, String url) {
        this.deadView = deadView;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        // A null dead view is accepted; in that case only the new view is created.
        if (deadView != null) deadView.destroy();
        WebView webView = new WebView(activity);
        webView.setId(com.branedex.software.R.id.webView);
        ViewGroup container = activity.findViewById(com.branedex.software.R.id.webViewContainer);
        container.addView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The field is set before the two calls below, so every callback that reads
        // activity.webView, such as refresh, back and retry, reaches the new view.
        activity.webView = webView;
        activity.configureWebView();
        activity.loadUrlWithSplash(url);
    }
}
