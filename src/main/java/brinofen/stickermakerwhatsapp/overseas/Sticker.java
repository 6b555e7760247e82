package brinofen.stickermakerwhatsapp.overseas;

import android.content.Context;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;

import java.io.File;
import java.util.List;

/**
 * One sticker of a pack. Its webp file is named after the sticker item id, e.g. 1003.webp, and
 * lies in the folder of its pack, which is the item id rounded down to a multiple of 1000.
 */
public class Sticker {

    String imageFileName;
    List<String> emojis;
    long size;

    public Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The item id is the file name without its extension, so 1003.webp gives 1003.
     */
    public long getItemId() {
        final int dot = imageFileName.lastIndexOf('.');
        return Long.parseLong(dot == -1 ? imageFileName : imageFileName.substring(0, dot));
    }

    public int getParentStickerPackId() {
        return (int) (getItemId() / 1000) * 1000;
    }

    public File getWebpImageFile() {
        return new File(new File(FbbFileSystem.getStickerPacksDirectory(), "" + getParentStickerPackId()), imageFileName);
    }

    /**
     * The exported editor image this sticker was made from, or null when there is none (e.g. a
     * sticker whose original image was deleted).
     */
    public ExportedEditorImage getExportedEditorImage(Context context) {
        return ExportedEditorImagesManager.getInstance(context).getExportedEditorImageFromId(getItemId());
    }

    /**
     * The original image of the sticker; the webp file when no exported editor image is known.
     */
    public File getExportedEditorImageFile() {
        final ExportedEditorImage exportedEditorImage = getExportedEditorImage(FbbApplication.getSharedApplicationContext());
        return exportedEditorImage != null ? exportedEditorImage.getOriginalImageFile() : getWebpImageFile();
    }

    public void getOriginalImageAsync(Context context, FileIconLoader.OnFileIconLoaderListener listener) {
        final ExportedEditorImage exportedEditorImage = getExportedEditorImage(context);
        if (exportedEditorImage != null) {
            exportedEditorImage.getThumbnailAsync(context, FileIconLoader.THUMBNAIL_SIZE.GOOD, listener);
        } else {
            new FileIconLoader(context, getWebpImageFile(), listener).executeOnPreferredExecutor();
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Sticker && ((Sticker) other).imageFileName.equals(imageFileName);
    }

    @Override
    public int hashCode() {
        return imageFileName.hashCode();
    }

    @Override
    public String toString() {
        return "Sticker{" + imageFileName + ", emojis=" + emojis + ", size=" + size + "}";
    }
}
