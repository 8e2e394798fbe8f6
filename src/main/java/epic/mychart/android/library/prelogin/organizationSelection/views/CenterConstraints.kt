/*
 * Supplies one shared constraint block that pins an element's end and top edges to the parent's;
 * the private constructor means callers use `instance`, which the card applies to its checkbox.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.constraintlayout.compose.ConstrainScope

internal class CenterConstraints private constructor() : (ConstrainScope) -> Unit {
  override fun invoke(scope: ConstrainScope) {
      applyCenter(scope)
  }

  public fun applyCenter(
    constrainAs: ConstrainScope
  ) {
    constrainAs.end.linkTo(constrainAs.parent.end)
    constrainAs.top.linkTo(constrainAs.parent.top)
  }

  public companion object {
    public val instance: CenterConstraints = CenterConstraints()
  }
}
