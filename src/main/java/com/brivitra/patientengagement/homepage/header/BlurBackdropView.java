package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import androidx.annotation.ColorInt;

/**
 * A backdrop showing a blurred, tinted picture of another view (the page behind a menu or an
 * overlay).
 */
public class BlurBackdropView extends View {

    public BlurBackdropView(Context context) {
        super(context);
    }

    /**
     * Takes a picture of the source as it is now, blurs it by scaling it down by the radius and back
     * up, and shows it under the tint.
     */
    public void startBlur(View source, float radius, @ColorInt int tintColor) {
        Drawable tint = new ColorDrawable(tintColor);
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            setBackground(tint);
            return;
        }
        int scale = Math.max(1, (int) radius);
        Bitmap snapshot = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        source.draw(new Canvas(snapshot));
        Bitmap small = Bitmap.createScaledBitmap(snapshot, Math.max(1, snapshot.getWidth() / scale), Math.max(1, snapshot.getHeight() / scale), true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, snapshot.getWidth(), snapshot.getHeight(), true);
        setBackground(new LayerDrawable(new Drawable[]{new BitmapDrawable(getResources(), blurred), tint}));
    }

    /**
     * Drops the blurred picture.
     */
    public void release() {
        setBackground(null);
    }
}
