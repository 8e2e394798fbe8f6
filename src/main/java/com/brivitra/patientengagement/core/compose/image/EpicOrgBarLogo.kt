/*
 * Shows the current organization's brand logo as a decorative Compose image, tinted with the
 * active theme through BitmapUtil.applyTheme. A one-shot LaunchedEffect reads the organization
 * from ContextProvider and awaits fetchBrandLogo, which turns the callback-based getBrandLogo into
 * a suspend call. It writes the result into remembered state, and that triggers recomposition.
 * When there is no organization or the load fails, updateIfNeeded may store a themed placeholder
 * instead; until the state holds a bitmap, nothing is drawn.
 */
package com.brivitra.patientengagement.core.compose.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import com.brivitra.patientengagement.core.compose.placeholderBitmap as composePlaceholderBitmap
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.BitmapUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@Composable
fun EpicOrgBarLogo(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val theme = PEThemeProvider.getTheme()
    // True only under inspection, such as a preview. It gates the placeholder fallback below, so
    // at runtime a missing logo leaves the state null.
    val shouldRefreshImages = LocalInspectionMode.current
    val placeholderBitmap = composePlaceholderBitmap
    // The MutableState object is kept so updateIfNeeded can write to it; the delegated var below
    // reads and writes the same state.
    val orgBarLogoState = remember { mutableStateOf<Bitmap?>(null) }
    var orgBarLogo by orgBarLogoState
    // Keyed on Unit, so the load runs once while this composable stays in the composition; later
    // organization changes are not picked up.
    LaunchedEffect(Unit) {
        val organization = ContextProvider.getInstance()
            .organizationContext?.organization

        if (organization == null) {
            // No organization available, fall back to the placeholder
            orgBarLogoState.updateIfNeeded(shouldRefreshImages, placeholderBitmap, theme, context)
            return@LaunchedEffect
        }

        // Suspends until the listener reports back; a failed load yields null.
        val logoBitmap = organization.fetchBrandLogo(context)
        if (logoBitmap != null) {
            orgBarLogo =
                BitmapUtil.applyTheme(logoBitmap, theme, context)
        } else {
            orgBarLogoState.updateIfNeeded(shouldRefreshImages, placeholderBitmap, theme, context)
        }
    }
    // While the state is null, no Image is emitted.
    orgBarLogo?.asImageBitmap()?.let {
        Image(
            bitmap = it,
            contentDescription = null,
            modifier = modifier,
        )
    }
}

// Sets the themed placeholder only when the flag is set and a placeholder exists
private fun MutableState<Bitmap?>.updateIfNeeded(
    dependentVariable: Boolean,
    bitmap: Bitmap?,
    theme: IPETheme,
    context: Context,
) {
    if (dependentVariable && bitmap != null) {
        value =
            BitmapUtil.applyTheme(bitmap, theme, context)
    }
}

/**
 * Uses suspendCoroutine so the effect can await the listener: success resumes with the drawable's
 * bitmap and failure resumes with null. isDark is passed through to getBrandLogo and defaults to
 * false.
 */
private suspend fun IPEOrganization.fetchBrandLogo(context: Context, isDark: Boolean = false): Bitmap? =
    suspendCoroutine { continuation ->
        getBrandLogo(context, object : IImageLoaderListener {
            override fun onImageLoaded(image: BitmapDrawable, source: IImageDataSource?) {
                continuation.resume(image.bitmap)
            }

            override fun onImageLoadFailed(source: IImageDataSource) {
                continuation.resume(null)
            }
        }, isDark)
    }
