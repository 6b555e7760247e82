/*
 * Uses Robolectric to check the app's first screens. The launcher resolves to Splash, which starts
 * Starter_Activity only once its delay has passed and then finishes, and the Start button there
 * opens MainActivity. Leaving Splash with Back before the delay starts nothing. The main looper
 * runs only when the tests idle it with ShadowLooper, so delayed posts fire only at those points.
 */
package brinofen.stickermakerwhatsapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import brinofen.stickermakerwhatsapp.Sub.Splash;
import brinofen.stickermakerwhatsapp.Sub.Starter_Activity;
import brinofen.stickermakerwhatsapp.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The runner provides a simulated Android environment built from the app's manifest and resources.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherGoesFromTheSplashToTheHomeScreenAndItsStartButtonToTheStickerPacks() {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        assertEquals(Splash.class.getName(), launcher.activityInfo.name);

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Idling 4900 ms and then 100 ms more shows the start happens at 5000 ms: nothing is
        // started at 4900, and the start shows up after the extra 100.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(Starter_Activity.class.getName(), home.getComponent().getClassName());
        // Checks that Splash finishes itself once it has started the home screen.
        assertTrue(splash.isFinishing());

        // The activity gets the same intent that Splash sent.
        Starter_Activity starter = Robolectric.buildActivity(Starter_Activity.class, home).setup().get();
        starter.findViewById(R.id.start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(starter).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashWithBackBeforeItsDelayOpensNothingAfterwards() {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        // Back is pressed and the activity destroyed before the delay; idling the full 5000 ms
        // afterwards then confirms that no start follows.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
