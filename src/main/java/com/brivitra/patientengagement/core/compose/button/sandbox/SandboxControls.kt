/*
 * Stateless form controls for a button sandbox screen. Each control takes its current value and a
 * callback, and nothing changes until the caller passes the new value back in. The corner picker
 * reads a null mask as all corners. Each quadrant sends its corner key to toggleMaskedCorner and
 * forwards the result to onMask. The compact color field sends colors through one onColor
 * callback, either from preset swatches or from hex text that parseHexColor accepts.
 */
package com.brivitra.patientengagement.core.compose.button.sandbox

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.model.MaskedCorners

/**
 * Form controls used by the button sandbox: labeled rows, switches, sliders, segmented
 * choices, color fields and a masked-corner picker.
 */

@Composable
internal fun Controls(content: @Composable ColumnScope.() -> Unit) = Column(
    verticalArrangement = Arrangement.spacedBy(4.dp),
    content = content,
)

/** "Custom colors?" switch gating the fill, text and icon color rows. */
@Composable
internal fun CustomColorControls(
    showCustom: Boolean,
    onUseCustomChange: (Boolean) -> Unit,
    customBackground: Color,
    onCustomFill: (Color) -> Unit,
    customText: Color,
    onCustomText: (Color) -> Unit,
    customIcon: Color,
    onCustomIcon: (Color) -> Unit,
) = Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    // The switch only reports the change through onUseCustomChange. The rows below appear or
    // vanish only when the caller passes the new showCustom value back in.
    FormRow(label = "Custom colors?") {
        Switch(checked = showCustom, onCheckedChange = onUseCustomChange)
    }
    // When off, the three color rows leave composition, but their colors still belong to the
    // caller, so turning the switch back on shows the same values.
    if (showCustom) {
        FormRow(label = "Fill") {
            ColorFieldCompact(customBackground, onCustomFill)
        }
        FormRow(label = "Text") {
            ColorFieldCompact(customText, onCustomText)
        }
        FormRow(label = "Icon") {
            ColorFieldCompact(customIcon, onCustomIcon)
        }
    }
}

/** Elevated card holding a section title and its controls, so cohorts read as groups. */
@Composable
internal fun SectionCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) = ElevatedCard {
    // Padding is applied before fillMaxWidth, so the 8dp inset stays inside the card's full width.
    Column(
        modifier = Modifier
            .padding(8.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // Content runs in this Column's scope, so each child the caller emits gets the 12dp
        // spacing after the title.
        content()
    }
}

/** A left-aligned row: a label with a minimum width, then the control beside it. */
@Composable
internal fun FormRow(
    label: String,
    labelWidth: Dp = 140.dp,
    content: @Composable RowScope.() -> Unit,
) = Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(16.dp),
) {
    // widthIn sets only a minimum. Labels shorter than 140dp still line controls up in a column
    // across rows, and a longer label pushes its control right instead of being cut.
    MinWidthBox(labelWidth) {
        Text(text = label)
    }
    // weight(1f) gives the control all the width left after the label and the 16dp gap.
    Row(
        modifier = Modifier.weight(1f),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A label above a row of filter chips, one per option. */
@Composable
internal fun Segmented(
    label: String,
    options: List<Pair<String, Any>>,
    selected: Any,
    onSelected: (Any) -> Unit,
) = Column {
    Text(text = label)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is highlighted when its value equals selected by ==, so values need meaningful
        // equality. Two options with equal values would both show as selected.
        options.forEach { (optionLabel, value) ->
            FilterChip(
                selected = selected == value,
                onClick = { onSelected(value) },
                label = { Text(optionLabel) },
            )
        }
    }
}

/** Slider with a trailing slot (e.g. the current value) to its right. */
@Composable
internal fun SliderWithTrailingLabel(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    trailing: @Composable () -> Unit,
) = Row(
    verticalAlignment = Alignment.CenterVertically,
) {
    // The slider takes the remaining width, so the trailing slot keeps its natural size after the
    // 8dp spacer.
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.weight(1f),
        valueRange = valueRange,
        steps = steps,
    )
    Spacer(Modifier.width(8.dp))
    trailing()
}

/** Switch + label in one row: label flexes, switch anchors to the trailing edge. */
@Composable
internal fun LabeledSwitch(
    label: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    onCheckedChange: (Boolean) -> Unit,
) = Row(
    modifier = modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(text = label)
    // The weighted spacer soaks up all free width, pushing the switch to the trailing edge however
    // short the label is.
    Spacer(Modifier.weight(1f))
    Switch(checked = checked, onCheckedChange = onCheckedChange)
}

/** Box with a minimum width; content sits vertically centered at the start. */
@Composable
internal fun MinWidthBox(
    width: Dp,
    content: @Composable BoxScope.() -> Unit,
) = Box(modifier = Modifier.widthIn(min = width), contentAlignment = Alignment.CenterStart, content = content)

/** Circular four-quadrant picker: tapping a quadrant toggles that corner. */
@Composable
internal fun MaskedCornerPicker(
    corners: MaskedCorners?,
    onMask: (MaskedCorners?) -> Unit,
    size: Dp = 64.dp,
) {
    // Each of the two rows is half the picker's height, so together they fill the circle, e.g.
    // 32dp each for the 64dp default.
    val half = size / 2
    // A null mask is shown with every quadrant checked, the same default toggleMaskedCorner
    // applies before flipping a corner.
    val mask = corners ?: MaskedCorners.all
    Column {
        Box(
            modifier = Modifier
                .size(size)
                .border(2.dp, Color.Gray, CircleShape)
                .clip(CircleShape),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                Row(
                    modifier = Modifier.height(half),
                ) {
                    // The raw corners value is passed, not mask. toggleMaskedCorner does its own
                    // null-to-all defaulting, so both give the same result.
                    Quadrant(
                        checked = mask.absolute.topLeft,
                        modifier = Modifier.weight(1f),
                        onClick = { onMask(toggleMaskedCorner(corners, MASKED_CORNER_TOP_LEFT)) },
                    )
                    Quadrant(
                        checked = mask.absolute.topRight,
                        modifier = Modifier.weight(1f),
                        onClick = { onMask(toggleMaskedCorner(corners, MASKED_CORNER_TOP_RIGHT)) },
                    )
                }
                Row(
                    modifier = Modifier.height(half),
                ) {
                    Quadrant(
                        checked = mask.absolute.bottomLeft,
                        modifier = Modifier.weight(1f),
                        onClick = { onMask(toggleMaskedCorner(corners, MASKED_CORNER_BOTTOM_LEFT)) },
                    )
                    Quadrant(
                        checked = mask.absolute.bottomRight,
                        modifier = Modifier.weight(1f),
                        onClick = { onMask(toggleMaskedCorner(corners, MASKED_CORNER_BOTTOM_RIGHT)) },
                    )
                }
            }
            // Crosshair guides: lines bisecting the picker into the four quadrants.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(1.dp),
            ) {
                // Horizontal 1dp line through the center, splitting top quadrants from bottom
                // ones.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .align(Alignment.Center)
                        .background(Color.Gray.copy(alpha = 0.5f)),
                )
                // Vertical 1dp line through the center, splitting left quadrants from right ones.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .width(1.dp)
                        .align(Alignment.Center)
                        .background(Color.Gray.copy(alpha = 0.5f)),
                )
            }
        }
    }
}

/** A single tappable quadrant cell of [MaskedCornerPicker]. */
@Composable
internal fun Quadrant(
    checked: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) = Box(
    modifier = modifier
        .fillMaxHeight()
        .background(if (checked) Color.DarkGray else Color.White)
        .clickable(onClick = onClick),
)

/**
 * Compact color editor: a scrollable row of preset swatches beside a hex text field. Both report
 * through onColor, and neither keeps the chosen color itself.
 */
@Composable
internal fun ColorFieldCompact(
    value: Color,
    onColor: (Color) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The swatch row scrolls sideways when it doesn't fit, and it shares the width equally
        // with the text field through matching weights.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Eight fixed presets. Tapping one sends exactly that color, and once the caller
            // passes it back, the hex field resets to it through the remember key below.
            listOf(
                Color(0xFF1976D2), Color(0xFFEF5350), Color(0xFF26A69A), Color(0xFF6D4C41),
                Color(0xFF9E9E9E), Color(0xFFFFC107), Color(0xFF7E57C2), Color(0xFF90CAF9),
            ).forEach { color ->
                Box(
                    Modifier
                        .size(24.dp)
                        .background(color, CircleShape)
                        .border(1.dp, Color.Black.copy(alpha = 0.1f), CircleShape)
                        .clickable { onColor(color) },
                )
            }
        }
        // The draft is keyed on value, so an outside change rewrites the text. The mask drops
        // alpha, so a color with ARGB 0x801976D2 shows as "#1976D2". When typed hex parses to a
        // different color and the caller passes it back, the draft is reformatted to uppercase six
        // digits.
        var draft by remember(value) { mutableStateOf(String.format("#%06X", 0xFFFFFF and value.toArgb())) }
        // Every keystroke updates the draft, but onColor fires only when the text parses. Partial
        // or malformed input stays visible without changing the color.
        TextField(
            value = draft,
            onValueChange = { text ->
                draft = text
                parseHexColor(text)?.let(onColor)
            },
            modifier = Modifier
                .widthIn(min = 120.dp)
                .weight(1f),
            label = { Text("Hex") },
            singleLine = true,
        )
    }
}

/** Parses "#RRGGBB"/"#AARRGGBB"; null on anything malformed. */
private fun parseHexColor(hex: String): Color? {
    // Surrounding whitespace and one leading '#' are removed, so " #1976d2 " and "1976D2" both
    // reach the same parse.
    val cleaned = hex.trim().removePrefix("#")
    return try {
        // Non-hex characters or an empty string make toLong throw, and the catch below turns that
        // into null. The length check runs after the parse.
        val argb = cleaned.toLong(radix = 16)
        when (cleaned.length) {
            // Six digits are RGB only: an opaque alpha byte is ORed in, so "1976D2" becomes
            // 0xFF1976D2.
            6 -> Color(0xFF000000.toInt() or argb.toInt())
            // Eight digits already carry alpha in the top byte. toInt keeps the low 32 bits, so
            // "80FF0000" becomes a half-transparent red.
            8 -> Color(argb.toInt())
            else -> null
        }
    } catch (e: Throwable) {
        // Any parse failure gives null, and the caller takes that to mean no color change.
        null
    }
}

/** Corner keys accepted by [toggleMaskedCorner]. */
private const val MASKED_CORNER_TOP_LEFT = "tl"
private const val MASKED_CORNER_TOP_RIGHT = "tr"
private const val MASKED_CORNER_BOTTOM_LEFT = "bl"
private const val MASKED_CORNER_BOTTOM_RIGHT = "br"

/**
 * Toggles a single corner of [current] (null counts as [MaskedCorners.all]); returns null when
 * the result covers all corners.
 */
internal fun toggleMaskedCorner(
    current: MaskedCorners?,
    which: String,
): MaskedCorners? {
    // No mask counts as all four corners, so the first tap on a null mask removes that corner.
    val mask = current ?: MaskedCorners.all
    // Any key other than the first three falls through to bottomRight.
    val bit = when (which) {
        MASKED_CORNER_TOP_LEFT -> MaskedCorners.topLeft
        MASKED_CORNER_TOP_RIGHT -> MaskedCorners.topRight
        MASKED_CORNER_BOTTOM_LEFT -> MaskedCorners.bottomLeft
        else -> MaskedCorners.bottomRight
    }
    // xor flips only the chosen corner bit: a set corner is cleared and a cleared one is set.
    // Tapping top-left twice goes from all corners, to all but top-left, then back to all.
    val next = mask xor bit
    // A result that covers every corner is returned as null, so a full mask is always held as
    // null, matching how null is read above.
    return if (next.isAllCorners) null else next
}
