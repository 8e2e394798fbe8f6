package com.brivitra.patientengagement.core.compose

/**
 * Extra styling that a [MyChartTextSegment] can apply on top of its font ramp.
 */
enum class MyChartTextSegmentAttribute {
    /** Underlines the segment. */
    UNDERLINE,

    /** Draws the segment in bold, whatever the ramp's weight. */
    BOLD
}
