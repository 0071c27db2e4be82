/*
 * Connects the app's WebView to native behavior: page lifecycle callbacks hide the splash, stop
 * pull-to-refresh and persist cookies, while main-frame load errors show the offline screen. Every
 * page start injects BRIDGE_SCRIPT, which sets up Capacitor-style notification plugins and a
 * Notification shim that call window.BraneDexBridge. shouldOverrideUrlLoading filters navigation:
 * blob, data and image links become downloads, authorized URLs stay in the WebView, and
 * user-tapped main-frame links to other destinations leave through intents. A crashed or killed
 * renderer is detached and a recreation task is posted, keeping the process alive.
 */
package unnamed

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.branedex.software.CookieHelper
import com.branedex.software.MainActivity
import com.branedex.software.PhotoDownloadHelper
import com.branedex.software.SecurityHelper

import org.json.JSONObject

import java.util.Locale

class MainWebViewClient(val activity: MainActivity) : WebViewClient() {

    /**
     * onPageCommitVisible can fire before onPageFinished, once the new page is first drawn, so the
     * splash is hidden at the earlier of the two; onPageFinished sets the same state again.
     */
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        activity.offlineShown = true
        MainActivity.hideSplash(activity)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.swipeRefreshLayout.isRefreshing = false
        activity.offlineShown = true
        MainActivity.hideSplash(activity)
        // With a null url the cookies are extended for the default app address instead.
        CookieHelper.extendAndPersistCookies(activity, url ?: "https://webapp.example")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Each navigation gets a fresh window, so the shims are injected again on every page
        // start; the evaluation result is ignored.
        view?.evaluateJavascript(BRIDGE_SCRIPT, null)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures switch to the offline screen; a failed image, script or iframe
        // leaves the current page in place.
        if (request?.isForMainFrame == true) {
            activity.showOfflineScreen()
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // A null detail counts as not crashed; didCrash false means the system killed the
        // renderer, for example to reclaim memory.
        val didCrash = detail?.didCrash() ?: false
        // The WebView's last URL, or the default app address, is handed to the recreation task as
        // the page that failed.
        val failedUrl = view?.url ?: "https://webapp.example"

        // Remove the dead WebView from its parent container
        (view?.parent as? ViewGroup)?.removeView(view)

        // The task runs later from the UI thread's message queue, after this callback returns, and
        // receives the removed view, the crash flag and the failed URL.
        activity.rootContainer.post(RecreateWebViewTask(view, activity, didCrash, failedUrl))

        // Returning true indicates we handled the crash and the app process MUST NOT be killed
        return true
    }

    override fun onSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        response: SafeBrowsingResponse?,
    ) {
        val url = request?.url?.toString() ?: ""
        // A null request URL becomes an empty string before the check; an authorized URL skips the
        // warning with proceed(true), which also asks for a Safe Browsing report, and anything
        // else gets the default handling from super.
        if (SecurityHelper.isAuthorizedUrl(url)) {
            response?.proceed(true)
        } else {
            super.onSafeBrowsingHit(view, request, threatType, response)
        }
    }

    /**
     * Returning true means the app handled the navigation and WebView must not load it; false lets
     * WebView load it. The checks run in order, so downloads win over authorization: an authorized
     * URL ending in .png is saved, not shown.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        val url = request?.url ?: return false
        val uriString = url.toString()
        val host = url.host ?: ""

        // 1. Handle blob: URLs
        if (uriString.startsWith("blob:")) {
            // A blob: URL can only be read inside the page that created it, so the page fetches
            // it, converts it to a data URL with FileReader and passes that to saveBase64File;
            // JSONObject.quote makes the URL a valid JavaScript string literal, and fetch errors
            // are swallowed.
            val js = """
                        (function() {
                            fetch(${JSONObject.quote(uriString)}).then(function(r) { return r.blob(); }).then(function(blob) {
                                var reader = new FileReader();
                                reader.onloadend = function() {
                                    if (window.BraneDexBridge && window.BraneDexBridge.saveBase64File) {
                                        window.BraneDexBridge.saveBase64File(reader.result, blob.type, 'photo.jpg');
                                    }
                                };
                                reader.readAsDataURL(blob);
                            }).catch(function(e) {});
                        })();
                    """
            activity.webView.evaluateJavascript(js.trimIndent(), null)
            // The navigation is cancelled whether or not the later save succeeds.
            return true
        }

        // 2. Handle data: URLs
        if (uriString.startsWith("data:")) {
            // Data URLs go straight to the download helper, using the overload without a user
            // agent.
            PhotoDownloadHelper.handleDownload(activity, uriString)
            return true
        }

        // 3. Handle photo downloads (image extensions, forced downloads)
        val lower = uriString.lowercase(Locale.ROOT)
        val isPhoto = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ||
                lower.endsWith(".png") || lower.endsWith(".webp") ||
                lower.endsWith(".gif") || lower.contains("download=1") ||
                lower.contains("action=download")
        // URLs containing admin-ajax.php never download here, even with a photo marker, and
        // continue to the checks below.
        if (isPhoto && !lower.contains("admin-ajax.php")) {
            PhotoDownloadHelper.handleDownload(activity, uriString, activity.webView.settings.userAgentString)
            return true
        }

        // Load urls inside WebView if authorized
        if (SecurityHelper.isAuthorizedUrl(uriString)) {
            return false
        }

        // Only user-initiated main-frame navigations are handled outside the WebView
        if (!request.isRedirect && request.hasGesture() && request.isForMainFrame) {
            // Google OAuth handling
            if (host.contains("accounts.google.com")) {
                // Google sign-in pages open outside the WebView; a failed startActivity, such as
                // ActivityNotFoundException, is ignored and the navigation is still cancelled.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                }
                return true
            }

            val scheme = url.scheme?.lowercase(Locale.ROOT)
            // These schemes go to whichever app handles ACTION_VIEW for them, for example tel: to
            // a dialer.
            if (scheme == "mailto" || scheme == "sms" || scheme == "tel" || scheme == "whatsapp") {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                }
                return true
            }

            if (scheme == "intent") {
                try {
                    // URI_INTENT_SCHEME parses intent: URIs together with their extras, such as
                    // browser_fallback_url; a parse failure is caught below and control falls
                    // through to return false.
                    val intent = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME)
                    if (intent != null) {
                        // Only browsable activities may be reached from web links
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clearing component and selector leaves only implicit resolution, so the
                        // target's intent filter must accept the BROWSABLE category added above.
                        intent.component = null
                        intent.selector = null
                        // Resolve the intent against installed apps
                        val pm = activity.packageManager
                        // MATCH_DEFAULT_ONLY considers only activities whose filters include
                        // CATEGORY_DEFAULT, the same rule startActivity applies to implicit
                        // intents.
                        val resolveInfo =
                            pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        if (resolveInfo != null) {
                            activity.startActivity(intent)
                        } else {
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            // With no app able to handle the intent, browser_fallback_url is used;
                            // an absent or empty fallback leaves the navigation cancelled with
                            // nothing opened.
                            if (!fallbackUrl.isNullOrEmpty()) {
                                // Only an authorized fallback loads in the app; a web one opens outside
                                val fallback = Uri.parse(fallbackUrl)
                                if (SecurityHelper.isAuthorizedUrl(fallbackUrl)) {
                                    activity.webView.loadUrl(fallbackUrl)
                                } else if (fallback.scheme?.lowercase(Locale.ROOT) in listOf("http", "https")) {
                                    // An unauthorized fallback opens externally only when its
                                    // scheme is http or https; any other scheme is dropped.
                                    activity.startActivity(Intent(Intent.ACTION_VIEW, fallback))
                                }
                            }
                        }
                        // Once the intent parsed, the navigation is cancelled whether an app, the
                        // fallback or nothing was opened.
                        return true
                    }
                } catch (e: Exception) {
                    // Ignore malformed intent
                }
            }

            // Open non-app links in an external browser (any https:// and http:// domain)
            if (scheme == "http" || scheme == "https") {
                // Any other user-tapped http or https link opens outside the app; launch errors
                // are ignored.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                }
                return true
            }
        }
        // Reached for redirects, navigations without a gesture, subframe loads and unlisted
        // schemes that are not authorized; WebView then loads them itself.
        return false
    }

    /**
     * BRIDGE_SCRIPT keeps one promise per call in pending under an id such as jdg1, jdg2, and
     * passes that id to invoke; the promise settles when window.__jdgResolve(id, ok, json) runs,
     * with {} if ok is false or the JSON is invalid, and at once with {} if invoke returns falsy
     * or throws. Push events reach page listeners through window.__jdgEmitPush. The Notification
     * shim drops a repeat of the same title and body within 8 seconds and hashes the tag to an id
     * from 1 to 2147483000.
     */
    companion object {
        /**
         * The page's bridge: Capacitor's LocalNotifications and PushNotifications, the HTML5
         * Notification API and the photo link interception. It returns early when
         * window.Capacitor exists, so running it at document start and at page start is harmless.
         */
        const val BRIDGE_SCRIPT = """
(function () {
  if (window.Capacitor) { return; }
  var seq = 0, pending = {};
  function resolve(id, ok, json) {
    var p = pending[id]; if (!p) { return; }
    delete pending[id];
    var val = {};
    try { if (ok) { val = JSON.parse(json); } } catch (e) { val = {}; }
    try { p(val); } catch (e2) {}
  }
  window.__jdgResolve = resolve;
  function call(method, payload) {
    return new Promise(function (res) {
      var id = 'jdg' + (++seq);
      pending[id] = res;
      try {
        var ok = window.BraneDexBridge.invoke(method, JSON.stringify(payload || {}), id);
        if (!ok) { resolve(id, false, '{}'); }
      } catch (e) { resolve(id, false, '{}'); }
    });
  }

  // --- LocalNotifications Plugin ---
  var LN = {
    checkPermissions:  function ()      { return call('checkPermissions'); },
    requestPermissions:function ()      { return call('requestPermissions'); },
    createChannel:     function (o)     { return call('createChannel', o); },
    schedule:          function (o)     { return call('schedule', o); },
    cancel:            function (o)     { return call('cancel', o); },
    addListener:       function (ev, cb){ return Promise.resolve({ remove: function () {} }); }
  };

  // --- PushNotifications Plugin (FCM instant background notifications) ---
  var _pushListeners = {};
  var PN = {
    checkPermissions:  function ()      { return call('checkPermissions'); },
    requestPermissions:function ()      { return call('requestPermissions'); },
    register:          function ()      { return call('push_register'); },
    getDeliveredNotifications: function () { return call('push_getDeliveredNotifications'); },
    removeAllDeliveredNotifications: function () { return call('push_removeAllDeliveredNotifications'); },
    createChannel:     function (o)     { return call('createChannel', o); },
    listChannels:      function ()      { return call('push_listChannels'); },
    deleteChannel:     function (o)     { return call('push_deleteChannel', o); },
    addListener:       function (ev, cb){
      if (!_pushListeners[ev]) { _pushListeners[ev] = []; }
      _pushListeners[ev].push(cb);
      call('push_addListener', { event: ev });
      return Promise.resolve({
        remove: function () {
          var arr = _pushListeners[ev];
          if (arr) {
            var idx = arr.indexOf(cb);
            if (idx > -1) { arr.splice(idx, 1); }
          }
        }
      });
    },
    removeAllListeners: function () {
      _pushListeners = {};
      return Promise.resolve();
    }
  };

  window.__jdgEmitPush = function (ev, data) {
    var cbs = _pushListeners[ev] || [];
    for (var i = 0; i < cbs.length; i++) {
      try { cbs[i](data); } catch (e) {}
    }
  };

  window.Capacitor = {
    isNativePlatform: function () { return true; },
    getPlatform:      function () { return 'android'; },
    Plugins: {
      LocalNotifications: LN,
      PushNotifications: PN
    }
  };

  // --- HTML5 Standard Notification API Polyfill ---
  var _recentNotifs = {};
  function Html5Notification(title, options) {
    options = options || {};
    var sTitle = String(title || 'Web App');
    var sBody = String(options.body || '');
    var key = sTitle + '|' + sBody;
    var now = Date.now();
    if (_recentNotifs[key] && (now - _recentNotifs[key]) < 8000) {
      return; // Deduplicate duplicate submission/upload notifications within 8s
    }
    _recentNotifs[key] = now;

    var tag = options.tag || ('web-' + now);
    var id = 0;
    for (var i = 0; i < tag.length; i++) { id = ((id << 5) - id + tag.charCodeAt(i)) | 0; }
    id = (Math.abs(id) % 2147483000) + 1;
    var targetUrl = (options.data && options.data.url) ? options.data.url : '';
    LN.schedule({
      notifications: [{
        id: id,
        title: sTitle,
        body: sBody,
        channelId: options.silent ? 'jdg-progress' : 'jdg-alerts',
        extra: { jdgUrl: targetUrl }
      }]
    });
  }
  Html5Notification.permission = 'granted';
  Html5Notification.requestPermission = function (cb) {
    var p = LN.requestPermissions().then(function (res) {
      var s = (res && res.display === 'granted') ? 'granted' : 'denied';
      Html5Notification.permission = s;
      if (typeof cb === 'function') { try { cb(s); } catch (e) {} }
      return s;
    });
    return p;
  };
  window.Notification = Html5Notification;

  // Intercept HTML5 / blob / image download links and route directly to native photo saver
  document.addEventListener('click', function (e) {
    var a = e.target.closest('a');
    if (!a) return;
    var href = a.href || '';
    var hasDownload = a.hasAttribute('download');
    var isImage = /\.(jpe?g|png|webp|gif|bmp)(\?.*)?$/i.test(href);

    if (href.indexOf('blob:') === 0) {
      e.preventDefault();
      fetch(href).then(function (r) { return r.blob(); }).then(function (blob) {
        var reader = new FileReader();
        reader.onloadend = function () {
          if (window.BraneDexBridge && window.BraneDexBridge.saveBase64File) {
            window.BraneDexBridge.saveBase64File(reader.result, blob.type || 'image/jpeg', a.download || 'photo.jpg');
          }
        };
        reader.readAsDataURL(blob);
      }).catch(function () {});
    } else if (href.indexOf('data:image/') === 0) {
      e.preventDefault();
      if (window.BraneDexBridge && window.BraneDexBridge.saveBase64File) {
        window.BraneDexBridge.saveBase64File(href, 'image/jpeg', a.download || 'photo.jpg');
      }
    } else if (hasDownload && isImage) {
      e.preventDefault();
      fetch(href, { credentials: 'include' }).then(function (r) { return r.blob(); }).then(function (blob) {
        var reader = new FileReader();
        reader.onloadend = function () {
          if (window.BraneDexBridge && window.BraneDexBridge.saveBase64File) {
            window.BraneDexBridge.saveBase64File(reader.result, blob.type || 'image/jpeg', a.download || 'photo.jpg');
          }
        };
        reader.readAsDataURL(blob);
      }).catch(function () {
        if (window.BraneDexBridge && window.BraneDexBridge.downloadUrl) {
          window.BraneDexBridge.downloadUrl(href, a.download || 'photo.jpg');
        }
      });
    }
  }, true);
})();
"""
    }
}
