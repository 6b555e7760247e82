package brinofen.stickermakerwhatsapp.Sub;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A photo filter: an ordered list of colour steps run over every pixel of a bitmap in Java. Alpha
 * is kept as it is.
 */
public class Filter {

    private static final int STEP_TONE_CURVES = 0;
    private static final int STEP_BRIGHTNESS = 1;
    private static final int STEP_CONTRAST = 2;
    private static final int STEP_SATURATION = 3;
    private static final int STEP_COLOR_OVERLAY = 4;
    private static final int STEP_VIGNETTE = 5;

    private final ArrayList<Step> steps = new ArrayList<>();

    /**
     * Tone curves through the given control points ({x0, y0, x1, y1, ...}, x rising from 0 to
     * 255), first for all channels together, then for red, green and blue. A null curve changes
     * nothing.
     */
    public Filter addToneCurves(int[] rgbCurve, int[] redCurve, int[] greenCurve, int[] blueCurve) {
        Step step = new Step(STEP_TONE_CURVES);
        int[] rgb = buildCurve(rgbCurve);
        step.red = chain(rgb, buildCurve(redCurve));
        step.green = chain(rgb, buildCurve(greenCurve));
        step.blue = chain(rgb, buildCurve(blueCurve));
        steps.add(step);
        return this;
    }

    /**
     * Adds the amount (-255..255) to each channel.
     */
    public Filter addBrightness(int amount) {
        Step step = new Step(STEP_BRIGHTNESS);
        step.amount = amount;
        steps.add(step);
        return this;
    }

    /**
     * Scales each channel's distance from mid grey; 1 changes nothing.
     */
    public Filter addContrast(float factor) {
        Step step = new Step(STEP_CONTRAST);
        step.amount = factor;
        steps.add(step);
        return this;
    }

    /**
     * Scales the distance of each channel from the pixel's luminance: 0 gives grey, 1 changes
     * nothing, above 1 is more vivid.
     */
    public Filter addSaturation(float factor) {
        Step step = new Step(STEP_SATURATION);
        step.amount = factor;
        steps.add(step);
        return this;
    }

    /**
     * Blends each pixel toward the colour (0..255 per channel) by depth (0..1), weighted by the
     * pixel's own brightness so shadows keep their depth.
     */
    public Filter addColorOverlay(float depth, int red, int green, int blue) {
        Step step = new Step(STEP_COLOR_OVERLAY);
        step.amount = depth;
        step.color = new int[]{red, green, blue};
        steps.add(step);
        return this;
    }

    /**
     * Darkens toward the corners; strength 0..1 is the darkening at the farthest corner.
     */
    public Filter addVignette(float strength) {
        Step step = new Step(STEP_VIGNETTE);
        step.amount = strength;
        steps.add(step);
        return this;
    }

    /**
     * Filters the bitmap in place when it is mutable, otherwise a mutable ARGB_8888 copy, and
     * returns the filtered bitmap.
     */
    public Bitmap processFilter(Bitmap bitmap) {
        Bitmap target = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = target.getWidth();
        int height = target.getHeight();
        int[] pixels = new int[width * height];
        target.getPixels(pixels, 0, width, 0, 0, width, height);

        float centerX = width / 2f;
        float centerY = height / 2f;
        float maxDistanceSquared = centerX * centerX + centerY * centerY;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int pixel = pixels[index];
                int alpha = pixel >>> 24;
                float r = (pixel >> 16) & 0xFF;
                float g = (pixel >> 8) & 0xFF;
                float b = pixel & 0xFF;
                for (Step step : steps) {
                    switch (step.type) {
                        case STEP_TONE_CURVES:
                            r = step.red[clamp(r)];
                            g = step.green[clamp(g)];
                            b = step.blue[clamp(b)];
                            break;
                        case STEP_BRIGHTNESS:
                            r += step.amount;
                            g += step.amount;
                            b += step.amount;
                            break;
                        case STEP_CONTRAST:
                            r = (r - 128) * step.amount + 128;
                            g = (g - 128) * step.amount + 128;
                            b = (b - 128) * step.amount + 128;
                            break;
                        case STEP_SATURATION: {
                            float luminance = 0.299f * r + 0.587f * g + 0.114f * b;
                            r = luminance + (r - luminance) * step.amount;
                            g = luminance + (g - luminance) * step.amount;
                            b = luminance + (b - luminance) * step.amount;
                            break;
                        }
                        case STEP_COLOR_OVERLAY: {
                            float weight = step.amount * (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
                            r += (step.color[0] - r) * weight;
                            g += (step.color[1] - g) * weight;
                            b += (step.color[2] - b) * weight;
                            break;
                        }
                        case STEP_VIGNETTE: {
                            float dx = x - centerX;
                            float dy = y - centerY;
                            float factor = 1 - step.amount * (dx * dx + dy * dy) / maxDistanceSquared;
                            r *= factor;
                            g *= factor;
                            b *= factor;
                            break;
                        }
                    }
                }
                pixels[index] = (alpha << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }
        target.setPixels(pixels, 0, width, 0, 0, width, height);
        return target;
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : (value > 255 ? 255 : Math.round(value));
    }

    /**
     * A 256-entry table joining the control points with straight lines; null gives identity.
     */
    private static int[] buildCurve(int[] points) {
        int[] curve = new int[256];
        for (int i = 0; i < 256; i++) {
            curve[i] = i;
        }
        if (points == null || points.length < 4) {
            return curve;
        }
        for (int p = 0; p + 3 < points.length; p += 2) {
            int x0 = points[p], y0 = points[p + 1], x1 = points[p + 2], y1 = points[p + 3];
            for (int x = x0; x <= x1; x++) {
                curve[x] = x1 == x0 ? y1 : clamp(y0 + (y1 - y0) * (x - x0) / (float) (x1 - x0));
            }
        }
        return curve;
    }

    /**
     * The table that applies first, then second.
     */
    private static int[] chain(int[] first, int[] second) {
        int[] curve = new int[256];
        for (int i = 0; i < 256; i++) {
            curve[i] = second[first[i]];
        }
        return curve;
    }

    private static class Step {
        final int type;
        float amount;
        int[] color;
        int[] red;
        int[] green;
        int[] blue;

        Step(int type) {
            this.type = type;
        }
    }
}
