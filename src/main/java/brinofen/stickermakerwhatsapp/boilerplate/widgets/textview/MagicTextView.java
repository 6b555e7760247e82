package brinofen.stickermakerwhatsapp.boilerplate.widgets.textview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.editor.TextLayer;

import java.util.ArrayList;

/**
 * The text view of a {@link TextLayer}. On top of a plain TextView it draws, in this order, any
 * number of outer shadows, an outline (stroke) and the text fill, which a foreground drawable
 * (the text pattern) can replace inside the glyphs. A non-zero curving angle bends the text, as
 * one line, along a circular arc of that many degrees: positive angles arch upwards, negative
 * ones sag downwards, and the arc's length equals the text's width.
 */
@SuppressLint("AppCompatCustomView")
public class MagicTextView extends TextView {

    private static class OuterShadow {
        final float radius;
        final float dx;
        final float dy;
        final int color;

        OuterShadow(float radius, float dx, float dy, int color) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }
    }

    /**
     * Bounds of the curved text relative to the arc's centre, and the arc's radius.
     */
    private static class CurveGeometry {
        float radius;
        float width;
        float top;
        float bottom;
    }

    TextLayer textLayer;
    ArrayList<OuterShadow> outerShadows = new ArrayList<>();
    Drawable foregroundDrawable;
    float strokeWidth = 0;
    int strokeColor = Color.TRANSPARENT;
    int curvingAngle = 0;

    /**
     * While true, the text colour and shadow changes made for the drawing passes do not schedule
     * another draw.
     */
    boolean isFrozen = false;
    final Paint foregroundPaint = new Paint();
    final Path curvePath = new Path();
    final RectF curveOval = new RectF();

    public MagicTextView(Context context, TextLayer textLayer) {
        super(context);
        this.textLayer = textLayer;
        foregroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    //region Setters
    /**
     * The drawable fills the text in place of the text colour; null brings the colour back.
     */
    public void setForegroundDrawable(Drawable foregroundDrawable) {
        this.foregroundDrawable = foregroundDrawable;
        invalidate();
    }

    public void setStroke(float width, int color) {
        this.strokeWidth = width;
        this.strokeColor = color;
        updateInsets();
        invalidate();
    }

    public void addOuterShadow(float radius, float dx, float dy, int color) {
        outerShadows.add(new OuterShadow(radius, dx, dy, color));
        updateInsets();
        invalidate();
    }

    public void clearOuterShadows() {
        outerShadows.clear();
        updateInsets();
        invalidate();
    }

    /**
     * Clamped to -360..360 degrees; 0 draws the text straight.
     */
    public void setCurvingAngle(int curvingAngle) {
        int newCurvingAngle = Math.max(-360, Math.min(360, curvingAngle));
        if (this.curvingAngle != newCurvingAngle) {
            this.curvingAngle = newCurvingAngle;
            requestLayout();
            invalidate();
        }
    }

    //endregion Setters

    /**
     * The padding keeps the outline and the shadows inside the view, so the layer does not clip
     * them.
     */
    private void updateInsets() {
        int inset = getInsetForEffects();
        if (inset != getPaddingLeft() || inset != getPaddingTop() || inset != getPaddingRight() || inset != getPaddingBottom()) {
            setPadding(inset, inset, inset, inset);
        }
    }

    private int getInsetForEffects() {
        float inset = strokeWidth / 2;
        for (OuterShadow outerShadow : outerShadows) {
            inset = Math.max(inset, outerShadow.radius + Math.max(Math.abs(outerShadow.dx), Math.abs(outerShadow.dy)));
        }
        return (int) Math.ceil(inset);
    }

    //region Drawing
    @Override
    public void invalidate() {
        if (!isFrozen) {
            super.invalidate();
        }
    }

    @Override
    public void requestLayout() {
        if (!isFrozen) {
            super.requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (curvingAngle != 0) {
            CurveGeometry curveGeometry = getCurveGeometry(getCurvedText());
            if (curveGeometry != null) {
                int desiredWidth = (int) Math.ceil(curveGeometry.width) + getPaddingLeft() + getPaddingRight();
                int desiredHeight = (int) Math.ceil(curveGeometry.bottom - curveGeometry.top) + getPaddingTop() + getPaddingBottom();
                setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        isFrozen = true;
        ColorStateList textColors = getTextColors();
        int textColor = getCurrentTextColor();
        TextPaint paint = getPaint();
        try {
            for (OuterShadow outerShadow : outerShadows) {
                setShadowLayerForPass(outerShadow.radius, outerShadow.dx, outerShadow.dy, outerShadow.color);
                drawTextPass(canvas, textColor);
            }

            if (strokeWidth > 0) {
                // A transparent shadow as wide as the stroke only widens the area TextView draws
                // into, so the outline of the outermost glyphs is not cut.
                setShadowLayerForPass(strokeWidth, 0, 0, Color.TRANSPARENT);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeMiter(10);
                paint.setStrokeWidth(strokeWidth);
                drawTextPass(canvas, strokeColor);
                paint.setStyle(Paint.Style.FILL);
            }

            setShadowLayerForPass(0, 0, 0, Color.TRANSPARENT);
            if (foregroundDrawable != null) {
                // The text is drawn into its own layer, then the drawable is composited onto it
                // with SRC_IN, so the drawable shows only where the glyphs are.
                int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
                drawTextPass(canvas, textColor);
                canvas.saveLayer(0, 0, getWidth(), getHeight(), foregroundPaint);
                foregroundDrawable.setBounds(0, 0, getWidth(), getHeight());
                foregroundDrawable.draw(canvas);
                canvas.restoreToCount(saveCount);
            } else {
                drawTextPass(canvas, textColor);
            }
        } catch (Exception e) {
            FbbUtils.logError("MagicTextView", "onDraw failed for " + textLayer + " : " + e);
        } finally {
            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColors);
            isFrozen = false;
        }
    }

    /**
     * Straight text takes the shadow through TextView, which widens its drawing area by it; curved
     * text is drawn directly with the paint.
     */
    private void setShadowLayerForPass(float radius, float dx, float dy, int color) {
        if (curvingAngle == 0) {
            setShadowLayer(radius, dx, dy, color);
        } else if (radius > 0) {
            getPaint().setShadowLayer(radius, dx, dy, color);
        } else {
            getPaint().clearShadowLayer();
        }
    }

    private void drawTextPass(Canvas canvas, int color) {
        if (curvingAngle == 0) {
            setTextColor(color);
            super.onDraw(canvas);
        } else {
            drawCurvedText(canvas, color);
        }
    }

    private String getCurvedText() {
        return getText().toString().replace('\n', ' ');
    }

    /**
     * For an arc of sweep s (radians) the radius is textWidth / s. The bounds are those of the
     * ring sector between the glyph tops and bottoms: e.g. 90 degrees over 300 px of text gives a
     * radius of about 191 px.
     */
    private CurveGeometry getCurveGeometry(String text) {
        TextPaint paint = getPaint();
        float textWidth = paint.measureText(text);
        if (textWidth <= 0 || curvingAngle == 0) {
            return null;
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float ascent = -fontMetrics.ascent;
        float descent = fontMetrics.descent;
        double sweep = Math.toRadians(Math.abs(curvingAngle));
        double halfSweep = sweep / 2;

        CurveGeometry curveGeometry = new CurveGeometry();
        curveGeometry.radius = (float) (textWidth / sweep);
        // Arching text has its glyph tops outside the circle, sagging text has them inside.
        float outerRadius = curveGeometry.radius + (curvingAngle > 0 ? ascent : descent);
        float innerRadius = Math.max(0, curveGeometry.radius - (curvingAngle > 0 ? descent : ascent));
        curveGeometry.width = (float) (halfSweep >= Math.PI / 2 ? 2 * outerRadius : 2 * outerRadius * Math.sin(halfSweep));
        // Computed for an arch (centre below the text), then mirrored for a sag.
        float top = -outerRadius;
        float bottom = (float) -(Math.cos(halfSweep) >= 0 ? innerRadius * Math.cos(halfSweep) : outerRadius * Math.cos(halfSweep));
        if (curvingAngle > 0) {
            curveGeometry.top = top;
            curveGeometry.bottom = bottom;
        } else {
            curveGeometry.top = -bottom;
            curveGeometry.bottom = -top;
        }
        return curveGeometry;
    }

    private void drawCurvedText(Canvas canvas, int color) {
        String text = getCurvedText();
        CurveGeometry curveGeometry = getCurveGeometry(text);
        if (curveGeometry == null) {
            return;
        }
        TextPaint paint = getPaint();
        paint.setColor(color);

        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float height = curveGeometry.bottom - curveGeometry.top;
        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + (contentHeight - height) / 2f - curveGeometry.top;
        float radius = curveGeometry.radius;
        curveOval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // Both arcs run from left to right, so the glyphs stand upright: over the top of the
        // circle clockwise for an arch, under the bottom counter-clockwise for a sag.
        float sweepDegrees = Math.abs(curvingAngle);
        curvePath.reset();
        if (curvingAngle > 0) {
            curvePath.addArc(curveOval, 270 - sweepDegrees / 2, sweepDegrees);
        } else {
            curvePath.addArc(curveOval, 90 + sweepDegrees / 2, -sweepDegrees);
        }
        canvas.drawTextOnPath(text, curvePath, 0, 0, paint);
    }
    //endregion Drawing
}
