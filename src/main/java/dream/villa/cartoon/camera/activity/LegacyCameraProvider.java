/*
 * Serves a device API that has a single camera. It reports one back-facing camera mounted at 90
 * degrees when the system lists the camera feature, and no camera otherwise, and it ignores every
 * index it is given.
 */
package dream.villa.cartoon.camera.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class LegacyCameraProvider implements CameraCompat.CameraProvider {
    private final Context context;

    public LegacyCameraProvider(Context context) {
        this.context = context;
    }

    private boolean hasCameraFeature() {
        PackageManager pm = this.context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public int getCameraCount() {
        return hasCameraFeature() ? 1 : 0;
    }

    @Override
    public void readCameraInfo(int index, CameraCompat.CameraOrientation orientation) {
        orientation.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        orientation.orientation = 90;
    }

    @Override
    public boolean hasCamera(int index) {
        // Only the back-facing constant can match, so asking for a front camera always gives
        // false.
        return index == Camera.CameraInfo.CAMERA_FACING_BACK ? hasCameraFeature() : false;
    }

    @Override
    public Camera openCamera(int index) {
        return Camera.open();
    }
}
