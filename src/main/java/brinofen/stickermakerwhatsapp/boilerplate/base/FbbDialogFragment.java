package brinofen.stickermakerwhatsapp.boilerplate.base;

import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbLogger;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

/**
 * FbbDialogFragment : base dialog fragment class.
 */
public abstract class FbbDialogFragment extends DialogFragment implements FbbLogger {
    protected boolean isInitialized;
    /**
     * -1 means the fragment has no view pager position.
     */
    protected int positionInViewPager = -1;
    protected View rootView;

    /**
     * True when detached or when the host activity is finishing. Check it before touching the
     * activity from callbacks that may arrive late.
     */
    protected boolean isActivityFinished() {
        return getActivity() == null || getActivity().isFinishing();
    }

    /**
     * Empty selection hooks for view pagers. Override as needed.
     */
    public void onSelected() {

    }

    public void onUnselected() {

    }

    /**
     * Initializes variables related to this fragment.
     * e.g Should initialize the shared preferences
     * for this fragment in this method.
     */
    protected abstract void initializeVariables();

    /**
     * Initializes views that has buttons.
     */
    protected void initializeButtons() { // OK, not abstract.

    }

    /**
     * Initializes views that has listviews.
     */
    protected void initializeListViews() { // OK, not abstract.

    }

    /**
     * Initializes views that has recyclerviews.
     */
    protected void initializeRecyclerViews() { // OK, not abstract.

    }

    /**
     * Initializes views that has spinners.
     */
    protected void initializeSpinners() { // OK, not abstract.

    }

    /**
     * Initializes views that has textviews.
     */
    protected void initializeTextViews() { // OK, not abstract.

    }

    /**
     * Initializes views that has viewpagers.
     */
    protected void initializeViewPagers() { // OK, not abstract.

    }

    /**
     * Initializes views that has videoviews.
     */
    protected void initializeVideoViews() { // OK, not abstract.

    }

    /**
     * Initializes and sets up the content of
     * the views in this fragment as soon as
     * it loads and returns.
     */
    protected abstract void initialize();

    /**
     * Inflates the layout for this fragment
     * and returns the root view.
     * @param container Container of the fragment view.
     * @param inflater Inflater of the fragment.
     * @return Inflated view.
     */
    protected abstract View inflateRootView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void log(String message) {
        // Tagged with the runtime subclass name, so each dialog fragment logs under its own tag.
        FbbUtils.log(getClass().getSimpleName(), message);
    }
  
    @Override
    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }
   
    @Override
     public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }

    /**
     * A separate type from FbbFragment.FbbFragmentEvents, which is the one FbbAppCompatActivity
     * implements. Both pass an FbbFragment.
     */
    public interface FbbFragmentEvents {
        void onCreateViewComplete(FbbFragment fragment, int arrayPosition);
    }
}
