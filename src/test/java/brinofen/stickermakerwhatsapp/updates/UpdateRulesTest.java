/*
 * Checks which server updates the app accepts and how often it asks for them. fetch gets the
 * latest update through ErpUpdatesManager. receive replays a copy of it with one field changed
 * through ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived, whose boolean says whether
 * the update was taken. A rejected update must post no notification and start no catalogue sync.
 */
package brinofen.stickermakerwhatsapp.updates;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import brinofen.stickermakerwhatsapp.TestFbbApplication;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ErpUpdatesManager;
import brinofen.stickermakerwhatsapp.models.ErpUpdate;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static brinofen.stickermakerwhatsapp.image_editor.receivers.ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    /** The update the server offers now, as the app fetches it; null when it offers none. */
    private static JSONObject fetch(Context app, boolean force) throws Exception {
        // Only the success callback adds to the list, so the wait ends on success alone; the
        // result it records is null when no new update is fetched.
        final List<JSONObject> fetched = new ArrayList<>();
        ErpUpdatesManager.getInstance(app).getLatestErpUpdateFromServerIfRequired(force, new ErpUpdatesManager.GetLatestErpUpdateListener() {
            @Override
            public void onGetLatestErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject result) {
                fetched.add(result);
            }

            @Override
            public void onGetLatestErpUpdateError(String errorMessage) {
            }
        });
        waitFor(() -> !fetched.isEmpty());
        return fetched.get(0);
    }

    private static boolean receive(Context app, JSONObject served, String key, long value) throws Exception {
        // Rebuilding from the string copies the served object, so changing one key leaves served
        // as it was for the next case.
        JSONObject update = new JSONObject(served.toString()).put(key, value);
        return onNewErpUpdateReceived(app, ErpUpdate.from(update), update);
    }

    @Test
    public void onlyANewerUpdateInsideTheAppVersionWindowAndBeforeItsDateIsTaken() throws Exception {
        Context app = Updates.grantStorage();
        JSONObject served = fetch(app, true);
        // The number of frame-catalogue requests so far, used below to show that rejected updates
        // start no sync.
        int syncs = TestFbbApplication.backend().received("getAllBackgroundFramesData").size();

        // The assertions place the app's version code at 1009: a maximum of 1008 or a minimum of
        // 1010 excludes it, while the 1009..1009 window below includes it.
        assertFalse(receive(app, served, "maximumAppVersionCode", 1008));
        assertFalse(receive(app, served, "minimumAppVersionCode", 1010));
        // An end date one minute in the past rejects the update.
        assertFalse(receive(app, served, "maxDateInUtcMilliseconds", System.currentTimeMillis() - 60000));
        // Once the served id is marked as current, an update with that same id is not new and is
        // rejected.
        ErpUpdatesManager.getInstance(app).setCurrentErpUpdateVersion(served.getLong("id"));
        assertFalse(receive(app, served, "id", served.getLong("id")));
        // Idling gives any wrongly started work time to post a notification or send a request
        // before the checks run.
        Updates.idle(500);
        assertTrue(Updates.notifications().isEmpty());
        assertEquals(syncs, TestFbbApplication.backend().received("getAllBackgroundFramesData").size());

        JSONObject inWindow = new JSONObject(served.toString()).put("minimumAppVersionCode", 1009).put("maximumAppVersionCode", 1009);
        // Inside the version window and with an id one above the current version, the update is
        // taken and its notification follows.
        assertTrue(receive(app, inWindow, "id", served.getLong("id") + 1));
        waitFor(() -> !Updates.notifications().isEmpty());
    }

    @Test
    public void theServerIsAskedForANewUpdateAtMostEverySixHours() throws Exception {
        Context app = Updates.grantStorage();
        int asked = TestFbbApplication.backend().received("getLatestErpUpdate").size();
        // The first unforced fetch asks the server and returns update 2. The second gets null, and
        // the count shows only one request was made, so the second was answered without asking the
        // server, inside the six-hour gap.
        assertEquals(2, fetch(app, false).getLong("id"));
        assertNull(fetch(app, false));
        assertEquals(asked + 1, TestFbbApplication.backend().received("getLatestErpUpdate").size());
    }
}
