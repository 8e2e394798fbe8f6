package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;

import epic.mychart.android.library.springboard.CustomFeature;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class that manages the asynchronous loading of feature/activity icons.
 * Tracks completion of all image load requests and notifies a callback when done.
 *
 * Usage:
 *   1. Call loadImages(context, imageList) to start loading
 *   2. Call allLoaded() to know if images are ready
 *   3. Implement ImageBatchCallback to be notified when the batch completes
 */
public class ImageBatchLoader {

    /**
     * Callback interface for image loading completion.
     */
    public interface ImageBatchCallback {
        /**
         * Called when all images in the batch have finished loading (success or failure),
         * or right away when there is nothing to load.
         */
        void onComplete();

        /**
         * Checks if the operation has been cancelled.
         *
         * @return true if cancelled, false otherwise
         */
        boolean isCancelled();
    }

    /**
     * While this is 0, allLoaded() is true and incoming callbacks are ignored.
     */
    private int expectedCount = 0;
    private final AtomicInteger completedCount = new AtomicInteger(0);
    /** Incremented per batch; callbacks of an earlier batch no longer count. */
    private int batchId = 0;
    private final ImageBatchCallback callback;

    /**
     * Creates a new ImageBatchLoader with the specified callback.
     *
     * @param callback Callback to be invoked when image loading completes
     */
    public ImageBatchLoader(ImageBatchCallback callback) {
        this.callback = callback;
    }
    /**
     * Every callback, success or failure, counts once toward expectedCount no matter which feature
     * it is for, so a feature answered twice counts twice.
     */
    private IImageLoaderListener listenerFor(final int batch) {
        return new IImageLoaderListener() {
        @Override
        public void onImageLoadFailed(IImageDataSource data) {
            checkCompletion(batch);
        }

        @Override
        public void onImageLoaded(BitmapDrawable image, IImageDataSource dataSource) {
            // Only CustomFeature sources get the bitmap stored; other sources still count toward
            // completion.
            if (dataSource instanceof CustomFeature) {
                CustomFeature feature = ((CustomFeature)dataSource);
                feature.setImage(image.getBitmap());

                // STANDARD features also put the bitmap on their activity type as its web icon.
                if (feature.getFeatureType() == CustomFeature.WPFeatureType.STANDARD) {
                    feature.getActivityType().putWebIcon(image.getBitmap());
                }
            }

            checkCompletion(batch);
        }
        };
    }

    /**
     * Synchronized so concurrent callbacks cannot both reach onComplete. Once cancelled, callbacks
     * are no longer counted and onComplete is not called for the batch.
     */
    private synchronized void checkCompletion(int batch) {
        // Early exit if already complete or the callback belongs to an earlier batch
        if (batch != batchId || allLoaded() || callback == null || callback.isCancelled()) return;

        // Example: with 3 features, the third callback brings the count to 3, both counters go
        // back to 0 and onComplete runs once.
        if (completedCount.incrementAndGet() >= expectedCount) {
            // All images complete - reset state and notify callback
            reset();
            // Reset runs first so a new batch started from inside onComplete keeps its own counts.
            callback.onComplete();
        }
    }
    /**
     * Resets the internal state to prepare for a new batch of images.
     * Sets expectedCount to 0 and resets completedCount.
     */
    private void reset() {
        expectedCount = 0;
        completedCount.set(0);
    }

    /**
     * Checks if all image loading operations have completed.
     *
     * @return true if all images are loaded (or no batch was started), false if batch still in progress
     */
    public boolean allLoaded() {
        return expectedCount == 0 || completedCount.get() >= expectedCount;
    }

    /**
     * Loads all features in the provided list and waits for all IImageLoaderListener callbacks
     * to complete before notifying the callback via {@link ImageBatchCallback#onComplete()}.
     * 
     * All features passed should be expecting at least one response, regardless of success or failure.
     * If no images need to be loaded, the callback is notified immediately.
     *
     * @param context Context for loading images
     * @param allFeatures List of features with image data sources to load
     */
    public void loadImages(Context context, ArrayList<CustomFeature> allFeatures) {
        // Empty or missing input completes synchronously within this call.
        if (allFeatures == null || allFeatures.isEmpty() || context == null) {
            expectedCount = 0;
            if (callback != null) callback.onComplete();
            return;
        }

        // Set expected count to the number of features we'll load
        final IImageLoaderListener imageListener;
        synchronized (this) {
            completedCount.set(0);
            expectedCount = allFeatures.size();
            imageListener = listenerFor(++batchId);
        }

        // Start loading all images - the completedCount will track when each finishes
        for (CustomFeature feature : allFeatures) {
            // expectedCount is already set, so callbacks delivered during this loop see the full
            // count.
            ImageLoader.loadImage(context, feature, imageListener);
        }

        // Note: we don't check allLoaded() here - completion is detected
        // after the completedCount is incremented in checkCompletion()
    }

}
