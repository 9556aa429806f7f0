package dream.villa.cartoon.camera;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for helpers that are called without one, such as
 * AdsConfig.isNetworkAvailable.
 */
public class CartoonCameraApp extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
