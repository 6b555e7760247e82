package brinofen.stickermakerwhatsapp.image_editor.utils;

import android.graphics.Bitmap;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

/**
 * Blurs whole bitmaps in Java, so any radius works (the image blur slider goes up to 250).
 */
public class BlurBuilder {

    /**
     * A new bitmap of the same size, blurred with the given radius in pixels (kept within 1..250);
     * the source is left as it is. Three box blur passes in each direction come close to a
     * Gaussian blur. Null when the source is null or recycled, or memory runs out.
     */
    public static Bitmap blurFullImage(Bitmap source, int radius) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        radius = Math.max(1, Math.min(250, radius));
        try {
            int width = source.getWidth();
            int height = source.getHeight();
            int[] pixels = new int[width * height];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            // Colours are weighted by their alpha while blurring, so transparent pixels add no
            // dark fringe around the edges of a cut-out image.
            premultiply(pixels, true);
            int[] buffer = new int[width * height];
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, buffer, width, height, radius, true);
                boxBlur(buffer, pixels, width, height, radius, false);
            }
            premultiply(pixels, false);
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            return result;
        } catch (OutOfMemoryError e) {
            FbbUtils.logError("BlurBuilder", "blurFullImage : " + e);
            return null;
        }
    }

    /**
     * One box blur along rows (horizontal) or columns, with a running sum per channel; pixels
     * past the edge repeat the edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int windowSize = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            long sumA = 0, sumR = 0, sumG = 0, sumB = 0;
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[start + clampIndex(i, length) * step];
                sumA += pixel >>> 24;
                sumR += (pixel >> 16) & 0xFF;
                sumG += (pixel >> 8) & 0xFF;
                sumB += pixel & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (int) (sumA / windowSize) << 24
                        | (int) (sumR / windowSize) << 16
                        | (int) (sumG / windowSize) << 8
                        | (int) (sumB / windowSize);
                int outgoing = in[start + clampIndex(i - radius, length) * step];
                int incoming = in[start + clampIndex(i + radius + 1, length) * step];
                sumA += (incoming >>> 24) - (outgoing >>> 24);
                sumR += ((incoming >> 16) & 0xFF) - ((outgoing >> 16) & 0xFF);
                sumG += ((incoming >> 8) & 0xFF) - ((outgoing >> 8) & 0xFF);
                sumB += (incoming & 0xFF) - (outgoing & 0xFF);
            }
        }
    }

    private static void premultiply(int[] pixels, boolean multiply) {
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int alpha = pixel >>> 24;
            if (alpha == 255) {
                continue;
            }
            if (alpha == 0) {
                pixels[i] = 0;
                continue;
            }
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            if (multiply) {
                r = r * alpha / 255;
                g = g * alpha / 255;
                b = b * alpha / 255;
            } else {
                r = Math.min(255, r * 255 / alpha);
                g = Math.min(255, g * 255 / alpha);
                b = Math.min(255, b * 255 / alpha);
            }
            pixels[i] = alpha << 24 | r << 16 | g << 8 | b;
        }
    }

    private static int clampIndex(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
