/*
 * Holds one hashtag name kept without '#' characters: both constructors and from strip every '#',
 * and toHashtagString adds one back in front. Equality compares names only, ignoring isCustom.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

public class Hashtag {

    public static final int MIN_LENGTH = 2;
    private String name;
    private boolean isCustom;

    public boolean isCustom() {
        return isCustom;
    }

    public Hashtag(String name, boolean isCustom) {
        // Removes every '#', not just a leading one, so "a#b" becomes "ab".
        name = name.contains("#") ? name.replace("#", "") : name;
        this.name = name;
        this.isCustom = isCustom;
    }

    public Hashtag(String name) {
        name = name.contains("#") ? name.replace("#", "") : name;
        this.name = name;
        this.isCustom = false;
    }

    public String getName() {
        return name;
    }

    /**
     * Stores the name as given, without stripping '#'.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object createHashtagObject) {
        return this.toString().equals(createHashtagObject.toString());
    }

    @Override
    public String toString() {
        return name;
    }

    public String toHashtagString() {
        return "#" + name;
    }

    public static Hashtag from(String name) {
        name = name.contains("#") ? name.replace("#", "") : name;
        return new Hashtag(name);
    }

}
