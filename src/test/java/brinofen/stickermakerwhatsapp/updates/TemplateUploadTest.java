/*
 * Walks the template upload flow. A marker file in the app's root directory enables the Template
 * action in EditorActivity. Confirming two dialogs uploads the editor's content as a named
 * template of a server category. The backend's record and a fresh template listing then show that
 * the upload arrived. withText finds views by their exact text, so the test can click buttons
 * without knowing their ids.
 */
package brinofen.stickermakerwhatsapp.updates;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.TestFbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.image_editor.activities.EditorActivity;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TemplatesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.TemplateCategory;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TemplateUploadTest {

    @Test
    public void aTemplateAdminUploadsTheEditorAsATemplateOfAServerCategory() throws Exception {
        Context app = Updates.grantStorage();
        FbbFileSystem.getRootDirectory().mkdirs();
        // The empty templateAdmin.per file in the root directory marks this run as a template
        // admin for the editor.
        new File(FbbFileSystem.getRootDirectory(), "templateAdmin.per").createNewFile();
        final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, new Intent(app, EditorActivity.class)).setup().get();
        // Lets the editor finish loading, including the catalogues that fill the category spinner.
        Updates.idle(1000);
        // Tapping Template opens a confirmation, and its positive button leads to the upload
        // dialog read next.
        withText(editor.getWindow().getDecorView(), "Template").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle so that the upload dialog is shown and is the latest dialog.
        Updates.idle(100);

        final AlertDialog upload = (AlertDialog) ShadowDialog.getLatestDialog();
        final Spinner categories = upload.findViewById(R.id.spTemplateCategory);
        // The spinner's adapter is set once categories are loaded, so the test waits for it before
        // reading the selection.
        waitFor(() -> categories.getAdapter() != null);
        TemplateCategory category = (TemplateCategory) categories.getSelectedItem();
        // The default selection is the first server category, Greetings.
        assertEquals("Greetings", category.getDisplayName());
        ((EditText) upload.findViewById(R.id.etTemplateDisplayName)).setText("Happy Birthday");
        upload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The editor finishing marks the end of the upload.
        waitFor(editor::isFinishing);

        List<JSONObject> uploads = TestFbbApplication.backend().received("uploadTemplate");
        // The last uploadTemplate request is this one, and it carries the entered name.
        assertEquals("Happy Birthday", uploads.get(uploads.size() - 1).getString("templateDisplayName"));
        final List<ArrayList<TemplateCategory>> listed = new ArrayList<>();
        // Lists templates from the server again, so the check sees the stored result rather than
        // local state.
        TemplatesManager.getInstance(app).getAllTemplatesDataFromServer(new TemplatesManager.GetAllTemplatesDataListener() {
            @Override
            public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> list) {
                listed.add(list);
            }

            @Override
            public void onGetAllTemplatesDataError(String errorMessage) {
            }
        });
        waitFor(() -> !listed.isEmpty());
        // The first listed category must hold one item more than the selected category held
        // before, so it is taken to be that same category.
        assertEquals(category.getNumberOfItems() + 1, listed.get(0).get(0).getNumberOfItems());
    }

    /**
     * Depth-first search for the first TextView, buttons included, whose text equals the given
     * string, or null if there is none. contentEquals compares CharSequence text, such as spanned
     * text, character by character.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
