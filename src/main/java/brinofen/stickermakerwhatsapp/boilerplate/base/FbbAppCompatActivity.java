package brinofen.stickermakerwhatsapp.boilerplate.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.ThemeSwitcher;

/**
 * FbbAppCompatActivity : base app compat activity class.
 */
public abstract class FbbAppCompatActivity extends AppCompatActivity implements FbbFragment.FbbFragmentEvents {
    /**
     * Static handle read by isRunning and runOnUiThreadV2. While it is null, both report false.
     */
    private static FbbAppCompatActivity sharedInstance;
    public ProgressDialog progressDialog;
    protected boolean isInitialized = false;

    /**
     * True only while the static shared instance is non-null.
     */
    public static boolean isRunning() {
        if (sharedInstance != null) {
            return true;
        }

        return false;
    }

    /**
     * Posts to the shared activity's UI thread. Returns false and drops the runnable when there is
     * no instance or it is finishing, so callers must handle the unposted case.
     */
    public static boolean runOnUiThreadV2(Runnable runnable) {
        if (sharedInstance != null && !sharedInstance.isFinishing()) {
            sharedInstance.runOnUiThread(runnable);
            return true;
        }

        return false;
    }

    /**
     * Dismisses any existing progress dialog
     * and shows a new indeterminate one
     * with the given title and message.
     *
     * @param title   Title content string.
     * @param message Message content string.
     */
    public void showProgressDialog(String title, String message) {
        // Dismissing first keeps at most one dialog held in progressDialog. Otherwise the old one
        // would stay on screen with no reference left to dismiss it.
        dismissProgressDialog();

        // Theme 5 : device default light dialog theme.
        progressDialog = new ProgressDialog(this, 5);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so only dismissProgressDialog or another show call removes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Dismisses any existing progress dialog
     * and shows a new incrementable one
     * with the given title and message.
     *
     * @param title   Title content string.
     * @param message Message content string.
     */
    public void showIncrementableProgressDialog(String title, String message) {
        dismissProgressDialog();

        progressDialog = new ProgressDialog(this, 5);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // Progress runs from 0 to 100 and starts at 10, so the bar already shows as begun.
        progressDialog.setMax(100);
        progressDialog.setProgress(10);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Updates an existing progress dialog content.
     *
     * @param title    Title content string. (optional)
     * @param message  Message content string. (optional)
     * @param progress Progress int.
     * @return If the dialog is currently shwoing or not
     *          and the operation was successful.
     */
    public boolean updateProgressDialogContent(String title, String message, int progress) {
        // Has no effect and returns false when no dialog is held or it is hidden. A null or empty
        // title or message keeps the current text, but progress is always applied.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!TextUtils.isEmpty(title)) {
                progressDialog.setTitle(title);
            }
            if (!TextUtils.isEmpty(message)) {
                progressDialog.setMessage(message);
            }
            progressDialog.setProgress(progress);
            progressDialog.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dismisses an existing progress dialog.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Cleared even when the dialog was not showing, so later updates return false until a new
        // dialog is shown.
        progressDialog = null;
    }

    /**
     * Initializes variables related to this activity.
     * e.g Should initialize the shared preferences
     * for this activity in this method.
     */
    protected abstract void initializeVariables();

    /**
     * Initializes action bar related variables
     * and other behaviors.
     */
    protected void initializeActionBar() { // OK, not abstract.

    }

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
     * Initializes toolbar related variables
     * and other behaviors.
     */
    protected void initializeToolbar() { // OK, not abstract.

    }

    /**
     * Initializes all of the other fragments
     *  that is used in this activity.
     */
    protected void initializeFragments() { // OK, not abstract.

    }

    /**
     * Initializes and sets up the content of
     * the views in this activity as soon as
     * it loads and returns.
     */
    protected abstract void initialize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set theme from last used theme.
        ThemeSwitcher.onActivityCreateSetTheme(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sharedInstance = this;
    }

    @Override
    protected void onDestroy() {
        if (sharedInstance == this) {
            sharedInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Empty default. Subclasses override it to react when a child fragment reports its view is
     * ready.
     */
    @Override
    public void onCreateViewComplete(FbbFragment fragment, int position) {
        // This is basically for fragments in this activity which
        // use this for checking when an fragment is done.
    }

    /**
     * FBB log + activity class name.
     * @param message Description of what happened.
     */
    public void log(String message) {
        // Tagged with the runtime subclass name, so each activity logs under its own tag.
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    /**
     * FBB logError + activity class name.
     * @param message Description of what happened.
     */
    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    /**
     * FBB logWarning + activity class name.
     * @param message Description of what happened.
     */
    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }

    /**
     * Used as reference for other activities to switch to this activity,
     * or to start services and broadcast receivers.
     * @param context Context where this comes from.
     * @return Intent to start, null by default.
     */
    protected static Intent getIntentToStart(Context context) { // NOT abstract
        // Static, so subclasses can only hide it. A call through FbbAppCompatActivity always
        // returns null, so callers must check for null.
        return null;
    }
}
