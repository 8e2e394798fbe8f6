/*
 * Layout callback that converts the measured height of the element it is attached to into Dp with
 * the given density and stores it in width; the card attaches it to the checkbox.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

class WidthTracker(private val width: MutableState<Dp>, private val density: Density) :
  (LayoutCoordinates) -> Unit {
  override fun invoke(coordinates: LayoutCoordinates) {
      onWidthChanged(coordinates)
  }

  public fun onWidthChanged(coordinates: LayoutCoordinates) {
    width.value = with(density) { coordinates.size.height.toDp() }
  }
}
