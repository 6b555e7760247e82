/*
 * Maps each font language or sticker symbol category to its display names, a transliteration code
 * and the disk and asset locations of its font configuration. The first nine constants are scripts
 * and the rest are symbol categories, which the switch methods send to their default branch. The
 * path helpers build on one another: a per-language local directory holds LEGACY and UNICODE
 * subfolders plus configuration.json, while the downloaded-font configuration sits in a shared
 * custom fonts directory. createRequiredLocalFontsDirectories creates the local folders before
 * fonts are listed from them.
 */
package brinofen.stickermakerwhatsapp.image_editor.utils;

import android.content.Context;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public enum CustomFontLanguage {

    ENGLISH,
    HINDI,
    MALAYALAM,
    TAMIL,
    TELUGU,
    KANNADA,
    BENGALI,
    ARABIC,
    RUSSIAN,

    ANIMAL,
    ARROW,
    BUBBLE,
    EMOTICON,
    GENERAL,
    HUMAN,
    MEME,
    SIGN,
    VALENTINE;

    /**
     * Each check is separate because mkdirs also creates missing parents. After the first call the
     * language directory exists, so the later checks only add the UNICODE and LEGACY subfolders.
     */
    public void createRequiredLocalFontsDirectories() {
        if (!getLocalFontsDirectory().exists()) {
            getLocalFontsDirectory().mkdirs();
        }

        if (!getLocalFontsUnicodeDirectory().exists()) {
            getLocalFontsUnicodeDirectory().mkdirs();
        }

        if (!getLocalFontsLegacyDirectory().exists()) {
            getLocalFontsLegacyDirectory().mkdirs();
        }
    }

    /**
     * Returns the native-script name of each language. ENGLISH and every symbol category share the
     * default branch and get "English".
     */
    public String getPlusEnglishCallingName(Context context) {
        switch (this) {
            default:
            case ENGLISH:
                return "English";
            case HINDI:
                return "हिंदी";
            case MALAYALAM:
                return "മലയാളം";
            case TAMIL:
                return "தமிழ்";
            case TELUGU:
                return "తెలుగు";
            case KANNADA:
                return "ಕನ್ನಡ";
            case BENGALI:
                return "বাঙালি";
            case RUSSIAN:
                return "русский";
            case ARABIC:
                return "عربى";
         
        }
    }

    /**
     * ENGLISH and the symbol categories get the plain word "English" instead of a hyphenated code
     * like the other languages.
     */
    public String getLanguageGoogleInputToolsCode() {
        switch (this) {
            default:
            case ENGLISH:
                return "English";
            case HINDI:
                return "hi-t-i0-und";
            case MALAYALAM:
                return "ml-t-i0-und";
            case TAMIL:
                return "ta-t-i0-und";
            case TELUGU:
                return "te-t-i0-und";
            case KANNADA:
                return "kn-t-i0-und";
            case BENGALI:
                return "bn-t-i0-und";
            case RUSSIAN:
                return "ru-t-i0-und";
            case ARABIC:
                return "ar-t-i0-und";
               
        }
    }

    public File getLocalFontsLegacyDirectory() {
        return new File(getLocalFontsDirectory(), "LEGACY");
    }

    public File getLocalFontsUnicodeDirectory() {
        return new File(getLocalFontsDirectory(), "UNICODE");
    }

    /**
     * The folder name comes from toString, which is already upper case, so HINDI resolves to the
     * local fonts directory plus HINDI.
     */
    public File getLocalFontsDirectory() {
        return new File(FbbFileSystem.getLocalFontsDirectory(), toString().toUpperCase());
    }

    public File getLocalConfigurationFile() {
        return new File(getLocalFontsDirectory(), "configuration.json");
    }

    /**
     * Uses the lower-case name inside the shared custom fonts directory, e.g. HINDI gives
     * hindi.json. This file is separate from the per-language configuration.json under the local
     * directory.
     */
    public File getDownloadConfigurationFile() {
        return new File(FbbFileSystem.getCustomFontsDirectory(), name().toLowerCase() + ".json");
    }

    public String getDownloadConfigurationFilePath() {
        return getDownloadConfigurationFile().getAbsolutePath();
    }

    /**
     * Relative asset path, e.g. fonts/hindi/configuration.json for HINDI. It is read through the
     * assets helper rather than the file system.
     */
    public String getConfigurationFilePath() {
        return "fonts/" + toString().toLowerCase() + "/configuration.json";
    }

    /**
     * Same pattern under transliteration, e.g. transliteration/tamil/words.json for TAMIL.
     */
    public String getWordsCacheFilePath() {
        return "transliteration/" + toString().toLowerCase() + "/words.json";
    }

    /**
     * Only HINDI has a fixed ASCII string here; every other constant falls back to its enum name.
     */
    public String getDefaultDisplayTextInAscii() {
        switch (this) {
            default:
                return name();
            case HINDI:
                return "fganh";
        }
    }

    /**
     * Script languages return the same native names as getPlusEnglishCallingName. ENGLISH and the
     * symbol categories return the enum name instead, e.g. "ENGLISH" or "MEME" rather than
     * "English".
     */
    public String getDefaultDisplayText() {
        switch (this) {
            default:
                return name();
            case ENGLISH:
                return name();
            case HINDI:
                return "हिंदी";
            case MALAYALAM:
                return "മലയാളം";
            case TAMIL:
                return "தமிழ்";
            case TELUGU:
                return "తెలుగు";
            case KANNADA:
                return "ಕನ್ನಡ";
            case BENGALI:
                return "বাঙালি";
            case RUSSIAN:
                return "русский";
            case ARABIC:
                return "عربى";
              
        }
    }

    /**
     * Always returns ENGLISH; no device locale is read.
     */
    public static CustomFontLanguage getLocaleLanguage() {
        return ENGLISH;
    }

    /**
     * Builds a fresh list on each call with the nine script languages, ENGLISH first and the rest
     * alphabetical. Symbol categories are left out, and callers get their own list to modify.
     */
    public static List<CustomFontLanguage> getValuesAsList() {
        ArrayList<CustomFontLanguage> languagesAvailableForDownload = new ArrayList<CustomFontLanguage>();
        languagesAvailableForDownload.add(ENGLISH);
        languagesAvailableForDownload.add(ARABIC);
        languagesAvailableForDownload.add(BENGALI);
        languagesAvailableForDownload.add(HINDI);
        languagesAvailableForDownload.add(KANNADA);
        languagesAvailableForDownload.add(MALAYALAM);
        languagesAvailableForDownload.add(RUSSIAN);
        languagesAvailableForDownload.add(TAMIL);
        languagesAvailableForDownload.add(TELUGU);
        return languagesAvailableForDownload;
    }

    /**
     * Case-insensitive lookup over all eighteen constants: "hindi" and "Hindi" both give HINDI. An
     * unknown string returns null, and a null argument throws NullPointerException from
     * toUpperCase.
     */
    public static CustomFontLanguage from(String value) {
        switch (value.toUpperCase()) {
            case "ENGLISH":
                return ENGLISH;
            case "HINDI":
                return HINDI;
            case "MALAYALAM":
                return MALAYALAM;
            case "TAMIL":
                return TAMIL;
            case "TELUGU":
                return TELUGU;
            case "KANNADA":
                return KANNADA;
            case "BENGALI":
                return BENGALI;
            case "ARABIC":
                return ARABIC;
            case "RUSSIAN":
                return RUSSIAN;
            case "ANIMAL":
                return ANIMAL;
            case "ARROW":
                return ARROW;
            case "BUBBLE":
                return BUBBLE;
            case "EMOTICON":
                return EMOTICON;
            case "GENERAL":
                return GENERAL;
            case "HUMAN":
                return HUMAN;
            case "MEME":
                return MEME;
            case "SIGN":
                return SIGN;
            case "VALENTINE":
                return VALENTINE;
        }
        return null;
    }

    /**
     * Upper-cases name(), which for these constants is already upper case. So toString equals
     * name, and helpers using toString().toLowerCase() produce the same text as
     * name().toLowerCase().
     */
    @Override
    public String toString() {
        return name().toUpperCase();
    }
}
