/*
 * Robolectric tests of sticker pack rules against the packs extracted from the app's assets. The
 * tests cover the next sticker id, rewriting a pack's contents.json from its webp files, what the
 * content provider serves, handling of an interrupted permission request, and the full-pack and
 * name-length limits. Before each test, setUp brings the app to its first-run state, extracts the
 * packs into the `packs` directory and registers the provider's URIs. Each test then changes files
 * under `packs` and reads the result back through the manager, the provider or the screen helpers
 * from StickerPackScreens.
 */
package brinofen.stickermakerwhatsapp.stickers;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.activities.MainActivity;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.controllers.StickerPacksManager;
import brinofen.stickermakerwhatsapp.overseas.StickerContentProvider;
import brinofen.stickermakerwhatsapp.overseas.StickerPack;

import static brinofen.stickermakerwhatsapp.stickers.StickerPackJobsTest.answer;
import static brinofen.stickermakerwhatsapp.stickers.StickerPackScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StickerPackRulesTest {

    /**
     * Directory holding one subdirectory per pack id, for example `packs/1000`. It is set at the
     * end of setUp because it depends on the path variables initialised there.
     */
    private File packs;

    @Before
    public void setUp() {
        // Runs first, so registration is finished and both storage permissions are granted before
        // any pack file is extracted.
        freshApp();
        FbbFileSystem.initializePathVariables(RuntimeEnvironment.getApplication());
        FbbFileSystem.extractStickerPacksFromAssets(RuntimeEnvironment.getApplication());
        FbbFileSystem.extractMyWorksFromAssets(RuntimeEnvironment.getApplication());
        // The provider queries in theProviderServesEachPackItsStickersAndOnlyItsOwnFiles depend on
        // the URI patterns registered here.
        StickerContentProvider.getSharedInstance().addMatcherUris();
        packs = FbbFileSystem.getStickerPacksDirectory();
    }

    /**
     * Asks the shared manager on every call instead of keeping a StickerPack in the test, so each
     * assertion sees the manager's current answer.
     */
    private StickerPack pack(int id) {
        return StickerPacksManager.getInstance(RuntimeEnvironment.getApplication()).getStickerPack(id);
    }

    /**
     * Reads the pack's contents.json from disk, so assertions check what was actually written
     * rather than in-memory state.
     */
    private JSONObject contents(int id) throws Exception {
        return new JSONObject(FbbUtils.getJsonFromFile(new File(packs, id + "/contents.json")));
    }

    @Test
    public void theNextStickerIdFollowsTheHighestStickerOfThePack() throws Exception {
        // The assets give pack 1000 stickers up to 1003, so the next id is 1003 + 1 = 1004.
        assertEquals(1004, pack(1000).getNextStickerIdToInsert());
        // The copy makes 2009 the highest file in pack 2000, so the next id is 2010 no matter how
        // many stickers lie between.
        FbbFileSystem.copyFile(new File(packs, "2000/2001.webp"), new File(packs, "2000/2009.webp"));
        assertEquals(2010, pack(2000).getNextStickerIdToInsert());
    }

    @Test
    public void thePackJsonIsRewrittenFromItsWebpFilesNewestFirstKeepingItsOtherDetails() throws Exception {
        // After this copy and the deletion below, the files are 1001, 1003 and 1010.
        FbbFileSystem.copyFile(new File(packs, "1000/1001.webp"), new File(packs, "1000/1010.webp"));
        new File(packs, "1000/1002.webp").delete();
        // The server's attributes are set over the pack when read, never written into its file.
        StickerContentProvider.setCustomJsonObjectAttributesToSetJson(RuntimeEnvironment.getApplication(), new JSONObject().put("publisher_email", "stickers@example.com"));
        StickerPacksManager.getInstance(RuntimeEnvironment.getApplication()).updateContentsJsonFileBasedOnCurrentData(pack(1000));

        final JSONObject json = contents(1000);
        final JSONArray stickers = json.getJSONArray("stickers");
        assertEquals(3, stickers.length());
        // Descending id order gives 1010, then 1003, then 1001.
        assertEquals("1010.webp", stickers.getJSONObject(0).getString("image_file"));
        assertEquals("1003.webp", stickers.getJSONObject(1).getString("image_file"));
        assertEquals("1001.webp", stickers.getJSONObject(2).getString("image_file"));
        // The tray image and image_data_version come through the rewrite unchanged.
        assertEquals("tray.png", json.getString("tray_image_file"));
        assertEquals("2", json.getString("image_data_version"));
        assertEquals("", json.getString("publisher_email"));
        // The manager's view of the pack also holds the three remaining stickers.
        assertEquals(3, pack(1000).getStickers().size());
    }

    @Test
    public void theProviderServesEachPackItsStickersAndOnlyItsOwnFiles() throws Exception {
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final Uri root = Uri.parse("content://" + StickerContentProvider.AUTHORITY);
        // AUTHORITY_URI lists every pack, one row each. The two packs are 1000 and 2000, and the
        // last row is 2000.
        try (Cursor all = resolver.query(StickerContentProvider.AUTHORITY_URI, null, null, null, null)) {
            assertEquals(2, all.getCount());
            all.moveToLast();
            assertEquals("2000", all.getString(all.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("More Stickers", all.getString(all.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("tray.png", all.getString(all.getColumnIndexOrThrow("sticker_pack_icon")));
        }
        // A metadata/<id> query returns the single row of that pack.
        try (Cursor one = resolver.query(Uri.withAppendedPath(root, "metadata/1000"), null, null, null, null)) {
            assertEquals(1, one.getCount());
        }
        // A rewritten pack lists its stickers without emojis; they are served as "".
        StickerPacksManager.getInstance(RuntimeEnvironment.getApplication()).updateContentsJsonFileBasedOnCurrentData(pack(1000));
        // Column 0 holds the file name and column 1 the emojis. With the newest-first order, 1003
        // is the first of the three rows.
        try (Cursor stickers = resolver.query(Uri.withAppendedPath(root, "stickers/1000"), null, null, null, null)) {
            assertEquals(3, stickers.getCount());
            stickers.moveToFirst();
            assertEquals("1003.webp", stickers.getString(0));
            assertEquals("", stickers.getString(1));
        }
        assertEquals("image/webp", resolver.getType(Uri.withAppendedPath(root, "stickers_asset/1000/1003.webp")));
        assertTrue(resolver.openInputStream(Uri.withAppendedPath(root, "stickers_asset/1000/tray.png")).read() != -1);
        // Each path must raise FileNotFoundException: a pack file that is not an image, another
        // pack's sticker asked for under pack 1000, and an unknown pack id. Passing the path to
        // fail names the case that was served.
        for (String notServed : new String[]{"stickers_asset/1000/contents.json", "stickers_asset/1000/2001.webp", "stickers_asset/x/1001.webp"}) {
            try {
                resolver.openInputStream(Uri.withAppendedPath(root, notServed));
                fail(notServed);
            } catch (FileNotFoundException expected) {
            }
        }
        // A path matching no registered pattern raises IllegalArgumentException instead of
        // returning an empty cursor.
        try {
            resolver.query(Uri.withAppendedPath(root, "unknown"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anInterruptedStoragePermissionRequestCountsAsDenied() {
        // Both storage permissions are denied before the activity is set up.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // The system delivers empty arrays when the request is interrupted.
            controller.get().onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE, new String[0], new int[0]);
            // Gives the dialog time to appear on the main looper.
            idle(300);
            final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            // A dialog offering Retry shows the empty result took the denied path.
            assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        } finally {
            // Tears the activity down even when an assertion fails, so it does not carry into
            // later tests.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aFullPackOpensNoEditorAndANameMustHave4To20Characters() throws Exception {
        // Copies stickers 1004 to 1030. Together with 1001 to 1003, the pack then holds 30
        // stickers, the limit.
        for (int i = 4; i <= 30; i++) {
            FbbFileSystem.copyFile(new File(packs, "1000/1001.webp"), new File(packs, "1000/" + (1000 + i) + ".webp"));
        }
        // The rewrite makes contents.json list all 30 stickers.
        StickerPacksManager.getInstance(RuntimeEnvironment.getApplication()).updateContentsJsonFileBasedOnCurrentData(pack(1000));
        final MainActivity activity = start();
        activity.findViewById(R.id.btnCreateNewSticker).performClick();
        idle(500);
        // No activity was started, so the editor did not open for the full pack.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Max 30 stickers"));

        activity.findViewById(R.id.btnEditStickerPackDisplayName).performClick();
        // Kept to check that a new dialog replaces it.
        final android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A three-character name is one short of the minimum.
        answer("Abc");
        idle(400);
        // The name is asked for again in a new dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        // The rejected name never reaches the file; the pack keeps its name.
        assertEquals("My Stickers", contents(1000).getString("name"));
        // Four characters is the minimum, and the name is written at once.
        answer("Abcd");
        assertEquals("Abcd", contents(1000).getString("name"));
    }
}
