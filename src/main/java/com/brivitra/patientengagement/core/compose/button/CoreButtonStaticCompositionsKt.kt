/*
 * Declares composition locals for button spacing and the app theme, plus helpers that provide a
 * theme to a subtree. Reading LocalPETheme with no provider above falls back through its default
 * factory.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import com.brivitra.patientengagement.core.BuildConfig
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.compose.PreviewTheme
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * Defaults to null when no spacing has been provided.
 */
internal val LocalButtonSpacing: ProvidableCompositionLocal<Dp?> = staticCompositionLocalOf { null }

/**
 * The lookup order is the session's current theme, then the application API's theme. If both are
 * null, internal builds throw IllegalStateException from check, and other builds get PreviewTheme.
 */
val LocalPETheme = staticCompositionLocalOf<IPETheme> {
    var theme: IPETheme? = ContextProvider.getCurrentTheme()
    if (theme == null) {
        theme = getApplicationAPI()?.theme
        if (theme == null) {
            check(!BuildConfig.IS_INTERNAL_BUILD) {
                "LocalPETheme not provided. Wrap content in ProvidePETheme."
            }
            return@staticCompositionLocalOf PreviewTheme
        }
    }
    theme
}

@Composable
fun ProvidePETheme(
    theme: IPETheme,
    content: @Composable () -> Unit,
) {
    // Because the local is static, changing the provided theme recomposes the whole content, not
    // only its readers.
    CompositionLocalProvider(LocalPETheme provides theme, content = content)
}

@Composable
fun ProvidePreviewTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalPETheme provides PreviewTheme, content = content)
}
