package com.brivitra.patientengagement.core.component

/**
 * The kind of application hosting the components.
 */
enum class ApplicationType {
    MyChart,
    Bedside,
}
