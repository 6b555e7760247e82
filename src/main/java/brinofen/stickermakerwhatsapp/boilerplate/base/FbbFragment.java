package brinofen.stickermakerwhatsapp.boilerplate.base;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbLogger;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

/**
 * FbbFragment : base fragment class.
 */
public abstract class FbbFragment extends Fragment implements FbbLogger {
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
     * Hook for when the fragment gets selected in a viewpager.
     */
    public void onSelected() {

    }

    /**
     * Hook for when the fragment gets unselected in a viewpager.
     */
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

    /**
     * Returns null while detached. Throws ClassCastException if the host activity is not an
     * FbbAppCompatActivity.
     */
    public FbbAppCompatActivity getFbbActivity() {
        return ((FbbAppCompatActivity) getActivity());
    }

    /**
     * FBB log + fragment class name.
     * @param message Description of what happened.
     */
    public void log(String message) {
        // Tagged with the runtime subclass name, so each fragment logs under its own tag.
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    /**
     * FBB logError + fragment class name.
     * @param message Description of what happened.
     */
    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    /**
     * FBB logWarning + fragment class name.
     * @param message Description of what happened.
     */
    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }

    /**
     * Empty neighbour hooks with no default behaviour. Override as needed.
     */
    public void onNearByAfterFirst() {

    }

    public void onNearByBeforeFirst() {

    }

    public void onNearByBefore() {

    }

    public void onNearByAfter() {

    }

    /**
     * The default false means the fragment does not handle back presses itself.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Same shape as FbbDialogFragment.FbbFragmentEvents. This is the one FbbAppCompatActivity
     * implements.
     */
    public interface FbbFragmentEvents {
        void onCreateViewComplete(FbbFragment fragment, int arrayPosition);
    }
}
