package brinofen.stickermakerwhatsapp.Sub;

import android.content.Context;

/**
 * The named photo filters offered by the image effect chooser. Each is a different mix of tone
 * curves and colour steps, computed in Java by Filter. The context is not needed for any of them.
 */
public class FilterPack {

    /**
     * Cool and crisp: deeper shadows, bright highlights, a slight blue cast.
     */
    public static Filter getStarLitFilter(Context context) {
        return new Filter()
                .addToneCurves(new int[]{0, 0, 34, 6, 69, 23, 100, 58, 150, 154, 176, 196, 207, 233, 255, 255}, null, null, null)
                .addColorOverlay(0.08f, 120, 150, 255);
    }

    /**
     * Washed blue: blue lifted, reds pulled down and colours muted.
     */
    public static Filter getBlueMessFilter(Context context) {
        return new Filter()
                .addToneCurves(null, new int[]{0, 0, 128, 112, 255, 235}, null, new int[]{0, 30, 128, 150, 255, 255})
                .addSaturation(0.8f)
                .addBrightness(10);
    }

    /**
     * Vivid and warm with a magenta lean.
     */
    public static Filter getAweStruckVibeFilter(Context context) {
        return new Filter()
                .addToneCurves(null, new int[]{0, 0, 80, 90, 255, 255}, new int[]{0, 0, 128, 118, 255, 245}, new int[]{0, 10, 128, 138, 255, 255})
                .addSaturation(1.4f)
                .addContrast(1.1f);
    }

    /**
     * Lime: greens lifted, blues lowered.
     */
    public static Filter getLimeStutterFilter(Context context) {
        return new Filter()
                .addToneCurves(null, null, new int[]{0, 0, 100, 130, 255, 255}, new int[]{0, 0, 128, 100, 255, 220})
                .addSaturation(1.1f);
    }

    /**
     * Night: darker, muted and blue.
     */
    public static Filter getNightWhisperFilter(Context context) {
        return new Filter()
                .addBrightness(-30)
                .addSaturation(0.55f)
                .addColorOverlay(0.25f, 40, 60, 140)
                .addVignette(0.4f);
    }

    /**
     * Bright and punchy: more contrast and colour, cool shadows and warm highlights.
     */
    public static Filter getClarendon(Context context) {
        return new Filter()
                .addToneCurves(null, new int[]{0, 0, 128, 128, 255, 255}, null, new int[]{0, 30, 128, 128, 255, 230})
                .addContrast(1.25f)
                .addSaturation(1.3f);
    }

    /**
     * Old photo: faded blacks, little colour and a brown tone.
     */
    public static Filter getOldManFilter(Context context) {
        return new Filter()
                .addToneCurves(new int[]{0, 40, 255, 230}, null, null, null)
                .addSaturation(0.2f)
                .addColorOverlay(0.35f, 160, 120, 80);
    }

    /**
     * Mars: red and orange with more contrast.
     */
    public static Filter getMarsFilter(Context context) {
        return new Filter()
                .addToneCurves(null, new int[]{0, 20, 128, 165, 255, 255}, new int[]{0, 0, 128, 110, 255, 230}, new int[]{0, 0, 128, 90, 255, 200})
                .addContrast(1.15f);
    }

    /**
     * Rise: warm glow, lifted shadows, softer contrast.
     */
    public static Filter getRiseFilter(Context context) {
        return new Filter()
                .addToneCurves(new int[]{0, 30, 255, 255}, null, null, null)
                .addContrast(0.9f)
                .addColorOverlay(0.15f, 255, 200, 140);
    }

    /**
     * April: soft pastel pink, a little brighter and less saturated.
     */
    public static Filter getAprilFilter(Context context) {
        return new Filter()
                .addBrightness(15)
                .addSaturation(0.85f)
                .addColorOverlay(0.15f, 255, 170, 200);
    }

    /**
     * Amazon: rich greens and teals.
     */
    public static Filter getAmazonFilter(Context context) {
        return new Filter()
                .addToneCurves(null, new int[]{0, 0, 128, 110, 255, 240}, new int[]{0, 10, 128, 145, 255, 255}, new int[]{0, 10, 128, 135, 255, 245})
                .addSaturation(1.2f);
    }

    /**
     * Haan: muted with a green-yellow cast and firmer contrast.
     */
    public static Filter getHaanFilter(Context context) {
        return new Filter()
                .addSaturation(0.7f)
                .addContrast(1.2f)
                .addColorOverlay(0.12f, 200, 220, 120);
    }

    /**
     * Adele: black and white with strong contrast.
     */
    public static Filter getAdeleFilter(Context context) {
        return new Filter()
                .addSaturation(0f)
                .addContrast(1.3f);
    }

    /**
     * Cruz: cool monochrome, grey tinted blue.
     */
    public static Filter getCruzFilter(Context context) {
        return new Filter()
                .addSaturation(0f)
                .addColorOverlay(0.3f, 110, 150, 210);
    }

    /**
     * Metropolis: dark, hard black and white with a vignette.
     */
    public static Filter getMetropolis(Context context) {
        return new Filter()
                .addSaturation(0f)
                .addToneCurves(new int[]{0, 0, 64, 30, 192, 225, 255, 255}, null, null, null)
                .addVignette(0.5f);
    }

    /**
     * Audrey: soft warm monochrome with lifted blacks.
     */
    public static Filter getAudreyFilter(Context context) {
        return new Filter()
                .addSaturation(0f)
                .addToneCurves(new int[]{0, 25, 255, 245}, null, null, null)
                .addColorOverlay(0.2f, 230, 200, 170);
    }
}
