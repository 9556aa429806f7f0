/*
 * Home screen shown before the camera. It asks for camera and storage permissions on creation,
 * wires six image buttons, and fills a grid of promoted apps once GridAdsManager reports them
 * through onAdsLoaded. The camera button starts Main, while exit and back show an ads dialog
 * instead of closing. Both permission callbacks are empty, so the buttons behave the same whatever
 * the user answers.
 */
package dream.villa.cartoon.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import dream.villa.cartoon.camera.MitUtils.AdsConfig;
import dream.villa.cartoon.camera.MitUtils.MoreAppsLauncher;
import dream.villa.cartoon.camera.MitUtils.AdsGridServiceUtils.AdGridAdapter;
import dream.villa.cartoon.camera.MitUtils.AdsGridServiceUtils.AdItem;
import dream.villa.cartoon.camera.MitUtils.AdsGridServiceUtils.AdsGridDialog;
import dream.villa.cartoon.camera.MitUtils.AdsGridServiceUtils.BackAdsDialog;
import dream.villa.cartoon.camera.MitUtils.AdsGridServiceUtils.GridAdsManager;
import dream.villa.cartoon.camera.R;

import java.util.ArrayList;

public class StartActivity extends PermissionActivity implements View.OnClickListener, GridAdsManager.OnAdsLoadedListener {
    ImageView cameraButton;
    ImageView moreAppButton;
    ImageView privacyButton;
    ImageView shareButton;
    ImageView tradeButton;
    ImageView exitButton;
    GridView adsGridView;
    GridAdsManager adsGridLoader;
    BackAdsDialog backPressAds;
    AdsGridDialog tradingAds;
    /**
     * Set to this activity in onCreate before any view or ads helper is made, and passed to the
     * helpers, the grid adapter and the launchers.
     */
    Activity activity;

    private void initViews() {
        // The permission request comes before the view lookups; with every permission held, the
        // empty onPermissionsGranted runs at once.
        requestCameraPermissions();
        cameraButton = findViewById(R.id.img_camera);
        moreAppButton = findViewById(R.id.img_moreapp);
        privacyButton = findViewById(R.id.img_privacy_policy);
        shareButton = findViewById(R.id.img_share);
        tradeButton = findViewById(R.id.img_trading);
        exitButton = findViewById(R.id.img_exit);
        adsGridView = findViewById(R.id.ads_gridview);
        cameraButton.setOnClickListener(this);
        moreAppButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        tradeButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    @Override
    public void onAdsLoaded(final ArrayList<AdItem> items) {
        // A null list leaves the grid untouched; otherwise the grid becomes visible with one cell
        // per item.
        if (items != null) {
            adsGridView.setVisibility(View.VISIBLE);
            AdGridAdapter adapter = new AdGridAdapter(activity, R.layout.ads_griditem, items);
            adsGridView.setAdapter(adapter);
            adsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the same list given to the adapter, so the tapped
                    // cell's package is first reported as a click and then opened in the store.
                    String packageName = items.get(position).getPackageName();
                    adsGridLoader.reportClick(packageName);
                    MoreAppsLauncher.openAppInStore(activity, packageName);
                }
            });
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    @Override
    public void onPermissionsDenied(int requestCode) {

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back does not finish this activity here; the
        // back-press ads dialog, when it exists, is shown instead.
        if (backPressAds!=null){
            backPressAds.show();
        }

    }

    @Override
    public void onClick(View v) {
        String appPackageName = activity.getPackageName();
        switch (v.getId()) {
            case R.id.img_camera:
                Intent intent = new Intent(StartActivity.this, Main.class);
                startActivity(intent);
                break;

            case R.id.img_trading:
                //SHOW ADS LIST
                if (tradingAds!=null)
                    tradingAds.show();
                break;

            case R.id.img_moreapp:
                MoreAppsLauncher.openMoreApps(activity);
                break;

            case R.id.img_privacy_policy:
                // With a network the privacy URL opens through an ACTION_VIEW intent and the case
                // ends at the inner break; without one a short toast is shown.
                if (AdsConfig.isNetworkAvailable()) {
                    String url = getString(R.string.privacy_url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    break;
                }
                Toast.makeText(activity, "No Internet Connection", Toast.LENGTH_SHORT).show();
                break;

            case R.id.img_share:
                //Launch share intent
                String shareMessage = "Check out \"" + getResources().getString(R.string.app_name) + "\" - " + StoreLinks.storeAppUrl + appPackageName;
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                share.setType("text/plain");
                startActivity(share);
                break;

            case R.id.img_exit:
                if (backPressAds!=null){
                    backPressAds.show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_start);
        activity = this;

        initViews();
        // The ads helpers are built after initViews, so the grid view that onAdsLoaded fills has
        // already been found.
        adsGridLoader = new GridAdsManager(activity);
        backPressAds = new BackAdsDialog(activity);
        tradingAds = new AdsGridDialog(activity);
    }
}
