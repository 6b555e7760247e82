/*
 * Names five layer shapes. It converts them to and from strings and maps each shape to a drawable
 * thumbnail.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import brinofen.stickermakerwhatsapp.R;

public enum ShapeOfLayerType {
    CIRCLE,
    ARC,
    DIAGONAL,
    POLYGON,
    STAR;

    @Override
    public String toString() {
        return name().toUpperCase();
    }

    public static ShapeOfLayerType from(String string) {

        // Matching ignores case, so "star" or "Star" gives STAR. An unknown string gives null.
        switch (string.toUpperCase()) {

            case "CIRCLE": {
                return CIRCLE;
            }
            case "ARC": {
                return ARC;
            }
            case "DIAGONAL": {
                return DIAGONAL;
            }
            case "POLYGON": {
                return POLYGON;
            }
            case "STAR": {
                return STAR;
            }
        }
        return null;
    }

    public int getThumbnailResource(){
        switch (this){
            case CIRCLE:{
                return R.drawable.ic_shape_of_layer_circle;
            }
            case ARC:{
                return R.drawable.ic_shape_of_layer_arc;
            }
            case DIAGONAL:{
                return R.drawable.ic_shape_of_layer_diagonal;
            }
            case POLYGON:{
                return R.drawable.ic_shape_of_layer_polygon;
            }
            case STAR:{
                return R.drawable.ic_shape_of_layer_star;
            }
        }
        // Zero is reached only by a constant without a case, and all five constants here have one.
        return 0;
    }
}
