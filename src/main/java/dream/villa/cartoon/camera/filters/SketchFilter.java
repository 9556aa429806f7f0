package dream.villa.cartoon.camera.filters;

/**
 * A pencil sketch: dark lines where the image has edges, on white.
 */
public class SketchFilter extends ImageFilter {
    @Override
    public int[] apply(int[] pixels, int width, int height) {
        int[] edges = edges(pixels, width, height);
        int[] result = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int grey = 255 - edges[i];
            result[i] = rgb(grey, grey, grey);
        }
        return result;
    }
}
