/*
 * Checks the image tools through their public entry points on small generated bitmaps under
 * Robolectric: each EffectOfImageType effect, the Filter pipeline's tone curve, saturation,
 * brightness, contrast and vignette steps, BlurBuilder's full-image blur, and the ColorFilter
 * built by ColorFilterGenerator.adjustColor. The helpers gradient, pixelsOf, filterOne and draw
 * build inputs and read results back as ARGB ints, so each assertion compares plain colour values.
 */
package brinofen.stickermakerwhatsapp.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import brinofen.stickermakerwhatsapp.Sub.Filter;
import brinofen.stickermakerwhatsapp.image_editor.models.EffectOfImageType;
import brinofen.stickermakerwhatsapp.image_editor.utils.BlurBuilder;
import brinofen.stickermakerwhatsapp.image_editor.utils.ColorFilterGenerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the image tools rest on: the effects' pixel maths, the blur's radius bounds and the
 * manual colour filter's neutral point.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolRulesTest {
    /**
     * The Robolectric application, which the effects take as their Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 16x16 colour gradient whose first pixel is transparent and second half transparent. */
    private static Bitmap gradient(boolean mutable) {
        // The 256 pixels fill the 16x16 grid row by row, and pixel i gets red i, green (i*7) mod
        // 256 and blue 255-i. For example, i = 40 gives (40, 24, 215), so neighbouring pixels
        // differ in all three channels.
        int[] pixels = new int[256];
        for (int i = 0; i < 256; i++) pixels[i] = Color.argb(255, i, (i * 7) % 256, 255 - i);
        // Overwriting the first two pixels gives each effect one fully transparent pixel and one
        // half-alpha pixel to keep, at x = 0 and x = 1 of the top row.
        pixels[0] = Color.TRANSPARENT;
        pixels[1] = Color.argb(128, 200, 100, 50);
        // A bitmap made from an int array is immutable. The mutable variant is a copy with the
        // mutable flag set, which lets tests tell in-place filtering from filtering into a copy.
        Bitmap bitmap = Bitmap.createBitmap(pixels, 16, 16, Bitmap.Config.ARGB_8888);
        return mutable ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : bitmap;
    }

    /**
     * Reads the whole bitmap in row-major order with a stride equal to the width, so index y*width
     * + x is pixel (x, y).
     */
    private static int[] pixelsOf(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * Runs a Filter on a single-pixel bitmap so that a step's effect on one colour can be checked
     * exactly.
     */
    private static int filterOne(Filter filter, int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, color);
        return filter.processFilter(bitmap).getPixel(0, 0);
    }

    @Test
    public void theSixteenEffectsDifferAndKeepSizeAndTransparency() {
        // The same immutable gradient is reused for every effect, so if one effect changed it, the
        // later results and the final comparison with before would be altered too.
        Bitmap source = gradient(false);
        int[] before = pixelsOf(source);
        Set<String> results = new HashSet<>();
        for (EffectOfImageType type : EffectOfImageType.values()) {
            Bitmap result = type.processFilter(context, source);
            assertEquals(16, result.getWidth());
            assertEquals(Color.TRANSPARENT, result.getPixel(0, 0));
            assertEquals(128, Color.alpha(result.getPixel(1, 0)));
            // Pixel arrays are compared through their string form because int arrays in a HashSet
            // compare by identity, not by content.
            results.add(Arrays.toString(pixelsOf(result)));
        }
        // Sixteen distinct strings means no two effects give the same output, and the next
        // assertion means none of them leaves the image unchanged.
        assertEquals(16, results.size());
        assertFalse(results.contains(Arrays.toString(before)));
        // An immutable source is filtered in a copy; a mutable one in place.
        assertArrayEquals(before, pixelsOf(source));
        Bitmap mutable = gradient(true);
        // This is reference identity: given a mutable bitmap, the effect returns the very object
        // it was passed.
        assertTrue(EffectOfImageType.ADELE.processFilter(context, mutable) == mutable);
    }

    @Test
    public void filterStepsFollowTheirFormulas() {
        int color = Color.rgb(200, 100, 50);
        // Null curves, brightness 0, contrast 1 and saturation 1 together must be an exact
        // identity on (200, 100, 50).
        assertEquals(color, filterOne(new Filter().addToneCurves(null, null, null, null).addBrightness(0).addContrast(1).addSaturation(1), color));
        // Straight lines between the control points: 0 -> 40, 255 -> 230, 128 -> 135.
        Filter curve = new Filter().addToneCurves(new int[]{0, 40, 255, 230}, null, null, null);
        // The four ints are x, y pairs of control points, (0, 40) and (255, 230). Here 128 maps to
        // 40 + 128 × 190 / 255 ≈ 135.4, which the expected colour shows as 135.
        assertEquals(Color.rgb(40, 135, 230), filterOne(curve, Color.rgb(0, 128, 255)));
        // A red curve changes red alone, after the all-channel curve.
        assertEquals(Color.rgb(255, 128, 0), filterOne(new Filter().addToneCurves(null, new int[]{0, 255, 255, 255}, null, null), Color.rgb(0, 128, 0)));
        // With saturation 0 the result is grey, so its red and blue channels match.
        int grey = filterOne(new Filter().addSaturation(0), color);
        assertEquals(Color.red(grey), Color.blue(grey));
        // Brightness adds the same amount to each channel and clamps: 200 + 60 = 260 becomes 255,
        // 100 becomes 160 and 50 becomes 110.
        assertEquals(Color.rgb(255, 160, 110), filterOne(new Filter().addBrightness(60), color));
        // The expected colour fits scaling each channel about 128 and clamping: (200 − 128) × 2 +
        // 128 = 272 → 255, (100 − 128) × 2 + 128 = 72, and (50 − 128) × 2 + 128 = −28 → 0.
        assertEquals(Color.rgb(255, 72, 0), filterOne(new Filter().addContrast(2), color));
        // A vignette leaves the centre and darkens the corners.
        Bitmap white = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // A white 10x10 image makes any darkening visible as a drop in red. Pixel (5, 5) is the
        // centre and (0, 0) a corner.
        Bitmap vignetted = new Filter().addVignette(0.5f).processFilter(white);
        assertEquals(Color.WHITE, vignetted.getPixel(5, 5));
        assertTrue(Color.red(vignetted.getPixel(0, 0)) < 140);
    }

    @Test
    public void blurRadiusIsKeptWithinOneAnd250() {
        // Blurs are compared with each other rather than with fixed pixels, so the test does not
        // depend on the exact kernel.
        Bitmap source = gradient(false);
        int[] before = pixelsOf(source);
        // Radius 0 gives the same pixels as radius 1, and 5000 the same as 250, so radii are held
        // to 1..250 before blurring.
        assertArrayEquals(pixelsOf(BlurBuilder.blurFullImage(source, 1)), pixelsOf(BlurBuilder.blurFullImage(source, 0)));
        assertArrayEquals(pixelsOf(BlurBuilder.blurFullImage(source, 250)), pixelsOf(BlurBuilder.blurFullImage(source, 5000)));
        // Radius 2 must differ from radius 1, which shows the lower bound is 1 and not higher.
        assertNotEquals(Arrays.toString(pixelsOf(BlurBuilder.blurFullImage(source, 2))), Arrays.toString(pixelsOf(BlurBuilder.blurFullImage(source, 1))));
        // The source is read again after the six blurs to show that none of them wrote to its
        // input.
        assertArrayEquals(before, pixelsOf(source));
        // Null and recycled bitmaps are answered with null rather than an exception.
        assertNull(BlurBuilder.blurFullImage(null, 5));
        Bitmap recycled = gradient(true);
        recycled.recycle();
        assertNull(BlurBuilder.blurFullImage(recycled, 5));
    }

    @Test
    public void blurKeepsFlatColourAndAddsNoDarkFringeBesideTransparency() {
        Bitmap flat = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(10, 200, 90));
        // A radius of 40 is larger than the 10-pixel height, yet a single flat colour must come
        // back unchanged at every pixel, edges included.
        for (int pixel : pixelsOf(BlurBuilder.blurFullImage(flat, 40))) assertEquals(Color.rgb(10, 200, 90), pixel);

        // A new bitmap starts fully transparent, so only columns 15 to 29 become opaque red.
        Bitmap halfTransparent = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        for (int x = 15; x < 30; x++) for (int y = 0; y < 10; y++) halfTransparent.setPixel(x, y, Color.RED);
        Bitmap blurred = BlurBuilder.blurFullImage(halfTransparent, 4);
        // Column 14 is the last transparent column, right beside the red. The blur gives it
        // partial alpha, and its red staying at 255 shows that the transparent pixels' zero
        // channels were not mixed into the colour.
        int edge = blurred.getPixel(14, 5);
        assertTrue(Color.alpha(edge) > 0 && Color.alpha(edge) < 255);
        assertEquals(255, Color.red(edge));
    }

    /**
     * Draws one pixel of the given colour through the filter onto a transparent 1x1 bitmap and
     * reads it back, because a ColorFilter can only be observed through drawing.
     */
    private static int draw(ColorFilter filter, int color) {
        Bitmap target = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setColorFilter(filter);
        new Canvas(target).drawPaint(paint);
        return target.getPixel(0, 0);
    }

    @Test
    public void colourFilterIsNeutralAtZeroAndEachSliderChangesTheColour() {
        int[] colors = {Color.rgb(200, 100, 50), Color.rgb(20, 180, 240), Color.WHITE, Color.BLACK};
        // With all four arguments at zero, colours must come back unchanged, including white and
        // black at the channel limits.
        for (int color : colors) assertEquals(color, draw(ColorFilterGenerator.adjustColor(0, 0, 0, 0), color));
        int color = colors[0];
        // Each of the four arguments, set to 20 on its own, must change (200, 100, 50).
        assertNotEquals(color, draw(ColorFilterGenerator.adjustColor(20, 0, 0, 0), color));
        assertNotEquals(color, draw(ColorFilterGenerator.adjustColor(0, 20, 0, 0), color));
        assertNotEquals(color, draw(ColorFilterGenerator.adjustColor(0, 0, 20, 0), color));
        assertNotEquals(color, draw(ColorFilterGenerator.adjustColor(0, 0, 0, 20), color));
        // -50 saturation is grey, and values past the sliders' ends count as the ends.
        int grey = draw(ColorFilterGenerator.adjustColor(0, 0, -50, 0), color);
        // A third argument of −50 leaves red and green within 1 of each other; the tolerance
        // allows for rounding.
        assertEquals(Color.red(grey), Color.green(grey), 1);
        // A first argument of 90 draws the same as 50, so values above 50 are treated as 50.
        assertEquals(draw(ColorFilterGenerator.adjustColor(50, 0, 0, 0), color), draw(ColorFilterGenerator.adjustColor(90, 0, 0, 0), color));
    }
}
