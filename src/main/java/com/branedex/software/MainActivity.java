/*
 * Hosts a web app in a full-screen WebView, with a splash overlay, an offline screen,
 * pull-to-refresh and a JavaScript bridge. onCreate lays the window out edge to edge, binds the
 * views, configures the WebView, starts network monitoring and may ask for notification
 * permission. It then picks a URL from the intent and passes it to loadUrlWithSplash, which shows
 * the splash and posts a timed hide on mainHandler. hideSplash and showOfflineScreen cancel that
 * same posted runnable. Pause, stop and destroy persist cookies or reschedule background sync, and
 * start and stop keep a shared count of started activities.
 */
package com.branedex.software;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import kotlin.text.StringsKt;

import org.json.JSONObject;

import java.util.Collections;

import unnamed.NetworkMonitorCallback;
import unnamed.InsetsListener;
import unnamed.ForegroundTracker;
import unnamed.NotificationChannels;
import unnamed.ActivityCallback;
import unnamed.MainBackPressedCallback;
import unnamed.MainWebViewClient;
import unnamed.MainChromeClient;
import unnamed.DownloadListenerImpl;
import unnamed.LongClickListenerImpl;
import unnamed.RetryClickListener;
import unnamed.NetworkMonitor;
import unnamed.SplashRunnable;
import unnamed.EvaluateScriptRunnable;

public final class MainActivity extends AppCompatActivity {
    public WebView webView;
    public FrameLayout rootContainer;
    public FrameLayout splashOverlay;
    public ImageView splashLogo;
    public BraneDexSpinnerView splashSpinner;
    public LinearLayout offlineScreen;
    public Button btnRetry;
    public SwipeRefreshLayout swipeRefreshLayout;
    public FrameLayout customViewContainer;
    public ValueCallback fileChooserCallback;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public NetworkMonitor networkMonitor;

    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not shift it.
     */
    public long splashStartTime;
    /**
     * loadUrlWithSplash clears this flag whenever a load goes ahead.
     */
    public boolean offlineShown;
    public ActivityResultLauncher mediaPickerLauncher;
    public long splashShownAt;

    /**
     * Bound to the main looper, so the posted splash timeout runs on the UI thread, where the
     * views may be touched.
     */
    public final Handler mainHandler;
    /**
     * A single shared instance, so removeCallbacks can cancel a timeout posted earlier; a new
     * instance each time would not match and would not be removed.
     */
    public final SplashRunnable hideSplashRunnable;

    public final ActivityResultLauncher<Intent> storagePermissionLauncher;

    public final ActivityResultLauncher<String> notificationPermissionLauncher;

    /** The page's call waiting for the notification permission's answer. */
    public String permissionCallbackId;

    /**
     * AndroidX requires result launchers to be registered before the activity reaches STARTED, and
     * field setup in the constructor meets that.
     */
    public MainActivity() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.hideSplashRunnable = new SplashRunnable(this, 2);
        this.storagePermissionLauncher = this.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 0));
        this.notificationPermissionLauncher = this.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityCallback(this, 1));
    }

    /**
     * Removes any pending timeout first, so it cannot fire again after a manual hide. A visible
     * overlay fades to alpha 0 over 120 ms and then runs its end action; otherwise the overlay is
     * simply set to GONE.
     */
    public static final void hideSplash(MainActivity main) {
        main.mainHandler.removeCallbacks(main.hideSplashRunnable);

        if (main.splashOverlay.getVisibility() == View.VISIBLE) {
            main.splashOverlay.animate()
                .alpha(0.0f)
                .setDuration(120L)
                .withEndAction(new SplashRunnable(main, 0))
                .start();
        } else {
            main.splashOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        int sdkVersion = Build.VERSION.SDK_INT;
        // From API 30 the window draws behind the system bars directly; older versions get the
        // same effect through the decor view's layout flags.
        if (sdkVersion >= 30) {
            window.setDecorFitsSystemWindows(false);
        } else {
            // Lay the content out behind the status and navigation bars
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // The bar colour setters are deprecated from API 35, so white bars are set only below it.
        if (sdkVersion < 35) {
            window.setStatusBarColor(Color.WHITE);
            window.setNavigationBarColor(Color.WHITE);
        }

        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        // Light appearance gives dark icons, which stay readable on the white bars.
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);

        setContentView(R.layout.activity_main);
        // The channel exists before background sync is scheduled, so any notification posted later
        // has a channel to use.
        NotificationChannels.ensureChannel(this);
        NotificationHelper.INSTANCE.scheduleBackgroundSync(this);

        rootContainer = findViewById(R.id.rootContainer);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        webView = findViewById(R.id.webView);
        splashOverlay = findViewById(R.id.splashOverlay);
        splashLogo = findViewById(R.id.splashLogo);
        splashSpinner = findViewById(R.id.splashSpinner);
        offlineScreen = findViewById(R.id.offlineScreen);
        btnRetry = findViewById(R.id.btnRetry);
        customViewContainer = findViewById(R.id.customViewContainer);

        btnRetry.setOnClickListener(new RetryClickListener(this));

        // Content is drawn behind the bars, so the root container has to handle the insets itself.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, new InsetsListener());

        // Runs before any loadUrl, so the clients and the bridge are already in place for the
        // first page.
        configureWebView();

        swipeRefreshLayout.setColorSchemeColors(0xFF2563EB);
        swipeRefreshLayout.setOnRefreshListener(new ActivityCallback(this, 2));

        swipeRefreshLayout.setOnChildScrollUpCallback(new ActivityCallback(this, 3));

        MainBackPressedCallback backPressCallback = new MainBackPressedCallback(this);
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);

        networkMonitor = new NetworkMonitor(this, new NetworkMonitorCallback(this));
        // Registers only once; the flag lets onDestroy unregister exactly what was registered
        // here.
        if (!networkMonitor.registered) {
            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            networkMonitor.connectivityManager.registerNetworkCallback(request, networkMonitor.callback);
            networkMonitor.registered = true;
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // prompt.
        if (sdkVersion >= 33) {
            boolean isGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
            SharedPreferences prefs = getSharedPreferences(
                "branedex_notification_permission_prefs", Context.MODE_PRIVATE);

            if (isGranted) {
                prefs.edit().putBoolean("is_notification_granted", true).apply();
            } else {
                // Ask again at most once an hour
                long lastPrompt = prefs.getLong("last_notification_prompt_time", 0L);
                long now = System.currentTimeMillis();
                // A first run (stored 0) prompts right away. A prompt 30 minutes ago (1,800,000
                // ms) is skipped, and one 3,600,000 ms ago or more prompts again. The time is
                // saved before launching, so a quick recreate does not prompt twice.
                if (lastPrompt == 0L || now - lastPrompt >= 3600000L) {
                    prefs.edit().putLong("last_notification_prompt_time", now).apply();
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }

        // "jdgUrl" wins over "url", and the start URL is used when both are missing.
        Intent startIntent = getIntent();
        String url = null;
        if (startIntent != null) {
            url = startIntent.getStringExtra("jdgUrl");
        }
        if (url == null) {
            if (startIntent != null) {
                url = startIntent.getStringExtra("url");
            }
            if (url == null) {
                url = "https://webapp.example";
            }
        }
        // A URL from outside the app loads only when authorized; otherwise the start URL does.
        if (!SecurityHelper.INSTANCE.isAuthorizedUrl(url)) {
            url = "https://webapp.example";
        }
        loadUrlWithSplash(url);
    }

    @Override
    public final void onDestroy() {
        // Drops a pending splash hide, so it does not run against views of a destroyed activity.
        mainHandler.removeCallbacks(hideSplashRunnable);
        String currentUrl = webView.getUrl();
        // A WebView that has loaded nothing yet reports a null URL, so cookies are then persisted
        // for the start URL.
        if (currentUrl == null) currentUrl = "https://webapp.example";
        CookieHelper.INSTANCE.extendAndPersistCookies(this, currentUrl);

        if (networkMonitor.registered) {
            // unregisterNetworkCallback throws if the callback is not registered; the error is
            // ignored and the flag is cleared either way.
            try {
                networkMonitor.connectivityManager.unregisterNetworkCallback(networkMonitor.callback);
            } catch (Exception e) {
            }
            networkMonitor.registered = false;
        }

        NotificationHelper.INSTANCE.scheduleBackgroundSync(this);

        // Detaches the WebView from its parent before destroy, so no view hierarchy still holds
        // it.
        ViewParent parent = webView.getParent();
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            viewGroup.removeView(webView);
        }
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, so later getIntent calls see this one rather than the launching
        // intent.
        setIntent(intent);
        String jdgUrl = intent.getStringExtra("jdgUrl");
        if (jdgUrl == null) {
            jdgUrl = intent.getStringExtra("url");
        }
        // Unlike onCreate, there is no fallback here: when neither extra passes the check, the
        // current page stays as it is.
        if (SecurityHelper.INSTANCE.isAuthorizedUrl(jdgUrl)) {
            loadUrlWithSplash(jdgUrl);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pauses the WebView together with the activity, and onResume resumes it the same way.
        webView.onPause();
        String cookieUrl = webView.getUrl();
        if (cookieUrl == null) cookieUrl = "https://webapp.example";
        CookieHelper.INSTANCE.extendAndPersistCookies(this, cookieUrl);
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Each started activity adds one, and onStop removes it again.
        ForegroundTracker.startedActivities.incrementAndGet();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Decrement the started-activity counter without going below zero
        int count;
        // A compare-and-set loop: it re-reads and retries if another thread changed the count
        // between get and compareAndSet. A count of 1 becomes 0, and a count of 0 stays 0.
        do {
            count = ForegroundTracker.startedActivities.get();
            if (count <= 0) break;
        } while (!ForegroundTracker.startedActivities.compareAndSet(count, count - 1));
        NotificationHelper.INSTANCE.scheduleBackgroundSync(this);
    }

    public final void downloadBlobViaScript(String url, String fileName) {
        // Backslashes are escaped before quotes. Done the other way round, the backslash added for
        // a quote would itself be doubled. Example: a'b becomes a\'b.
        String encodedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
        String encodedName = fileName.replace("\\", "\\\\").replace("'", "\\'");
        // The page fetches the URL with its cookies and reads the blob as a data URL. It passes
        // that to the bridge's saveBase64File with the blob's type, or image/jpeg when the type is
        // empty. Every error is swallowed in the page, and trimIndent strips the shared
        // indentation first.
        String script = StringsKt.trimIndent(
            "\n" +
            "            (function() {\n" +
            "                try {\n" +
            "                    fetch('" + encodedUrl + "', { credentials: 'include' })\n" +
            "                        .then(function(r) { return r.blob(); })\n" +
            "                        .then(function(blob) {\n" +
            "                            var reader = new FileReader();\n" +
            "                            reader.onloadend = function() {\n" +
            "                                if (window.BraneDexBridge && window.BraneDexBridge.saveBase64File) {\n" +
            "                                    window.BraneDexBridge.saveBase64File(reader.result, blob.type || 'image/jpeg', '" + encodedName + "');\n" +
            "                                }\n" +
            "                            };\n" +
            "                            reader.readAsDataURL(blob);\n" +
            "                        })\n" +
            "                        .catch(function(e) {});\n" +
            "                } catch(e) {}\n" +
            "            })();\n" +
            "        ");
        // evaluateJavascript must run on the UI thread, and this method may be called from another
        // thread.
        runOnUiThread(new EvaluateScriptRunnable(this, script));
    }

    public final void loadUrlWithSplash(String url) {
        // When offline, no load starts and no splash appears; only the offline screen shows.
        if (!networkMonitor.isOnline()) {
            showOfflineScreen();
            return;
        }
        offlineScreen.setVisibility(View.GONE);
        offlineShown = false;

        // Cancels any running fade from hideSplash. A withEndAction runs only when the animation
        // ends normally, so a cancelled fade cannot hide the splash shown here.
        splashOverlay.animate().cancel();
        splashLogo.animate().cancel();
        splashSpinner.animate().cancel();
        splashOverlay.setAlpha(1.0f);
        splashOverlay.setVisibility(View.VISIBLE);
        splashLogo.setAlpha(1.0f);
        splashLogo.setVisibility(View.VISIBLE);
        splashSpinner.setAlpha(0.0f);
        splashSpinner.setVisibility(View.GONE);

        // Removing before posting keeps at most one timeout pending; the splash hides 1500 ms
        // after this point unless something hides it sooner.
        mainHandler.removeCallbacks(hideSplashRunnable);
        splashStartTime = SystemClock.elapsedRealtime();
        mainHandler.postDelayed(hideSplashRunnable, 1500L);

        webView.loadUrl(url);
    }

    public final void configureWebView() {
        // The cookie manager is set up for this WebView before any page can load.
        CookieHelper.INSTANCE.initCookieManager(this, webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        SecurityHelper.INSTANCE.hardenWebView(webView);

        NotificationBridge bridge = new NotificationBridge(this, webView);
        // Exposed to pages as window.BraneDexBridge, the name the download script calls.
        webView.addJavascriptInterface(bridge, "BraneDexBridge");

        // The document-start script is added only where the feature is supported, and failures are
        // ignored; pages then load without it.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                WebViewCompat.addDocumentStartJavaScript(webView, MainWebViewClient.BRIDGE_SCRIPT, Collections.singleton("*"));
            } catch (Exception e) {
            }
        }

        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new MainChromeClient(this));
        webView.setDownloadListener(new DownloadListenerImpl(this));
        webView.setOnLongClickListener(new LongClickListenerImpl(this));
    }

    public final void showOfflineScreen() {
        // Cancels the splash timeout, hides the splash at once without a fade, and stops the
        // refresh spinner.
        mainHandler.removeCallbacks(hideSplashRunnable);
        offlineScreen.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        splashOverlay.setVisibility(View.GONE);
    }

    public final void requestPermissionsFromBridge(String callbackId) {
        // Only one id is held, so a second request before the answer replaces the first.
        permissionCallbackId = callbackId;
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * eventName is quoted with JSONObject.quote, while dataJson is inserted as is, so it must
     * already be a valid JavaScript expression. The && guard does nothing if the page has not
     * defined __jdgEmitPush, and the result is discarded.
     */
    public final void emitPushEvent(String eventName, String dataJson) {
        webView.evaluateJavascript("window.__jdgEmitPush&&window.__jdgEmitPush("
            + JSONObject.quote(eventName) + "," + dataJson + ")", null);
    }
}
