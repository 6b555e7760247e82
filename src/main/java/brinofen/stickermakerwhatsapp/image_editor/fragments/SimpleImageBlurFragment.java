/*
 * Shows a dialog that previews a bitmap and lets the user blur it with a seek bar. When the user
 * releases the thumb, the radius is clamped to 1 to 250. A background task then blurs the full
 * original at that radius while the host activity shows a progress dialog. The result replaces the
 * preview and is kept in blurredBitmap. OK passes the latest result to the listener, or reports a
 * cancellation if no blur has finished yet; Cancel always reports a cancellation. Every blur
 * starts again from originalBitmap, so repeated adjustments do not add up.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.image_editor.utils.BlurBuilder;

import java.util.concurrent.Executor;

public class SimpleImageBlurFragment extends FbbDialogFragment {
    //Listener:
    public interface SimpleImageBlurFragmentListener {
        /**
         * Receives the most recent successful blur result, at the size the blur helper returns for
         * the full image.
         */
        void onImageBlurred(Bitmap blurredFullSizeBitmap);
        /**
         * Called from Cancel, and also from OK when no blur has finished yet.
         */
        void onImageBlurringCancelled();
    }

    //Layout:
    ImageView imageView;
    SeekBar sbBlurRadius;

    //Data:
    Bitmap blurredBitmap;
    /**
     * Used as the source for every blur and set as the first preview; nothing in this class
     * changes it.
     */
    Bitmap originalBitmap;

    SimpleImageBlurFragmentListener parentListener;

    //Constructors:
    public static SimpleImageBlurFragment newInstance(Bitmap originalBitmap, SimpleImageBlurFragmentListener parentListener){
        SimpleImageBlurFragment f = new SimpleImageBlurFragment();
        f.parentListener = parentListener;
        f.originalBitmap = originalBitmap;
        // A null value means "no blur has completed yet", which is what the OK handler checks.
        f.blurredBitmap = null;
        return f;
    }

    //Life Cycle:
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Initialize dialog builder:
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Blur Image")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If the user presses OK before any blur finishes, this counts as a
                        // cancellation rather than returning the unmodified image.
                        if(blurredBitmap == null){
                            parentListener.onImageBlurringCancelled();
                        }else {
                            parentListener.onImageBlurred(blurredBitmap);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel reports the cancellation to the listener and dismisses.
                    public void onClick(DialogInterface dialog, int id) {
                        parentListener.onImageBlurringCancelled();
                        // Dismisses explicitly after notifying the listener, so the listener runs
                        // while the dialog is still showing.
                        dialog.dismiss();
                    }
                });

        //Inflate root view:
        inflateRootView(LayoutInflater.from(getActivity()), null);
        // rootView must be inflated before initialize(), because every init step looks up its
        // views inside it.
        builder.setView(rootView);

        //Initialize:
        initialize();

        //Return dialog:
        return builder.create();
    }

    //UI:
    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container){
        rootView = inflater.inflate(R.layout.fragment_simple_image_blur, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeImageView();
        initializeSeekBar();
    }

    @Override
    protected void initializeVariables() {

    }

    private void initializeImageView(){
        // Shows the original bitmap until the first blur result replaces it.
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        imageView.setImageBitmap(this.originalBitmap);
    }

    private void initializeSeekBar(){
        sbBlurRadius = (SeekBar) rootView.findViewById(R.id.sbBlurRadius);
        sbBlurRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reading progress only when the touch is released means that dragging starts one
                // blur, not one per step.
                int blurRadius = seekBar.getProgress();

                //Sanitize blur radius:
                if(blurRadius <= 0){
                    // A progress of 0 or below becomes radius 1; for example, 0 → 1.
                    blurRadius = 1;
                }

                // For example, a progress of 300 is clamped to 250.
                if(blurRadius > 250){
                    blurRadius = 250;
                }

                //Set as blur radius:
                setCurrentBlurredImage(blurRadius);
            }
        });
    }

    //Process:
    protected void setCurrentBlurredImage(int blurRadius){
        // The radius is copied into a final local so that the anonymous task can capture it.
        final int progress = blurRadius;
        // The cast fails if the host activity is not an FbbAppCompatActivity.
        final FbbAppCompatActivity fbbAppCompatActivity = ((FbbAppCompatActivity) getActivity());
        fbbAppCompatActivity.showProgressDialog("Blurring Image", "Please wait...");
        // A new task starts on every release and nothing cancels earlier ones, so whichever task
        // finishes last decides blurredBitmap.
        new AsyncTaskV2<String, Integer, Bitmap>() {
            @Override
            public void cancelAsyncTask(boolean allowInterrupt) {

            }

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                // Blurs originalBitmap instead of the current preview, so radius 10 followed by
                // radius 20 gives a radius-20 blur, not both combined.
                return BlurBuilder.blurFullImage(originalBitmap, progress);
            }

            @Override
            protected void onPostExecute(Bitmap resultBitmap) {
                // The progress dialog is dismissed before the null check, so it is closed even
                // when the blur returns nothing.
                fbbAppCompatActivity.dismissProgressDialog();

                // A null result leaves the previous preview and blurredBitmap in place.
                if(resultBitmap != null) {
                    blurredBitmap = resultBitmap;
                    imageView.setImageBitmap(blurredBitmap);
                }
            }
        }.executeOnPreferredExecutor(new String[0]);
    }
}
