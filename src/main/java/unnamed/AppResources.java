package unnamed;

import android.graphics.Bitmap;

/** The app logo (R.drawable.ic_app_logo), decoded once and shared by every notification. */
public final class AppResources {
    public static volatile Bitmap logo;
}
