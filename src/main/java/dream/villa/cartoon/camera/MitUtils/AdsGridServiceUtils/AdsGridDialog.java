/*
 * Wraps a three-column GridView of GridAdsManager's last loaded list in an AlertDialog. build is
 * kept apart from show so a subclass can extend the builder, as BackAdsDialog adds its exit
 * buttons. A tap reports the package name on a background thread, then opens that app's store
 * page.
 */
package dream.villa.cartoon.camera.MitUtils.AdsGridServiceUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import dream.villa.cartoon.camera.MitUtils.MoreAppsLauncher;
import dream.villa.cartoon.camera.R;

import java.util.ArrayList;

/**
 * A dialog with the loaded ad list in a grid; a tap reports the click and opens the app's store
 * page.
 */
public class AdsGridDialog {
    protected final Activity activity;

    public AdsGridDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        build().show();
    }

    protected AlertDialog.Builder build() {
        // Before any list has loaded, or after a failed load, an empty list gives an empty grid
        // instead of a null adapter. The listener reads the same list object the adapter shows, so
        // a position maps to the right ad.
        final ArrayList<AdItem> items = GridAdsManager.loadedAds != null ? GridAdsManager.loadedAds : new ArrayList<AdItem>();
        GridView grid = new GridView(activity);
        grid.setNumColumns(3);
        grid.setAdapter(new AdGridAdapter(activity, R.layout.ads_griditem, items));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String packageName = items.get(position).getPackageName();
                GridAdsManager.reportClick(packageName);
                MoreAppsLauncher.openAppInStore(activity, packageName);
            }
        });
        return new AlertDialog.Builder(activity).setTitle(R.string.ads_title).setView(grid);
    }
}
