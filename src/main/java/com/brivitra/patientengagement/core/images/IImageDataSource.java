package com.brivitra.patientengagement.core.images;

/**
 * Describes where an image comes from, for {@link ImageLoader}.
 */
public interface IImageDataSource {

    /**
     * @return The URL the image is downloaded from, or null for an image that is not downloaded.
     */
    String getImageURL();
}
