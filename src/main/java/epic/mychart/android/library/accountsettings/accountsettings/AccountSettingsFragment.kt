/*
 * Hosts the account settings screen as a Compose fragment. It builds an AccountSettingsManager
 * from the context, draws the manager's setting groups as cards of rows, and lays a touch-covering
 * overlay over them while the manager is loading or busy. onCreate registers four broadcast
 * receivers and onDestroy unregisters them; these pass app-foreground, push-registration,
 * push-status and refresh events to the matching items in the manager's groups. onResume reloads
 * once if setRefreshOnResume(true) was called, then calls the manager's onResume each time. Items
 * start activities through launchForResult, and the companion wraps a new fragment with its
 * arguments in a ComponentActivity intent.
 */
package epic.mychart.android.library.accountsettings.accountsettings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment

import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.MyChartCard
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.compose.MyChartToggleSwitch
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.settings.MyChartCentralSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.AccountSettingItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.SettingGroup
import epic.mychart.android.library.accountsettings.accountsettings.settings.PushNotificationToggleItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.ThemeStateItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.PushNotificationsItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.SettingItemBase
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.springboard.BaseFeatureType

class AccountSettingsFragment : ComposableHostComponentFragment() {

    /**
     * Built on first access, and null if the fragment has no context at that moment; lazy keeps
     * that first result, so a null manager stays null. Every use below goes through ?. or let, so
     * a null manager means the receivers do nothing and the screen draws nothing.
     */
    private val viewModel: AccountSettingsManager? by lazy {
        context?.let { AccountSettingsManager(false, it) }
    }
    /**
     * One-shot flag: set from outside through setRefreshOnResume and cleared by the next onResume.
     */
    private var refreshOnResume = false
    /**
     * Holds only the latest callback; a second launchForResult before the first result arrives
     * replaces it, and that later callback receives whichever result comes back.
     */
    private var resultListener: ((ActivityResult) -> Unit)? = null

    private val appForegroundedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // find returns only the first PushNotificationToggleItem in each group, so only one
            // toggle per group gets onResume, while pushNotificationReceiver below reaches every
            // such item.
            viewModel?.settingGroups?.forEach { group ->
                (group.settings.find { it is PushNotificationToggleItem } as? PushNotificationToggleItem)
                    ?.onResume(context)
            }
        }
    }

    private val pushNotificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // hasExtra is checked first because getBooleanExtra falls back to false, and without
            // that check a broadcast with no result extra would also show the failure toast; the
            // toast appears only when the extra is present and false.
            if (intent.hasExtra("RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT") &&
                !intent.getBooleanExtra("RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT", false)
            ) {
                Toast.makeText(context, R.string.wp_account_settings_push_registration_failed_message, Toast.LENGTH_SHORT).show()
            }

            // Every PushNotificationToggleItem in every group gets the intent, whether or not the
            // toast was shown, so each item can update itself from the same result.
            viewModel?.settingGroups?.forEach { group ->
                group.settings.forEach { item ->
                    if (item is PushNotificationToggleItem) {
                        item.onRegistrationResult(context, intent)
                    }
                }
            }
        }
    }

    private val pushNotificationStatusChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the first PushNotificationsItem per group is told; the fragment itself is
            // passed so the item can act on the screen that hosts it.
            viewModel?.settingGroups?.forEach { group ->
                (group.settings.find { it is PushNotificationsItem } as? PushNotificationsItem)
                    ?.onActivityResult(this@AccountSettingsFragment, intent)
            }
        }
    }

    private val refreshAccountSettingsReceiver: BroadcastReceiver = object :  BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reloads the whole manager with the receiving context, not just one item.
            viewModel?.reload(context)
        }
    }

    override val shouldShowCloseButton: Boolean
        get() = false

    override val shouldShowUser: Boolean
        get() = true

    /**
     * Takes effect at the next onResume, which reloads once and clears the flag; setting it false
     * cancels a pending reload.
     */
    fun setRefreshOnResume(shouldRefresh: Boolean) {
        refreshOnResume = shouldRefresh
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs first; the context is attached by now, so requireContext can be used
        // for all four registrations.
        super.onCreate(savedInstanceState)
        // Refresh the push notification toggles whenever the app returns to the foreground
        BroadcastManager.registerReceiverForAction(
            requireContext(), appForegroundedReceiver,
            "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED")

        BroadcastManager.registerReceiverForAction(
            requireContext(), pushNotificationReceiver,
            "epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_REGISTRATION_COMPLETE")

        BroadcastManager.registerReceiverForAction(
            requireContext(), refreshAccountSettingsReceiver,
            "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_REFRESH_ACCOUNT_SETTINGS")

        BroadcastManager.registerReceiverForAction(
            requireContext(), pushNotificationStatusChangedReceiver,
            "epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_STATUS_CHANGED")
    }

    override fun onDestroy() {
        // Unregisters the same four receivers that onCreate registered, so none of them outlives
        // the fragment.
        super.onDestroy()

        BroadcastManager.unregisterReceiver(requireContext(), appForegroundedReceiver)

        BroadcastManager.unregisterReceiver(requireContext(), pushNotificationReceiver)

        BroadcastManager.unregisterReceiver(requireContext(), pushNotificationStatusChangedReceiver)

        BroadcastManager.unregisterReceiver(requireContext(), refreshAccountSettingsReceiver)
    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared before the reload so later resumes skip it. Example:
        // setRefreshOnResume(true), then resume gives reload followed by onResume; the next resume
        // gives onResume only.
        if (refreshOnResume) {
            refreshOnResume = false
            viewModel?.reload(requireContext())
        }
        // Runs on every resume, after any reload, so the manager sees the latest state.
        viewModel?.onResume(requireContext())
    }

    @Composable
    override fun getTitle(): String {
        // The title comes from the feature type's name, resolved with the composition's context.
        return BaseFeatureType.ACCOUNT_SETTINGS.getName(LocalContext.current)
    }

    @Composable
    override fun ComposableContent(topSpacing: Float) {
        // With no manager there is nothing to draw, and the host shows an empty content area.
        viewModel?.let {
            AccountSettingsView(viewModel = it, topSpacing = topSpacing)
        }
    }

    @Composable
    fun AccountSettingsView(viewModel: AccountSettingsManager, topSpacing: Float) {
        // The outer Box stacks the scrolling column and the optional overlay; the overlay is drawn
        // second, so it sits on top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(
                    Color(
                        PEThemeProvider.getTheme().getBrandedColor(
                            LocalContext.current, IPETheme.BrandedColor.BACKGROUND_COLOR
                        )
                    )
                )
        ) {
            // card content
            Column(
                modifier = Modifier
                    .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 8.dp)
                    .verticalScroll(expandBasedOnColumn())
            ) {
                // topSpacing arrives as a plain Float and is read as dp.
                Spacer(modifier = Modifier.height(topSpacing.dp))

                // Before loading finishes, the column holds only the two spacers and the overlay
                // below shows the spinner.
                if (viewModel.loadComplete.value) {
                    var shownCount = 0
                    // shownCount counts only groups that pass the visibility test, so the 28dp gap
                    // goes between visible groups and never before the first. Example: if group A
                    // is hidden and B and C are shown, only one gap is drawn, between B and C.
                    viewModel.settingGroups.forEach { group ->
                        if (viewModel.hasFullAccess() || group.state.value) {
                            if (shownCount > 0) {
                                Spacer(
                                    modifier = Modifier.height(28.dp)
                                )
                            }

                            AccountSettingsGroupView(viewModel = viewModel, group = group)
                            shownCount++
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Cover the content unless it is visible and neither the blocking nor the enabled state is set.
            if (!viewModel.showSpinner.value && !viewModel.busy.value && viewModel.loadComplete.value) {
                // do nothing
            } else {
                // The overlay cases run as follows. While loading is not complete the overlay is
                // 0.3 dark with a spinner. After loading, when showSpinner is set, it is 0.3 dark
                // with no spinner. After loading, when only busy is set, it is fully transparent
                // but still laid over the content.
                val backgroundAlpha = if (!viewModel.showSpinner.value && viewModel.loadComplete.value) 0f else 0.3f

                // Blocks clicks on the content below
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0f, 0f, 0f, backgroundAlpha))
                        .pointerInput(Unit) { },
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner depends only on loadComplete, not on showSpinner or busy.
                    if (!viewModel.loadComplete.value) {
                        CircularProgressIndicator(
                            color = Color(
                                PEThemeProvider.getTheme().getBrandedColor(
                                    LocalContext.current, IPETheme.BrandedColor.TINT_COLOR
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun AccountSettingsGroupView(viewModel: AccountSettingsManager, group: SettingGroup) {
        Column {
            if (group.titleResId != null) {
                // The heading semantics let screen readers move between groups by heading.
                MyChartText(group.titleResId, Modifier.semantics { heading() }, FontRamp.H3)
            }

            group.headerTextSegments?.let { segments ->
                MyChartText(
                    segments = segments,
                    modifier = Modifier.clickable(
                        enabled = group.onChanged != null && !viewModel.busy.value
                    ) {
                        // The group's handler gets both the manager and this fragment; the text is
                        // clickable only when a handler exists and the manager is not busy.
                        group.onChanged?.invoke(viewModel, this@AccountSettingsFragment)
                    }
                )
            }

            MyChartCard(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                false
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    var shownCount = 0
                    group.settings.forEach { setting ->
                        if (viewModel.hasFullAccess() || setting.availableState.value) {
                            // The 1dp gray divider goes only between visible items, as with the
                            // group gaps above.
                            if (shownCount > 0) {
                                //Insert divider between setting entries
                                Spacer(modifier = Modifier
                                    .height(1.dp)
                                    .background(Color.Gray)
                                    .fillMaxWidth()
                                )
                            }

                            // isSelected gives the row a translucent dark gray background; the
                            // same flag also turns the texts dark gray and hides the trailing
                            // icons by setting their alpha to 0.
                            val backgroundModifier =
                                if (setting.isSelected) {
                                    Modifier.background(Color.DarkGray.copy(alpha = 0.2f))
                                } else {
                                    Modifier
                                }
                            // The background is applied before the padding, so it fills the padded
                            // area too.
                            AccountSettingEntryView(
                                modifier = Modifier
                                    .then(backgroundModifier)
                                    .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 8.dp), setting
                            )
                            shownCount++
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun AccountSettingEntryView(modifier: Modifier, setting: AccountSettingItem) {
        val interactionSource = remember { MutableInteractionSource() }
        // The row is centered only when it has just a title; a pending or subtitle line makes it
        // top-aligned, so the title stays level with the leading image.
        val verticalAlignment = if (setting.subtitleState.value == null && setting.pendingState.value == null)
            Alignment.CenterVertically else Alignment.Top

        // IntrinsicSize.Max lets the fillMaxHeight side columns match the tallest child, which the
        // weighted spacers need to position the icons; rows are at least 52dp tall.
        val rowPadding = modifier
            .height(IntrinsicSize.Max)
            .heightIn(min = 52.dp)
            .padding(top = 6.dp, bottom = 6.dp)

        // Only ThemeStateItem rows are toggleable, and a value change calls launch just as a click
        // does, so the shown state changes only when enabledState is updated elsewhere.
        val toggleItemComponent = if (setting is ThemeStateItem) {
            Modifier
                .toggleable(
                    value = setting.enabledState.value,
                    enabled = viewModel?.busy?.value == false,
                    onValueChange = { setting.launch(this@AccountSettingsFragment)
                    }
                )
        } else {
            Modifier
        }

        // busy?.value == false is false when the manager is null, so clicks are disabled both
        // while busy and when there is no manager.
        Row(
            verticalAlignment = verticalAlignment,
            modifier = rowPadding
                .clickable(
                    enabled = viewModel?.busy?.value == false,
                    onClickLabel =
                        if (setting is ThemeStateItem && !setting.busyState.value)
                            stringResource(R.string.wp_account_settings_toggle_new_page_ax_android)
                        else null,
                    onClick = {
                        setting.launch(this@AccountSettingsFragment)
                    })
                .indication(
                    interactionSource,
                    ripple(
                        color = Color(
                            PEThemeProvider.getTheme().getBrandedColor(
                                LocalContext.current, IPETheme.BrandedColor.TINT_COLOR
                            )
                        )
                    )
                )
                .semantics(mergeDescendants = true) { }
                .then(toggleItemComponent)
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the children's semantics and puts one
                    // describeSetting string in their place, so a screen reader announces the row
                    // as a single item.
                    contentDescription = setting.describeSetting(requireContext())
                }) {
            // Only MyChartCentralSetting rows get the leading 40dp image column.
            if (setting is MyChartCentralSetting) {
                Column(modifier = Modifier
                    .fillMaxHeight()
                    .padding(start = 4.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)
                    .defaultMinSize(minWidth = 48.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.mychart_central_pink_circle),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp, 40.dp),
                        alpha = 1f
                    )
                    // The weighted spacer pushes the image to the top of the column.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }

            Column(modifier = Modifier.weight(1f)) {
                // The title is dark gray when the row is selected; a null color keeps the text's
                // own color.
                MyChartText(
                    segments = listOf(MyChartTextSegment(setting.titleState.value,
                        fontRamp = FontRamp.Body,
                        overrideColor = if (setting.isSelected) { Color.DarkGray.toArgb() }
                                else { null }
                        )
                    )
                )

                // The pending line comes before the subtitle and is bold; each is drawn only when
                // non-null.
                setting.pendingState.value?.let { pending ->
                    MyChartText(
                        segments = listOf(
                            MyChartTextSegment(
                                pending,
                                fontRamp = FontRamp.Subtle,
                                attributes = listOf(MyChartTextSegmentAttribute.BOLD),
                                overrideColor =
                                    if (setting.isSelected) {
                                        Color.DarkGray.toArgb()
                                    } else {
                                        null
                                    })
                        ), modifier = Modifier.padding(top = 8.dp)
                    )
                }

                setting.subtitleState.value?.let { subtitle ->
                    MyChartText(
                        segments = listOf(
                            MyChartTextSegment(subtitle,
                                fontRamp = FontRamp.Subtle,
                                overrideColor =
                                    if (setting.isSelected) {
                                        Color.DarkGray.toArgb()
                                    } else {
                                        null
                                    }
                            )
                        ), modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(start = 16.dp, end = 4.dp)
                    .defaultMinSize(minWidth = 48.dp),
                horizontalAlignment = Alignment.End
            ) {

                // The checks run in order and the first match wins, so a setting that is both a
                // MyChartCentralSetting and a SettingItemBase gets the jump icon.
                if (setting is MyChartCentralSetting) {
                    ShowJumpDetailEntry(setting as SettingItemBase)
                } else if (setting is SettingItemBase) {
                    ShowButtonDetailEntry(setting)
                } else if (setting is ThemeStateItem) {
                    ShowToggleDetailEntry(setting)
                }
            }
        }
    }

    @Suppress("MagicNumber")
    @Composable
    private fun ColumnScope.ShowJumpDetailEntry(setting: SettingItemBase) {
        Spacer(modifier = Modifier.weight(1f))

        Image(
            painter = painterResource(R.drawable.box_with_outward_arrow),
            contentDescription = null,
            modifier = Modifier.size(28.dp, 28.dp),
            alpha = if (setting.isSelected) { 0f }
                    else { 1f },
            colorFilter = ColorFilter.tint(Color.DarkGray)
        )

        Spacer(modifier = Modifier.weight(1f))
    }

    @Composable
    private fun ColumnScope.ShowButtonDetailEntry(setting: SettingItemBase) {
        // Same centering as the jump entry, but with the right-arrow icon.
        Spacer(modifier = Modifier.weight(1f))

        Image(
            painter = painterResource(R.drawable.arrowrightsmall),
            contentDescription = null,
            modifier = Modifier.size(28.dp, 28.dp),
            alpha = if (setting.isSelected) { 0f }
                    else { 1f },
            colorFilter = ColorFilter.tint(Color.DarkGray)
        )

        Spacer(modifier = Modifier.weight(1f))
    }

    @Suppress("MagicNumber")
    @Composable
    private fun ColumnScope.ShowToggleDetailEntry(setting: ThemeStateItem) {
        if (setting.busyState.value) {
            if (setting.subtitleState.value == null && setting.pendingState.value == null) {
                Spacer(modifier = Modifier.weight(1f))
            }
            // The switch shows enabledState but has no change handler of its own; taps go through
            // the row's clickable and toggleable.
            MyChartToggleSwitch(LocalContext.current, setting.enabledState.value, PEThemeProvider.getTheme())
            Spacer(modifier = Modifier.weight(1f))
        } else {
           // On shows a white check in a positive-color circle next to bold text; Off shows plain
           // text padded 8dp down.
           if (setting.enabledState.value) {
               Row(verticalAlignment = Alignment.CenterVertically) {
                   val checkIcon = painterResource(id = R.drawable.wp_checkmark)
                   val theme = PEThemeProvider.getTheme()
                   val checkBkg = Color(
                       theme.getBrandedColor(LocalContext.current, IPETheme.BrandedColor.POSITIVE_SEMANTIC_COLOR)
                   )
                   Image(
                       painter = checkIcon,
                       contentDescription = null,
                       modifier = Modifier
                           .size(28.dp, 28.dp)
                           .padding(4.dp)
                           .background(checkBkg, shape = CircleShape),
                       colorFilter = ColorFilter.tint(Color.White)
                   )
                   val text = LocalContext.current.getString(R.string.wp_account_settings_toggle_on)
                   // Dark gray when the row is selected, otherwise the theme's positive color, the
                   // same as the check circle.
                   val color = if (setting.isSelected) {
                       Color.DarkGray.toArgb()
                   } else {
                       PEThemeProvider.getTheme().getBrandedColor(
                           LocalContext.current, IPETheme.BrandedColor.POSITIVE_SEMANTIC_COLOR
                       )
                   }

                   MyChartText(
                       segments = listOf(
                           MyChartTextSegment(
                               text,
                               fontRamp = FontRamp.Subtle,
                               attributes = listOf(MyChartTextSegmentAttribute.BOLD),
                               overrideColor = color)
                       )
                   )
               }

           } else {
               val text = LocalContext.current.getString(R.string.wp_account_settings_toggle_off)
               // A null color leaves the Off text in its default color.
               val color = if (setting.isSelected) {
                   Color.DarkGray.toArgb()
               } else {
                   null
               }

               MyChartText(
                   segments = listOf(
                       MyChartTextSegment(
                           text,
                           fontRamp = FontRamp.Subtle,
                           overrideColor = color
                       )
                   ),
                   modifier = Modifier.padding(top = 8.dp)
               )
           }

            Spacer(modifier = Modifier.weight(1f))

            // errorState switches the icon to the outward-arrow one, and describeSetting then adds
            // the external-jump note so the spoken text matches the icon.
            val launchIcon = if (setting.errorState.value) {
                R.drawable.box_with_outward_arrow
            } else {
                R.drawable.arrowrightsmall
            }

            // A selected row hides the icon with alpha 0 rather than removing it, so the layout
            // does not shift.
            val alpha = if (setting.isSelected) { 0f } else { 1f }
            Image(painter = painterResource(launchIcon),
                contentDescription = null,
                modifier = Modifier
                    .size(28.dp, 28.dp),
                alpha = alpha,
                colorFilter = ColorFilter.tint(Color.DarkGray))

            Spacer(modifier = Modifier.weight(1f))
        }
    }

    /**
     * Describe the setting entry as a simple string, for accessibility labeling.
     *
     * @param context The context used to load the strings.
     */
    private fun AccountSettingItem.describeSetting(context: Context): String {
        // Builds newline-joined lines in a fixed order: title, locked note if selected, on/off for
        // ThemeStateItem, pending, subtitle, external-jump note for ThemeStateItem with
        // errorState, then the central-jump note. Example: a ThemeStateItem that is enabled, has
        // subtitle S and has errorState set gives title, on text, S and the external note on four
        // lines.
        val content = StringBuilder()

        content.append(titleState.value)
        // Selected rows get the locked note right after the title.
        if (isSelected) content.append("\n").append(context.getString(R.string.wp_account_settings_locked))

        if (this is ThemeStateItem) {
            content.append("\n")
                .append(
                    context.getString(
                        if (enabledState.value) R.string.wp_account_settings_toggle_on_ax
                        else R.string.wp_account_settings_toggle_off_ax
                    )
                )
        }

        pendingState.value?.let { content.append("\n").append(it) }
        subtitleState.value?.let { content.append("\n").append(it) }

        // Toggles that open an external page say so.
        if (this is ThemeStateItem && errorState.value) {
            content
                .append("\n")
                .append(
                    context.getString(
                        R.string.wp_account_settings_toggle_external_jump_ax
                    )
                )
        }

        if (this is MyChartCentralSetting) {
            content.append("\n").append(context.getString(R.string.wp_account_settings_mychart_central_jump_button_ax_description))
        }

        return content.toString()
    }

    /**
     * The callback is stored before the launch, so it is already in place when the launcher
     * delivers the result.
     */
    fun launchForResult(intent: Intent, onResult: (ActivityResult) -> Unit) {
        resultListener = onResult
        activityResultLauncher.launch(intent)
    }

    /**
     * registerForActivityResult has to be called before the fragment is created; a property
     * initializer runs at construction, which meets that. The lambda reads resultListener when the
     * result arrives, not when it is registered.
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        resultListener?.invoke(result)
    }

    companion object {
        /**
         * JvmStatic lets Java callers call makeIntent without going through Companion.
         */
        @JvmStatic
        fun makeIntent(context: Context): Intent {
            // Same as passing a null password, so the fragment's bundle has no password entry.
            return makeIntent(context, null)
        }

        fun makeIntent(context: Context, verifiedPassword: String?): Intent {
            val fragment: Fragment = AccountSettingsFragment()
            val bundle = Bundle()
            // The bundle is always attached; the password key is added only when a value is given,
            // so a null password leaves the bundle empty.
            if (verifiedPassword != null) {
                bundle.putString("EXTRA_VERIFIED_PASSWORD", verifiedPassword)
            }
            fragment.arguments = bundle
            // The new fragment, with its arguments, goes into an intent for ComponentActivity.
            return ComponentActivity.createIntent(context, fragment)
        }

        @JvmStatic
        fun makePasscodeIntent(context: Context): Intent {
            val fragment: Fragment = AccountSettingsFragment()
            val bundle = Bundle()
            // Builds the same kind of intent as makeIntent, with the open-passcode-immediately
            // flag set to true and no password.
            bundle.putBoolean("EXTRA_OPEN_PASSCODE_IMMEDIATELY", true)
            fragment.arguments = bundle
            return ComponentActivity.createIntent(context, fragment)
        }
    }
}
