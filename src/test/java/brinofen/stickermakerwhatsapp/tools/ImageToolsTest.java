/*
 * Robolectric tests of EditorActivity's image tools. Each test first calls
 * openEditorWithImageLayer, which builds the activity, writes a generated PNG and adds it as the
 * selected image layer. The test then taps the tool's button, works the dialog fragment it opens
 * (found by tag) and checks pixels of the layer's shown bitmap or of a rendering of its view.
 * settle alternates real sleeps with main-looper idling, so background threads finish and the work
 * they post to the main thread runs. touch builds a gesture from coordinate pairs, and
 * viewWithText finds visible buttons by their label.
 */
package brinofen.stickermakerwhatsapp.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.edmodo.cropper.cropwindow.edge.Edge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.Sub.CircleViewV2;
import brinofen.stickermakerwhatsapp.image_editor.activities.EditorActivity;
import brinofen.stickermakerwhatsapp.image_editor.activities.SelectImageFragment;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.ImageLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;
import brinofen.stickermakerwhatsapp.image_editor.editor.PencilSketchLayer;
import brinofen.stickermakerwhatsapp.image_editor.fragments.PickColorFromImageFragment;
import brinofen.stickermakerwhatsapp.image_editor.models.EffectOfImageType;
import brinofen.stickermakerwhatsapp.image_editor.models.ShapeOfLayerType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each image tool reached as the user reaches it, on an image layer made here (left half red,
 * right half blue, 200x100), checking the pixels the layer shows afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageToolsTest {
    /**
     * Per-test state set by openEditorWithImageLayer. The helpers that read it assume it has run.
     */
    ActivityController<EditorActivity> controller;
    EditorActivity activity;
    Editor editor;
    ImageLayer layer;
    File imageFile;

    private void openEditorWithImageLayer() throws Exception {
        controller = Robolectric.buildActivity(EditorActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)).setup();
        activity = controller.get();
        // Lets the activity's startup work finish before its editor is read.
        settle();
        // The editor is a private field of EditorActivity, reached by reflection.
        editor = editorOf(activity);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns 100 to 199, 100 wide, are painted blue.
        for (int x = 100; x < 200; x++) for (int y = 0; y < 100; y++) bitmap.setPixel(x, y, Color.BLUE);
        imageFile = new File(activity.getFilesDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            // PNG is lossless, so the later exact comparisons with Color.RED and Color.BLUE hold
            // for untouched pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The layer is built from the file path, so a tool that reloads the image reads the same
        // file.
        layer = new ImageLayer(editor, imageFile.getAbsolutePath(), activity);
        editor.addLayer(layer);
        settle();
        // The layer is selected only after it has been added and settled.
        editor.setSelectedLayer(layer);
        settle();
    }

    private static Editor editorOf(EditorActivity activity) throws Exception {
        // Throws NoSuchFieldException if EditorActivity has no field named editor.
        Field field = EditorActivity.class.getDeclaredField("editor");
        field.setAccessible(true);
        return (Editor) field.get(activity);
    }

    /** Lets background tasks finish and the main looper run what they post. */
    private static void settle() throws InterruptedException {
        // 25 rounds of 20 ms sleep and 20 ms idling give about 500 ms of wall time and 500 ms of
        // looper time.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private Bitmap shownBitmap() {
        // Assumes the layer's view shows a BitmapDrawable. Any other drawable fails with
        // ClassCastException.
        return ((BitmapDrawable) layer.getElementView().getDrawable()).getBitmap();
    }

    private static Bitmap render(View view) {
        // Uses the view's laid-out size. A view of zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static View viewWithText(View view, String text) {
        // Hidden subtrees are skipped, so a hidden button with the same label is never matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares text held as any CharSequence, including styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void clickInLatestPopup(String text) throws InterruptedException {
        // The settle before the search lets the popup appear. A label that is not shown makes
        // viewWithText return null, and the click then throws NullPointerException.
        settle();
        viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        settle();
    }

    private Dialog dialogOf(String tag) {
        // Null results from the lookup surface as NullPointerException when the fragment with that
        // tag is not shown.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void touch(View view, float... xy) {
        // Takes x,y pairs: the first is ACTION_DOWN, the rest ACTION_MOVE, and ACTION_UP repeats
        // the last point. For example, (20,20, 60,20, 100,20) sends DOWN at (20,20), MOVE at
        // (60,20), MOVE at (100,20) and UP at (100,20). A single pair is a tap. Event times rise
        // with i, and at least one pair is required.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    private static boolean isRed(int pixel) {
        // Allows a margin because resampling can shift channels slightly away from pure red.
        return Color.red(pixel) > 200 && Color.green(pixel) < 40 && Color.blue(pixel) < 40;
    }

    @Test
    public void cropperKeepsOnlyTheChosenPartOfTheImage() throws Exception {
        openEditorWithImageLayer();
        activity.findViewById(R.id.llLayerInlineCenteredButton_cropImage).performClick();
        clickInLatestPopup("Simple crop");
        Dialog crop = dialogOf("fragment_crop_image");
        // The right edge of the crop window is dragged to the left quarter of the image.
        float y = (Edge.TOP.getCoordinate() + Edge.BOTTOM.getCoordinate()) / 2;
        // A quarter of the window's width from its left edge. With LEFT 0 and RIGHT 400, the drag
        // ends at 100.
        float toX = Edge.LEFT.getCoordinate() + (Edge.RIGHT.getCoordinate() - Edge.LEFT.getCoordinate()) / 4;
        // The drag is sent to the crop view's child at index 1.
        touch(((ViewGroup) crop.findViewById(R.id.cropImageView)).getChildAt(1), Edge.RIGHT.getCoordinate(), y, toX, y);
        crop.findViewById(R.id.llOkButton).performClick();
        settle();

        Bitmap shown = shownBitmap();
        // A quarter of the 200-wide image is 50 wide against 100 tall.
        assertTrue(shown.getWidth() < shown.getHeight());
        // Every seventh pixel of the middle row is red, so none of the blue right half was kept.
        for (int x = 0; x < shown.getWidth(); x += 7) assertTrue(isRed(shown.getPixel(x, shown.getHeight() / 2)));
    }

    @Test
    public void replacingTheImageCropsTheNewFileWithTheLayersAspectRatio() throws Exception {
        openEditorWithImageLayer();
        activity.findViewById(R.id.llLayerInlineCenteredButton_changeImage).performClick();
        settle();
        SelectImageFragment picker = (SelectImageFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_select_image");
        // The file is handed straight to the picker instead of being chosen from a gallery.
        picker.onImageSelected(imageFile);
        picker.getDialog().findViewById(R.id.llConfirmImageButton).performClick();
        settle();
        dialogOf("fragment_u_crop").findViewById(R.id.llOkButton).performClick();
        settle();
        // Settled twice, about a second in all, before the replaced image is read.
        settle();

        // The 2:1 layer preselects 16:9, so the middle of the 2:1 image is kept.
        Bitmap shown = shownBitmap();
        // At 16:9 the 100-high image keeps 100 × 16 / 9 ≈ 177.8, rounded to 178. About 11 columns
        // are dropped from each side, so x = 2 and x = 175 come from original columns 13 (red) and
        // 186 (blue).
        assertEquals(178, shown.getWidth());
        assertEquals(100, shown.getHeight());
        assertTrue(isRed(shown.getPixel(2, 50)));
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() - 3, 50));
    }

    @Test
    public void previewShowsOnlyTheImagePickedLast() throws Exception {
        openEditorWithImageLayer();
        Bitmap green = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        File greenFile = new File(activity.getFilesDir(), "green.png");
        try (FileOutputStream out = new FileOutputStream(greenFile)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.llLayerInlineCenteredButton_changeImage).performClick();
        settle();
        SelectImageFragment picker = (SelectImageFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_select_image");
        // The first image's preview is closed before its load ends; the load ends before the second pick.
        picker.onImageSelected(imageFile);
        picker.hideOnItemSelectedWindow();
        // Half a second of wall time gives the first image's load room to finish.
        Thread.sleep(500);
        picker.onImageSelected(greenFile);

        ImageView preview = picker.getDialog().findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        // Up to 200 rounds: runs one pending main-thread task, or sleeps 20 ms when none is
        // pending, until the preview holds a bitmap.
        for (int i = 0; i < 200 && ((BitmapDrawable) preview.getDrawable()).getBitmap() == null; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // Green at the centre shows the first image's late result did not replace the second.
        assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void simpleBlurMixesTheColoursWhereTheyMeet() throws Exception {
        openEditorWithImageLayer();
        activity.findViewById(R.id.llLayerInlineCenteredButton_blurImage).performClick();
        clickInLatestPopup("Simple blur");
        AlertDialog blur = (AlertDialog) dialogOf("fragment_simple_image_blur");
        SeekBar radius = blur.findViewById(R.id.sbBlurRadius);
        radius.setProgress(20);
        // setProgress alone does not report the end of a drag, so the stop callback is called by
        // hand, as a finished drag would be.
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        settle();
        blur.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        Bitmap shown = shownBitmap();
        assertEquals(200, shown.getWidth());
        int middle = shown.getPixel(100, 50);
        // Pixel (100,50) lies on the red/blue border, so a radius-20 blur mixes both channels
        // there.
        assertTrue(Color.red(middle) > 60 && Color.blue(middle) > 60);
        // Column 0 is 100 pixels from the border and stays red.
        assertTrue(isRed(shown.getPixel(0, 50)));
    }

    @Test
    public void backgroundBlurBlursOnlyWhereTheBrushGoes() throws Exception {
        openEditorWithImageLayer();
        activity.findViewById(R.id.llLayerInlineCenteredButton_blurImage).performClick();
        clickInLatestPopup("Background blur");
        Dialog blur = dialogOf("fragment_blur_image");
        View brush = ((ViewGroup) blur.findViewById(R.id.flBrushImageContainer)).getChildAt(0);
        // A tap at the centre of the brush view.
        touch(brush, brush.getWidth() / 2f, brush.getHeight() / 2f);
        blur.findViewById(R.id.llOkButton).performClick();
        settle();

        Bitmap shown = shownBitmap();
        int middle = shown.getPixel(100, 50);
        // The brushed centre is blurred, while the untouched corner (2,2) stays exactly red.
        assertTrue(Color.red(middle) > 60 && Color.blue(middle) > 60);
        assertEquals(Color.RED, shown.getPixel(2, 2));
    }

    @Test
    public void eraserMakesTheTouchedPixelsTransparent() throws Exception {
        openEditorWithImageLayer();
        activity.findViewById(R.id.llLayerInlineCenteredButton_eraseBackground).performClick();
        settle();
        Dialog eraser = dialogOf("fragment_erase_image");
        View brush = ((ViewGroup) eraser.findViewById(R.id.flBrushImageContainer)).getChildAt(0);
        // A tap at the brush view's centre.
        touch(brush, brush.getWidth() / 2f, brush.getHeight() / 2f);
        eraser.findViewById(R.id.llOkButton).performClick();
        settle();

        Bitmap shown = shownBitmap();
        // The centre pixel is fully transparent, while both far corners keep their original
        // colours.
        assertEquals(0, Color.alpha(shown.getPixel(100, 50)));
        assertEquals(Color.RED, shown.getPixel(2, 2));
        assertEquals(Color.BLUE, shown.getPixel(197, 97));
    }

    @Test
    public void chosenEffectIsComputedOnTheLayersPixels() throws Exception {
        openEditorWithImageLayer();
        activity.findViewById(R.id.llLayerInlineCenteredButton_showImageFilters).performClick();
        settle();
        Dialog effects = dialogOf("fragment_choose_effect_of_image");
        GridView grid = effects.findViewById(R.id.gvEffectOfImageTypes);
        // Grid positions are the enum ordinal plus one. A null view is passed through to the item
        // listener.
        grid.performItemClick(null, EffectOfImageType.ADELE.ordinal() + 1, 0);
        effects.findViewById(R.id.llOkButton).performClick();
        settle();

        // Adele is black and white.
        int pixel = shownBitmap().getPixel(20, 50);
        // Equal red, green and blue channels mean a grey pixel.
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
    }

    @Test
    public void manualColourSlidersChangeTheDrawnLayerAndResetRestoresIt() throws Exception {
        openEditorWithImageLayer();
        activity.findViewById(R.id.llLayerInlineCenteredButton_showImageManualOptions).performClick();
        settle();
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        SeekBar brightness = popup.findViewById(R.id.sbColorFilter);
        ViewGroup row = (ViewGroup) brightness.getParent();
        // The plus button is the sibling right after the brightness slider in its row.
        View plus = row.getChildAt(row.indexOfChild(brightness) + 1);
        plus.performClick();
        plus.performClick();
        // The layer's view is rendered because the check is on what the view draws, not on its
        // bitmap.
        int brighter = render(layer.getElementView()).getPixel(5, 5);
        // Pure red has no green, so any green shows the brightening took effect.
        assertTrue(Color.green(brighter) > 0);

        viewWithText(popup, "Reset").performClick();
        // Reset brings the drawn pixel back to exact red.
        assertEquals(Color.RED, render(layer.getElementView()).getPixel(5, 5));
    }

    @Test
    public void shapeOfLayerIsShownAndComesBackAfterTheEditorIsRecreated() throws Exception {
        openEditorWithImageLayer();
        // The Shape button is found by its label in the editor's button panel.
        viewWithText(activity.findViewById(R.id.flEditorButtonPanel), "Shape").performClick();
        settle();
        Dialog chooser = dialogOf("fragment_choose_shape_of_layer");
        ((GridView) chooser.findViewById(R.id.gvShapeOfLayerTypes)).performItemClick(null, ShapeOfLayerType.CIRCLE.ordinal() + 1, 0);
        chooser.findViewById(R.id.imgDoneButton).performClick();
        settle();

        CircleViewV2 circle = (CircleViewV2) layer.getShapeOfViewInstance();
        Bitmap drawn = render(circle);
        // The corner lies outside the circle and stays transparent.
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));
        // The point (w/2 − h/4, h/2) lies inside a circle h across, in its left half. For a
        // 200x100 drawing that is (75,50), which should be red.
        assertTrue(isRed(drawn.getPixel(drawn.getWidth() / 2 - drawn.getHeight() / 4, drawn.getHeight() / 2)));

        // Recreating the activity checks that the shape is restored from saved state.
        controller.recreate();
        // Idles past the configured shape delay plus 500 ms so the restored layer gets its shape.
        ShadowLooper.idleMainLooper(Editor.getCustomDelayWhenMakingShapeOfLayerFromConfiguration(activity) + 500, TimeUnit.MILLISECONDS);
        settle();
        // The image layer stays the first layer of the new activity's editor.
        Layer restored = editorOf(controller.get()).getLayers().get(0);
        assertEquals(ShapeOfLayerType.CIRCLE, restored.getSelectedShapeOfLayerType());
        assertEquals(circle.getBorderWidth(), ((CircleViewV2) restored.getShapeOfViewInstance()).getBorderWidth(), 0);
    }

    @Test
    public void colourPickerTakesAColourFromTheEditorImageAndKeepsItAmongTheRecentOnes() throws Exception {
        openEditorWithImageLayer();
        activity.findViewById(R.id.llLayerInlineCenteredButton_showBackgroundOptions).performClick();
        settle();
        View backgroundOptions = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        viewWithText(backgroundOptions, "Background color").performClick();
        clickInLatestPopup("Pick from editor");
        AlertDialog picker = (AlertDialog) dialogOf("fragment_pick_color_from_image");
        PickColorFromImageFragment fragment = (PickColorFromImageFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_pick_color_from_image");
        Bitmap shown = fragment.getImageViewAsBitmap();
        int redX = -1, redY = -1;
        // Scans column by column for the first exact red pixel. break ends the inner loop, and
        // redX ≥ 0 stops the outer one. Without a match, redX and redY stay −1.
        for (int x = 0; x < shown.getWidth() && redX < 0; x++) for (int y = 0; y < shown.getHeight(); y++) if (shown.getPixel(x, y) == Color.RED) { redX = x; redY = y; break; }
        // Assumes bitmap coordinates match the image view's own coordinates.
        touch(picker.findViewById(R.id.imageView), redX, redY);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The picked colour becomes the layer view's background as a ColorDrawable.
        assertEquals(Color.RED, ((ColorDrawable) layer.getElementView().getBackground()).getColor());

        viewWithText(backgroundOptions, "Background color").performClick();
        settle();
        View recent = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.llRecentlySelectedColors)).getChildAt(0);
        // The first recent colour's tag holds the colour as an Integer, so equals matches
        // Color.RED.
        assertEquals(Color.RED, recent.getTag());
    }

    @Test
    public void pencilSketchIsAddedAsALayerAndUpdatedOverItsOldStrokes() throws Exception {
        openEditorWithImageLayer();
        activity.findViewById(R.id.llAddPencilSketch).performClick();
        settle();
        View panel = activity.findViewById(R.id.flAddOrEditPencilSketchFragmentContainer);
        View canvas = panel.findViewById(R.id.dvCanvas);
        // A size typed digit by digit stays as typed
        EditText size = panel.findViewById(R.id.etStrokeSize);
        size.getText().clear();
        size.getText().append("2");
        size.getText().append("4");
        assertEquals("24", size.getText().toString());
        // A horizontal stroke along y = 20, from x = 20 to x = 100.
        touch(canvas, 20, 20, 60, 20, 100, 20);
        panel.findViewById(R.id.llInsertButton).performClick();
        settle();
        // The sketch is inserted as a second layer, after the image layer at index 0.
        PencilSketchLayer sketch = (PencilSketchLayer) editor.getLayers().get(1);
        assertEquals(Color.BLACK, sketch.getBitmap().getPixel(60, 20));
        // Row 120 is untouched by the first stroke and stays transparent.
        assertEquals(0, Color.alpha(sketch.getBitmap().getPixel(60, 120)));

        viewWithText(activity.findViewById(R.id.flEditorButtonPanel), "Edit sketch").performClick();
        settle();
        // A second stroke, 100 pixels below the first.
        touch(canvas, 20, 120, 60, 120, 100, 120);
        panel.findViewById(R.id.llUpdateButton).performClick();
        settle();
        // Both strokes are present after the update, so editing kept the old one.
        assertEquals(Color.BLACK, sketch.getBitmap().getPixel(60, 20));
        assertEquals(Color.BLACK, sketch.getBitmap().getPixel(60, 120));

        // The open sketch editor lies over the layer's options panel: a tap on its Back button reaches it.
        viewWithText(activity.findViewById(R.id.flEditorButtonPanel), "Edit sketch").performClick();
        settle();
        // The layer's floating overlay panel is shown while the sketch editor is open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llEditorLayerFloatingOverlayButtonPanel).getVisibility());
        View back = panel.findViewById(R.id.imgBackButton);
        View screen = activity.findViewById(R.id.dlMain); // under the tutorial's overlay
        // Converts the Back button's window position into the screen view's coordinates and taps
        // its centre there. The event then goes through normal hit testing instead of straight to
        // the button.
        int[] at = new int[2], origin = new int[2];
        back.getLocationInWindow(at);
        screen.getLocationInWindow(origin);
        touch(screen, at[0] - origin[0] + back.getWidth() / 2f, at[1] - origin[1] + back.getHeight() / 2f);
        settle();
        // The sketch panel is hidden, so the tap reached the Back button.
        assertEquals(View.GONE, panel.getVisibility());
    }
}
