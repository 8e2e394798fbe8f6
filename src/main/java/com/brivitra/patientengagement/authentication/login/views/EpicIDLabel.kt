package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.brivitra.patientengagement.authentication.R.string
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * Global define to handle text amount of animation time. Combined with [expandVertically], [shrinkVertically], [fadeIn], [fadeOut] to
 * enter and exit.
 */
private const val animationDuration = 1000
/**
 * Displays the Epic ID logo with an animation.
 *
 * This composable function uses AnimatedVisibility to fade the Epic ID logo in and out based on the `visible` parameter.
 * It includes a Heart Key icon that also fades in and out alongside the Epic ID logo.
 *
 * @param visible Whether the Epic ID logo should be visibly displayed.
 * @param iconSize The desired size of the Heart Key. The Epic ID logo will be slightly shorter.
 * @param modifier A [Modifier] for customizing the layout. Allows for additional styling and positioning.
 *
 */
@Composable
fun EpicIDAnimatingWordMark(
    visible: Boolean,
    iconSize: Dp,
    modifier: Modifier = Modifier
) {
    // The width of the icon and logo are the same, so we only need to adjust the height for the sake of alignment
    val epicLogoHeight = .85f * iconSize
    // Worked example for iconSize 20.dp: logo 17.dp, heart key 18.36.dp, row height 19.55.dp, side
    // padding about 1.96.dp.
    val epicLabelIconHeight = 1.08f * epicLogoHeight
    val epicLabelMaxHeight = 1.15f * epicLogoHeight
    // The same padding is reused as the gap between the heart key and the logo.
    val epicLabelPadding = .10f * epicLabelMaxHeight
    Row(
        modifier = modifier
            .height(epicLabelMaxHeight)
            .padding(horizontal = epicLabelPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The heart key and its trailing spacer animate together, so the gap disappears with the
        // icon and the logo slides flush to the start.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.align(Alignment.CenterVertically),
            enter = fadeIn(tween(animationDuration)) + scaleIn(tween(animationDuration)) +
                    expandVertically(tween(animationDuration), expandFrom = Alignment.Top),
            exit = fadeOut(tween(animationDuration)) + scaleOut(tween(animationDuration)) +
                    shrinkVertically(tween(animationDuration), shrinkTowards = Alignment.Top)
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.heart_key),
                    modifier = Modifier
                        .height(epicLabelIconHeight)
                        .clearAndSetSemantics {},
                    contentDescription = null
                )
                Spacer(Modifier.width(epicLabelPadding))
            }
        }
        // Crossfades between the colored and gray logo instead of hiding it, so the logo keeps its
        // slot while visible changes.
        Crossfade(
            targetState = visible, modifier = Modifier.align(Alignment.CenterVertically),
            animationSpec = tween(animationDuration), label = ""
        ) { state ->
            Image(
                painter = painterResource(id = if (state) R.drawable.epicid else R.drawable.epicid_gray),
                modifier = Modifier
                    .height(epicLogoHeight)
                    .clearAndSetSemantics {},
                contentDescription = null
            )
        }
    }
}
/**
 * Displays a label for the username field on the login screen, dynamically adapting to the current login mode.
 *
 * This composable renders a username label, which can change its content and style based on whether
 * the login screen is in one-field mode, EpicID mode, or local username mode.
 *
 * The label can display:
 * - The username label only.
 * - The EpicID logo only.
 * - Both the username label and the EpicID logo, typically with a hint about using EpicID for login.
 * - Smoothly transitions between these states using animations.
 *
 * @param usernameLabel The label to display for the username field.
 * @param loginMode The current login mode, which determines the displayed label and style.
 * @param modifier An optional [Modifier] for styling or layout adjustments.
 *
 * @see LoginMode
 */
@Composable
fun EpicIDLabel(
    usernameLabel: String,
    loginMode: LoginMode,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val isOneField = loginMode is LoginMode.OneField
    val isEpicID = loginMode is LoginMode.EpicID
    val isUsername = loginMode is LoginMode.Local
    val epicLogoString = stringResource(id = string.wp_login_epic_id)
    // A blank label selects the default format, which takes only the logo string. Otherwise the
    // caller's label is placed in front of it.
    val oneFieldEpicIdString = if (usernameLabel.isBlank()) {
        stringResource(string.wp_login_username_or_epic_id_default, epicLogoString)
    } else {
        stringResource(string.wp_login_username_or_epic_id_override, usernameLabel, epicLogoString)
    }
    // If the logo string is not found, both halves are empty. In one-field mode that hides the
    // left label and the right hint, leaving only the wordmark.
    val (oneFieldLeftString, oneFieldRightString) = splitStringAtEpicID(context, oneFieldEpicIdString)
    val leftUsernameLabel = if (isOneField) {
        oneFieldLeftString
    } else {
        // If the username label is blank, use the supporting text's real username as the default shown label
        if (usernameLabel.isBlank()) {
            stringResource(string.wp_login_username)
        } else {
            usernameLabel
        }
    }
    // Used only to force the hidden measuring text to zero width.
    val labelPadding = 0.dp
    // Written from onGloballyPositioned, so each new measurement triggers another composition pass
    // with the updated height.
    var textHeight: Dp by remember { mutableStateOf(0.dp) }

    // Have a text field first so to reserve a height on the label. AnimatedVisibility needs a layout
    // and applying a height while it is invisible does not appear on screen (Gone).
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        // Invisible, zero-width copy of the one-field string. It measures one line of subtle text
        // so the row and the wordmark get a height even while every visible child is animated out.
        // It stays in layout in every mode, not just one-field.
        MyChartText(
            text = oneFieldEpicIdString,
            fontRamp = FontRamp.Subtle,
            maxLines = 1,
            modifier = Modifier
                .alpha(alpha = 0f) // Hide the text
                .onGloballyPositioned { coordinates ->
                    textHeight = with(density) { coordinates.size.height.toDp() }
                }
                .width(labelPadding) // Force no width/be 0 length
        )

        // Display the actual label here (force this row to the same height as the text field)
        Row(
            modifier = modifier
                .heightIn(min = textHeight) // Keep the row at least as tall as the hidden text
                .wrapContentHeight() // Let the row wrap the height of its content
                .clearAndSetSemantics {
                    // Used for a11y purpose when vision impaired users are trying to know what they do to enter
                    val fullUserLabel: String = when {
                        // Full username label is oneFieldEpicIdString if one field is active
                        loginMode is LoginMode.OneField -> oneFieldEpicIdString
                        // Full username label is ID Logo string if EpicID active
                        loginMode is LoginMode.EpicID -> epicLogoString
                        // Full username string is the default Username string if the given label is blank
                        usernameLabel.isBlank() -> {
                            // This semantics block is not composable, so stringResource cannot be
                            // used here. It must resolve to the same text as the blank-label
                            // fallback above.
                            context.getString(string.wp_login_username)
                        }
                        // Otherwise, use the given label
                        else -> usernameLabel
                    }
                    // The whole row is announced as one label, so the child images and the
                    // right-hand text clear their own semantics to avoid being read twice.
                    contentDescription = fullUserLabel
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hidden in EpicID mode even when a label exists. It is also hidden when the one-field
            // text starts with the logo string, which leaves the left half empty.
            AnimatedVisibility(
                visible = leftUsernameLabel.isNotBlank() && !isEpicID,
                enter = fadeIn(tween(animationDuration)) +
                        expandVertically(tween(animationDuration)),
                exit = fadeOut(tween(animationDuration)) +
                        shrinkVertically(tween(animationDuration))
            ) {
                Crossfade(
                    targetState = leftUsernameLabel,
                    animationSpec = tween(animationDuration),
                    label = "Left username cross-fade",
                    content = {
                        MyChartText(it, modifier = Modifier)
                    }
                )
            }
            // The wordmark shows in one-field and EpicID modes. isEpicID is false in one-field
            // mode, so it renders without the heart key and with the gray logo.
            AnimatedVisibility(
                visible = !isUsername,
                enter = fadeIn(tween(animationDuration)),
                exit = fadeOut(tween(animationDuration))
            ) {
                // The measured text height sets the wordmark size, so the logo tracks the font
                // scale. Until the first layout pass reports back, textHeight is 0.dp and the
                // wordmark has zero height for that frame.
                EpicIDAnimatingWordMark(isEpicID, textHeight)
            }
            AnimatedVisibility(
                visible = oneFieldRightString.isNotBlank() && isOneField,
                enter = fadeIn(tween(animationDuration)),
                exit = fadeOut(tween(animationDuration))
            ) {
                MyChartText(
                    text = oneFieldRightString, fontRamp = FontRamp.Subtle,
                    modifier = Modifier.clearAndSetSemantics { })
            }
        }
    }
}
/**
 * Previews the [EpicIDLabel] composable in one-field mode.
 */
@Preview
@Composable
fun EpicIDLabelOneFieldPreview() {
    EpicIDLabel(usernameLabel = "", loginMode = LoginMode.OneField)
}
/**
 * Previews the [EpicIDLabel] composable in EpicID mode.
 */
@Preview
@Composable
fun EpicIDLabelEpicIDPreview() {
    EpicIDLabel(usernameLabel = "", loginMode = LoginMode.EpicID)
}
/**
 * Previews the [EpicIDLabel] composable in local username mode.
 */
@Preview
@Composable
fun EpicIDLabelLocalUsernamePreview() {
    EpicIDLabel(usernameLabel = "", loginMode = LoginMode.Local)
}
/**
 * Splits an input string at the first occurrence of the localized "EpicID" string (case-sensitive search).
 *
 * This function is useful for extracting parts of a string before and after the "EpicID" keyword,
 * which might be part of a larger string (For example a hint for a usernm).
 *
 * @param context The Android context used to retrieve the localized "EpicID" string.
 * @param inputStr The string to be split.
 *
 * @return A [Pair] of strings: the part of the string before "EpicID" and the part after.
 * Returns a pair of empty strings if "EpicID" is not found in the string.
 */
internal fun splitStringAtEpicID(context: Context, inputStr: String): Pair<String, String> {
    val epicLogoString = context.getString(string.wp_login_epic_id)
    val index = inputStr.indexOf(epicLogoString)
    if (index == -1) {
        // If the delimiter is not found, return an empty pair, this shouldn't happen
        return "" to ""
    }
    // Search is case-sensitive and uses only the first match. For inputs "User or ID here" and
    // "ID", the halves are "User or " and " here", and the match itself is dropped.
    val part1 = inputStr.substring(0, index)
    val part2 = inputStr.substring(index + epicLogoString.length)
    return part1 to part2
}
