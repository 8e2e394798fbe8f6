/*
 * Constraint block for the card's text column: its top links to the logo's bottom, its sides run
 * from the spacer's end to the checkbox's start, and its width fills that span, so all three
 * references must come from the same ConstraintLayout.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class FooterConstraints(
    private val logo: ConstrainedLayoutReference,
    private val checkbox: ConstrainedLayoutReference,
    private val spacer: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        applyFooter(scope)
    }

   public fun applyFooter(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(logo.bottom)
        constrainAs.end.linkTo(checkbox.start)
        constrainAs.start.linkTo(spacer.end)
        constrainAs.width = Dimension.fillToConstraints
    }
}
