package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * An image named by a key of the current theme, with a local image to use when the theme has none.
 */
public class ImageKeyDataSource implements IImageDataSource {

    private final String imageKey;
    private final BitmapDrawable localDrawable;

    public ImageKeyDataSource(String imageKey, BitmapDrawable localDrawable) {
        this.imageKey = imageKey;
        this.localDrawable = localDrawable;
    }

    @Override
    public String getImageURL() {
        return null;
    }

    public String getImageKey() {
        return imageKey;
    }

    public BitmapDrawable getLocalDrawable() {
        return localDrawable;
    }
}
