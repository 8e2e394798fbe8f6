/*
 * Describes and draws the image shown on a core button: a local painter, from a drawable resource
 * or an ImageVector, or a remote image fetched by URL through ImageLoader. The companion factories
 * build a spec, and GetImage renders it. For a remote spec, a RemoteImageModel is remembered for
 * the composition and starts loading when it is created. The loader callbacks push the result into
 * two StateFlows, which RemoteImageView collects to show the bitmap, a spinner or an empty box.
 */
package com.brivitra.patientengagement.core.compose.button

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource

import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.images.ImageLoader

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

sealed interface CoreButtonImageSpec {

    @Composable
    private fun RemoteImageView(model: RemoteImageModel, modifier: Modifier, tint: Color?) {
        val bitmap by model.bitmap.collectAsState(initial = null)
        val failed by model.failed.collectAsState(initial = false)
        val imageBitmap = bitmap?.asImageBitmap()
        // A bitmap wins over the failed flag. Before any callback, bitmap is null and failed is
        // false, so the spinner shows. After a failure, the empty Box keeps the size without
        // drawing.
        if (imageBitmap != null) {
            Image(
                imageBitmap,
                null,
                modifier = modifier,
                colorFilter = tint?.let { ColorFilter.tint(it) }
            )
        } else if (!failed) {
            CoreButtonSpinnerView(modifier, model.spinnerColor)
        } else {
            // Loading failed: keep the space without drawing anything
            Box(modifier) {}
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Utility Types
    // -----------------------------------------------------------------------------------------------------------------

    private class RemoteImageModel(
        imageURL: String,
        private val context: Context,
        val spinnerColor: Color) : IImageLoaderListener {

        class DataSource(private val imageURL: String) : IImageDataSource {
            override fun getImageURL() = imageURL
        }

        /**
         * A null bitmap with failed still false is the "loading" state that RemoteImageView turns
         * into a spinner.
         */
        private val bitmapState = MutableStateFlow(value = null as Bitmap?)
        val bitmap = bitmapState.asStateFlow()
        private val failedState = MutableStateFlow(false)
        val failed = failedState.asStateFlow()

        init {
            // Loading starts as soon as the model is built, with the model itself as listener. A
            // model built on every recomposition would start a new load each time, which is why
            // GetImage wraps construction in remember.
            ImageLoader.loadImage(context, DataSource(imageURL), this)
        }

        /**
         * Failure is derived from the bitmap's nullness, so a loaded drawable whose bitmap is null
         * is drawn as a failure. On success, failed is cleared before the bitmap arrives, so
         * observers may briefly see the spinner state, never the empty box.
         */
        private fun updateBitmap(bitmap: Bitmap?) {
            failedState.value = bitmap == null
            bitmapState.value = bitmap
        }

        override fun onImageLoadFailed(source: IImageDataSource) {
            updateBitmap(null)
        }

        override fun onImageLoaded(image: BitmapDrawable, source: IImageDataSource) {
            updateBitmap(image.bitmap)
        }

    }

    // -----------------------------------------------------------------------------------------------------------------
    // Factories
    // -----------------------------------------------------------------------------------------------------------------

    companion object {
        /**
         * Needs no composition, because the URL is only loaded later, when GetImage remembers the
         * model.
         */
        fun dataSource(resource: String, spinnerColor: Color): CoreButtonImageSpec {
            return DataSourceSpec(resource, spinnerColor)
        }

        /**
         * Must be called from composition, since painterResource resolves the resource at that
         * point.
         */
        @Composable
        fun drawable(resourceId: Int, padding: Dp = 0.dp, rotationDegrees: Float = 0f): CoreButtonImageSpec {
            return PainterSpec(painterResource(resourceId), padding, rotationDegrees)
        }

        @Composable
        fun vector(vector: ImageVector, padding: Dp = 0.dp, rotationDegrees: Float = 0f): CoreButtonImageSpec {
            return PainterSpec(rememberVectorPainter(vector), padding, rotationDegrees)
        }

        @Composable
        fun CoreButtonImageSpec.GetImage(
            size: Dp?,
            tint: Color?,
        ) {
            // Without a size, images are 24dp. For painter specs, their padding is applied inside
            // that size.
            val modifier = Modifier.size(size ?: 24.dp)
            // The sealed interface makes this when exhaustive. A null tint becomes
            // Color.Unspecified, so Icon draws the painter's own colors.
            when (this) {
                is DataSourceSpec -> {
                    val context = LocalContext.current
                    // A change to the URI, context or spinner color builds a new model and starts
                    // a fresh load.
                    val model = remember(uri, context, spinnerColor) { RemoteImageModel(uri, context, spinnerColor) }
                    RemoteImageView(model = model, modifier = modifier, tint = tint)
                }
                is PainterSpec -> Icon(painter, null, modifier = modifier.padding(this.padding).rotate(rotationDegrees), tint = tint ?: Color.Unspecified)
            }
        }
    }

    /**
     * Data-class equality on uri and spinnerColor lets two specs for the same URL compare equal.
     */
    private data class DataSourceSpec(val uri: String, val spinnerColor: Color) : CoreButtonImageSpec

    private data class PainterSpec(val painter: Painter, val padding: Dp, val rotationDegrees: Float) : CoreButtonImageSpec

}
