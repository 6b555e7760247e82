/*
 * TextStyle is a named text style that maps the 26 letters A to Z onto replacement strings. It is
 * parsed from and written back to JSON. `replaceChars` applies the mapping and renders the result
 * as HTML.
 */
package brinofen.stickermakerwhatsapp.models;

import android.text.Html;
import android.text.Spanned;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class TextStyle {

    public String getId() {
        return id;
    }

    public int getOrderByIndex() {
        return orderByIndex;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getCharacterSet() {
        return characterSet;
    }

    String id;
    String displayName;
    String[] characterSet;
    int orderByIndex;

    /**
     * If `getString` fails partway, the exception is only printed. The array keeps its full
     * length, with nulls after the failing index.
     */
    public TextStyle(String id, String displayName, int orderByIndex, JSONArray characterSet) {
        this.id = id;
        this.displayName = displayName;
        this.orderByIndex = orderByIndex;
        try {
            this.characterSet = new String[characterSet.length()];
            for(int i=0;i<characterSet.length(); i++) {
                this.characterSet[i] = characterSet.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two styles are equal when their display names match. A null argument throws.
     */
    @Override
    public boolean equals(Object object) {
        return this.toString().equals(object.toString());
    }

    @Override
    public String toString() {
        return displayName;
    }

    public static void log(String msg) {
        FbbUtils.log("TextStyle", msg);
    }

    /**
     * "orderByIndex" defaults to 1 when absent.
     */
    public static TextStyle from(JSONObject jsonObject) throws JSONException {
        return new TextStyle(jsonObject.getString("id"), jsonObject.getString("displayName"), jsonObject.optInt("orderByIndex", 1), jsonObject.getJSONArray("characterSet"));
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("displayName", displayName);
        jsonObject.put("orderByIndex", orderByIndex);
        jsonObject.put("characterSet", new JSONArray(Arrays.asList(characterSet)));
        return jsonObject;
    }

    /**
     * The input is upper-cased first, so lower-case letters are mapped too. Replacements run in
     * order from A to Z, and `characterSet` needs at least 26 entries. A replacement containing a
     * later capital is replaced again: if entry 0 is "B", an "A" becomes "B" and is then replaced
     * by entry 1.
     */
    public Spanned replaceChars(String input) {
        char base='A';
        String newText = input.toUpperCase();
        for(int i=0;i<=25; i++) {
            newText = newText.replace(base + "", characterSet[i]);
            base++;
        }
        return Html.fromHtml(newText);
    }

}
