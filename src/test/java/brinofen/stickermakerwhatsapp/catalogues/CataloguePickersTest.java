package brinofen.stickermakerwhatsapp.catalogues;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.TestFbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.image_editor.editor.BackgroundFrameLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.CharacterLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.ClipArtLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.DefaultWatermarkLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;
import brinofen.stickermakerwhatsapp.image_editor.editor.TaggedImageLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.TextLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.WatermarkLayer;
import brinofen.stickermakerwhatsapp.image_editor.models.BackgroundFrame;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArt;
import brinofen.stickermakerwhatsapp.image_editor.models.QuoteItem;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Each picker opened from the editor's add-layer drawer or a layer's buttons, its list from the
 * bundled assets and the backend stand-in, and what the user picks becomes a layer.
 */
@RunWith(RobolectricTestRunner.class)
public class CataloguePickersTest extends CatalogueRig {

    /**
     * The bundled clip-art grid must hold four items. Picking position 1 and confirming must add a
     * ClipArtLayer whose file exists on disk inside a folder named Shapes.
     */
    @Test
    public void aBundledClipArtBecomesAClipArtLayer() throws Exception {
        openEditor();
        tap(activity.findViewById(R.id.llAddClipArt));
        assertEquals(4, ((GridView) inTop(R.id.gvClipArts)).getCount());
        tapItem(inTop(R.id.gvClipArts), 1);
        tap(inTop(R.id.llConfirmImageButton));

        // field walks the layer's class chain for a private clipArt member. It throws
        // NoSuchFieldException if no class in the chain declares one, so a layer of the wrong kind
        // can fail here before the instanceof assertion.
        ClipArt clipArt = (ClipArt) field(lastAdded(), "clipArt");
        assertTrue(lastAdded() instanceof ClipArtLayer);
        assertEquals("Shapes", clipArt.getFile().getParentFile().getName());
        assertTrue(clipArt.getFile().isFile());
    }

    @Test
    public void aFrameCategoryIsDownloadedFromTheServerAndItsFrameGoesBelowTheOtherLayers() throws Exception {
        openEditor();
        tap(activity.findViewById(R.id.llAddBackgroundFrame));
        assertEquals(0, inTop(R.id.llDownloadBackgroundFrameCategory).getVisibility());
        tap(inTop(R.id.llDownloadArchiveFileButton));
        pass(1500);
        assertEquals(8, inTop(R.id.llDownloadBackgroundFrameCategory).getVisibility());
        tapItem(inTop(R.id.gvBackgroundFrames), 0);
        tap(inTop(R.id.llConfirmImageButton));

        // A background frame must be at index 0, under every other layer. Other pickers' layers
        // are instead found by lastAdded at size minus two, just under the watermark.
        assertTrue(layers().get(0) instanceof BackgroundFrameLayer);
        File frame = ((BackgroundFrame) field(layers().get(0), "backgroundFrame")).getFile();
        assertTrue(frame.isFile());
        // The category folder must hold exactly two frames and the icon. sorted makes the check
        // independent of File.list order, which is unspecified.
        assertEquals(Arrays.asList("1.mtmi", "2.mtmi", "icon.png"), Arrays.asList(sorted(frame.getParentFile().list())));
    }

    @Test
    public void aQuoteBecomesATextLayer() throws Exception {
        openEditor();
        tap(activity.findViewById(R.id.llAddTextQuote));
        // The quote list fills after a request, so this wait comes before the adapter is read.
        // Item 0 is taken from the adapter before the tap so the new layer's text can be compared
        // with the exact quote chosen.
        pass(1000);
        QuoteItem quote = (QuoteItem) ((GridView) inTop(R.id.gvItems)).getAdapter().getItem(0);
        tapItem(inTop(R.id.gvItems), 0);

        assertTrue(lastAdded() instanceof TextLayer);
        assertEquals(quote.getTextContentInUnicode(), ((TextLayer) lastAdded()).getTextContentInUnicode());
    }

    @Test
    public void aPatternFillsALayersBackgroundAndATextLayersLetters() throws Exception {
        openEditor();
        tap(activity.findViewById(R.id.llAddTextQuote));
        tapItem(inTop(R.id.gvItems), 0);
        // Kept before the option panels open, since later pickers add no layer and this one is
        // modified in place.
        Layer text = lastAdded();

        tap(activity.findViewById(R.id.llLayerInlineCenteredButton_showBackgroundOptions));
        tap(byText("Background pattern"));
        tapItem(inTop(R.id.gvItems), 1);
        assertEquals("1_2.mtmi", field(text, "selectedBackgroundPattern"));

        tap(activity.findViewById(R.id.llLayerInlineCenteredButton_showChangeTextOptions));
        tap((android.view.View) byText("Text pattern").getParent()); // the row, not its label, takes the tap
        tapItem(inTop(R.id.gvItems), 0);
        assertEquals("1_1.mtmi", field(text, "textPattern"));
        // Picking a letter pattern must also leave its file in the background-patterns directory.
        assertTrue(new File(FbbFileSystem.getBackgroundPatternsDirectory(), "1_1.mtmi").isFile());

        // Its pattern animation, ticked and then unticked in the animation settings, is off after Done.
        tap((android.view.View) field(text, "imgButtonPanelAnimationSettingsButton"));
        tap(inTop(R.id.chkTextPatternAnimation));
        ((TabLayout) inTop(R.id.tlAvailableLayerAnimations)).getTabAt(1).select();
        tap(inTop(R.id.chkTextPatternAnimation));
        tap(inTop(R.id.llChooseAnimationForLayerDoneButton));
        // Only the state at Done counts: the earlier tick must not survive the untick.
        assertFalse(((TextLayer) text).isTextPatternAnimationEnabled());
    }

    @Test
    public void aCharacterBecomesACharacterLayer() throws Exception {
        openEditor();
        tap(activity.findViewById(R.id.llAddCharacter));
        // The adapter item's toString is read before the tap. The CharacterLayer's Unicode text
        // must equal that string.
        String character = ((GridView) inTop(R.id.gvItems)).getAdapter().getItem(2).toString();
        tapItem(inTop(R.id.gvItems), 2);

        assertTrue(lastAdded() instanceof CharacterLayer);
        assertEquals(character, ((CharacterLayer) lastAdded()).getTextContentInUnicode());
    }

    @Test
    public void aMemeFoundByItsCategoryIsSavedToTheDeviceAndBecomesATaggedImageLayer() throws Exception {
        openEditor();
        tap(activity.findViewById(R.id.llAddTaggedImage));
        // The suggestions synced from the stand-in; an empty text shows them all again.
        Filterable suggestions = (Filterable) ((android.widget.AutoCompleteTextView) inTop(R.id.taggedImageFilterCompletionView)).getAdapter();
        // Filtering runs off the calling thread, hence the pass before counting. "natu" must match
        // exactly one synced suggestion.
        suggestions.getFilter().filter("natu");
        pass(300);
        assertEquals(1, ((ListAdapter) suggestions).getCount());
        suggestions.getFilter().filter("");
        pass(300);
        // An empty filter must bring back at least four, so the earlier narrowing did not stick.
        assertTrue(((ListAdapter) suggestions).getCount() >= 4);

        ((TextView) inTop(R.id.taggedImageFilterCompletionView)).setText("Nature");
        tap(inTop(R.id.imgSearchButton));
        assertEquals("2 results", ((TextView) inTop(R.id.tvPagerInfo)).getText().toString());
        tapItem(inTop(R.id.gvTaggedImages), 1);
        // Opening item 1 offers Save. Saving writes one file whose name starts with the meme's id,
        // 2. The label then turns to Remove, and removing empties the folder again.
        assertEquals("Save To Device", ((TextView) inTop(R.id.llSaveTaggedImageToDeviceButtonText)).getText().toString());
        tap(inTop(R.id.llSaveTaggedImageToDeviceButton));
        assertEquals(Arrays.asList("2-Troll_Meme_Images_android.jpg"), Arrays.asList(FbbFileSystem.getSavedMemeImagesDirectory().list()));
        tapItem(inTop(R.id.gvTaggedImages), 1);
        assertEquals("Remove From Device", ((TextView) inTop(R.id.llSaveTaggedImageToDeviceButtonText)).getText().toString());
        tap(inTop(R.id.llSaveTaggedImageToDeviceButton));
        assertEquals(0, FbbFileSystem.getSavedMemeImagesDirectory().list().length);
        tapItem(inTop(R.id.gvTaggedImages), 1);
        tap(inTop(R.id.llConfirmImageButton));

        assertTrue(lastAdded() instanceof TaggedImageLayer);
        // The confirmed layer must carry id 2, the same meme whose file was saved and removed
        // above.
        assertEquals(2, ((TaggedImage) field(lastAdded(), "taggedImage")).getId());
    }

    @Test
    public void aMemeIsRequestedAndASavedOneIsPickedFromTheSavedMemes() throws Exception {
        openEditor();
        tap(activity.findViewById(R.id.llAddTaggedImage));
        tap(inTop(R.id.tvRequestMemeButton));
        ((TextView) inTop(R.id.etFeedback)).setText("dancing cats");
        tap(inTop(R.id.llSendButton));
        assertEquals("dancing cats", TestFbbApplication.backend().received("submitFeedback").get(0).getString("feedback"));

        ((TextView) inTop(R.id.taggedImageFilterCompletionView)).setText("Somebody");
        // Searching by the person name lists memes. Item 1 is read from the adapter before the tap
        // so its id can be matched after the round trip through the saved-memes list.
        tap(inTop(R.id.imgSearchButton));
        TaggedImage saved = (TaggedImage) ((GridView) inTop(R.id.gvTaggedImages)).getAdapter().getItem(1);
        tapItem(inTop(R.id.gvTaggedImages), 1);
        tap(inTop(R.id.llSaveTaggedImageToDeviceButton));

        tap(inTop(R.id.tvViewSavedMemesButton));
        // The saved-memes list is a ViewGroup. The image view in its child at index 1 is what
        // opens the preview with the edit button.
        tap(((ViewGroup) inTop(R.id.rvImageInfos)).getChildAt(1).findViewById(R.id.imageView));
        tap(inTop(R.id.llEditDownloadedTaggedImageButton));
        assertEquals(saved.getId(), ((TaggedImage) field(lastAdded(), "taggedImage")).getId());
    }

    @Test
    public void anOnlineWatermarkBecomesAWatermarkLayer() throws Exception {
        openEditor();
        tap(activity.findViewById(R.id.llAddWatermark));
        // The online watermarks live in the picker's first child fragment, not in its own view.
        // That is why the grid is reached through getChildFragmentManager rather than inTop.
        Fragment online = top().getChildFragmentManager().getFragments().get(0);
        assertEquals(2, ((GridView) online.getView().findViewById(R.id.gvWatermarkItems)).getCount());
        tapItem(online.getView().findViewById(R.id.gvWatermarkItems), 1);
        // Picking an online watermark downloads its image. The layer's path must then be
        // mtm_2.mtmi in the watermarks directory, and the file must exist.
        pass(1000);

        assertTrue(lastAdded() instanceof WatermarkLayer);
        File logo = new File((String) field(lastAdded(), "filePath"));
        assertEquals(new File(FbbFileSystem.getWatermarksDirectory(), "mtm_2.mtmi"), logo);
        assertTrue(logo.isFile());
    }

    @Test
    public void theDefaultWatermarkIsChangedAndTheChoiceIsRemembered() throws Exception {
        openEditor();
        // The default watermark is the last layer. Selecting it through Editor and waiting lets
        // its options show, so byText can find Change watermark, also inside a shown dialog.
        DefaultWatermarkLayer watermark = (DefaultWatermarkLayer) layers().get(layers().size() - 1);
        Editor.getSharedInstance().setSelectedLayer(watermark);
        pass(500);
        tap(byText("Change watermark"));
        // Nothing has been used yet, so the recently-used row is hidden (8 is View.GONE). After
        // item 0, whose id is 1, is picked, reopening must list exactly one recent watermark.
        assertEquals(8, inTop(R.id.llRecentlyUsedWatermarkImages).getVisibility());
        tapItem(inTop(R.id.gvWatermarkItems), 0);
        assertEquals(1L, ((brinofen.stickermakerwhatsapp.image_editor.models.WatermarkItem) field(watermark, "watermarkItem")).getId());

        tap(byText("Change watermark"));
        assertEquals(1, ((GridView) inTop(R.id.gvRecentlyUsedWatermarkItems)).getCount());
    }

    @Test
    public void hindiTextIsTransliteratedAndWrittenInAFontDownloadedFromTheServer() throws Exception {
        openEditor();
        tap(activity.findViewById(R.id.llAddText));
        Fragment panel = activity.getSupportFragmentManager().getFragments().get(0);
        ((Spinner) panel.getView().findViewById(R.id.spLanguage)).setSelection(CustomFontLanguage.getValuesAsList().indexOf(CustomFontLanguage.HINDI));
        // Hindi is chosen by its index in CustomFontLanguage's list, with a wait for the panel to
        // react. Text is inserted at the cursor position of the editable.
        pass(300);
        EditText text = panel.getView().findViewById(R.id.etTextContent);
        text.getText().insert(text.getSelectionStart(), "pyaar dost");
        pass(1500);
        // The first transliterate request must carry "pyaar" alone. Afterwards the typed Latin
        // word must be gone from the field, and more than one suggestion must show.
        assertEquals("pyaar", TestFbbApplication.backend().received("transliterate").get(0).getString("text"));
        assertFalse(text.getText().toString().contains("pyaar"));
        assertTrue(((ViewGroup) panel.getView().findViewById(R.id.llTransliterationSuggestions)).getChildCount() > 1);

        tap(panel.getView().findViewById(R.id.llChooseFontFamily));
        // The font list fragment is kept before Get More Fonts opens. Afterwards top() would
        // return the online list, and the downloaded grid must be found on this fragment after
        // going back.
        Fragment fonts = top();
        tap(fonts.getView().findViewById(R.id.llGetMoreFonts));
        tapItem(inTop(R.id.gvNewFonts), 0);
        // Downloading online font 0 takes the extra wait. It must then be the first downloaded
        // font, marked downloaded, with a non-null typeface.
        pass(1500);
        tap(inTop(R.id.imgBackButton));
        tapItem(fonts.getView().findViewById(R.id.gvDownloadedFonts), 0);
        tap(panel.getView().findViewById(R.id.llInsertButton));

        CustomFont font = ((TextLayer) lastAdded()).getCustomFont();
        assertEquals("dejavu_sans_online", font.getId());
        assertTrue(font.isDownloaded());
        assertNotNull(font.getTypeface(activity));
    }

    /**
     * Sorts the array in place and returns that same array so it can be used inside an expression.
     * CatalogueRulesTest uses it too.
     */
    static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
