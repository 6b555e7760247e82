package brinofen.stickermakerwhatsapp.image_editor.utils;

import android.content.Context;
import android.graphics.Typeface;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One font of a {@link CustomFontLanguage}, read from the in-built assets configuration, the
 * downloaded fonts' <language>.json or the local fonts' configuration.json. Only "id" is
 * required; the typeface comes from assets fonts/<language>/<filename> for in-built fonts, from
 * the downloaded fonts folder for downloaded ones and from the language's UNICODE or LEGACY folder
 * for local ones.
 */
public class CustomFont {

    public static final int DEFAULT_FONT_SIZE = 30;

    String id;
    String fontFamily;
    String fontSubFamily;
    String filename;
    int defaultFontSize;
    int defaultFontSizeForTextLayer;
    boolean isUnicodeSupported;
    boolean isUpperCaseOnly;
    String supportedCharacters;
    CustomFontLanguage language;
    boolean isDownloaded;
    boolean isLocal;

    Typeface typeface;

    public static CustomFont from(JSONObject jsonObject, CustomFontLanguage language, boolean isDownloaded, boolean isLocal) throws JSONException {
        CustomFont customFont = new CustomFont();
        customFont.id = jsonObject.getString("id");
        customFont.fontFamily = jsonObject.optString("fontFamily", customFont.id);
        customFont.fontSubFamily = jsonObject.optString("fontSubFamily", "Normal");
        customFont.filename = jsonObject.optString("filename", null);
        customFont.defaultFontSize = jsonObject.optInt("defaultFontSize", DEFAULT_FONT_SIZE);
        customFont.defaultFontSizeForTextLayer = jsonObject.optInt("defaultFontSizeForTextLayer", customFont.defaultFontSize);
        customFont.isUnicodeSupported = jsonObject.optBoolean("isUnicodeSupported", false);
        customFont.isUpperCaseOnly = jsonObject.optBoolean("isUpperCaseOnly", false);
        customFont.supportedCharacters = jsonObject.optString("supportedCharacters", "");
        customFont.language = language;
        customFont.isDownloaded = isDownloaded;
        customFont.isLocal = isLocal;
        return customFont;
    }

    public String getId() {
        return id;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public CustomFontLanguage getLanguage() {
        return language;
    }

    public boolean isUnicodeSupported() {
        return isUnicodeSupported;
    }

    public boolean isUpperCaseOnly() {
        return isUpperCaseOnly;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    /**
     * Falls back to the default font size when the configuration gives none for text layers.
     */
    public int getDefaultFontSizeForTextLayer() {
        return defaultFontSizeForTextLayer;
    }

    /**
     * The characters a character layer may pick from this font, in configuration order.
     */
    public char[] getSupportedCharacters() {
        return supportedCharacters.toCharArray();
    }

    /**
     * Where a downloaded font is saved, e.g. <custom fonts>/hindi_font12.ttf for id "font12".
     */
    public File getDownloadFontFile() {
        return new File(FbbFileSystem.getCustomFontsDirectory(), language.name().toLowerCase() + "_" + FbbUtils.replaceIllegalCharsInFileName(id) + ".ttf");
    }

    /**
     * Local fonts sit in the UNICODE or the LEGACY folder, whichever their Unicode flag names.
     */
    File getLocalFontFile() {
        File directory = isUnicodeSupported ? language.getLocalFontsUnicodeDirectory() : language.getLocalFontsLegacyDirectory();
        return new File(directory, filename);
    }

    String getAssetPath() {
        return "fonts/" + language.toString().toLowerCase() + "/" + filename;
    }

    /**
     * Loaded once and kept. Returns null when the font file is missing or cannot be read.
     */
    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            try {
                if (isDownloaded) {
                    typeface = Typeface.createFromFile(getDownloadFontFile());
                } else if (isLocal) {
                    typeface = Typeface.createFromFile(getLocalFontFile());
                } else {
                    typeface = Typeface.createFromAsset(context.getAssets(), getAssetPath());
                }
            } catch (Exception e) {
                FbbUtils.logError("CustomFont", "Failed to load typeface of " + this + " : " + e);
                typeface = null;
            }
        }
        return typeface;
    }

    /**
     * Read back by CustomFont.from; TextLayer looks the font up again by "id" and "language".
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("language", language.toString());
        jsonObject.put("fontFamily", fontFamily);
        jsonObject.put("fontSubFamily", fontSubFamily);
        if (filename != null) {
            jsonObject.put("filename", filename);
        }
        jsonObject.put("defaultFontSize", defaultFontSize);
        jsonObject.put("defaultFontSizeForTextLayer", defaultFontSizeForTextLayer);
        jsonObject.put("isUnicodeSupported", isUnicodeSupported);
        jsonObject.put("isUpperCaseOnly", isUpperCaseOnly);
        jsonObject.put("supportedCharacters", supportedCharacters);
        return jsonObject;
    }

    /**
     * Fonts are the same when their language matches and their ids match ignoring case, as in
     * CustomFontsManager.getCustomFontFromId.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomFont)) {
            return false;
        }
        CustomFont other = (CustomFont) o;
        return language == other.language && id.equalsIgnoreCase(other.id);
    }

    @Override
    public int hashCode() {
        return 31 * language.hashCode() + id.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return "CustomFont{" + language + " : " + id + ", " + fontFamily + (isDownloaded ? ", downloaded" : "") + (isLocal ? ", local" : "") + "}";
    }
}
