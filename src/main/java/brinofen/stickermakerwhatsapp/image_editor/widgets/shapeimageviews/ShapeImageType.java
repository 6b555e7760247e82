/*
 * Each shape constant maps to a drawable id for its thumbnail, and `from` turns a case-insensitive
 * name back into a constant. Keys that match no constant give null, and a null key throws when it
 * is upper-cased.
 */
package brinofen.stickermakerwhatsapp.image_editor.widgets.shapeimageviews;

import brinofen.stickermakerwhatsapp.R;

public enum  ShapeImageType {

    CIRCLE,
    HEART,
    STAR,
    DIAMOND,
    ;

    @Override
    public String toString() {
        return this.name().toUpperCase();
    }

    public ShapeImageType from(String key) {
        switch (key.toUpperCase()) {
            case "CIRCLE" :
                return CIRCLE;
            case "HEART" :
                return HEART;
            case "STAR" :
                return STAR;
            case "DIAMOND" :
                return DIAMOND;
            default:
                return null;
        }
    }

    /**
     * The `return 0` after the switch is needed only because Java does not treat a switch over an
     * enum as exhaustive; all four constants return inside it.
     */
    public int getThumbnailResource() {
        switch (this) {
            case CIRCLE: return R.drawable.ic_text_color_black;
            case HEART: return R.drawable.ic_close_black;
            case STAR: return R.drawable.ic_delete_black;
            case DIAMOND: return R.drawable.ic_arrow_bottom_black;
        }
        return 0;
    }

}
