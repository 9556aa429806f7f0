package dream.villa.cartoon.camera.filters;

/**
 * Warm brown tones, by the classic sepia matrix.
 */
public class SepiaFilter extends PixelFilter {
    @Override
    protected int filter(int red, int green, int blue) {
        return rgb((393 * red + 769 * green + 189 * blue) / 1000,
                (349 * red + 686 * green + 168 * blue) / 1000,
                (272 * red + 534 * green + 131 * blue) / 1000);
    }
}
