package brinofen.stickermakerwhatsapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
// FbbApplication is not built yet (README: "Left out of the build").
@Config(application = android.app.Application.class)
public class StartTest {

    @Test
    public void theLauncherStartsAtTheSplashScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        assertEquals("brinofen.stickermakerwhatsapp.Sub.Splash", launcher.activityInfo.name);
    }
}
