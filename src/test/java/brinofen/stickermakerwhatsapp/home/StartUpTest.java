package brinofen.stickermakerwhatsapp.home;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import brinofen.backend.BackendStandIn;
import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.TestFbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.ExceptionManager;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.image_editor.activities.EditorActivity;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TrendingWorksManager;

import static brinofen.stickermakerwhatsapp.home.HomeScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private final BackendStandIn backend = TestFbbApplication.backend();
    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject last(List<JSONObject> requests) {
        return requests.get(requests.size() - 1);
    }

    @Test
    public void theStartRegistersTheDeviceThenSendsANewAppVersionAndTheCrashOfTheLastRun() throws Exception {
        final UserRegistrationManager registration = UserRegistrationManager.getInstance(app);
        waitFor(registration::isUserRegistered);
        String deviceId = registration.getDeviceUniqueId();
        JSONObject device = backend.device(deviceId);
        assertEquals("test-device", device.getString("androidId"));
        assertEquals("1.0.9", device.getString("currentAppVersion"));

        // The run before the next start was an older version and crashed.
        FbbUtils.saveToSharedPreferences(app, UserRegistrationManager.Constants.SYNCED_CURRENT_APP_VERSION, "1.0.8");
        ExceptionManager.setLatestUnCaughtExceptionDetails(app, new IllegalStateException("boom"), "main");
        final int crashes = backend.received("reportAppCrash").size();
        app.onCreate();
        waitFor(() -> backend.received("reportAppCrash").size() > crashes
                && FbbUtils.getStringFromSharedPreferences(app, ExceptionManager.Constants.LAST_EXCEPTION_SHARED_PREFS, null) == null
                && "1.0.9".equals(FbbUtils.getStringFromSharedPreferences(app, UserRegistrationManager.Constants.SYNCED_CURRENT_APP_VERSION, null)));
        JSONObject crash = last(backend.received("reportAppCrash"));
        assertEquals(IllegalStateException.class.getName(), crash.getString("className"));
        assertEquals("boom", crash.getString("message"));
        assertFalse(crash.getBoolean("isCaught"));
        assertEquals(deviceId, crash.getString("deviceUniqueId"));
        JSONObject version = last(backend.received("updateCurrentAppVersionInErp"));
        assertEquals(deviceId, version.getString("deviceUniqueId"));
        assertEquals("1.0.9", backend.device(deviceId).getString("currentAppVersion"));
    }

    @Test
    public void theAppUpdateDetailsFromTheServerAreShownWhenTheEditorsDrawerOpens() throws Exception {
        waitFor(UserRegistrationManager.getInstance(app)::isUserRegistered);
        // As MainActivity asks for the trending works once its pages are built.
        TrendingWorksManager.getInstance(app).getAllTrendingWorksFromServer(new ArrayList<>(), TrendingWorksManager.FilterDateRange.ALL_TIME,
                TrendingWorksManager.OrderByType.FAVORITES_FIRST, true, new TrendingWorksManager.GetAllTrendingWorksListener() {
                    public void onGetAllTrendingWorksSuccessful() {
                    }

                    public void onGetAllTrendingWorksError(String errorMessage) {
                    }
                });
        waitFor(() -> FbbApplication.getNewUpdateAvailableForAppDetails() != null);

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, new Intent(app, EditorActivity.class)).setup().get();
        editor.findViewById(R.id.llAddNewLayer).performClick();
        // The drawer slides open frame by frame, as the screen draws it.
        Canvas screen = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            editor.getWindow().getDecorView().draw(screen);
        }
        assertEquals("A new version is available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(editor).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://play.google.com/store/apps/details?id=brinofen.stickermakerwhatsapp", shadowOf(editor).getNextStartedActivity().getDataString());
    }
}
