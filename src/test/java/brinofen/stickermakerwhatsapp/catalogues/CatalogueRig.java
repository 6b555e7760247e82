package brinofen.stickermakerwhatsapp.catalogues;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import brinofen.stickermakerwhatsapp.image_editor.activities.EditorActivity;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.EditorLayoutPreset;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;
import brinofen.stickermakerwhatsapp.overseas.StickerPack;

/**
 * What the catalogue tests share: the editor opened as MainActivity opens it, and the user's taps.
 */
public abstract class CatalogueRig {

    EditorActivity activity;

    void openEditor() throws Exception {
        StickerPack pack = new StickerPack("1", "Pack", "me", "tray.png", "", "", "", "");
        activity = Robolectric.buildActivity(EditorActivity.class,
                EditorActivity.getIntentToStart(RuntimeEnvironment.getApplication(), EditorLayoutPreset.BASIC_IMAGE_SQUARE, pack)).setup().get();
        pass(2000);
    }

    /** Lets time pass on the main thread while background work (the stand-in's replies) runs. */
    static void pass(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Taps a view and lets the work it starts finish. */
    static void tap(View view) throws InterruptedException {
        view.performClick();
        pass(1500);
    }

    static void tapItem(View adapterView, int position) throws InterruptedException {
        ((AdapterView<?>) adapterView).performItemClick(null, position, position);
        pass(1500);
    }

    Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    View inTop(int id) {
        return top().getView().findViewById(id);
    }

    List<Layer> layers() {
        return Editor.getSharedInstance().getLayers();
    }

    Layer lastAdded() {
        return layers().get(layers().size() - 2); // the default watermark stays on top
    }

    /** A shown view (also in a popup) whose text is the given one, as a user finds a button. */
    View byText(String text) {
        View found = byText(activity.getWindow().getDecorView(), text);
        for (int i = 0; found == null && i < ShadowDialog.getShownDialogs().size(); i++) {
            found = byText(ShadowDialog.getShownDialogs().get(i).getWindow().getDecorView(), text);
        }
        return found;
    }

    static View byText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = byText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Reads a field the app keeps to itself. */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // in the super class
            }
        }
        throw new NoSuchFieldException(name);
    }
}
