package dream.villa.cartoon.camera.filters;

/**
 * A cartoon: flat colours, each channel cut to four levels, outlined in black where the image has
 * strong edges.
 */
public class CartoonFilter extends ImageFilter {
    /** Edge strength, 0 to 255, from which a pixel is drawn as outline. */
    private static final int EDGE_THRESHOLD = 96;

    @Override
    public int[] apply(int[] pixels, int width, int height) {
        int[] edges = edges(pixels, width, height);
        int[] result = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            if (edges[i] >= EDGE_THRESHOLD) {
                result[i] = rgb(0, 0, 0);
            } else {
                result[i] = rgb(level((argb >> 16) & 0xFF), level((argb >> 8) & 0xFF), level(argb & 0xFF));
            }
        }
        return result;
    }

    /** The middle of the quarter of 0 to 255 that the value falls in. */
    private static int level(int value) {
        return value / 64 * 64 + 32;
    }
}
