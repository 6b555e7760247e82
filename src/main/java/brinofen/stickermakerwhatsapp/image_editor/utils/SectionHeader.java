/*
 * Groups items under a header that stores an item count and a display label. The label is either
 * passed in directly or formatted from a date as day plus full month name.
 */
package brinofen.stickermakerwhatsapp.image_editor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SectionHeader {
    protected String displayName;
    protected int numberOfItems;
    protected Date date;

    static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");

    public SectionHeader(Date date, int numberOfItems) {
        this.date = date;
        this.numberOfItems = numberOfItems;
        displayName = simpleDateFormat.format(date);
    }
    /**
     * Leaves date null, so getDate returns null for headers built from a plain label.
     */
    public SectionHeader(String displayName, int numberOfItems) {
        this.displayName = displayName;
        this.numberOfItems = numberOfItems;
    }

    public Date getDate() {
        return date;
    }

    public String getDateString() {
        return displayName;
    }

    public int getNumberOfItems(){
        return numberOfItems;
    }
}
