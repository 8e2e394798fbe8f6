package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A round provider portrait. Until the photo loads, or if it cannot be loaded, the provider's
 * initial is shown on a circle of the background colour.
 */
public class ProviderImageView extends AppCompatImageView {

    @Nullable
    private IImageDataSource currentSource;

    public ProviderImageView(@NonNull Context context) {
        super(context);
    }

    public ProviderImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProviderImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads the portrait with one colour for the background and the border.
     *
     * @param strokeWidthDp Border width in dp
     */
    public void loadPortraitWithColor(@Nullable IImageDataSource source, @Nullable String name,
                                      @Nullable PatientContext patientContext, int color, float strokeWidthDp) {
        loadPortraitWithSize(source, name, patientContext, color, color,
                (int) UiUtil.dpToPx(getContext(), strokeWidthDp));
    }

    /**
     * Loads the portrait with separate background and border colours.
     *
     * @param strokeWidthPx Border width in pixels
     */
    public void loadPortraitWithSize(@Nullable IImageDataSource source, @Nullable String name,
                                     @Nullable PatientContext patientContext, int backgroundColor,
                                     int strokeColor, int strokeWidthPx) {
        currentSource = source;
        final char initial = name == null || name.trim().isEmpty() ? ' ' : Character.toUpperCase(name.trim().charAt(0));
        final float strokeWidthDp = strokeWidthPx / getResources().getDisplayMetrics().density;
        showPortrait(null, initial, backgroundColor, strokeColor, strokeWidthDp);
        if (source == null) {
            return;
        }
        ImageLoader.loadImageWithContext(getContext(), source, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource) {
                if (dataSource == currentSource) {
                    showPortrait(drawable.getBitmap(), initial, backgroundColor, strokeColor, strokeWidthDp);
                }
            }

            @Override
            public void onImageLoadFailed(IImageDataSource dataSource) {
                // The initial stays in place.
            }
        }, patientContext);
    }

    private void showPortrait(@Nullable Bitmap photo, char initial, int backgroundColor, int strokeColor,
                              float strokeWidthDp) {
        setImageDrawable(new CircularBitmapDrawable(getContext(), photo, initial, backgroundColor, strokeColor, strokeWidthDp));
    }
}
