package com.branedex.software;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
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
import unnamed.NetworkCallbackImpl;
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

    public long splashStartTime;
    public boolean offlineShown;
    public ActivityResultLauncher mediaPickerLauncher;
    public long splashShownAt;

    public final Handler mainHandler;
    public final SplashRunnable hideSplashRunnable;

    public final ActivityResultLauncher<Intent> storagePermissionLauncher;

    public final ActivityResultLauncher<String> notificationPermissionLauncher;

    /** The page's call waiting for the notification permission's answer. */
    public String permissionCallbackId;

    public MainActivity() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.hideSplashRunnable = new SplashRunnable(this, 2);
        this.storagePermissionLauncher = this.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 0));
        this.notificationPermissionLauncher = this.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityCallback(this, 1));
    }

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
        if (sdkVersion >= 35) {
            window.setDecorFitsSystemWindows(false);
        } else if (sdkVersion >= 30) {
            window.setDecorFitsSystemWindows(false);
        } else {
            // Lay the content out behind the status and navigation bars
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 0x700);
        }
        if (sdkVersion < 35) {
            window.setStatusBarColor(-1);
            window.setNavigationBarColor(-1);
        }

        Window window2 = getWindow();
        View decorView = getWindow().getDecorView();
        sdkVersion = Build.VERSION.SDK_INT;
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window2, decorView);
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);

        setContentView(R.layout.activity_main);
        NotificationChannels.ensureChannel(this);
        NotificationHelper.INSTANCE.scheduleBackgroundSync(this);

        View view = findViewById(R.id.rootContainer);
        FrameLayout frameLayout = (FrameLayout) view;
        rootContainer = frameLayout;

        view = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout = (SwipeRefreshLayout) view;

        view = findViewById(R.id.webView);
        webView = (WebView) view;

        view = findViewById(R.id.splashOverlay);
        splashOverlay = (FrameLayout) view;

        view = findViewById(R.id.splashLogo);
        splashLogo = (ImageView) view;

        view = findViewById(R.id.splashSpinner);
        splashSpinner = (BraneDexSpinnerView) view;

        view = findViewById(R.id.offlineScreen);
        offlineScreen = (LinearLayout) view;

        view = findViewById(R.id.btnRetry);
        btnRetry = (Button) view;

        view = findViewById(R.id.customViewContainer);
        customViewContainer = (FrameLayout) view;

        btnRetry.setOnClickListener(new RetryClickListener(this));

        FrameLayout layout = rootContainer;
        InsetsListener listener = new InsetsListener();
        ViewCompat.setOnApplyWindowInsetsListener(layout, listener);

        configureWebView();

        swipeRefreshLayout.setColorSchemeColors(-14326805);
        swipeRefreshLayout.setOnRefreshListener(new ActivityCallback(this, 2));

        swipeRefreshLayout.setOnChildScrollUpCallback(new ActivityCallback(this, 3));

        MainBackPressedCallback backPressCallback = new MainBackPressedCallback(this);
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);

        networkMonitor = new NetworkMonitor(this, new NetworkMonitorCallback(this));
        NetworkMonitor monitor = networkMonitor;
        if (!monitor.registered) {
            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            ConnectivityManager cm = (ConnectivityManager) monitor.connectivityManager;
            Object cb = monitor.callback;
            NetworkCallbackImpl callbackImpl = (NetworkCallbackImpl) cb;
            cm.registerNetworkCallback(request, callbackImpl);
            monitor.registered = true;
        }

        if (sdkVersion >= 33) {
            int permResult = ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS");
            boolean isGranted = permResult == 0;
            SharedPreferences prefs = getSharedPreferences(
                "branedex_notification_permission_prefs", 0);

            if (isGranted) {
                prefs.edit().putBoolean("is_notification_granted", true).apply();
            } else {
                // Ask again at most once an hour
                long lastPrompt = prefs.getLong("last_notification_prompt_time", 0L);
                long now = System.currentTimeMillis();
                if (lastPrompt == 0L || now - lastPrompt >= 3600000L) {
                    prefs.edit().putLong("last_notification_prompt_time", now).apply();
                    notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                }
            }
        }

        Intent startIntent = getIntent();
        String url = null;
        if (startIntent != null) {
            url = startIntent.getStringExtra("jdgUrl");
        }
        if (url == null) {
            Intent urlIntent = getIntent();
            String urlExtra = "url";
            if (urlIntent != null) {
                url = urlIntent.getStringExtra(urlExtra);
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
        mainHandler.removeCallbacks(hideSplashRunnable);
        String currentUrl = webView.getUrl();
        if (currentUrl == null) currentUrl = "https://webapp.example";
        CookieHelper.INSTANCE.extendAndPersistCookies(this, currentUrl);

        NetworkMonitor monitor = networkMonitor;
        if (monitor.registered) {
            try {
                ConnectivityManager cm = (ConnectivityManager) monitor.connectivityManager;
                Object cb = monitor.callback;
                NetworkCallbackImpl callbackImpl = (NetworkCallbackImpl) cb;
                cm.unregisterNetworkCallback(callbackImpl);
            } catch (Exception e) {
            }
            monitor.registered = false;
        }

        NotificationHelper.INSTANCE.scheduleBackgroundSync(this);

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
        setIntent(intent);
        String jdgUrl = intent.getStringExtra("jdgUrl");
        if (jdgUrl == null) {
            jdgUrl = intent.getStringExtra("url");
        }
        if (SecurityHelper.INSTANCE.isAuthorizedUrl(jdgUrl)) {
            loadUrlWithSplash(jdgUrl);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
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
        ForegroundTracker.startedActivities.incrementAndGet();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Decrement the started-activity counter without going below zero
        int count;
        do {
            count = ForegroundTracker.startedActivities.get();
            if (count <= 0) break;
        } while (!ForegroundTracker.startedActivities.compareAndSet(count, count - 1));
        NotificationHelper.INSTANCE.scheduleBackgroundSync(this);
    }

    public final void downloadBlobViaScript(String url, String fileName) {
        String encodedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
        String encodedName = fileName.replace("\\", "\\\\").replace("'", "\\'");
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
        runOnUiThread(new EvaluateScriptRunnable(this, script));
    }

    public final void loadUrlWithSplash(String url) {
        NetworkMonitor monitor = networkMonitor;
        if (!monitor.isOnline()) {
            showOfflineScreen();
            return;
        }
        offlineScreen.setVisibility(View.GONE);
        offlineShown = false;

        splashOverlay.animate().cancel();
        splashLogo.animate().cancel();
        splashSpinner.animate().cancel();
        splashOverlay.setAlpha(1.0f);
        splashOverlay.setVisibility(View.VISIBLE);
        splashLogo.setAlpha(1.0f);
        splashLogo.setVisibility(View.VISIBLE);
        splashSpinner.setAlpha(0.0f);
        splashSpinner.setVisibility(View.GONE);

        mainHandler.removeCallbacks(hideSplashRunnable);
        splashStartTime = SystemClock.elapsedRealtime();
        mainHandler.postDelayed(hideSplashRunnable, 1500L);

        webView.loadUrl(url);
    }

    public final void configureWebView() {
        CookieHelper cookieHelper = CookieHelper.INSTANCE;
        cookieHelper.initCookieManager(this, webView);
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

        SecurityHelper securityHelper = SecurityHelper.INSTANCE;
        securityHelper.hardenWebView(webView);

        NotificationBridge bridge = new NotificationBridge(this, webView);
        webView.addJavascriptInterface(bridge, "BraneDexBridge");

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
        mainHandler.removeCallbacks(hideSplashRunnable);
        offlineScreen.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        splashOverlay.setVisibility(View.GONE);
    }

    public final void requestPermissionsFromBridge(String callbackId) {
        permissionCallbackId = callbackId;
        notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
    }

    public final void emitPushEvent(String eventName, String dataJson) {
        webView.evaluateJavascript("window.__jdgEmitPush&&window.__jdgEmitPush("
            + JSONObject.quote(eventName) + "," + dataJson + ")", null);
    }
}
