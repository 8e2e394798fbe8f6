package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.ImageKeyDataSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Locale;

/**
 * Image sources for the icon keys and image URLs that the server's menus and feed items name.
 */
public final class ImageDataSources {

    private ImageDataSources() {
    }

    /**
     * @param key an image URL or an icon key
     * @return a source loading the URL, or the theme image of the key with the app's drawable of
     * that name as its fallback; null for an empty key
     */
    public static IImageDataSource getImageDataSource(Context context, String key) {
        if (StringUtils.isNullOrEmpty(key)) {
            return null;
        }
        if (URLUtil.isNetworkUrl(key)) {
            return () -> key;
        }
        BitmapDrawable localDrawable = null;
        int resId = context.getResources().getIdentifier(key.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
        if (resId != 0) {
            Drawable drawable = ContextCompat.getDrawable(context, resId);
            if (drawable instanceof BitmapDrawable) {
                localDrawable = (BitmapDrawable) drawable;
            }
        }
        return new ImageKeyDataSource(key, localDrawable);
    }
}
