package dream.villa.cartoon.camera.filters;

/**
 * Shades of one tint, a cool blue: the brightness scales the tint.
 */
public class MonochromeFilter extends PixelFilter {
    private static final int TINT_RED = 80;
    private static final int TINT_GREEN = 160;
    private static final int TINT_BLUE = 255;

    @Override
    protected int filter(int red, int green, int blue) {
        int brightness = luma(rgb(red, green, blue));
        return rgb(TINT_RED * brightness / 255, TINT_GREEN * brightness / 255, TINT_BLUE * brightness / 255);
    }
}
