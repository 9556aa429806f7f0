/*
 * Builds a store URL from StoreLinks and opens it with an ACTION_VIEW intent from the given
 * activity. openAppInStore appends the package name straight onto storeAppUrl, so that prefix must
 * end where a package name goes.
 */
package dream.villa.cartoon.camera.MitUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import dream.villa.cartoon.camera.activity.StoreLinks;

/**
 * Opens store pages: the developer's list of apps, or one app's page.
 */
public class MoreAppsLauncher {
    public static void openMoreApps(Activity activity) {
        open(activity, StoreLinks.storeDeveloperUrl);
    }

    public static void openAppInStore(Activity activity, String packageName) {
        open(activity, StoreLinks.storeAppUrl + packageName);
    }

    private static void open(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
