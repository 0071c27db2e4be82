package com.branedex.software;

import android.app.Application;
import android.webkit.WebView;

public final class BraneDexApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();

        String processName = Application.getProcessName();

        if (!getPackageName().equals(processName)) {
            // This call throws if a WebView was already used in this process, and the app's
            // startup must not fail on that.
            try {
                WebView.setDataDirectorySuffix(processName);
            } catch (Exception ignored) {
            }
        }
    }
}
