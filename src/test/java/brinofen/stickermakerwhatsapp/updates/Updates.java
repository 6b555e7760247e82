/*
 * Test helpers built on Robolectric: grant both storage permissions to the test application,
 * launch MainActivity through its lifecycle with a given intent, list every notification posted so
 * far, and run the main looper forward in time. Grant the permissions before startMain so the
 * activity already has them when it is created.
 */
package brinofen.stickermakerwhatsapp.updates;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import brinofen.stickermakerwhatsapp.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as installed with storage granted, and waiting on its background work.
 */
final class Updates {

    private Updates() {
    }

    static Context grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity startMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static void idle(long millis) {
        // Time advances in 100 ms steps, rounding up: 250 gives three steps (300 ms in all), and
        // zero or less runs no step.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

}
