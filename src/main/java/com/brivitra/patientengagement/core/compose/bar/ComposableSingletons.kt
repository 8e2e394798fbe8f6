/*
 * Holds reusable composable lambdas for a top bar's row: each emits a close icon button, and some
 * follow it with CoreBarMenu's menu button and dropdown.
 */
package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

/**
 * Properties are initialized once, when the object is first accessed, so every caller shares the
 * same lambda instance.
 */
object ComposableSingletons {

    /**
     * Top bar content with a close button followed by the default overflow menu.
     */
    val topBarMenuLambdaOne: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton(onClick = { })
        CoreBarMenu()
    }

    /**
     * Top bar content with only a close button.
     */
    val topBarCloseLambdaOne: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton(onClick = { })
    }

    /**
     * Same content as topBarCloseLambdaOne, as are the two later close-only lambdas.
     */
    val topBarCloseLambdaTwo: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton(onClick = { })
    }

    val topBarCloseLambdaThree: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton(onClick = { })
    }

    val topBarMenuLambdaTwo: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton(onClick = { })
        CoreBarMenu()
    }

    val topBarCloseLambdaFour: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton(onClick = { })
    }

    /**
     * Like topBarMenuLambdaOne; each place it is composed keeps its own menu expanded state.
     */
    val topBarMenuLambdaThree: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton(onClick = { })
        CoreBarMenu()
    }
}
