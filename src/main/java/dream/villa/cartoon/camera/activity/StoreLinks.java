/*
 * Play Store address prefixes; appending a package name to storeAppUrl gives that app's page.
 */
package dream.villa.cartoon.camera.activity;

public class StoreLinks {
    public static String storeAppUrl = "https://play.google.com/store/apps/details?id=";
    public static String storeDeveloperUrl = "https://play.google.com/store/apps/developer?id=Sample+Studio";

}
