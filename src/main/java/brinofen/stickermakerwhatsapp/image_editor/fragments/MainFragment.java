/*
 * Inflates the main layout as this fragment's view and, when initialize runs, finds four
 * MaterialButton views in it and attaches a click listener to each. The inherited rootView and
 * positionInViewPager fields are shared with FbbFragment; newInstance records the pager position
 * before the fragment is attached.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.materialbutton.MaterialButton;

public class MainFragment extends FbbFragment {
    private static final int START_NEW_EDITOR_INSTANCE = 2001;
    MaterialButton mbOpenEditor;
    MaterialButton mbOpenEditorForImageCustom;
    MaterialButton mbOpenViewExportedEditorImage;
    MaterialButton mbAddOrEditText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is stored in the inherited rootView field and that field is returned;
        // initialize is not called from here.
        inflateRootView(inflater, container);
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself; the container still lets the layout's root parameters resolve.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        return rootView;
    }

    @Override
    protected void initialize() {
        // Variables are set up before buttons, the same order the other fragments use.
        initializeVariables();
        initializeButtons();
    }

    @Override
    protected void initializeVariables() {
    }

    @Override
    protected void initializeButtons() {
        // Handle button clicks here

        mbOpenEditor = (MaterialButton) rootView.findViewById(R.id.mbOpenEditor);
        // Each lookup reads rootView, so this must run after inflateRootView; a missing id would
        // make the setOnClickListener call throw a NullPointerException.
        mbOpenEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mbOpenEditorForImageCustom = (MaterialButton) rootView.findViewById(R.id.mbOpenEditorForImageCustom);
        mbOpenEditorForImageCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mbOpenViewExportedEditorImage = (MaterialButton) rootView.findViewById(R.id.mbOpenViewExportedEditorImage);
        mbOpenViewExportedEditorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mbAddOrEditText = (MaterialButton) rootView.findViewById(R.id.mbAddOrEditText);
        mbAddOrEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public static MainFragment newInstance(final int positionInViewPager) {
        final MainFragment contactFragment = new MainFragment();
        // The position is written straight onto the inherited field of the new instance rather
        // than passed through an arguments Bundle.
        contactFragment.positionInViewPager = positionInViewPager;

        return contactFragment;
    }
}
