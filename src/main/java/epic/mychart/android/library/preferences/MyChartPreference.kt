/*
 * Enumerates the keys that identify each debug-settings entry; the preference classes branch on
 * these keys to decide what to read, write or perform.
 */
package epic.mychart.android.library.preferences

/**
 * Enum containing keys to identify preferences
 */
enum class MyChartPreference {
    EnableScreenShots,
    About,
    EnableCustomServer,
    CustomServerAddress,
    CustomLocale,
    ToolTips,
    AllowAllLocales,
    EnableHealthDataDebugSwitch,
    EnableHealthConnectSwitch,
    EnableWebViewCache,
    /**
     * The three cache-clearing keys are handled as actions in ActionPreference.performAction
     * rather than as stored values.
     */
    ClearWebViewCache,
    ClearRamWebViewCache,
    ClearDiscWebViewCache,
    InternalPhonebook,
    AppReviewMode,
    DemoMode,
    SaveUsernameDisabled,
    UseLegacyAuthentication,
    DisableLoggingOfMismatchedResponses,
    DocumentUpdateLastEulaConsentInstant,
    DocumentUpdateLastEulaUpdateInstantOverride,
    DocumentUpdateLastPrivacyPolicyConsentInstant,
    DocumentUpdateLastPrivacyPolicyUpdateInstantOverride,
    AgeVerificationTestStatus
}
