/*
 * Reads the shared OrgSelectionActivity.orgState on each composition and derives one flag, an
 * empty locations list, that chooses both the overlay's modifier and its content. While that flag
 * holds, the overlay's semantics become one spoken hint and a spinner is drawn; otherwise the
 * overlay carries only a click handler that writes false to isSheetExpanded.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.session.IPETheme
import epic.mychart.android.library.general.ThemeProvider
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity

/**
 * Dimmed overlay for the [OrgSelectionActivity]. While no organizations are loaded it shows a
 * progress indicator; otherwise tapping the overlay dismisses it.
 */
@Composable
fun LoadingView() {
    // An empty list is the only loading signal, so a load that returns no locations keeps the
    // spinner showing.
    val isLoadingOrganizations = OrgSelectionActivity.orgState.locations.isEmpty()
    val bootstrapString = if (isLoadingOrganizations) {
        // The hint is looked up only while loading; the empty fallback is never used, because only
        // the loading branch reads bootstrapString.
        LocalContext.current.resources.getString(R.string.wp_loading_organizations_ax_hint)
    } else {
        ""
    }
    val modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.6f))
        .then(
            if (isLoadingOrganizations) {
                // clearAndSetSemantics drops the spinner's own semantics, so accessibility
                // services announce just this hint for the whole overlay.
                Modifier.clearAndSetSemantics {
                    contentDescription = bootstrapString
                }
            } else {
                // A fresh interaction source with null indication means a tap on the dimmed area
                // shows no ripple.
                Modifier.clickable(
                    interactionSource = MutableInteractionSource(),
                    indication = null,
                    onClick = {
                        OrgSelectionActivity.orgState.isSheetExpanded.value = false
                    }
                )
            }
        )
    Box(
        modifier = modifier
    ) {
        if (isLoadingOrganizations) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    color = Color(
                        ThemeProvider.getInstance().getBrandedColor(
                            LocalContext.current,
                            IPETheme.BrandedColor.TINT_COLOR
                        )
                    )
                )
            }
        }
    }
}
