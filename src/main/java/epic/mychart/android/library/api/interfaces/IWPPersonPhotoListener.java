package epic.mychart.android.library.api.interfaces;

import android.graphics.Bitmap;

/**
 * Receives a person's photo once it has loaded.
 */
public interface IWPPersonPhotoListener {
    void onBitmapLoaded(Bitmap bitmap);

    void onBitmapFailedToLoad();
}
