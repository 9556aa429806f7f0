/*
 * Checks that ImageProcessor.decode turns a JPEG upright according to its EXIF orientation tag.
 * decodeMarked writes an 8 by 4 photo, red on the left and blue on the right, tags it and decodes
 * it; each test case then looks where the two colours have ended up.
 */
package dream.villa.cartoon.camera.library;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {
    /** Decodes an 8 by 4 JPEG, red on the left and blue on the right, marked with the EXIF orientation. */
    private static Bitmap decodeMarked(int orientation) throws Exception {
        Bitmap photo = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 4; y++)
                photo.setPixel(x, y, x < 4 ? Color.RED : Color.BLUE);
        // The file is written to the app's cache folder and tagged in place with saveAttributes,
        // so decode has to read the tag from the file itself.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return ImageProcessor.decode(file.getPath(), 8, 4);
    }

    /**
     * Only red and blue are compared, within 16 to allow for JPEG loss; the two test colours
     * differ in both channels.
     */
    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 16);
        assertEquals(Color.blue(expected), Color.blue(actual), 16);
    }

    @Test
    public void decodingTurnsThePhotoUprightByItsExifOrientation() throws Exception {
        // A clockwise quarter turn makes the photo 4 wide and 8 tall and moves the red left half
        // to the top, so (1, 1) is red and (1, 6) is blue.
        Bitmap turned = decodeMarked(ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(4, turned.getWidth());
        assertEquals(8, turned.getHeight());
        assertColor(Color.RED, turned.getPixel(1, 1));
        assertColor(Color.BLUE, turned.getPixel(1, 6));

        // A 270-degree turn moves the left half to the bottom instead, so the two colours swap
        // places.
        turned = decodeMarked(ExifInterface.ORIENTATION_ROTATE_270);
        assertColor(Color.BLUE, turned.getPixel(1, 1));
        assertColor(Color.RED, turned.getPixel(1, 6));

        // A half turn keeps the size at 8 wide and swaps left with right, so (1, 1) becomes blue.
        turned = decodeMarked(ExifInterface.ORIENTATION_ROTATE_180);
        assertEquals(8, turned.getWidth());
        assertColor(Color.BLUE, turned.getPixel(1, 1));
    }
}
