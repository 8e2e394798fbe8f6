/*
 * Enumerates eight deep-link option constants that carry no values or behavior, so callers can
 * only compare them by identity.
 */
package com.brivitra.patientengagement.core.deeplink

enum class DeepLinkOption {
    SwitchPersonContext,
    RetrieveExtraDataFromServer,
    ShowAlertForMismatchedOrg,
    SuppressH2GUnsupportedAlert,
    ExternalDeepLink,
    FromFeatureAndCodeModule,
    AwaitSecurity,
    FromWebView
}
