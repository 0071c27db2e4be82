/*
 * Decides what a long press on the WebView does by asking for its hit test result. An image, or an
 * image inside a link, whose source is known is handed to PhotoDownloadHelper; anything else is
 * left to the WebView.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;

import com.branedex.software.MainActivity;
import com.branedex.software.PhotoDownloadHelper;

/** A long press on an image in the page saves it; elsewhere it does nothing. */
public final class LongClickListenerImpl implements View.OnLongClickListener {
    private final MainActivity activity;

    public LongClickListenerImpl(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        WebView.HitTestResult hit = activity.webView.getHitTestResult();
        // A null hit result is treated as an unknown type, so the press falls through to the false
        // branch.
        int type = hit == null ? WebView.HitTestResult.UNKNOWN_TYPE : hit.getType();
        if ((type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                && hit.getExtra() != null) {
            // Nothing about content disposition or MIME type is known from a hit test, so both go
            // as null.
            PhotoDownloadHelper.INSTANCE.handleDownload(activity, hit.getExtra(),
                activity.webView.getSettings().getUserAgentString(), null, null);
            // Returning true consumes the press so the WebView's own long-press handling does not
            // run; false leaves it to run.
            return true;
        }
        return false;
    }
}
