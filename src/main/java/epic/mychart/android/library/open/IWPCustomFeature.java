package epic.mychart.android.library.open;

import android.graphics.Bitmap;

/**
 * Interface for a custom feature of the WP Service.  This interface extends IWPFeature
 */
public interface IWPCustomFeature extends IWPFeature
{
    //Additional Custom Feature functionality

    /**
     * Returns whether or not the user has security to use this feature on the server
     * @return True if user has security.
     */
    boolean hasSecurity();

    /**
     * Returns the Image URL for custom features
     * @return The url of the image for this feature.
     */
    String getImageUrl();

    /**
     * Returns the version of the image.
     * @return The version of the image.
     */
    int getImageVersion();

    /**
     * @return the actual feature image as a bitmap.   null if not available.
     */
    Bitmap getFeatureImage();

    /**
     * Set the actual image as a bitmap.
     */
    void setFeatureImage(Bitmap bitmap);

    /**
     * Is this a valid feature that exists in this version of the application?
     * @return True if the feature is valid (can be displayed)
     */
    boolean isValidFeature();
}
