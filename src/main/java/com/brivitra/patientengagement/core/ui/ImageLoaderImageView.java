package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * An image view that shows an image loaded through {@link ImageLoader}. A later load replaces an
 * earlier one still in flight: only the result for the last requested source is shown.
 */
public class ImageLoaderImageView extends AppCompatImageView {

    /**
     * Changes a loaded image before it is shown, for example to tint it.
     */
    public interface IImageProcessor {
        Drawable processImage(BitmapDrawable image);
    }

    @Nullable
    private IImageDataSource currentSource;

    /**
     * Run when the current image fails to load.
     */
    @Nullable
    private Runnable loadingListener;

    public ImageLoaderImageView(@NonNull Context context) {
        super(context);
    }

    public ImageLoaderImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageLoaderImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads the image of {@code source} into this view.
     *
     * @param source         What to load; null shows the placeholder only
     * @param placeholder    Shown until the image arrives, may be null
     * @param failureImage   Shown if the load fails, may be null to keep the placeholder
     * @param patientContext Patient whose index is used for the load, or null for the organization's
     * @param processor      Applied to the loaded image before it is shown, may be null
     */
    public void loadImage(@Nullable IImageDataSource source,
                          @Nullable Drawable placeholder,
                          @Nullable Drawable failureImage,
                          @Nullable PatientContext patientContext,
                          @Nullable final IImageProcessor processor) {
        currentSource = source;
        setImageDrawable(placeholder);
        if (source == null) {
            return;
        }
        ImageLoader.loadImageWithContext(getContext(), source, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource) {
                if (dataSource != currentSource) {
                    return;
                }
                setImageDrawable(processor != null ? processor.processImage(drawable) : drawable);
            }

            @Override
            public void onImageLoadFailed(IImageDataSource dataSource) {
                if (dataSource == currentSource && loadingListener != null) {
                    loadingListener.run();
                }
                if (dataSource != currentSource || failureImage == null) {
                    return;
                }
                setImageDrawable(failureImage);
            }
        }, patientContext);
    }

    public void setLoadingListener(@Nullable Runnable listener) {
        loadingListener = listener;
    }

    /**
     * Shows {@code image} directly, cancelling the display of any load in flight.
     */
    public void setImage(@Nullable Drawable image) {
        currentSource = null;
        setImageDrawable(image);
    }

    @Nullable
    public Drawable getImage() {
        return getDrawable();
    }
}
