/*
 * Groups quotes under an id and a display name. from reads "id", "name" and the "quoteItems"
 * array, and each array element becomes a QuoteItem that points back to this category. Equality
 * and the hash code depend only on the id.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteCategory {
    long id;
    String displayName;
    ArrayList<QuoteItem> quoteItems;

    public String getDisplayName() {
        return displayName;
    }

    public int getNumberOfItems() {
        return quoteItems.size();
    }

    public QuoteCategory(long id,
                         String displayName,
                         JSONArray quoteItemsArr) {
        this.id = id;
        this.displayName = displayName;
        parseQuoteItemsArr(quoteItemsArr);
    }

    public static QuoteCategory from(JSONObject jsonObject) throws JSONException {
        return new QuoteCategory(jsonObject.getLong("id"),
                jsonObject.getString("name"), jsonObject.getJSONArray("quoteItems"));
    }


    public void parseQuoteItemsArr(JSONArray quoteItemsArr) {
        // Each call replaces the list. An element that fails to parse is skipped after its stack
        // trace is printed, so getNumberOfItems can be smaller than the array length.
        quoteItems = new ArrayList<>();
        for (int index = 0; index < quoteItemsArr.length(); index++) {
            try {
                quoteItems.add(new QuoteItem(quoteItemsArr.getJSONObject(index), this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<QuoteItem> getQuoteItems() {
        // Lazily creates an empty list so that callers never get null from this getter.
        if (quoteItems == null) {
            quoteItems = new ArrayList<>();
        }
        return quoteItems;
    }

    public QuoteItem getQuoteItem(long quoteItemId) {
        // A linear scan returns the first item with a matching id, or null when none matches.
        for (QuoteItem quoteItem : quoteItems) {
            if (quoteItem.getId() == quoteItemId) {
                return quoteItem;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof QuoteCategory) {
            // The argument must be a QuoteCategory; any other type throws RuntimeException instead
            // of returning false.
            return (((QuoteCategory) obj).id == id);
        } else {
            QuoteCategory.log("QuoteCategory equals, this should not happen");
            throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : " + this + ",, " + obj);
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int in the same way Long.hashCode does, which keeps it
        // consistent with the id-based equals.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Produces text such as "3 --- Love ,, 12", which is the id, the name and the item count.
        return (id + " --- " + displayName + " ,, " + getNumberOfItems());
    }

    public static void log(String data) {
        FbbUtils.log("QuoteCategory", data);
    }

    public long getId() {
        return id;
    }
}
