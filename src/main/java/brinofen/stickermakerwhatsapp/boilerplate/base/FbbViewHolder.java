package brinofen.stickermakerwhatsapp.boilerplate.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

/**
 * FbbViewHolder : base view holder class.
 */
public abstract class FbbViewHolder extends RecyclerView.ViewHolder {
    public FbbViewHolder(View itemView) {
        // The item view goes straight to RecyclerView.ViewHolder, which rejects null.
        super(itemView);
    }

    /**
     * Initializes variables related to this view holder.
     * e.g Should initialize the shared preferences
     * for this view holder in this method.
     */
    protected abstract void initializeVariables();

    /**
     * Initializes views that has buttons.
     */
    protected void initializeButtons() { // OK, not abstract.
        
    }


    /**
     * Initializes and sets up the content of
     * the views in this view holder as soon as
     * it loads and returns.
     */
    protected abstract void initialize();

    /**
     * FBB log + view holder class name.
     * @param message Description of what happened.
     */
    public void log(String message) {
        // Tagged with the runtime subclass name, so each view holder logs under its own tag.
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    /**
     * FBB logError + view holder class name.
     * @param message Description of what happened.
     */
    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    /**
     * FBB logWarning + view holder class name.
     * @param message Description of what happened.
     */
    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }
}
