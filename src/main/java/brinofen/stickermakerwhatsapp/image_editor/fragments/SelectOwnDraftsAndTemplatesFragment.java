/*
 * Lists the user's saved editor drafts in a grid, hands a tapped draft's directory to a listener,
 * and deletes a long-pressed draft after the user confirms. The grid is not built in onCreateView
 * but on the first call to doInitIfNecessary. Other code can set the static
 * reloadOwnTemplatesOnShow flag to have the next call rebuild the adapter from disk. Building and
 * reloading both list the draft works directory and sort it by name, then give the array to the
 * adapter, which keeps only complete drafts. Afterwards hideOwnDraftTemplatesAreaIfNecessary
 * switches between the grid and the empty message.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class SelectOwnDraftsAndTemplatesFragment extends FbbFragment {


    /**
     * Receives the directory of a tapped draft, and only when that directory still exists on disk.
     */
    public interface SelectOwnDraftsAndTemplatesFragmentListener {
        void onOwnDraftTemplateSelected(File ownDraftTemplateDirectory);
    }

    /**
     * Set only by newInstance; while it is null, taps on the grid do nothing.
     */
    SelectOwnDraftsAndTemplatesFragmentListener parentListener;
    YourOwnDraftsAndTemplatesAdapter yourOwnDraftsAndTemplatesAdapter;
    /**
     * Static, so one flag is shared by every instance; doInitIfNecessary clears it whenever it
     * builds or reloads the grid.
     */
    static public boolean reloadOwnTemplatesOnShow = false;
    /**
     * Reset in onCreateView so that the next doInitIfNecessary builds the grid again inside the
     * new root view.
     */
    boolean isInitialized = false;


    public static SelectOwnDraftsAndTemplatesFragment newInstance(SelectOwnDraftsAndTemplatesFragmentListener parentListener) {
        SelectOwnDraftsAndTemplatesFragment selectOwnDraftsAndTemplatesFragment = new SelectOwnDraftsAndTemplatesFragment();
        selectOwnDraftsAndTemplatesFragment.parentListener = parentListener;
        return selectOwnDraftsAndTemplatesFragment;
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        // A new root view needs its grid and containers set up again.
        isInitialized = false;
        // Clearing the cached containers makes hideOwnDraftTemplatesAreaIfNecessary look them up
        // again in the new root view instead of toggling views from an earlier one.
        llNoOwnDraftsFoundMessageContainer = null;
        llOwnDraftsAndTemplatesGridViewContainer = null;
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_own_drafts_and_templates, container, false);
        return rootView;
    }



    /**
     * Left empty because the grid is built on demand by doInitIfNecessary.
     */
    @Override
    protected void initialize() {

    }

    /**
     * Initializes the grid on the first call; later calls only reload it when requested.
     * @return true if the initialization was done in this call
     */
    public boolean doInitIfNecessary() {
        if (!isInitialized) {
            isInitialized = true;

            // A reload requested before the first build is dropped, because the fresh listing
            // already reflects the disk.
            reloadOwnTemplatesOnShow = false;
            initializeVariables();
            initializeYourOwnDraftsAndTemplatesGridView();
            return true;
        } else if (reloadOwnTemplatesOnShow) {
            // Reload the grid, as templates may have been added or deleted in the meantime
            reloadYourOwnDraftsAndTemplatesGridView();
            reloadOwnTemplatesOnShow = false;
        }

        // Also reached after a reload, so true means only a first-time build.
        return false;
    }

    @Override
    protected void initializeVariables() {

    }

    /**
     * Replaces only the adapter and keeps the grid's listeners. It needs
     * initializeYourOwnDraftsAndTemplatesGridView to have assigned gvYourOwnDraftsAndTemplates
     * first.
     */
    private void reloadYourOwnDraftsAndTemplatesGridView() {
        File files[] = FbbFileSystem.getDraftWorksDirectory().listFiles();

        // listFiles returns null when the directory is missing or cannot be read; an empty array
        // leads to the "no drafts" message instead.
        if (files == null) {
            files = new File[0];
        }

        // Sort the draft directories by name
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Plain string order, so numeric names of different lengths sort by characters,
                // e.g. "10" comes before "9".
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        // A new adapter starts with an empty view cache, so every thumbnail is loaded again.
        yourOwnDraftsAndTemplatesAdapter = new YourOwnDraftsAndTemplatesAdapter(getActivity(), files);
        gvYourOwnDraftsAndTemplates.setAdapter(yourOwnDraftsAndTemplatesAdapter);
        // The raw listing length is passed, not the adapter's filtered count.
        hideOwnDraftTemplatesAreaIfNecessary(files.length);
    }




    GridView gvYourOwnDraftsAndTemplates;



    private void initializeYourOwnDraftsAndTemplatesGridView() {
        File files[] = FbbFileSystem.getDraftWorksDirectory().listFiles();

        if (files == null) {
            files = new File[0];
        }

        // Sort the draft directories by name
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        // The grid is looked up only here, which is why a reload needs this method to have run.
        gvYourOwnDraftsAndTemplates = (GridView) rootView.findViewById(R.id.gvOwnDraftsAndTemplates);

        yourOwnDraftsAndTemplatesAdapter = new YourOwnDraftsAndTemplatesAdapter(getActivity(), files);
        gvYourOwnDraftsAndTemplates.setAdapter(yourOwnDraftsAndTemplatesAdapter);
        gvYourOwnDraftsAndTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parentListener != null) {

                    final File selectedOwnDraftsAndTemplatesFile = (File)parent.getItemAtPosition(position);
                    // Re-checks existence because the directory may have been removed since the
                    // adapter was built.
                    if (selectedOwnDraftsAndTemplatesFile != null && selectedOwnDraftsAndTemplatesFile.exists()) {
                        parentListener.onOwnDraftTemplateSelected(selectedOwnDraftsAndTemplatesFile);
                    }

                }
            }
        });
        gvYourOwnDraftsAndTemplates.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                final File selectedOwnDraftsAndTemplatesFile = (File)parent.getItemAtPosition(position);
                if (selectedOwnDraftsAndTemplatesFile != null) {
                    verifyWithUserAndDeleteSelectedOwnDraftsAndTemplates(selectedOwnDraftsAndTemplatesFile);
                }

                return true;
            }
        });

        hideOwnDraftTemplatesAreaIfNecessary(files.length);
    }


    /**
     * Looked up lazily in hideOwnDraftTemplatesAreaIfNecessary and cleared in onCreateView.
     */
    LinearLayout llNoOwnDraftsFoundMessageContainer;
    LinearLayout llOwnDraftsAndTemplatesGridViewContainer;





    /**
     * Shows the "no drafts" message when there are no drafts, otherwise shows the grid.
     *
     * @param numberOfYourOwnDraftsAndTemplates
     * @return always false
     */
    private boolean hideOwnDraftTemplatesAreaIfNecessary(int numberOfYourOwnDraftsAndTemplates) {

        // Looked up once per root view and kept; later calls reuse the fields.
        if (llNoOwnDraftsFoundMessageContainer == null) {
            this.llNoOwnDraftsFoundMessageContainer = (LinearLayout) rootView.findViewById(R.id.llNoOwnDraftsFoundMessageContainer);
        }
        if (llOwnDraftsAndTemplatesGridViewContainer == null) {
            this.llOwnDraftsAndTemplatesGridViewContainer = (LinearLayout) rootView.findViewById(R.id.llOwnDraftsAndTemplatesGridViewContainer);
        }

        // With zero drafts only the message is visible; with any other count only the grid is
        // visible.
        if (numberOfYourOwnDraftsAndTemplates == 0) {
            llNoOwnDraftsFoundMessageContainer.setVisibility(View.VISIBLE);
            llOwnDraftsAndTemplatesGridViewContainer.setVisibility(View.GONE);
        } else {
            llOwnDraftsAndTemplatesGridViewContainer.setVisibility(View.VISIBLE);
            llNoOwnDraftsFoundMessageContainer.setVisibility(View.GONE);
        }

        return false;
    }

    private void verifyWithUserAndDeleteSelectedOwnDraftsAndTemplates(final File selectedOwnDrafts) {
        Dialog deleteSingleOwnDraftsAndTemplatesDialog = FbbUtils.createSimpleAlertDialog(getActivity(), "Delete Selected Template/Draft",
                "This action is permanent. Are you sure to delete this template?", true,
                "Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the draft directory and its contents before the grid is
                        // refreshed.
                        FbbFileSystem.deleteRecursive(selectedOwnDrafts, true);

                        // update the visible area and reload the grid
                        if (!hideOwnDraftTemplatesAreaIfNecessary(yourOwnDraftsAndTemplatesAdapter.getCount() - 1)) {
                            reloadYourOwnDraftsAndTemplatesGridView();
                        }
                    }
                },
                "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

        deleteSingleOwnDraftsAndTemplatesDialog.show();
    }

    /**
     * Adapter for the user's own drafts and templates
     */
    static class YourOwnDraftsAndTemplatesAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;
        ArrayList<File> items  = new ArrayList<>();
        /**
         * Maps a directory name to the row view built for it. getView returns that view again and
         * ignores convertView.
         */
        HashMap<String,View> viewsCache = new HashMap<>();

        public YourOwnDraftsAndTemplatesAdapter(Context context, File items[]) {
            this.context = context;
            this.layoutInflater = LayoutInflater.from(context);

            int addedItems = 0;
            // Walks the name-sorted array from the end, so the grid shows names in descending
            // order.
            for (int i = (items.length - 1); i >= 0; i--) {
                File draftsDirectory = items[i];
                if (draftsDirectory.exists()) {

                    // If folder exists, check that the config file is also there
                    final String editorConfigFileRelativePath = "config.dat";
                    final File editorConfigFile = new File(draftsDirectory, editorConfigFileRelativePath);
                    // A directory counts as a draft only if it holds config.dat and the preview
                    // file checked below.
                    if (editorConfigFile.exists()) {
                        // If folder exists, then check that the Preview Image is also there
                        final String editorPreviewImageFileRelativePath = "editor.png";
                        final File editorPreviewImageFile = new File(draftsDirectory, FileIconLoader.changeFileExtensionToEditorAsset(editorPreviewImageFileRelativePath));
                        if (editorPreviewImageFile.exists()) {
                            addedItems++;
                            this.items.add(draftsDirectory);
                            // The check comes after the add, so the 51st qualifying directory is
                            // still added and the list holds at most 51 entries.
                            if (addedItems > 50) {
                                // Limit the number of drafts displayed
                                return;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            File item = (File) getItem(i);
            if (item == null) {
                item = null;
            }

            // On a cache hit no new view is inflated and no thumbnail load is started.
            if (viewsCache.containsKey(item.getName())) {
                return viewsCache.get(item.getName());
            }

            view = layoutInflater.inflate(R.layout.item_draft_or_user_template, null);
            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            try {
                String fileName = item.getName();
                TextView tvCreationDate = (TextView)view.findViewById(R.id.tvCreationDate);
                // The directory name is parsed as a millisecond timestamp. A non-numeric name
                // throws, the exception is caught, and the date text keeps its layout default.
                tvCreationDate.setText(FbbUtils.formatDate(FbbUtils.DATE_FORMATS.DD_MMM, FbbUtils.getDateFromTimestampInMillis(Long.parseLong(fileName))));
            } catch (Exception e) {
                e.printStackTrace();
            }

            final File imageFile = new File(item, FileIconLoader.changeFileExtensionToEditorAsset("editor.png"));

            //Use a temporary  File Icon Loader for all Gridview Items.
            new FileIconLoader(context, imageFile, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap icon) {
                    imageView.setImageBitmap(icon);
                }

                @Override
                public void onFileIconLoadingError() {
                    FbbUtils.log("onFileIconLoadingError in Drafts Gv Item  SNEditor Fragment : " + imageFile.getAbsolutePath());
                }
            }, true, FileIconLoader.THUMBNAIL_SIZE.LOW).executeOnPreferredExecutor();

            // Cached under the directory name, so later calls for this row reuse the view.
            viewsCache.put(item.getName(), view);

            return view;
        }
    }
}
