/*
 * Shows an image in an alert dialog and lets the user tap it to sample a colour, which the OK
 * button passes to the caller's listener. newInstance stores the bitmap and listener, then
 * onCreateDialog inflates the layout and calls initialize, which swaps in a resized bitmap when
 * FileIconLoader returns one and displays it. On the first touch the ImageView is drawn into a
 * separate bitmap, cached in bitmapToParse, and each touch reads the pixel under the finger from
 * that copy, so the colour matches what is on screen rather than the source bitmap's own
 * coordinates. The nested adapter lists inbuilt fonts and keeps one cached preview view per font.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PickColorFromImageFragment extends FbbDialogFragment {
    /**
     * Set only by newInstance, so it is null if the fragment is created any other way.
     */
    PickColorFromImageFragmentListener parentListener;
    /**
     * Source image; initialize replaces it with the resized copy when one is produced.
     */
    Bitmap bitmap;
    ImageView imageView;
    /**
     * Snapshot of the ImageView as drawn, built on the first touch and reused for later touches.
     */
    Bitmap bitmapToParse;
    /**
     * A plain View whose background shows the last sampled colour.
     */
    View tvSelectedColor;
    /**
     * Picked colours are always opaque, so transparent means nothing was picked; that is what the
     * listener receives if OK is pressed before any tap.
     */
    int newSelectedColor = Color.TRANSPARENT;

    public static PickColorFromImageFragment newInstance(Bitmap bitmap, final PickColorFromImageFragmentListener parentListener) {
        PickColorFromImageFragment pickColorFromImageFragment = new PickColorFromImageFragment();
        pickColorFromImageFragment.parentListener = parentListener;
        pickColorFromImageFragment.bitmap = bitmap;

        return pickColorFromImageFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancel only dismisses the dialog; it does not call the listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Pick Color From Image")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Sends the last sampled color, or the transparent default when nothing was tapped.
                        parentListener.onColorPickedFromImage(newSelectedColor);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        // Inflated with no parent because the builder owns the view; initialize must follow
        // because it looks up views through rootView.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        builder.setView(rootView);
        initialize();
        return builder.create();
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_pick_color_from_image, container, false);

        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeImageView();

        // When the resize returns null, the original bitmap is kept and shown.
        Bitmap resizeBitmap = FileIconLoader.resizeBitmapToPreferredSize(bitmap, FileIconLoader.THUMBNAIL_SIZE.HIGH);
        if (resizeBitmap != null) {
            bitmap = resizeBitmap;
        }
        imageView.setImageBitmap(bitmap);
        // Cleared so the next touch takes a fresh snapshot of the newly displayed image.
        bitmapToParse = null;
    }

    @Override
    protected void initializeVariables() {
        tvSelectedColor = rootView.findViewById(R.id.tvSelectedColor);
    }

    public static interface PickColorFromImageFragmentListener {
        public void onPickColorFromImageCancelled();

        public void onColorPickedFromImage(int selectedColor);
    }

    public Bitmap getImageViewAsBitmap() {
        // The snapshot takes the ImageView's current size; a width or height of zero makes
        // createBitmap throw IllegalArgumentException, which the touch handler catches.
        Bitmap returnedBitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // Puts the view's bounds at the origin at its current size before drawing, so its content
        // lands at the canvas origin.
        imageView.layout(0, 0, imageView.getWidth(), imageView.getHeight());
        imageView.draw(canvas);

        return returnedBitmap;
    }

    private void initializeImageView() {
        imageView = (ImageView) rootView.findViewById(R.id.imageView);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Built here rather than in initialize because the view has no size until it
                    // has been laid out.
                    if (bitmapToParse == null) {
                        bitmapToParse = getImageViewAsBitmap();
                    }

                    // Touch coordinates are relative to the ImageView, the same space as the
                    // snapshot; a touch at (120.7, 45.2) reads pixel (120, 45), while a drag past
                    // an edge gives an out-of-range coordinate, and getPixel then throws.
                    int pixel = bitmapToParse.getPixel((int) event.getX(), (int) event.getY());

                    //get pixel color
                    int r = Color.red(pixel);
                    int b = Color.blue(pixel);
                    int g = Color.green(pixel);

                    // Only red, green and blue go into the new colour; the sampled alpha is
                    // dropped here.
                    newSelectedColor = FbbUtils.getIntFromColor(r, g, b);
                    tvSelectedColor.setBackgroundColor(newSelectedColor);
                    // Consuming the event keeps later move events coming to this listener, so
                    // dragging keeps updating the colour.
                    return true;
                } catch (Exception e) {
                    // Any failure, such as an out-of-range pixel, leaves the previous colour in
                    // place and does not consume the event.
                    return false;
                }
            }
        });
    }

    /**
     * Gives one TextView per inbuilt font, showing displayText in that font's typeface; views are
     * cached by font id, so each is built once and the recycled view argument is ignored.
     */
    static class CustomFontFamiliesAdapter extends BaseAdapter {
        HashMap<String, View> viewsCache = new HashMap<String, View>();
        Context context;
        LayoutInflater layoutInflater;
        String displayText;
        CustomFontLanguage customFontLanguage;
        ArrayList<CustomFont> customFonts;

        public CustomFontFamiliesAdapter(Context context, String displayText, CustomFontLanguage customFontLanguage) {
            super();

            this.context = context;
            this.displayText = displayText;
            this.customFontLanguage = customFontLanguage;
            layoutInflater = LayoutInflater.from(context);

            // The font list is read once, here, from the shared manager for the given language.
            customFonts = CustomFontsManager.getSharedInstance(context, customFontLanguage).getInbuiltCustomFonts();
        }

        @Override
        public int getCount() {
            return customFonts.size();
        }

        @Override
        public Object getItem(int i) {
            return customFonts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            CustomFont customFont = customFonts.get(position);

            // A font id already in the cache returns the same view object; two fonts with the same
            // id would share one view.
            if (viewsCache.containsKey(customFont.getId())) {
                TextView tvSetTextAndFontFamily = (TextView) viewsCache.get(customFont.getId());
                return tvSetTextAndFontFamily;
            }

            TextView tvSetTextAndFontFamily = (TextView) layoutInflater.inflate(R.layout.item_tv_select_font_family, parent, false);

            tvSetTextAndFontFamily.setText(displayText);
            tvSetTextAndFontFamily.setTypeface(customFont.getTypeface(context));

            // Add view in cache
            viewsCache.put(customFont.getId(), tvSetTextAndFontFamily);

            return tvSetTextAndFontFamily;
        }
    }
}
