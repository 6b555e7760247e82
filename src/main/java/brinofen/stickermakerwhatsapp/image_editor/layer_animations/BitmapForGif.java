/*
 * Holds one frame for GIF output, either as an in-memory bitmap or as a cached file that is
 * decoded later. Each frame carries its frame index.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import android.graphics.Bitmap;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.File;

public class BitmapForGif {

    public Bitmap bitmap;
    public long index;
    public File localCachedFile;

    public BitmapForGif(Bitmap bitmap, long index) {
        this.bitmap = bitmap;
        this.index = index;
    }

    public BitmapForGif(File f, long currentIndexItem) {
        this.localCachedFile = f;
        this.index = currentIndexItem;
    }

    /**
     * Decodes the cached file only while no bitmap is held, then deletes the file and returns
     * true. Once a bitmap is set, later calls do nothing and return false.
     */
    public boolean loadBitmapFromFileIfNecessary() {
        if (bitmap == null && localCachedFile != null) {
            bitmap = FileIconLoader.getThumbnailForImageUsingThumbnailUtilsWithFullSize(localCachedFile);
            FbbUtils.log("Loaded bitmap for : " + localCachedFile.getName() + " :: " + bitmap);
            localCachedFile.delete();
            return true;
        }
        return false;
    }

}
