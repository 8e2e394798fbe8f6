/*
 * Renders the credential step of a login card: a username area that depends on the mode, an
 * animated password section, a forgot-login link, a primary action button and optional passkey
 * buttons, with a forgot-login overlay composed on request. The caller owns every input value and
 * the login mode; this code decides which sections show from loginMode and reports edits and
 * presses through callbacks. Remembered flags carry focus intent across recompositions: a continue
 * press sets a flag that the loginMode effect later uses to focus the password field, and the edit
 * row sets one that focuses the username field. UsernameField and PasswordField report each
 * field's root position, so local scroll helpers can bring the focused field above the keyboard.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.text.InputType
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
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
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.compose.MyChartSecureTextField
import com.brivitra.patientengagement.core.compose.MyChartTextField
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.compose.button.ButtonFillBehavior
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.LocalPETheme
import com.brivitra.patientengagement.core.compose.button.ProvidePreviewTheme
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.StandardButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.compose.modifiers.shimmeringBorder
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

/*
 * Container view that shows the username/password fields for the Epic ID, local and one-field login modes.
 */
@Composable
fun EpicIDContainer(
    usernameLabel: String,
    username: String,
    setUsername: (String, LoginMode) -> Unit,
    passwordLabel: String,
    password: String,
    setPassword: (String) -> Unit,
    isPasskeyLoginAvailable: Boolean,
    loginMode: LoginMode,
    onContinueSelected: (Context) -> Unit,
    onEditSelected: (Context) -> Unit,
    onLoginSelected: () -> Unit,
    onPasskeySelected: () -> Unit,
    organizationName: String,
    isSubmitting: Boolean,
    transitionModeForAXFocus: LoginMode,
    triggerUsernameFocusOnAppear: Boolean,
    showForgotUsername: Boolean,
    showForgotPassword: Boolean,
    showExtraSupport: Boolean,
    isMyChartCentral: Boolean,
    isShimmerEnabled: Boolean,
    onForgotEpicIDPasswordSelected: (Context) -> Unit,
    onForgotUsernameSelected: (Context) -> Unit,
    onForgotPasswordSelected: (Context) -> Unit,
    showForgotLoginInformation: Boolean,
    onForgotLoginInformationSelected: (Context) -> Unit,
    onForgotLoginInformationDismissed: () -> Unit,
    onExtraSupportSelected: () -> Unit,
    isPasskeyVerifying: Boolean,
    scrollState: ScrollState,
    localPasskeyModel: OrganizationCardViewModel.LocalPasskeyModel,
    modifier: Modifier
) {
    // The context is passed to the caller's continue, edit and forgot callbacks and is used to
    // resolve the accessibility strings below.
    val context = LocalContext.current
    // The theme is read here and later handed to the forgot-login overlay.
    val theme = LocalPETheme.current
    val coroutineScope = rememberCoroutineScope()
    val localDensity = LocalDensity.current
    val focusManager = LocalFocusManager.current

    // Fall back to the default username/password labels when no override is configured
    val usernameFieldLabel = usernameLabel.ifBlank { stringResource(R.string.wp_login_username) }
    val passwordFieldLabel = passwordLabel.ifBlank { stringResource(R.string.wp_login_password) }
    val epicID = stringResource(R.string.wp_login_epic_id)
    // The combined one-field label always includes the Epic ID name; with a blank override it uses
    // the default format, otherwise the override format also gets the custom label.
    val oneFieldLabel = if (usernameLabel.isBlank()) {
        stringResource(R.string.wp_login_username_or_epic_id_default, epicID)
    } else {
        stringResource(R.string.wp_login_username_or_epic_id_override, usernameLabel, epicID)
    }

    // Mode flags: the passkey button needs EpicID mode and passkey availability, and the password
    // section shows only in EpicID or Local mode.
    val isEpicIDMode = loginMode is LoginMode.EpicID
    val showPasskeyButton = isEpicIDMode && isPasskeyLoginAvailable
    val showPasswordSection = isEpicIDMode || loginMode is LoginMode.Local
    // In EpicID and OneField modes the forgot link always shows; in other modes it needs at least
    // one of the forgot-username or forgot-password flags.
    val showForgotLoginInformationButton =
        showForgotUsername || showForgotPassword || isEpicIDMode || loginMode is LoginMode.OneField

    // True only during the 500 ms after a login press, which keeps the primary button disabled for
    // that window.
    var isLoginButtonDisabled by remember { mutableStateOf(false) }
    // Height of the invisible one-line username text, used to size the pencil icon next to the
    // read-only username.
    var usernameTextHeight by remember { mutableStateOf(0.dp) }
    // Label height in pixels, reported on each layout and used to work out the top offset of the
    // shimmering border.
    var labelHeight by remember { mutableIntStateOf(0) }
    // Set by the edit row or by triggerUsernameFocusOnAppear; the effect keyed on it focuses the
    // username field and then clears it, so a later true value starts the effect again.
    var shouldFocusUsernameOnAppear by remember { mutableStateOf(false) }
    // Set just before continuing to the next step and read by the loginMode effect, which focuses
    // the password field once that mode arrives and then clears the flag.
    var shouldFocusPasswordFieldOnShow by remember { mutableStateOf(false) }
    var shouldShowKeyboardForUsername by remember { mutableStateOf(false) } // Keeps track of when showing keyboard

    val usernameFieldFocusRequester = remember { FocusRequester() }
    val passwordFieldFocusRequester = remember { FocusRequester() }

    // Keyboard top in root pixels is the screen height minus the IME bottom inset; for example, a
    // 2400 px screen with a 900 px keyboard gives 1500, and with no keyboard it equals the screen
    // height.
    val keyboardHeight = WindowInsets.ime.getBottom(localDensity)
    val screenHeight = with(localDensity) { LocalConfiguration.current.screenHeightDp.dp.toPx() }
    val keyboardTopYOffset = screenHeight - keyboardHeight

    // Each field's vertical midpoint in root pixels (top + height / 2), written on every layout
    // pass. For example, a field with top 900 and height 160 stores 980.
    var usernameFieldMidYOffset by remember { mutableFloatStateOf(0f) }
    var passwordFieldMidYOffset by remember { mutableFloatStateOf(0f) }

    val isOneField = loginMode is LoginMode.OneField
    // Description for the editable username field: the combined label in one-field mode, the Epic
    // ID name in EpicID mode, and the username label otherwise.
    val usernameFieldDescription = if (isOneField) oneFieldLabel else if (isEpicIDMode) epicID else usernameFieldLabel
    val isLocal = loginMode is LoginMode.Local
    // The read-only username row announces the username and then an edit hint; Local mode names
    // the username label, and other modes name the Epic ID.
    val editUsernameAccessibilityLabel = if (isLocal) {
        username + ", " + context.getString(R.string.wp_login_edit_username, usernameFieldLabel)
    } else {
        username + ", " + context.getString(R.string.wp_login_edit_epic_id)
    }
    // The password description names the label and the organization in Local mode, uses a fixed
    // Epic ID string in EpicID mode, and is the bare label otherwise.
    val passwordFieldContentDescription = if (isLocal) {
        context.getString(R.string.wp_login_local_password_ax, passwordFieldLabel, organizationName)
    } else if (isEpicIDMode) {
        context.getString(R.string.wp_login_epic_id_password_ax)
    } else {
        passwordFieldLabel
    }

    // Scrolls the field above the keyboard, or back into view when it sits near the top of the screen
    fun scrollToUsername() {
        coroutineScope.launch {
            // The visible bottom falls back to the full screen height only when the computed
            // keyboard top is zero or negative.
            val visibleBottom = if (keyboardTopYOffset > 0f) keyboardTopYOffset else screenHeight
            if (usernameFieldMidYOffset > visibleBottom) {
                // The scroll moves by the amount the midpoint passes the visible bottom; for
                // example, a midpoint of 1800 with a bottom of 1500 scrolls 300 px further down.
                scrollState.animateScrollTo(scrollState.value + (usernameFieldMidYOffset - visibleBottom).toInt())
            } else if (usernameFieldMidYOffset < 300f) {
                // For a midpoint within 300 px of the top, the scroll moves back by the gap
                // between the visible bottom and the midpoint; for example, a midpoint of 200 with
                // a bottom of 1500 scrolls back 1300 px.
                scrollState.animateScrollTo(scrollState.value - (visibleBottom - usernameFieldMidYOffset).toInt())
            }
        }
    }

    // Same rule as scrollToUsername, applied to the password field's midpoint.
    fun scrollToPassword() {
        coroutineScope.launch {
            val visibleBottom = if (keyboardTopYOffset > 0f) keyboardTopYOffset else screenHeight
            if (passwordFieldMidYOffset > visibleBottom) {
                scrollState.animateScrollTo(scrollState.value + (passwordFieldMidYOffset - visibleBottom).toInt())
            } else if (passwordFieldMidYOffset < 300f) {
                scrollState.animateScrollTo(scrollState.value - (visibleBottom - passwordFieldMidYOffset).toInt())
            }
        }
    }

    // Runs on first composition and whenever the transition target changes; with accessibility on,
    // a switch to UsernamePassword in central or one-field use moves focus to the username field.
    LaunchedEffect(transitionModeForAXFocus) {
        // The check reads the current loginMode and isMyChartCentral, but only a change in
        // transitionModeForAXFocus restarts this effect.
        if ((isMyChartCentral || loginMode is LoginMode.OneField) &&
            transitionModeForAXFocus == LoginMode.UsernamePassword &&
            AccessibilityUtil.isAccessibilityEnabled(context)
        ) {
            usernameFieldFocusRequester.requestFocus()
        }
    }

    LaunchedEffect(shouldFocusUsernameOnAppear) {
        if (shouldFocusUsernameOnAppear && (isMyChartCentral || loginMode is LoginMode.OneField)) {
            // triggerShowKeyboard on UsernameField stays true for 100 ms, which passes
            // requestFocus through to the text field so the keyboard can open along with the
            // focus.
            shouldShowKeyboardForUsername = true
            usernameFieldFocusRequester.requestFocus()
            delay(100)
            shouldShowKeyboardForUsername = false
            // Both flags go back to false, so a later edit tap or appear trigger can set the key
            // to true again and restart this effect.
            shouldFocusUsernameOnAppear = false
        }
    }

    LaunchedEffect(triggerUsernameFocusOnAppear) {
        // The prop only raises the internal flag, 100 ms later; the effect above does the actual
        // focusing, and only in central or one-field use.
        if (triggerUsernameFocusOnAppear) {
            delay(100)
            shouldFocusUsernameOnAppear = true
        }
    }

    // Focus the password field once it is shown and scroll it clear of the keyboard
    LaunchedEffect(loginMode) {
        // Keyed on loginMode, so this runs each time the mode changes; it acts on EpicID or Local
        // when a continue is pending, or when accessibility is on outside central use.
        if ((loginMode is LoginMode.EpicID || loginMode is LoginMode.Local) &&
            (shouldFocusPasswordFieldOnShow ||
                    (AccessibilityUtil.isAccessibilityEnabled(context) && !isMyChartCentral))
        ) {
            // The delay gives the password section, which enters through AnimatedVisibility, time
            // to compose and attach its focus requester before focus is requested.
            delay(100.milliseconds)
            // Focus is cleared first so it leaves the username field before moving to the password
            // field.
            focusManager.clearFocus()
            passwordFieldFocusRequester.requestFocus()
            scrollToPassword()
            // The flag is cleared so a later mode change does not refocus the password field
            // unless a new continue sets it again.
            shouldFocusPasswordFieldOnShow = false
        }
    }

    val shimmerColor = colorResource(R.color.wp_EpicRed)
    val isEpicID = loginMode == LoginMode.EpicID

    // The border's top offset is 55% of the label height; for example, a 40 px label gives 22 px.
    // It animates only in EpicID mode and shimmers only when enabled.
    Column(
        modifier = modifier
            .padding(top = 16.dp)
            .shimmeringBorder(
                borderColor = shimmerColor,
                strokeWidth = 6f,
                topOffset = (labelHeight * 1.1 / 2).toInt(),
                animate = isEpicID,
                shouldShimmer = isShimmerEnabled
            )
            .padding(horizontal = 16.dp)
            .padding(bottom = if (isEpicIDMode) 16.dp else 0.dp)
    ) {
        // The label reports its height for the border offset and is drawn on white; in one-field
        // or central use its semantics are cleared, so screen readers skip it.
        EpicIDLabel(
            usernameLabel,
            loginMode,
            Modifier
                .padding(vertical = 4.dp)
                .align(Alignment.Start)
                .onGloballyPositioned { coordinates ->
                    labelHeight = coordinates.size.height
                }
                .background(Color.White)
                .then(
                    if (isOneField || isMyChartCentral) {
                        Modifier.clearAndSetSemantics { }
                    } else {
                        Modifier
                    }
                )
        )

        // The crossfade runs when either the mode or the loading state changes; the lambda uses
        // the target pair, so each faded copy keeps its own mode and loading flag.
        Crossfade(
            targetState = Pair(loginMode, isSubmitting || isPasskeyVerifying),
            modifier = Modifier.fillMaxWidth(),
            label = "One field cross fade"
        ) { (mode, isLoading) ->
            if ((mode != LoginMode.EpicID && mode != LoginMode.Local) || isMyChartCentral) {
                // Username edits pass along the mode this content was composed for, and the hidden
                // autofill password field is present only when there is no password section.
                UsernameField(
                    username = username,
                    password = password,
                    setUsername = { setUsername(it, mode) },
                    setPassword = {
                        setPassword(it)
                        // An autofilled password moves straight on to the password step
                        if (it.isNotEmpty()) {
                            // The flag is set before onContinueSelected so it is already true when
                            // the caller's mode switch restarts the loginMode effect.
                            shouldFocusPasswordFieldOnShow = true
                            onContinueSelected(context)
                        }
                    },
                    isOneFieldMode = !showPasswordSection,
                    oneFieldContentDescription = usernameFieldDescription,
                    triggerShowKeyboard = shouldShowKeyboardForUsername,
                    isLoading = isLoading,
                    usernameFocusRequester = usernameFieldFocusRequester,
                    updateUsernameFieldPosition = { position, height ->
                        usernameFieldMidYOffset = position.y + height * 0.5f
                    },
                    scrollToUsername = { scrollToUsername() },
                    onContinuePressed = {
                        if (!isMyChartCentral || !showPasswordSection) {
                            // Outside central use, or with no password section, the caller is
                            // asked to move to the next step and the password field gets focus
                            // once that mode shows it.
                            shouldFocusPasswordFieldOnShow = true
                            onContinueSelected(context)
                        } else {
                            // In central use the password field is already on screen below the
                            // editable username, so focus and scrolling move straight to it.
                            passwordFieldFocusRequester.requestFocus()
                            scrollToPassword()
                        }
                    }
                )
                Spacer(Modifier.height(12.dp))
            } else {
                // The Box overlaps an invisible one-line copy of the username, which sets the
                // pencil size, with the visible tappable row.
                Box {
                    // Invisible single-line copy of the username, measured to size the pencil icon
                    MyChartText(
                        listOf(
                            MyChartTextSegment(username, FontRamp.Body, listOf(MyChartTextSegmentAttribute.BOLD))
                        ),
                        Modifier
                            .padding(12.dp)
                            .alpha(0f)
                            .onGloballyPositioned { coordinates ->
                                usernameTextHeight = with(localDensity) { coordinates.size.height.toDp() }
                            }
                            .then(Modifier.width(0.dp))
                            .focusable(false)
                            .clearAndSetSemantics { },
                        maxLines = 1
                    )
                    // A tap asks the caller to return to editing and raises the flag that focuses
                    // the username field once it reappears; screen readers get one button carrying
                    // the combined label.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                onEditSelected(context)
                                shouldFocusUsernameOnAppear = true
                            }
                            .clearAndSetSemantics {
                                role = Role.Button
                                contentDescription = editUsernameAccessibilityLabel
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With weight(1f, fill = false), a long username shrinks to the remaining
                        // width instead of pushing the pencil out of the row, and a short one does
                        // not stretch.
                        MyChartText(
                            listOf(
                                MyChartTextSegment(username, FontRamp.Body, listOf(MyChartTextSegmentAttribute.BOLD))
                            ),
                            Modifier
                                .padding(start = 12.dp, top = 12.dp, end = 6.dp, bottom = 12.dp)
                                .focusable(false)
                                .clearAndSetSemantics { }
                                .weight(1f, fill = false)
                        )
                        // The pencil is the measured text height plus 12 dp, minus 6 dp of padding
                        // above and below, so its image matches one line of the username.
                        Image(
                            painter = painterResource(R.drawable.wp_pencil),
                            contentDescription = null,
                            modifier = Modifier
                                .height(usernameTextHeight + 12.dp)
                                .padding(vertical = 6.dp)
                        )
                    }
                }
            }
        }

        // The password section expands or collapses whenever showPasswordSection changes, and it
        // holds the password field's focus requester that the effects and continue handler target.
        AnimatedVisibility(visible = showPasswordSection) {
            Column {
                MyChartText(
                    text = passwordFieldLabel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                        .focusable(false)
                        .clearAndSetSemantics { }, // Labels handled by Textfields
                    fontRamp = FontRamp.Subtle
                )
                // The hidden username copy for autofill is added only outside central use, since
                // central use already shows an editable username field; the keyboard done action
                // triggers login.
                PasswordField(
                    username = username,
                    password = password,
                    setPassword = setPassword,
                    showUsernameField = !isMyChartCentral,
                    passwordFieldContentDescription = passwordFieldContentDescription,
                    onDoneAction = onLoginSelected,
                    passwordFocusRequester = passwordFieldFocusRequester,
                    updatePasswordPosition = { position, height ->
                        passwordFieldMidYOffset = position.y + height * 0.5f
                    },
                    scrollToPassword = { scrollToPassword() }
                )
            }
        }

        if (showForgotLoginInformationButton) {
            Spacer(Modifier.height(8.dp))
            ForgotLoginInformationButton {
                onForgotLoginInformationSelected(context)
            }
        }

        // The gap above the primary button is 16 dp in EpicID mode and 32 dp otherwise, and is
        // skipped when neither the password section nor the forgot link shows.
        if (showPasswordSection || showForgotLoginInformationButton) {
            Spacer(Modifier.height(if (isEpicIDMode) 16.dp else 32.dp))
        }

        // One-field mode needs a non-blank username, so spaces alone keep it disabled; other modes
        // need a non-empty username and password and no active 500 ms lock, and no mode enables it
        // while submitting or verifying.
        val isPrimaryButtonEnabled = !isSubmitting && !isPasskeyVerifying && (if (isOneField) {
            username.isNotBlank()
        } else {
            username.isNotEmpty() && password.isNotEmpty() && !isLoginButtonDisabled
        })
        val loginButtonText = primaryButtonText(isPasskeyVerifying, loginMode, isSubmitting)
        val passkeyImageSpec = CoreButtonImageSpec.drawable(R.drawable.personwithheartkey)
        val primaryButtonColorOverride = loginButtonColors(loginMode)

        // The passkey icon appears on the primary button only while a passkey is verifying in
        // one-field mode.
        StandardButton(
            text = loginButtonText,
            testTag = "epicId_primaryAction",
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .animateContentSize(tween(300)),
            icon = if (isPasskeyVerifying && isOneField) passkeyImageSpec else null,
            priority = TernaryPriority.Primary,
            fillBehavior = ButtonFillBehavior.Fill,
            isEnabled = isPrimaryButtonEnabled,
            customColors = primaryButtonColorOverride,
            onPress = {
                if (loginMode is LoginMode.OneField) {
                    // In one-field mode a press continues to the next step with password focus
                    // pending, in the same order as the keyboard continue path.
                    coroutineScope.launch {
                        shouldFocusPasswordFieldOnShow = true
                        onContinueSelected(context)
                    }
                } else {
                    // Login is called first; the button then stays disabled for 500 ms, since
                    // isLoginButtonDisabled feeds into isPrimaryButtonEnabled.
                    onLoginSelected()
                    coroutineScope.launch {
                        // Briefly blocks repeated login taps
                        isLoginButtonDisabled = true
                        delay(500)
                        isLoginButtonDisabled = false
                    }
                }
            }
        )

        // The passkey button grows and fades in or out over 300 ms, and shows only in EpicID mode
        // when passkey login is available.
        AnimatedVisibility(
            visible = showPasskeyButton,
            enter = expandVertically(tween(300)) + fadeIn(tween(300)),
            exit = shrinkVertically(tween(300)) + fadeOut(tween(300))
        ) {
            // While verifying, the label changes to the verifying text and the button is disabled,
            // so it can't be pressed again.
            val passkeyButtonLabel = stringResource(
                if (isPasskeyVerifying) R.string.wp_login_verifying_passkey else R.string.wp_login_log_in_with_passkey
            )

            StandardButton(
                text = passkeyButtonLabel,
                testTag = "epicId_passkeyLogin",
                modifier = Modifier
                    .padding(top = 8.dp)
                    .padding(horizontal = 4.dp),
                icon = CoreButtonImageSpec.drawable(R.drawable.personwithheartkey),
                priority = TernaryPriority.Secondary,
                fillBehavior = ButtonFillBehavior.Fill,
                isEnabled = !isPasskeyVerifying,
                customColors = StandardButtonCustomColors(
                    fill = colorResource(R.color.wp_EpicRed),
                    icon = colorResource(R.color.wp_EpicRed)
                ),
                onPress = onPasskeySelected
            )
        }
        // The local passkey button needs both the model's showButton flag and Local mode.
        if (localPasskeyModel.showButton && loginMode == LoginMode.Local) {
            LocalPasskeyLoginButton(
                Modifier
                    .padding(top = 8.dp)
                    .padding(horizontal = 4.dp),
                localPasskeyModel
            )
        }
    }

    // This is a Screen Overlay for Forgot Login Info
    if (showForgotLoginInformation) {
        // The overlay is composed after the column instead of inside it, and it gets the raw label
        // overrides rather than the fallback labels worked out above.
        ForgotLoginInformationScreen(
            usernameLabel,
            passwordLabel,
            organizationName,
            showForgotUsername,
            showForgotPassword,
            showExtraSupport,
            true,
            isMyChartCentral,
            onForgotEpicIDPasswordSelected,
            onForgotUsernameSelected,
            onForgotPasswordSelected,
            onExtraSupportSelected,
            theme,
            { onForgotLoginInformationDismissed() }
        )
    }
}

/**
 * The text follows a fixed order: verifying passkey outside EpicID and Local, then loading while
 * submitting, then continue for modes without a password step, then log in. For example, OneField
 * that is verifying and submitting shows the verifying text, while EpicID in the same state shows
 * loading.
 */
@Composable
private fun primaryButtonText(isPasskeyVerifying: Boolean, loginMode: LoginMode, isSubmitting: Boolean): String {
    return when {
        isPasskeyVerifying && loginMode !is LoginMode.EpicID && loginMode !is LoginMode.Local -> stringResource(
            R.string.wp_login_verifying_passkey
        ) // Shows "Verifying Passkey" in the button
        isSubmitting -> stringResource(
            R.string.wp_login_loading
        )
        loginMode !is LoginMode.EpicID && loginMode !is LoginMode.Local -> stringResource(
            R.string.wp_core_generic_continue
        )
        else -> stringResource(R.string.wp_login_login_button)
    }
}

/**
 * EpicID mode gets a filled red button with white text; other modes only tint the icon red and
 * keep the rest of the standard colors.
 */
@Composable
private fun loginButtonColors(loginMode: LoginMode): StandardButtonCustomColors {
    return if (loginMode is LoginMode.EpicID) {
        // Primary button is filled
        StandardButtonCustomColors(
            fill = colorResource(R.color.wp_EpicRed),
            text = Color.White,
            icon = colorResource(R.color.wp_EpicRed)
        )
    } else {
        // Only the icon is custom colored
        StandardButtonCustomColors(
            icon = colorResource(R.color.wp_EpicRed)
        )
    }
}

/**
 * Preview of EpicID mode in central use, with passkey available and shimmer on, so the password
 * section and passkey button both show.
 */
@Preview
@Composable
fun PreviewEpicIDContainerEpicID() {
    ProvidePreviewTheme {
        EpicIDContainer(
            usernameLabel = "",
            username = "sampleuser",
            setUsername = { _, _ -> },
            passwordLabel = "",
            password = "",
            setPassword = { },
            isPasskeyLoginAvailable = true,
            loginMode = LoginMode.EpicID,
            onContinueSelected = { },
            onEditSelected = { },
            onLoginSelected = { },
            onPasskeySelected = { },
            organizationName = "Sample Organization",
            isSubmitting = false,
            transitionModeForAXFocus = LoginMode.EpicID,
            triggerUsernameFocusOnAppear = false,
            showForgotUsername = true,
            showForgotPassword = true,
            showExtraSupport = false,
            isMyChartCentral = true,
            isShimmerEnabled = true,
            onForgotEpicIDPasswordSelected = { },
            onForgotUsernameSelected = { },
            onForgotPasswordSelected = { },
            showForgotLoginInformation = false,
            onForgotLoginInformationSelected = { },
            onForgotLoginInformationDismissed = { },
            onExtraSupportSelected = { },
            isPasskeyVerifying = false,
            scrollState = rememberScrollState(),
            localPasskeyModel = OrganizationCardViewModel.LocalPasskeyModel(loginUrl = "", showButton = false, onClick = {}),
            modifier = Modifier
        )
    }
}

/**
 * Preview of Local mode outside central use, with passkey and shimmer off, showing the read-only
 * username row and the password section.
 */
@Preview
@Composable
fun PreviewEpicIDContainerLocal() {
    ProvidePreviewTheme {
        EpicIDContainer(
            usernameLabel = "",
            username = "sampleuser",
            setUsername = { _, _ -> },
            passwordLabel = "",
            password = "",
            setPassword = { },
            isPasskeyLoginAvailable = false,
            loginMode = LoginMode.Local,
            onContinueSelected = { },
            onEditSelected = { },
            onLoginSelected = { },
            onPasskeySelected = { },
            organizationName = "Sample Organization",
            isSubmitting = false,
            transitionModeForAXFocus = LoginMode.Local,
            triggerUsernameFocusOnAppear = false,
            showForgotUsername = true,
            showForgotPassword = true,
            showExtraSupport = false,
            isMyChartCentral = false,
            isShimmerEnabled = false,
            onForgotEpicIDPasswordSelected = { },
            onForgotUsernameSelected = { },
            onForgotPasswordSelected = { },
            showForgotLoginInformation = false,
            onForgotLoginInformationSelected = { },
            onForgotLoginInformationDismissed = { },
            onExtraSupportSelected = { },
            isPasskeyVerifying = false,
            scrollState = rememberScrollState(),
            localPasskeyModel = OrganizationCardViewModel.LocalPasskeyModel(loginUrl = "", showButton = false, onClick = {}),
            modifier = Modifier
        )
    }
}

/**
 * Preview of one-field mode in central use with an empty username, so the continue button shows
 * disabled.
 */
@Preview
@Composable
fun PreviewEpicIDContainerOneField() {
    ProvidePreviewTheme {
        EpicIDContainer(
            usernameLabel = "",
            username = "",
            setUsername = { _, _ -> },
            passwordLabel = "",
            password = "",
            setPassword = { },
            isPasskeyLoginAvailable = false,
            loginMode = LoginMode.OneField,
            onContinueSelected = { },
            onEditSelected = { },
            onLoginSelected = { },
            onPasskeySelected = { },
            organizationName = "Sample Organization",
            isSubmitting = false,
            transitionModeForAXFocus = LoginMode.OneField,
            triggerUsernameFocusOnAppear = false,
            showForgotUsername = true,
            showForgotPassword = true,
            showExtraSupport = false,
            isMyChartCentral = true,
            isShimmerEnabled = false,
            onForgotEpicIDPasswordSelected = { },
            onForgotUsernameSelected = { },
            onForgotPasswordSelected = { },
            showForgotLoginInformation = false,
            onForgotLoginInformationSelected = { },
            onForgotLoginInformationDismissed = { },
            onExtraSupportSelected = { },
            isPasskeyVerifying = false,
            scrollState = rememberScrollState(),
            localPasskeyModel = OrganizationCardViewModel.LocalPasskeyModel(loginUrl = "", showButton = false, onClick = {}),
            modifier = Modifier
        )
    }
}

/**
 * Stacks an optional disabled username copy under a white cover and then the secure password
 * field, which reports its root position and height for scrolling and scrolls itself into view
 * when focused.
 */
@Composable
fun PasswordField(
    username: String,
    password: String,
    setPassword: (String) -> Unit,
    showUsernameField: Boolean,
    passwordFieldContentDescription: String,
    onDoneAction: () -> Unit,
    passwordFocusRequester: FocusRequester,
    updatePasswordPosition: (Offset, Int) -> Unit,
    scrollToPassword: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier) {
        // The hidden username field gives autofill a username hint next to the password; it is
        // disabled and has no semantics, so it takes no input and isn't read aloud.
        if (showUsernameField) {
            // Hidden username field so autofill can pair the username with the password
            MyChartTextField(
                modifier = Modifier.clearAndSetSemantics { }, // Hidden from TalkBack
                onTextChangedCallback = { },
                startingValue = username,
                singleLine = true,
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                autofillHints = listOf("username"),
                enabled = false
            )
            // The white box fills the Box's bounds so the hidden username field can't be seen
            // behind the password field.
            Box(Modifier.matchParentSize().background(Color.White))
        }

        // Each layout pass reports the field's root position and height, and the caller stores the
        // midpoint of the two that its scroll helper compares against the keyboard top.
        MyChartSecureTextField(
            contentDescription = passwordFieldContentDescription,
            onTextChangedCallback = setPassword,
            startingValue = password,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            autofillHints = listOf("password"),
            onEnterKeyExpected = onDoneAction,
            modifier = Modifier
                .onGloballyPositioned { coordinates ->
                    updatePasswordPosition(coordinates.positionInRoot(), coordinates.size.height)
                }
                .onFocusChanged { focusState ->
                    if (focusState.hasFocus) {
                        // Any focus gain scrolls, whether it comes from a tap, a focus request or
                        // autofill.
                        scrollToPassword()
                    }
                }
                .focusRequester(passwordFocusRequester)
        )
    }
}

/**
 * The mirror of PasswordField: it optionally stacks a hidden password field for autofill under a
 * white cover, then the username field, which reports its position and scrolls itself into view
 * when focused.
 */
@Composable
fun UsernameField(
    username: String,
    password: String,
    setUsername: (String) -> Unit,
    setPassword: (String) -> Unit,
    isOneFieldMode: Boolean,
    oneFieldContentDescription: String,
    triggerShowKeyboard: Boolean,
    isLoading: Boolean,
    usernameFocusRequester: FocusRequester,
    updateUsernameFieldPosition: (Offset, Int) -> Unit,
    scrollToUsername: () -> Unit,
    onContinuePressed: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier) {
        // In one-field mode a hidden disabled password field lets autofill fill both credentials;
        // the caller treats a non-empty autofilled password as a continue press.
        if (isOneFieldMode) {
            // Hidden password field so autofill can fill the username and password together
            MyChartSecureTextField(
                onTextChangedCallback = setPassword,
                startingValue = password,
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                autofillHints = listOf("password"),
                enabled = false,
                modifier = Modifier.clearAndSetSemantics { } // Hidden from TalkBack
            )
            // The white cover fills the Box's bounds so the hidden password field stays out of
            // sight.
            Box(Modifier.matchParentSize().background(Color.White))
        }

        // requestFocus follows triggerShowKeyboard, which is true only for the caller's 100 ms
        // window, and the keyboard's editor action sends the continue press.
        MyChartTextField(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    updateUsernameFieldPosition(coordinates.positionInRoot(), coordinates.size.height)
                }
                .onFocusChanged { focusState ->
                    if (focusState.hasFocus) {
                        scrollToUsername()
                    }
                }
                .focusRequester(usernameFocusRequester),
            contentDescription = oneFieldContentDescription,
            onTextChangedCallback = { text ->
                if (!isLoading) {
                    // Edits made while loading are dropped, so the caller's username can't change
                    // during a submission or passkey check.
                    setUsername(text)
                }
            },
            startingValue = username,
            singleLine = true,
            transformationMethod = EndCursorTransformationMethod(),
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            requestFocus = triggerShowKeyboard,
            autofillHints = listOf("username"),
            onEditorAction = { onContinuePressed() }
        )
    }
}
