package brinofen.stickermakerwhatsapp.image_editor.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds one colour filter from the image layer's brightness, contrast, saturation and hue
 * sliders, each -50..50 with 0 meaning unchanged.
 */
public class ColorFilterGenerator {

    /**
     * Brightness adds up to +-100 to each channel; contrast scales about mid grey from 0.5x to
     * 1.5x; saturation goes from grey (-50) to double (50); hue turns the colours by up to +-180
     * degrees. All zero gives the identity matrix.
     */
    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.postConcat(createHueMatrix(clamp(hue) * 180f / 50f));
        colorMatrix.postConcat(createSaturationMatrix(1 + clamp(saturation) / 50f));
        colorMatrix.postConcat(createContrastMatrix(1 + clamp(contrast) / 100f));
        colorMatrix.postConcat(createBrightnessMatrix(clamp(brightness) * 2f));
        return new ColorMatrixColorFilter(colorMatrix);
    }

    private static int clamp(int value) {
        return Math.max(-50, Math.min(50, value));
    }

    private static ColorMatrix createBrightnessMatrix(float offset) {
        return new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix createContrastMatrix(float scale) {
        float translate = 128f * (1 - scale);
        return new ColorMatrix(new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix createSaturationMatrix(float saturation) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(saturation);
        return colorMatrix;
    }

    /**
     * Rotation of the colours about the grey axis, with luminance weights so greys stay grey.
     */
    private static ColorMatrix createHueMatrix(float degrees) {
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        return new ColorMatrix(new float[]{
                lumR + cos * (1 - lumR) + sin * (-lumR), lumG + cos * (-lumG) + sin * (-lumG), lumB + cos * (-lumB) + sin * (1 - lumB), 0, 0,
                lumR + cos * (-lumR) + sin * 0.143f, lumG + cos * (1 - lumG) + sin * 0.140f, lumB + cos * (-lumB) + sin * -0.283f, 0, 0,
                lumR + cos * (-lumR) + sin * (-(1 - lumR)), lumG + cos * (-lumG) + sin * lumG, lumB + cos * (1 - lumB) + sin * lumB, 0, 0,
                0, 0, 0, 1, 0});
    }
}
