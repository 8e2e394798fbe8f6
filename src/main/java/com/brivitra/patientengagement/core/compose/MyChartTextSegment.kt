package com.brivitra.patientengagement.core.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.MyChartTextView

/**
 * Data class representing a text segment with styling information
 *
 * @property text The text content to display
 * @property fontRamp The FontRamp for the text styling
 * @property attributes Optional additional style attributes (underline, bold, etc.)
 * @property overrideColor Optional override for the text color (ARGB format)
 * @property overrideFontSizeRef Optional override for the font size reference
 * @property link Optional LinkAnnotation for clickable links
 */
data class MyChartTextSegment(
    val text: String,
    val fontRamp: FontRamp,
    val attributes: List<MyChartTextSegmentAttribute> = emptyList(),
    val overrideColor: Int? = null,
    val overrideFontSizeRef: FontRamp? = null,
    val link: LinkAnnotation? = null,
) {
    /**
     * Apply this segment's styling to an [AnnotatedString.Builder]
     *
     * @param builder The AnnotatedString.Builder to apply styling to
     */
    @Suppress("CyclomaticComplexMethod")
    fun applyTo(builder: AnnotatedString.Builder) {
        // Size, weight and the default color all come from this ramp unless overridden below.
        val textStyle = MyChartTextView.findTextStyle(fontRamp)

        // overrideColor is read as an ARGB Int and replaces the ramp's color outright.
        val color = Color(overrideColor ?: textStyle.getColor(false))

        // Determine font size using override if present
        val finalFontSize = if (overrideFontSizeRef != null) {
            // Only the size comes from this other ramp; color and weight still follow fontRamp.
            MyChartTextView.findTextStyle(overrideFontSizeRef).getFontSize()
        } else {
            textStyle.getFontSize()
        }.sp

        val decoration = if (attributes.contains(MyChartTextSegmentAttribute.UNDERLINE)) {
            TextDecoration.Underline
        } else {
            TextDecoration.None
        }

        // BOLD forces bold whatever the ramp says; otherwise the ramp's own weight is converted to
        // a Compose weight.
        val finalFontWeight = if (attributes.contains(MyChartTextSegmentAttribute.BOLD)) {
            FontWeight.Bold
        } else {
            textStyle.getFontWeight().toCompose()
        }

        val spanStyle = SpanStyle(
            color = color,
            fontSize = finalFontSize,
            fontWeight = finalFontWeight,
            textDecoration = decoration,
        )

        // The link, when present, covers exactly this segment's text and is nested inside its
        // style.
        builder.withStyle(spanStyle) {
            if (link != null) {
                withLink(link) {
                    append(text)
                }
            } else {
                append(text)
            }
        }
    }

    companion object {
        /**
         * Splits a string on occurrences of substrings matching those specified in [substringsToStyle].
         * Uses [String.replace] with the sequence `~|~<substring>~|~` as the break point, then splits on that sequence.
         */
        private fun splitByMarkers(text: String, substringsToStyle: List<String>): List<String> {
            // Example: "Call 911 now" with ["911"] becomes "Call ~|~911~|~ now" and splits into
            // ["Call ", "911", " now"]. A match at either end, or two adjacent matches, yields
            // empty parts. Text that already contains the break sequence is split there as well.
            val breakSequence = "~|~"
            var breakpointAppendedText = text

            // Replacements run in list order on the already-marked text, so a later target can
            // also match inside a span marked by an earlier one.
            substringsToStyle.forEach { substring ->
                breakpointAppendedText = breakpointAppendedText.replace(
                    oldValue = substring,
                    newValue = "$breakSequence$substring$breakSequence",
                    ignoreCase = false,
                )
            }

            return breakpointAppendedText.split(breakSequence)
        }

        /**
         * Creates a [List] of [MyChartTextSegment] where all occurrences of [substringToStyle] are split out and styled.
         *
         * @param text The text to split into segments
         * @param substringToStyle The string to find and split
         * @param textStyle Segment to use for normal text
         * @param substringStyle Segment to use for matched content
         * @return A [List] of text segments
         */
        fun styleSubstring(
            text: String,
            substringToStyle: String,
            textStyle: MyChartTextSegment,
            substringStyle: MyChartTextSegment,
        ): List<MyChartTextSegment> {
            // Same as createStyledSegments with a single target.
            return createStyledSegments(text, listOf(substringToStyle), textStyle, substringStyle)
        }

        /**
         * Creates a [List] of [MyChartTextSegment] where all occurrences of any string in [substringsToStyle] are split out and styled.
         *
         * @param text The text to split into segments
         * @param substringsToStyle The strings to find and split
         * @param textStyle Segment to use for normal text
         * @param substringStyle Segment to use for matched content
         * @return A [List] of text segments
         */
        fun createStyledSegments(
            text: String,
            substringsToStyle: List<String>,
            textStyle: MyChartTextSegment,
            substringStyle: MyChartTextSegment,
        ): List<MyChartTextSegment> {
            val segments = mutableListOf<MyChartTextSegment>()
            // Matching here ignores case, while the split above is case-sensitive. Empty parts
            // still become segments. overrideFontSizeRef is not copied, so every segment takes its
            // size from the chosen fontRamp.
            splitByMarkers(text, substringsToStyle).forEach { part ->
                if (substringsToStyle.any { it.equals(part, ignoreCase = true) }) {
                    segments.add(
                        MyChartTextSegment(
                            text = part,
                            fontRamp = substringStyle.fontRamp,
                            attributes = substringStyle.attributes,
                            overrideColor = substringStyle.overrideColor,
                            link = substringStyle.link,
                        ),
                    )
                } else {
                    segments.add(
                        MyChartTextSegment(
                            text = part,
                            fontRamp = textStyle.fontRamp,
                            attributes = textStyle.attributes,
                            overrideColor = textStyle.overrideColor,
                            link = textStyle.link,
                        ),
                    )
                }
            }
            return segments
        }
    }
}
