package com.brivitra.patientengagement.core.images;

import java.util.Objects;

/**
 * An image source whose loaded image {@link ImageLoader} keeps in its cache, keyed by its URL.
 */
public interface ICacheableImageDataSource extends IImageDataSource {

    /**
     * @return True if the given source describes the same image as this one.
     */
    default boolean matchesDataSource(ICacheableImageDataSource imageDataSource) {
        return imageDataSource != null && Objects.equals(getImageURL(), imageDataSource.getImageURL());
    }
}
