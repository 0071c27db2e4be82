package unnamed;

import com.branedex.software.MainActivity;

/** Evaluates a script in the activity's WebView; run on the UI thread. */
public final class EvaluateScriptRunnable implements Runnable {
    private final MainActivity activity;
    private final String script;

    public EvaluateScriptRunnable(MainActivity activity, String script) {
        this.activity = activity;
        this.script = script;
    }

    @Override
    public void run() {
        activity.webView.evaluateJavascript(script, null);
    }
}
