package brinofen.stickermakerwhatsapp.boilerplate.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

/**
 * FbbDialog : base dialog class.
 */
public abstract class FbbDialog extends Dialog {
    /**
     * Holds the view from inflateRootView. It stays null until a subclass stores it.
     */
    protected View rootView;

    public FbbDialog(Context context) {
        super(context);
    }

    public FbbDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Matches the Dialog constructor that sets cancelability and a cancel listener. It is
     * protected, so only subclasses can use it.
     */
    protected FbbDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Initializes variables related to this dialog.
     * e.g Should initialize the shared preferences
     * for this dialog in this method.
     */
    protected abstract void initializeVariables();

    /**
     * Initializes views that has buttons.
     */
    protected void initializeButtons() { // OK, not abstract.
        
    }


    /**
     * Initializes and sets up the content of
     * the views in this dialog as soon as
     * it loads and returns.
     */
    protected abstract void initialize();

    /**
     * Inflates the layout for this dialog
     * and returns the root view.
     * @return Inflated view.
     */
    protected abstract View inflateRootView();

    /**
     * FBB log + dialog class name.
     * @param message Description of what happened.
     */
    public void log(String message) {
        // Tagged with the runtime subclass name, so each dialog logs under its own tag.
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    /**
     * FBB logError + dialog class name.
     * @param message Description of what happened.
     */
    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    /**
     * FBB logWarning + dialog class name.
     * @param message Description of what happened.
     */
    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }
}
