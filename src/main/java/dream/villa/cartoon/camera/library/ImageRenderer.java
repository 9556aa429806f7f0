/*
 * Preview frames are converted from NV21, filtered on the CPU, and left as one pending bitmap
 * under this object's lock. onDrawFrame, on the GL thread, takes that bitmap, uploads it into one
 * texture and draws a full-view quad through the transform that setUpCamera builds. A filter must
 * be set before setUpCamera, since frames are filtered without a null check. saveImage works apart
 * from the preview, on its own thread.
 */
package dream.villa.cartoon.camera.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dream.villa.cartoon.camera.filters.ImageFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs each camera preview frame through the current filter and draws it on a GLSurfaceView as a
 * texture, turned for the display and mirrored for a front camera; also saves filtered photos.
 */
public class ImageRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {
    public interface SaveCallback {
        void onSaved(Uri uri);
    }

    private static final String TAG = "ImageRenderer";

    /**
     * Only the corners pass through uMatrix, which holds just the flip and the turn, so the quad
     * always spans the whole view and the frame is stretched to the view's shape.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMatrix * aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";
    /** A full-view quad as a triangle strip of x, y, s, t; the frame's first row is at the top. */
    private static final float[] QUAD = {
            -1, -1, 0, 1,
            1, -1, 1, 1,
            -1, 1, 0, 0,
            1, 1, 1, 0};

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the identity until setUpCamera runs, and is guarded by synchronized(matrix) because
     * the GL thread reads it while another thread may rebuild it.
     */
    private final float[] matrix = new float[16];
    /**
     * A direct buffer in native order, because glVertexAttribPointer reads it from native code; it
     * holds QUAD's 16 floats interleaved.
     */
    private final FloatBuffer quad;
    private GLSurfaceView glSurfaceView;
    private SurfaceTexture previewTexture;
    private Camera.Size previewSize;
    /**
     * Volatile so that a filter set on one thread is seen by the next frame on another.
     */
    private volatile ImageFilter filter;
    /** The newest filtered frame, waiting for the GL thread to draw it. */
    private Bitmap frame;
    /**
     * Touched only on the GL thread; it stays false until the first upload after a new surface,
     * then lets the last frame be redrawn while no new one arrives.
     */
    private boolean hasTexture;
    private int program;
    private int texture;

    public ImageRenderer(Context context) {
        this.context = context;
        Matrix.setIdentityM(matrix, 0);
        // 16 floats of 4 bytes each take 64 bytes. put leaves the position at the end, and
        // onDrawFrame resets it before use.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD);
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
        // GLSurfaceView needs the client version before setRenderer. In continuous mode
        // onDrawFrame runs even when no frame is pending.
        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
        view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /** The filter applies from the next frame on. */
    public void setFilter(ImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Starts the camera's preview and takes its frames. Each is turned clockwise by degrees, then
     * mirrored as asked.
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        synchronized (matrix) {
            Matrix.setIdentityM(matrix, 0);
            // scaleM followed by rotateM post-multiplies, so each corner is turned first and
            // mirrored after.
            Matrix.scaleM(matrix, 0, flipHorizontal ? -1 : 1, flipVertical ? -1 : 1, 1);
            // GL turns counter-clockwise for a positive angle.
            Matrix.rotateM(matrix, 0, -degrees, 0, 0, 1);
        }
        previewSize = camera.getParameters().getPreviewSize();
        try {
            // The camera needs a preview target to deliver frames; they are drawn from the callback.
            if (previewTexture == null)
                previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            Log.e(TAG, "No preview target: " + e.getMessage());
        }
        // The callback goes in before startPreview so that no early frame is missed.
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int width = previewSize.width;
        int height = previewSize.height;
        int[] pixels = filter.apply(nv21ToArgb(data, width, height), width, height);
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // A frame not yet drawn is replaced, so the display drops frames instead of queueing them.
        synchronized (this) {
            frame = bitmap;
        }
        if (glSurfaceView != null)
            glSurfaceView.requestRender();
    }

    /** Converts an NV21 frame (the preview's default format) to ARGB pixels. */
    static int[] nv21ToArgb(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // NV21 holds width*height luma bytes, then one V,U pair per 2 by 2 block. For width
            // 640, height 480 and y 5, uvRow is 307200 + 2*640 = 308480.
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max(0, (data[y * width + x] & 0xFF) - 16);
                // x & ~1 picks the even column, so pixels 6 and 7 share V at uvRow+6 and U at
                // uvRow+7.
                int v = (data[uvRow + (x & ~1)] & 0xFF) - 128;
                int u = (data[uvRow + (x & ~1) + 1] & 0xFF) - 128;
                // The coefficients are scaled by 1024 and >>10 scales back. A luma byte of 235
                // with neutral chroma gives 219*1192 >> 10 = 254, and rgb clamps anything outside
                // 0 to 255.
                int red = (1192 * luma + 1634 * v) >> 10;
                int green = (1192 * luma - 833 * v - 400 * u) >> 10;
                int blue = (1192 * luma + 2066 * u) >> 10;
                pixels[y * width + x] = ImageFilter.rgb(red, green, blue);
            }
        }
        return pixels;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // GLSurfaceView calls this for every new EGL context, including after a lost one, so the
        // program and texture are rebuilt and hasTexture is cleared.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Without mipmaps the default minifying filter would leave the texture incomplete, and ES
        // 2.0 needs CLAMP_TO_EDGE for sizes that are not powers of two, such as 640 by 480.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        hasTexture = false;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        Bitmap next;
        // Taking and clearing the frame under the same lock as onPreviewFrame hands each bitmap to
        // exactly one upload.
        synchronized (this) {
            next = frame;
            frame = null;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (next != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // texImage2D copies the pixels into GL, so the bitmap, now owned here, can be recycled
            // at once.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, next, 0);
            next.recycle();
            hasTexture = true;
        }
        if (!hasTexture)
            return;
        GLES20.glUseProgram(program);
        synchronized (matrix) {
            // The matrix is sent on every draw, so a new setUpCamera takes effect on the next
            // frame.
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
        }
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // Stride 16 is four floats per vertex; the buffer's position, 0 for x,y and 2 for s,t,
        // sets where each attribute starts.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** The folder of that name in the device's pictures directory. */
    public static File getPicturesFolder(String folderName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
    }

    /**
     * Off the main thread, writes the bitmap through the current filter as a JPEG named fileName
     * in the pictures folder folderName, and tells the media scanner. onSaved gets the file's Uri,
     * or null when it could not be written, on the main thread.
     */
    public void saveImage(final Bitmap bitmap, final String folderName, final String fileName, final SaveCallback callback) {
        // The filter is captured at the call, so a later setFilter does not change a photo already
        // being saved; it must not be null.
        final ImageFilter imageFilter = filter;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                Bitmap filtered = Bitmap.createBitmap(imageFilter.apply(pixels, width, height), width, height, Bitmap.Config.ARGB_8888);
                File folder = getPicturesFolder(folderName);
                File file = new File(folder, fileName);
                Uri uri = null;
                try {
                    folder.mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    filtered.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();
                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
                    // The Uri is set only after the write succeeds, so any IOException leaves it
                    // null.
                    uri = Uri.fromFile(file);
                } catch (IOException e) {
                    Log.e(TAG, "Not saved: " + e.getMessage());
                }
                final Uri savedUri = uri;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSaved(savedUri);
                    }
                });
            }
        }).start();
    }
}
