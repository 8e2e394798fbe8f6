package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;

/**
 * Plays animated GIFs from raw resources. Decoded animations are kept, so GIFs loaded ahead play
 * without a decoding delay.
 */
public class GifView extends AppCompatImageView {

    private final SparseArray<Drawable> gifs = new SparseArray<>();

    public GifView(@NonNull Context context) {
        super(context);
    }

    public GifView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Decodes the GIFs ahead of their first play.
     */
    public void loadGifs(@NonNull @RawRes int[] gifResources) {
        for (int gifResource : gifResources) {
            getGif(gifResource);
        }
    }

    /**
     * Shows the GIF and starts it.
     *
     * @param repeatCount How many times the animation repeats after its first run; -1 repeats forever
     */
    public void playGif(@RawRes int gifResource, int repeatCount) {
        stopCurrent();
        Drawable gif = getGif(gifResource);
        setImageDrawable(gif);
        if (gif instanceof AnimatedImageDrawable) {
            AnimatedImageDrawable animated = (AnimatedImageDrawable) gif;
            animated.setRepeatCount(repeatCount < 0 ? AnimatedImageDrawable.REPEAT_INFINITE : repeatCount);
            animated.start();
        }
    }

    /**
     * Stops the animation and drops every decoded GIF.
     */
    public void release() {
        stopCurrent();
        setImageDrawable(null);
        gifs.clear();
    }

    private void stopCurrent() {
        Drawable current = getDrawable();
        if (current instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) current).stop();
        }
    }

    @Nullable
    private Drawable getGif(@RawRes int gifResource) {
        Drawable gif = gifs.get(gifResource);
        if (gif == null) {
            try {
                gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), gifResource));
                gifs.put(gifResource, gif);
            } catch (IOException e) {
                // An unreadable resource leaves the view empty.
                return null;
            }
        }
        return gif;
    }
}
