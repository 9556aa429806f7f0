/*
 * Hides whether the platform's camera API supports several cameras. The constructor picks a
 * provider once by platform level, and every query or open is forwarded to it.
 * getDisplayOrientation combines the screen rotation with the camera's mounting angle and facing,
 * read through the same provider, into the angle used for the preview.
 */
package dream.villa.cartoon.camera.activity;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

public class CameraCompat {
    /**
     * hasCamera takes a facing constant, as hasFrontCamera and hasBackCamera pass it, not a camera
     * index.
     */
    public interface CameraProvider {
        public int getCameraCount();
        public void readCameraInfo(int index, CameraOrientation orientation);
        public boolean hasCamera(int index);
        public Camera openCamera(int index);
    }

    /**
     * Filled in place by readCameraInfo: orientation is the mounting angle in degrees, and facing
     * is a Camera.CameraInfo facing constant.
     */
    public static class CameraOrientation {
        public int orientation;
        public int facing;
    }

    private final CameraProvider provider;

    public CameraCompat(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            provider = new ModernCameraProvider();
        else
            provider = new LegacyCameraProvider(context);
    }

    public int getCameraCount() {
        return provider.getCameraCount();
    }

    public int getDisplayOrientation(Activity activity, int cameraIndex) {
        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        CameraOrientation cameraInfo = new CameraOrientation();
        readCameraInfo(cameraIndex, cameraInfo);

        int result;
        // The front camera adds the screen angle, e.g. 270 with the screen at 90 gives
        // (270+90)%360 = 0. The back camera subtracts it, and the +360 keeps the result from going
        // negative because Java's % keeps the sign of the dividend, e.g. 0 with the screen at 270
        // gives 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        return result;
    }

    public Camera openCamera(int index) {
        return provider.openCamera(index);
    }

    public void readCameraInfo(int index, CameraOrientation info) {
        provider.readCameraInfo(index, info);
    }

    public boolean hasFrontCamera() {
        return provider.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return provider.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }
}
