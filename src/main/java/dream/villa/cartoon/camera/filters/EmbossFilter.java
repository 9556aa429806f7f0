package dream.villa.cartoon.camera.filters;

/**
 * Grey relief: mid grey where the image is flat, lighter or darker where the brightness rises or
 * falls along the diagonal.
 */
public class EmbossFilter extends ImageFilter {
    @Override
    public int[] apply(int[] pixels, int width, int height) {
        int[] lumas = lumas(pixels);
        int[] result = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int grey = 128 + lumaAt(lumas, width, height, x + 1, y + 1) - lumaAt(lumas, width, height, x - 1, y - 1);
                result[y * width + x] = rgb(grey, grey, grey);
            }
        }
        return result;
    }
}
