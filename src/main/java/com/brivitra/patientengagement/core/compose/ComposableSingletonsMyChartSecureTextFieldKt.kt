/*
 * Lays out four secure text fields in a padded column spaced 8 dp apart, pairing present or empty
 * hints with present or empty starting values; each change callback ignores its input.
 */
package com.brivitra.patientengagement.core.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val secureTextFieldsComposable: @Composable () -> Unit = {
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    modifier = Modifier.padding(16.dp),
  ) {
    // Hint shown with an empty starting value.
    MyChartSecureTextField(
      hintText = "Hint",
      startingValue = "",
      onTextChangedCallback = {}
    )

    // Same hint, but the field starts prefilled.
    MyChartSecureTextField(
      hintText = "Hint",
      startingValue = "Value",
      onTextChangedCallback = {}
    )

    // Hint and starting value both passed as empty strings.
    MyChartSecureTextField(
      hintText = "",
      startingValue = "",
      onTextChangedCallback = {},
    )

    // No label given, so the field's default is used
    MyChartSecureTextField(
      startingValue = "Value",
      onTextChangedCallback = {}
    )
  }
}
