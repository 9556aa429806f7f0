/*
 * Immutable holder of one promoted app: the package name used for the store link and the click
 * report, a display name, and an icon that is null when its bytes could not be decoded.
 */
package dream.villa.cartoon.camera.MitUtils.AdsGridServiceUtils;

import android.graphics.Bitmap;

/**
 * One app of the ad service's cross-promotion list.
 */
public class AdItem {
    private final String packageName;
    private final String name;
    private final Bitmap icon;

    public AdItem(String packageName, String name, Bitmap icon) {
        this.packageName = packageName;
        this.name = name;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
