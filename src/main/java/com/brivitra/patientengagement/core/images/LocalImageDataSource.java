/*
 * Wraps a drawable that is already on the device as an image source. It reports no download URL,
 * so the drawable is used directly rather than fetched.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * An image that is already on the device.
 */
public class LocalImageDataSource implements IImageDataSource {

    private final Drawable drawable;

    public LocalImageDataSource(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * Resolves the resource id through AppCompatResources, which can also inflate vector drawables
     * on older platform versions.
     */
    public LocalImageDataSource(Context context, @DrawableRes int drawableResId) {
        this(AppCompatResources.getDrawable(context, drawableResId));
    }

    @Override
    public String getImageURL() {
        return null;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
