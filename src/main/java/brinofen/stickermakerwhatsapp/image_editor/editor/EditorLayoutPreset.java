/*
 * Lists the editor layout presets, each with a display name, an orientation, a preview bitmap from
 * assets and an aspect ratio it applies to an Editor. from maps exact constant names back to
 * values. getCategories and getItemsForCategory supply lists for a picker, and the item list is
 * the same for every category passed in.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import brinofen.stickermakerwhatsapp.boilerplate.utils.Orientation;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * An instance represents an editor layout preset and its aspect ratio
 *
 */
public enum EditorLayoutPreset {
    BASIC_IMAGE_SQUARE, BASIC_IMAGE_PORTRAIT, BASIC_IMAGE_LANDSCAPE,
    FACEBOOK_PROFILE_PICTURE,
    FACEBOOK_COVER_IMAGE,
    FACEBOOK_POST_SQUARE, FACEBOOK_POST_PORTRAIT, FACEBOOK_POST_LANDSCAPE;



    /**
     * Matches only exact, case-sensitive constant names. An unknown string returns null rather
     * than throwing, but a null argument throws NullPointerException from the string switch.
     */
    public static EditorLayoutPreset from(String value) {
        switch (value) {
            case "BASIC_IMAGE_SQUARE" : return BASIC_IMAGE_SQUARE;
            case "BASIC_IMAGE_PORTRAIT" : return BASIC_IMAGE_PORTRAIT;
            case "BASIC_IMAGE_LANDSCAPE" : return BASIC_IMAGE_LANDSCAPE;
            case "FACEBOOK_PROFILE_PICTURE" : return FACEBOOK_PROFILE_PICTURE;
            case "FACEBOOK_COVER_IMAGE" : return FACEBOOK_COVER_IMAGE;
            case "FACEBOOK_POST_SQUARE" : return FACEBOOK_POST_SQUARE;
            case "FACEBOOK_POST_PORTRAIT" : return FACEBOOK_POST_PORTRAIT;
            case "FACEBOOK_POST_LANDSCAPE" : return FACEBOOK_POST_LANDSCAPE;
            default: return null;
        }
    }
    // display name of the preset
    @Override
    public String toString() {
        switch (this) {
            case BASIC_IMAGE_SQUARE: return "Square";
            case BASIC_IMAGE_PORTRAIT: return "Portrait";
            case BASIC_IMAGE_LANDSCAPE: return "Landscape";
            case FACEBOOK_PROFILE_PICTURE: return "Profile Picture";
            case FACEBOOK_COVER_IMAGE: return "Cover Image";
            case FACEBOOK_POST_SQUARE: return "Post - Square";
            case FACEBOOK_POST_PORTRAIT: return "Post - Portrait";
            case FACEBOOK_POST_LANDSCAPE: return "Post - Landscape";
        }
        // Reached only by a constant with no case above.
        return "";
    }

    /**
     * Only the two portrait presets report PORTRAIT; the square, profile-picture and cover presets
     * all fall through to LANDSCAPE.
     */
    public Orientation getOrientation() {
        switch (this) {
            case BASIC_IMAGE_PORTRAIT:
            case FACEBOOK_POST_PORTRAIT:
                return Orientation.PORTRAIT;
        }
        return Orientation.LANDSCAPE;
    }

    public Bitmap getPreviewImage(Context context) {
        Bitmap bitmap = null;
        // The asset path is built from the constant name, e.g.
        // editor/layoutPresets/BASIC_IMAGE_SQUARE.jpg. A missing asset or failed decode returns
        // null after printing the stack trace.
        try (InputStream in = context.getAssets().open("editor/layoutPresets/" + name() + ".jpg")) {
            bitmap = BitmapFactory.decodeStream(in);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    public static ArrayList<String> getCategories() {
        ArrayList<String> categories = new ArrayList<>();
        categories.add("Basic");
        categories.add("Facebook");
        categories.add("WhatsApp");
        return categories;
    }

    /**
     * Returns the same seven presets for any category; FACEBOOK_POST_SQUARE is not among them.
     */
    public static ArrayList<EditorLayoutPreset> getItemsForCategory(final String category) {
        ArrayList<EditorLayoutPreset> items = new ArrayList<EditorLayoutPreset>();
        items.add(BASIC_IMAGE_PORTRAIT);
        items.add(BASIC_IMAGE_LANDSCAPE);
        items.add(BASIC_IMAGE_SQUARE);

        items.add(FACEBOOK_PROFILE_PICTURE);
        items.add(FACEBOOK_POST_PORTRAIT);
        items.add(FACEBOOK_POST_LANDSCAPE);
        items.add(FACEBOOK_COVER_IMAGE);


        return items;
    }



    public void initEditor(Editor editor) {
        // Ratios are written as width:height, e.g. the cover image gets 4:3. FACEBOOK_POST_SQUARE
        // has no case, so it leaves the editor's current ratio unchanged.
        switch (this) {

            case BASIC_IMAGE_SQUARE: {
                editor.setSelectedAspectRatio("1:1");
                break;
            }
            case BASIC_IMAGE_PORTRAIT: {
                editor.setSelectedAspectRatio("3:4");
                break;
            }
            case BASIC_IMAGE_LANDSCAPE: {
                editor.setSelectedAspectRatio("4:3");
                break;
            }
            case FACEBOOK_PROFILE_PICTURE: {
                editor.setSelectedAspectRatio("1:1");
                break;
            }
            case FACEBOOK_COVER_IMAGE: {
                editor.setSelectedAspectRatio("4:3");
                break;
            }
            case FACEBOOK_POST_PORTRAIT: {
                editor.setSelectedAspectRatio("3:4");
                break;
            }
            case FACEBOOK_POST_LANDSCAPE: {
                editor.setSelectedAspectRatio("4:3");
                break;
            }
        }

    }
}
