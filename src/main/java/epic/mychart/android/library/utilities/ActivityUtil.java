package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.timer.DeviceTimer;

/**
 * Helpers for screens: whether the user is signed in, showing optional text, and handing off to the
 * dialer, maps and other apps.
 */
public final class ActivityUtil {

    private ActivityUtil() {}

    /**
     * Readies the app for the idle-timeout screen: the session counts as timed out from now on and
     * the activity's soft keyboard is closed.
     */
    public static void prepareForTimeout(Activity activity) {
        DeviceTimer.setDeviceTimedOut();
        AccountUtils.hideKeyboard(activity);
    }

    /**
     * @return true only while a user is fully signed in (not timed out).
     */
    public static boolean isLoggedIn() {
        return WPUser.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
    }

    /**
     * Shows the text, or hides the view when there is none.
     *
     * @return true if the view is shown.
     */
    public static boolean setTextOrHide(@Nullable TextView view, @Nullable CharSequence text) {
        if (view == null) {
            return false;
        }
        boolean show = !TextUtils.isEmpty(text);
        view.setText(text);
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        return show;
    }

    /**
     * @return true if some app on the device can open the intent.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static byte[] decodeBytes(String base64) {
        return AuditLogger.decode(base64);
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void dialPhone(Activity activity, String phoneNumber) {
        AuditLogger.callPhoneNumber(activity, phoneNumber);
    }

    public static Intent getAppIntent(Context context, String packageName, @Nullable String className) {
        return AuditLogger.createAppIntent(context, packageName, className);
    }

    /**
     * Opens the address in a maps app.
     *
     * @param description what the address is for (kept for the caller's logging)
     * @param view        the view that was tapped
     */
    public static void openMap(Activity activity, String address, @Nullable String description, @Nullable View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        AuditLogger.launchIntent(activity, intent, description, false, 0,
                epic.mychart.android.library.springboard.CustomFeature.WPFeatureType.UNKNOWN);
    }

    /**
     * @return the amount as money in the device's locale, e.g. "$12.50".
     */
    public static String formatCurrency(BigDecimal amount) {
        return NumberFormat.getCurrencyInstance(Locale.getDefault()).format(amount);
    }
}
