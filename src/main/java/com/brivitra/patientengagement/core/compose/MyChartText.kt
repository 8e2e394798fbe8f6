package com.brivitra.patientengagement.core.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.layoutId
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.MyChartTextView

/**
 * Composable that displays text
 *
 * @param text Text to display
 * @param modifier Modifier to apply to the parent container
 * @param fontRamp Context font ramp; defaults to [FontRamp.Body]
 * @param textAlign Text alignment
 * @param overflow Behavior if the text overflows past the container size
 * @param maxLines Maximum number of text lines that will be displayed
 */
@Composable
fun MyChartText(
    text: String,
    modifier: Modifier = Modifier,
    fontRamp: FontRamp = FontRamp.Body,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    // Arguments are positional and must follow MyChartCoreText's order: modifier, resourceId,
    // text, segments, color, fontSize.
    MyChartCoreText(
        modifier,
        null,
        text,
        null,
        null,
        null,
        fontRamp,
        textAlign,
        overflow,
        maxLines
    )
}

/**
 * Composable that displays text from resource
 *
 * @param resId Resource ID of the text to display
 * @param modifier Modifier to apply to the parent container
 * @param fontRamp Context font ramp; defaults to [FontRamp.Body]
 * @param textAlign Text alignment
 * @param overflow Behavior if the text overflows past the container size
 * @param maxLines Maximum number of text lines that will be displayed
 */
@Composable
fun MyChartText(
    resId: Int,
    modifier: Modifier = Modifier,
    fontRamp: FontRamp = FontRamp.Body,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    MyChartCoreText(
        modifier,
        resId,
        null,
        null,
        null,
        null,
        fontRamp,
        textAlign,
        overflow,
        maxLines
    )
}

/**
 * Composable that displays text
 *
 * @param text Text to display
 * @param modifier Modifier to apply to the parent container
 * @param color Color of the displayed text
 * @param fontRamp Context font ramp; defaults to [FontRamp.Body]
 * @param textAlign Text alignment
 * @param overflow Behavior if the text overflows past the container size
 * @param maxLines Maximum number of text lines that will be displayed
 */
@Composable
fun MyChartText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color,
    fontRamp: FontRamp = FontRamp.Body,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    // Only color is overridden; size and weight still come from the font ramp.
    MyChartCoreText(
        modifier,
        null,
        text,
        null,
        color,
        null,
        fontRamp,
        textAlign,
        overflow,
        maxLines
    )
}

/**
 * Composable that displays text
 *
 * @param segments List of text segments to display
 * @param modifier Modifier to apply to the parent container
 * @param textAlign Text alignment
 * @param overflow Behavior if the text overflows past the container size
 * @param maxLines Maximum number of text lines that will be displayed
 */
@Composable
fun MyChartText(
    segments: List<MyChartTextSegment>,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    // No fontRamp is passed here, so the Body ramp supplies the base color, size and weight that
    // each segment's applyTo builds on.
    MyChartCoreText(
        modifier,
        null,
        null,
        segments,
        null,
        null,
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines
    )
}

@Composable
private fun MyChartCoreText(
    modifier: Modifier = Modifier,
    resourceId: Int? = null,
    text: String? = null,
    segments: List<MyChartTextSegment>? = null,
    color: Color? = null,
    fontSize: TextUnit? = null,
    fontRamp: FontRamp = FontRamp.Body,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    val textBuilder = AnnotatedString.Builder()

    // Only the first non-null source is shown, so text wins over resourceId, which wins over
    // segments. If all three are null, an empty string is rendered.
    when {
        text != null -> {
            textBuilder.append(text)
        }
        resourceId != null -> {
            // stringResource reads the current configuration, so it only works inside composition
            // and is re-read when the locale changes.
            textBuilder.append(stringResource(id = resourceId))
        }
        segments != null -> {
            segments.forEach { it.applyTo(textBuilder) }
        }
    }

    val textView = textBuilder.toAnnotatedString()

    Text(
        text = textView,
        modifier = modifier,
        color = color ?: Color(MyChartTextView.findTextStyle(fontRamp).getColor(false)),
        fontSize = fontSize ?: MyChartTextView.findTextStyle(fontRamp).getFontSize().sp,
        fontWeight = MyChartTextView.findTextStyle(fontRamp).getFontWeight().toCompose(),
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines
    )
}

/**
 * Represents the title text style of MyChart activities.
 *
 * @param text Title text to display
 * @param theme IPETheme object to get the BAR_TEXT_COLOR from
 */
@Composable
fun MyChartActivityTitleText(text: String, theme: IPETheme) {
    // The layoutId string lets a ConstraintLayout parent place this text by that id. The heading
    // semantics let accessibility services announce the title as a heading.
    MyChartCoreText(
        modifier = Modifier
            .padding(start = 8.dp)
            .layoutId("MyChartActivityTitleText")
            .semantics { heading() },
        text = text,
        color = theme.getBrandedColor(IPETheme.BrandedColor.BAR_TEXT_COLOR),
        // Size is given in dp so the title does not follow the user's font scale
        fontSize = with(LocalDensity.current) { 18.dp.toSp() },
        textAlign = TextAlign.Left,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * Composable that displays HTML text (bold, italics, links) styled by the given font ramp.
 *
 * @param htmlText HTML text to display
 * @param modifier Modifier to apply to the parent container
 * @param material3FontRamp Context font ramp; defaults to [FontRamp.Body]
 */
@Composable
fun text(htmlText: String, modifier: Modifier = Modifier, material3FontRamp: FontRamp = FontRamp.Body) {
    val style = MyChartTextView.findTextStyle(material3FontRamp)
    Text(
        text = AnnotatedString.fromHtml(htmlText),
        modifier = modifier,
        color = Color(style.getColor(false)),
        fontSize = style.getFontSize().sp,
        fontWeight = style.getFontWeight().toCompose()
    )
}
