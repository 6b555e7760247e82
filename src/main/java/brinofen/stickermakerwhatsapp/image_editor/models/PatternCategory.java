/*
 * Models a named category of pattern items built from JSON: from reads the id, the name and the
 * patternItems array. Each array entry becomes a PatternItem that is given a reference back to
 * this category. Lookups by item id scan the list, and equality is by category id alone.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatternCategory{

    long id;
    String displayName;
    ArrayList<PatternItem> patternItems;

    public String getDisplayName() {
        return displayName;
    }

    /**
     * After the constructor has run, the list exists, so this counts the entries that parsed
     * successfully.
     */
    public int getNumberOfItems() {
        return patternItems.size();
    }

    public PatternCategory(long id, String displayName, JSONArray patternArr) {
        this.id = id;
        this.displayName = displayName;
        parseQuoteItemsArr(patternArr);
    }

    public static PatternCategory from(JSONObject jsonObject) throws JSONException {
        return new PatternCategory(
                jsonObject.getLong("id"),
                jsonObject.getString("name"),
                jsonObject.getJSONArray("patternItems")
                );
    }

    /**
     * Replaces any existing list. An entry that fails with a JSONException is printed and skipped,
     * so the list can be shorter than the array.
     */
    public void parseQuoteItemsArr(JSONArray patternArr) {
        patternItems = new ArrayList<>();

        for (int i = 0; i < patternArr.length(); i++) {
            try {
                patternItems.add(new PatternItem(patternArr.getJSONObject(i), this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<PatternItem> getPatternItems() {
        if (patternItems == null) {
            patternItems = new ArrayList<>();
        }
        return patternItems;
    }

    /**
     * Linear scan that returns the first item with a matching id, or null when none matches.
     */
    public PatternItem getPatternItem(long patternItemId){
        for (PatternItem patternItem : patternItems){
            if (patternItem.getId() == patternItemId){
                return patternItem;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (!(otherObject instanceof PatternCategory)) {
            log("QuoteCategory equals, this should not happen");
            throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : "
                    + this + ",, " + otherObject);
        }

        final PatternCategory otherCategory = (PatternCategory) otherObject;
        return otherCategory.id == this.id;
    }

    @Override
    public String toString() {
        return id + " --- " +
                displayName + " ,, " +
                getNumberOfItems();
    }

    public static void log(String string) {
        FbbUtils.log("QuoteCategory", string);
    }

    public long getId() {
        return id;
    }

}
