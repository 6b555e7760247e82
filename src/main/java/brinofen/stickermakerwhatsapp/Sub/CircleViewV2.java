/*
 * Clips the child to a centred circle and strokes a border over it. The base class's dispatchDraw
 * clips the child with the path from createClipPath and then calls onDrawOverChild, which paints
 * the ring on top. Border width and colour are saved to JSON and read back through the setters,
 * and each setter requests a redraw so a change shows on the next draw.
 */
package brinofen.stickermakerwhatsapp.Sub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clips the child to the largest centred circle and draws a border of the given width (px) and
 * colour along its edge.
 */
public class CircleViewV2 extends ShapeOfViewV2 {

    /**
     * Reused for every draw. The constructor sets its style to STROKE so that drawCircle paints a
     * ring rather than a filled disc.
     */
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float borderWidthPx = 0;
    private int borderColor = Color.WHITE;

    public CircleViewV2(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected Path createClipPath(int width, int height) {
        Path path = new Path();
        // The radius is half the shorter side. In a 200x100 view the circle is centred at (100,
        // 50) with radius 50, so it touches the top and bottom edges and leaves the left and right
        // strips clipped away.
        path.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        return path;
    }

    @Override
    protected void onDrawOverChild(Canvas canvas) {
        // The default width of 0 draws no border at all.
        if (borderWidthPx > 0) {
            borderPaint.setStrokeWidth(borderWidthPx);
            borderPaint.setColor(borderColor);
            // The stroke is centred on its circle, so half its width inside keeps it within the
            // clip.
            float radius = Math.max(0, Math.min(getWidth(), getHeight()) / 2f - borderWidthPx / 2f);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, borderPaint);
        }
    }

    public void setBorderWidthPx(float borderWidthPx) {
        // A negative width is stored as 0, which turns the border off.
        this.borderWidthPx = Math.max(0, borderWidthPx);
        requiresShapeUpdate();
    }

    public float getBorderWidth() {
        return borderWidthPx;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        requiresShapeUpdate();
    }

    public int getBorderColor() {
        return borderColor;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject retVal = new JSONObject();
        // parseConfiguration reads this back with optDouble and narrows it to float.
        retVal.put("circleBorderWidth", (double) borderWidthPx);
        retVal.put("circleBorderColor", borderColor);
        return retVal;
    }

    @Override
    public void parseConfiguration(JSONObject configuration) {
        if (configuration == null) {
            return;
        }
        // Values go through the setters, so a negative stored width becomes 0 and the view is
        // redrawn.
        setBorderWidthPx((float) configuration.optDouble("circleBorderWidth", borderWidthPx));
        setBorderColor(configuration.optInt("circleBorderColor", borderColor));
    }
}
