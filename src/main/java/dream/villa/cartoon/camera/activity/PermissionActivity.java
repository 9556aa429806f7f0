/*
 * Base activity for runtime permission requests. A subclass calls requestCameraPermissions or
 * requestPermissionsIfNeeded and hears back through onPermissionsGranted or onPermissionsDenied
 * with the same request code. Permissions already held are filtered out first, so the system
 * dialog covers only the rest, and its answer arrives in onRequestPermissionsResult.
 */
package dream.villa.cartoon.camera.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import dream.villa.cartoon.camera.R;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionActivity extends AppCompatActivity {

    public abstract void onPermissionsGranted(int requestCode);
    public abstract void onPermissionsDenied(int requestCode);

    /**
     * Keeps the input order; an empty input or a fully granted set gives an empty array.
     */
    public String[] filterUngranted(String[] permissions) {
        List<String> ungrantedPermissions = new ArrayList<>();
        for(int i = 0; i< permissions.length; i++){
            int res = ContextCompat.checkSelfPermission(getApplicationContext(), permissions[i]);
            if (res != PackageManager.PERMISSION_GRANTED) {
                ungrantedPermissions.add(permissions[i]);
            }
        }
        return ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);
    }

    public void requestCameraPermissions() {
        // Asks for the camera plus external storage read and write, all under request code 100.
        requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},100);
    }

    public void requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        String[] ungrantedPermissions = filterUngranted(permissions);
        // With nothing left to ask, the granted callback runs at once and no dialog appears.
        if (ungrantedPermissions.length == 0) {
            //Already Granted
            onPermissionsGranted(requestCode);
            return;
        }
        boolean isPermissionForcefullyDenied = false;
        int mAskCount = 0;
        for (String permission : ungrantedPermissions) {
            // checkSelfPermission returns PERMISSION_DENIED, which is -1, for each ungranted
            // entry, so the sum is negative while the filtered list still holds one. The else
            // branch runs only if every check now reports granted, which is 0.
            mAskCount = mAskCount + ContextCompat.checkSelfPermission(this, permission);
            isPermissionForcefullyDenied = isPermissionForcefullyDenied || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }
        if (mAskCount != 0) {
            ActivityCompat.requestPermissions(this, ungrantedPermissions, requestCode);
        } else {
            onPermissionsGranted(requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only if every
        // answer is granted; e.g. granted, granted, denied sums to -1 and takes the denial path.
        // An empty result array also counts as denied.
        int result = 0;
        for (int res : grantResults)
            result += res;
        if (grantResults.length > 0 && result == PackageManager.PERMISSION_GRANTED) {
            onPermissionsGranted(requestCode);

        } else {
            try {
                Snackbar snackbar = Snackbar
                        .make(findViewById(android.R.id.content), getString(R.string.runtime_permission_msg), Snackbar.LENGTH_LONG)
                        .setAction("SETTING", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens this app's details screen in system settings so the user
                                // can grant the permissions by hand.
                                Intent settingPermission = new Intent();
                                settingPermission.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                settingPermission.addCategory(Intent.CATEGORY_DEFAULT);
                                settingPermission.setData(Uri.parse("package:" + getPackageName()));
                                settingPermission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                settingPermission.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                settingPermission.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(settingPermission);


                            }
                        }).setActionTextColor(Color.RED);

                // Changing message text color
                View sbView = snackbar.getView();
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.CYAN);
                snackbar.show();
                // Runs only after the snackbar is shown; an exception while building it is printed
                // and this callback is skipped.
                onPermissionsDenied(requestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
