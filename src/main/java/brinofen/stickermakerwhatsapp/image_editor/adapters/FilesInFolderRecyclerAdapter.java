/*
 * Feeds a grid of the files in one folder. fileNames.length sets the row count, and each row is
 * bound to folderInfo.getChildFile(position), so the two must list the same files in the same
 * order. Image loading happens in FolderInfo.FilesInFolderViewHolder, and loadRealImagesForItems
 * walks the on-screen positions, asking each holder to load its image if it still needs one. The
 * click listener is passed to every holder, which reports the file and its drawable.
 */
package brinofen.stickermakerwhatsapp.image_editor.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.FolderInfo;

import java.io.File;

public class FilesInFolderRecyclerAdapter extends RecyclerView.Adapter<FolderInfo.FilesInFolderViewHolder> {
    public Context context;
    public String[] fileNames;
    public RecyclerView.LayoutManager parentLayoutManager;
    public RecyclerView parentRecyclerView;
    public FolderInfo folderInfo;
    private LayoutInflater inflater;
    private boolean forceUseThumbnailUtils;
    private ItemTypeFilesInFolderRecyclerAdapterListener listener;

    public FilesInFolderRecyclerAdapter(Context c, RecyclerView.LayoutManager parentLayoutManager, RecyclerView parentRecyclerView, String[] fileNames, FolderInfo folderInfo, ItemTypeFilesInFolderRecyclerAdapterListener listener) {
        this.parentLayoutManager = parentLayoutManager;
        this.parentRecyclerView = parentRecyclerView;
        this.context = c;
        this.fileNames = fileNames;
        this.inflater = LayoutInflater.from(c);
        this.folderInfo = folderInfo;
        this.listener = listener;
    }

    @Override
    public FolderInfo.FilesInFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // Every view type inflates the large grid cell layout.
        switch (viewType) {
            default:
                v = inflater.inflate(R.layout.item_rv_files_in_folder_big, parent, false);
                return new FolderInfo.FilesInFolderViewHolder(v, this, listener);
        }
    }

    @Override
    public void onBindViewHolder(FolderInfo.FilesInFolderViewHolder holder, int position) {
        // Hands the holder its file and lets it start loading the image.
        holder.setFileAndLoadImage(folderInfo.getChildFile(position));
    }

    @Override
    public void onViewRecycled(FolderInfo.FilesInFolderViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return fileNames.length;
    }

    /**
     * Only positions currently on screen are visited, and holders decide for themselves whether a
     * load is still needed.
     */
    public void loadRealImagesForItems(GridLayoutManager gridLayoutManager, RecyclerView recyclerView) {
        int firstVisiblePosition = 0;
        int lastVisiblePosition = 0;
        View view;

        try {
            firstVisiblePosition = gridLayoutManager.findFirstVisibleItemPosition();
            lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();

            // Caps the end of the walk at the item count. findViewByPosition returns null for
            // positions without a view, and those are skipped.
            if (lastVisiblePosition > getItemCount())
                lastVisiblePosition = getItemCount();

            FolderInfo.FilesInFolderViewHolder childViewHolder = null;

            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                view = gridLayoutManager.findViewByPosition(i);
                if (view != null) {
                    // The holder is taken from the RecyclerView passed in, not from
                    // parentRecyclerView.
                    childViewHolder = (FolderInfo.FilesInFolderViewHolder) recyclerView.getChildViewHolder(view);

                    if (childViewHolder != null)
                        childViewHolder.loadImageIfNecessary();
                }
            }
        } catch (Exception e) {
            // IndexOutOfBoundsException is dropped without logging; any other failure is logged
            // with its stack trace. In both cases the walk stops at the failing position.
            if (!(e instanceof IndexOutOfBoundsException)) {
                FbbUtils.log("Error in loadRealImagesForItems");
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the tapped file and the drawable its cell is showing.
     */
    public interface ItemTypeFilesInFolderRecyclerAdapterListener {
        public void onItemClicked(File child, Drawable iv);
    }
}
