/*
 * Checks the rules that the editor jobs depend on, under Robolectric with EditorRig's storage and
 * packs. It covers each layer type surviving an activity recreate through its template JSON, a
 * custom animation preset's total duration and the reset of the views when it stops, the ids that
 * export gives new and edited stickers, and where the text-style list puts its ad row. Clip-art
 * and frame categories are downloaded through their listeners and waited for before any layers are
 * built from them.
 */
package brinofen.stickermakerwhatsapp.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.adapters.TextStylesRecyclerAdapter;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.activities.EditorActivity;
import brinofen.stickermakerwhatsapp.image_editor.controllers.BackgroundFramesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ClipArtsManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.editor.BackgroundFrameLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.CharacterLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.ClipArtLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.EditorLayoutPreset;
import brinofen.stickermakerwhatsapp.image_editor.editor.ImageLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.TaggedImageLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.TextLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.WatermarkLayer;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.EditorAnimationPreset;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.FadeInAndRotate3DHorizontalOverallLayerAnimation;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.FadeInAndRotate3DVerticalOverallLayerAnimation;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.FadeInAndScaleInOverallLayerAnimation;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.LayerAnimation;
import brinofen.stickermakerwhatsapp.image_editor.models.BackgroundFrameCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArtCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;
import brinofen.stickermakerwhatsapp.models.TextStyle;
import brinofen.stickermakerwhatsapp.overseas.Sticker;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the editor's jobs rest on: each layer kind's JSON survives a restore, and the id an
 * export gets.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest extends EditorRig {

    /** As the pickers download a category the user taps. */
    static class Download implements ClipArtCategory.DownloadAndExtractArchiveListener, BackgroundFrameCategory.DownloadAndExtractArchiveListener {
        /**
         * Set only by the success callback and polled through waitFor; an error leaves it false.
         */
        boolean done;

        public void onDownloadAndExtractArchiveSuccess() {
            done = true;
        }

        public void onDownloadAndExtractArchiveProgress(int progress) {
        }

        public void onDownloadAndExtractArchiveError(String errorMessage) {
        }
    }

    @Test
    public void everyLayerKindComesBackFromItsJsonAsItWasSaved() throws Exception {
        // A controller is kept instead of calling open(), because the test later recreates the
        // activity through it.
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class,
                EditorActivity.getIntentToStart(app, EditorLayoutPreset.BASIC_IMAGE_SQUARE, pack)).setup();
        waitFor(() -> Editor.getSharedInstance() != null && Editor.getSharedInstance().getParentActivity() == controller.get());
        EditorActivity activity = controller.get();
        Editor editor = Editor.getSharedInstance();
        ClipArtsManager clipArts = ClipArtsManager.getInstance(app);
        BackgroundFramesManager frames = BackgroundFramesManager.getInstance(app);
        Download clipArt = new Download(), frame = new Download();
        clipArts.getClipArtCategories().get(0).downloadArchiveFromServerAndExtract(clipArt);
        frames.getBackgroundFrameCategories().get(0).downloadArchiveFromServerAndExtract(frame);
        waitFor(() -> clipArt.done && frame.done);
        String image = png(new File(app.getCacheDir(), "i.png"), Color.RED).getPath();
        TaggedImage taggedImage = TaggedImage.from(new JSONObject("{id:7,uniqueId:'t7',keywords:'sky',category:{id:1,name:'Nature'},person:{id:1,name:'Nobody'},"
                + "originalImage:{url:'/t/7.png',orientation:'landscape',width:40,height:30},thumbnailImage:{url:'/t/7s.png'}}"));
        // Writes the tagged image's files from a blank bitmap, so the layer finds them on disk as
        // it would after a download.
        taggedImage.createFilesAndFolders(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)); // downloaded, as the picker does
        ImageLayer imageLayer = new ImageLayer(editor, image, activity);
        imageLayer.setImageOriginalSize(new Size(40, 30)); // as templates give it
        editor.addLayer(imageLayer);
        editor.addLayer(new TextLayer(editor, "Hi", "Hi", Color.BLUE, 30, CustomFontsManager.getSharedInstance(app, CustomFontLanguage.ENGLISH).getDefaultCustomFont(), activity));
        editor.addLayer(new CharacterLayer(editor, "*", Color.BLACK, 120, CharacterLayer.CharacterLayerType.ARROW, activity));
        editor.addLayer(new ClipArtLayer(editor, clipArts.getClipArtCategories().get(0).getClipArts().get(0), activity));
        editor.addLayer(new BackgroundFrameLayer(editor, frames.getBackgroundFrameCategories().get(0).getBackgroundFrames().get(0), activity));
        editor.addLayer(new TaggedImageLayer(editor, taggedImage, activity));
        // The watermark layer uses the same red png as the image layer.
        WatermarkLayer watermark = new WatermarkLayer(editor, image, activity);
        editor.addLayer(watermark);
        idle(1000);
        // Lowers the watermark's opacity through the options popup, so a value other than the
        // default goes through the round trip.
        watermark.getRootView().performClick();
        byText(activity.findViewById(R.id.flEditorButtonPanel), "Options").performClick();
        idle(300);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.sbOpacity).getParent()).getChildAt(0).performClick(); // minus: the user lowers its opacity
        JSONArray before = editor.toTemplate().getJSONArray("layers");

        // recreate destroys the activity and builds it again, and the waitFor that follows expects
        // a new shared Editor rebuilt from the saved state.
        controller.recreate();
        waitFor(() -> Editor.getSharedInstance() != editor && Editor.getSharedInstance() != null);
        idle(1000);
        JSONArray after = Editor.getSharedInstance().toTemplate().getJSONArray("layers");

        // The default watermark is left out of the template, so the seven layers added here make
        // up all of it.
        assertEquals(7, after.length());
        for (int i = 0; i < before.length(); i++) {
            JSONObject saved = before.getJSONObject(i), restored = after.getJSONObject(i);
            // Layer ids are not kept across the restore, so they are dropped before comparing; the
            // class name labels any failure.
            saved.remove("id");
            restored.remove("id");
            assertEquals(saved.getString("className"), saved.toString(), restored.toString());
        }
    }

    @Test
    public void aCustomAnimationLastsTillItsLastLayerEndsAndStoppingItPutsTheLayersBack() throws Exception {
        EditorActivity activity = open(EditorActivity.getIntentToStart(app, EditorLayoutPreset.BASIC_IMAGE_SQUARE, pack));
        Editor editor = Editor.getSharedInstance();
        String image = png(new File(app.getCacheDir(), "i.png"), Color.RED).getPath();
        ImageLayer first = new ImageLayer(editor, image, activity), scaled = new ImageLayer(editor, image, activity),
                turned = new ImageLayer(editor, image, activity), tilted = new ImageLayer(editor, image, activity);
        ImageLayer[] layers = {first, scaled, turned, tilted};
        for (ImageLayer layer : layers) {
            editor.addLayer(layer);
        }
        idle(100);
        // The custom preset is chosen before each layer is given its own animation.
        editor.setSelectedEditorAnimationPresetToCustom();
        scaled.setSelectedAnimation(new FadeInAndScaleInOverallLayerAnimation(scaled));
        scaled.getSelectedAnimation().setSpeed(LayerAnimation.LayerAnimationSpeed.SLOW);
        turned.setSelectedAnimation(new FadeInAndRotate3DHorizontalOverallLayerAnimation(turned));
        tilted.setSelectedAnimation(new FadeInAndRotate3DVerticalOverallLayerAnimation(tilted));
        for (int i = 0; i < layers.length; i++) {
            // Indexes step by 10, so the layers play in list order. Scaled plays together with
            // first, and each of the others starts after the one before it.
            layers[i].setAnimationIndexAndMode(i * 10, layers[i] == scaled ? LayerAnimation.ANIMATION_TIMING_MODE_TOGETHER : LayerAnimation.ANIMATION_TIMING_MODE_AFTER);
        }
        EditorAnimationPreset preset = editor.getSelectedEditorAnimationPreset();

        preset.beginLayerAnimations(true);
        // first 0-600 ms, scaled with it 0-900, turned 900-1500, tilted 1500-2100
        assertEquals(2100, preset.calculateTotalAnimationDuration());
        // Stopping mid-run puts every view's alpha, scale and rotation back to their resting
        // values.
        preset.stopLayerAnimations();
        for (ImageLayer layer : layers) {
            View view = layer.getRootView();
            assertEquals(1f, view.getAlpha(), 0f);
            assertEquals(1f, view.getScaleX(), 0f);
            assertEquals(1f, view.getScaleY(), 0f);
            assertEquals(0f, view.getRotationX(), 0f);
            assertEquals(0f, view.getRotationY(), 0f);
        }
    }

    @Test
    public void aNewStickerTakesThePacksNextIdAndAnEditedOneKeepsItsOwn() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        ExportedEditorImagesManager manager = ExportedEditorImagesManager.getInstance(app);

        open(EditorActivity.getIntentToStart(app, EditorLayoutPreset.BASIC_IMAGE_SQUARE, pack));
        // A synchronous export of a blank bitmap gives the new sticker the pack's next id, 1004,
        // and moves the pack's counter on to 1005.
        ExportedEditorImage created = (ExportedEditorImage) manager.exportEditorInstanceSync(Editor.getSharedInstance(), bitmap);
        assertEquals(1004, created.getId());
        assertEquals("s_1000_1004", created.getUniqueId());
        assertEquals(1005, pack.getNextStickerIdToInsert());

        // Sticker 1002 came with the app with its draft: it opens with the layer of its picture and keeps its id.
        open(EditorActivity.getIntentToStart(app, EditorLayoutPreset.BASIC_IMAGE_SQUARE, pack, new Sticker("1002.webp", null)));
        assertEquals(2, Editor.getSharedInstance().getLayers().size());
        JSONObject picture = Editor.getSharedInstance().toTemplate().getJSONArray("layers").getJSONObject(0);
        assertEquals("ImageLayer", picture.getString("className"));
        // The picture's payload sits in the folder named after the sticker's id.
        File payload = new File(picture.getString("filePath"));
        assertEquals("1002", payload.getParentFile().getName());
        assertTrue(payload.isFile());
        // Exporting an edited sticker keeps its id, 1002, instead of taking 1005.
        ExportedEditorImage edited = (ExportedEditorImage) manager.exportEditorInstanceSync(Editor.getSharedInstance(), bitmap);
        assertEquals(1002, edited.getId());
        assertEquals("s_1000_1002", edited.getUniqueId());
        // Four images belong to the pack: the three bundled stickers plus 1004. The edit of 1002
        // replaced its entry rather than adding another.
        assertEquals(4, manager.getAllExportedEditorImageOfStickerPack(1000).size());
    }

    @Test
    public void aTextStyleListWithAdsOnLaysOutItsAdSlotAmongTheStyles() {
        // A plain Activity is enough to host the list for layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        JSONArray letters = new JSONArray();
        // Every style gets the same 26 letters.
        for (char c = 'a'; c <= 'z'; c++) letters.put(String.valueOf(c));
        ArrayList<TextStyle> styles = new ArrayList<>();
        for (int i = 0; i < 5; i++) styles.add(new TextStyle("" + i, "Style " + i, i, letters));
        // The listener is a dynamic proxy that returns false from boolean methods and null from
        // all others, so the adapter's callbacks have no effect.
        TextStylesRecyclerAdapter adapter = new TextStylesRecyclerAdapter(activity, styles, list, -1,
                (TextStylesRecyclerAdapter.TextStylesRecyclerAdapterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{TextStylesRecyclerAdapter.TextStylesRecyclerAdapterListener.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
        // Ads are switched on before the adapter is attached, so the first layout already includes
        // the ad row.
        adapter.areAdsEnabled = true;
        list.setAdapter(adapter);
        activity.setContentView(list);
        // A 4000 px tall exact measure lays out every row at once, so the child count covers the
        // whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        // Five styles and the ad slot at row 3.
        assertEquals(6, list.getChildCount());
        assertEquals(TextStylesRecyclerAdapter.VIEW_TYPE_AD, list.getChildViewHolder(list.getChildAt(3)).getItemViewType());
    }
}
