/*
 * Turns recipients into display text, either one name or several names joined by a separator.
 */
package epic.mychart.android.library.messages;

import android.content.Context;

import epic.mychart.android.library.general.CustomStrings;

import java.util.List;

/**
 * Formats recipients' names for display.
 */
final class RecipientFormatter {

    private RecipientFormatter() {
    }

    static String formatName(MessageRecipient recipient) {
        return recipient.getDisplayName();
    }

    /**
     * The names joined with the primary list separator.
     */
    static String formatNames(Context context, List<MessageRecipient> recipients) {
        // The separator goes before every name but the first, so A, B and C give A, separator, B,
        // separator, C; an empty list gives an empty string.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < recipients.size(); i++) {
            if (i > 0) {
                names.append(CustomStrings.get(context, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY));
            }
            names.append(formatName(recipients.get(i)));
        }
        return names.toString();
    }
}
