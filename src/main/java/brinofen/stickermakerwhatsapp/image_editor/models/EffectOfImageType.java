/*
 * Lists sixteen named image effects. getFilter maps each constant to a Filter from FilterPack, and
 * processFilter applies it to a bitmap. from() turns a stored name back into a constant, and
 * getThumbnailResource picks a drawable for the picker.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Locale;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.Sub.Filter;
import brinofen.stickermakerwhatsapp.Sub.FilterPack;

public enum EffectOfImageType {


    STAR_LIT,
    BLUE_MESS,
    LIME_STUTTER,
    AWE_STRUCK_VIBE,
    NIGHT_WHISPER,
    CLARENDON,
    OLD_MAN,
    MARS,
    RISE,
    APRIL,
    AMAZON,
    HAAN,
    ADELE,
    CRUZ,
    METROPOLIS,
    AUDREY;


    @Override
    public String toString() {
        // These constant names are already uppercase, so this returns name() unchanged, such as
        // "OLD_MAN", which from() accepts back.
        return name().toUpperCase();
    }

    public String getFriendlyName() {
        // Example: AWE_STRUCK_VIBE becomes "AWE STRUCK VIBE". Because of the spaces, from() does
        // not accept this form.
        return name().toUpperCase().replace("_", " ");
    }


    /**
     * Looks the Filter up again on every call. Each current constant has a case in getFilter, but
     * a new constant added without one would get null there and fail here with
     * NullPointerException.
     */
    public Bitmap processFilter(Context context, Bitmap bitmap) {
        return getFilter(context).processFilter(bitmap);
    }

    public Filter getFilter(Context context) {
        switch (this) {
            case STAR_LIT:
                return FilterPack.getStarLitFilter(context);
            case BLUE_MESS:
                return FilterPack.getBlueMessFilter(context);
            case AWE_STRUCK_VIBE:
                return FilterPack.getAweStruckVibeFilter(context);
            case LIME_STUTTER:
                return FilterPack.getLimeStutterFilter(context);
            case NIGHT_WHISPER:
                return FilterPack.getNightWhisperFilter(context);
            case CLARENDON:
                return FilterPack.getClarendon(context);
            case OLD_MAN:
                return FilterPack.getOldManFilter(context);
            case MARS:
                return FilterPack.getMarsFilter(context);
            case RISE:
                return FilterPack.getRiseFilter(context);
            case APRIL:
                return FilterPack.getAprilFilter(context);
            case AMAZON:
                return FilterPack.getAmazonFilter(context);
            case HAAN:
                return FilterPack.getHaanFilter(context);
            case ADELE:
                return FilterPack.getAdeleFilter(context);
            case CRUZ:
                return FilterPack.getCruzFilter(context);
            case METROPOLIS:
                return FilterPack.getMetropolis(context);
            case AUDREY:
                return FilterPack.getAudreyFilter(context);
        }
        return null;
    }


    /**
     * Locale.ROOT keeps the uppercasing independent of the device language. Under a Turkish locale
     * "rise" would otherwise become "RİSE" and match nothing. Unknown names return null, and a
     * null name throws NullPointerException.
     */
    public static EffectOfImageType from(String name) {
        switch (name.toUpperCase(Locale.ROOT)) {
            case "STAR_LIT":
                return STAR_LIT;
            case "BLUE_MESS":
                return BLUE_MESS;
            case "AWE_STRUCK_VIBE":
                return AWE_STRUCK_VIBE;
            case "LIME_STUTTER":
                return LIME_STUTTER;
            case "NIGHT_WHISPER":
                return NIGHT_WHISPER;
            case "CLARENDON":
                return CLARENDON;
            case "OLD_MAN":
                return OLD_MAN;
            case "MARS":
                return MARS;
            case "RISE":
                return RISE;
            case "APRIL":
                return APRIL;
            case "AMAZON":
                return AMAZON;
            case "HAAN":
                return HAAN;
            case "ADELE":
                return ADELE;
            case "CRUZ":
                return CRUZ;
            case "METROPOLIS":
                return METROPOLIS;
            case "AUDREY":
                return AUDREY;
        }
        return null;
    }


    /**
     * Only the first five constants have their own drawables; the other eleven share the
     * ic_rotate_black fallback.
     */
    public int getThumbnailResource() {
        switch (this) {
            case STAR_LIT:
                return R.drawable.ic_shape_of_layer_circle;
            case BLUE_MESS:
                return R.drawable.ic_shape_of_layer_arc;
            case AWE_STRUCK_VIBE:
                return R.drawable.ic_shape_of_layer_diagonal;
            case LIME_STUTTER:
                return R.drawable.ic_shape_of_layer_polygon;
            case NIGHT_WHISPER:
                return R.drawable.ic_shape_of_layer_star;
        }
        return R.drawable.ic_rotate_black;
    }
}
