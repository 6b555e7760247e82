/*
 * Binds each file of a folder's first-images list to a thumbnail cell. Each image is loaded
 * through FileIconLoader, whose callbacks deliver the result later, possibly after the holder has
 * been reused. Every holder gets the shared FolderInfo listener, and its file and bitmap fields
 * hold the bound file and, once loaded, its image.
 */
package brinofen.stickermakerwhatsapp.image_editor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.image_editor.FolderInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * The strip of a folder's first images inside its row; tapping one selects that image.
 */
public class FolderTopItemsRecyclerAdapter extends RecyclerView.Adapter<FolderInfo.FolderTopItemsViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<File> topFiles;
    private FolderInfo.FolderInfoListener listener;

    public FolderTopItemsRecyclerAdapter(Context context, ArrayList<File> topFiles, FolderInfo.FolderInfoListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The list is kept as passed, not copied, so positions and the item count follow whatever
        // the caller later puts in it.
        this.topFiles = topFiles;
        this.listener = listener;
    }

    @Override
    public FolderInfo.FolderTopItemsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderInfo.FolderTopItemsViewHolder(inflater.inflate(R.layout.item_rv_folder_top_item, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(final FolderInfo.FolderTopItemsViewHolder holder, int position) {
        final File file = topFiles.get(position);
        holder.file = file;
        // Both the holder's bitmap and the shown image are cleared first. That way a recycled cell
        // does not show the previous file's picture while the new one loads, and holder.bitmap
        // stays null until this file's image arrives.
        holder.bitmap = null;
        holder.imgIcon.setImageBitmap(null);
        new FileIconLoader(context, file, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // A recycled holder may show another file by now.
                if (holder.file == file) {
                    holder.bitmap = bitmap;
                    holder.imgIcon.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFileIconLoadingError() {
                // The same staleness check applies here. Only a holder still bound to this file
                // gets the default icon chosen from the file's extension.
                if (holder.file == file) {
                    holder.imgIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(context, file));
                }
            }
        }).executeOnPreferredExecutor("SelectImageActivity_IMAGE_CACHE_TAG");
    }

    @Override
    public int getItemCount() {
        return topFiles.size();
    }
}
