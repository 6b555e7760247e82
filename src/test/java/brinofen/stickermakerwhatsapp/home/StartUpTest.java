/*
 * Checks that an app start registers the device with the backend, and that a later start reports
 * both a newer app version and the crash saved from the previous run. The test waits for
 * registration, then stores an older synced version and an uncaught exception in shared
 * preferences and calls Application.onCreate again. It then waits for the crash report, the
 * cleared exception and the updated version before checking the request bodies the backend
 * recorded.
 */
package brinofen.stickermakerwhatsapp.home;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import brinofen.backend.BackendStandIn;
import brinofen.stickermakerwhatsapp.TestFbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.ExceptionManager;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private final BackendStandIn backend = TestFbbApplication.backend();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the most recent recorded request; on an empty list get(-1) throws, which fails the
     * test.
     */
    private static JSONObject last(List<JSONObject> requests) {
        return requests.get(requests.size() - 1);
    }

    @Test
    public void theStartRegistersTheDeviceThenSendsANewAppVersionAndTheCrashOfTheLastRun() throws Exception {
        final UserRegistrationManager registration = UserRegistrationManager.getInstance(app);
        // Registration runs in the background, so the device id is read only after it has
        // finished.
        waitFor(registration::isUserRegistered);
        String deviceId = registration.getDeviceUniqueId();
        // The backend's stored device record is looked up by the unique id the app registered
        // with.
        JSONObject device = backend.device(deviceId);
        assertEquals("test-device", device.getString("androidId"));
        assertEquals("1.0.9", device.getString("currentAppVersion"));

        // The run before the next start was an older version and crashed.
        FbbUtils.saveToSharedPreferences(app, UserRegistrationManager.Constants.SYNCED_CURRENT_APP_VERSION, "1.0.8");
        // The exception is saved as uncaught and thrown on "main", as a crash would leave it.
        ExceptionManager.setLatestUnCaughtExceptionDetails(app, new IllegalStateException("boom"), "main");
        final int crashes = backend.received("reportAppCrash").size();
        // Calling onCreate again on the same Application acts as the next app start.
        app.onCreate();
        // All three effects are separate, so the wait covers all of them: a new crash report, the
        // saved exception removed from the preferences, and the synced version now "1.0.9".
        waitFor(() -> backend.received("reportAppCrash").size() > crashes
                && FbbUtils.getStringFromSharedPreferences(app, ExceptionManager.Constants.LAST_EXCEPTION_SHARED_PREFS, null) == null
                && "1.0.9".equals(FbbUtils.getStringFromSharedPreferences(app, UserRegistrationManager.Constants.SYNCED_CURRENT_APP_VERSION, null)));
        JSONObject crash = last(backend.received("reportAppCrash"));
        assertEquals(IllegalStateException.class.getName(), crash.getString("className"));
        assertEquals("boom", crash.getString("message"));
        // Saved through the uncaught-exception path, the report must carry isCaught false.
        assertFalse(crash.getBoolean("isCaught"));
        assertEquals(deviceId, crash.getString("deviceUniqueId"));
        // The version update is matched to the same device id as the crash report.
        JSONObject version = last(backend.received("updateCurrentAppVersionInErp"));
        assertEquals(deviceId, version.getString("deviceUniqueId"));
        assertEquals("1.0.9", backend.device(deviceId).getString("currentAppVersion"));
    }
}
