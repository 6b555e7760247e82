/*
 * Cuts one edge of the child along a straight slope. createClipPath hands a builder to
 * orientBottomEdgePath, which first draws the shape as if the cut edge were at the bottom,
 * swapping width and height for left and right positions, and then mirrors or turns it into place.
 * Angle, direction and position are saved in JSON and restored through the setters, and each
 * setter marks the path to be rebuilt before the next draw.
 */
package brinofen.stickermakerwhatsapp.Sub;

import android.content.Context;
import android.graphics.Path;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cuts one edge of the child along a slope of the given angle (degrees). Direction 1 keeps the
 * left (or top) end of that edge whole and cuts toward the other end; 2 does the reverse.
 */
public class DiagonalViewV2 extends ShapeOfViewV2 {

    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;

    private int diagonalAngle = 20;
    private int diagonalDirection = DIRECTION_LEFT;
    private int diagonalPosition = POSITION_BOTTOM;

    public DiagonalViewV2(Context context) {
        super(context);
    }

    @Override
    protected Path createClipPath(int width, int height) {
        return orientBottomEdgePath(diagonalPosition, width, height, new BottomEdgePathBuilder() {
            @Override
            public Path build(int w, int h) {
                // The cut drops by tan(angle) across the edge, at most the whole view. Angles are
                // taken within 0..89 so the slope stays finite.
                double angle = Math.toRadians(Math.max(0, Math.min(89, diagonalAngle)));
                // Example: with w = 400, h = 300 and an angle of 20, tan is about 0.364, so the
                // drop is about 145.6 and one bottom corner moves up to y ≈ 154.4. At 45 degrees
                // the drop would be 400, but it is capped at 300, so the cut reaches the top
                // corner and the shape becomes a triangle.
                float drop = (float) Math.min(h, w * Math.tan(angle));
                Path path = new Path();
                // The top edge is always kept whole; only the bottom edge of the unturned shape is
                // cut.
                path.moveTo(0, 0);
                path.lineTo(w, 0);
                // Any value other than 2 takes the else branch. That branch raises the right
                // corner and keeps the left end whole.
                if (diagonalDirection == DIRECTION_RIGHT) {
                    path.lineTo(w, h);
                    path.lineTo(0, h - drop);
                } else {
                    path.lineTo(w, h - drop);
                    path.lineTo(0, h);
                }
                path.close();
                return path;
            }
        });
    }

    public void setDiagonalAngle(int diagonalAngle) {
        // The angle is stored as given, so it round-trips through JSON unchanged. It is limited to
        // 0..89 only when the path is built.
        this.diagonalAngle = diagonalAngle;
        requiresShapeUpdate();
    }

    public int getDiagonalAngle() {
        return diagonalAngle;
    }

    public void setDiagonalDirection(int diagonalDirection) {
        this.diagonalDirection = diagonalDirection;
        requiresShapeUpdate();
    }

    public int getDiagonalDirection() {
        return diagonalDirection;
    }

    public void setDiagonalPosition(int diagonalPosition) {
        this.diagonalPosition = diagonalPosition;
        requiresShapeUpdate();
    }

    public int getDiagonalPosition() {
        return diagonalPosition;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject retVal = new JSONObject();
        retVal.put("diagonalAngle", diagonalAngle);
        retVal.put("diagonalDirection", diagonalDirection);
        retVal.put("diagonalPosition", diagonalPosition);
        return retVal;
    }

    @Override
    public void parseConfiguration(JSONObject configuration) {
        if (configuration == null) {
            return;
        }
        // The current value is the fallback, so a missing key leaves that setting unchanged.
        setDiagonalAngle(configuration.optInt("diagonalAngle", diagonalAngle));
        setDiagonalDirection(configuration.optInt("diagonalDirection", diagonalDirection));
        setDiagonalPosition(configuration.optInt("diagonalPosition", diagonalPosition));
    }
}
