/*
 * Constraint block for the card's logo: it centers horizontally in the parent and pins to its top,
 * while its end links to first's start and its start to second's end; the card passes the checkbox
 * as first and the spacer as second.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class RowConstraints(private val first: ConstrainedLayoutReference, private val second: ConstrainedLayoutReference) :
  (ConstrainScope) -> Unit {
  override fun invoke(scope: ConstrainScope) {
      applyConstraints(scope)
  }

  public fun applyConstraints(
    constrainAs: ConstrainScope
  ) {
    constrainAs.centerHorizontallyTo(constrainAs.parent)
    constrainAs.top.linkTo(constrainAs.parent.top)
    constrainAs.end.linkTo(first.start)
    constrainAs.start.linkTo(second.end)
  }
}
