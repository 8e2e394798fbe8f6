package com.brivitra.patientengagement.core.session.theme

/**
 * The state of loading the branding images.
 */
enum class ImageLoadStatus {
    UNKNOWN,
    LOADING,
    SUCCESS,
    FAILURE,
}
