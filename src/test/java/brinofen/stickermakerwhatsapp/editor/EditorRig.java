/*
 * Sets up what the editor tests share. Before each test it grants the storage permissions,
 * initializes the app's file system and waits for its callback, then loads pack 1000. Its helpers
 * open EditorActivity and wait until it owns the shared Editor, move the main looper forward,
 * write single-colour pngs and find visible views by their text.
 */
package brinofen.stickermakerwhatsapp.editor;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.controllers.StickerPacksManager;
import brinofen.stickermakerwhatsapp.image_editor.activities.EditorActivity;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.overseas.StickerPack;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the editor tests share: the app's storage set up as MainActivity sets it up (packs 1000 and
 * 2000 with stickers 1001-1003 and 2001-2003), the first pack, and waiting for background work.
 */
public abstract class EditorRig {

    Application app;
    StickerPack pack;

    @Before
    public void setUpStorageAndPacks() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A one-element array, so the anonymous listener can set the flag that the lambda polls.
        final boolean[] done = {false};
        FbbFileSystem.initialize(app, new FbbFileSystem.InitializeFileSystemListener() {
            public void onStartAsyncTasks() {
            }

            public void onInitializeComplete(boolean isSuccessful, boolean isFirstTimeInitialize) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        // The pack is only read once initialization has reported done.
        pack = StickerPacksManager.getInstance(app).getStickerPack(1000);
    }

    EditorActivity open(Intent intent) throws Exception {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        // The shared Editor can still belong to an earlier activity, so this waits until it points
        // at this one. The 800 ms idle then lets layout and posted work settle.
        waitFor(() -> Editor.getSharedInstance() != null && Editor.getSharedInstance().getParentActivity() == activity);
        idle(800);
        return activity;
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward by the given milliseconds and runs the
        // tasks that come due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static File png(File file, int color) throws Exception {
        // Creates any missing folders, writes a 40x30 png filled with the one colour, and returns
        // the same file.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The shown view whose text is the given one, as a user finds a button. */
    static View byText(View root, String text) {
        // A depth-first search: a view counts only if it is shown and its text matches exactly.
        // The first match in child order wins, and null means there is none.
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
