/*
 * Shows a person's photo as a square Compose image of imageSize; by default the person is the
 * selected patient, or the signed-in user if there is none. Remembered state starts with the
 * placeholder bitmap. A LaunchedEffect keyed on person loads the photo through getPhoto, which
 * turns the listener-based IPEPerson.getPhoto into a suspend call and crops the result to the
 * target pixel size. A successful load replaces the state and recomposes; a failed one leaves the
 * current bitmap in place.
 */
package com.brivitra.patientengagement.core.compose.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.placeholderBitmap as composePlaceholderBitmap
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.session.IPEPerson
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@Composable
fun PersonPhoto(
    modifier: Modifier = Modifier,
    imageSize: Dp = 30.dp,
    person: IPEPerson? = getApplicationAPI()?.selectedPatientContext?.patient
        ?: getApplicationAPI()?.userContext?.user,
) {
    val context = LocalContext.current

    val placeHolderBitmap = composePlaceholderBitmap
    var photo: Bitmap? by remember { mutableStateOf(placeHolderBitmap) }
    // Converts the dp size to whole pixels for cropping; for example, 30.dp at density 2.0 gives
    // 60, and any fraction is truncated.
    val sizeInPx = with(LocalDensity.current) { imageSize.toPx().toInt() }
    // Re-runs whenever person changes; a null person leaves the current photo untouched.
    LaunchedEffect(person) {
        person?.let {
            val imageData = getPhoto(it, context, sizeInPx)
            // A null result means the load failed, so the bitmap already shown (the placeholder or
            // an earlier photo) stays.
            if (imageData != null) {
                photo = imageData
            }
        }
    }

    // Null only when the placeholder is null and no photo has loaded; then no Image is emitted.
    photo?.asImageBitmap()?.let {
        Image(
            modifier = modifier.size(imageSize),
            bitmap = it,
            contentDescription = null,
        )
    }
}

/**
 * Resumes once per load. On success it returns the bitmap cropped to a size-by-size square, using
 * the person's color for both color arguments. If there is no ref API or cropBitmap returns null,
 * it returns the uncropped bitmap. On failure it returns null.
 */
private suspend fun getPhoto(person: IPEPerson, context: Context, size: Int): Bitmap? =
    suspendCoroutine { continuation ->
        person.getPhoto(context, true, object : IImageLoaderListener {
            override fun onImageLoaded(image: BitmapDrawable, source: IImageDataSource?) {
                val color = person.getColor(context)
                getMyChartRefAPI()?.cropBitmap(context, image.bitmap, color, color, size, size)
                    ?.let {
                        continuation.resume(it)
                    } ?: continuation.resume(image.bitmap)
            }

            override fun onImageLoadFailed(source: IImageDataSource) {
                continuation.resume(null)
            }
        })
    }
