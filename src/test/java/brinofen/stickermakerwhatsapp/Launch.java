package brinofen.stickermakerwhatsapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, with Robolectric as its host: `mvn test -Dtest=Launch` (see README).
 * It resolves the manifest's launcher activity, starts it, lets time pass, follows each activity
 * that the app itself starts (pressing a screen's Start button where it has one), and for each
 * screen prints the activity's name and saves what the screen shows under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, launcher.activityInfo.name);
        // The user allows what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int screen = 1; intent != null; screen++) {
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> activityClass = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
            Activity activity = controller.get();
            pass(5000);
            System.out.println("Launch: screen " + screen + ": " + name);
            save(activity, new File(screens, screen + "-" + activityClass.getSimpleName() + ".png"));

            Intent next = nextScreen(activity);
            int start = activity.getResources().getIdentifier("start", "id", context.getPackageName());
            if (next == null && start != 0 && activity.findViewById(start) != null) {
                System.out.println("Launch: pressing Start");
                activity.findViewById(start).performClick();
                pass(1000);
                next = nextScreen(activity);
            }
            intent = next;
        }
        System.out.println("Launch: no further screen was started");
    }

    /** Lets the given time pass on the main thread, while the app's background work runs for real. */
    private static void pass(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** The next activity of this app that the screen started, if any. */
    private static Intent nextScreen(Activity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName()))
                return next;
        }
        return null;
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080, height = root.getHeight() > 0 ? root.getHeight() : 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launch: saved " + file);
    }
}
