package com.brivitra.patientengagement.core.deeplink

/**
 * The keys of the extra values a deep link carries besides its URL.
 */
enum class DeepLinkParam {
    /** The patient's WPR id (account id) the deep link is for. */
    WprId,
    /** The encrypted account id the deep link is for. */
    EncryptedAccountId,
    /** The organization id the deep link is for. */
    OrgId,
    /** The id of the remote (linked) organization the deep link is for. */
    RemoteOrgId,
    /** The name of the remote organization. */
    RemoteOrgName,
    /** The logo URL of the remote organization. */
    RemoteOrgImageUrl,
    /** The context the deep link was opened from. */
    Context,
    /** An [IDeepLinkLoader] that loads data before the deep link opens. */
    DataLoader,
    /** An [IDeepLinkAlertProvider] that supplies the alert shown for the deep link. */
    AlertProvider,
}
