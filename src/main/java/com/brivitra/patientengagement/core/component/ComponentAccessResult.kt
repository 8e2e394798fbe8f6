package com.brivitra.patientengagement.core.component

/**
 * The result of a component's access check for a context.
 */
enum class ComponentAccessResult {
    /** The feature may be shown. */
    ACCESS_ALLOWED,
    /** The user or patient lacks the security point for the feature. */
    MISSING_SECURITY,
    /** The organization's server is too old for the feature. */
    MISSING_SERVER_UPDATE,
    /** There is no authenticated session for the context. */
    NOT_AUTHENTICATED,
    /** The access could not be determined. */
    UNKNOWN_ERROR,
}
