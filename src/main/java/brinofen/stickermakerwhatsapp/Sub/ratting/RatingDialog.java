/*
 * Builds and shows a new star rating dialog on each showDialog call, and forwards rating changes,
 * the Submit press and the closing of the dialog to one optional listener. The preset rating is
 * read once, when showDialog runs. The listener field is read each time a callback fires, so a
 * listener set after showing still receives later events. Every callback checks the listener for
 * null, so showing the dialog without one only displays it.
 */
package brinofen.stickermakerwhatsapp.Sub.ratting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;

import brinofen.stickermakerwhatsapp.R;

/**
 * Star rating prompt. Every change of the stars is reported through onRatingChanged, Submit
 * reports the stars through onSubmit, and closing the dialog in any way ends in onDismiss.
 */
public class RatingDialog {
    private final Context context;
    /**
     * Optional; while it is null, every event of the dialog is dropped.
     */
    private RatingDialogInterFace ratingDialogListener;
    /**
     * Applied to the rating bar on each showDialog; 0 shows no stars filled.
     */
    private float defaultRating = 0;

    public interface RatingDialogInterFace {
        void onDismiss();

        void onSubmit(float rating);

        void onRatingChanged(float rating);
    }

    public RatingDialog(Context context) {
        this.context = context;
    }

    public void setRatingDialogListener(RatingDialogInterFace ratingDialogListener) {
        this.ratingDialogListener = ratingDialogListener;
    }

    public void setDefaultRating(float defaultRating) {
        this.defaultRating = defaultRating;
    }

    public void showDialog() {
        // Each call makes a fresh Dialog that the anonymous listeners below capture together with
        // rbRating, so every shown dialog acts only on its own views.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rating);

        final RatingBar rbRating = (RatingBar) dialog.findViewById(R.id.rbRating);
        rbRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser is not checked, so the preset and the user's taps both arrive here.
                if (ratingDialogListener != null) {
                    ratingDialogListener.onRatingChanged(rating);
                }
            }
        });
        // Set after the listener, so the preset is reported like any other change.
        rbRating.setRating(defaultRating);

        Button btnRatingSubmit = (Button) dialog.findViewById(R.id.btnRatingSubmit);
        btnRatingSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratingDialogListener != null) {
                    // Reads the bar's value at press time, the same value last sent through
                    // onRatingChanged.
                    ratingDialogListener.onSubmit(rbRating.getRating());
                }
                // Dismissing fires the dismiss listener below, so onSubmit is always followed by
                // onDismiss.
                dialog.dismiss();
            }
        });

        Button btnRatingLater = (Button) dialog.findViewById(R.id.btnRatingLater);
        btnRatingLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later sends no rating; only onDismiss follows, through the dismiss listener.
                dialog.dismiss();
            }
        });

        // Runs however the dialog closes: Submit, Later, the back key, or a touch outside, since a
        // Dialog is cancelable by default.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (ratingDialogListener != null) {
                    ratingDialogListener.onDismiss();
                }
            }
        });
        dialog.show();
    }
}
