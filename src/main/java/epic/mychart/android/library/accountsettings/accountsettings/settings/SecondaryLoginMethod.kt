package epic.mychart.android.library.accountsettings.accountsettings.settings

/**
 * The secondary login a [SecondaryLoginSettings] row manages.
 */
enum class SecondaryLoginMethod {
    PASSCODE,
    BIOMETRIC
}
