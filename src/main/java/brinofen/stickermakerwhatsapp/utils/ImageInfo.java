/*
 * Holds one image's path, its timestamp in milliseconds and an optional section header, and
 * creates a File from the path only when first asked, then caches it. Equality and hashing both
 * use the absolute path, so the two stay consistent whether or not a File is cached.
 */
package brinofen.stickermakerwhatsapp.utils;

import java.io.File;

public class ImageInfo {

    public long dateAdded;

    public String filePath;

    private File file;

    public SectionHeader sectionHeader;

    public ImageInfo(String filePath, String dateAdded) {
        this.filePath = filePath;
        // dateAdded is given in seconds, stored in milliseconds
        this.dateAdded = Long.parseLong(dateAdded) * 1000;
    }

    public ImageInfo(String filePath, long dateAdded) {
        this.filePath = filePath;
        this.dateAdded = dateAdded;
    }

    public File getFile() {
        if (file == null)
            file = new File(filePath);

        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public String toString() {
        // With no cached File this yields the text "null", not the path.
        return file != null ? file.getAbsolutePath() : "" + file;
    }

    /**
     * Equality compares absolute paths, built from filePath when no File is cached yet.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof ImageInfo)
            return ((ImageInfo) other).absolutePath().equals(absolutePath());
        return other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return absolutePath().hashCode();
    }

    private String absolutePath() {
        return file != null ? file.getAbsolutePath() : new File(filePath).getAbsolutePath();
    }
}
