/*
 * Runs the app under Robolectric against the test backend and checks two effects of starting
 * screens. Opening EditorActivity fills the template, pattern and background frame catalogues from
 * the server. Starting the main screen later deletes old files from the update-picture and
 * tagged-image directories once each holds more than ten. Both tests wait with
 * TestFbbApplication.waitFor on conditions set by background work.
 */
package brinofen.stickermakerwhatsapp.updates;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.image_editor.activities.EditorActivity;
import brinofen.stickermakerwhatsapp.image_editor.controllers.BackgroundFramesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.PatternsManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TemplatesManager;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CatalogueSyncAndCleanUpTest {

    @Test
    public void theEditorBringsTheFramesClipArtsTemplatesAndPatternsFromTheServer() throws Exception {
        final Context app = Updates.grantStorage();
        Robolectric.buildActivity(EditorActivity.class, new Intent(app, EditorActivity.class)).setup();
        // The wait ends only when template category 1 is loaded and cached pattern category 1
        // holds two items, so the assertions below read data already fetched.
        waitFor(() -> TemplatesManager.getInstance(app).getTemplateCategory(1) != null && PatternsManager.getInstance(app).getPatternCategoryFromCache(1).getPatternItems().size() == 2);
        assertEquals("Greetings", TemplatesManager.getInstance(app).getTemplateCategory(1).getDisplayName());
        assertEquals(2, BackgroundFramesManager.getInstance(app).getBackgroundFrameCategory(1).getNumberOfItems());
    }

    @Test
    public void startingTheAppTrimsOldUpdatePicturesAndMemeImagesOnceThereAreMoreThanTen() throws Exception {
        Updates.grantStorage();
        final ViewPager pager = Updates.startMain(null).findViewById(R.id.mainActivityViewPager);
        // The files are made only after the pager has an adapter, so the deletion waited for below
        // comes from work still running, or started, after that point.
        waitFor(() -> pager.getAdapter() != null);
        // 2 × 24 × 3600 × 1000 = 172,800,000 ms, two days before now, computed as a long.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        File[] dirs = {FbbFileSystem.getErpUpdatesDirectory(), FbbFileSystem.getTaggedImagesDirectory()};
        for (File dir : dirs) {
            dir.mkdirs();
            // Eleven old files plus new.png make twelve in each directory, which is over ten.
            for (int i = 0; i < 11; i++) {
                File old = new File(dir, "old" + i + ".png");
                old.createNewFile();
                old.setLastModified(twoDaysAgo);
            }
            new File(dir, "new.png").createNewFile();
        }
        // old0 vanishing from both directories signals that cleanup ran. old10 is then checked
        // too, and new.png, modified just now, must survive.
        waitFor(() -> !new File(dirs[0], "old0.png").exists() && !new File(dirs[1], "old0.png").exists());
        for (File dir : dirs) {
            assertTrue(new File(dir, "new.png").exists());
            assertFalse(new File(dir, "old10.png").exists());
        }
    }
}
