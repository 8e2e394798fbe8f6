package epic.mychart.android.library.utilities;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.R;

/**
 * String helpers of the app's model and parsing code; the text rules themselves are {@link TextUtil}'s.
 */
public final class StringUtil {

    private StringUtil() {}

    public static boolean isNullOrEmpty(@Nullable CharSequence text) {
        return TextUtil.isNullOrEmpty(text);
    }

    public static boolean isNullOrWhitespace(@Nullable CharSequence text) {
        return TextUtil.isBlank(text);
    }

    public static boolean areEqual(@Nullable String first, @Nullable String second) {
        return TextUtil.isEqual(first, second);
    }

    public static String toLowerCase(@Nullable String text) {
        return TextUtil.toLowerCase(text);
    }

    @Nullable
    public static String toUpperCase(@Nullable String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }

    public static String normalize(@Nullable String text) {
        return TextUtil.normalize(text);
    }

    @Nullable
    public static String normalizeText(@Nullable String text) {
        return TextUtil.normalizeText(text);
    }

    /**
     * @return the digits of one part of a version number ("0" if it has none), e.g. "12b" gives "12".
     */
    public static String normalizeNumber(@Nullable String part) {
        String digits = part == null ? "" : part.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? "0" : digits;
    }

    public static int parseIntOrDefault(@Nullable String text, int defaultValue) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the names as one phrase, e.g. "Ann, Bob and Cy".
     */
    public static String joinNames(Context context, List<String> names) {
        if (names.size() < 2) {
            return names.isEmpty() ? "" : names.get(0);
        }
        String allButLast = TextUtil.join(names.subList(0, names.size() - 1), ", ");
        return context.getString(R.string.wp_string_util_join_names, allButLast, names.get(names.size() - 1));
    }
}
