/*
 * Decides whether the message list, a single message and message composition are reachable, and
 * builds an intent for each only when allowed. List and detail share one check against the
 * messages-list item, so they always agree. Composing is gated separately by the medical-advice
 * item, so a user may read messages yet be unable to compose. Every factory returns null instead
 * of an intent when its check fails.
 */
package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.InboxPagerActivity;
import epic.mychart.android.library.springboard.SpringboardItem;

public final class WPAPIMessages {

    private WPAPIMessages() {}

    // region Access Results

    public static WPAccessResult accessResultForMessageList() {
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.MESSAGES_LIST.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.MESSAGES_LIST.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Delegates to the list check, so granting list access also grants detail access; changing one
     * changes both.
     */
    public static WPAccessResult accessResultForMessageDetails() {
        return accessResultForMessageList();
    }

    /**
     * Uses the same login, server and security order as the list check, but against the medical
     * advice item.
     */
    public static WPAccessResult accessResultForComposeMessage() {
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.GET_MEDICAL_ADVICE.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.GET_MEDICAL_ADVICE.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    // endregion

    // region Intent Factory Methods

    public static Intent makeMessageListIntent(@NonNull Context context) {
        if (WPAPIMessages.accessResultForMessageList() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return SpringboardItem.MESSAGES_LIST.makeIntent(context);
        }
    }

    /**
     * The message id goes to the pager activity unchanged. Access is judged per feature, not per
     * message.
     */
    public static Intent makeMessageDetailsIntent(@NonNull Context context, @NonNull String messageId) {
        if (WPAPIMessages.accessResultForMessageDetails() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return InboxPagerActivity.createIntentForMessage(context, messageId);
        }
    }

    public static Intent makeComposeMessageIntent(@NonNull Context context) {
        if(WPAPIMessages.accessResultForComposeMessage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return ComposeActivity.createIntent(context);
        }
    }

    /**
     * This overload hands the given provider to the compose screen, behind the same compose check
     * as the no-provider form.
     */
    public static Intent makeComposeMessageIntent(@NonNull Context context, @NonNull IWPProvider provider) {
        if(WPAPIMessages.accessResultForComposeMessage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return ComposeActivity.createIntent(context, provider);
        }
    }
    // endregion
}
