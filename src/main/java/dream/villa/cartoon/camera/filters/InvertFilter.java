package dream.villa.cartoon.camera.filters;

/**
 * The negative: each channel turned around.
 */
public class InvertFilter extends PixelFilter {
    @Override
    protected int filter(int red, int green, int blue) {
        return rgb(255 - red, 255 - green, 255 - blue);
    }
}
