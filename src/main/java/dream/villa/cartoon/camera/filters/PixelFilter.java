package dream.villa.cartoon.camera.filters;

/**
 * A filter that maps each pixel by itself, keeping its alpha.
 */
public abstract class PixelFilter extends ImageFilter {
    /** Maps one opaque colour. */
    protected abstract int filter(int red, int green, int blue);

    @Override
    public int[] apply(int[] pixels, int width, int height) {
        int[] result = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            int color = filter((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
            result[i] = (argb & 0xFF000000) | (color & 0x00FFFFFF);
        }
        return result;
    }
}
