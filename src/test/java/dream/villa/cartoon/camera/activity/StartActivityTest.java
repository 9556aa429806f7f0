/*
 * Tests the start menu under Robolectric against a local HTTP ad service: the permission request
 * and the snackbar shown on denial, the menu font, the intent each button starts, the ad grid and
 * ad dialog fed by the service, and the exit dialog. Before each test a new AdService opens on a
 * free loopback port and AdsConfig.adServiceUrl is pointed at it; after the test it is stopped.
 * The app's ad list requests and click reports therefore reach that service. Ad results arrive
 * asynchronously, so tests wait with idleUntil, which MainTest also uses while a save runs.
 */
package dream.villa.cartoon.camera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import adservice.AdService;
import dream.villa.cartoon.camera.MitUtils.AdsConfig;
import dream.villa.cartoon.camera.R;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * launch grants all three, so no permission request is made there.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private AdService adService;

    @Before
    public void startAdService() throws Exception {
        // Port 0 lets the system pick a free port, so tests cannot clash with a service already
        // running on the default one; the folder supplies ads.json and the icons.
        adService = new AdService(new File("stubs/ad-service"), 0);
        AdsConfig.adServiceUrl = adService.url();
    }

    @After
    public void stopAdService() {
        adService.stop();
    }

    /** Opens the start menu with every permission granted. */
    private StartActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for timeoutMillis at most. */
    static boolean idleUntil(long timeoutMillis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and checks the condition after each idle, so results that other
        // threads posted to the main looper are handled before the check; returns false on
        // timeout, which callers assert against.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    private static Intent nextStarted(StartActivity activity) {
        // Robolectric takes the intent off the queue, so a second call returns the next intent or
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openingAsksOnlyForPermissionsNotYetGranted() {
        // Only CAMERA is granted beforehand, so the request must list just the storage write and
        // read permissions, in that order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Every menu item is shown while the request is pending.
        for (int id : new int[]{R.id.img_camera, R.id.img_moreapp, R.id.img_privacy_policy, R.id.img_share, R.id.img_trading, R.id.img_exit})
            assertTrue(activity.findViewById(id).isShown());

        // A fresh launch with all three granted makes no request.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void aDeniedPermissionShowsTheSnackbarWhoseSettingOpensTheAppSettings() {
        StartActivity activity = launch();
        // Request code 100 with results 0, -1, 0 denies only the middle permission; 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, -1, 0});
        // Idles so that the snackbar posted to the looper is in the view tree before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.runtime_permission_msg), message.getText().toString());

        activity.findViewById(R.id.snackbar_action).performClick();
        Intent settings = nextStarted(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens for the app's own package.
        assertEquals("package:dream.villa.cartoon.camera", settings.getDataString());
    }

    @Test
    public void theMenuTextUsesTheBundledFont() {
        ViewGroup cell = (ViewGroup) launch().findViewById(R.id.img_camera).getParent();
        // The label is the second child of the cell that holds the camera icon, and its typeface
        // must come from the bundled Nunito Bold asset.
        TextFont label = (TextFont) cell.getChildAt(1);
        assertEquals("fonts/Nunito-Bold.ttf", shadowOf(label.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void theCameraButtonOpensTheCameraScreen() {
        StartActivity activity = launch();
        activity.findViewById(R.id.img_camera).performClick();
        assertEquals(Main.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void moreAppsOpensTheDeveloperPage() {
        StartActivity activity = launch();
        activity.findViewById(R.id.img_moreapp).performClick();
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(StoreLinks.storeDeveloperUrl, intent.getDataString());
    }

    @Test
    public void privacyOpensThePageOnlineAndToastsOffline() {
        StartActivity activity = launch();
        activity.findViewById(R.id.img_privacy_policy).performClick();
        assertEquals(activity.getString(R.string.privacy_url), nextStarted(activity).getDataString());
        // With a network, the privacy link opens the privacy URL and no toast is shown.
        assertNull(ShadowToast.getLatestToast());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, so no activity may start and a toast must explain
        // why.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.findViewById(R.id.img_privacy_policy).performClick();
        assertNull(nextStarted(activity));
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheStoreLinkAsText() {
        StartActivity activity = launch();
        activity.findViewById(R.id.img_share).performClick();
        Intent share = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text must end with the store link for this app's package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(StoreLinks.storeAppUrl + "dream.villa.cartoon.camera"));
    }

    /** Taps the first ad of the grid and checks that its store page opens and the click is reported. */
    private void tapFirstAd(StartActivity activity, GridView grid) throws Exception {
        // Builds the first cell without a recycled view; the first entry of the served list is
        // Sunny Weather.
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("Sunny Weather", ((TextView) item.findViewById(R.id.ad_name)).getText().toString());
        // The tap opens that ad's store page at once, but the click report reaches the service
        // asynchronously, so the check on its record is polled.
        grid.performItemClick(item, 0, 0);
        assertEquals(StoreLinks.storeAppUrl + "com.example.sunny.weather", nextStarted(activity).getDataString());
        assertTrue(idleUntil(5000, () -> adService.clicks.contains("com.example.sunny.weather")));
    }

    @Test
    public void theAdGridShowsTheServiceListAndReportsATap() throws Exception {
        StartActivity activity = launch();
        final GridView grid = activity.findViewById(R.id.ads_gridview);
        // The grid stays hidden until the list arrives, so becoming visible marks the end of the
        // load.
        assertTrue(idleUntil(5000, () -> grid.getVisibility() == View.VISIBLE));
        // The served list holds three ads, and the first cell's icon has been loaded.
        assertEquals(3, grid.getAdapter().getCount());
        assertNotNull(((android.widget.ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.ad_icon)).getDrawable());
        tapFirstAd(activity, grid);
    }

    @Test
    public void theAdGridStaysHiddenWithTheServiceDown() throws Exception {
        // Stopped before launch so the ad request fails; the sleep gives it time to fail before
        // idling, and the grid must remain GONE.
        adService.stop();
        StartActivity activity = launch();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.ads_gridview).getVisibility());
    }

    @Test
    public void tradingShowsTheAdsInADialog() throws Exception {
        final StartActivity activity = launch();
        // Waits for the grid to appear, which means the list has loaded, before opening the
        // dialog.
        assertTrue(idleUntil(5000, () -> activity.findViewById(R.id.ads_gridview).getVisibility() == View.VISIBLE));
        activity.findViewById(R.id.img_trading).performClick();
        // The dialog's view is a grid of the same three ads, and a tap in it must act like a tap
        // in the menu's grid.
        GridView grid = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(3, grid.getAdapter().getCount());
        tapFirstAd(activity, grid);
    }

    @Test
    public void exitAndBackShowTheExitDialogWhoseExitClosesTheApp() {
        StartActivity activity = launch();
        activity.findViewById(R.id.img_exit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button only closes the dialog, so the activity keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // Back opens the same exit dialog, and its positive button finishes the activity.
        activity.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
