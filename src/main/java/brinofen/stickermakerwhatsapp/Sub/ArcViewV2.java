package brinofen.stickermakerwhatsapp.Sub;

import android.content.Context;
import android.graphics.Path;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clips one edge of the child to an arc. The height is in dp; crop direction 1 cuts the arc into
 * the view, 2 lets it bulge out with the corners cut away.
 */
public class ArcViewV2 extends ShapeOfViewV2 {

    public static final int CROP_INSIDE = 1;
    public static final int CROP_OUTSIDE = 2;

    private int arcHeight = 40;
    private int cropDirection = CROP_OUTSIDE;
    private int arcPosition = POSITION_BOTTOM;

    public ArcViewV2(Context context) {
        super(context);
    }

    @Override
    protected Path createClipPath(int width, int height) {
        // The arc never takes more than the whole view.
        final float arcHeightPx = Math.min(dpToPx(arcHeight), arcPosition == POSITION_LEFT || arcPosition == POSITION_RIGHT ? width : height);
        return orientBottomEdgePath(arcPosition, width, height, new BottomEdgePathBuilder() {
            @Override
            public Path build(int w, int h) {
                Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(w, 0);
                // A quadratic curve peaks halfway to its control point, so the control point sits
                // at twice the arc height.
                if (cropDirection == CROP_INSIDE) {
                    path.lineTo(w, h);
                    path.quadTo(w / 2f, h - 2 * arcHeightPx, 0, h);
                } else {
                    path.lineTo(w, h - arcHeightPx);
                    path.quadTo(w / 2f, h + arcHeightPx, 0, h - arcHeightPx);
                }
                path.close();
                return path;
            }
        });
    }

    public void setArcHeight(int arcHeight) {
        this.arcHeight = Math.max(0, arcHeight);
        requiresShapeUpdate();
    }

    public int getArcHeight() {
        return arcHeight;
    }

    public void setCropDirection(int cropDirection) {
        this.cropDirection = cropDirection;
        requiresShapeUpdate();
    }

    public int getCropDirection() {
        return cropDirection;
    }

    public void setArcPosition(int arcPosition) {
        this.arcPosition = arcPosition;
        requiresShapeUpdate();
    }

    public int getArcPosition() {
        return arcPosition;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject retVal = new JSONObject();
        retVal.put("arcHeight", arcHeight);
        return retVal;
    }

    @Override
    public void parseConfiguration(JSONObject configuration) {
        if (configuration == null) {
            return;
        }
        setArcHeight(configuration.optInt("arcHeight", arcHeight));
    }
}
