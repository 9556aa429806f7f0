package dream.villa.cartoon.camera.filters;

/**
 * Each pixel becomes the grey of its brightness.
 */
public class GrayscaleFilter extends PixelFilter {
    @Override
    protected int filter(int red, int green, int blue) {
        int grey = luma(rgb(red, green, blue));
        return rgb(grey, grey, grey);
    }
}
