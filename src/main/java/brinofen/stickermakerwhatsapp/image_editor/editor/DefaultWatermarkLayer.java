/*
 * Shows a watermark layer in the editor, either the app-wide default watermark or a WatermarkItem
 * the user picked, and sizes it to match. The generic layer controls are replaced by two panel
 * buttons: one opens a picker fragment, the other passes removal to the editor's parent listener.
 * Picking an image stores the item and reruns updateThumbnail. That sets the element size,
 * recomputes the maximum position and re-applies the current position. A showcase tutorial points
 * at the remove button at most once per 24 hours, using a dismissal timestamp kept in shared
 * preferences, so the panel buttons must exist before the tutorial is shown.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.controllers.WatermarksManager;
import brinofen.stickermakerwhatsapp.image_editor.fragments.SelectDefaultWatermarkImageFragment;
import brinofen.stickermakerwhatsapp.image_editor.models.WatermarkItem;

import java.util.Date;

/**
 * Usage:-
 * a. Select the default watermark image & use it
 * b. Remove Watermark
 */

public class DefaultWatermarkLayer extends WatermarkLayer {


    /**
     * Pixel size given to the element view. Each updateThumbnail call sets it again, depending on
     * which branch picked the image.
     */
    public Size DEFAULT_SIZE;

    protected View llButtonPanelChangeDefaultWatermark;
    protected View llButtonPanelRemoveDefaultWatermarkButton;
    private ShowcaseView showcaseViewForUseLayerOptionButtonsTutorial;
    /**
     * Shared-preferences key. The value stored under it is the epoch-millisecond time the tutorial
     * was last dismissed, and 0 means never.
     */
    String IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY = "IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY_1";


    /**
     * Set only by newDefaultWatermarkImageSelected. While it is null, updateThumbnail takes the
     * app-wide watermark branch.
     */
    WatermarkItem watermarkItem; // null if a default watermark is not selected
    /**
     * Set only by hideFromEditor; nothing in this class clears it again.
     */
    boolean isHidden = false;

    /**
     * Passes null as the parent constructor's second argument; the image shown is chosen later in
     * updateThumbnail.
     */
    public DefaultWatermarkLayer(Editor editor, Layer.SimpleLayerCallbacks callbacks) {
        super(editor, null, callbacks);

    }


    @Override
    protected void updateThumbnail() {
        // Opacity is reset to fully opaque on every refresh, so an earlier half-alpha placeholder
        // does not carry over to a newly chosen image.
        selectedOpacity = 1;
        //START: Preprocessing(mandatory)
        {
            getElementView().setAlpha(selectedOpacity);
        }
        //END Preprocessing

        // when watermarkItem is null, this means that the default watermark for the app is to be used
        if(watermarkItem == null) {
            // App-wide branch uses a fixed 100x102 dp box converted to pixels, whatever the
            // bitmap's own dimensions are.
            DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(editor.context, 100), FbbUtils.convertDpToPixels(editor.context, 102));
            Bitmap defaultWatermarkLogo = WatermarksManager.getInstance(context).getDefaultWatermark();
            if(defaultWatermarkLogo!=null) {
                Log.e("mine", "defaultWatermarkLogo is not null");
                elementView.setImageBitmap(defaultWatermarkLogo);
            } else {
                // default watermark logo is null

                Log.e("mine", "defaultWatermarkLogo is null");
                // With no app-wide watermark bitmap, the launcher icon is shown at 0.5 alpha,
                // which overrides the opacity of 1 set above.
                elementView.setImageResource(R.drawable.ic_launcher);
                elementView.setAlpha(0.5f);
            }
        } else {
            Bitmap thumbnailValue = watermarkItem.getOriginalImageSync(context);
            // The loaded image is accepted only if its pixel size equals the size recorded in the
            // item; a failed load or a mismatch both take the fallback below.
            if(thumbnailValue!=null && (Size.from(thumbnailValue).equals(watermarkItem.getImageSize()))) {
                elementView.setImageBitmap(thumbnailValue);
                // Layer size is derived from the bitmap's own dimensions, bounded by a 160x160 dp
                // box through FileIconLoader.
                DEFAULT_SIZE = FileIconLoader.getScaledSizeForBitmap((Size.from(thumbnailValue)), new Size(FbbUtils.convertDpToPixels(editor.context, 160), FbbUtils.convertDpToPixels(editor.context, 160)));
            } else {
                log("Invalid size found : setting default thumbnail " + thumbnailValue);
                // clean it
                if(thumbnailValue!=null) {
                    log("Invalid : " + watermarkItem.getImageSize() + " , " + Size.from(thumbnailValue));
                    // A loaded file whose size disagrees with the record is deleted, so later
                    // loads of this item find no file, while watermarkItem itself stays set.
                    watermarkItem.getOriginalImageFile().delete();
                }


                // This fallback uses 120x74 dp, unlike the 100x102 dp of the null-item branch, and
                // does not dim the launcher icon.
                DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(editor.context, 120), FbbUtils.convertDpToPixels(editor.context, 74));


                Bitmap defaultWatermarkLogo = WatermarksManager.getInstance(context).getDefaultWatermark();
                if(defaultWatermarkLogo!=null) {
                    elementView.setImageBitmap(defaultWatermarkLogo);
                } else {
                    elementView.setImageResource(R.drawable.ic_launcher);
                }
            }
        }


        // Order matters: the new size must be applied before updateMaxPosition, and the current
        // position is then re-applied against the recomputed limit.
        updateElementViewSize(DEFAULT_SIZE);
        updateMaxPosition();
        doMovePositionTo(getPosition().x, getPosition().y);

        log("set default size for w layer : " + getSize());

        removeImageIconIfNoImageIsSelected();
    }

    @Override
    protected int getDefaultMarginOfElementViewInPx() { return FbbUtils.convertDpToPixels(context, 16); }

    //Inline Controls

    @Override
    protected void initializeInlineControls() {
        super.initializeInlineControls();
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void showAllInlineButtons() {
        // After the parent shows everything, the rotate, both resize and common-options inline
        // buttons are hidden again, so this layer can only use the remaining inline controls.
        super.showAllInlineButtons();

        imgInlineRotateButton.setVisibility(View.GONE);
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
        imgInlineCommonOptionsButton.setVisibility(View.GONE);
    }


    @Override
    @SuppressLint("WrongConstant")
    protected void hideAllInlineButtons() {
        // The same four buttons are hidden explicitly after the parent call, so they stay gone
        // whatever the parent hide does.
        super.hideAllInlineButtons();
        imgInlineRotateButton.setVisibility(View.GONE);
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
        imgInlineCommonOptionsButton.setVisibility(View.GONE);
    }
    //END: Inline Controls

    //START: Layer Button Panel Controls

    @Override
    @SuppressLint("WrongConstant")
    @CallSuper
    protected void initializeButtonPanelControls() {
        // The parent builds the panel first. The generic options (delete, duplicate, change image,
        // border, animation, shape) are then hidden, and the change and remove watermark buttons
        // are appended to the panel in that order.
        super.initializeButtonPanelControls();
        imgButtonPanelCommonOptionsButton.setVisibility(View.GONE);
        imgCommonOptionsPopupControlsDeleteButton.setVisibility(View.GONE);
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.GONE);

        imgButtonPanelBorderOptionsButton.setVisibility(View.GONE);
        imgButtonPanelDeleteButton.setVisibility(View.GONE);
        imgButtonPanelAnimationSettingsButton.setVisibility(View.GONE);
        imgButtonPanelShapeOfLayerButton.setVisibility(View.GONE);
        initializeButtonPanelControls_ChangeDefaultWatermark();
        initializeButtonPanelControls_RemoveDefaultWatermarkButton();

    }


    /**
     * Dialog whose Call and Copy Phone No buttons each fetch the support number again when tapped;
     * it has no negative button.
     */
    protected void showContactUsToAddYourLogoPopup() {


        AlertDialog.Builder builder = new AlertDialog.Builder(editor.parentActivity);
        builder.setTitle("Add Your Logo?");
        builder.setMessage("Please contact us via WhatsApp @ " + FbbUtils.getPrimarySupportPhoneNumber(editor.parentActivity) + "   to add your logo as watermark for all users of this app. \n\nNote:- This option is  would differ for normal users/pages. The page/user/group is subject to some qualifying criteria as well.");
        builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FbbUtils.callToPhoneNo(editor.parentActivity, FbbUtils.getPrimarySupportPhoneNumber(editor.parentActivity));
            }
        });

        // Set the Neutral button
        builder.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FbbUtils.setClipboardData(editor.parentActivity, FbbUtils.getPrimarySupportPhoneNumber(editor.parentActivity));
                FbbUtils.showShortToast(editor.parentActivity, "Phone Number copied to clipboard");
            }
        });

        builder.show();

    }

    @CallSuper
    protected void initializeButtonPanelControls_RemoveDefaultWatermarkButton() {
        // Inflated with a null parent and then added to the panel. The view is kept in a field
        // because the tutorial showcase uses it as its target.
        llButtonPanelRemoveDefaultWatermarkButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_remove_default_watermark_option, null);
        llLayerButtonPanelControls.addView(llButtonPanelRemoveDefaultWatermarkButton);

        llButtonPanelRemoveDefaultWatermarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmRemoveDefaultWatermarkDialog();
            } // onClick Ends..
        }); // Listener Ends..

    }

    protected void showConfirmRemoveDefaultWatermarkDialog() {
        // Nothing is removed here; the request goes to the editor's parent listener, which decides
        // what happens to the layer.
        editor.parentListener.onRemoveDefaultWatermarkClicked();
    }

    @CallSuper
    protected void initializeButtonPanelControls_ChangeDefaultWatermark() {
        // Load the layout XML file, and add it to the root layout
        llButtonPanelChangeDefaultWatermark = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_change_default_watermark, null);
        llLayerButtonPanelControls.addView(llButtonPanelChangeDefaultWatermark);

        llButtonPanelChangeDefaultWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("showSelectDefaultWatermarkImage : " + DefaultWatermarkLayer.this);
                DefaultWatermarkLayer.this.showSelectDefaultWatermarkImage();
            } // onClick Ends..
        }); // Listener Ends..

    }

    private void showSelectDefaultWatermarkImage() {
        // The fragment reports back through this listener. A selection flows into
        // newDefaultWatermarkImageSelected, and a cancel leaves the current watermarkItem
        // unchanged.
        SelectDefaultWatermarkImageFragment selectDefaultWatermarkImageFragment = SelectDefaultWatermarkImageFragment.newInstance(new SelectDefaultWatermarkImageFragment.SelectDefaultWatermarkImageFragmentListener() {
            @Override
            public void onDefaultWatermarkImageSelected(WatermarkItem result) {
                newDefaultWatermarkImageSelected(result);
            }

            @Override
            public void onDefaultWatermarkImageCancelled() {

            }

        });
        selectDefaultWatermarkImageFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_select_default_watermark_image");

    }

    /**
     * Replaces the stored item and rebuilds the thumbnail. A null result would send
     * updateThumbnail back to the app-wide default branch.
     */
    private void newDefaultWatermarkImageSelected(WatermarkItem watermarkItem) {
        log("Default Watermark Item : " + watermarkItem);
        this.watermarkItem = watermarkItem;
        updateThumbnail();
    }

    @Override
    protected Size getMinElementViewSizeInDp() {
        // Created lazily at 89x50 on the first call and cached after that.
        if(minElementViewSizeInDp==null) minElementViewSizeInDp = new Size(89, 50);
        return minElementViewSizeInDp;
    }

    @Override
    protected Size getMaxElementViewSizeInDp() {
        // Copies the editor's max size on the first call only, so later changes to the editor's
        // max size are not picked up.
        if(maxElementViewSizeInDp==null) maxElementViewSizeInDp = new Size(editor.getMaxSize().getWidth(), editor.getMaxSize().getHeight());
        return maxElementViewSizeInDp;
    }

    //END: Layer Button Panel Controls

    public boolean isHidden() {
        return isHidden;
    }

    @SuppressLint("WrongConstant")
    public void hideFromEditor() {
        // Only marks the layer and collapses its root view; the layer stays in the editor, and
        // this class has no method to show it again.
        isHidden = true;
        getRootView().setVisibility(View.GONE);
    }
    @Override
    public void showTutorialsIfNecessary() {
        showLayerOptionButtonsTutorialIfRequired();
    }

/////////////////
/// Tutorial Related

    public boolean isRemoveWatermarkTutorialShownAlreadyToday() {
        // Reads the saved dismissal time; the default of 0 means the tutorial was never dismissed.
        long timeOfShown = FbbUtils.getLongFromSharedPreferences(editor.parentActivity, IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY, 0);
        if(timeOfShown==0) return false;
        else {
            // Today means within the last 24 hours (86,400,000 ms), not the calendar day. For
            // example, a dismissal 25 hours ago returns false, so the tutorial shows again.
            if(new Date().getTime() - timeOfShown > 24 * 60 * 60 * 1000 /*24 hours*/) return false;
            else return true;
        }
    }

    private void showLayerOptionButtonsTutorialIfRequired() {
        // The null check stops a second showcase while one is on screen; the field is cleared only
        // once the showcase has finished hiding.
        if (!isRemoveWatermarkTutorialShownAlreadyToday()
                && showcaseViewForUseLayerOptionButtonsTutorial == null
                ) {
            showcaseViewForUseLayerOptionButtonsTutorial = new ShowcaseView.Builder(editor.parentActivity)
                    .setTarget(new ViewTarget(llButtonPanelRemoveDefaultWatermarkButton))
                    .blockAllTouches()
                    .setContentTitle(editor.parentActivity.getString(R.string.useDefaultWatermarkLayerOptionButtonsTutorialTitle))
                    .setContentText(editor.parentActivity.getString(R.string.useDefaultWatermarkLayerOptionButtonsTutorialDescription))
                    .setStyle(R.style.CustomShowcaseTheme).setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            log("onShowcaseViewHide");
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            // Saving the time only after the showcase has fully hidden starts the
                            // 24-hour window at dismissal rather than at display.
                            FbbUtils.saveToSharedPreferences(editor.parentActivity, IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY, (new Date().getTime()));
                            log("onShowcaseViewDidHide");
                            showcaseViewForUseLayerOptionButtonsTutorial = null;
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                            log("onShowcaseViewShow");
                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();

            // The showcase button is 120x40 dp, placed with CENTER_IN_PARENT and
            // ALIGN_PARENT_RIGHT rules and a 20 dp margin on every side.
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(editor.parentActivity, 120), FbbUtils.convertDpToPixels(editor.parentActivity, 40));
            lps.addRule(RelativeLayout.CENTER_IN_PARENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int margin = FbbUtils.convertDpToPixels(editor.parentActivity, 20);


            lps.setMargins(margin, margin, margin, margin);
            showcaseViewForUseLayerOptionButtonsTutorial.setButtonPosition(lps);
            showcaseViewForUseLayerOptionButtonsTutorial.forceTextPosition(1);


        }
    }

}
