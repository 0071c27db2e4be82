package unnamed;

import android.view.View;

import com.branedex.software.MainActivity;

/** Loads the page again: the WebView's URL, else the intent's URL, else the start URL. */
public final class RetryClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String url = activity.webView.getUrl();
        if (url == null) url = activity.getIntent().getStringExtra("jdgUrl");
        if (url == null) url = activity.getIntent().getStringExtra("url");
        activity.loadUrlWithSplash(url != null ? url : "https://webapp.example");
    }
}
