/*
 * Requests runtime permissions through a chain of overloads that all end in
 * requestMissingPermissions. That method drops permissions that are already granted and hands the
 * rest, with every option packed into a ProminentDisclosureHandler, to the core library's
 * disclosure step. After disclosure, that handler may show a rationale dialog and then asks the
 * PermissionHost to request the missing permissions, with a PermissionResultHandler as the
 * callback. registerPermissionLauncher wires a result launcher whose map handlePermissionResults
 * turns into calls on the host's rationale callback. Depending on DeniedPermissionBehaviorEnum, a
 * denial may then lead to showGoToSettingsDialog, which can open the app's settings screen.
 */
package epic.mychart.android.library.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PermissionUtil {

    private PermissionUtil() {}

    /**
     * PermissionResultHandler applies these values as follows. NEVER_SHOW_ERROR sends every denial
     * to onCancel. SHOW_IF_NEVER_ASK_AGAIN shows a dialog with a settings button only on permanent
     * denial. ALWAYS_SHOW_ERROR also shows a dialog for an ordinary denial, and that dialog's
     * positive button reports onSkip. Any dialog also needs a nonzero denied title or message ID.
     */
    public enum DeniedPermissionBehaviorEnum {
        /**
         * No error is displayed when permissions are denied
         */
        NEVER_SHOW_ERROR,
        /**
         * An error is shown if the permission was denied permanently
         */
        SHOW_IF_NEVER_ASK_AGAIN,
        /**
         * Always shows an error when permissions are denied
         */
        ALWAYS_SHOW_ERROR
    }

    /**
     * The caller's instance travels through ProminentDisclosureHandler to the dialogs, which call
     * it directly. When nothing is missing, onGranted is called at once, before any dialog or
     * prompt.
     */
    public interface PermissionResultCallback {
        /**
         * Called when all requested permissions are granted.
         */
        void onGranted();
        /**
         * The positive button of the denied dialog was clicked without opening the settings app.
         */
        void onSkip();

        /**
         * Permissions were denied or the dialog was cancelled with its negative button.
         */
        void onCancel();

        /**
         * A dialog was dismissed, the settings app was opened, or the request returned no results.
         */
        void onDismiss();

    }
    /**
     * PermissionResultHandler implements this, and the host is asked to call it back through
     * requestPermissionsWithCallback. handlePermissionResults instead reports to whatever
     * getRationaleCallback returns.
     */
    public interface PermissionRationaleCallback extends PermissionResultCallback {
        /**
         * A permission was denied and the system will no longer show a rationale for it.
         */
        void onPermanentlyDenied();
    }

    /**
     * Supplies the activity, context and result registration these helpers use. getActivity and
     * getRationaleCallback are read when results arrive, so both must be usable then.
     */
    public interface PermissionHost {
        /**
         * Register for multiple permissions request
         */
        ActivityResultLauncher<String[]> registerForResult(ActivityResultContracts.RequestMultiplePermissions contract, ActivityResultCallback<Map<String, Boolean>> callback);
        PermissionRationaleCallback getRationaleCallback();
        ComponentActivity getActivity();
        Context getContext();
        /**
         * Called with only the still-missing permissions and a PermissionResultHandler. The call
         * comes either straight after the disclosure step or after the rationale dialog's positive
         * button.
         */
        void requestPermissionsWithCallback(final String[] permission, final PermissionRationaleCallback callback);

    }
    /**
     * Package-level entry used by PermissionResultHandler; showBtn decides whether the positive
     * button opens the settings screen or reports onSkip.
     */
    static void showPermissionDialog(Context mContext, int deniedTitleResId, int deniedMessageResId, int positiveButtonResId, int negativeButtonResId, boolean showBtn, PermissionResultCallback callback) {
        showGoToSettingsDialog(mContext, deniedTitleResId, deniedMessageResId, positiveButtonResId, negativeButtonResId, showBtn, callback);
    }

    /**
     * Returns true as soon as any one permission still has a rationale to show;
     * ProminentDisclosureHandler passes the full requested list, not only the missing ones.
     */
    static boolean needsRationale(Activity activity, String[] permissions) {
        return anyShouldShowRationale(activity, permissions);
    }
    /**
     * Builds an intent for the system screen showing this app's details, naming the app with a
     * "package" URI made from the context's package name.
     */
    public static Intent createAppSettingsIntent(Context mContext) {
        Intent intent = new Intent();
        String pkg = mContext.getPackageName();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", pkg, null));
        return intent;
    }
    /**
     * Registers a multiple-permission request through the host; each result map is passed,
     * together with the same host, to handlePermissionResults.
     */
    public static ActivityResultLauncher<String[]> registerPermissionLauncher(PermissionHost host) {
        return host.registerForResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                results -> handlePermissionResults(host, results)
        );
    }
    private static void showGoToSettingsDialog(Context mContext, int deniedTitleResId, int deniedMessageResId, int positiveButtonResId, int negativeButtonResId, boolean showBtn, PermissionResultCallback callback) {
        AlertDialogHelper.showAlertDialog(mContext, deniedTitleResId, deniedMessageResId, positiveButtonResId, negativeButtonResId, new AlertDialogHelper.DialogActionListener() {
            @Override
            public void onPositiveClick(DialogInterface o, int which)  {
                // With showBtn true, the positive button reports onDismiss first and then starts
                // the settings screen; with false, it reports onSkip and does nothing else.
                if (showBtn) {
                    // Take the user to the app settings so the permission can be granted there
                    callback.onDismiss();
                    Intent intent = PermissionUtil.createAppSettingsIntent(mContext);
                    // An activity context starts the settings screen for a result under a fixed
                    // request code; any other context uses a plain startActivity.
                    if (mContext instanceof Activity) {
                        ((Activity)mContext).startActivityForResult(intent, 3101);
                    } else {
                        mContext.startActivity(intent);
                    }
                } else {
                    callback.onSkip();
                }
            }
            @Override
            public void onNegativeClick(DialogInterface o, int w) {
                callback.onCancel();
            }
            @Override
            public void onDismiss(DialogInterface o) {
                callback.onDismiss();
            }
        });
    }
    /**
     * Uses the caller's button labels and no disclosure requirement; like every request overload
     * here, it ends in requestMissingPermissions.
     */
    public static void requestPermissionGroup(PermissionHost host,
                                              PermissionGroup permissionGroup,
                                              int rationaleTitleResId,
                                              int rationaleMessageResId,
                                              DeniedPermissionBehaviorEnum deniedBehavior,
                                              int deniedTitleResId,
                                              int deniedMessageResId,
                                              int positiveButtonResId,
                                              int negativeButtonResId,
                                              PermissionResultCallback callback) {
        requestMissingPermissions(host, permissionGroup.getPermissions(), rationaleTitleResId,
                rationaleMessageResId, deniedBehavior, deniedTitleResId, deniedMessageResId,
                positiveButtonResId, negativeButtonResId, false, callback);
    }

    /**
     * Same as requestPermissionGroup, except that disclosureRequired is passed through to the core
     * disclosure step instead of being fixed at false.
     */
    public static void requestPermissionGroupWithRationale(PermissionHost host,
                                                           PermissionGroup permissionGroup,
                                                           int rationaleTitleResId,
                                                           int rationaleMessageResId,
                                                           DeniedPermissionBehaviorEnum deniedBehavior,
                                                           int deniedTitleResId,
                                                           int deniedMessageResId,
                                                           int positiveButtonResId,
                                                           int negativeButtonResId,
                                                           boolean disclosureRequired,
                                                           PermissionResultCallback callback) {
        requestMissingPermissions(host, permissionGroup.getPermissions(), rationaleTitleResId,
                rationaleMessageResId, deniedBehavior, deniedTitleResId, deniedMessageResId,
                positiveButtonResId, negativeButtonResId, disclosureRequired, callback);
    }

    /**
     * Supplies R.string.wp_utils_permission_set_permissions and
     * R.string.wp_utils_permission_nevermind as the positive and negative button labels for both
     * the rationale and denied dialogs.
     */
    public static void requestPermissionGroupWithDefaults(PermissionHost host,
                                                          PermissionGroup permissionGroup,
                                                          int rationaleTitleResId,
                                                          int rationaleMessageResId,
                                                          DeniedPermissionBehaviorEnum deniedBehavior,
                                                          int deniedTitleResId,
                                                          int deniedMessageResId,
                                                          PermissionResultCallback callback) {
        requestPermissionGroup(host, permissionGroup, rationaleTitleResId,
                rationaleMessageResId, deniedBehavior, deniedTitleResId, deniedMessageResId,
                R.string.wp_utils_permission_set_permissions,
                R.string.wp_utils_permission_nevermind, callback);
    }

    /**
     * As requestPermissionGroupWithDefaults, for a list of permissions rather than a group.
     */
    public static void requestPermissions(PermissionHost host,
                                          String[] permissions,
                                          int rationaleTitleResId,
                                          int rationaleMessageResId,
                                          DeniedPermissionBehaviorEnum deniedBehavior,
                                          int deniedTitleResId,
                                          int deniedMessageResId,
                                          PermissionResultCallback callback) {
        requestMissingPermissions(host, permissions, rationaleTitleResId,
                rationaleMessageResId, deniedBehavior, deniedTitleResId, deniedMessageResId,
                R.string.wp_utils_permission_set_permissions,
                R.string.wp_utils_permission_nevermind, false, callback);
    }

    /**
     * As requestPermissionGroupWithDefaults, but keeps the caller's disclosure flag instead of
     * false.
     */
    public static void requestPermissionGroupWithDefaultsAndFlag(PermissionHost host,
                                                                 PermissionGroup permissionGroup,
                                                                 int rationaleTitleResId,
                                                                 int rationaleMessageResId,
                                                                 DeniedPermissionBehaviorEnum deniedBehavior,
                                                                 int deniedTitleResId,
                                                                 int deniedMessageResId,
                                                                 boolean disclosureRequired,
                                                                 PermissionResultCallback callback) {
        requestPermissionGroupWithRationale(host, permissionGroup, rationaleTitleResId,
                rationaleMessageResId, deniedBehavior, deniedTitleResId, deniedMessageResId,
                R.string.wp_utils_permission_set_permissions,
                R.string.wp_utils_permission_nevermind, disclosureRequired, callback);
    }

    /**
     * Passing 0 for both rationale IDs means ProminentDisclosureHandler never shows a rationale
     * dialog for this request; only the denied dialog remains configurable.
     */
    public static void requestPermissionGroupWithBehavior(PermissionHost host,
                                                          PermissionGroup permissionGroup,
                                                          DeniedPermissionBehaviorEnum deniedBehavior,
                                                          int deniedTitleResId,
                                                          int deniedMessageResId,
                                                          PermissionResultCallback callback) {
        requestPermissionGroupWithDefaults(host, permissionGroup, 0, 0, deniedBehavior,
                deniedTitleResId, deniedMessageResId, callback);
    }

    /**
     * Same as requestPermissionGroupWithBehavior, keeping the caller's disclosure flag.
     */
    public static void requestPermissionGroupWithBehaviorAndFlag(PermissionHost host,
                                                                 PermissionGroup permissionGroup,
                                                                 DeniedPermissionBehaviorEnum deniedBehavior,
                                                                 int deniedTitleResId,
                                                                 int deniedMessageResId,
                                                                 boolean disclosureRequired,
                                                                 PermissionResultCallback callback) {
        requestPermissionGroupWithDefaultsAndFlag(host, permissionGroup, 0, 0, deniedBehavior,
                deniedTitleResId, deniedMessageResId, disclosureRequired, callback);
    }

    /**
     * Every dialog ID is 0 and the behavior is NEVER_SHOW_ERROR, so no rationale or denied dialog
     * from this class is shown; denials reach the callback as onCancel.
     */
    public static void requestPermissionGroupSimple(PermissionHost host,
                                                    PermissionGroup permissionGroup,
                                                    PermissionResultCallback callback) {
        requestPermissionGroupWithDefaults(host, permissionGroup, 0, 0,
                DeniedPermissionBehaviorEnum.NEVER_SHOW_ERROR, 0, 0, callback);
    }

    /**
     * An empty result map is reported as onDismiss. If the host has no rationale callback, the
     * results are dropped.
     */
    private static void handlePermissionResults(PermissionHost host, Map<String, Boolean> results) {
        if(!results.isEmpty()) {
            // Go through the results and stop at the first denied permission.
            boolean granted = true;
            // Set only for the denied entry that is examined. A permission for which the system no
            // longer offers a rationale counts as permanently denied. For example, {CAMERA=true,
            // RECORD_AUDIO=false} with no rationale pending for RECORD_AUDIO gives granted=false
            // and permanently=true, which leads to onPermanentlyDenied.
            boolean permanently = false;

            for (Map.Entry<String, Boolean> entry : results.entrySet()) {
                if (!entry.getValue()) {
                    // Only the first denied entry in the map's iteration order is checked; later
                    // denials do not change the outcome.
                    permanently = !host.getActivity().shouldShowRequestPermissionRationale(entry.getKey());
                    granted = false;
                    break;
                }
            }

            // If we have a rationale callback, we'll want to leave it up to it to decide what to do.
            if (host.getRationaleCallback() != null) {
                // Permanent denial is tested before granted. permanently can be true only when
                // granted is false, so this order just chooses between the two denial callbacks.
                if (permanently) {
                    host.getRationaleCallback().onPermanentlyDenied();
                } else if (granted) {
                    host.getRationaleCallback().onGranted();
                } else {
                    host.getRationaleCallback().onCancel();
                }
            }
        }
        else if(host.getRationaleCallback() != null) {
            host.getRationaleCallback().onDismiss();
        }
    }
    private static void requestMissingPermissions(PermissionHost host,
                                                  String[] requestedPermissions,
                                                  int rationaleTitleResId,
                                                  int rationaleMessageResId,
                                                  DeniedPermissionBehaviorEnum deniedBehavior,
                                                  int deniedTitleResId,
                                                  int deniedMessageResId,
                                                  int positiveButtonResId,
                                                  int negativeButtonResId,
                                                  boolean disclosureRequired,
                                                  PermissionResultCallback callback) {
        // Filter out already-granted permissions
        List<String> missingPermissionsList = new ArrayList<>();
        // Each permission is checked against its current grant state through the core library. The
        // original array is still passed on, because ProminentDisclosureHandler uses it for the
        // rationale check.
        for (String permission : requestedPermissions) {
            if (!com.brivitra.patientengagement.core.permissions.PermissionUtil.isPermissionGranted(host.getContext(), permission)) {
                missingPermissionsList.add(permission);
            }
        }

        // If all permissions are already granted, notify the callback and return
        if (missingPermissionsList.isEmpty()) {
            // Reported synchronously, with no disclosure, dialog or system prompt; an empty
            // requestedPermissions array also lands here.
            callback.onGranted();
            return;
        }

        // The handler receives both arrays: requestedPermissions decides whether a rationale is
        // shown, and missingPermissions is what the host actually requests.
        String[] missingPermissions = missingPermissionsList.toArray(new String[0]);
        
        // Request only missing permissions with disclosure handling
        com.brivitra.patientengagement.core.permissions.PermissionUtil.requestPermissionsWithDisclosure(host.getContext(), missingPermissions, disclosureRequired,
            new ProminentDisclosureHandler(
                    callback, deniedTitleResId, deniedMessageResId, deniedBehavior, host,
                    positiveButtonResId, negativeButtonResId, rationaleTitleResId,
                    rationaleMessageResId, requestedPermissions, missingPermissions));
    }
    /**
     * Converts the names through the core library, then picks the denied-dialog text by which of
     * RECORD_AUDIO and CAMERA are present. With neither present, both IDs stay 0 and a denial goes
     * straight to onCancel.
     */
    public static void requestPermissionsWithMessages(PermissionHost host, String[] permissions, PermissionResultCallback callback) {
        List<String> permissionList = com.brivitra.patientengagement.core.permissions.PermissionUtil.toAndroidPermissionNames(permissions);
        int titleResId = 0;
        int messageResId = 0;
        // The combined case must be tested first; otherwise a camera and microphone request would
        // match a single-permission branch and get that branch's message.
        if(permissionList.contains(Manifest.permission.RECORD_AUDIO) && permissionList.contains(Manifest.permission.CAMERA)){
            titleResId = R.string.wp_permissions_never_requested_error_title;
            messageResId = R.string.wp_permissions_never_requested_camera_and_microphone_message;
        } else if (permissionList.contains(Manifest.permission.RECORD_AUDIO)) {
            titleResId = R.string.wp_permissions_never_requested_error_title;
            messageResId = R.string.wp_permissions_never_requested_microphone_message;
        } else if (permissionList.contains(Manifest.permission.CAMERA)) {
            titleResId = R.string.wp_permissions_never_requested_error_title;
            messageResId = R.string.wp_permissions_never_requested_camera_message;
        }

        // SHOW_IF_NEVER_ASK_AGAIN means the message dialog, with its settings button, appears only
        // after a permanent denial; no rationale IDs are given, so no rationale dialog is shown.
        requestMissingPermissions(host, permissionList.toArray(new String[0]), 0, 0,
                DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, titleResId,
                messageResId,
                R.string.wp_utils_permission_set_permissions,
                R.string.wp_utils_permission_nevermind, false, callback);
    }
    /**
     * Stops at the first permission whose rationale should be shown; an empty array returns false.
     */
    private static boolean anyShouldShowRationale(Activity activity, String[] permissions) {
        boolean shouldShow = false;
        for (String permission : permissions) {
            shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (shouldShow) {
                return true;
            }
        }
        return false;
    }
    /**
     * mContext must be an Activity, or the cast throws ClassCastException. The method returns
     * false at the first permission without a pending rationale, and true for an empty group.
     */
    public static boolean allShouldShowRationale(Context mContext, PermissionGroup permissionGroup) {
        for (String permission : permissionGroup.getPermissions()) {
            if (!((Activity)mContext).shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }
}
