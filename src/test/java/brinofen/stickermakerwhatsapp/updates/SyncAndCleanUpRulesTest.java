/*
 * Tests the rules of the catalogue sync and of the update-picture cleanup. sync drives
 * ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired and returns its first outcome.
 * requests sums what the test backend recorded for the given endpoints, so the tests can see which
 * stages actually called the server. The cleanup test calls ErpUpdatesManager's trim method
 * directly on a directory it fills.
 */
package brinofen.stickermakerwhatsapp.updates;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import brinofen.stickermakerwhatsapp.TestFbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ClipArtsManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ErpUpdatesManager;
import brinofen.stickermakerwhatsapp.image_editor.receivers.ConnectivityChangedBroadcastReceiver;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncAndCleanUpRulesTest {

    /**
     * Returns "complete" on success, or the failure's from string. Only the first callback counts,
     * and the wait blocks until one arrives.
     */
    private static String sync(Context app, boolean force) throws Exception {
        final List<String> outcome = new ArrayList<>();
        ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(app, force, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
            @Override
            public void onSyncDataFromErpComplete() {
                outcome.add("complete");
            }

            @Override
            public void onSyncDataFromErpFailed(String from) {
                outcome.add(from);
            }
        });
        waitFor(() -> !outcome.isEmpty());
        return outcome.get(0);
    }

    /**
     * Adds up the requests the test backend recorded for each named endpoint. Callers compare
     * totals before and after a step, since the backend may already hold earlier requests.
     */
    private static int requests(String... endpoints) {
        int count = 0;
        for (String endpoint : endpoints) {
            count += TestFbbApplication.backend().received(endpoint).size();
        }
        return count;
    }

    @Test
    public void theSyncGoesStageByStageSkipsFreshStagesAndStopsAtTheFirstFailure() throws Exception {
        Context app = Updates.grantStorage();
        int before = requests("getAllBackgroundFramesData", "getAllClipArtsData", "getAllTemplatesData", "getAllPatternsData");
        // Forcing makes each of the four stages ask the server once, raising the total by exactly
        // four.
        assertEquals("complete", sync(app, true));
        assertEquals(before + 4, requests("getAllBackgroundFramesData", "getAllClipArtsData", "getAllTemplatesData", "getAllPatternsData"));

        // Only the clip-art stage's timeout is reset. In the unforced sync below, the frames stage
        // is therefore still fresh and skipped, while clip arts is due.
        ClipArtsManager.getInstance(app).resetSyncDataTimeout();
        String root = FbbApi.WEB_API_ROOT;
        // WEB_API_ROOT is a shared static, so it is pointed at a path the backend does not serve
        // and restored in finally to keep later tests working.
        FbbApi.WEB_API_ROOT = TestFbbApplication.backend().baseUrl() + "/unreachable";
        try {
            // The failure is reported from the clip-art stage.
            assertTrue(sync(app, false).startsWith("onGetAllClipArtsDataError"));
        } finally {
            FbbApi.WEB_API_ROOT = root;
        }
        // The total is unchanged: the frames stage was skipped, and the template and pattern
        // stages did not run after clip arts failed.
        assertEquals(before + 4, requests("getAllBackgroundFramesData", "getAllClipArtsData", "getAllTemplatesData", "getAllPatternsData"));
    }

    @Test
    public void updatePicturesAreTrimmedOnlyBeyondTenFilesAndAtMostEveryTwelveHours() throws Exception {
        Context app = Updates.grantStorage();
        File pictures = FbbFileSystem.getErpUpdatesDirectory();
        pictures.mkdirs();
        // The same two-day age as in the other cleanup test, 172,800,000 ms before now.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        for (int i = 0; i < 12; i++) {
            File old = new File(pictures, "thumb_" + i + ".png");
            old.createNewFile();
            old.setLastModified(twoDaysAgo);
            // At i == 9 exactly ten files exist, and the trim must leave all ten because there are
            // not more than ten.
            if (i == 9) {
                ErpUpdatesManager.getInstance(app).removePreviousDaysImagesFromDiskCacheIfRequired();
                assertEquals(10, pictures.list().length);
            }
        }
        // There are now twelve old files, yet this call deletes none, because the previous call
        // was moments ago, inside the twelve-hour gap.
        ErpUpdatesManager.getInstance(app).removePreviousDaysImagesFromDiskCacheIfRequired();
        assertEquals(12, pictures.list().length);
    }
}
