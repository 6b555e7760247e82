/*
 * Holds one quote: its id, a Unicode text and an ASCII text, and its owning category. The
 * constructor throws JSONException when any of the three keys is missing.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteItem {
    long id;
    private String textContentInUnicode;
    private String textContentInAscii;
    QuoteCategory quoteCategory;

    public QuoteItem(JSONObject object, QuoteCategory quoteCategory) throws JSONException {
        this.id = object.getLong("id");
        this.textContentInUnicode = object.getString("textContentInUnicode");
        this.textContentInAscii = object.getString("textContentInAscii");
        this.quoteCategory = quoteCategory;
    }

    public long getId() {
        return this.id;
    }


    public String getTextContentInUnicode() {
        return textContentInUnicode;
    }

    public String getTextContentInAscii() {
        return textContentInAscii;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by Unicode text, not by id, so two items with the same text are equal even
        // when their ids differ.
        return this.toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return textContentInUnicode;
    }

    public QuoteCategory getQuoteCategory() {
        return quoteCategory;
    }
}
