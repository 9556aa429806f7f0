package dream.villa.cartoon.camera.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Decodes captured photos for saving: scaled down to the asked size and turned upright.
 */
public class ImageProcessor {
    public interface ProcessCallback {
        void onProcessed(String path, Bitmap bmp);
    }

    /**
     * Decodes the JPEG at the path given to execute, off the main thread, and hands it to the
     * callback on the main thread.
     */
    public static class ProcessTask extends AsyncTask<String, Void, Bitmap> {
        private final int width;
        private final int height;
        private final ProcessCallback callback;
        private String path;

        public ProcessTask(int width, int height, ProcessCallback callback) {
            this.width = width;
            this.height = height;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... paths) {
            path = paths[0];
            return decode(path, width, height);
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            callback.onProcessed(path, bmp);
        }
    }

    private static final String TAG = "ImageProcessor";

    /**
     * Decodes the JPEG at path, halved while it stays at least width by height, and turns it by
     * its EXIF orientation.
     */
    public static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return null;
        return rotate(bitmap, exifDegrees(path));
    }

    /** The clockwise turn that the EXIF orientation asks for: 0, 90, 180 or 270. */
    private static int exifDegrees(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            Log.w(TAG, "No EXIF: " + e.getMessage());
        }
        return 0;
    }

    /** Turns the bitmap clockwise by a multiple of 90 degrees, pixel by pixel. */
    static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0)
            return bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int turnedWidth = degrees == 180 ? width : height;
        int turnedHeight = degrees == 180 ? height : width;
        int[] turned = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index;
                if (degrees == 90)
                    index = x * turnedWidth + (height - 1 - y);
                else if (degrees == 180)
                    index = (height - 1 - y) * turnedWidth + (width - 1 - x);
                else
                    index = (width - 1 - x) * turnedWidth + y;
                turned[index] = pixels[y * width + x];
            }
        }
        return Bitmap.createBitmap(turned, turnedWidth, turnedHeight, Bitmap.Config.ARGB_8888);
    }
}
