package com.brivitra.patientengagement.core.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sample content for a normal card.
 */
private val normalCardComposable: @Composable () -> Unit = {
  Text(
    text = "Normal Card",
    modifier = Modifier
      .fillMaxWidth()
      .padding(16.dp),
  )
}

/**
 * Sample content for an interactable card.
 */
private val interactableCardComposable: @Composable () -> Unit = {
  Text(
    text = "Interactable Card",
    modifier = Modifier
      .fillMaxWidth()
      .padding(16.dp),
  )
}
