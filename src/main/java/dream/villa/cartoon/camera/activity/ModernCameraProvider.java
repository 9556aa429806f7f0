/*
 * Answers camera queries from the multi-camera Camera API, which this class is annotated to need
 * from Gingerbread on. Indexes here are platform camera ids, from 0 to getNumberOfCameras() minus
 * 1.
 */
package dream.villa.cartoon.camera.activity;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ModernCameraProvider implements CameraCompat.CameraProvider {
    /**
     * Scans the ids in order and returns the first whose facing matches, or -1 when none does, so
     * hasCamera is true whenever at least one camera faces that way.
     */
    private int findCameraId(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return -1;
    }

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public void readCameraInfo(int cameraIndex, CameraCompat.CameraOrientation orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        orientation.facing = info.facing;
        orientation.orientation = info.orientation;
    }

    @Override
    public boolean hasCamera(int index) {
        return findCameraId(index) != -1;
    }

    @Override
    public Camera openCamera(int index) {
        return Camera.open(index);
    }
}
