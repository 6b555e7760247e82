/*
 * Pairs a date with the count of items under it, and formats that date as day and full month name,
 * such as "05 March", in the default locale.
 */
package brinofen.stickermakerwhatsapp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SectionHeader {
    Date date;
    int numberOfItems;

    public SectionHeader(Date date, int numberOfItems) {
        this.date = date;
        this.numberOfItems = numberOfItems;
    }

    public Date getDate() {
        return date;
    }

    public String getDateString() {
        return new SimpleDateFormat("dd MMMM").format(date);
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }
}
