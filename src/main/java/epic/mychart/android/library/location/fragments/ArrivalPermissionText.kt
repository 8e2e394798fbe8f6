package epic.mychart.android.library.location.fragments

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.utilities.LocationUtil
import epic.mychart.android.library.utilities.LocationUtil.LocationPermissionStatus
import epic.mychart.android.library.utilities.LocationUtil.LocationPermissionStatus.ALL_PREREQUISITE_MET
import epic.mychart.android.library.utilities.LocationUtil.LocationPermissionStatus.MISSING_BACKGROUND_LOCATION_PERMISSION
import epic.mychart.android.library.utilities.LocationUtil.LocationPermissionStatus.MISSING_LOCATION_SERVICE
import epic.mychart.android.library.utilities.LocationUtil.LocationPermissionStatus.MISSING_MULTIPLE_LOCATION_PERMISSIONS
import epic.mychart.android.library.utilities.LocationUtil.LocationPermissionStatus.MISSING_PRECISE_LOCATION_PERMISSION

/** An object used to dole out the correct text for the arrival permission prompts. */
object ArrivalPermissionText {
    /**
     * Returns the text for the Bluetooth permission button. This depends on the Bluetooth state and on whether
     * Bluetooth permission can still be requested.
     */
    fun getBluetoothButtonText(context: Context): String {
        // The first matching branch wins. When Bluetooth is enabled, the permissions wording is
        // returned whatever the permission state, so the first two branches give the same string.
        return when {
            LocationUtil.isBluetoothEnabled(context) -> {
                context.getString(
                    R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android_permissions
                )
            }
            // If the permission is not granted and no rationale can be shown, the permission text is used.
            !PermissionUtil.isGroupGranted(context, PermissionGroup.BLUETOOTH_BEACONS) &&
                    !epic.mychart.android.library.utilities.PermissionUtil.allShouldShowRationale(
                        context,
                        PermissionGroup.BLUETOOTH_BEACONS
                    ) -> {
                context.getString(
                    R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android_permissions
                )
            }
            else -> {
                // Reached only when Bluetooth is off and the BLUETOOTH_BEACONS group is either
                // granted or can still show a rationale.
                context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android)
            }
        }
    }

    /** Returns the Location button text for the given [status]. */
    fun getLocationButtonText(context: Context, status: LocationPermissionStatus): String {
        // Read up front for every status, but only the pre-Android 12 'always' texts format it in.
        val always = context.getString(R.string.wp_permissions_location_Android_always)
        // ALL_PREREQUISITE_MET and any status not listed here fall through to the generic location
        // button text.
        return when (status) {
            MISSING_PRECISE_LOCATION_PERMISSION -> {
                context.getString(
                    R.string.wp_appointment_arrival_permissions_activity_turn_on_location_precise_button_android
                )
            }
            MISSING_MULTIPLE_LOCATION_PERMISSIONS -> {
                // On Android 12+ this yields the same text as
                // MISSING_BACKGROUND_LOCATION_PERMISSION. Below 12 it yields the 'always' text
                // with the localized 'always' word filled in.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12 has different verbiage
                    context.getString(
                        R.string.wp_appointment_arrival_permissions_activity_turn_on_location_all_button_android
                    )
                } else {
                    context.getString(
                        R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_always,
                        always
                    )
                }
            }
            MISSING_BACKGROUND_LOCATION_PERMISSION -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12 has different verbiage
                    context.getString(
                        R.string.wp_appointment_arrival_permissions_activity_turn_on_location_all_button_android
                    )
                } else {
                    context.getString(
                        R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_always,
                        always
                    )
                }
            }
            MISSING_LOCATION_SERVICE -> {
                context.getString(
                    R.string.wp_appointment_arrival_permissions_activity_turn_on_location_service_button_android
                )
            }
            else -> context.getString(
                R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android
            )
        }
    }

    /**
     * For the given [status], which consists of all prerequisites we need for arrival, including the exact alarm,
     * bluetooth, and location permissions/services, returns true if the user is missing any prerequisite and false
     * otherwise.
     */
    fun isPrerequisiteMissing(status: LocationPermissionStatus): Boolean {
        // Every other predicate here builds on this check. Any status other than
        // ALL_PREREQUISITE_MET, including a newly added enum value, counts as missing.
        return status != ALL_PREREQUISITE_MET
    }

    /**
     * For the given [status], which consists of all prerequisites we need for arrival, including the exact alarm,
     * bluetooth, and location permissions/services, returns the text for the location error.
     */
    fun getLocationWarningText(context: Context, status: LocationPermissionStatus): String {
        val whileUsing = context.getString(R.string.wp_permissions_location_Android_while_using)
        // On Android 12+ the status is ignored and one combined warning is always shown.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Below Android 12, only a missing background permission gets the 'while using'
            // wording. Every other status, including ALL_PREREQUISITE_MET, gets the denied
            // warning.
            if (status == MISSING_BACKGROUND_LOCATION_PERMISSION) {
                context.getString(
                    R.string.wp_appointment_arrival_permissions_activity_location_warning_android,
                    whileUsing
                )
            } else {
                context.getString(
                    R.string.wp_appointment_arrival_permissions_activity_location_permission_denied_warning_android
                )
            }
        } else {
            context.getString(
                R.string.wp_appointment_arrival_permissions_activity_location_warning_android_all
            )
        }
    }

    /**
     * Returns true on Android 12+ when [skipPermissionCheck] is set and a prerequisite other than location services
     * is missing. Otherwise, returns false.
     */
    fun shouldShowPrecisePrompt(skipPermissionCheck: Boolean, status: LocationPermissionStatus): Boolean {
        // All four conditions must hold. MISSING_LOCATION_SERVICE is excluded because it concerns
        // the device setting rather than a permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                skipPermissionCheck && isPrerequisiteMissing(status) && status != MISSING_LOCATION_SERVICE
    }

    /**
     * Returns true if all prerequisites are met, or on Android 12+ if [skipPermissionCheck] is not set and the
     * background location permission group is granted.
     */
    fun needsBackgroundLocationPermission(
        context: Context,
        skipPermissionCheck: Boolean,
        status: LocationPermissionStatus
    ): Boolean {
        // True on any SDK when nothing is missing. Otherwise true only on Android 12+ with checks
        // not skipped and BACKGROUND_LOCATION granted. On 12+ with a missing prerequisite and
        // checks not skipped, this and needsBackgroundLocationSettings are never both true and
        // never both false.
        return !isPrerequisiteMissing(status) || (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        !skipPermissionCheck &&
                        PermissionUtil.isGroupGranted(context, PermissionGroup.BACKGROUND_LOCATION)
                )
    }

    /**
     * Returns true on Android 12+ when a prerequisite is missing, [skipPermissionCheck] is not set and the location
     * permission group is not granted.
     */
    fun needsLocationPermission(context: Context, skipPermissionCheck: Boolean, status: LocationPermissionStatus): Boolean {
        // On Android 12+ with a missing prerequisite and checks not skipped, this is the exact
        // opposite of isLocationPermissionSatisfied. Below Android 12 it is always false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                isPrerequisiteMissing(status) &&
                !skipPermissionCheck &&
                !PermissionUtil.isGroupGranted(context, PermissionGroup.LOCATION)
    }

    /** Returns true if and only if we need to direct the user to background location settings in this run. */
    fun needsBackgroundLocationSettings(
        context: Context,
        skipPermissionCheck: Boolean,
        status: LocationPermissionStatus
    ): Boolean {
        // Same guard as needsLocationPermission, but keyed on BACKGROUND_LOCATION instead of
        // LOCATION.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                isPrerequisiteMissing(status) &&
                !skipPermissionCheck &&
                !PermissionUtil.isGroupGranted(context, PermissionGroup.BACKGROUND_LOCATION)
    }

    /**
     * Returns true on Android 12+ if all prerequisites are met, or if [skipPermissionCheck] is not set and the
     * location permission group is granted. Otherwise, returns false.
     */
    fun isLocationPermissionSatisfied(context: Context, skipPermissionCheck: Boolean, status: LocationPermissionStatus): Boolean {
        // Below Android 12 this is always false, even when every prerequisite is met.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (!isPrerequisiteMissing(status) ||
                        (!skipPermissionCheck && PermissionUtil.isGroupGranted(context, PermissionGroup.LOCATION)))
    }

    /**
     * Returns true if [skipPermissionCheck] is not set and a prerequisite other than location services is missing.
     */
    fun shouldShowBluetoothPrompt(skipPermissionCheck: Boolean, status: LocationPermissionStatus): Boolean {
        // Unlike shouldShowPrecisePrompt, this has no SDK check and requires the skip flag to be
        // unset rather than set. For the same inputs on Android 12+ with a missing, non-service
        // prerequisite, exactly one of the two prompts is true.
        return !skipPermissionCheck &&
                isPrerequisiteMissing(status) &&
                status != MISSING_LOCATION_SERVICE
    }

    /** Returns the text for the location 'learn more' link. */
    fun getLocationLearnMoreText(context: Context): String {
        val appName = context.getString(R.string.app_name)
        val always = context.getString(R.string.wp_permissions_location_Android_always)
        val p1 = context.getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1, appName)

        // Both variants take the 'always' word as the first format argument and the app name as
        // the second. Translations must keep placeholders matching that order.
        val paragraph1 =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getString(
                    R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1_precise,
                    always,
                    appName
                )
            } else {
                context.getString(
                    R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1_always,
                    always,
                    appName
                )
            }

        // Paragraphs are separated by one blank line, for example "P1\n\nP2".
        return TextUtils.join(
            "\n\n",
            arrayOf(
                paragraph1,
                context.getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_p2, appName)
            )
        )
    }

    /** Returns the text for an 'always' location confirmation dialog. */
    fun getAlwaysLocationConfirmationText(context: Context): String {
        val always = context.getString(R.string.wp_permissions_location_Android_always)
        // The localized 'always' word is passed in so the confirmation quotes the same term used
        // on the buttons.
        return context.getString(
            R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android_always,
            always
        )
    }

    /** Returns the text for a confirmation dialog when the user denies precise location permission */
    fun getPreciseLocationConfirmationError(context: Context): String {
        return context.getString(
            R.string.wp_appointment_arrival_permissions_activity_location_confirmation_error_android_precise
        )
    }

    /** Returns the text for a confirmation dialog when the user denies 'always' location permission */
    fun getAlwaysLocationErrorText(context: Context): String {
        val always = context.getString(R.string.wp_permissions_location_Android_always)
        // Formatted with the same 'always' word as the confirmation text, so both dialogs name the
        // option identically.
        return context.getString(
            R.string.wp_appointment_arrival_permissions_activity_location_error_android_always,
            always
        )
    }

    /** Returns the instruction text. */
    fun getPermissionInstructions(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_instructions)
    }

    /** Returns the title text for the Location section. */
    fun getLocationPermissionTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_title_android)
    }

    /** Returns the instructions text for getting precise location permission. */
    fun getPreciseLocationInstructions(context: Context): String {
        val always = context.getString(R.string.wp_permissions_location_Android_always)
        // The precise instructions also quote the 'always' word, even though they concern precise
        // location.
        return context.getString(
            R.string.wp_appointment_arrival_permissions_activity_location_instructions_android_precise,
            always
        )
    }

    /** Returns the confirmation text for precise location. */
    fun getLocationConfirmationText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android_precise)
    }

    /** Returns the text for the exact alarm button. */
    fun getExactAlarmButtonText(context: Context): String {
        return context.getString(
            R.string.wp_appointment_arrival_permissions_activity_turn_on_exact_alarm_button_android
        )
    }

    /** Returns the confirmation text for enabling exact alarm. */
    fun getExactAlarmConfirmationText(context: Context): String {
        return context.getString(
            R.string.wp_appointment_arrival_permissions_activity_exact_alarm_confirmation_android
        )
    }

    /** Returns the title for the exact alarm section. */
    fun getExactAlarmTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_exact_alarm_title)
    }

    /** Returns the text for the exact alarm 'learn more' link. */
    fun getExactAlarmLearnMoreText(context: Context): String {
        // The app name is the only format argument. Paragraph two takes none.
        val paragraph1 = context.getString(
            R.string.wp_appointment_arrival_permissions_activity_exact_alarm_learnmore_p1,
            context.getString(R.string.app_name)
        )
        return TextUtils.join(
            "\n\n",
            arrayOf(
                paragraph1,
                context.getString(R.string.wp_appointment_arrival_permissions_activity_exact_alarm_learnmore_p2)
            )
        )
    }

    /**
     * Returns the bluetooth name accessibility text.
     */
    fun getBluetoothNameAccessibility(context: Context): String {
        return context.getString(R.string.wp_bluetooth_name_accessibility)
    }

    /**
     * Returns the bluetooth name.
     */
    fun getBluetoothName(context: Context): String {
        return context.getString(R.string.wp_bluetooth_name)
    }

    /**
     * Returns the bluetooth confirmation text.
     */
    fun getBluetoothConfirmationText(context: Context): String {
        return context.getString(
            R.string.wp_appointment_arrival_permissions_activity_bluetooth_confirmation_android
        )
    }

    /**
     * Returns the bluetooth 'learn more' text.
     */
    fun getBluetoothLearnMoreText(context: Context): String {
        val appName = context.getString(R.string.app_name)
        // Three paragraphs separated by blank lines. The first and third are formatted with the
        // app name; the second takes no argument.
        return TextUtils.join(
            "\n\n",
            arrayOf(
                context.getString(
                    R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p1,
                    appName
                ),
                context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p2),
                context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p3, appName)
            )
        )
    }

    /** Returns the enable button text */
    fun getEnableButtonText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_enable_button)
    }

    /** Returns the decline button text */
    fun getDeclineButtonText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_decline_button)
    }

    /** Returns the learn more button text */
    fun getLearnMoreButtonText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_learnmore_button)
    }

    /**
     * Builds the accessible string for the enablement button. [enabledFlags] maps to the different states of missing
     * prerequisites for arrival.
     */
    fun buildEnableButtonLabel(context: Context, enabledFlags: Int): String {
        // The base 'enable' text always comes first. The suffix is appended with no separator, so
        // each suffix string must carry its own leading spacing or punctuation.
        val sb = StringBuilder(context.getString(R.string.wp_appointment_arrival_enable_button))
        // Values 0 through 6 each append one fixed description of what is missing. Any other
        // value, including 7 or a negative number, leaves only the base label.
        when (enabledFlags) {
            // Zero appends the text listing location, Bluetooth and alarm together.
            0 -> {
                sb.append(
                    context.getString(
                        R.string.wp_appointment_arrival_accessibility_enable_button_location_bluetooth_alarm_missing
                    )
                )
            }
            1 -> {
                sb.append(
                    context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_alarm_missing)
                )
            }
            2 -> {
                sb.append(
                    context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_alarm_bluetooth_missing)
                )
            }
            3 -> {
                sb.append(
                    context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_alarm_missing)
                )
            }
            4 -> {
                sb.append(
                    context.getString(
                        R.string.wp_appointment_arrival_accessibility_enable_button_location_bluetooth_missing
                    )
                )
            }
            5 -> {
                sb.append(
                    context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_missing)
                )
            }
            6 -> {
                sb.append(
                    context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_bluetooth_missing)
                )
            }
            else -> {}
        }
        return sb.toString()
    }
}
