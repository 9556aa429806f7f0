/*
 * Checks the colour filters on tiny pixel arrays, with no Android runtime. The per-pixel filters
 * run on a single orange pixel; the neighbourhood filters run on a 4 by 4 image that is either
 * flat or split by a black-to-white step. filter wraps one colour as a 1 by 1 image, and firstRow
 * keeps the first four entries, the top row of the row-major result.
 */
package dream.villa.cartoon.camera.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class FiltersTest {
    private static final int ORANGE = 0xFFC86432;
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    private static int filter(PixelFilter filter, int color) {
        return filter.apply(new int[]{color}, 1, 1)[0];
    }

    /** The first row of the filtered 4 by 4 image. */
    private static int[] firstRow(ImageFilter filter, int[] pixels) {
        return Arrays.copyOf(filter.apply(pixels, 4, 4), 4);
    }

    @Test
    public void pixelFiltersMapEachColourByTheirRuleKeepingAlpha() {
        // 124 (0x7C) is the grey that the usual 0.299, 0.587 and 0.114 weights give for 200, 100,
        // 50: 59.8 + 58.7 + 5.7.
        assertEquals(0xFF7C7C7C, filter(new GrayscaleFilter(), ORANGE));
        assertEquals(0xFFA49272, filter(new SepiaFilter(), ORANGE));
        // Sepia on white clamps red and green to 255, while blue stays lower at 0xEE.
        assertEquals(0xFFFFFFEE, filter(new SepiaFilter(), WHITE));
        assertEquals(0xFF379BCD, filter(new InvertFilter(), ORANGE));
        assertEquals(0xFF264D7C, filter(new MonochromeFilter(), ORANGE));
        // Inversion changes only the colour channels, so alpha 0x80 is kept.
        assertEquals(0x80FFFFFF, filter(new InvertFilter(), 0x80000000));
    }

    @Test
    public void edgeFiltersAreFlatOnAFlatImageAndMarkASharpStep() {
        int[] flat = new int[16];
        Arrays.fill(flat, ORANGE);
        assertArrayEquals(new int[]{0xFFE06020, 0xFFE06020, 0xFFE06020, 0xFFE06020}, firstRow(new CartoonFilter(), flat));
        assertArrayEquals(new int[]{WHITE, WHITE, WHITE, WHITE}, firstRow(new SketchFilter(), flat));
        assertArrayEquals(new int[]{0xFF808080, 0xFF808080, 0xFF808080, 0xFF808080}, firstRow(new EmbossFilter(), flat));

        int[] step = new int[16];
        for (int i = 0; i < 16; i++)
            step[i] = i % 4 < 2 ? BLACK : WHITE;
        // The step lies between columns 1 and 2: cartoon paints both black and levels flat black
        // and white to 0x20 and 0xE0, sketch marks the step black on white, and emboss marks it
        // white on mid grey.
        assertArrayEquals(new int[]{0xFF202020, BLACK, BLACK, 0xFFE0E0E0}, firstRow(new CartoonFilter(), step));
        assertArrayEquals(new int[]{WHITE, BLACK, BLACK, WHITE}, firstRow(new SketchFilter(), step));
        assertArrayEquals(new int[]{0xFF808080, WHITE, WHITE, 0xFF808080}, firstRow(new EmbossFilter(), step));
    }
}
