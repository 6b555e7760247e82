package brinofen.stickermakerwhatsapp.catalogues;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import brinofen.stickermakerwhatsapp.TestFbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.image_editor.controllers.BackgroundFramesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ClipArtsManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TaggedImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.BackgroundFrameCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArtCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImage;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImageCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImagePerson;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the catalogue pickers rest on: category JSON and its server sync, archive extraction,
 * meme search, recent lists.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest extends CatalogueRig {

    final Context app = RuntimeEnvironment.getApplication();

    /**
     * A category JSON with fixed values: id 7, two items, and the display name Party Hats, which
     * becomes the Party_Hats folder. Callers override single keys with put.
     */
    static JSONObject category(String archive) throws JSONException {
        return new JSONObject().put("id", 7).put("displayName", "Party Hats").put("numberOfItems", 2).put("orderByIndex", 1)
                .put("thumbnailImageUrl", "/t.png").put("archiveToDownloadUrl", archive).put("sizeInBytes", 10);
    }

    @Test
    public void categoryJsonIsReadWithRootRelativeUrlsAndTheServerListReplacesTheBundledOne() throws Exception {
        // A URL starting with "/" is prefixed with FbbApi.ERP_TRIMMED_ROOT, so "/a.zip" becomes
        // that root plus "/a.zip". A full http URL is kept unchanged.
        assertEquals(FbbApi.ERP_TRIMMED_ROOT + "/a.zip", ClipArtCategory.from(category("/a.zip")).getArchiveToDownloadUrl());
        assertEquals("http://elsewhere/a.zip", BackgroundFrameCategory.from(category("http://elsewhere/a.zip")).getArchiveToDownloadUrl());
        try {
            // In org.json, putting null removes the key, so the category has no archive size and
            // from must throw JSONException.
            ClipArtCategory.from(category("/a.zip").put("sizeInBytes", null));
            fail("a category without its archive size");
        } catch (JSONException expected) {
        }

        // Bundled lists are there before any sync; the server's replies (under the keys the
        // stand-in answers with) replace them, and a second call within the window asks nobody.
        ClipArtsManager clipArts = ClipArtsManager.getInstance(app);
        // Before any sync, bundled category 1 lists four clip arts, the same four the picker grid
        // shows.
        assertEquals(4, clipArts.getClipArtCategory(1).getNumberOfItems());
        final ArrayList<Object> replies = new ArrayList<>();
        clipArts.getLatestClipArtDataFromServerIfRequired(true, new ClipArtsManager.GetAllClipArtsDataListener() {
            public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> categories) {
                replies.add(categories.get(0).getNumberOfItems());
            }

            public void onGetAllClipArtsDataError(String errorMessage) {
                replies.add(errorMessage);
            }
        });
        BackgroundFramesManager.getInstance(app).getLatestBackgroundFrameDataFromServerIfRequired(false, new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {
            public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> categories) {
                replies.add(categories.get(0).getDisplayName());
            }

            public void onGetAllBackgroundFramesDataError(String errorMessage) {
                replies.add(errorMessage);
            }
        });
        pass(1500);
        assertEquals(2, replies.size());
        assertTrue(replies.containsAll(Arrays.<Object>asList(2, "Simple Frames")));
        // The request count is recorded, then a call passing false must answer at once, with no
        // pass, with the one-category list already held. It must send no new getAllClipArtsData
        // request.
        int asked = TestFbbApplication.backend().received("getAllClipArtsData").size();
        clipArts.getLatestClipArtDataFromServerIfRequired(false, new ClipArtsManager.GetAllClipArtsDataListener() {
            public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> categories) {
                replies.add(categories.size());
            }

            public void onGetAllClipArtsDataError(String errorMessage) {
            }
        });
        assertEquals(1, replies.get(2));
        assertEquals(asked, TestFbbApplication.backend().received("getAllClipArtsData").size());
    }

    @Test
    public void anArchiveIsExtractedIntoItsCategoryFolderOnly() throws Exception {
        // numberOfItems is set to 1 so this clip-art category counts as complete with one
        // extracted item.
        ClipArtCategory clipArts = ClipArtCategory.from(category("/a.zip").put("numberOfItems", 1));
        BackgroundFrameCategory frames = BackgroundFrameCategory.from(category("/a.zip"));
        // Each category names its own archive file inside a folder derived from the display name.
        // Each gets a zip with an icon, one item and an entry whose name climbs out with "../".
        File[] archives = {clipArts.getDownloadedArchiveFile(), frames.getDownloadedArchiveFile()};
        for (File archive : archives) {
            archive.getParentFile().mkdirs();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
                for (String name : new String[]{"icon.png", "hat.png", "../escaped.png"}) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(new byte[]{1, 2, 3});
                    zip.closeEntry();
                }
            }
        }
        // Extraction must succeed for both kinds of category.
        assertTrue(clipArts.extractDownloadedArchiveFile());
        assertTrue(frames.extractDownloadedArchiveFile());

        for (File archive : archives) {
            File folder = archive.getParentFile();
            assertEquals("Party_Hats", folder.getName());
            // Only the two names may remain. hat.png becomes hat.mtmi, icon.png keeps its name,
            // and the archive file itself is no longer listed.
            assertEquals(Arrays.asList("hat.mtmi", "icon.png"), Arrays.asList(CataloguePickersTest.sorted(folder.list())));
            // The "../" entry must not be written beside the category folder.
            assertFalse(new File(folder.getParentFile(), "escaped.mtmi").exists());
        }
        assertTrue(clipArts.isDownloaded());
        // icon.png is no clip art or frame: one item short of the two listed is not downloaded
        assertFalse(ClipArtCategory.from(category("/a.zip")).isDownloaded());
        // frames was built with numberOfItems 2, so its one extracted frame leaves it not
        // downloaded.
        assertFalse(frames.isDownloaded());
        // getClipArts lists the extracted item, not the icon.
        assertEquals("hat.mtmi", clipArts.getClipArts().get(0).getFile().getName());
    }

    @Test
    public void memesAreSearchedByTheTagsGiven() throws Exception {
        TaggedImagesManager.GetTaggedImagesListener listener = new TaggedImagesManager.GetTaggedImagesListener() {
            public void onGetTaggedImagesSuccessful(ArrayList<TaggedImage> taggedImages, ArrayList<TaggedImageCategory> related, JSONObject pager) {
            }

            public void onGetTaggedImagesError(String errMsg) {
            }
        };
        TaggedImagesManager memes = TaggedImagesManager.getInstance(app);
        memes.getTaggedImagesFromServer(new ArrayList<>(Arrays.asList(new TaggedImagePerson(2, "Somebody"))), new ArrayList<TaggedImageCategory>(),
                new ArrayList<String>(), 1, 2, listener);
        pass(1000);
        memes.getTaggedImagesFromServer(new ArrayList<TaggedImagePerson>(), new ArrayList<>(Arrays.asList(new TaggedImageCategory(1, "Nature"))),
                new ArrayList<>(Arrays.asList("sky", "sun")), 50, 1, listener);
        pass(1000);

        // get(1) is the second search, since the log starts empty for each test and the first
        // search was sent first. Keywords sky and sun must arrive comma-joined as "sky,sun", and
        // category Nature as its id "1".
        JSONObject second = TestFbbApplication.backend().received("getTaggedImages").get(1);
        assertEquals("sky,sun", second.getString("keywords"));
        assertEquals("1", second.getString("categories"));
    }

    @Test
    public void aPickedFontMovesToTheFrontOfTheRecentFontsOnce() throws Exception {
        CustomFontsManager fonts = CustomFontsManager.getSharedInstance(app, CustomFontLanguage.ENGLISH);
        CustomFont standard = fonts.getDefaultCustomFont();
        // other is whichever inbuilt font is not the default: index 1 if the default sits at 0,
        // otherwise index 0.
        CustomFont other = fonts.getInbuiltCustomFonts().get(fonts.getInbuiltCustomFonts().indexOf(standard) == 0 ? 1 : 0);
        // The default font starts as the only recent font.
        assertEquals(Arrays.asList(standard), fonts.getRecentlyUsedCustomFonts());

        fonts.saveToRecentlyUsedCustomFonts(other);
        assertEquals(Arrays.asList(other, standard), fonts.getRecentlyUsedCustomFonts());
        // Saving the default again moves it back to the front without a duplicate, so the list
        // becomes standard, other.
        fonts.saveToRecentlyUsedCustomFonts(standard);
        assertEquals(Arrays.asList(standard, other), fonts.getRecentlyUsedCustomFonts());
    }
}
