/*
 * Maps a text value or a Size to one of two orientations, falling back to PORTRAIT for null or
 * unrecognised text.
 */
package brinofen.stickermakerwhatsapp.boilerplate.utils;

public enum Orientation {

    PORTRAIT, LANDSCAPE;

    @Override
    public String toString() {
        return this.name().toUpperCase();
    }

    public static Orientation from(String value) {
        if(value == null) {
            return PORTRAIT;
        }

        switch (value.toUpperCase()) {
            case "PORTRAIT": return PORTRAIT;
            case "LANDSCAPE": return LANDSCAPE;
            default: return PORTRAIT;
        }
    }

    /**
     * Only a strictly taller size is PORTRAIT, so a square such as 100 x 100 counts as LANDSCAPE.
     */
    public static Orientation from(Size size) {
        if(size.getHeight() > size.getWidth()) {
            return PORTRAIT;
        } else {
            return LANDSCAPE;
        }
    }
    
}
