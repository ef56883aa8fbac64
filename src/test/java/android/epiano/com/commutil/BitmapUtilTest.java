/*
 * Checks BitmapUtil under Robolectric, which gives real Bitmap and Color behaviour on the JVM.
 * Each test builds small solid bitmaps with filled and block and runs one group of operations. It
 * then checks sizes, single pixels and whether the input was recycled, which shows which calls use
 * up their source. Colours are compared exactly, except after alpha scaling, where assertRgb
 * allows a small rounding error.
 */
package android.epiano.com.commutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {
    /**
     * A single instance serves the instance methods; zoomBitmap, SaturationImg, toGrayscale,
     * Bitmap_8888 and toRoundCorner are called statically.
     */
    final BitmapUtil util = new BitmapUtil();

    static Bitmap filled(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /**
     * Both bounds are inclusive: block(bmp, 3, 2, 5, 4, …) paints a 3×3 square.
     */
    static void block(Bitmap bmp, int x0, int y0, int x1, int y1, int color) {
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                bmp.setPixel(x, y, color);
    }

    /**
     * Alpha is ignored and each channel may differ by 2, because ARGB_8888 stores colours
     * premultiplied and a half-transparent pixel loses precision on the way back.
     */
    static void assertRgb(int expected, int actual) {
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) <= 2
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2);
    }

    @Test
    public void cutMarginKeepsTheMarkedRectangle() {
        Bitmap bmp = filled(10, 8, Color.WHITE);
        block(bmp, 3, 2, 5, 4, Color.RED);
        bmp.setPixel(4, 3, Color.GREEN);
        // The red block spans x 3..5 and y 2..4. The cut is therefore 3×3, with the block's corner
        // at (0, 0) and the green pixel at (1, 1).
        Bitmap cut = util.UIImageCutMargin(bmp, 250);
        assertEquals(3, cut.getWidth());
        assertEquals(3, cut.getHeight());
        assertEquals(Color.RED, cut.getPixel(0, 0));
        assertEquals(Color.GREEN, cut.getPixel(1, 1));

        // Light grey is kept by a threshold of 200 and taken for margin by 128.
        Bitmap grey = filled(10, 8, Color.WHITE);
        block(grey, 1, 1, 2, 6, Color.rgb(150, 150, 150));
        Bitmap cutGrey = util.UIImageCutMargin(grey, 200);
        assertEquals(2, cutGrey.getWidth());
        assertEquals(6, cutGrey.getHeight());
        // At 128 the grey is margin as well, and the result keeps the full width of 10.
        assertEquals(10, util.UIImageCutMargin(grey, 128).getWidth());
    }

    @Test
    public void alphaWhiteToTransparentAndGoldDye() {
        Bitmap bmp = filled(4, 4, Color.rgb(200, 50, 10));
        bmp.setPixel(0, 0, Color.WHITE);
        bmp.setPixel(1, 0, Color.TRANSPARENT);

        Bitmap half = util.UIImageSetAlpha(bmp, (byte) 0x80);
        assertEquals(0x80, Color.alpha(half.getPixel(2, 2)));
        assertRgb(Color.rgb(200, 50, 10), half.getPixel(2, 2));

        // Both variants must turn the white (0, 0) into fully transparent 0 and leave the coloured
        // pixels as they were.
        for (Bitmap clear : new Bitmap[]{util.UIImageWhitePixelAlpha0(bmp, 250), util.UIImageWhitePixelAlpha0_edge(bmp, 250)}) {
            assertEquals(0, clear.getPixel(0, 0));
            assertEquals(Color.rgb(200, 50, 10), clear.getPixel(2, 2));
        }

        Bitmap gold = util.UIImageDyeGold(bmp);
        // Gold dye maps (200, 50, 10) to (50, 200, 10) and leaves a transparent pixel transparent.
        assertEquals(Color.rgb(50, 200, 10), gold.getPixel(2, 2));
        assertEquals(Color.TRANSPARENT, gold.getPixel(1, 0));
    }

    @Test
    public void greyAndSaturation() {
        Bitmap red = filled(8, 8, Color.RED);
        int grey = util.getGrayImage(red).getPixel(4, 4);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.green(grey), Color.blue(grey));
        // A saturation factor of 1.0 must return red unchanged.
        assertEquals(Color.RED, BitmapUtil.SaturationImg(red, 1.0f).getPixel(4, 4));
        // With a corner radius of 4 the corner pixel is clear, and the centre must match
        // getGrayImage's grey exactly.
        Bitmap rounded = BitmapUtil.toGrayscale(red, 4);
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(grey, rounded.getPixel(4, 4));
    }

    @Test
    public void scaleRotateSkewCropZoomAnd8888() {
        Bitmap wide = filled(200, 100, Color.BLUE);
        Bitmap square = util.scaleBitmap(wide, 100, 100);
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        // Scaling to a new size recycles the source, so callers must not reuse it.
        assertTrue(wide.isRecycled());
        assertEquals(50, util.scaleBitmap(square, 0.5f).getWidth());
        // An immutable bitmap scaled to its own size comes back itself, and is kept.
        Bitmap fixed = filled(10, 10, Color.BLUE).copy(Bitmap.Config.ARGB_8888, false);
        Bitmap same = util.scaleBitmap(fixed, 10, 10);
        assertFalse(same.isRecycled());
        assertEquals(Color.BLUE, same.getPixel(5, 5));

        Bitmap tall = filled(100, 50, Color.BLUE);
        // A quarter turn swaps 100×50 to 50×100. rotateBitmap recycles its input, while
        // rotateBitmapKeepOrg does not.
        Bitmap turned = util.rotateBitmap(tall, 90);
        assertEquals(50, turned.getWidth());
        assertEquals(100, turned.getHeight());
        assertTrue(tall.isRecycled());
        Bitmap kept = filled(100, 50, Color.BLUE);
        assertEquals(100, util.rotateBitmapKeepOrg(kept, 90).getHeight());
        assertFalse(kept.isRecycled());

        Bitmap skewSrc = filled(100, 50, Color.BLUE);
        assertTrue(util.skewBitmap(skewSrc).getWidth() > 100);
        assertTrue(skewSrc.isRecycled());

        // cropBitmap takes no size, so the 120×100 result for a 300×240 source is fixed by its own
        // rule.
        Bitmap crop = util.cropBitmap(filled(300, 240, Color.BLUE));
        assertEquals(120, crop.getWidth());
        assertEquals(100, crop.getHeight());

        Bitmap zoomed = BitmapUtil.zoomBitmap(filled(100, 50, Color.BLUE), 40, 20);
        assertEquals(40, zoomed.getWidth());
        assertEquals(20, zoomed.getHeight());

        // Pure red survives RGB_565 exactly, so the converted pixel can be compared without
        // tolerance.
        Bitmap rgb565 = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
        rgb565.eraseColor(Color.RED);
        Bitmap argb = BitmapUtil.Bitmap_8888(rgb565);
        assertEquals(Bitmap.Config.ARGB_8888, argb.getConfig());
        assertEquals(Color.RED, argb.getPixel(2, 2));
    }

    @Test
    public void verticalFlipAndRoundCorners() {
        Bitmap bmp = filled(6, 6, Color.GREEN);
        block(bmp, 0, 0, 5, 0, Color.RED);
        // The red top row must end up as the bottom row, y = 5.
        Bitmap flipped = util.UIImageVerticalReverse(bmp);
        assertEquals(Color.RED, flipped.getPixel(2, 5));
        assertEquals(Color.GREEN, flipped.getPixel(2, 0));

        BitmapDrawable round = BitmapUtil.toRoundCorner(new BitmapDrawable(filled(40, 40, Color.BLUE)), 10);
        assertEquals(0, Color.alpha(round.getBitmap().getPixel(0, 0)));
        assertEquals(Color.BLUE, round.getBitmap().getPixel(20, 20));
    }

    @Test
    public void movingTailSpreadsTheBandSideways() {
        Bitmap bmp = filled(100, 100, Color.WHITE);
        block(bmp, 90, 0, 90, 99, Color.BLACK);
        // The checks show a shift that grows down the image: the black column stays at x 90 on the
        // top row and reaches x 98 on the bottom row, leaving (90, 99) white.
        Bitmap tail = util.UIImageMovingTail(bmp, 0f, 1f, 1f, 1.2f);
        assertEquals(Color.BLACK, tail.getPixel(90, 0));
        assertEquals(Color.BLACK, tail.getPixel(98, 99));
        assertEquals(Color.WHITE, tail.getPixel(90, 99));
    }
}
