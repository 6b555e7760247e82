/*
 * Extends RectF with a per-rectangle blur radius, defaulting to 1, plus two overlap tests that
 * differ on whether touching edges count.
 */
package brinofen.stickermakerwhatsapp.background_blur;

import android.graphics.RectF;

public class RectF2 extends RectF {

    public int blurRadius = 1;

    public RectF2(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
        blurRadius = 1;
    }

    /**
     * Strict comparisons, so rectangles that share only an edge do not overlap; intersects2 uses
     * <= and counts them.
     */
    public boolean overlaps(RectF r) {
        return this.left < r.left + r.width() && this.left + this.width() > r.left &&
                this.top < r.top + r.height() && this.top + this.height() > r.top;
    }

    public static boolean intersects2(RectF a, RectF b) {
        return a.left <= b.right && b.left <= a.right &&
                a.top <= b.bottom && b.top <= a.bottom;
    }
}
