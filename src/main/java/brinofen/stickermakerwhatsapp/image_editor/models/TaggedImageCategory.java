package brinofen.stickermakerwhatsapp.image_editor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category tag of tagged images, e.g. "Comedy". It is a search token, a related-category chip
 * and a part of a saved TaggedImage, so toString is the name and equality is by id.
 */
public class TaggedImageCategory {

    long id;
    String name;

    public TaggedImageCategory(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static TaggedImageCategory from(JSONObject jsonObject) throws JSONException {
        return new TaggedImageCategory(jsonObject.getLong("id"), jsonObject.getString("name"));
    }

    /**
     * The reverse of from.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        return jsonObject;
    }

    /**
     * Tokens of other types (persons, keyword strings) and null are never equal to a category.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof TaggedImageCategory && ((TaggedImageCategory) obj).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return name;
    }
}
