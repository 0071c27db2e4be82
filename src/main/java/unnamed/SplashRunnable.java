package unnamed;

import android.view.View;

import com.branedex.software.MainActivity;

/** 0: the splash fade has ended, the overlay goes. 2: the page still loads, the spinner replaces the logo. */
public final class SplashRunnable implements Runnable {
    private final MainActivity activity;
    private final int kind;

    public SplashRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            activity.splashOverlay.setVisibility(View.GONE);
        } else {
            activity.splashLogo.setVisibility(View.GONE);
            activity.splashSpinner.setAlpha(1.0f);
            activity.splashSpinner.setVisibility(View.VISIBLE);
        }
    }
}
