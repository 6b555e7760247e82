/*
 * Shows a full-screen, title-less dialog that lists background pattern image files in a grid and
 * reports the tapped file's name. Before building the grid, it wipes and re-extracts the patterns
 * directory from assets when the shared-preferences flag is false, and also extracts when the
 * directory lists no files. The fragment base class drives creation: onCreateView inflates
 * rootView first, then initialize runs initializeVariables, which sets up the grid, its adapter
 * and its click handler. When selectedPattern is set, the matching cell is highlighted and the
 * grid scrolls to it.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.PatternsManager;

import java.io.File;
import java.util.HashMap;

public class SelectBackgroundPatternFragment extends FbbDialogFragment {

    /**
     * PatternsManager reads the same preference key, so both classes see one flag for whether the
     * patterns were extracted.
     */
    public static String IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_UPDATE = PatternsManager.IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER;

    /**
     * The click handler calls this with the tapped pattern's file name, so it must be assigned
     * before the user taps a cell.
     */
    SelectBackgroundPatternFragmentListener parentListener;
    GridView gvBackgroundPatterns;
    /**
     * A bare file name compared with File.getName(); null means no cell is highlighted and no
     * scroll happens.
     */
    String selectedPattern;

    public interface SelectBackgroundPatternFragmentListener {
        void onBackgroundPatternSelected(String patternName);
        void onBackgroundPatternCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //the request is called before onCreateView
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        //make fullscreen
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be inflated first, because initialize looks up the grid through it.
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_background_pattern, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        initializeBackgroundPatternsGridView();
    }

    private void initializeBackgroundPatternsGridView() {
        gvBackgroundPatterns = rootView.findViewById(R.id.gvBackgroundPatterns);
        File backgroundPatternsDirectory = FbbFileSystem.getBackgroundPatternsDirectory();
        File[] files = backgroundPatternsDirectory.listFiles();
        if (backgroundPatternsDirectory == null) {
            files = new File[0];
        }

        //rebuild the patterns if they were not extracted for this update yet
        try {
            // The flag defaults to false when it is absent. In that case the directory is emptied
            // and recreated, and files is set to null so the block below extracts fresh copies.
            if (!FbbUtils.getBooleanFromSharedPreferences(getActivity(), IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_UPDATE, false)) {
                //delete the directory and rebuild it
                FbbFileSystem.deleteRecursive(backgroundPatternsDirectory, true);
                backgroundPatternsDirectory.mkdirs();

                //this triggers an extraction below
                files = null;
            }
        } catch (Exception e) {
        }

        // Extraction also runs when the directory exists but is empty. The directory is listed
        // again afterwards so the adapter gets the newly extracted files.
        if (files == null || files.length == 0) {
            FbbFileSystem.extractBackgroundPatternsFromAssets(getActivity().getApplicationContext());
            files = backgroundPatternsDirectory.listFiles();
        }

        final BackgroundPatternsAdapter backgroundPatternsAdapter = new BackgroundPatternsAdapter(getActivity(), files, selectedPattern);
        gvBackgroundPatterns.setAdapter(backgroundPatternsAdapter);
        gvBackgroundPatterns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the file's name is passed, not its path, and the dialog closes right after
                // the listener returns.
                parentListener.onBackgroundPatternSelected(backgroundPatternsAdapter.getItem(position).getName());

                SelectBackgroundPatternFragment.this.dismiss();
            }
        });

        //pre-selection and auto scroll to selected position
        if (selectedPattern != null) {
            // This is a linear search by name, and index stays -1 when nothing matches. For
            // example, with files [a.png, b.png] and selectedPattern "b.png", index becomes 1 and
            // the grid scrolls to the second cell.
            int index = -1;
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file != null && file.getName().equals(selectedPattern)) {
                    index = i;
                    break;
                }
            }

            log("smoothScrollToPosition index  : " + index + " , " + selectedPattern);

            if (index != -1) {
                gvBackgroundPatterns.smoothScrollToPosition(index);
            }
        }
    }

    static class BackgroundPatternsAdapter extends ArrayAdapter<File> {
        //inflated views by file name
        HashMap<String, View> viewsCache = new HashMap<>();

        Context context;
        LayoutInflater layoutInflater;
        File[] files;
        String selectedPattern;

        public BackgroundPatternsAdapter(Context context, File[] files, String selectedPattern) {
            // Resource id 0 is passed because getView inflates its own layout. The array is also
            // kept here for getCount and getItem.
            super(context, 0, files);
            this.context = context;
            this.files = files;
            this.selectedPattern = selectedPattern;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public File getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handler relies on position rather than id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File currentFile = getItem(position);
            View rootView;
            // Views are cached by file name and convertView is ignored. As a result, each file's
            // cell is inflated and its thumbnail requested once for the adapter's lifetime, and
            // later scrolls reuse the same view. Files with equal names would share one view.
            if (viewsCache.containsKey(currentFile.getName())) {
                rootView = viewsCache.get(currentFile.getName());
            } else {
                rootView = layoutInflater.inflate(R.layout.item_fl_select_pattern, parent, false);
                final ImageView imageView = rootView.findViewById(R.id.imageView);
                // The low-size thumbnail is loaded through FileIconLoader and placed into the cell
                // by the completion callback. On error the ImageView is left empty.
                new FileIconLoader(context, currentFile, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                }, true, FileIconLoader.THUMBNAIL_SIZE.LOW).executeOnPreferredExecutor();
                viewsCache.put(currentFile.getName(), rootView);
            }

            //set selected
            if (selectedPattern != null) {
                if (selectedPattern.equals(currentFile.getName())) {
                    //selected item
                    rootView.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                }
            }

            return rootView;
        }
    }
}
