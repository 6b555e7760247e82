/*
 * Builds a title-less dialog from an ErpUpdate and reports the user's choice to the listener given
 * to newInstance. onCreateView inflates the layout, then initialize runs three steps in order:
 * finding the views, filling the texts and picture, and wiring the buttons. The later steps use
 * the views found in the first step. Each of the two action buttons sets isActionChosen before
 * dismissing, and onDismiss reads that flag to decide whether to report a cancel.
 */
package brinofen.stickermakerwhatsapp.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.models.ErpUpdate;

/**
 * Dialog that presents a server update: its picture, title and description, with the update's
 * primary action, a share button and a close button. Closing it in any other way than the two
 * actions counts as cancelled.
 */
public class ErpUpdateFragment extends FbbDialogFragment {

    public interface ErpUpdateFragmentListener {
        void onErpUpdatePrimaryActionClicked(ErpUpdate erpUpdate);

        void onErpUpdateShareClicked(ErpUpdate erpUpdate);

        void onErpUpdateActionCancelled();
    }

    /**
     * The update and listener live only in fields, like the other dialog fragments of the app.
     */
    public static ErpUpdateFragment newInstance(ErpUpdate erpUpdate, ErpUpdateFragmentListener parentListener) {
        ErpUpdateFragment fragment = new ErpUpdateFragment();
        fragment.erpUpdate = erpUpdate;
        fragment.parentListener = parentListener;
        return fragment;
    }

    public ErpUpdateFragment() {
    }

    ErpUpdate erpUpdate;
    ErpUpdateFragmentListener parentListener;
    ImageView imgErpUpdateThumbnail;
    TextView tvErpUpdateTitle;
    TextView tvErpUpdateDescription;
    boolean isActionChosen = false;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the window's content is set, so this is done on
        // the new dialog before the fragment's view is attached to it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // inflateRootView has to run first because initialize and every step after it read
        // rootView.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_erp_update, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The order matters: initializeTextViews and initializeButtons use the views that
        // initializeVariables looks up from rootView.
        initializeVariables();
        initializeTextViews();
        initializeButtons();
        isInitialized = true;
    }

    @Override
    protected void initializeVariables() {
        imgErpUpdateThumbnail = (ImageView) rootView.findViewById(R.id.imgErpUpdateThumbnail);
        tvErpUpdateTitle = (TextView) rootView.findViewById(R.id.tvErpUpdateTitle);
        tvErpUpdateDescription = (TextView) rootView.findViewById(R.id.tvErpUpdateDescription);
    }

    @Override
    protected void initializeTextViews() {
        tvErpUpdateTitle.setText(erpUpdate.getTitle());
        // The description may carry HTML markup, as in the notification.
        tvErpUpdateDescription.setText(Html.fromHtml(erpUpdate.getDescription()));
        // The picture loads asynchronously, so the callback may arrive after the screen is
        // closing. It touches the image view only while the activity is still running and the
        // bitmap is not null; otherwise the view keeps whatever the layout gave it.
        erpUpdate.getThumbnailAsync(getContext(), null, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                if (!isActivityFinished() && bitmap != null) {
                    imgErpUpdateThumbnail.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFileIconLoadingError() {
                // A failed load is only logged, and the dialog stays usable without the picture.
                log("onFileIconLoadingError for " + erpUpdate);
            }
        });
    }

    @Override
    protected void initializeButtons() {
        Button btnErpUpdatePrimaryAction = (Button) rootView.findViewById(R.id.btnErpUpdatePrimaryAction);
        btnErpUpdatePrimaryAction.setText(erpUpdate.getPrimaryActionText());
        btnErpUpdatePrimaryAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss so that onDismiss finds it set and skips the
                // cancel callback. The share button below does the same.
                isActionChosen = true;
                parentListener.onErpUpdatePrimaryActionClicked(erpUpdate);
                dismiss();
            }
        });
        rootView.findViewById(R.id.btnErpUpdateShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isActionChosen = true;
                parentListener.onErpUpdateShareClicked(erpUpdate);
                dismiss();
            }
        });
        rootView.findViewById(R.id.btnErpUpdateClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close leaves isActionChosen false, so onDismiss reports this as a cancel.
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every dismissal ends here. The flag tells the two actions apart from all other ways of
        // closing, and a null listener means nobody is told.
        if (!isActionChosen && parentListener != null) {
            parentListener.onErpUpdateActionCancelled();
        }
    }
}
