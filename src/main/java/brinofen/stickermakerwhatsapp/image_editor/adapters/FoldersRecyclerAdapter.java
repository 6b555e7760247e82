/*
 * Binds each FolderInfo to a row holder and links the two both ways: the holder keeps its folder
 * and the folder keeps the holder that currently shows it. Each row's inner strip is given the
 * adapter stored on the FolderInfo, so its thumbnails belong to the folder rather than to the row.
 * Row holders receive the listener whose single method takes a FolderInfo.
 */
package brinofen.stickermakerwhatsapp.image_editor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.utils.DeviceStorageType;
import brinofen.stickermakerwhatsapp.image_editor.FolderInfo;

import java.util.ArrayList;

/**
 * List of image folders. Each row shows the folder's name, where it lies, its number of images and
 * a horizontal strip of its first images; tapping the row opens the folder.
 */
public class FoldersRecyclerAdapter extends RecyclerView.Adapter<FolderInfo.FoldersViewHolder> {
    private LayoutInflater inflater;
    private ArrayList<FolderInfo> folderInfos;
    private FoldersRecyclerAdapterListener listener;

    public FoldersRecyclerAdapter(Context context, ArrayList<FolderInfo> folderInfos, FoldersRecyclerAdapterListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.folderInfos = folderInfos;
        this.listener = listener;
    }

    @Override
    public FolderInfo.FoldersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderInfo.FoldersViewHolder(inflater.inflate(R.layout.item_rv_folder, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(FolderInfo.FoldersViewHolder holder, int position) {
        final FolderInfo folderInfo = folderInfos.get(position);
        holder.folderInfo = folderInfo;
        // Each bind overwrites this back link, so it points at the last holder bound to this
        // folder.
        folderInfo.currentViewHolder = holder;
        holder.tvFolderName.setText(folderInfo.folderName);
        holder.tvItemTypeFolderListItemFolderPath.setText(DeviceStorageType.formatFilePathToFriendlyString(folderInfo.getFolderAbsolutePath()));
        // Only counts above one take the plural: 3 gives "3 Items", while both 1 and 0 give the
        // singular, as in "0 Item".
        holder.tvNoOfItems.setText(folderInfo.noOfFiles + (folderInfo.noOfFiles > 1 ? " Items" : " Item"));
        // Reusing the folder's own adapter means a recycled row switches to the new folder's strip
        // without rebuilding that strip's state.
        holder.setRvTopItemsInFolderAdapter(folderInfo.topFilesRecyclerAdapter);
    }

    @Override
    public int getItemCount() {
        return folderInfos.size();
    }

    public interface FoldersRecyclerAdapterListener {
        void onViewAllClicked(FolderInfo folderInfo);
    }
}
