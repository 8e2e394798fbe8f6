package com.brivitra.patientengagement.core.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Preview sample that stacks the secure field in several label and value combinations, with 8dp
 * between them.
 */
private val secureTextFieldsComposable: @Composable () -> Unit = {
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    modifier = Modifier.padding(16.dp),
  ) {
    // Label with an empty value.
    MyChartSecureTextField(
      label = "Hint",
      value = "",
      onValueChange = {}
    )

    // Label and value both given.
    MyChartSecureTextField(
      label = "Hint",
      value = "Value",
      onValueChange = {}
    )

    // Label and value both empty.
    MyChartSecureTextField(
      label = "",
      value = "",
      onValueChange = {},
    )

    // No label given, so the field's default is used
    MyChartSecureTextField(
      value = "Value",
      onValueChange = {}
    )
  }
}
