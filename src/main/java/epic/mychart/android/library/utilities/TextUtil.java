package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import java.util.Locale;
import java.util.Objects;

/**
 * Null-safe text helpers. Case changes use Locale.US so that keys and tags compare the same under every
 * device locale.
 */
public final class TextUtil {

    private TextUtil() {}

    public static boolean isNullOrEmpty(@Nullable CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * @return true if the text is null or holds only whitespace.
     */
    public static boolean isBlank(@Nullable CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    @Nullable
    public static String toLowerCase(@Nullable String text) {
        return text == null ? null : text.toLowerCase(Locale.US);
    }

    @Nullable
    public static String trim(@Nullable String text) {
        return text == null ? null : text.trim();
    }

    /**
     * @return the text trimmed, or "" for null.
     */
    public static String normalize(@Nullable String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * @return the text with Windows and old-Mac line ends turned into "\n", or null for null.
     */
    @Nullable
    public static String normalizeText(@Nullable String text) {
        return text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * @return the XML without the whitespace between its tags.
     */
    public static String removeSpaces(String xml) {
        return xml.replaceAll(">\\s+<", "><").trim();
    }

    /**
     * @return the XML lower-cased and without the whitespace between its tags, for simple content checks.
     */
    public static String normalizeXml(String xml) {
        return removeSpaces(xml).toLowerCase(Locale.US);
    }

    public static String nullToEmpty(@Nullable String text) {
        return text == null ? "" : text;
    }

    public static boolean isEqual(@Nullable String first, @Nullable String second) {
        return Objects.equals(first, second);
    }

    /**
     * @return true if both are null or they are the same text ignoring case.
     */
    public static boolean equalsText(@Nullable String first, @Nullable String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    public static String join(Iterable<?> items, CharSequence separator) {
        return TextUtils.join(separator, items);
    }

    public static String capitalize(@Nullable String text) {
        if (isNullOrEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }

    /**
     * @return the text of HTML without its markup.
     */
    public static String toPlainText(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * @return the URL without its scheme, query and fragment, e.g. "epichttp://visits/detail?x=1" gives
     * "visits/detail".
     */
    public static String extractPath(String url) {
        int schemeEnd = url.indexOf("://");
        String path = schemeEnd == -1 ? url : url.substring(schemeEnd + 3);
        int end = path.length();
        for (char stop : new char[] {'?', '#'}) {
            int index = path.indexOf(stop);
            if (index != -1 && index < end) {
                end = index;
            }
        }
        return path.substring(0, end);
    }

    /**
     * @return the first text in its style followed, after a space, by the second in its style.
     */
    public static CharSequence buildStyledText(Context context, @Nullable String first, @StyleRes int firstStyle,
                                               @Nullable String second, @StyleRes int secondStyle) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        appendStyled(context, builder, first, firstStyle);
        if (!isNullOrEmpty(first) && !isNullOrEmpty(second)) {
            builder.append(' ');
        }
        appendStyled(context, builder, second, secondStyle);
        return builder;
    }

    private static void appendStyled(Context context, SpannableStringBuilder builder, @Nullable String text, @StyleRes int style) {
        if (isNullOrEmpty(text)) {
            return;
        }
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new TextAppearanceSpan(context, style), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
