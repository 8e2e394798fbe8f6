/*
 * Constraint block that pins an element to the parent's start, centers it vertically and sizes it
 * as a square whose side is read from imageWidth each time the block runs; the card uses it for
 * its spacer, so WidthTracker's updates resize it.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

class LogoConstraints(private val imageWidth: MutableState<Dp>) :
  (ConstrainScope) -> Unit {
  override fun invoke(scope: ConstrainScope) {
      applyConstraints(scope)
  }

  public fun applyConstraints(
    constrainAs: ConstrainScope
  ) {
    constrainAs.start.linkTo(constrainAs.parent.start)
    constrainAs.centerVerticallyTo(constrainAs.parent)
    constrainAs.width = Dimension.value(imageWidth.value)
    constrainAs.height = Dimension.value(imageWidth.value)
  }
}
