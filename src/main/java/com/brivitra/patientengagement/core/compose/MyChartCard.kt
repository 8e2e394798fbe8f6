package com.brivitra.patientengagement.core.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle
import com.brivitra.patientengagement.core.ui.MyChartCardView

/**
 * Renders a MyChart card styled by whether it is interactable.
 */
@Composable
fun MyChartCard(
  modifier: Modifier = Modifier,
  interactable: Boolean = false,
  content: @Composable () -> Unit
) {
  val mycCardStyle = MyChartCardView.selectCardStyle(interactable)
  // The shadow below builds its own shape from the same radius, so the Surface shape and the
  // shadow outline must stay in step.
  val cardShape = RoundedCornerShape(cardCornerRadius(mycCardStyle))
  // Elevation is applied twice, by the shadow modifier and by the Surface. The shadow tint uses
  // the border color.
  Surface(
    modifier = modifier.shadow(
      elevation = cardElevation(mycCardStyle),
      shape = RoundedCornerShape(cardCornerRadius(mycCardStyle)),
      ambientColor = cardBorderColor(mycCardStyle),
      spotColor = cardBorderColor(mycCardStyle)
    ),
    shape = cardShape,
    color = cardBackgroundColor(mycCardStyle),
    border = cardBorder(mycCardStyle),
    elevation = cardElevation(mycCardStyle)
  ) {
    content()
  }
}

/**
 * Gets the border for this card if specified, [null] otherwise.
 */
private fun cardBorder(cardStyle: ICardStyle): BorderStroke? {
  // Uses the stroke color, not the shadow border color. With no stroke color there is no border at
  // all, whatever width is set.
  return cardStyle.getBorderColor()?.let { borderColor ->
    BorderStroke(
      width = cardStyle.getBorderWidth().dp,
      color = Color(borderColor)
    )
  }
}

/**
 * Gets the corner radius for this card.
 */
private fun cardCornerRadius(cardStyle: ICardStyle): Dp {
  return cardStyle.getBorderRadius().dp
}

/**
 * Gets the background color for this card.
 */
private fun cardBackgroundColor(cardStyle: ICardStyle): Color {
  return Color(cardStyle.getFillColor())
}

/**
 * Gets the border color for this card, used for its shadow; black if none is set.
 */
private fun cardBorderColor(cardStyle: ICardStyle): Color {
  // Separate from the stroke color, so a card without a visible border still gets a black-tinted
  // shadow.
  return cardStyle.getDropShadowColor()?.let { color ->
    Color(color)
  } ?: Color.Black
}

/**
 * Gets the elevation for this card.
 */
private fun cardElevation(cardStyle: ICardStyle): Dp {
  return cardStyle.getShadowElevation().dp
}
