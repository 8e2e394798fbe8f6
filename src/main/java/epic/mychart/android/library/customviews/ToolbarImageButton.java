/*
 * Keeps an on/off flag with a pair of images and a pair of descriptions. Every setter stores its
 * value and then calls update(), which applies the pair for the current state. The "on" image has
 * no setter: update() takes whatever image the button already shows the first time it runs, so
 * that image must be in place (for example from the layout) before any setter is called.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

/**
 * An on/off toolbar button (e.g. camera, microphone): while on it shows the image it was given,
 * while off the "off" drawable, each with its own content description. It starts on.
 */
public class ToolbarImageButton extends AppCompatImageButton {
    private Drawable drawableOn;
    private Drawable drawableOff;
    private String contentDescriptionOn;
    private String contentDescriptionOff;
    /**
     * Starts true, so until setOn(false) is called the button keeps its own image.
     */
    private boolean on = true;

    public ToolbarImageButton(Context context) {
        super(context);
    }

    public ToolbarImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableOff(int drawableResId) {
        drawableOff = ContextCompat.getDrawable(getContext(), drawableResId);
        update();
    }

    public void setContentDescriptionOn(String description) {
        contentDescriptionOn = description;
        update();
    }

    public void setContentDescriptionOff(String description) {
        contentDescriptionOff = description;
        update();
    }

    public void setOn(boolean on) {
        this.on = on;
        update();
    }

    private void update() {
        // Captured only while still null. Once the button is switched off, getDrawable() returns
        // the off image, and that image is never taken as the on image.
        if (drawableOn == null) {
            drawableOn = getDrawable();
        }
        Drawable drawable = on ? drawableOn : drawableOff;
        // With no off image set, switching off leaves the current image in place and changes only
        // the description.
        if (drawable != null) {
            super.setImageDrawable(drawable);
        }
        // Set on every update, so a null description for the current state clears the one shown
        // before.
        setContentDescription(on ? contentDescriptionOn : contentDescriptionOff);
    }
}
