package dream.villa.cartoon.camera.MitUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import dream.villa.cartoon.camera.CartoonCameraApp;

public class AdsConfig {
    /**
     * The ad service that serves the cross-promotion list, with a trailing slash. It points at the
     * stand-in of stubs/ad-service on this machine.
     */
    public static String adServiceUrl = "http://localhost:8765/";

    /**
     * Whether the device has a connected network now.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) CartoonCameraApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
