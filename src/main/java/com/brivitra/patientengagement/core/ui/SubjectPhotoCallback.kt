package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.IImageLoaderListener

/**
 * Shows a loaded subject photo in [imageView], cropped to a circle. A failed load leaves the view
 * as it is.
 */
class SubjectPhotoCallback(
    private val context: Context,
    private val imageView: ImageView,
) : IImageLoaderListener {

    override fun onImageLoaded(drawable: BitmapDrawable, dataSource: IImageDataSource) {
        imageView.setImageDrawable(CircularBitmapDrawable(context, drawable.bitmap, ' ', 0, 0f))
    }

    override fun onImageLoadFailed(dataSource: IImageDataSource) {}
}
