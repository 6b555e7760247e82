/*
 * Holds an immutable integer width and height that compare by value. It converts to and from a
 * JSON object with "width" and "height" keys, and builds new sizes from bitmaps, views or scaled
 * copies of another size.
 */
package brinofen.stickermakerwhatsapp.boilerplate.utils;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width=width;
        this.height=height;
    }

    /**
     * The casts truncate toward zero, so 10.9 by 4.2 becomes 10 by 4.
     */
    public Size(double width, double height) {
        this.width=(int)width;
        this.height=(int)height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
    
    public String toWidthXHeightString() {
        return width + " x " + height;
    }
    
    @Override
    public String toString() {
        return "W: " + width + ", H: " + height;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Size)) return false;

        Size v = (Size)o;

        return v.getWidth() == width && v.getHeight() == height;
    }

    @Override
    public int hashCode() {
        // Sizes equal under equals get the same hash, while swapped sides usually differ: 2 x 3
        // hashes to 65 and 3 x 2 to 95.
        return 31 * width + height;
    }

    public static Size from(String str) throws JSONException {
        return from(new JSONObject(str));
    }

    /**
     * getInt throws JSONException when either key is missing or cannot be read as an int.
     */
    public static Size from(JSONObject jo) throws JSONException {
        return new Size(jo.getInt("width"), jo.getInt("height"));
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("width", width);
        jo.put("height", height);

        return jo;
    }

    public static Size from(Bitmap bitmap) {
        if(bitmap == null) return null;

        return new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    public static Size from(View view) {
        if(view == null) return null;

        return new Size(view.getWidth(), view.getHeight());
    }

    public static Size asHalf(Size size) {
        // Integer division drops odd remainders, so 101 x 51 halves to 50 x 25.
        return new Size(size.getWidth()/2, size.getHeight()/2);
    }

    public static Size asDouble(Size size) {
        return new Size(size.getWidth()*2, size.getHeight()*2);
    }

    public static Size multiplyBy(Size size, float factor) {
        // The float products go through the double constructor and are truncated, so 101 x 51 at
        // factor 1.5 gives 151 x 76.
        return new Size(size.getWidth()*factor, size.getHeight()*factor);
    }

}
