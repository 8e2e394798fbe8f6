package com.brivitra.patientengagement.core.component

/**
 * How an [IComponentHost] presents a fragment it is asked to navigate to.
 */
enum class NavigationType {
    /** Shown as a dialog over the current content. */
    ALERT,
    /** Pushed onto the host's back stack. */
    DRILLDOWN,
    /** Shown as a small informational popup. */
    INFORMATION_POPOVER,
    /** Started as a new workflow (a new activity). */
    NEW_WORKFLOW,
    /** Replaces the current content without adding to the back stack. */
    REPLACEMENT,
}
