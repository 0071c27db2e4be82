package unnamed;

import android.view.View;

import com.branedex.software.MainActivity;
import com.branedex.software.SecurityHelper;

/** Loads the page again: the WebView's URL, else the intent's authorized URL, else the start URL. */
public final class RetryClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String url = activity.webView.getUrl();
        if (url == null) {
            url = activity.getIntent().getStringExtra("jdgUrl");
            if (url == null) url = activity.getIntent().getStringExtra("url");
            // As in onCreate, the intent's URL loads only when authorized.
            if (!SecurityHelper.INSTANCE.isAuthorizedUrl(url)) url = "https://webapp.example";
        }
        activity.loadUrlWithSplash(url);
    }
}
