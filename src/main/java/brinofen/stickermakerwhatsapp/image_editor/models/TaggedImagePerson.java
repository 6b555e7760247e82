package brinofen.stickermakerwhatsapp.image_editor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person tag of tagged images, e.g. an actor shown in them. It is a search token, a filter entry
 * and a part of a saved TaggedImage, so toString is the name and equality is by id.
 */
public class TaggedImagePerson {

    long id;
    String name;

    public TaggedImagePerson(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static TaggedImagePerson from(JSONObject jsonObject) throws JSONException {
        return new TaggedImagePerson(jsonObject.getLong("id"), jsonObject.getString("name"));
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
     * Tokens of other types (categories, keyword strings) and null are never equal to a person.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof TaggedImagePerson && ((TaggedImagePerson) obj).id == id;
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
