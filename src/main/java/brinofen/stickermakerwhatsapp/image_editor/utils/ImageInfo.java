/*
 * Holds an image's path, its added time in milliseconds, a section header and an arbitrary tag,
 * building the File from the path lazily.
 */
package brinofen.stickermakerwhatsapp.image_editor.utils;

import java.io.File;

public class ImageInfo {
    private File file;
    public String filePath;
    public long dateAdded;
    public SectionHeader sectionHeader;
    Object tag;

    public ImageInfo(String data, String strDate) {
        filePath = data;
        // Converts seconds to milliseconds, e.g. "12" becomes 12000; non-numeric text throws
        // NumberFormatException.
        dateAdded = Long.parseLong(strDate) * 1000L;
    }

    public ImageInfo(String data, long timestamp) {
        filePath = data;
        dateAdded = timestamp;
    }

    /**
     * Built once from filePath; later changes to the public path do not update it.
     */
    public File getFile() {
        if (file == null)
            file = new File(filePath);
        return file;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
