package epic.mychart.android.library.accountsettings.accountsettings

/**
 * The loads that keep the account-settings screen busy (see AccountSettingsManager.startLoading).
 */
enum class AccountSettingsLoadingEnum {
    PatientPreferences,
    TwoFactorInformation,
    MyChartCentralSync,
    DeviceInformation,
    Other
}
