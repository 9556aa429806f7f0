/*
 * Drives the camera screen under Robolectric with a shadow camera whose pictures are one-colour
 * JPEGs, and checks the filtered preview, the filter, flash, rotate, save, gallery and back
 * actions, and how the camera is reopened across pause and resume. Each test builds a fresh Main
 * after the @Before step has registered a back camera at index 0 and a front one at index 1.
 * Helpers use reflection to read Main's session camera and its renderer's frame bitmap and matrix.
 * The camera object changes on rotate and resume, so tests fetch it again through camera(main)
 * after each such step instead of keeping the old one.
 */
package dream.villa.cartoon.camera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Surface;
import android.view.View;
import android.widget.GridView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import dream.villa.cartoon.camera.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.JpegCamera.class)
public class MainTest {
    /**
     * A camera whose takePicture stops the preview and hands the JPEG callback a real photo, all of
     * one colour, and which cannot be opened while another app holds it.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Color.rgb(200, 100, 50) is 0xFFC86432, the same ORANGE the filter tests use, and the
         * save test checks the cartoon result of it.
         */
        static final int PHOTO_COLOR = Color.rgb(200, 100, 50);
        static boolean heldElsewhere;
        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            // While heldElsewhere is set, every open fails with a RuntimeException, so a test can
            // check that Main stays usable with no camera.
            if (heldElsewhere)
                throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Stops the preview first, so the save test can only see previewing afterwards if Main
            // restarts it.
            camera.stopPreview();
            // The photo takes whatever picture size is set in the camera's parameters at capture
            // time.
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap photo = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            photo.eraseColor(PHOTO_COLOR);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 100 keeps the JPEG near PHOTO_COLOR; the save test still allows 8 per
            // channel for the round trips.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Calls back at once with no shutter or raw callback, so Main's JPEG handler runs
            // inside takePicture.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Before
    public void addCameras() {
        // Both the held flag and the shadow's camera list are static and would leak between tests
        // without this reset.
        JpegCamera.heldElsewhere = false;
        ShadowCamera.clearCameraInfo();
        // The orientation, rotate and save tests rely on these angles: 90 for the back camera and
        // 270 for the front.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static Camera camera(Main main) {
        // Follows Main's private session field to its camera field, so it returns whichever camera
        // the session holds at the moment of the call.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(main, "session"), "camera");
    }

    /** Sends a frame, black on the left half and white on the right, and returns what is to be drawn. */
    private static int[] previewFrame(Main main) {
        Camera camera = camera(main);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full luma plane followed by interleaved V and U at half width and half height,
        // so it needs width*height*3/2 bytes; a 640 by 480 preview would take 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma 16 on the left half and 235 on the right are video-range black and white; every
        // byte past the luma plane is chroma 128, which means no colour.
        for (int i = 0; i < nv21.length; i++)
            nv21[i] = (byte) (i >= size.width * size.height ? 128 : (i % size.width < size.width / 2 ? 16 : 235));
        // The shadow runs Main's preview callback synchronously, so the renderer's frame is filled
        // when this returns.
        shadowOf(camera).invokePreviewCallback(nv21);
        Bitmap frame = ReflectionHelpers.getField(main.renderer, "frame");
        int[] pixels = new int[size.width * size.height];
        // Reads with a stride of the preview width, so the frame bitmap must have the preview's
        // size.
        frame.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        return pixels;
    }

    private static File picturesFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cartoon Camera");
    }

    /** The determinant of the frame's turn: positive when it is only turned, negative when also mirrored. */
    private static float handedness(Main main) {
        float[] matrix = ReflectionHelpers.getField(main.renderer, "matrix");
        return matrix[0] * matrix[5] - matrix[1] * matrix[4];
    }

    @Test
    public void thePreviewDrawsFramesThroughTheFilterTurnedForTheDisplay() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(shadowOf(camera(main)).isPreviewing());
        int[] frame = previewFrame(main);
        int width = camera(main).getParameters().getPreviewSize().width;
        // Under the default cartoon filter, flat black becomes 0x202020 and flat white becomes
        // 0xE0E0E0, while column width/2, the first white one at the step, is drawn as a black
        // edge.
        assertEquals(0xFF202020, frame[0]);
        assertEquals(0xFF000000, frame[width / 2]);
        assertEquals(0xFFE0E0E0, frame[width - 1]);
        float[] matrix = ReflectionHelpers.getField(main.renderer, "matrix");
        // matrix[1] of -1 together with a positive determinant means the back camera's frame is
        // turned but not mirrored.
        assertEquals(-1f, matrix[1], 1e-6f);
        assertTrue(handedness(main) > 0);
    }

    @Test
    public void theFilterButtonCyclesThroughSevenDifferentFilters() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("fonts/BebasNeue.otf", shadowOf(main.filterLabel.getTypeface()).getFontDescription().getFamilyName());
        // Eight names but only seven clicks, because the last click wraps round to the cartoon
        // filter.
        int[] names = {R.string.cartoon, R.string.sepia, R.string.sketch, R.string.emboss, R.string.invert, R.string.grayscale, R.string.monochrome, R.string.cartoon};
        Set<String> frames = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            if (i > 0)
                main.filterButton.performClick();
            assertEquals(main.getString(names[i]), main.filterLabel.getText().toString());
            frames.add(java.util.Arrays.toString(previewFrame(main)));
        }
        // The eighth frame repeats the first, so exactly seven distinct frames shows that each of
        // the seven filters draws the same test frame differently.
        assertEquals(7, frames.size());
    }

    @Test
    public void theFlashButtonTurnsTheTorchOnAndOff() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Camera.Parameters parameters = camera(main).getParameters();
        // Declares OFF and TORCH as the supported flash modes and applies them to the camera
        // before the first click.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera(main).setParameters(parameters);

        main.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(main).getParameters().getFlashMode());
        assertEquals(R.drawable.ic_light_on, shadowOf(main.flashButton.getDrawable()).getCreatedFromResId());
        main.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(main).getParameters().getFlashMode());
        assertEquals(R.drawable.ic_light_off, shadowOf(main.flashButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rotateSwitchesToTheNextCameraAndIsHiddenWithoutAFrontOne() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Camera back = camera(main);
        assertEquals(View.VISIBLE, main.rotateButton.getVisibility());
        main.rotateButton.performClick();
        // Rotating releases the back camera, then opens the front one at index 1 and starts its
        // preview; the negative determinant shows that the front frame is mirrored.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(main)).isPreviewing());
        assertTrue(handedness(main) < 0);

        // With only a back camera registered, a freshly built Main hides the rotate button.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(View.GONE, main.rotateButton.getVisibility());
    }

    @Test
    public void saveWritesTheFilteredPhotoAndRestartsThePreview() throws Exception {
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.saveButton.performClick();
        // The button is disabled straight away and stays disabled until the save finishes;
        // idleUntil runs the main looper in the meantime.
        assertFalse(main.saveButton.isEnabled());
        assertTrue(StartActivityTest.idleUntil(10000, () -> main.saveButton.isEnabled()));
        // The shadow's takePicture stopped the preview, so previewing here proves Main restarted
        // it.
        assertTrue(shadowOf(camera(main)).isPreviewing());
        // File.list returns null for a missing folder, which would fail this comparison, so a
        // Cartoon Camera folder directly under external storage must exist and be empty; the photo
        // goes to the Pictures one instead.
        assertArrayEquals(new String[0], new File(Environment.getExternalStorageDirectory(), "Cartoon Camera").list());

        File[] saved = picturesFolder().listFiles();
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        // Samples the centre pixel; each channel may differ by 8 because of JPEG loss in both
        // capture and save.
        int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        // The cartoon filter cuts 200, 100, 50 to the levels 224, 96, 32.
        assertEquals(224, Color.red(pixel), 8);
        assertEquals(96, Color.green(pixel), 8);
        assertEquals(32, Color.blue(pixel), 8);

        // A front camera's photo is marked with its own mounting angle, not the back camera's.
        main.rotateButton.performClick();
        main.saveButton.performClick();
        assertTrue(StartActivityTest.idleUntil(10000, () -> main.saveButton.isEnabled()));
        assertEquals(270, camera(main).getParameters().getInt("rotation"));
    }

    @Test
    public void aSaveWithNoFolderToWriteToLeavesTheCameraReady() throws Exception {
        // A plain file named Cartoon Camera under external storage sits where that folder would
        // go, so the save cannot write; right after the click the button must still be enabled and
        // the preview running.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Cartoon Camera").createNewFile());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.saveButton.performClick();
        assertTrue(main.saveButton.isEnabled());
        assertTrue(shadowOf(camera(main)).isPreviewing());
    }

    @Test
    public void aCameraHeldByAnotherAppLeavesTheScreenUsableUntilTheNextResumeOpensIt() {
        // From here every open fails, including the one during setup, so the clicks below run with
        // no camera and must not throw.
        JpegCamera.heldElsewhere = true;
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.saveButton.performClick();
        main.flashButton.performClick();
        main.rotateButton.performClick();
        controller.pause();
        // Clearing the flag before resume lets Main's next open succeed.
        JpegCamera.heldElsewhere = false;
        controller.resume();
        assertTrue(shadowOf(camera(main)).isPreviewing());
    }

    @Test
    public void galleryOpensInPlaceOfTheCameraAndListsTheNewestPhotoFirst() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.galleryButton.performClick();
        assertEquals(Gallery.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Opening the gallery starts Gallery and also finishes Main.
        assertTrue(main.isFinishing());

        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        // No photos folder exists yet, so the grid is empty.
        assertEquals(0, ((GridView) gallery.findViewById(R.id.gallery_grid)).getCount());

        File folder = picturesFolder();
        folder.mkdirs();
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (String name : new String[]{"new.jpg", "old.jpg"}) {
            FileOutputStream out = new FileOutputStream(new File(folder, name));
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        // Moves old.jpg's modified time back to 1000 ms after the epoch, so new.jpg, written just
        // now, is the newer one whatever order the folder lists them in.
        new File(folder, "old.jpg").setLastModified(1000);
        GridView grid = Robolectric.buildActivity(Gallery.class).setup().get().findViewById(R.id.gallery_grid);
        assertEquals(2, grid.getCount());
        assertEquals("new.jpg", ((File) grid.getItemAtPosition(0)).getName());
        assertTrue(((android.widget.ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable() != null);
    }

    @Test
    public void backShowsTheLoadedInterstitialThenCloses() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The interstitial must already be loaded after setup, so that back has an ad to show.
        InterstitialAd ad = ReflectionHelpers.getField(main, "interstitialAd");
        assertTrue(ad.isLoaded());
        main.onBackPressed();
        // Once shown, the ad no longer reports itself as loaded, and Main is finishing.
        assertFalse(ad.isLoaded());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensTheSameOne() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // The front camera is chosen first, so resume has to reopen index 1 rather than a default
        // camera.
        main.rotateButton.performClick();
        Camera front = camera(main);
        controller.pause();
        assertTrue(shadowOf(front).isReleased());
        controller.resume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Resume gives a new camera object, because the paused one was released.
        assertNotEquals(front, camera(main));
        assertTrue(shadowOf(camera(main)).isPreviewing());
    }

    @Test
    public void displayOrientationAddsTheScreenTurnForAFrontCameraAndTakesItOffForABackOne() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        CameraCompat compat = new CameraCompat(main);
        // At rotation 0 each result equals the camera's mounting angle: 90 for the back camera and
        // 270 for the front.
        assertEquals(90, compat.getDisplayOrientation(main, 0));
        assertEquals(270, compat.getDisplayOrientation(main, 1));
        shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        // At rotation 180 the back camera gives 90 - 180 = -90, which is 270 mod 360, and the
        // front gives 270 + 180 = 450, which is 90 mod 360.
        assertEquals(270, compat.getDisplayOrientation(main, 0));
        assertEquals(90, compat.getDisplayOrientation(main, 1));
    }

    @Test
    public void cameraLookupFindsEachFacingWhateverItsIndex() {
        // The only camera is a front one at index 0, so the lookups must go by facing and not
        // assume that index 0 is the back camera.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        CameraCompat compat = new CameraCompat(RuntimeEnvironment.getApplication());
        assertTrue(compat.hasFrontCamera());
        assertFalse(compat.hasBackCamera());
        assertEquals(1, compat.getCameraCount());
    }
}
