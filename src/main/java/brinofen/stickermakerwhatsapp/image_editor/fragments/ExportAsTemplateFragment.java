/*
 * Shows an alert dialog that previews a bitmap and asks for a template category and display name
 * before upload. Categories are fetched from the server through TemplatesManager while the dialog
 * is built, then merged with the built-in categories into a spinner adapter. Upload passes the
 * chosen category, the typed name and the bitmap to the listener, but does nothing until the
 * category list has arrived. Cancel only closes the dialog.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TemplatesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.TemplateCategory;

import java.util.ArrayList;

public class ExportAsTemplateFragment extends FbbDialogFragment {
    ExportAsTemplateFragmentListener parentListener;

    ImageView imgPreview;
    Bitmap bitmap;
    Spinner spTemplateCategory;
    TemplateCategoriesAdapter templateCategoriesAdapter;
    EditText etTemplateDisplayName;


    public static ExportAsTemplateFragment newInstance(Bitmap bitmap, ExportAsTemplateFragmentListener listener) {
        ExportAsTemplateFragment fragment = new ExportAsTemplateFragment();
        fragment.parentListener = listener;
        fragment.bitmap = bitmap;
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Alert dialog buttons close the dialog after their listener runs, so Upload closes it
        // even when it returns early.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Upload Template")
                .setPositiveButton("Upload", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Null until the server call succeeds, so Upload has no effect while
                        // loading or after an error.
                        if (templateCategoriesAdapter == null) {
                            return;
                        }
                        parentListener.onExportAsTemplateUploadClicked(templateCategoriesAdapter.getItem(spTemplateCategory.getSelectedItemPosition()), etTemplateDisplayName.getText().toString(), bitmap);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
        ;

        // Inflated with no parent because the builder hosts the view; rootView must exist before
        // initialize looks up its children.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        builder.setView(rootView);
        initialize();

        return builder.create();
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return rootView = inflater.inflate(R.layout.fragment_export_as_template, container, false);
    }

    @Override
    protected void initialize() {
        initializeVariables();
        // Set after initializeVariables has found imgPreview.
        imgPreview.setImageBitmap(bitmap);
        initializeSpTemplateCategory();
    }

    @Override
    protected void initializeVariables() {
        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);
        spTemplateCategory = (Spinner) rootView.findViewById(R.id.spTemplateCategory);
        etTemplateDisplayName = (EditText) rootView.findViewById(R.id.etTemplateDisplayName);

    }

    private void initializeSpTemplateCategory() {
        final TemplatesManager templatesManager = TemplatesManager.getInstance(getActivity());
        // Asynchronous: the spinner stays empty until the success callback builds the adapter.
        templatesManager.getAllTemplatesDataFromServer(new TemplatesManager.GetAllTemplatesDataListener() {
            @Override
            public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> datas) {
                // Server categories come first, followed by the built-in ones from
                // getInstantTemplateCategories.
                templateCategoriesAdapter = new TemplateCategoriesAdapter(getActivity(), datas, templatesManager.getInstantTemplateCategories());
                spTemplateCategory.setAdapter(templateCategoriesAdapter);
            }

            @Override
            public void onGetAllTemplatesDataError(String errorMessage) {
                // On failure the message is shown as a toast and the adapter stays null.
                Toast.makeText(rootView.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        });


    }


    public interface ExportAsTemplateFragmentListener {
        public void onExportAsTemplateUploadClicked(TemplateCategory templateCategory, String setDisplayName, Bitmap bitmap);

        public void onExportAsTemplateCancelled();
    }


    //=============================================== ADAPTERS ======================
    static class TemplateCategoriesAdapter extends ArrayAdapter<TemplateCategory> {
        Context context;
        LayoutInflater layoutInflater;
        ArrayList<TemplateCategory> templateCategories;

        public TemplateCategoriesAdapter(Context context, ArrayList<TemplateCategory> templateCategoriesFromServer, ArrayList<TemplateCategory> templateCategoriesBuiltIn) {
            super(context, 0, templateCategoriesFromServer);
            this.context = context;
            this.templateCategories = templateCategoriesFromServer;
            // addAll changes the list the caller passed in, which is also the list given to super,
            // so both views of the data hold the merged categories.
            this.templateCategories.addAll(templateCategoriesBuiltIn);
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return templateCategories.size();
        }

        @Override
        public TemplateCategory getItem(int i) {
            return templateCategories.get(i);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TemplateCategory templateCategory = templateCategories.get(position);
            // Builds a new TextView on every call, with 10 px padding and 16 dp text; convertView
            // is not reused.
            TextView textView = new TextView(context);
            textView.setPadding(10, 10, 10, 10);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setText(templateCategory.getDisplayName());
            return textView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the same look as the drop-down rows, so the closed spinner shows the selected
            // category's display name.
            TemplateCategory templateCategory = templateCategories.get(position);
            TextView textView = new TextView(context);
            textView.setPadding(10, 10, 10, 10);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setText(templateCategory.getDisplayName());
            return textView;
        }
    }


}
