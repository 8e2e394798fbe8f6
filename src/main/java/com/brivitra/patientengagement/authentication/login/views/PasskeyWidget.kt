/*
 * Draws the passkey section of the login screen: a bordered card holding a label, a tappable
 * username row with a pencil icon, and a passkey login button. Two measurements taken during
 * layout feed back into drawing through remembered state. The label's pixel height sets where the
 * shimmering border starts at the top. The height of a hidden copy of the username sets the
 * pencil's height. Taps are passed up to the caller's callbacks, and the verifying and loading
 * flags only change how the card looks and whether the button is enabled.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.compose.button.ButtonFillBehavior
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.ProvidePreviewTheme
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.StandardButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.compose.modifiers.shimmeringBorder
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * Composable for passkey section of login screen
 *
 * @param onEditSelected Function to call when edit pencil is tapped
 * @param onPasskeyLoginSelected Function to call when Log in button is tapped
 * @param username String epic id for edit EpicID label
 * @param isVerifying Boolean true if login process is currently verifying passkey
 * @param loading Boolean true if we should show loading state
 */
@Composable
internal fun PasskeyWidget(
    onEditSelected: (Context) -> Unit,
    onPasskeyLoginSelected: () -> Unit,
    username: String,
    isVerifying: Boolean,
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    // The context is needed both for building the accessibility text and for passing to
    // onEditSelected when the row is tapped; the density converts measured pixels into dp.
    val context = LocalContext.current
    val density = LocalDensity.current
    // This starts at 0.dp, so on the first frame the pencil is only 12.dp tall until the hidden
    // text reports its height and triggers a recomposition.
    var textHeight by remember { mutableStateOf(0.dp) }
    // This starts at 0, so the border's top offset is 0 until the label has been positioned once.
    var labelHeightPx by remember { mutableIntStateOf(0) }

    // For username "sampleuser" this gives "sampleuser, " followed by the localized edit string,
    // which becomes the row's single spoken description.
    val labelDescription = "$username, ${context.getString(R.string.wp_login_edit_epic_id)}"

    // Modifier order matters here: the outer padding sits outside the shimmering border and the
    // inner padding sits inside it. The topOffset is half of 1.1 times the label height, so a 40px
    // label gives (40 * 1.1 / 2).toInt() = 22px. The border only animates while loading is true.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .padding(horizontal = 12.dp)
            .padding(top = 16.dp)
            .shimmeringBorder(
                borderColor = colorResource(id = R.color.wp_EpicRed),
                strokeWidth = 6f,
                topOffset = (labelHeightPx * 1.1 / 2).toInt(),
                animate = loading
            ).padding(horizontal = 16.dp)
            .padding(bottom = 16.dp)
    ) {
        // The label is given an empty usernameLabel and a fixed login mode. Its measured height is
        // written into labelHeightPx, which moves the border's top edge.
        EpicIDLabel(
            usernameLabel = "",
            loginMode = LoginMode.EpicID, // Default to this
            modifier = Modifier
                .padding(vertical = 4.dp)
                .align(Alignment.CenterHorizontally)
                .onGloballyPositioned { coordinates ->
                    labelHeightPx = coordinates.size.height
                }
                .background(Color.Unspecified)
        )

        // Both children are centered in one box, so the invisible measuring text overlaps the
        // visible row and takes up no width of its own.
        Box(
            contentAlignment = Alignment.Center
        ) {
            // Invisible, zero-width copy of the username used to measure the row height for sizing the pencil.
            MyChartText(
                listOf(MyChartTextSegment(username, FontRamp.Body, listOf(MyChartTextSegmentAttribute.BOLD))),
                modifier = Modifier
                    .padding(12.dp)
                    .alpha(0f)
                    .onGloballyPositioned { coordinates ->
                        textHeight = with(density) { coordinates.size.height.toDp() }
                    }
                    .then(Modifier.width(0.dp))
                    .focusable(false)
                    .clearAndSetSemantics { },
                maxLines = 1,
            )

            // Actual widget row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onEditSelected(context) }
                    .clearAndSetSemantics {
                        // Clearing and then setting the semantics merges the row into one button
                        // for screen readers. The inner text also clears its own semantics, so the
                        // username is not read a second time.
                        role = Role.Button
                        contentDescription = labelDescription
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, false) lets a long username shrink within the row without filling it,
                // so the pencil stays visible beside a short name.
                MyChartText(
                    listOf(MyChartTextSegment(username, FontRamp.Body, listOf(MyChartTextSegmentAttribute.BOLD))),
                    modifier = Modifier
                        .padding(
                            start = 12.dp,
                            top = 12.dp,
                            end = 6.dp,
                            bottom = 12.dp
                        )
                        .focusable(false)
                        .clearAndSetSemantics { }
                        .weight(1f, false),
                )

                // The image height is the measured text height plus 12.dp, and the 6.dp vertical
                // padding takes that 12.dp back. For example, 20.dp of text gives a 32.dp image
                // with a 20.dp icon area.
                Image(
                    painter = painterResource(id = R.drawable.wp_pencil),
                    contentDescription = null,
                    modifier = Modifier.height(textHeight + 12.dp).padding(vertical = 6.dp),
                )
            }
        }

        // While verifying, the label switches to the verifying string and the button is disabled,
        // so onPasskeyLoginSelected cannot fire again. Only the fill color is overridden; text and
        // icon stay Color.Unspecified.
        StandardButton(
            text = if(isVerifying) stringResource(R.string.wp_login_verifying_passkey) else stringResource(R.string.wp_login_log_in_with_passkey),
            testTag = "passkeyWidget_login",
            modifier = Modifier.padding(top = 8.dp).padding(horizontal = 4.dp),
            icon = CoreButtonImageSpec.drawable(R.drawable.personwithheartkey),
            priority = TernaryPriority.Primary,
            onPress = onPasskeyLoginSelected,
            isEnabled = !isVerifying,
            fillBehavior = ButtonFillBehavior.Fill,
            customColors = StandardButtonCustomColors(
                fill = colorResource(R.color.wp_EpicRed),
                text = Color.Unspecified,
                icon = Color.Unspecified,
            ),
        )
    }
}

/**
 * Preview of the idle state: not verifying, not loading, with a static border.
 */
@Preview
@Composable
fun PasskeyWidgetPreview() {
    ProvidePreviewTheme {
        PasskeyWidget(
            onEditSelected = {},
            onPasskeyLoginSelected = {},
            username = "sampleuser",
            isVerifying = false,
            loading = false
        )
    }
}

/**
 * Preview of the verifying state, showing the disabled button with the verifying text.
 */
@Preview
@Composable
fun PasskeyWidgetVerifyingPreview() {
    ProvidePreviewTheme {
        PasskeyWidget(
            onEditSelected = {},
            onPasskeyLoginSelected = {},
            username = "sampleuser",
            isVerifying = true,
            loading = false
        )
    }
}
