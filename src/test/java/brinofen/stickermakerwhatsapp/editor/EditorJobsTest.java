/*
 * Drives the sticker editor end to end under Robolectric, starting each job the way a user does.
 * EditorActivity is built from its start intent, the shared Editor instance is read back, and
 * clicks, touches and dialog buttons are fed through the real views. Each test then checks the
 * editor's layer list, its template JSON, the files an export writes, or the dialogs and activity
 * results that follow. EditorRig sets up storage and packs before every test and lets the main
 * looper run between steps, so posted and background work finishes before anything is asserted. A
 * content provider registered under the media store authority serves the device images to the
 * picker test.
 */
package brinofen.stickermakerwhatsapp.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.textview.MagicTextView;
import brinofen.stickermakerwhatsapp.image_editor.activities.EditorActivity;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TrendingWorksManager;
import brinofen.stickermakerwhatsapp.image_editor.editor.DefaultWatermarkLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.EditorLayoutPreset;
import brinofen.stickermakerwhatsapp.image_editor.editor.ImageLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;
import brinofen.stickermakerwhatsapp.image_editor.editor.TextLayer;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.image_editor.utils.AESHelper;
import brinofen.stickermakerwhatsapp.overseas.Sticker;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's jobs, each started as the user starts it: from a pack's create button or a
 * sticker's Edit item through EditorActivity's intent, then the drawer, panels and buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest extends EditorRig {

    /**
     * Opens a new sticker for pack 1000 with the square basic-image preset. open() waits until the
     * shared Editor belongs to this activity, so callers can read Editor.getSharedInstance()
     * straight after.
     */
    EditorActivity openNewSticker() throws Exception {
        return open(EditorActivity.getIntentToStart(app, EditorLayoutPreset.BASIC_IMAGE_SQUARE, pack));
    }

    @Test
    public void aNewStickerOfAPackOpensASquareEditorHoldingOnlyTheWatermark() throws Exception {
        openNewSticker();
        Editor editor = Editor.getSharedInstance();

        // A fresh editor holds just the default watermark and is square. The pack id comes from
        // the intent, and the sticker id is 0 for a new sticker; editing an existing sticker gives
        // its id instead, as the save test shows.
        assertEquals(1, editor.getLayers().size());
        assertTrue(editor.getLayers().get(0) instanceof DefaultWatermarkLayer);
        assertEquals(editor.getSize().getWidth(), editor.getSize().getHeight());
        assertEquals(1000, editor.getParentStickerPackId());
        assertEquals(0, editor.getStickerItemIdToEdit());
    }

    @Test
    public void textIsAddedInAnInbuiltFontOfItsLanguageAndItsEditActionUpdatesIt() throws Exception {
        EditorActivity activity = openNewSticker();
        Editor editor = Editor.getSharedInstance();
        activity.findViewById(R.id.llAddText).performClick();
        View panel = activity.findViewById(R.id.flAddOrEditTextFragmentContainer);
        assertEquals(View.VISIBLE, panel.getVisibility());

        ((EditText) panel.findViewById(R.id.etTextContent)).setText("Hello");
        panel.findViewById(R.id.llChooseFontFamily).performClick();
        idle(100);
        // The font picker is a dialog fragment found by its tag; the idle before this lets the
        // fragment transaction commit.
        DialogFragment fonts = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_select_font_family_direct");
        ((ViewPager) fonts.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        idle(100);
        GridView inbuilt = fonts.getView().findViewById(R.id.gvInbuiltFonts);
        assertEquals(2, inbuilt.getAdapter().getCount()); // fonts/english/configuration.json
        // Picks the second inbuilt font, which the assertions below show is dejavu_serif.
        shadowOf(inbuilt).performItemClick(1);
        idle(100);
        panel.findViewById(R.id.llInsertButton).performClick();
        // The longer idle lets Insert hide the panel and build the text layer's view before it is
        // read.
        idle(700);

        assertEquals(View.GONE, panel.getVisibility());
        // The new text layer goes in at index 0, below the watermark, and is selected as soon as
        // it is inserted.
        TextLayer text = (TextLayer) editor.getLayers().get(0);
        assertSame(text, editor.getSelectedLayer());
        assertEquals("dejavu_serif", text.getCustomFont().getId());
        MagicTextView view = (MagicTextView) text.getElementView();
        assertEquals("Hello", view.getText().toString());
        assertNotNull(view.getTypeface());

        byText(activity.findViewById(R.id.flEditorButtonPanel), "Edit text").performClick(); // the layer's double-tap action
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Hello", ((EditText) panel.findViewById(R.id.etTextContent)).getText().toString());
        ((EditText) panel.findViewById(R.id.etTextContent)).setText("Bye ");
        panel.findViewById(R.id.llUpdateButton).performClick();
        idle(100);
        assertEquals("Bye", text.getTextContentInUnicode());
        assertEquals("Bye", view.getText().toString());
        // Updating changes the existing layer in place, so there are still only the text layer and
        // the watermark.
        assertEquals(2, editor.getLayers().size());
    }

    /** The device's images, as the media store lists them (bucket = folder name). */
    public static class MediaStoreOfTheDevice extends ContentProvider {
        /**
         * A single in-memory database is shared by the provider and the static add() helper.
         * onCreate must run, through setupContentProvider, before add() is called, or images is
         * still null.
         */
        static SQLiteDatabase images;

        public boolean onCreate() {
            // create(null) makes an in-memory database, so every test run starts with no images.
            images = SQLiteDatabase.create(null);
            images.execSQL("create table images(_id integer primary key, bucket_id integer, _data text, date_added integer, bucket_display_name text)");
            return true;
        }

        static void add(File file) {
            // bucket_id is the parent path's hash, so files in one folder share a bucket.
            // date_added is in seconds, hence lastModified divided by 1000.
            images.execSQL("insert into images(bucket_id, _data, date_added, bucket_display_name) values (?, ?, ?, ?)",
                    new Object[]{file.getParent().hashCode(), file.getAbsolutePath(), file.lastModified() / 1000, file.getParentFile().getName()});
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored, so every media store query is answered from the one images
            // table, with the caller's projection, selection and order passed straight through.
            return images.query("images", projection, selection, args, null, null, order);
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert returns null and delete and update report no rows
         * changed.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void anImageFromTheDeviceIsPickedInThePickersTabsPreviewedAndAdded() throws Exception {
        // The provider is registered before the editor opens, so the picker's queries reach it.
        Robolectric.setupContentProvider(MediaStoreOfTheDevice.class, MediaStore.AUTHORITY);
        File storage = Environment.getExternalStorageDirectory();
        // One image each in a camera folder, a chat images folder and a screenshots folder, each
        // with its own colour.
        MediaStoreOfTheDevice.add(png(new File(storage, "DCIM/Camera/c1.png"), Color.RED));
        File fromChat = png(new File(storage, "WhatsApp/Media/WhatsApp Images/w1.png"), Color.GREEN);
        MediaStoreOfTheDevice.add(fromChat);
        MediaStoreOfTheDevice.add(png(new File(storage, "Pictures/Screenshots/s1.png"), Color.BLUE));
        EditorActivity activity = openNewSticker();

        activity.findViewById(R.id.llAddImage).performClick();
        idle(100);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_select_image");
        List<Fragment> tabs = picker.getChildFragmentManager().getFragments();
        // Tabs load in the background, so this waits until the fourth tab shows its one folder;
        // the tabs are read from the picker's child fragment manager by position.
        waitFor(() -> ((RecyclerView) tabs.get(3).getView().findViewById(R.id.rvItemTypeFolders)).getChildCount() == 1);
        // Recent: a date header and the 3 images; Camera: its one image.
        assertEquals(4, ((RecyclerView) tabs.get(0).getView().findViewById(R.id.rvImageInfos)).getAdapter().getItemCount());
        // Even the camera tab's single image comes with a header row, which makes 2.
        assertEquals(2, ((RecyclerView) tabs.get(1).getView().findViewById(R.id.rvImageInfos)).getAdapter().getItemCount());
        // The third tab lists the chat image folders, and the fourth lists screenshots.
        RecyclerView chatFolders = tabs.get(2).getView().findViewById(R.id.rvItemTypeFolders);
        assertEquals("WhatsApp Images", ((TextView) chatFolders.getChildAt(0).findViewById(R.id.tvItemTypeFolderListItemFolderName)).getText());
        assertEquals("Screenshots", ((TextView) tabs.get(3).getView().findViewById(R.id.tvItemTypeFolderListItemFolderName)).getText());

        // Tapping the folder's top item opens the zoomable preview; waitFor polls until its image
        // has been decoded.
        chatFolders.getChildAt(0).findViewById(R.id.imgItemTypeFolderTopItemListItemIcon).performClick();
        waitFor(() -> ((ImageView) picker.getView().findViewById(R.id.imgLocalZoomablePreviewCustomIcon)).getDrawable() != null);
        assertEquals(View.VISIBLE, picker.getView().findViewById(R.id.llConfirmImageContainer).getVisibility());
        picker.getView().findViewById(R.id.llConfirmImageButton).performClick();
        idle(100);

        Editor editor = Editor.getSharedInstance();
        ImageLayer image = (ImageLayer) editor.getLayers().get(0);
        // The chat image becomes layer 0. Its 40x30 png keeps its ratio: 4 x 30 = 120 = 3 x 40,
        // with 4 pixels of slack for rounding.
        assertEquals(fromChat.getAbsolutePath(), image.getFilePath());
        assertEquals(4 * image.getSize().getHeight(), 3 * image.getSize().getWidth(), 4);
        // Confirming also closes the picker.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_select_image"));
    }

    static void touch(View view, int action, float x, float y) {
        // Sends one motion event, with down time and event time 0 and no meta state, straight
        // through the view's touch dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The + button the editor puts beside a slider of the open popup. */
    static void plus(int seekBarId) {
        // Reads from the latest dialog, so the popup holding the bar must be the last one opened.
        // The + button is found as the next sibling after the bar in its row, so a change to the
        // row's layout order breaks this.
        SeekBar seekBar = ShadowDialog.getLatestDialog().findViewById(seekBarId);
        ViewGroup row = (ViewGroup) seekBar.getParent();
        row.getChildAt(row.indexOfChild(seekBar) + 1).performClick();
    }

    static JSONObject json(Editor editor, int index) throws Exception {
        // Reads one layer's entry from the editor's template; the tests use the same index here as
        // in getLayers().
        return editor.toTemplate().getJSONArray("layers").getJSONObject(index);
    }

    @Test
    public void aLayerIsSelectedMovedResizedRotatedStyledReorderedDuplicatedAndDeleted() throws Exception {
        EditorActivity activity = openNewSticker();
        Editor editor = Editor.getSharedInstance();
        // Two 40x30 image layers sit under the watermark: back at index 0 and layer at index 1.
        ImageLayer back = new ImageLayer(editor, png(new File(app.getCacheDir(), "a.png"), Color.RED).getPath(), activity);
        ImageLayer layer = new ImageLayer(editor, png(new File(app.getCacheDir(), "b.png"), Color.GREEN).getPath(), activity);
        editor.addLayer(back);
        editor.addLayer(layer);
        idle(100);

        layer.getRootView().performClick();
        assertSame(layer, editor.getSelectedLayer());
        View buttons = activity.findViewById(R.id.flEditorButtonPanel);
        assertNotNull(byText(buttons, "Delete"));

        int width = layer.getSize().getWidth();
        // The resize handle is a private field declared on Layer, so it is read by reflection.
        View resize = (View) field(Layer.class, layer, "imgInlineResizeButton");
        touch(resize, MotionEvent.ACTION_DOWN, 0, 0);
        // Fifteen moves of (-5, -1) each drag the handle 75 px left and 15 px up in small steps,
        // with looper time between them, ending where the up event lands at (-75, -15). Dragging
        // toward the origin shrinks the layer.
        for (int step = 1; step <= 15; step++) {
            touch(resize, MotionEvent.ACTION_MOVE, -5 * step, -step);
            idle(20);
        }
        touch(resize, MotionEvent.ACTION_UP, -75, -15);
        assertTrue(layer.getSize().getWidth() < width);
        idle(100);

        // A drag from (100, 100) to (120, 110) adds (20, 10), which the test expects as the new
        // position, and the layer stays selected.
        touch(layer.getRootView(), MotionEvent.ACTION_DOWN, 100, 100);
        touch(layer.getRootView(), MotionEvent.ACTION_MOVE, 120, 110);
        Thread.sleep(250);
        touch(layer.getRootView(), MotionEvent.ACTION_UP, 120, 110);
        assertEquals(new Point(20, 10), layer.getPosition());
        assertSame(layer, editor.getSelectedLayer());

        byText(buttons, "Options").performClick();
        idle(300);
        Dialog options = ShadowDialog.getLatestDialog();
        ViewGroup opacityRow = (ViewGroup) options.findViewById(R.id.sbOpacity).getParent();
        // The first child of the opacity row is the minus button; one press takes alpha to 0.95.
        opacityRow.getChildAt(0).performClick(); // minus
        assertEquals(0.95f, layer.getElementView().getAlpha(), 0.001f);
        // Send to back puts the layer at index 0. Bring to front stops at index 1, because the
        // watermark keeps the top index 2.
        options.findViewById(R.id.tvLayerOptionItemSendToBack).performClick();
        assertEquals(0, layer.getIndex());
        options.findViewById(R.id.tvLayerOptionItemBringToFront).performClick();
        assertEquals(1, layer.getIndex());
        byText(options.getWindow().getDecorView(), "Rotate").performClick();
        idle(300);
        // Rotate opens its own popup, so plus() now finds the rotation bar there; one step makes
        // the stored rotation non-zero.
        plus(R.id.sbRotation);
        assertNotEquals(0, json(editor, 1).getInt("selectedRotation"));
        SeekBar rotation = ShadowDialog.getLatestDialog().findViewById(R.id.sbRotation);
        rotation.setProgress(355); // dragged near the end, off the + button's steps
        // The listener is called by hand with fromUser set to true, so the editor handles it as a
        // drag by the user.
        shadowOf(rotation).getOnSeekBarChangeListener().onProgressChanged(rotation, 355, true);
        plus(R.id.sbRotation);
        assertEquals(180, json(editor, 1).getInt("selectedRotation")); // as far as the bar goes

        byText(buttons, "Border").performClick();
        idle(300);
        // One step on the border bar gives a border width above zero.
        plus(R.id.sbBorderWidth);
        assertTrue(json(editor, 1).getInt("selectedBorderWidth") > 0);

        // The colour chooser is opened directly. The fourth recent swatch's tag holds the colour
        // int that the layer then stores as its background colour.
        layer.showBackgroundColorChooserDialog();
        View swatch = ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.llRecentlySelectedColors)).getChildAt(3);
        swatch.performClick();
        assertEquals((int) (Integer) swatch.getTag(), json(editor, 1).getInt("selectedBackgroundColor"));

        // Duplicate puts the copy directly above its source, at index 2, and selects it; the copy
        // points at the same image file.
        byText(buttons, "Duplicate").performClick();
        idle(100);
        assertEquals(4, editor.getLayers().size());
        Layer copy = editor.getLayers().get(2);
        assertEquals(json(editor, 1).getString("filePath"), json(editor, 2).getString("filePath"));

        assertSame(copy, editor.getSelectedLayer());
        // Delete asks for confirmation first, and the positive button removes only the selected
        // copy.
        byText(buttons, "Delete").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(3, editor.getLayers().size());
        assertFalse(editor.getLayers().contains(copy));
    }

    /**
     * getDeclaredField searches only the given class, so type must be the class that declares the
     * field, as Layer.class does for the resize handle.
     */
    static Object field(Class<?> type, Object object, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void savingWritesTheStickerItsRowAndEditableCopyAndEditingItBringsBackItsLayers() throws Exception {
        EditorActivity activity = openNewSticker();
        Editor editor = Editor.getSharedInstance();
        editor.addLayer(new ImageLayer(editor, png(new File(app.getCacheDir(), "g.png"), Color.GREEN).getPath(), activity));
        idle(100);

        // Export first asks for confirmation with the save sticker title.
        activity.findViewById(R.id.llExportToDisk).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.editorStringItem_SaveStickerTitle), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Export finishes the activity when it is done, so waitFor polls isFinishing.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        long id = shadowOf(activity).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1);
        // The new sticker takes the pack's next id, 1004, after the bundled 1001 to 1003. Its
        // unique id is s_ followed by the pack id and the sticker id, giving s_1000_1004.
        assertEquals(1004, id);
        ExportedEditorImage saved = ExportedEditorImagesManager.getInstance(app).getExportedEditorImageFromId(id);
        assertEquals("s_1000_1004", saved.getUniqueId());
        Bitmap sticker = BitmapFactory.decodeFile(new File(FbbFileSystem.getExportedImagesDirectory(), "s_1000_1004.png").getPath());
        assertEquals(512, sticker.getWidth());
        assertEquals(512, sticker.getHeight());
        // The export is 512x512, and the green image layer covers pixel (100, 100).
        assertEquals(Color.GREEN, sticker.getPixel(100, 100));
        // The editable copy lives in a folder named by the sticker id. It holds uniqueId.dat, an
        // AES-encrypted config.dat with the layer template, and a .mtmi file named by the layer's
        // id.
        File folder = new File(FbbFileSystem.getExportedImagesDirectory(), "1004");
        assertEquals("s_1000_1004", FbbUtils.getJsonFromFile(new File(folder, "uniqueId.dat")).trim());
        JSONObject config = new JSONObject(AESHelper.doDecryption(FbbUtils.getJsonFromFile(new File(folder, "config.dat"))));
        // Only the image layer is in the saved template; the default watermark is not counted.
        assertEquals(1, config.getJSONArray("layers").length());
        JSONObject before = config.getJSONArray("layers").getJSONObject(0);
        assertTrue(new File(folder, before.getInt("id") + ".mtmi").isFile());

        // Reopening with the file name 1004.webp edits sticker 1004. It rebuilds the image layer
        // from the copy, and the watermark makes two layers.
        open(EditorActivity.getIntentToStart(app, EditorLayoutPreset.BASIC_IMAGE_SQUARE, pack, new Sticker("1004.webp", null)));
        Editor reopened = Editor.getSharedInstance();
        assertEquals(1004, reopened.getStickerItemIdToEdit());
        assertEquals(2, reopened.getLayers().size());
        JSONObject after = reopened.toTemplate().getJSONArray("layers").getJSONObject(0);
        assertEquals(before.getString("className"), after.getString("className"));
        assertEquals(before.getJSONObject("size").toString(), after.getJSONObject("size").toString());
        // The restored layer reads its image from the saved .mtmi copy, not from the original png
        // in the cache.
        assertEquals(new File(folder, before.getInt("id") + ".mtmi").getPath(), after.getString("filePath"));
    }

    @Test
    public void backWithUnsavedWorkAsksAndLeavesWithNoResult() throws Exception {
        EditorActivity activity = openNewSticker();

        // A newly opened editor already counts as unsaved work, so a back press asks first and the
        // activity stays open until the answer.
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit without saving...", shadowOf(ask).getTitle().toString());
        assertFalse(activity.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        // Confirming finishes the activity as cancelled with no result intent and clears the
        // editor's work-in-progress flag.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        assertFalse(Editor.getSharedInstance().isWorkInProgress());
    }

    /**
     * Collects the showcase overlays that are showing among the direct children of the content
     * view. Hidden ones are skipped, so the list empties once every tutorial is hidden.
     */
    static List<ShowcaseView> tutorials(Activity activity) {
        List<ShowcaseView> shown = new ArrayList<>();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) content.getChildAt(i)).isShowing()) {
                shown.add((ShowcaseView) content.getChildAt(i));
            }
        }
        return shown;
    }

    @Test
    public void startUpShowsTheTutorialAndTheDontKeepActivitiesDialogOnceAndTheUpdateNoticeWhenTheDrawerOpens() throws Exception {
        // With always-finish-activities turned on in global settings, the editor shows its
        // don't-keep-activities dialog on start.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        // The trending works fetch is what fills in the app's new-update details; the test waits
        // for them so that opening the drawer has an update notice to show.
        TrendingWorksManager.getInstance(app).getAllTrendingWorksFromServer(new ArrayList<>(), TrendingWorksManager.FilterDateRange.ALL_TIME,
                TrendingWorksManager.OrderByType.FAVORITES_FIRST, true, new TrendingWorksManager.GetAllTrendingWorksListener() {
                    public void onGetAllTrendingWorksSuccessful() {
                    }

                    public void onGetAllTrendingWorksError(String errorMessage) {
                    }
                });
        waitFor(() -> FbbApplication.getNewUpdateAvailableForAppDetails() != null);
        EditorActivity first = openNewSticker();
        AlertDialog dontKeep = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn Off Don't Keep Activities ...", shadowOf(dontKeep).getTitle().toString());
        dontKeep.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The dialog's positive button sends the user to the developer settings.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // On the first start, one tutorial shows and the drawer is closed.
        assertEquals(1, tutorials(first).size());
        assertFalse(((DrawerLayout) first.findViewById(R.id.dlMain)).isDrawerOpen(GravityCompat.START));
        ShowcaseView addLayerTutorial = tutorials(first).get(0);
        addLayerTutorial.hide();
        // Hiding the first tutorial brings up the next one, which is a different view.
        waitFor(() -> tutorials(first).size() == 1 && tutorials(first).get(0) != addLayerTutorial); // then the save button's
        // The add-layer button opens the drawer. Drawing the decor view in a loop moves the
        // drawer's slide forward until the update dialog replaces the don't-keep dialog as the
        // latest one.
        first.findViewById(R.id.llAddNewLayer).performClick();
        Canvas screen = new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888));
        waitFor(() -> { // the drawer slides in as the screen is drawn
            first.getWindow().getDecorView().draw(screen);
            return ShadowAlertDialog.getLatestAlertDialog() != dontKeep;
        });
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available", shadowOf(update).getTitle().toString());
        // The positive button opens the app's page in the store.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("https://play.google.com/store/apps/details?id=brinofen.stickermakerwhatsapp", shadowOf(first).getNextStartedActivity().getDataString());

        EditorActivity second = openNewSticker();
        // The second start shows no new alert dialog and no tutorial, and the drawer is already
        // open.
        assertSame(update, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, tutorials(second).size());
        assertTrue(((DrawerLayout) second.findViewById(R.id.dlMain)).isDrawerOpen(GravityCompat.START));
    }
}
