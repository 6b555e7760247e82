package brinofen.stickermakerwhatsapp.Sub;

import android.content.Context;
import android.graphics.Path;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clips the child to a star in the largest centred circle, one point at the top. The inner
 * corners lie on a circle of half the outer radius.
 */
public class StarViewV2 extends ShapeOfViewV2 {

    private int noOfPoints = 5;

    public StarViewV2(Context context) {
        super(context);
    }

    @Override
    protected Path createClipPath(int width, int height) {
        float centerX = width / 2f;
        float centerY = height / 2f;
        float outerRadius = Math.min(width, height) / 2f;
        float innerRadius = outerRadius / 2f;
        Path path = new Path();
        // Outer and inner corners alternate, so there are twice as many corners as points.
        int corners = noOfPoints * 2;
        for (int i = 0; i < corners; i++) {
            double angle = -Math.PI / 2 + Math.PI * i / noOfPoints;
            float radius = i % 2 == 0 ? outerRadius : innerRadius;
            float x = centerX + (float) (radius * Math.cos(angle));
            float y = centerY + (float) (radius * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }

    /**
     * A star needs at least 3 points.
     */
    public void setNoOfPoints(int noOfPoints) {
        this.noOfPoints = Math.max(3, noOfPoints);
        requiresShapeUpdate();
    }

    public int getNoOfPoints() {
        return noOfPoints;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject retVal = new JSONObject();
        retVal.put("starNumberOfPoints", noOfPoints);
        return retVal;
    }

    @Override
    public void parseConfiguration(JSONObject configuration) {
        if (configuration == null) {
            return;
        }
        setNoOfPoints(configuration.optInt("starNumberOfPoints", noOfPoints));
    }
}
