package text;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Turns titles and queries into a comparable form: lower case, no accents, punctuation as spaces.
 */
public final class TextNormalizer {

    // "Ação, Aventura!" gives "acao aventura"; null gives "".
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        // Lower-cased with Locale.ROOT so the result does not change with the device language. NFD
        // splits "ã" into "a" plus a combining tilde.
        String result = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        // The decomposed accents are combining marks, dropped here.
        result = result.replaceAll("\\p{M}+", "");
        // Each run of other characters, spaces included, becomes one space.
        return result.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * One word of a query or title, normalized and without spaces.
     */
    public static String normalizeToken(String token) {
        // "Wi-Fi" gives "wi fi" and then "wifi"; null gives "".
        return normalize(token).replace(" ", "");
    }
}
