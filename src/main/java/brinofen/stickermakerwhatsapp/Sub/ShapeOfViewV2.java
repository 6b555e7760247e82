package brinofen.stickermakerwhatsapp.Sub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.TypedValue;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FrameLayout that clips its child to a shape. Each subclass gives the shape as a path for the
 * current size and keeps its settings in JSON under the keys the shape chooser writes.
 */
public abstract class ShapeOfViewV2 extends FrameLayout {

    public static final int POSITION_BOTTOM = 1;
    public static final int POSITION_TOP = 2;
    public static final int POSITION_LEFT = 3;
    public static final int POSITION_RIGHT = 4;

    private final Path clipPath = new Path();
    private boolean isClipPathDirty = true;

    public ShapeOfViewV2(Context context) {
        super(context);
        // The border of some shapes is drawn by this view, so drawing must not be skipped.
        setWillNotDraw(false);
    }

    /**
     * The shape for a view of the given size, in view coordinates.
     */
    protected abstract Path createClipPath(int width, int height);

    /**
     * The settings of this shape, under the keys parseConfiguration reads.
     */
    public abstract JSONObject toJsonObject() throws JSONException;

    /**
     * Applies the settings found in the configuration. A missing key, or a null configuration,
     * keeps the current value.
     */
    public abstract void parseConfiguration(JSONObject configuration);

    /**
     * Called by the setters: the path is rebuilt before the next draw.
     */
    protected void requiresShapeUpdate() {
        isClipPathDirty = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        isClipPathDirty = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        if (isClipPathDirty) {
            clipPath.reset();
            clipPath.addPath(createClipPath(getWidth(), getHeight()));
            isClipPathDirty = false;
        }
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
        onDrawOverChild(canvas);
    }

    /**
     * Drawn after the clipped child, e.g. a border. Nothing by default.
     */
    protected void onDrawOverChild(Canvas canvas) {
    }

    protected float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Builds an edge shape whose bottom edge is the shaped one through bottomEdgePathBuilder, then
     * turns it so the shaped edge lies at the given position.
     */
    protected static Path orientBottomEdgePath(int position, int width, int height, BottomEdgePathBuilder bottomEdgePathBuilder) {
        boolean isSideways = position == POSITION_LEFT || position == POSITION_RIGHT;
        Path path = isSideways
                ? bottomEdgePathBuilder.build(height, width)
                : bottomEdgePathBuilder.build(width, height);
        Matrix matrix = new Matrix();
        switch (position) {
            case POSITION_TOP:
                // Mirror top to bottom.
                matrix.setValues(new float[]{1, 0, 0, 0, -1, height, 0, 0, 1});
                break;
            case POSITION_RIGHT:
                // Swap the axes: the bottom edge (y = width) becomes the right edge (x = width).
                matrix.setValues(new float[]{0, 1, 0, 1, 0, 0, 0, 0, 1});
                break;
            case POSITION_LEFT:
                // Swap the axes, then mirror left to right.
                matrix.setValues(new float[]{0, -1, width, 1, 0, 0, 0, 0, 1});
                break;
            default:
                return path;
        }
        path.transform(matrix);
        return path;
    }

    protected interface BottomEdgePathBuilder {
        Path build(int width, int height);
    }
}
