/**
 * Part of the backend stand-in (see BackendStandIn): turns a Latin word into the script of an
 * input tool code ("hi-t-i0-und", "ml-t-i0-und", ...) by a character table. Each word gets up to
 * two candidates, as the reading of a Latin spelling is ambiguous (a final consonant with or
 * without its vowel killer, written or dropped short vowels, and so on).
 */
package brinofen.backend;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

class Transliteration {

    // Latin spellings, longest first, and their offsets in the ISCII-ordered Indic blocks.
    private static final String[] INDIC_CONSONANTS = {
            "chh", "kh", "gh", "ch", "jh", "Th", "Dh", "th", "dh", "ph", "bh", "sh", "Sh",
            "k", "q", "g", "c", "j", "z", "T", "D", "N", "t", "d", "n", "p", "f", "b", "m",
            "y", "r", "l", "v", "w", "s", "h"};
    private static final int[] INDIC_CONSONANT_OFFSETS = {
            0x1B, 0x16, 0x18, 0x1A, 0x1D, 0x20, 0x22, 0x25, 0x27, 0x2B, 0x2D, 0x36, 0x37,
            0x15, 0x15, 0x17, 0x1A, 0x1C, 0x1C, 0x1F, 0x21, 0x23, 0x24, 0x26, 0x28, 0x2A, 0x2B, 0x2C, 0x2E,
            0x2F, 0x30, 0x32, 0x35, 0x35, 0x38, 0x39};
    private static final String[] INDIC_VOWELS = {"aa", "ai", "au", "ee", "ii", "oo", "uu", "A", "I", "U", "a", "i", "u", "e", "o"};
    private static final int[] INDIC_VOWEL_OFFSETS = {0x06, 0x10, 0x14, 0x08, 0x08, 0x0A, 0x0A, 0x06, 0x08, 0x0A, 0x05, 0x07, 0x09, 0x0F, 0x13};
    private static final int[] INDIC_SIGN_OFFSETS = {0x3E, 0x48, 0x4C, 0x40, 0x40, 0x42, 0x42, 0x3E, 0x40, 0x42, 0, 0x3F, 0x41, 0x47, 0x4B};
    private static final int VIRAMA = 0x4D;

    private static final String[] CYRILLIC_LATIN = {"shch", "sh", "ch", "zh", "kh", "ts", "ya", "yu", "yo",
            "a", "b", "v", "w", "g", "d", "e", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u",
            "f", "h", "c", "y", "q", "x"};
    // First and second reading of each spelling.
    private static final String[] CYRILLIC = {"щ", "ш", "ч", "ж", "х", "ц", "я", "ю", "ё",
            "а", "б", "в", "в", "г", "д", "е", "з", "и", "й", "к", "л", "м", "н", "о", "п", "р", "с", "т", "у",
            "ф", "х", "ц", "ы", "к", "кс"};
    private static final String[] CYRILLIC_SECOND = {"щ", "ш", "ч", "ж", "х", "ц", "я", "ю", "е",
            "а", "б", "в", "в", "г", "д", "э", "з", "и", "й", "к", "л", "м", "н", "о", "п", "р", "с", "т", "у",
            "ф", "г", "ц", "й", "к", "кс"};

    private static final String[] ARABIC_LATIN = {"bh", "ph", "th", "kh", "dh", "sh", "gh", "aa", "ee", "ii", "oo", "uu",
            "a", "b", "t", "j", "h", "d", "r", "z", "s", "S", "D", "T", "Z", "'", "f", "q", "k", "l", "m", "n",
            "w", "y", "v", "p", "g", "c", "x", "i", "e", "u", "o"};
    private static final String[] ARABIC = {"ب", "ف", "ث", "خ", "ذ", "ش", "غ", "ا", "ي", "ي", "و", "و",
            "ا", "ب", "ت", "ج", "ح", "د", "ر", "ز", "س", "ص", "ض", "ط", "ظ", "ع", "ف", "ق", "ك", "ل", "م", "ن",
            "و", "ي", "ف", "ب", "ج", "ك", "كس", "ي", "ي", "و", "و"};

    /**
     * Returns the base of the Indic block for an input tool code, 0 for Cyrillic or Arabic and -1
     * when the code is not known.
     */
    private static int indicBlock(String language) {
        switch (language) {
            case "hi": return 0x0900;
            case "bn": return 0x0980;
            case "ta": return 0x0B80;
            case "te": return 0x0C00;
            case "kn": return 0x0C80;
            case "ml": return 0x0D00;
            case "ru":
            case "ar": return 0;
            default: return -1;
        }
    }

    static boolean isSupported(String inputTool) {
        return "English".equals(inputTool) || indicBlock(language(inputTool)) >= 0;
    }

    private static String language(String inputTool) {
        int dash = inputTool.indexOf('-');
        return dash < 0 ? inputTool : inputTool.substring(0, dash);
    }

    /**
     * The candidates for one word, at most maxCandidates of them, the most likely first.
     */
    static List<String> candidates(String inputTool, String word, int maxCandidates) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        String language = language(inputTool);
        if ("English".equals(inputTool)) {
            result.add(word);
        } else if ("ru".equals(language)) {
            result.add(byTable(word.toLowerCase(), CYRILLIC_LATIN, CYRILLIC));
            result.add(byTable(word.toLowerCase(), CYRILLIC_LATIN, CYRILLIC_SECOND));
        } else if ("ar".equals(language)) {
            result.add(arabic(word, false));
            result.add(arabic(word, true));
        } else {
            int block = indicBlock(language);
            // Tamil and Malayalam words mostly end in a bare consonant, the others in its vowel.
            boolean bareEndFirst = "ta".equals(language) || "ml".equals(language);
            result.add(indic(word, block, bareEndFirst));
            result.add(indic(word, block, !bareEndFirst));
        }
        List<String> list = new ArrayList<>(result);
        return list.subList(0, Math.max(1, Math.min(maxCandidates, list.size())));
    }

    private static int match(String word, int index, String[] spellings) {
        for (int i = 0; i < spellings.length; i++) {
            if (word.startsWith(spellings[i], index)) {
                return i;
            }
        }
        // Capitals that name no retroflex letter read as their small letter.
        String lower = word.substring(index, index + 1).toLowerCase();
        if (!lower.equals(word.substring(index, index + 1))) {
            for (int i = 0; i < spellings.length; i++) {
                if (spellings[i].equals(lower)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static String byTable(String word, String[] spellings, String[] letters) {
        StringBuilder out = new StringBuilder();
        int index = 0;
        while (index < word.length()) {
            int found = match(word, index, spellings);
            if (found < 0) {
                out.append(word.charAt(index++));
            } else {
                out.append(letters[found]);
                index += spellings[found].length();
            }
        }
        return out.toString();
    }

    /**
     * Arabic script leaves short vowels unwritten inside a word; the second reading writes them.
     */
    private static String arabic(String word, boolean writeShortVowels) {
        StringBuilder out = new StringBuilder();
        int index = 0;
        while (index < word.length()) {
            int found = match(word, index, ARABIC_LATIN);
            if (found < 0) {
                out.append(word.charAt(index++));
                continue;
            }
            String spelling = ARABIC_LATIN[found];
            boolean shortVowel = "aieuo".contains(spelling) && spelling.length() == 1;
            if (!shortVowel || index == 0 || writeShortVowels) {
                out.append(index == 0 && shortVowel ? "ا" : ARABIC[found]);
            }
            index += spelling.length();
        }
        return out.toString();
    }

    private static String indic(String word, int block, boolean bareEnd) {
        StringBuilder out = new StringBuilder();
        boolean afterConsonant = false;
        int index = 0;
        while (index < word.length()) {
            int vowel = match(word, index, INDIC_VOWELS);
            int consonant = vowel < 0 ? match(word, index, INDIC_CONSONANTS) : -1;
            if (vowel >= 0) {
                if (!afterConsonant) {
                    out.appendCodePoint(indicLetter(block, INDIC_VOWEL_OFFSETS[vowel]));
                } else if (INDIC_SIGN_OFFSETS[vowel] != 0) {
                    out.appendCodePoint(indicLetter(block, INDIC_SIGN_OFFSETS[vowel]));
                }
                afterConsonant = false;
                index += INDIC_VOWELS[vowel].length();
            } else if (consonant >= 0) {
                if (afterConsonant) {
                    out.appendCodePoint(block + VIRAMA);
                }
                out.appendCodePoint(indicLetter(block, INDIC_CONSONANT_OFFSETS[consonant]));
                afterConsonant = true;
                index += INDIC_CONSONANTS[consonant].length();
            } else {
                out.append(word.charAt(index++));
                afterConsonant = false;
            }
        }
        if (afterConsonant && bareEnd) {
            out.appendCodePoint(block + VIRAMA);
        }
        return out.toString();
    }

    /**
     * A letter the script lacks falls back to its nearest one: an aspirated or voiced stop to the
     * first stop of its row, v to b, sh to s.
     */
    private static int indicLetter(int block, int offset) {
        if (Character.isDefined(block + offset)) {
            return block + offset;
        }
        int fallback;
        if (offset >= 0x15 && offset <= 0x28) {
            fallback = 0x15 + (offset - 0x15) / 5 * 5;
        } else if (offset >= 0x2A && offset <= 0x2E) {
            fallback = 0x2A;
        } else if (offset == 0x35) {
            fallback = 0x2C;
        } else if (offset == 0x36 || offset == 0x37) {
            fallback = 0x38;
        } else {
            fallback = offset;
        }
        if (!Character.isDefined(block + fallback) && fallback == 0x2C) {
            fallback = 0x2A;
        }
        return block + fallback;
    }
}
