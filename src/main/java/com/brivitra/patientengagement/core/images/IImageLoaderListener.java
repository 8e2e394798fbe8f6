/*
 * Callbacks for one image load: success passes the drawable, and both outcomes pass back the
 * source.
 */
package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * Receives the result of {@link ImageLoader#loadImage}.
 */
public interface IImageLoaderListener {

    void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource);

    void onImageLoadFailed(IImageDataSource dataSource);
}
