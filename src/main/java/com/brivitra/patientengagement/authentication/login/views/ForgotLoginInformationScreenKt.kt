/*
 * Shows a modal dialog that offers ways to recover login details: a local-account section with
 * username and password cards, a section gated by showEpicIdHelp, and a "need more help" link,
 * each shown according to boolean flags. ForgotLoginInformationScreen builds the dialog window,
 * copies the host activity's window attributes onto it, dims the background and slides a panel up
 * from the bottom. That panel holds a Scaffold with a close button and
 * ForgotLoginInformationContent. The content renders the scrolling body and reports each tap only
 * through the callbacks it is given; it holds no recovery logic itself.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.compose.bar.CompactCoreTopBar
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.PreviewTheme
import com.brivitra.patientengagement.core.compose.button.LinkButton
import com.brivitra.patientengagement.core.compose.button.ProvidePreviewTheme
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.legacy.InteractableCard
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils

/**
 * Design-time preview with every section enabled. Because passwordLabel is "", which isBlank
 * treats as blank, the password card shows the default reset text, while the username card uses
 * the override text formatted with "Employee ID".
 */
@Composable
@Preview(showSystemUi = true, showBackground = true, device = Devices.PIXEL_4)
fun PreviewForgotLoginInformation() {
    // The screen is wrapped in ProvidePreviewTheme, and PreviewTheme is also passed explicitly as
    // the theme argument used by the top bar.
    ProvidePreviewTheme {
        ForgotLoginInformationScreen(
            usernameLabel = "Employee ID",
            passwordLabel = "",
            orgName = "ABCDE",
            showUsernameRecovery = true,
            showPasswordRecovery = true,
            showNeedMoreHelp = true,
            showEpicIdHelp = true,
            isEpicIdOnly = false,
            onForgotEpicID = {},
            onForgotUsernameSelected = {},
            onForgotPasswordSelected = {},
            onExtraSupportSelected = {},
            theme =  PreviewTheme,
            onDismiss = {},
        )
    }
}

/**
 * Full dialog entry point. The flags and labels are passed unchanged to
 * ForgotLoginInformationContent. onDismiss is reached both from the dialog's dismiss request and
 * from the close button, so the caller must stop showing this composable for it to go away.
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
fun ForgotLoginInformationScreen(
    usernameLabel: String,
    passwordLabel: String,
    orgName: String,
    showUsernameRecovery: Boolean,
    showPasswordRecovery: Boolean,
    showNeedMoreHelp: Boolean,
    showEpicIdHelp: Boolean,
    isEpicIdOnly: Boolean,
    onForgotEpicID: (context: Context) -> Unit,
    onForgotUsernameSelected: (context: Context) -> Unit,
    onForgotPasswordSelected: (context: Context) -> Unit,
    onExtraSupportSelected: () -> Unit,
    theme: IPETheme,
    onDismiss: () -> Unit,
) {
    // Recreate the dialog when the orientation changes
    key(LocalConfiguration.current.orientation) {
        // decorFitsSystemWindows = false lets the dialog draw under the system bars, which is why
        // the inset padding below is handled by hand. Because this sits inside key on orientation,
        // an orientation change discards the dialog and all remembered state below, so the window
        // lookup and slide-in run again.
        Dialog(
            onDismissRequest = { onDismiss() },
            properties = DialogProperties(
                usePlatformDefaultWidth = true,
                decorFitsSystemWindows = false,
            )

        ) {
            val view = LocalView.current
            // The context chain is walked through ContextWrapper.baseContext until an Activity is
            // found, giving the host activity's window. The dialog's own window comes from the
            // DialogWindowProvider parent. Either may be null, and the pair is recomputed only
            // when the view changes.
            val (window, dialogWindow) = remember(view) {
                val window = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
                    .firstOrNull { it is Activity } as? Activity
                window?.window to (view.parent as? DialogWindowProvider)?.window
            }

            // Density and layout direction are needed to read the navigation bar insets in pixels
            // for the correct side.
            val density = LocalDensity.current
            val layoutDirection = LocalLayoutDirection.current

            // A nonzero inset means the navigation bar sits on that side. For example, in
            // landscape with the bar on the right, hasRightInset is true and hasLeftInset is
            // false.
            val hasLeftInset = WindowInsets.navigationBars.getLeft(density, layoutDirection) > 0
            val hasRightInset = WindowInsets.navigationBars.getRight(density, layoutDirection) > 0

            // Runs after every successful composition. All of the activity window's attributes are
            // copied into a fresh LayoutParams, but the dialog window's own type is restored
            // before assignment, so only the other attributes change. It does nothing if either
            // window was not found.
            SideEffect {
                if (window != null && dialogWindow != null) {
                    val attr = WindowManager.LayoutParams()
                    attr.copyFrom(window.attributes)
                    attr.type = dialogWindow.attributes.type
                    dialogWindow.attributes = attr
                }
            }

            // Full-screen scrim: black at 50% alpha behind the sliding panel.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = .5f)),
            ) {
                // visible starts false and is set to true once, after the first composition.
                // AnimatedVisibility therefore sees a false-to-true change and plays the enter
                // slide. If it started true, the panel would appear with no animation.
                var visible by remember { mutableStateOf(value = false) }

                LaunchedEffect(Unit) {
                    visible = true
                }

                // The offset lambdas return the full height. The panel starts one full height
                // below its resting place and moves up over 300 ms, and the exit slide mirrors
                // this downward.
                AnimatedVisibility(
                    visible = visible,
                    modifier = Modifier.align(Alignment.Center),
                    enter = slideInVertically(
                        animationSpec = tween(durationMillis = 300),
                        initialOffsetY = { it },
                    ),
                    exit = slideOutVertically(
                        animationSpec = tween(durationMillis = 300),
                        targetOffsetY = { it },
                    ),
                ) {
                    // Fills the width of the centred animated area so the Scaffold spans the
                    // dialog's width.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(),
                    ) {
                        // When edge-to-edge is supported, the Scaffold is padded only on sides
                        // that have a navigation bar inset and never on top. Otherwise only status
                        // bar padding is applied.
                        Scaffold(
                            modifier = if(SystemBarsUtils.isEdgeToEdgeSupported()) with(SystemBarsUtils) {
                                // Each side's flag here is the opposite of the flag passed in the
                                // content modifier below. So every side is given to exactly one of
                                // the two addEdgeToEdgePadding calls: the Scaffold for sides with
                                // a nav bar inset, the content for sides without one.
                                Modifier.addEdgeToEdgePadding(
                                    applyLeft = hasLeftInset,
                                    applyTop = false,
                                    applyRight = hasRightInset,
                                )
                            } else Modifier.statusBarsPadding(),
                            topBar = {
                                CompactCoreTopBar(
                                    title = "",
                                    actions = {
                                        CoreCloseIconButton(onClick = { onDismiss() })
                                        CoreBarMenu(menuItems = {})
                                    },
                                    theme = theme,
                                )
                            },
                            content = { paddingValues ->
                                ForgotLoginInformationContent(
                                    usernameLabel = usernameLabel,
                                    passwordLabel = passwordLabel,
                                    orgName = orgName,
                                    showUsernameRecovery = showUsernameRecovery,
                                    showPasswordRecovery = showPasswordRecovery,
                                    showNeedMoreHelp = showNeedMoreHelp,
                                    showEpicIdHelp = showEpicIdHelp,
                                    isEpicIdOnly = isEpicIdOnly,
                                    onForgotEpicID = onForgotEpicID,
                                    onForgotUsernameSelected = onForgotUsernameSelected,
                                    onForgotPasswordSelected = onForgotPasswordSelected,
                                    onExtraSupportSelected = onExtraSupportSelected,
                                    modifier = with(SystemBarsUtils) {
                                        // The white background comes before the padding modifiers,
                                        // so it fills the padded margins as well.
                                        // padding(paddingValues) is applied last and keeps the
                                        // body below the Scaffold's top bar.
                                        Modifier
                                            .background(Color.White)
                                            .addEdgeToEdgePadding(
                                                applyLeft = !hasLeftInset, applyTop = false, applyRight = !hasRightInset)
                                    }.padding(paddingValues)
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Scrolling body of the dialog. Which blocks appear depends only on the flags: the local-account
 * block needs at least one recovery flag and isEpicIdOnly false; the next block needs
 * showEpicIdHelp or isEpicIdOnly; and the link needs showNeedMoreHelp.
 */
@Composable
internal fun ForgotLoginInformationContent(
    usernameLabel: String,
    passwordLabel: String,
    orgName: String,
    showUsernameRecovery: Boolean,
    showPasswordRecovery: Boolean,
    showNeedMoreHelp: Boolean,
    showEpicIdHelp: Boolean,
    isEpicIdOnly: Boolean,
    onForgotEpicID: (Context) -> Unit,
    onForgotUsernameSelected: (Context) -> Unit,
    onForgotPasswordSelected: (Context) -> Unit,
    onExtraSupportSelected: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured during composition and handed to each card callback when it is tapped.
    val context = LocalContext.current

    // The caller's modifier goes on this outer Box so that its background and padding wrap the
    // whole scrollable column.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Decorative image. The height of 175 dp includes the 16 dp top padding, leaving 159
            // dp for the drawable. clearAndSetSemantics with an empty block removes it from the
            // accessibility tree, matching the null contentDescription.
            Image(
                modifier = Modifier
                    .height(175.dp)
                    .padding(top = 16.dp)
                    .align(Alignment.CenterHorizontally)
                    .clearAndSetSemantics {},
                painter = painterResource(R.drawable.lock),
                contentDescription = null,
            )

            MyChartText(
                text = stringResource(R.string.wp_login_forgot_login_info),
                modifier = Modifier
                    .padding(16.dp)
                    .align(Alignment.CenterHorizontally),
                fontRamp = FontRamp.H1,
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Example: showUsernameRecovery true, showPasswordRecovery false, isEpicIdOnly false
            // gives the heading plus the username card only. If isEpicIdOnly is true, this whole
            // block is skipped whatever the other two flags are.
            if (showUsernameRecovery || showPasswordRecovery) {
                if (!isEpicIdOnly) {
                    Spacer(modifier = Modifier.height(4.dp))
                    // Bold heading whose text is formatted with orgName.
                    MyChartText(
                        listOf(
                            MyChartTextSegment(
                                stringResource(R.string.wp_login_recover_local_account, orgName),
                                fontRamp = FontRamp.Body,
                                attributes = listOf(MyChartTextSegmentAttribute.BOLD),
                            ),
                        ),
                        modifier = Modifier
                            .padding(start = 24.dp, end = 24.dp)
                            .align(Alignment.Start),
                    )

                    // View recover username
                    if (showUsernameRecovery) {
                        // A blank usernameLabel selects the default text. Otherwise the override
                        // text is formatted with the label, for example "Employee ID" in the
                        // preview.
                        InteractableCard(
                            R.drawable.idcard,
                            if (usernameLabel.isBlank()) stringResource(R.string.wp_login_recover_username_default) else stringResource(R.string.wp_login_recover_username_override, usernameLabel),
                            {
                                // The click lambda passes the context captured at composition
                                // rather than reading it at tap time.
                                onForgotUsernameSelected(context)
                            },
                            modifier = Modifier
                                .padding(horizontal = 24.dp, vertical = 8.dp)
                                .fillMaxWidth(),
                        )
                    }
                    // View recover/reset password
                    if (showPasswordRecovery) {
                        // Same pattern as the username card: passwordLabel chooses between the
                        // default and override reset text.
                        InteractableCard(
                            R.drawable.lockwithresetsymbol,
                            if (passwordLabel.isBlank()) stringResource(R.string.wp_login_reset_password_default) else stringResource(R.string.wp_login_reset_password_override, passwordLabel),
                            {
                                onForgotPasswordSelected(context)
                            },
                            modifier = Modifier
                                .padding(horizontal = 24.dp, vertical = 8.dp)
                                .fillMaxWidth(),
                        )
                    }
                }
            }
            // isEpicIdOnly both hides the local-account block above and forces this block on. So
            // with isEpicIdOnly true, this is the only recovery section shown even when
            // showEpicIdHelp is false.
            if (showEpicIdHelp || isEpicIdOnly) {
                // The 32 dp gap is added even when the local-account block above is absent, so
                // this section then starts lower on the screen.
                Spacer(modifier = Modifier.height(32.dp))
                MyChartText(
                    listOf(
                        MyChartTextSegment(
                            stringResource(R.string.wp_login_i_have_epic_id),
                            fontRamp = FontRamp.Body,
                            attributes = listOf(MyChartTextSegmentAttribute.BOLD),
                        ),
                    ),
                    modifier = Modifier
                        .padding(start = 24.dp, top = 4.dp, end = 24.dp, bottom = 4.dp)
                        .align(Alignment.Start),
                )
                // Plain, non-bold explanatory text formatted with orgName, placed under the bold
                // heading.
                MyChartText(
                    listOf(
                        MyChartTextSegment(
                            stringResource(R.string.wp_login_help_recover_epic_id, orgName),
                            fontRamp = FontRamp.Body,
                        ),
                    ),
                    modifier = Modifier
                        .padding(start = 24.dp, end = 24.dp, bottom = 2.dp)
                        .align(Alignment.Start),
                )
                // The only action in this block; tapping it calls onForgotEpicID with the captured
                // context.
                InteractableCard(
                    R.drawable.heartkey_with_circle,
                    stringResource(R.string.wp_login_forgot_epic_id_password),
                    {
                        onForgotEpicID(context)
                    },
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 8.dp)
                        .fillMaxWidth(),
                )
            }
            // The link takes onExtraSupportSelected directly, so unlike the cards it receives no
            // context. The test tag lets UI tests find it.
            if (showNeedMoreHelp) {
                LinkButton(
                    stringResource(R.string.wp_login_need_more_help),
                    testTag = "forgotLogin_needMoreHelp",
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 24.dp)
                        .align(Alignment.CenterHorizontally)
                        .fillMaxWidth(),
                    onPress = onExtraSupportSelected,
                )
            }
        }
    }
}
