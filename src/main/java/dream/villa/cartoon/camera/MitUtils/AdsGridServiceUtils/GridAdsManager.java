package dream.villa.cartoon.camera.MitUtils.AdsGridServiceUtils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dream.villa.cartoon.camera.MitUtils.AdsConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Loads the cross-promotion list from the ad service and reports the ads that are tapped.
 */
public class GridAdsManager {
    public interface OnAdsLoadedListener {
        void onAdsLoaded(ArrayList<AdItem> items);
    }

    private static final String TAG = "GridAdsManager";

    /** The list last loaded, kept for the ad dialogs; null while none could be had. */
    static ArrayList<AdItem> loadedAds;

    /**
     * Starts loading the list off the main thread. On the main thread, the list (null when it
     * cannot be had) goes to the activity when that is an OnAdsLoadedListener.
     */
    public GridAdsManager(final Activity activity) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AdItem> items = loadAds();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadedAds = items;
                        if (activity instanceof OnAdsLoadedListener) {
                            ((OnAdsLoadedListener) activity).onAdsLoaded(items);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the list, a JSON array of objects with packageName, name and icon (a path on the
     * service), and fetches each icon.
     */
    private static ArrayList<AdItem> loadAds() {
        try {
            URL service = new URL(AdsConfig.adServiceUrl);
            InputStream in = new URL(service, "ads").openStream();
            JSONArray list = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            ArrayList<AdItem> items = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject ad = list.getJSONObject(i);
                InputStream iconStream = new URL(service, ad.getString("icon")).openStream();
                Bitmap icon = BitmapFactory.decodeStream(iconStream);
                iconStream.close();
                items.add(new AdItem(ad.getString("packageName"), ad.getString("name"), icon));
            }
            return items;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "No ad list: " + e);
            return null;
        }
    }

    /**
     * Sends the tapped app's package name to the service, off the main thread.
     */
    public static void reportClick(final String packageName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(new URL(AdsConfig.adServiceUrl), "click").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(packageName.getBytes("UTF-8"));
                    out.close();
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    Log.w(TAG, "Click not reported: " + e);
                }
            }
        }).start();
    }
}
