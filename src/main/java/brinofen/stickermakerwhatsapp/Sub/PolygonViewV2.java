/*
 * Clips the child to a regular polygon. createClipPath spaces noOfSides corners evenly around the
 * largest centred circle and joins them into a closed path. The side count is stored in JSON and
 * restored through setNoOfSides, which enforces the minimum and requests a redraw.
 */
package brinofen.stickermakerwhatsapp.Sub;

import android.content.Context;
import android.graphics.Path;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clips the child to a regular polygon inscribed in the largest centred circle, one corner at
 * the top.
 */
public class PolygonViewV2 extends ShapeOfViewV2 {

    private int noOfSides = 4;

    public PolygonViewV2(Context context) {
        super(context);
    }

    @Override
    protected Path createClipPath(int width, int height) {
        float centerX = width / 2f;
        float centerY = height / 2f;
        float radius = Math.min(width, height) / 2f;
        Path path = new Path();
        for (int i = 0; i < noOfSides; i++) {
            // The first corner is at -π/2, straight up, because screen y grows downward. With 4
            // sides in a 200x200 view the corners are (100, 0), (200, 100), (100, 200) and (0,
            // 100), which gives a diamond rather than an upright square.
            double angle = -Math.PI / 2 + 2 * Math.PI * i / noOfSides;
            float x = centerX + (float) (radius * Math.cos(angle));
            float y = centerY + (float) (radius * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // Closing the path adds the last side, back to the first corner.
        path.close();
        return path;
    }

    /**
     * Fewer than 3 sides make no polygon, so 3 is the least.
     */
    public void setNoOfSides(int noOfSides) {
        this.noOfSides = Math.max(3, noOfSides);
        requiresShapeUpdate();
    }

    public int getNoOfSides() {
        return noOfSides;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject retVal = new JSONObject();
        retVal.put("polygonNumberOfSides", noOfSides);
        return retVal;
    }

    @Override
    public void parseConfiguration(JSONObject configuration) {
        if (configuration == null) {
            return;
        }
        // The value goes through the setter, so a stored count below 3 is raised to 3.
        setNoOfSides(configuration.optInt("polygonNumberOfSides", noOfSides));
    }
}
