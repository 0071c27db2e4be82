/*
 * Connects the WebView's download events to PhotoDownloadHelper. Each onDownloadStart call is
 * handed over with the activity, and every argument except the content length goes along
 * unchanged.
 */
package unnamed;

import android.webkit.DownloadListener;

import com.branedex.software.MainActivity;
import com.branedex.software.PhotoDownloadHelper;

/** Hands the WebView's downloads to PhotoDownloadHelper. */
public final class DownloadListenerImpl implements DownloadListener {
    private final MainActivity activity;

    public DownloadListenerImpl(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long length) {
        // The helper gets no length and has to work from the URL, headers and MIME type alone.
        PhotoDownloadHelper.INSTANCE.handleDownload(activity, url, userAgent, contentDisposition, mimeType);
    }
}
