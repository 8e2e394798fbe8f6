package epic.mychart.android.library.shared.ViewModels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import epic.mychart.android.library.customobjects.CustomText;

/**
 * A button of a section: its label and its icon, resolved when a Context is at hand.
 */
public class ActionViewModel {
    @Nullable
    private final CustomText text;
    @DrawableRes
    private final int iconResId;
    @Nullable
    private final Bitmap image;
    private final boolean showImage;

    public ActionViewModel(@Nullable CustomText text, @DrawableRes int iconResId) {
        this.text = text;
        this.iconResId = iconResId;
        this.image = null;
        this.showImage = false;
    }

    /**
     * A button with an image of its own (a feature's icon), shown only when showImage is true.
     */
    public ActionViewModel(@Nullable CustomText text, @Nullable Bitmap image, boolean showImage) {
        this.text = text;
        this.iconResId = 0;
        this.image = image;
        this.showImage = showImage;
    }

    public String getText(Context context) {
        return text == null ? "" : text.getText(context);
    }

    @Nullable
    public Drawable getIcon(Context context) {
        if (showImage && image != null) {
            return new BitmapDrawable(context.getResources(), image);
        }
        return iconResId == 0 ? null : ContextCompat.getDrawable(context, iconResId);
    }
}
