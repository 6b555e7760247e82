/*
 * Tests the starter screen's "more apps" grid and its back-press rating flow under Robolectric.
 * The grid is loaded either from the backend or from a timestamped cache in the shared
 * preferences. The rating flow leads to the store, a comment dialog or the exit screen. Each test
 * builds Starter_Activity, uses waitFor to wait out the asynchronous loading, then checks views,
 * the intents the activity started and the requests the backend recorded by name. The grid tests
 * write the cache themselves at the start, because the preferences outlive a single test.
 */
package brinofen.stickermakerwhatsapp.home;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import brinofen.backend.BackendStandIn;
import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.Sub.Back_Activity;
import brinofen.stickermakerwhatsapp.Sub.Starter_Activity;
import brinofen.stickermakerwhatsapp.Sub.server_data.Glob;
import brinofen.stickermakerwhatsapp.Sub.server_data.PreferencesUtils;
import brinofen.stickermakerwhatsapp.TestFbbApplication;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * One hour in milliseconds, so 6 * HOUR is 21,600,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * The backend's received(name) list can already hold requests from earlier tests, so each test
     * reads its size first and looks only past that index.
     */
    private final BackendStandIn backend = TestFbbApplication.backend();
    // A process-wide singleton of the app, so it may still hold an earlier test's cache: each test sets it.
    private final PreferencesUtils pref = PreferencesUtils.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Stores json as the cached list and backdates the fetch time by age. The format keeps whole
     * seconds, so the stored time can be up to 999 ms older than asked: 6 * HOUR - 60_000 still
     * reads as under six hours, and 6 * HOUR reads as at least six hours.
     */
    private void cache(String json, long age) {
        pref.setPrefString("splash1_json", json);
        pref.setPrefString("time_of_get_app_splash", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - age)));
    }

    /**
     * An AdapterView creates its child views only during layout, so the grid is measured and laid
     * out at a fixed 1080x1500 before getChildAt is used. The child index matches the adapter
     * position only while the first visible item is item 0.
     */
    private static String appName(GridView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1500);
        return ((TextView) grid.getChildAt(position).findViewById(R.id.tvSplashAppName)).getText().toString();
    }

    @Test
    public void theMoreAppsGridIsFetchedShownWithNameAndIconAndATapOpensTheApp() throws Exception {
        // Empty cache and timestamp, so the activity has no cached list to use and must fetch.
        pref.setPrefString("splash1_json", "");
        pref.setPrefString("time_of_get_app_splash", "");
        // Requests recorded before this activity starts; the activity's own request is the one at
        // this index.
        int calls = backend.received("moreApps").size();
        Starter_Activity starter = Robolectric.buildActivity(Starter_Activity.class).setup().get();
        final GridView grid = starter.findViewById(R.id.splash_app);
        // The adapter is set only once the fetch has finished.
        waitFor(() -> grid.getAdapter() != null);

        assertEquals("splash", backend.received("moreApps").get(calls).getString("category"));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Photo Frames", appName(grid, 0));
        assertEquals("Greeting Cards", appName(grid, 1));
        final ImageView icon = grid.getChildAt(0).findViewById(R.id.ivSplashAppIcon);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The expected pixel comes from the served icon file itself, decoded as RGB_565. The wait
        // below passes only when the icon shows a bitmap with the same pixel at (24, 24), so a
        // bitmap that merely exists is not enough.
        final int served = BitmapFactory.decodeFile("stubs/backend-data/moreApps/1.png", options).getPixel(24, 24);
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(24, 24) == served);

        // Tapping the second item must open its Play Store page with ACTION_VIEW.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent open = shadowOf(starter).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=example.greeting.cards", open.getDataString());
    }

    @Test
    public void theAppListIsTakenFromTheCacheForSixHoursAndRefetchedAfter() throws Exception {
        String cached = "[{\"app_name\":\"Cached App\",\"url\":\"https://example.com/c\",\"app_img\":\"http://127.0.0.1:1/c.png\"}]";
        // One minute under six hours, so the cached list must be shown with no request.
        cache(cached, 6 * HOUR - 60_000);
        int calls = backend.received("moreApps").size();
        Starter_Activity fresh = Robolectric.buildActivity(Starter_Activity.class).setup().get();
        GridView grid = fresh.findViewById(R.id.splash_app);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals("Cached App", appName(grid, 0));
        // Gives any background fetch 300 ms to reach the backend before checking that none was
        // made.
        Thread.sleep(300);
        assertEquals(calls, backend.received("moreApps").size());

        // Exactly six hours old counts as stale: the next start must fetch once, show the served
        // list and rewrite the cache with it.
        cache(cached, 6 * HOUR);
        Starter_Activity stale = Robolectric.buildActivity(Starter_Activity.class).setup().get();
        GridView refreshed = stale.findViewById(R.id.splash_app);
        waitFor(() -> refreshed.getAdapter() != null);
        assertEquals(calls + 1, backend.received("moreApps").size());
        assertEquals("Photo Frames", appName(refreshed, 0));
        assertTrue(pref.getPrefString("splash1_json").contains("Greeting Cards"));
    }

    @Test
    public void anEmptyAppListFromTheServerIsAskedForOnce() throws Exception {
        // The handler runs on the server's own thread, so the count is atomic.
        final AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            calls.incrementAndGet();
            // A length of -1 sends a 200 with no body, which the app receives as an empty list.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // Points the app's more-apps requests at this local server, then starts with an empty
            // cache.
            Glob.moreAppsBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            cache("", 0);
            Robolectric.buildActivity(Starter_Activity.class).setup();
            waitFor(() -> calls.get() > 0);
            // After the first request, 500 ms more lets any repeat request arrive; exactly one
            // must have been made.
            Thread.sleep(500);
            assertEquals(1, calls.get());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Presses back to open the rating dialog, sets the stars and submits. Idling the main looper
     * runs the work the submit posted. The dialog is returned so callers can tell it apart from
     * any dialog opened after it.
     */
    private static Dialog rate(Starter_Activity starter, float stars) {
        starter.onBackPressed();
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rbRating)).setRating(stars);
        rating.findViewById(R.id.btnRatingSubmit).performClick();
        ShadowLooper.idleMainLooper();
        return rating;
    }

    @Test
    public void theFirstBackAsksForARatingAHighOneOpensTheStoreAndLaterBacksOpenTheExitScreen() {
        Starter_Activity starter = Robolectric.buildActivity(Starter_Activity.class).setup().get();
        // Drops activities started during setup, so the next getNextStartedActivity sees only what
        // the back presses start.
        shadowOf(starter).clearNextStartedActivities();
        starter.onBackPressed();
        // Two stars followed by "later" starts nothing, and the next back press asks again.
        Dialog later = ShadowDialog.getLatestDialog();
        ((RatingBar) later.findViewById(R.id.rbRating)).setRating(2);
        later.findViewById(R.id.btnRatingLater).performClick();
        // Asked again, the preset 5 stars are submitted untouched.
        starter.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRatingSubmit).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(starter).getNextStartedActivity();
        // A high rating opens the store's market URI for the app's own package.
        assertEquals("market://details?id=brinofen.stickermakerwhatsapp", store.getDataString());

        // Once rated, back opens Back_Activity with the "Exit Dialog" extra set to "Exit" and
        // finishes this screen.
        starter.onBackPressed();
        Intent exit = shadowOf(starter).getNextStartedActivity();
        assertEquals(Back_Activity.class.getName(), exit.getComponent().getClassName());
        assertEquals("Exit", exit.getStringExtra("Exit Dialog"));
        assertTrue(starter.isFinishing());
    }

    @Test
    public void aRatingBelowFourOpensTheCommentDialogInsteadOfTheStore() {
        Starter_Activity starter = Robolectric.buildActivity(Starter_Activity.class).setup().get();
        shadowOf(starter).clearNextStartedActivities();
        // Three stars must open a second, showing dialog that has a btn_yes button, and start no
        // activity.
        Dialog rating = rate(starter, 3);
        Dialog comment = ShadowDialog.getLatestDialog();
        assertTrue(comment != rating && comment.isShowing());
        assertNotNull(comment.findViewById(R.id.btn_yes));
        assertEquals(null, shadowOf(starter).getNextStartedActivity());
    }
}
