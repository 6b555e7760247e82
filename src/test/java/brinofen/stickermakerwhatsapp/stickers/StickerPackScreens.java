/*
 * Static helpers shared by the sticker pack tests. freshApp prepares the app before a test, and
 * start builds MainActivity and waits for its sticker grid. idle advances the main looper in 100
 * ms steps. The menu helpers lay out the grid, tap a sticker's menu button, find the popup's list
 * among the open windows, and click or look up an item by its menu id. freshApp comes before
 * start, and the menu helpers need an activity returned by start.
 */
package brinofen.stickermakerwhatsapp.stickers;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.activities.MainActivity;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the sticker pack screen as a user does (storage granted, first run) and lets the app's
 * background work and delayed steps run.
 */
final class StickerPackScreens {

    /**
     * Private so the class is used only through its static methods.
     */
    private StickerPackScreens() {
    }

    /** The app as installed and started: storage granted, the device registered by its start. */
    static void freshApp() {
        // Registration is awaited through waitFor before the storage permissions are granted.
        waitFor(UserRegistrationManager.getInstance(RuntimeEnvironment.getApplication())::isUserRegistered);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static MainActivity start() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is not returned until its grid view is present, and then the looper runs
        // one more second.
        waitFor(() -> activity.findViewById(R.id.rvStickerPackItems) != null);
        idle(1000);
        return activity;
    }

    static void idle(long millis) {
        // Runs in 100 ms steps, rounding up. For example, idle(250) steps at t = 0, 100 and 200,
        // which is 300 ms. idle(0) runs nothing.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    static RecyclerView grid(MainActivity activity) {
        // Takes the grid from the selected pack fragment's view, so it is the page currently
        // shown.
        return (RecyclerView) activity.getSelectedManageSingleStickerPackFragment().getView().findViewById(R.id.rvStickerPackItems);
    }

    /** Opens the sticker's context menu in the grid and picks the item, as a tap does. */
    static void pickFromStickerMenu(MainActivity activity, int position, int menuItemId) {
        final AbsListView list = openStickerMenu(activity, position);
        final int i = indexOf(list, menuItemId);
        // A negative index means the menu does not contain that item.
        if (i < 0) {
            throw new AssertionError("menu item not offered");
        }
        // Child i stands for adapter position i only while the list shows from its first item.
        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
        idle(300);
    }

    static boolean isOffered(MainActivity activity, int position, int menuItemId) {
        return indexOf(openStickerMenu(activity, position), menuItemId) >= 0;
    }

    private static AbsListView openStickerMenu(MainActivity activity, int position) {
        final RecyclerView grid = grid(activity);
        // A RecyclerView creates view holders only when laid out, so the grid is measured and laid
        // out at 1080x1920 before a holder is looked up by position.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgStickerPackItemContextMenu).performClick();
        // Lets the popup appear before its window is searched.
        idle(100);
        return findMenuList();
    }

    private static int indexOf(AbsListView list, int menuItemId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == menuItemId) {
                return i;
            }
        }
        return -1;
    }

    private static AbsListView findMenuList() {
        final List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        // Searches from the end of the root list, where the most recently added windows are, so
        // the popup just opened is found before the activity's own window.
        for (int i = roots.size() - 1; i >= 0; i--) {
            final AbsListView list = findList(roots.get(i));
            if (list != null) {
                return list;
            }
        }
        throw new AssertionError("no popup menu shown");
    }

    static AbsListView findList(View view) {
        // Depth-first, returning the first AbsListView found. Returns null when the subtree has
        // none.
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                final AbsListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
