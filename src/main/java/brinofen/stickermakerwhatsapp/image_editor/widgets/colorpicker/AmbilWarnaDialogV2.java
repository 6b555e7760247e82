/*
 * Extends the AmbilWarna HSV colour picker dialog with a row of recent colour swatches, a button
 * that samples a colour from the editor's rendered image, and a live RGBA text readout. show()
 * calls super, then adds the swatch row; when alpha is supported it also sizes the
 * saturation/brightness square, hue bar and alpha strip to the screen. The recent-colour list is
 * static, so every dialog instance shares it, and addRecentlySelectedColorsWithTransparency fills
 * it. Tapping a swatch or picking from the image dismisses the dialog and reports the colour
 * through the listener's onOk.
 */
package brinofen.stickermakerwhatsapp.image_editor.widgets.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;
import brinofen.stickermakerwhatsapp.image_editor.fragments.PickColorFromImageFragment;

import java.util.ArrayList;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaSquare;

public class AmbilWarnaDialogV2 extends AmbilWarnaDialog {

    /**
     * Holds ARGB ints, most recent first, capped at 15 entries. It gets four default colours the
     * first time a row is built while it is still empty.
     */
    private static ArrayList<Integer> recentlySelectedColorsWithTransparency = new ArrayList<>();
    protected Editor editor;
    protected boolean isAlphaSupported;
    /**
     * Kept so the swatch and image-pick callbacks can call onOk with a colour that did not come
     * from the HSV controls.
     */
    protected OnAmbilWarnaListener parentListener;
    /**
     * Both views are looked up lazily on the first updateCurrentColorText call and then reused.
     */
    protected TextView tvSelectedColor = null;
    protected View vNewBackgroundColor = null;

    public AmbilWarnaDialogV2(Editor editor, int color, OnAmbilWarnaListener listener) {
        super(editor.getParentActivity(), color, listener);
        this.editor = editor;
        // This constructor treats alpha as unsupported, so show() skips the resizing branch.
        this.isAlphaSupported = false;
        this.parentListener = listener;
    }

    public AmbilWarnaDialogV2(Editor editor, int color, boolean isAlphaSupported, OnAmbilWarnaListener listener) {
        super(editor.getParentActivity(), color, isAlphaSupported, listener);
        this.editor = editor;
        this.isAlphaSupported = isAlphaSupported;
        this.parentListener = listener;
    }

    @Override
    public void show() {
        // The additions below run after super.show(). If any of them throws, the exception is only
        // logged and the base picker stays on screen.
        super.show();

        try {
            Context parentContext = getDialog().getContext();

            addRecentlySelectedColorsLayout();

            //Calculate picker views widths
            if (isAlphaSupported) {
                AmbilWarnaSquare hsvSquareView = getDialog().findViewById(R.id.ambilwarna_viewSatBri);
                RelativeLayout.LayoutParams hsvSquareViewLayoutParams = (RelativeLayout.LayoutParams) hsvSquareView.getLayoutParams();
                // The width is the screen width minus 140dp, clamped to 190–230dp. Worked in dp: a
                // 360dp screen gives 220dp, which is kept; a 320dp screen gives 180dp, raised to
                // 190dp; a 411dp screen gives 271dp, capped at 230dp.
                hsvSquareViewLayoutParams.width = FbbApplication.getDeviceScreenInfo().widthPixels - FbbUtils.convertDpToPixels(parentContext, 140);
                if (hsvSquareViewLayoutParams.width > FbbUtils.convertDpToPixels(parentContext, 230)) {
                    hsvSquareViewLayoutParams.width = FbbUtils.convertDpToPixels(parentContext, 230);
                } else if (hsvSquareViewLayoutParams.width < FbbUtils.convertDpToPixels(parentContext, 190)) {
                    hsvSquareViewLayoutParams.width = FbbUtils.convertDpToPixels(parentContext, 190);
                }
                hsvSquareView.setLayoutParams(hsvSquareViewLayoutParams);


                // The hue bar and the alpha strip are both fixed at 30dp wide.
                int hueWidth = FbbUtils.convertDpToPixels(parentContext, 30);

                View hueSpinnerView = getDialog().findViewById(R.id.ambilwarna_viewHue);
                RelativeLayout.LayoutParams hueSpinnerLayoutParams = (RelativeLayout.LayoutParams) hueSpinnerView.getLayoutParams();
                hueSpinnerLayoutParams.width = hueWidth;
                hueSpinnerView.setLayoutParams(hueSpinnerLayoutParams);

                ImageView transparencyWarnaView = getDialog().findViewById(R.id.ambilwarna_alphaCheckered);
                RelativeLayout.LayoutParams transparencyWarnaViewLayoutParams = (RelativeLayout.LayoutParams) transparencyWarnaView.getLayoutParams();
                transparencyWarnaViewLayoutParams.width = FbbUtils.convertDpToPixels(parentContext, 30);
                transparencyWarnaView.setLayoutParams(transparencyWarnaViewLayoutParams);
                transparencyWarnaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                transparencyWarnaView.setImageResource(R.drawable.bg_transparent);
                transparencyWarnaView.setBackgroundResource(R.drawable.bg_transparent);
            }
        }catch(Exception e) {
            FbbUtils.log("Error in AmbiWarna "+e);
            e.printStackTrace();
        }


    }

    /**
     * Builds one swatch per stored colour, in list order, inside an inflated container that also
     * holds the pick-from-image button. It then adds the container to the dialog's main layout.
     */
    public void addRecentlySelectedColorsLayout() {

        // Defaults are added only while the list is empty. Once any colour has been stored, these
        // four are never re-added.
        if(recentlySelectedColorsWithTransparency.size() == 0) {
            recentlySelectedColorsWithTransparency.add(0xFF000000); //Black
            recentlySelectedColorsWithTransparency.add(0x80181F22); //Dark gray 50% transparent
            recentlySelectedColorsWithTransparency.add(0xFF0482C3); //Blue
            recentlySelectedColorsWithTransparency.add(0xFFC80B0B); //Red
        }

        Context parentContext = getDialog().getContext();

        RelativeLayout mainLayout = getDialog().findViewById(R.id.ambilwarna_viewContainer);
        RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int defaultMargin = FbbUtils.convertDpToPixels(parentContext, 10);
        int defaultPadding = FbbUtils.convertDpToPixels(parentContext, 3);
        params.topMargin = defaultMargin;
        params.bottomMargin = defaultMargin;
        // The row is anchored below the ambilwarna_state view inside the picker's RelativeLayout.
        params.addRule(RelativeLayout.BELOW, R.id.ambilwarna_state);
        // The row is inflated with no parent because its layout params are supplied when it is
        // added to mainLayout.
        View partialContainer = LayoutInflater.from(parentContext).inflate(R.layout.partial_hsv_recently_selected_colors, null, false);
        LinearLayout llRecentlySelectedColors = partialContainer.findViewById(R.id.llRecentlySelectedColors);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // The swatch's tag holds its Integer colour, set in the loop below. The dialog is
                // dismissed before the colour is reported.
                parentListener.onOk(AmbilWarnaDialogV2.this, ((Integer)v.getTag()));
            }
        };

        for(Integer color : recentlySelectedColorsWithTransparency) {

            log("adding color : "+color);
            View llColor = LayoutInflater.from(parentContext).inflate(R.layout.partial_ll_recently_selected_color, null, false);
            // Each swatch is 50×35dp with a 3dp margin on every side.
            LinearLayout.LayoutParams colorLayoutParams = new LinearLayout.LayoutParams(FbbUtils.convertDpToPixels(parentContext, 50),
                    FbbUtils.convertDpToPixels(parentContext, 35));
            colorLayoutParams.setMargins(defaultPadding,defaultPadding,defaultPadding,defaultPadding);
            llColor.setLayoutParams(colorLayoutParams);
            llColor.findViewById(R.id.vColor).setBackgroundColor(color);

            llColor.setTag(color);
            llColor.setOnClickListener(clickListener);

            llRecentlySelectedColors.addView(llColor);
        }

        log("colors size : "+recentlySelectedColorsWithTransparency.size()+" , "+llRecentlySelectedColors.getChildCount());

        //Set the click listener
        View btnPickColorFromImage = partialContainer.findViewById(R.id.btnPickColorFromEditor);
        btnPickColorFromImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickColorFromImageFragment();
            }
        });

        mainLayout.addView(partialContainer, params);
    }

    protected void showPickColorFromImageFragment() {

        // The current selection is remembered and cleared, then restored inside the posted
        // runnable once the bitmap has been exported.
        final Layer actualSelectedLayer = editor.getSelectedLayer();

        if(actualSelectedLayer != null) {
            editor.clearSelectedLayer();
        }

        //Post so the bitmap is exported after the pending UI updates (e.g. the cleared selection) are applied
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try{
                    //Get the exported bitmap using only 0.5f scale for good quality and good performance
                    //we don't need the full size image for sure, especially not for the image zoom view
                    Bitmap bitmap = editor.exportAsBitmapForTemporaryUse(0.5f);

                    //If there was any selected layer, set it again after the bitmap was created
                    if(actualSelectedLayer != null) {
                        // If the export throws, control jumps to the catch blocks before reaching
                        // this line, so the layer stays deselected.
                        editor.setSelectedLayer(actualSelectedLayer);
                    }

                    PickColorFromImageFragment fragment = PickColorFromImageFragment.newInstance(bitmap, new PickColorFromImageFragment.PickColorFromImageFragmentListener() {
                        @Override
                        public void onColorPickedFromImage(int color) {
                            // The dialog closes whether or not a color came back. A transparent
                            // result means nothing was picked and is not passed to the listener.
                            getDialog().dismiss();
                            if(color != Color.TRANSPARENT) {
                                parentListener.onOk(AmbilWarnaDialogV2.this, color);
                            }
                        }

                        @Override
                        public void onPickColorFromImageCancelled() {
                            log("onPickColorFromImageCancelled");
                        }
                    });

                    //Set style to get full screen and remove fragment title (0 = normal style)
                    fragment.setStyle(0, R.style.FbbApp);
                    fragment.show(editor.getParentActivity().getSupportFragmentManager(), "fragment_pick_color_from_image");
                }
                catch(Error e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Each of the three cursor-move hooks runs the base behaviour first and then refreshes the
     * RGBA label.
     */
    @Override
    protected void moveCursor() {
        super.moveCursor();
        updateCurrentColorText();
    }

    @Override
    protected void moveTarget() {
        super.moveTarget();
        updateCurrentColorText();
    }

    @Override
    protected void moveAlphaCursor() {
        super.moveAlphaCursor();
        updateCurrentColorText();
    }

    /**
     * Refreshes the label from the background of the new-colour preview view, formatted by
     * FbbUtils.getRgbaStringFromColor.
     */
    protected void updateCurrentColorText() {

        if(vNewBackgroundColor == null) {
            vNewBackgroundColor = getDialog().findViewById(R.id.ambilwarna_newColor);
        }
        if(tvSelectedColor == null) {
            tvSelectedColor = getDialog().findViewById(R.id.tvSelectedColor);
        }

        //Wait a bit so the new color background is applied before reading it
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    // Only a ColorDrawable background is formatted; any other background leaves
                    // the label text unchanged.
                    if (vNewBackgroundColor.getBackground() != null
                            && vNewBackgroundColor.getBackground() instanceof ColorDrawable) {
                        tvSelectedColor.setText(FbbUtils.getRgbaStringFromColor((ColorDrawable) vNewBackgroundColor.getBackground()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);
    }

    /**
     * Moves the colour to the front without duplicates. For example, [A,B,C] plus B becomes [A,C]
     * and then [B,A,C]. remove receives the int index from indexOf, so it removes by position, not
     * by value.
     */
    public static void addRecentlySelectedColorsWithTransparency(int color) {
        if(recentlySelectedColorsWithTransparency.contains(color)) {
            recentlySelectedColorsWithTransparency.remove(recentlySelectedColorsWithTransparency.indexOf(color));
        }
        recentlySelectedColorsWithTransparency.add(0, color);

        //Limit the recently selected colors to 15
        if(recentlySelectedColorsWithTransparency.size() > 15) {
            // Each call adds at most one entry, so dropping the single oldest (last) entry keeps
            // the list at 15 or fewer.
            recentlySelectedColorsWithTransparency.remove(recentlySelectedColorsWithTransparency.size() - 1);
        }
    }

    public void log(String message) {
        FbbUtils.log("AmbilWarnaV2", message);
    }
}
