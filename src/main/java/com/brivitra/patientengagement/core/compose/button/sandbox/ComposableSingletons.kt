/*
 * Holds Compose lambdas as fields of a singleton, so each is created once and the same instance is
 * reused; the layout lambda wraps the content lambda in a MaterialTheme inside a Column.
 */
package com.brivitra.patientengagement.core.compose.button.sandbox

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton object caching composable lambdas for the button sandbox views.
 */
public object ComposableSingletons {
  private val sandboxContent: @Composable () -> Unit = @Composable() {
    ButtonSandboxViewContent()
  }

  /**
   * Passes the cached content lambda as the theme's content rather than a new lambda, so the same
   * instance is reused.
   */
  private val sandboxLayout: @Composable () -> Unit = @Composable() {
    Column {
      MaterialTheme(content = sandboxContent)
    }
  }

  public val hexLabel: @Composable () -> Unit = @Composable() {
    Text("Hex")
  }
}
