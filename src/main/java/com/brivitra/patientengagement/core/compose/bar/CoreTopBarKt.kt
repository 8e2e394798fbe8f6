/*
 * Builds a branded top bar in Compose: a status-bar-coloured spacer, then a first row holding
 * either an organisation logo or the title with a person photo, plus right-aligned actions. A
 * second title row can be stacked under the first. CompactCoreTopBar and CoreTopBar both go
 * through BaseCoreTopBar and differ only in whether the tinted two-row layout is requested and
 * which alpha is passed. That alpha drives a crossfade: as it rises, the logo fades into row 1
 * while row 2 fades in and slides down. The theme falls back to PEThemeProvider, and the person
 * falls back to the selected patient and then to the user.
 */
@file:JvmName("CoreTopBarKt")

package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.MyChartActivityTitleText
import com.brivitra.patientengagement.core.compose.image.EpicOrgBarLogo
import com.brivitra.patientengagement.core.compose.image.PersonPhoto
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils.addEdgeToEdgePadding

/**
 * Lays out the status-bar spacer, row 1 and, when the tinted layout is active and alpha is above
 * zero, row 2. The resolved theme is passed down so every row reads the same colours.
 */
@Composable
private fun BaseCoreTopBar(
    modifier: Modifier = Modifier,
    title: String? = null,
    isEdgeToEdgeTinted: Boolean,
    alpha: Float = 1f,

    actions: @Composable RowScope.() -> Unit,
    person: IPEPerson? = null,
    theme: IPETheme? = null,
    insets: WindowInsetsCompat? = null
) {
    // A theme passed by the caller wins; otherwise the provider's current theme is used for all
    // rows.
    val themeRes = theme ?: PEThemeProvider.getTheme()
    val refAPI = getMyChartRefAPI()

    var isTintedAdjust = isEdgeToEdgeTinted
    // With the toolbar hidden, the tinted layout is dropped. Row 1 then shows the title and the
    // second row is never added.
    if(refAPI?.shouldHideToolBar() == true) {
        isTintedAdjust = false
    }

    // The same status bar colour is applied to the system bars and painted on the spacer below, so
    // the area behind the status bar matches the bar.
    val statusBarColor = themeRes.getBrandedColor(IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR)
    SystemBarsUtils.ApplyColorToSystemBars(colorBehindStatusBar = statusBarColor)

    Column {

        // Status bar height from the given insets, otherwise from the system status bar insets
        val extraSpace = if(SystemBarsUtils.isEdgeToEdgeSupported()) {
            val density = LocalDensity.current
            // Inset values are in pixels, so the top inset is converted to dp with the current
            // density. The fallback is used when insets is null or has no status bar entry.
            insets?.getInsets(WindowInsetsCompat.Type.statusBars())?.let { with(density) { it.top.toDp() } }
                ?: WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        } else 0.dp
        Spacer(
            modifier.background(statusBarColor).fillMaxWidth().height(extraSpace)
        )
        Box(
            modifier = modifier.addEdgeToEdgePadding(insets, false, false, false, false)
                .background(Color.Transparent)
        ) {
            CoreTopBarRow1(
                title = title,
                isEdgeToEdgeTinted = isTintedAdjust,
                alpha = alpha,
                actions = actions,
                person = person,
                theme = themeRes,
                insets = insets
            )
            // At alpha 0, or in the compact or hidden-toolbar case, row 2 is not composed at all,
            // so only row 1 takes space.
            if(isTintedAdjust && alpha > 0f) {
                // The second row is moved down by its own height scaled with alpha
                val measurePolicy = remember(alpha) {
                    MeasurePolicy { measurables, constraints ->
                        val placeable = measurables[0].measure(constraints)
                        // The reported size is the row's unshifted height, so the downward shift
                        // does not grow the Box. For example, a 56 px row at alpha 0.5 is drawn 28
                        // px lower, and at alpha 1 it sits a full row height down, just under a
                        // row 1 of equal height.
                        layout(constraints.maxWidth, placeable.height) {
                            placeable.place(IntOffset(0, (placeable.height * alpha).toInt()))
                        }
                    }
                }
                Layout(
                    content = {
                        CoreTopBarRow2(
                            title = title,
                            alpha = alpha,
                            person = person,
                            theme = themeRes,
                            insets = insets
                        )
                    },
                    measurePolicy = measurePolicy
                )
            }
        }
    }
}

/**
 * Single-row variant: passing false and alpha 0 means row 2 is never composed and row 1 always
 * shows the title with the photo.
 */
@Composable
fun CompactCoreTopBar(
    modifier: Modifier = Modifier,
    title: String? = null,

    actions: @Composable RowScope.() -> Unit,
    person: IPEPerson? = null,
    theme: IPETheme? = null,
    insets: WindowInsetsCompat? = null
) {
    // Passing alpha 0 also keeps the logo branch in row 1 from being chosen.
    BaseCoreTopBar(
        modifier = modifier,
        title = title,
        isEdgeToEdgeTinted = false,
        alpha = 0f,
        actions = actions,
        person = person,
        theme = theme,
        insets = insets
    )
}

/**
 * Two-row variant whose fade is controlled by alpha; with the default of 1, the logo shows fully
 * in row 1 and row 2 is fully visible. The tinted layout is still dropped when the toolbar is
 * hidden.
 */
@Composable
fun CoreTopBar(
    modifier: Modifier = Modifier,
    title: String? = null,
    alpha: Float = 1f,

    actions: @Composable RowScope.() -> Unit,
    person: IPEPerson? = null,
    theme: IPETheme? = null,
    insets: WindowInsetsCompat? = null
) {
    BaseCoreTopBar(
        modifier = modifier,
        title = title,
        isEdgeToEdgeTinted = true,
        alpha = alpha,
        actions = actions,
        person = person,
        theme = theme,
        insets = insets
    )
}

// region Row 1
@Composable
private fun CoreTopBarRow1(
    modifier: Modifier = Modifier,
    title: String?,
    isEdgeToEdgeTinted: Boolean,
    alpha: Float,

    actions: @Composable RowScope.() -> Unit,
    person: IPEPerson?,
    theme: IPETheme,
    insets: WindowInsetsCompat? = null
) {
    val tintColor = theme.getBrandedColor(IPETheme.BrandedColor.BAR_TINT_COLOR)
    // Horizontal content padding is zeroed so the weighted children below share the whole bar
    // width.
    TopAppBar(
        modifier = modifier,
        backgroundColor = tintColor,
        contentPadding = PaddingValues(start = 0.dp, end = 0.dp),
        content = {
            Row(modifier = Modifier.addEdgeToEdgePadding(insets, true, false, true, false)) {

                // Weights 1, 2 and 1 split the width so the centre slot stays centred between the
                // empty start slot and the action slot.
                Spacer(Modifier.weight(1f))
                // The logo appears only above 0.3, and its opacity is rescaled from that point:
                // alpha 0.3 gives 0, 0.65 gives 0.5 and 1 gives 1. At or below 0.3, or without the
                // tinted layout, the title with the photo is shown instead.
                if(isEdgeToEdgeTinted && alpha > 0.3f) {
                    Box(
                        modifier = Modifier.alpha((alpha - 0.3f) / 0.7f).padding(6.dp)
                            .align(Alignment.CenterVertically).weight(2f)
                    ) {
                        EpicOrgBarLogo()
                    }
                }
                else {
                    Box(Modifier.align(Alignment.CenterVertically).weight(2f)) {
                        TitleWithUserPhoto(
                            modifier = Modifier.align(Alignment.Center),
                            title = title,
                            person = person,
                            theme = theme
                        )
                    }
                }
                // Actions fill the row height and are pushed to the end of the last quarter of the
                // width.
                Row(
                    modifier = Modifier.fillMaxHeight().align(Alignment.CenterVertically).weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    actions()
                }
            }
        }
    )
}
// endregion

//region Row 2
@Composable
private fun CoreTopBarRow2(
    modifier: Modifier = Modifier,
    title: String?,
    alpha: Float,

    person: IPEPerson?,
    theme: IPETheme,
    insets: WindowInsetsCompat? = null
) {
    // The fade is applied to the whole bar, background included, so row 2 becomes transparent as
    // alpha approaches 0.
    val alphaModifier = modifier.alpha(alpha)
    val tintColor = theme.getBrandedColor(IPETheme.BrandedColor.BAR_TINT_COLOR)

    // Elevation is zero so this row casts no shadow of its own.
    TopAppBar(
        modifier = alphaModifier,
        backgroundColor = tintColor,
        elevation = 0.dp
    ) {
        Row(modifier = Modifier.addEdgeToEdgePadding(insets, true, false, true, false)) {
            // Filling the row lets the title group be centred across the full bar width.
            Box(modifier = modifier.fillMaxSize()) {
                TitleWithUserPhoto(
                    modifier = modifier.align(Alignment.Center),
                    title = title,
                    person = person,
                    theme = theme
                )
            }
        }
    }
}
//endregion

//region Title w Photo
@Composable
private fun TitleWithUserPhoto(
    modifier: Modifier = Modifier,
    title: String?,
    person: IPEPerson?,
    theme: IPETheme
) {
    // Person resolution order is the passed person, then the selected patient, then the signed-in
    // user. It can still end as null, and that null is passed to PersonPhoto.
    val patientFromApiContext: IPEPerson?
    var mutPerson = person

    // Get fallback if needed
    if(mutPerson == null) {
        val applicationCmp = getApplicationAPI()
        patientFromApiContext = applicationCmp?.getSelectedPatientContext()?.getPatient()
        mutPerson = patientFromApiContext ?: (getApplicationAPI()?.getUserContext()?.getUser())
    }

    Row(
        modifier = modifier.fillMaxHeight(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PersonPhoto(modifier = Modifier.size(30.dp), person = mutPerson)
        // Text falls back from the given title to the person's nickname and then to an empty
        // string, so the text call always receives a non-null value.
        val mutString = title ?: mutPerson?.getNickname() ?: ""
        MyChartActivityTitleText(mutString, theme = theme)
    }
}
//endregion
