/*
 * Checks the path of a server update that names a template category not yet on the device.
 * Start-up fetches the update, syncs that category, saves its thumbnail and posts a notification.
 * Opening the notification shows the update dialog, whose share button leads through an app
 * chooser grid to an ACTION_SEND for a messaging package. The grid helper finds the chooser's
 * GridView in the dialog's view tree.
 */
package brinofen.stickermakerwhatsapp.updates;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TemplatesManager;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerUpdateTest {

    @Test
    public void anUpdateNamingAnUnknownTemplateCategorySyncsNotifiesAndIsSharedFromTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Updates.grantStorage();
        // Installing a package with this name lets it appear as a share target, and the share
        // assertions below expect that package.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(messenger);

        Updates.startMain(null);
        // Start-up finishes its update work in the background, so the test waits for the first
        // notification.
        waitFor(() -> !Updates.notifications().isEmpty());
        Notification notification = Updates.notifications().get(0);
        assertEquals("Greetings templates", notification.extras.getString(Notification.EXTRA_TITLE));
        // The update's thumbnail is stored in the update-pictures directory as thumb_2.png, and
        // the shared image below points at that same file.
        File thumbnail = new File(FbbFileSystem.getErpUpdatesDirectory(), "thumb_2.png");
        assertTrue(thumbnail.isFile());
        // Category 1 already exists when the notification is shown, so the sync of the unknown
        // category ran before it.
        assertNotNull(TemplatesManager.getInstance(app).getTemplateCategory(1));

        Updates.startMain(shadowOf(notification.contentIntent).getSavedIntent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Greetings templates", ((TextView) dialog.findViewById(R.id.tvErpUpdateTitle)).getText().toString());
        dialog.findViewById(R.id.btnErpUpdateShare).performClick();
        // Idling lets the chooser dialog appear before it is searched.
        Updates.idle(300);
        GridView apps = grid(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Clicks the first entry of the chooser grid, which the assertions expect to be the
        // installed package.
        apps.performItemClick(null, 0, apps.getAdapter().getItemId(0));

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        // The text starts with the title, a newline and then the update's message.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Greetings templates\nGreetings templates are out."));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is sent as a content URI under the app's provider authority, not as a file
        // path.
        assertEquals("brinofen.stickermakerwhatsapp.provider", image.getAuthority());
        assertTrue(image.getPath().endsWith("/thumb_2.png"));
    }

    /**
     * Depth-first search that returns the first GridView found, or null. For a view that is not a
     * ViewGroup, the loop ends at once.
     */
    private static GridView grid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = grid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
