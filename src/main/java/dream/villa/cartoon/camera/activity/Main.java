/*
 * Camera screen that shows a live filtered preview, switches cameras, toggles the torch and saves
 * filtered photos. CameraSession owns the open Camera: onResume opens it, onPause releases it, and
 * it is handed to ImageRenderer together with the preview angle from CameraCompat. A capture goes
 * from the save button through takePicture, a temporary JPEG file, ImageProcessor.ProcessTask and
 * renderer.saveImage. Only the final save callback deletes that file, restarts the preview and
 * enables the button again, and the disabled button keeps a second capture from starting
 * meanwhile.
 */
package dream.villa.cartoon.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dream.villa.cartoon.camera.R;
import dream.villa.cartoon.camera.filters.CartoonFilter;
import dream.villa.cartoon.camera.filters.EmbossFilter;
import dream.villa.cartoon.camera.filters.GrayscaleFilter;
import dream.villa.cartoon.camera.filters.InvertFilter;
import dream.villa.cartoon.camera.filters.MonochromeFilter;
import dream.villa.cartoon.camera.filters.SepiaFilter;
import dream.villa.cartoon.camera.filters.SketchFilter;
import dream.villa.cartoon.camera.library.ImageProcessor;
import dream.villa.cartoon.camera.library.ImageRenderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Main extends Activity implements View.OnClickListener {

    /**
     * Created once in onCreate; its camera field is the single handle shared by the capture, flash
     * and release code, and it is null while no camera is open.
     */
    protected CameraSession session;
    protected ImageRenderer renderer;
    protected CameraCompat cameraCompat;

    protected ImageButton rotateButton;
    protected ImageButton galleryButton;
    protected ImageButton flashButton;
    protected ImageButton filterButton;
    protected ImageButton saveButton;
    protected TextView filterLabel;

    /**
     * Holds the torch state as last requested. turnFlashOn sets it whenever a camera is open, even
     * if torch mode is not supported.
     */
    protected boolean flashOn;
    protected boolean busy = false;
    /**
     * Index of the filter that nextFilter applies next, from 0 to 6; after onCreate it is 1, with
     * the cartoon filter showing.
     */
    protected int filterIndex = 0;

    protected String className = Main.class.getSimpleName();
    protected String logTag = "cartooncamera";
    AdRequest adRequest;
    private InterstitialAd interstitialAd;
    /** Choose the size whose aspect ratio is closest to the screen's */
    private Camera.Size chooseClosestSize(List<Camera.Size> sizes) {
        // Compares the camera's width over height with the display's height over width, because
        // camera sizes are landscape and the screen is locked to portrait; e.g. a 1080x1920
        // display and a 1920x1080 size both give about 1.78. An empty list returns null.
        Camera.Size closestSize = null;
        Point displaySize = getDisplaySize();
        float displayRatio = (float) displaySize.y / displaySize.x;
        // Despite its name, this holds the ratio of the best size so far, and that size's gap to
        // the display is recomputed on each pass. Starting at Float.MAX_VALUE makes the first size
        // win outright, so closestSize is set before any tie is tested.
        float closestRatioDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float ratio = (float) size.width / size.height;
            float ratioDiff = Math.abs(ratio - displayRatio);
            float closestDiff = Math.abs(closestRatioDiff - displayRatio);
            // On an equal gap, the size whose height is nearer the display width wins; e.g. with a
            // 1080-wide display, 1920x1080 beats 1280x720, since 0 is less than 360.
            if (ratioDiff < closestDiff ||
                    ( ratioDiff == closestDiff &&
                            Math.abs(displaySize.x - size.height) < Math.abs(displaySize.x - closestSize.height) )) {
                closestSize = size;
                closestRatioDiff = ratio;
            }
        }
        return closestSize;
    }

    /**
     * The picture size follows the same closest-ratio rule as the preview. The JPEG callback runs
     * after capture, when the camera has stopped its preview, so every path out of it restarts the
     * preview.
     */
    private void takePhoto(final boolean imageFilter) {
        Camera.Parameters params = session.camera.getParameters();
        Camera.Size size = chooseClosestSize(params.getSupportedPictureSizes());

        params.setPictureSize(size.width, size.height);
        // Tells the driver to mark the JPEG as turned by the camera's mounting angle, which holds
        // the photo upright in the portrait lock for a back camera and a front one alike.
        CameraCompat.CameraOrientation cameraInfo = new CameraCompat.CameraOrientation();
        cameraCompat.readCameraInfo(session.cameraIndex, cameraInfo);
        params.setRotation(cameraInfo.orientation);
        session.camera.setParameters(params);

        // Re-reads the parameters only to log the supported picture sizes; this has no effect on
        // the capture.
        List<Camera.Size> supportedSizes = session.camera.getParameters().getSupportedPictureSizes();
        for (Camera.Size supportedSize : supportedSizes) {
            Log.i(logTag, "Supported: " + supportedSize.width + "x" + supportedSize.height);
        }

        // Only the third callback, which receives the JPEG data, is given; the shutter and raw
        // callbacks are null.
        session.camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, final Camera camera) {
                final File file = createMediaFile(MEDIA_TYPE_IMAGE);

                if (file == null) {
                    Log.d(logTag, "Error creating media file, check storage permissions");
                    camera.startPreview();
                    saveButton.setEnabled(true);
                } else {
                    boolean written = false;
                    try {
                        FileOutputStream stream = new FileOutputStream(file);
                        try {
                            stream.write(data);
                        } finally {
                            stream.close();
                        }
                        written = true;
                    } catch (FileNotFoundException e) {
                        Log.d(logTag, "File not found: " + e.getMessage());
                    } catch (IOException e) {
                        Log.d(logTag, "Error accessing file: " + e.getMessage());
                    }
                    // A failed write saves nothing: the partial file goes and the camera is ready
                    // again.
                    if (!written) {
                        file.delete();
                        camera.startPreview();
                        saveButton.setEnabled(true);
                        return;
                    }

                    final GLSurfaceView glView = findViewById(R.id.glsurfaceView);
                    // Continuous rendering is paused while the photo is processed and saved, and
                    // onSaved turns it back on.
                    glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    // The task gets the chosen picture width and height and is run with the
                    // temporary file's path; onProcessed then receives the filtered bitmap.
                    ImageProcessor.ProcessTask processTask = new ImageProcessor.ProcessTask(size.width, size.height, new ImageProcessor.ProcessCallback() {
                        @Override
                        public void onProcessed(String path, final Bitmap bmp) {
                            // The bitmap is saved into the "Cartoon Camera" album under a name
                            // built from the current time in milliseconds.
                            renderer.saveImage(bmp, "Cartoon Camera", System.currentTimeMillis() + ".jpg", new ImageRenderer.SaveCallback() {
                                @Override
                                public void onSaved(Uri uri) {
                                    // The temporary JPEG is removed only once the filtered copy
                                    // has been saved.
                                    file.delete();
                                    // A pause in the meantime released this camera, and resume
                                    // started the preview of the one that replaced it.
                                    if (camera == session.camera)
                                        camera.startPreview();
                                    glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                                    saveButton.setEnabled(true);
                                }
                            });
                        }
                    });
                    processTask.execute(file.getAbsolutePath());
                }
            }
        });
    }

    private static final int MEDIA_TYPE_IMAGE = 1;


    /** Create a File for saving an image */
    private static File createMediaFile(int type) {
        File mediaFile = null;
        // Files go in a "Cartoon Camera" folder at the root of external storage, which is created
        // on first use.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Cartoon Camera");

        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
            // Names follow IMG_yyyyMMdd_HHmmss.jpg, so the time is kept only to the second.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            if (type == MEDIA_TYPE_IMAGE){
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
            }
        }

        // Null when the folder cannot be created or the type is not MEDIA_TYPE_IMAGE. The caller
        // then logs, saves nothing and restarts the preview.
        return mediaFile;
    }

    /**
     * Runs only when the isAdVisible resource is true; any exception while building or loading the
     * interstitial is printed and swallowed.
     */
    private void initAds() {
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.INTERSTIAL_ID));
                // Loading uses the AdRequest that onCreate builds just before calling this method,
                // so adRequest must be set first.
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private int lastCameraId = -1;

    /**
     * The icon follows the flag's old value, even when no camera is open or the flash mode cannot
     * change.
     */
    private void toggleFlash() {
        if (flashOn) {
            turnFlashOff();
            flashButton.setImageResource(R.drawable.ic_light_off);
        } else {
            turnFlashOn();
            flashButton.setImageResource(R.drawable.ic_light_on);
        }
    }

    private void turnFlashOn() {
        if (session != null && session.camera != null) {
            flashOn = true;
            Camera.Parameters p = session.camera.getParameters();

            if (p != null) {
                List<String> supportedModes = p.getSupportedFlashModes();
                if (supportedModes != null) {
                    String flashMode = p.getFlashMode();
                    // The parameters are written only when torch mode is supported and not already
                    // active.
                    if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                        if (supportedModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            session.camera.setParameters(p);
                        }
                    }
                }
            }
        }
    }

    private void turnFlashOff() {
        // Acts only if the torch was requested. The flag is cleared before the camera checks, so
        // it drops even with no camera open.
        if (flashOn) {
            flashOn = false;
            if (session != null && session.camera != null) {
                Camera.Parameters p = session.camera.getParameters();
                if (p != null) {
                    List<String> supportedModes = p.getSupportedFlashModes();
                    String flashMode = p.getFlashMode();
                    if (supportedModes != null) {
                        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                            if (supportedModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                session.camera.setParameters(p);
                            }
                        }
                    }
                }
            }
        }
    }

    private Point getDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Before API 13, Display has no getSize, so width and height are read one at a time
        // through readDisplaySize.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
            size = readDisplaySize(display, size);
        } else {
            display.getSize(size);
        }
        return size;
    }

    private Point readDisplaySize(Display display, Point size) {
        size.x = display.getWidth();
        size.y = display.getHeight();
        return size;
    }

    private void nextFilter() {
        // Wraps after the seventh filter: the call after monochrome resets the index to 0 and
        // shows cartoon again.
        if (filterIndex == 7) {
            filterIndex = 0;
        }

        // Each case installs a new filter instance on the renderer and puts its name in the label.
        switch (filterIndex) {
            case 0:
                renderer.setFilter(new CartoonFilter());
                filterLabel.setText(getResources().getText(R.string.cartoon));
                break;
            case 1:
                renderer.setFilter(new SepiaFilter());
                filterLabel.setText(getResources().getText(R.string.sepia));
                break;
            case 2:
                renderer.setFilter(new SketchFilter());
                filterLabel.setText(getResources().getText(R.string.sketch));
                break;
            case 3:
                renderer.setFilter(new EmbossFilter());
                filterLabel.setText(getResources().getText(R.string.emboss));
                break;
            case 4:
                renderer.setFilter(new InvertFilter());
                filterLabel.setText(getResources().getText(R.string.invert));
                break;
            case 5:
                renderer.setFilter(new GrayscaleFilter());
                filterLabel.setText(getResources().getText(R.string.grayscale));
                break;
            case 6:
                renderer.setFilter(new MonochromeFilter());
                filterLabel.setText(getResources().getText(R.string.monochrome));
                break;
        }
        // Both fades last 500 ms and keep their end state; the fade-out is set to wait 1000 ms.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f);
        filterLabel.startAnimation(fadeIn);
        filterLabel.startAnimation(fadeOut);
        fadeIn.setDuration(500);
        fadeIn.setFillAfter(true);
        fadeOut.setDuration(500);
        fadeOut.setFillAfter(true);
        fadeOut.setStartOffset(1000 + fadeIn.getStartOffset());
        // Incremented last, so the index points at the filter for the next press.
        filterIndex ++;
    }

    public void showInterstitial() {
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            // Shows the ad only if it has finished loading; nothing waits for an ad that is still
            // loading.
            if (interstitialAd.isLoaded())
                interstitialAd.show();
        }
    }

    @Override
    public void onBackPressed() {
        // The activity finishes right after the ad, if any, is shown.
        showInterstitial();
        finish();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.imagebutton_flash:
                toggleFlash();
                break;
            case R.id.imagebutton_filter:
                nextFilter();
                break;
            case R.id.imagebutton_rotate:
                // Releases the current camera and opens the next index; the rotate button is
                // visible only when a front and a back camera both exist.
                session.switchCamera();
                break;
            case R.id.imagebutton_save:
                // Nothing is taken while no camera is open. The button is disabled until onSaved,
                // after the photo has been processed.
                if (session.camera == null)
                    break;
                saveButton.setEnabled(false);
                takePhoto(true);
                break;
            case R.id.imagebutton_gallery:
                // Gallery replaces this screen; finishing the activity runs onPause, which
                // releases the camera.
                startActivity(new Intent(Main.this,Gallery.class));
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Portrait lock, which the width-height swap in chooseClosestSize and the capture rotation
        // rely on.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main);
        filterLabel = findViewById(R.id.textview_filter);
        filterLabel.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/BebasNeue.otf"), Typeface.NORMAL);
        rotateButton = findViewById(R.id.imagebutton_rotate);
        rotateButton.setOnClickListener(this);

        galleryButton = findViewById(R.id.imagebutton_gallery);
        galleryButton.setOnClickListener(this);

        flashButton = findViewById(R.id.imagebutton_flash);
        flashButton.setOnClickListener(this);

        filterButton = findViewById(R.id.imagebutton_filter);
        filterButton.setOnClickListener(this);

        saveButton = findViewById(R.id.imagebutton_save);
        saveButton.setOnClickListener(this);

        // The renderer draws into the GLSurfaceView that takePhoto later switches between render
        // modes.
        renderer = new ImageRenderer(this);
        renderer.setGLSurfaceView(findViewById(R.id.glsurfaceView));

        // The camera itself is not opened here; onResume opens it.
        cameraCompat = new CameraCompat(this);
        session = new CameraSession();

        // Switching needs both a front and a back camera; otherwise the rotate button is removed
        // from the layout.
        if (!cameraCompat.hasFrontCamera() || !cameraCompat.hasBackCamera()) {
            rotateButton.setVisibility(View.GONE);
        }

        // Installs the first filter, cartoon, so the preview is filtered from the start.
        nextFilter();
        adRequest = new AdRequest.Builder()
                .build();
        initAds();
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause, so it is free while this screen is in the
        // background.
        session.pauseCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        busy = false;
        // Enabled again in case a pause interrupted a capture before onSaved ran.
        saveButton.setEnabled(true);
        session.resumeCamera();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Holds the Camera and the index of the one in use. The activity reaches it only through
     * resumeCamera, pauseCamera and switchCamera, and camera stays null between a release and the
     * next successful open.
     */
    private class CameraSession {
        private Camera camera;
        private int cameraIndex = 0;

        private void startPreview(int cameraIndex) {
            // openCamera returns null when opening throws, for example while another app holds the
            // camera; the screen then stays without a preview until the next resume.
            camera = openCamera(cameraIndex);
            if (camera == null)
                return;
            Camera.Parameters parameters = camera.getParameters();
            // The preview size is picked with the same closest-ratio rule used for the picture
            // size.
            Camera.Size size = chooseClosestSize(parameters.getSupportedPreviewSizes());

            parameters.setPreviewSize(size.width, size.height);

            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is set only when the camera lists it; otherwise the camera
            // keeps its default mode.
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            camera.setParameters(parameters);

            // Orientation and facing are read for this.cameraIndex, the same value that every
            // caller passes as the argument.
            int orientation = cameraCompat.getDisplayOrientation(Main.this, this.cameraIndex);
            CameraCompat.CameraOrientation cameraInfo = new CameraCompat.CameraOrientation();
            cameraCompat.readCameraInfo(this.cameraIndex, cameraInfo);
            boolean isFront = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The renderer receives the opened camera, the angle from getDisplayOrientation, and
            // whether the camera faces front.
            renderer.setUpCamera(camera, orientation, isFront, false);
        }

        private Camera openCamera(int index) {
            Camera result = null;

            try {
                // Errors while opening, such as a camera held elsewhere, are printed and turned
                // into a null result.
                result = cameraCompat.openCamera(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        private void releaseCamera() {
            // The preview callback is cleared before release so no frame callback arrives for a
            // released camera. There is nothing to release when opening failed.
            if (camera == null)
                return;
            camera.setPreviewCallback(null);
            camera.release();
            // Cleared so the null checks in onClick and in the flash code see that no camera is
            // open.
            camera = null;
        }

        public void resumeCamera() {
            startPreview(cameraIndex);
        }

        public void pauseCamera() {
            releaseCamera();
        }

        public void switchCamera() {
            releaseCamera();
            // Cycles through the ids; e.g. with two cameras 0 becomes 1 and 1 becomes 0. With the
            // legacy provider the count is 1, so the index stays 0.
            cameraIndex = (cameraIndex+1) % cameraCompat.getCameraCount();
            startPreview(cameraIndex);
        }
    }
}
