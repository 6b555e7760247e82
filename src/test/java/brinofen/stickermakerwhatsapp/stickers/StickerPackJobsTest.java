/*
 * Robolectric tests of the main sticker-pack screen. They cover extracting the bundled packs into
 * tabs, turning editor exports into WebP stickers through the backend, retrying a pending
 * conversion, and copying, deleting, sharing and renaming stickers and packs. They also cover
 * adding a pack to the messaging app and the server's profile data. Every test starts from
 * freshApp and drives MainActivity through the statically imported screen helpers. The bundled
 * data has pack 1000 with three stickers, listed newest first so sticker 1003 sits at position 0,
 * and pack 2000, whose next sticker id is 2004. The static helpers at the end are shared by these
 * tests.
 */
package brinofen.stickermakerwhatsapp.stickers;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import brinofen.messagingapp.MessagingAppStandIn;
import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.TestFbbApplication;
import brinofen.stickermakerwhatsapp.activities.MainActivity;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.controllers.StickerPacksManager;
import brinofen.stickermakerwhatsapp.image_editor.activities.EditorActivity;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.database.ExportedEditorImagesDataSource;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.image_editor.utils.AESHelper;
import brinofen.stickermakerwhatsapp.overseas.StickerContentProvider;
import brinofen.stickermakerwhatsapp.overseas.StickerPack;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static brinofen.stickermakerwhatsapp.stickers.StickerPackScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StickerPackJobsTest {

    @Before
    public void setUp() {
        // Runs before every test, so no test depends on files or rows left by another.
        freshApp();
    }

    @Test
    public void theFirstRunExtractsThePacksAndShowsOneTabPerPackWithItsStickers() {
        // The receiver is registered before start, so the broadcast sent during extraction is
        // caught.
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(StickerContentProvider.MATCHER_URIS_ADDED_BROADCAST_TAG));

        final MainActivity activity = start();

        // At least one matcher-URIs-added broadcast must have been sent while the packs were
        // extracted.
        assertTrue(broadcasts.size() > 0);
        final TabLayout tabs = activity.findViewById(R.id.tlMain);
        // One tab per bundled pack, titled with the pack's name.
        assertEquals(2, tabs.getTabCount());
        assertEquals("My Stickers", tabs.getTabAt(0).getText());
        assertEquals("More Stickers", tabs.getTabAt(1).getText());
        final TextView publisher = activity.getSelectedManageSingleStickerPackFragment().getView().findViewById(R.id.tvStickerPackPublisherName);
        assertEquals("Sticker Maker", publisher.getText().toString());
        // The selected pack 1000 shows its three bundled stickers.
        assertEquals(3, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void aNewStickerFromTheEditorBecomesThePacksNextWebpStickerThroughTheBackend() throws Exception {
        final MainActivity activity = start();
        // The first create shows a notice dialog, and its positive button continues to the editor.
        activity.findViewById(R.id.btnCreateNewSticker).performClick();
        idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        final Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the target pack id, 1000, in an int extra keyed by StickerPack's class
        // name.
        assertEquals(1000, editor.getIntExtra(StickerPack.class.getName(), 0));

        // Backing out of the editor gives no Intent.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_CANCELED, null);

        final StickerPack pack = activity.getStickerPacksManager().getStickerPack(1000);
        // Conversion requests already recorded for id 1004, the pack's next sticker id.
        final long conversionsBefore = conversionsOf(1004);
        // Exports under pack 1000's next id, 1004, the way the editor would, then hands that id
        // back as the editor's result.
        final ExportedEditorImage exported = exportAsTheEditorDoes(pack);
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra(MainActivity.EXPORTED_EDITOR_IMAGE_ID, exported.getId()));
        // The grid reaches four items only after the export has been converted and added.
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 4);

        assertEquals(1004, exported.getId());
        // The new sticker is saved as 1004.webp with a real WebP header, and exactly one
        // conversion request was sent for it.
        assertTrue(isWebp(new File(pack.getStickerPackFolder(), "1004.webp")));
        assertEquals(conversionsBefore + 1, conversionsOf(1004));

        // The notice is shown once: the next sticker opens the editor at once.
        activity.findViewById(R.id.btnCreateNewSticker).performClick();
        // No notice dialog this time, so the click starts the editor directly.
        idle(400);
        assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPendingConversionIsRetriedOnceOnTheNextStart() {
        // The first start extracts the packs; the export that follows is never delivered to an
        // activity, so it stays pending.
        start();
        final long conversionsBefore = conversionsOf(1004);
        final ExportedEditorImage pending = exportAsTheEditorDoes(StickerPacksManager.getInstance(RuntimeEnvironment.getApplication()).getStickerPack(1000));
        // A second start has to find the pending export on its own and add it as the fourth
        // sticker.
        final MainActivity activity = start();
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 4);
        // 2000 ms is long enough for a second conversion attempt to show up; the count must rise
        // by exactly one.
        idle(2000);
        assertTrue(isWebp(pending.getWebpImageFile()));
        assertEquals(conversionsBefore + 1, conversionsOf(pending.getId()));
    }

    @Test
    public void copyingAStickerToAnotherPackCarriesItsEditableDraftUnderTheNewId() throws Exception {
        final MainActivity activity = start();
        // Sticker 1003 came with the app, with its draft.
        copyFirstStickerToPack2000(activity);

        // The copy takes pack 2000's next id, 2004, so the WebP, the PNG export s_2000_2004 and
        // the draft folder 2004 all use the new id.
        assertTrue(isWebp(new File(FbbFileSystem.getStickerPacksDirectory(), "2000/2004.webp")));
        assertTrue(new File(FbbFileSystem.getExportedImagesDirectory(), "s_2000_2004.png").isFile());
        final File copiedDraft = new File(FbbFileSystem.getExportedImagesDirectory(), "2004");
        // The draft's config is stored encrypted; decrypted, its sessionId must be the new id, and
        // uniqueId.dat must hold the new unique id.
        assertEquals(2004, new JSONObject(AESHelper.doDecryption(FbbUtils.getJsonFromFile(new File(copiedDraft, "config.dat")))).getLong("sessionId"));
        assertEquals("s_2000_2004", FbbUtils.getJsonFromFile(new File(copiedDraft, "uniqueId.dat")));
    }

    @Test
    public void deleteIsOfferedFromFourStickersAndRemovesTheStickerAndItsExport() throws Exception {
        final MainActivity activity = start();
        // With only three stickers, delete is not in the first sticker's menu.
        assertFalse(isOffered(activity, 0, R.id.menuItemSingleSticker_Delete));
        final StickerPack pack = activity.getStickerPacksManager().getStickerPack(1000);
        // A fourth sticker is made by copying 1001.webp to 1004.webp on disk. The fragment is then
        // told to reload, which puts 1004 at position 0 and 1003 at position 1.
        FbbFileSystem.copyFile(new File(pack.getStickerPackFolder(), "1001.webp"), new File(pack.getStickerPackFolder(), "1004.webp"));
        activity.getSelectedManageSingleStickerPackFragment().handleNewStickerCopiedToStickerPack(null);

        // Deleting position 1 removes sticker 1003 after the confirmation dialog.
        pickFromStickerMenu(activity, 1, R.id.menuItemSingleSticker_Delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 3);

        // The delete removes the WebP file, the PNG export, the export row and the sticker's entry
        // in contents.json.
        assertFalse(new File(pack.getStickerPackFolder(), "1003.webp").exists());
        assertFalse(new File(FbbFileSystem.getExportedImagesDirectory(), "s_1000_1003.png").exists());
        assertNull(ExportedEditorImagesManager.getInstance(activity).getExportedEditorImageFromId(1003));
        assertFalse(FbbUtils.getJsonFromFile(new File(pack.getStickerPackFolder(), "contents.json")).contains("1003.webp"));
    }

    @Test
    public void shareSendsTheStickersImageAndTheHelpOpensTheMessagingApp() {
        // The messaging app is installed before start, so the share list can offer it.
        installMessagingApp();
        final MainActivity activity = start();

        pickFromStickerMenu(activity, 0, R.id.menuItemSingleSticker_Share);
        final AbsListView entries = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The first share entry sends the sticker's PNG export straight to com.whatsapp.
        entries.performItemClick(entries.getChildAt(0), 0, entries.getAdapter().getItemId(0));
        idle(200);
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("s_1000_1003.png"));

        // "Other Apps", the last entry, sends the same image through the system chooser.
        pickFromStickerMenu(activity, 0, R.id.menuItemSingleSticker_Share);
        final AbsListView others = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Index of the last entry, counted from the adapter.
        final int last = others.getAdapter().getCount() - 1;
        others.performItemClick(others.getChildAt(last), last, others.getAdapter().getItemId(last));
        idle(200);
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The wrapped intent names no package, so the system chooser decides which app receives
        // it.
        assertNull(shared.getPackage());
        assertTrue(shared.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("s_1000_1003.png"));

        pickFromStickerMenu(activity, 0, R.id.menuItemSingleSticker_SendAsSticker);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void renamingThePackAndItsPublisherRewritesItsContentsAndThePasteList() throws Exception {
        final MainActivity activity = start();
        // A copy reloads the packs the copy dialog lists.
        copyFirstStickerToPack2000(activity);
        activity.findViewById(R.id.btnEditStickerPackDisplayName).performClick();
        // The same answer helper fills both the pack-name dialog and the publisher dialog.
        answer("Funny Faces");
        activity.findViewById(R.id.btnEditStickerPackPublisherName).performClick();
        // The publisher dialog is answered twice. The second answer, "Ann Lee", is the one saved,
        // as the contents check shows.
        answer("Ann");
        idle(400);
        answer("Ann Lee");

        final TabLayout tabs = activity.findViewById(R.id.tlMain);
        assertEquals("Funny Faces", tabs.getTabAt(0).getText());
        // The renamed pack's contents.json holds the new name and publisher and still lists all
        // three stickers.
        final JSONObject contents = new JSONObject(FbbUtils.getJsonFromFile(new File(FbbFileSystem.getStickerPacksDirectory(), "1000/contents.json")));
        assertEquals("Funny Faces", contents.getString("name"));
        assertEquals("Ann Lee", contents.getString("publisher"));
        assertEquals(3, contents.getJSONArray("stickers").length());
        pickFromStickerMenu(activity, 0, R.id.menuItemSingleSticker_Copy);
        // The copy dialog's first pack entry shows the new name.
        assertEquals("Funny Faces", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    }

    /** Copy on the first sticker, then the second pack in the "Paste To" list. */
    static void copyFirstStickerToPack2000(MainActivity activity) {
        // Item 1 of the "Paste To" list is pack 2000. The wait ends when pack 2000's grid shows
        // the copied sticker as its fourth item.
        pickFromStickerMenu(activity, 0, R.id.menuItemSingleSticker_Copy);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> activity.getManageSingleStickerPackFragment(2000).getView().<RecyclerView>findViewById(R.id.rvStickerPackItems).getAdapter().getItemCount() == 4);
    }

    static void answer(String text) {
        // Both rename dialogs use the etStickerPackDisplayName field. After the text is typed in,
        // the positive button is pressed, and the 100 ms idle lets the dialog's work finish.
        final android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.<EditText>findViewById(R.id.etStickerPackDisplayName).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void aPackAddedToTheMessagingAppShowsAsAdded() {
        final MessagingAppStandIn messagingApp = installMessagingApp();
        MainActivity activity = start();
        activity.findViewById(R.id.btnAddStickerPackToWhatsApp).performClick();
        final Intent add = shadowOf(activity).getNextStartedActivity();
        // The add request carries the pack id as the string "1000" together with the pack's name.
        assertEquals("1000", add.getStringExtra("sticker_pack_id"));
        assertEquals("My Stickers", add.getStringExtra("sticker_pack_name"));

        // The messaging app answers the add request, and its result is delivered back to the
        // activity as the activity result.
        final Instrumentation.ActivityResult result = messagingApp.addStickerPack(add);
        shadowOf(activity).receiveResult(add, result.getResultCode(), result.getResultData());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvStickerPackAlreadyAddedToWhatsApp).getVisibility());

        // On the next start the whitelist check asks the messaging app.
        activity = start();
        // After a fresh start the "already added" label shows and the add button is gone, based
        // only on the messaging app's whitelist.
        assertEquals(View.VISIBLE, activity.getManageSingleStickerPackFragment(1000).getView().findViewById(R.id.tvStickerPackAlreadyAddedToWhatsApp).getVisibility());
        assertEquals(View.GONE, activity.getManageSingleStickerPackFragment(1000).getView().findViewById(R.id.btnAddStickerPackToWhatsApp).getVisibility());
    }

    /**
     * Installs a com.whatsapp package that has a provider at WHITELIST_AUTHORITY and a main
     * activity with a launcher filter, so launch intents for the package resolve. It then creates
     * the provider bound to that ProviderInfo and returns it, so tests can have it accept packs.
     */
    static MessagingAppStandIn installMessagingApp() {
        final PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.whatsapp";
        final ProviderInfo whitelist = new ProviderInfo();
        whitelist.authority = MessagingAppStandIn.WHITELIST_AUTHORITY;
        whitelist.name = MessagingAppStandIn.class.getName();
        whitelist.packageName = "com.whatsapp";
        packageInfo.providers = new ProviderInfo[]{whitelist};
        final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).installPackage(packageInfo);
        final ComponentName main = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        shadowOf(packageManager).addActivityIfNotPresent(main);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(main, launcher);
        return Robolectric.buildContentProvider(MessagingAppStandIn.class).create(whitelist).get();
    }

    @Test
    public void theServersProfileDataReachesThePackScreensAndThePacksTheProviderServes() {
        start();
        // The first start requests getTrendingWorks. The wait holds until the stored button text
        // differs from the default "Add To WhatsApp", which shows the profile data has been saved.
        waitFor(() -> TestFbbApplication.backend().received("getTrendingWorks").size() > 0 && !"Add To WhatsApp".equals(StickerPacksManager.getAddToWhatsAppButtonText(RuntimeEnvironment.getApplication())));
        // A second start builds the pack screens from the stored profile data.
        final MainActivity activity = start();
        final ViewGroup button = activity.findViewById(R.id.btnAddStickerPackToWhatsApp);
        assertEquals("Add Sticker Pack", ((TextView) button.getChildAt(0)).getText().toString());
        // The content provider's pack rows carry the publisher email from the server's data.
        try (Cursor packs = activity.getContentResolver().query(StickerContentProvider.AUTHORITY_URI, null, null, null, null)) {
            packs.moveToFirst();
            assertEquals("stickers@example.com", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_publisher_email")));
        }
        // The static WebP encoding threshold is checked as well.
        assertEquals(21, ExportedEditorImage.minSdkIntForLibWebPEncoding);
    }

    static long conversionsOf(long stickerItemId) {
        // optString gives "" for a request with no stickerItemId, so such requests never match an
        // id.
        return TestFbbApplication.backend().received("convertStickerToWebp").stream().filter(r -> String.valueOf(stickerItemId).equals(r.optString("stickerItemId"))).count();
    }

    static boolean isWebp(File file) {
        // Reads the file as text. A WebP file starts with "RIFF", then four size bytes, then
        // "WEBP" at offsets 8 to 11; an unreadable file gives null and counts as not WebP.
        final String text = FbbUtils.getJsonFromFile(file);
        return text != null && text.startsWith("RIFF") && text.substring(8, 12).equals("WEBP");
    }

    /** A picture as the editor exports it: a PNG and its row, under the pack's next sticker id. */
    static ExportedEditorImage exportAsTheEditorDoes(StickerPack pack) {
        final ExportedEditorImagesDataSource dataSource = new ExportedEditorImagesDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        // Takes the id the pack will give its next sticker. For pack 1000 after the bundled
        // stickers this is 1004, which gives the unique id "s_1000_1004".
        final long id = pack.getNextStickerIdToInsert();
        final String uniqueId = "s_" + pack.getId() + "_" + id;
        final Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Seeding with the id makes the same id always produce the same picture. OR-ing with
        // 0xff000000 makes each colour fully opaque.
        final Random random = new Random(id);
        // Draws a circle of radius 6 every 10 px, 30 rows by 40 columns, so the image is not
        // blank.
        for (int y = 0; y < 300; y += 10) {
            for (int x = 0; x < 400; x += 10) {
                new android.graphics.Canvas(bitmap).drawCircle(x, y, 6, paint(random.nextInt() | 0xff000000));
            }
        }
        // The database row is inserted first, and its id is the one the image files are then
        // written under.
        final ExportedEditorImage exported = dataSource.insertExportedEditorImage(uniqueId, Size.from(bitmap), pack.getId(), id);
        exported.createFilesAndFolders(bitmap, RuntimeEnvironment.getApplication(), uniqueId);
        return exported;
    }

    private static android.graphics.Paint paint(int color) {
        final android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(color);
        return paint;
    }
}
