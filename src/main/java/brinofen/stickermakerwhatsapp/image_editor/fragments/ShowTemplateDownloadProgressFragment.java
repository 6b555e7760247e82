/*
 * Shows a full-screen, non-dismissable dialog that tracks the download of a template category
 * through four stages: clip art, background frame, tagged image and template. newInstance stores
 * the category and listener. onCreateView then inflates the layout, binds the four stage rows and
 * shows the category's display name. Finally it calls onCreateViewComplete, so the caller knows
 * the public progress methods can now be used; before that the row fields are still null. For each
 * stage there are three methods: one marks it as active by showing only that row's indicator, one
 * writes a percentage into that row, and one writes a fixed 100%.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.image_editor.models.TemplateCategory;

/**
 * Holds its listener and category only in fields set by newInstance; neither is written to a
 * Bundle.
 */
public class ShowTemplateDownloadProgressFragment extends FbbDialogFragment {
    //Listener:
    public interface ShowTemplateDownloadProgressFragmentListener {
        /**
         * Called from the end of onCreateView, after the rows are bound, but before the view is
         * returned to the framework.
         */
        void onCreateViewComplete();
    }
    ShowTemplateDownloadProgressFragmentListener parentListener;

    //Layout:
    LinearLayout llDownloadingClipArt;
    /**
     * Each row contains children with the same ids, imgIndicator and tvPercent, so lookups are
     * always made within a specific row.
     */
    LinearLayout llDownloadingBackgroundFrame;
    LinearLayout llDownloadingTaggedImage;
    LinearLayout llDownloadingTemplate;

    //Data:
    TemplateCategory selectedTemplateCategory;

    //Constructors:
    public static ShowTemplateDownloadProgressFragment newInstance(TemplateCategory selectedTemplateCategory, ShowTemplateDownloadProgressFragmentListener parentListener) {
        ShowTemplateDownloadProgressFragment f = new ShowTemplateDownloadProgressFragment();
        f.selectedTemplateCategory = selectedTemplateCategory;
        f.parentListener = parentListener;
        return f;
    }

    //Life Cycle:


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An anonymous Dialog subclass is used only so the back key can be routed to
        // handleBackPressed.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // handleBackPressed has an empty body, so the back key never closes this dialog.
                handleBackPressed();
            }
        };
        // Android requires requestFeature to run before the window's content is added, which is
        // why it happens here while the dialog is being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible, with no default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() returns null when the fragment is not being shown as a dialog, and the
        // window size must not be set in that case.
        if (dialog != null) {
            // Setting both dimensions to MATCH_PARENT makes the dialog window fill the screen
            // instead of wrapping its content.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        // This must run after initialize(), because a listener that reacts by calling a progress
        // method needs the row fields to be bound already.
        parentListener.onCreateViewComplete();
        return rootView;
    }

    //UI:
    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the dialog fragment attaches the returned view to its
        // window itself.
        rootView = inflater.inflate(R.layout.fragment_show_template_download_progress, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        llDownloadingClipArt = (LinearLayout) rootView.findViewById(R.id.llDownloadingClipArt);
        llDownloadingBackgroundFrame = (LinearLayout) rootView.findViewById(R.id.llDownloadingBackgroundFrame);
        llDownloadingTaggedImage = (LinearLayout) rootView.findViewById(R.id.llDownloadingTaggedImage);
        llDownloadingTemplate = (LinearLayout) rootView.findViewById(R.id.llDownloadingTemplate);

        TextView tvTemplateDisplayName = (TextView) rootView.findViewById(R.id.tvTemplateDisplayName);
        // selectedTemplateCategory must be non-null at this point, or the display name cannot be
        // read.
        tvTemplateDisplayName.setText(selectedTemplateCategory.getDisplayName());
    }

    //Process:
    /*
        ClipArt:
     */
    //region ClipArt
    @SuppressLint("WrongConstant")
    public void setAsDownloadingClipArt(){
        // Only one indicator is VISIBLE at a time. INVISIBLE, rather than GONE, keeps the space of
        // the hidden indicators so the rows do not shift.
        llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
        llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
    }
    public void setClipArtDownloadingProgress(int percent){
        TextView tvPercent = ((TextView)llDownloadingClipArt.findViewById(R.id.tvPercent));
        // The value is not clamped or checked; for example, 42 shows as "42%" and 130 shows as
        // "130%".
        tvPercent.setText(String.valueOf(percent) + "%");
    }
    public void setClipArtDownloadingAsComplete(){
        TextView tvPercent = ((TextView)llDownloadingClipArt.findViewById(R.id.tvPercent));
        // Writes "100%" whatever the last reported value was, and does not touch the indicator.
        tvPercent.setText("100%");
    }
    //endregion

    /*
        Background Frame:
     */
    //region Background Frame
    @SuppressLint("WrongConstant")
    public void setAsDownloadingBackgroundFrame(){
        llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        // Same pattern as the clip art stage, but only this row's indicator is shown.
        llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
        llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
    }
    public void setBackgroundFrameDownloadingProgress(int percent){
        TextView tvPercent = ((TextView) llDownloadingBackgroundFrame.findViewById(R.id.tvPercent));
        // Writes the raw percent value with a "%" suffix into the background frame row.
        tvPercent.setText(String.valueOf(percent) + "%");
    }
    public void setBackgroundFrameDownloadingAsComplete(){
        TextView tvPercent = ((TextView) llDownloadingBackgroundFrame.findViewById(R.id.tvPercent));
        tvPercent.setText("100%");
    }
    //endregion

    /*
        Tagged Image:
     */
    //region Tagged Image
    @SuppressLint("WrongConstant")
    public void setAsDownloadingTaggedImage(){
        llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        // Only the tagged image row's indicator is shown; the other three are hidden but keep
        // their space.
        llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
        llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
    }
    public void setTaggedImageDownloadingProgress(int percent){
        TextView tvPercent = ((TextView) llDownloadingTaggedImage.findViewById(R.id.tvPercent));
        // Writes the raw percent value into the tagged image row.
        tvPercent.setText(String.valueOf(percent) + "%");
    }
    public void setTaggedImageDownloadingAsComplete(){
        TextView tvPercent = ((TextView) llDownloadingTaggedImage.findViewById(R.id.tvPercent));
        tvPercent.setText("100%");
    }
    //endregion

    /*
        Template:
     */
    //region Template
    @SuppressLint("WrongConstant")
    public void setAsDownloadingTemplate(){
        llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        // Only the template row's indicator is shown; this is the last of the four stages.
        llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
    }
    public void setTemplateDownloadingProgress(int percent){
        TextView tvPercent = ((TextView) llDownloadingTemplate.findViewById(R.id.tvPercent));
        // Writes the raw percent value into the template row.
        tvPercent.setText(String.valueOf(percent) + "%");
    }
    public void setTemplateDownloadingAsComplete(){
        TextView tvPercent = ((TextView) llDownloadingTemplate.findViewById(R.id.tvPercent));
        tvPercent.setText("100%");
    }
    //endregion

    //Helpers:
    private void handleBackPressed() {
        //Just refuse to close
    }
}
