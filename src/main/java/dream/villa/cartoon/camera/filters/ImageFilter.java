package dream.villa.cartoon.camera.filters;

/**
 * A filter over ARGB pixels, row by row, on the CPU. The helpers serve the filters that look at
 * brightness and edges.
 */
public abstract class ImageFilter {
    /**
     * Returns the filtered pixels of an image of the given size; the input is left as it is.
     */
    public abstract int[] apply(int[] pixels, int width, int height);

    protected static int luma(int argb) {
        return (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
    }

    protected static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /** An opaque colour, each channel clamped to 0 to 255. */
    public static int rgb(int red, int green, int blue) {
        return 0xFF000000 | clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
    }

    protected static int[] lumas(int[] pixels) {
        int[] lumas = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++)
            lumas[i] = luma(pixels[i]);
        return lumas;
    }

    /** The brightness at x, y, where a point outside the image takes the nearest one inside. */
    protected static int lumaAt(int[] lumas, int width, int height, int x, int y) {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        return lumas[y * width + x];
    }

    /** The Sobel edge strength of the brightness at each pixel, 0 to 255. */
    protected static int[] edges(int[] pixels, int width, int height) {
        int[] lumas = lumas(pixels);
        int[] edges = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int gx = lumaAt(lumas, width, height, x + 1, y - 1) + 2 * lumaAt(lumas, width, height, x + 1, y) + lumaAt(lumas, width, height, x + 1, y + 1)
                        - lumaAt(lumas, width, height, x - 1, y - 1) - 2 * lumaAt(lumas, width, height, x - 1, y) - lumaAt(lumas, width, height, x - 1, y + 1);
                int gy = lumaAt(lumas, width, height, x - 1, y + 1) + 2 * lumaAt(lumas, width, height, x, y + 1) + lumaAt(lumas, width, height, x + 1, y + 1)
                        - lumaAt(lumas, width, height, x - 1, y - 1) - 2 * lumaAt(lumas, width, height, x, y - 1) - lumaAt(lumas, width, height, x + 1, y - 1);
                edges[y * width + x] = clamp((int) Math.sqrt(gx * gx + gy * gy));
            }
        }
        return edges;
    }
}
