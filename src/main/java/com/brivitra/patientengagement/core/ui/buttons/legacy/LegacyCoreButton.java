package com.brivitra.patientengagement.core.ui.buttons.legacy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;

/**
 * The core button used in layouts and code. It shows one {@link ILegacyButton} chosen by its
 * {@link ButtonType} (or control type override) and keeps the settings made on it, so changing the
 * type rebuilds the inner button with the same text, icon, priority, tone and state.
 */
public class LegacyCoreButton extends FrameLayout {

    /**
     * The kind of button drawn.
     */
    public enum ButtonType {
        STANDARD,
        LINK,
        SHORTCUT,
        SQUARE_SHORTCUT,
        EMBEDDED_INPUT,
        ACTION_STRIP
    }

    private ButtonType type = ButtonType.STANDARD;
    @Nullable
    private LegacyControlType controlTypeOverride;
    private ILegacyButton button;

    private String text = "";
    @Nullable
    private LegacyPriority priority;
    @Nullable
    private ButtonTone tone;
    @Nullable
    private ButtonOrientation orientation;
    @Nullable
    private Drawable icon;
    private int iconSize = -1;
    @Nullable
    private Boolean putIconAfterText;
    private boolean disabled;
    private boolean loading;
    @Nullable
    private Integer toneColorOverride;
    @Nullable
    private Integer iconColorOverride;
    @Nullable
    private Integer textColorOverride;
    @Nullable
    private Float cornerRadiusOverride;
    @Nullable
    private Integer textViewVisibility;
    @Nullable
    private View.OnClickListener clickListener;

    public LegacyCoreButton(@NonNull Context context) {
        this(context, null);
    }

    public LegacyCoreButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LegacyCoreButton);
            type = ButtonType.values()[a.getInt(R.styleable.LegacyCoreButton_coreButtonType, 0)];
            String xmlText = a.getString(R.styleable.LegacyCoreButton_coreButtonText);
            if (xmlText != null) {
                text = xmlText;
            }
            if (a.hasValue(R.styleable.LegacyCoreButton_coreButtonPriority)) {
                priority = LegacyPriority.values()[a.getInt(R.styleable.LegacyCoreButton_coreButtonPriority, 0)];
            }
            if (a.hasValue(R.styleable.LegacyCoreButton_coreButtonTone)) {
                tone = ButtonTone.values()[a.getInt(R.styleable.LegacyCoreButton_coreButtonTone, 0)];
            }
            if (a.hasValue(R.styleable.LegacyCoreButton_coreButtonOrientation)) {
                orientation = ButtonOrientation.values()[a.getInt(R.styleable.LegacyCoreButton_coreButtonOrientation, 0)];
            }
            icon = a.getDrawable(R.styleable.LegacyCoreButton_coreButtonIcon);
            if (a.hasValue(R.styleable.LegacyCoreButton_coreButtonIconAfterText)) {
                putIconAfterText = a.getBoolean(R.styleable.LegacyCoreButton_coreButtonIconAfterText, false);
            }
            a.recycle();
        }
        rebuild();
    }

    // region Type

    public void setType(@NonNull ButtonType type) {
        this.type = type;
        rebuild();
    }

    @NonNull
    public ButtonType getType() {
        return type;
    }

    /**
     * Forces a link ({@link LegacyControlType#LINK}) or a standard button
     * ({@link LegacyControlType#BUTTON}) whatever the type; null goes back to the type.
     */
    public void setControlTypeOverride(@Nullable LegacyControlType controlType) {
        this.controlTypeOverride = controlType;
        rebuild();
    }

    private ButtonType effectiveType() {
        if (controlTypeOverride == LegacyControlType.LINK) {
            return ButtonType.LINK;
        }
        if (controlTypeOverride == LegacyControlType.BUTTON) {
            return ButtonType.STANDARD;
        }
        return type;
    }

    private ILegacyButton createButton(ButtonType buttonType) {
        Context context = getContext();
        switch (buttonType) {
            case LINK:
                return new LegacyLinkButton(context);
            case SHORTCUT:
                return new ShortcutButton(context);
            case SQUARE_SHORTCUT:
                return new SquareShortcutButton(context);
            case EMBEDDED_INPUT:
                return new LegacyEmbeddedInputButton(context);
            case ACTION_STRIP:
                return new LegacyActionStripButton(context);
            case STANDARD:
            default:
                return new LegacyStandardButton(context);
        }
    }

    /**
     * Replaces the inner button with one of the current type and applies every stored setting.
     */
    private void rebuild() {
        if (button != null) {
            removeView((View) button);
        }
        button = createButton(effectiveType());
        View view = (View) button;
        addView(view, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        button.setButtonText(text);
        if (priority != null) {
            button.setButtonPriority(priority);
        }
        if (tone != null) {
            button.setButtonTone(tone);
        }
        if (orientation != null) {
            button.setButtonOrientation(orientation);
        }
        if (iconSize >= 0) {
            button.setIconSize(iconSize);
        }
        if (putIconAfterText != null) {
            button.setPutIconAfterText(putIconAfterText);
        }
        if (toneColorOverride != null) {
            button.setToneColor(toneColorOverride);
        }
        if (textColorOverride != null) {
            button.setTextColor(textColorOverride);
        }
        if (iconColorOverride != null) {
            button.setIconColor(iconColorOverride);
        }
        if (cornerRadiusOverride != null) {
            button.setCornerRadius(cornerRadiusOverride);
        }
        if (textViewVisibility != null) {
            button.getButtonTextView().setVisibility(textViewVisibility);
        }
        applyIcon();
        button.setDisabled(disabled);
        button.setLoading(loading);
        view.setContentDescription(getContentDescription());
        if (clickListener != null) {
            view.setOnClickListener(clickListener);
        }
    }

    // endregion

    // region Text

    public void setText(@Nullable CharSequence text) {
        this.text = text == null ? "" : text.toString();
        button.setButtonText(this.text);
    }

    public void setText(@StringRes int textRes) {
        setText(getContext().getString(textRes));
    }

    @NonNull
    public String getText() {
        return button.getButtonText();
    }

    public void setTextViewVisibility(int visibility) {
        textViewVisibility = visibility;
        button.getButtonTextView().setVisibility(visibility);
    }

    public int getTextViewVisibility() {
        return button.getButtonTextView().getVisibility();
    }

    public void setTextColorOverride(int color) {
        textColorOverride = color;
        button.setTextColor(color);
    }

    // endregion

    // region Style

    public void setPriority(@NonNull LegacyPriority priority) {
        this.priority = priority;
        button.setButtonPriority(priority);
    }

    @NonNull
    public LegacyPriority getPriority() {
        return button.getButtonPriority();
    }

    public void setTone(@NonNull ButtonTone tone) {
        this.tone = tone;
        button.setButtonTone(tone);
        reapplyColorOverrides();
    }

    @NonNull
    public ButtonTone getTone() {
        return button.getButtonTone();
    }

    /**
     * Sets the tone colour directly; it is kept through later tone changes.
     */
    public void setToneColorOverride(int color) {
        toneColorOverride = color;
        button.setToneColor(color);
    }

    /**
     * Sets the icon colour directly; it is kept through later tone changes.
     */
    public void setIconColorOverride(int color) {
        iconColorOverride = color;
        button.setIconColor(color);
    }

    private void reapplyColorOverrides() {
        if (toneColorOverride != null) {
            button.setToneColor(toneColorOverride);
        }
        if (textColorOverride != null) {
            button.setTextColor(textColorOverride);
        }
        if (iconColorOverride != null) {
            button.setIconColor(iconColorOverride);
        }
    }

    public void setCornerRadiusOverride(float radius) {
        cornerRadiusOverride = radius;
        button.setCornerRadius(radius);
    }

    public void setOrientation(@NonNull ButtonOrientation orientation) {
        this.orientation = orientation;
        button.setButtonOrientation(orientation);
    }

    @NonNull
    public ButtonOrientation getOrientation() {
        return button.getButtonOrientation();
    }

    // endregion

    // region Icon

    public void setIcon(@DrawableRes int iconRes) {
        setIcon(ContextCompat.getDrawable(getContext(), iconRes));
    }

    public void setIcon(@Nullable Drawable icon) {
        this.icon = icon;
        applyIcon();
    }

    @Nullable
    public Drawable getIcon() {
        return button.getIconView().getDrawable();
    }

    public void setIconSize(int size) {
        iconSize = size;
        button.setIconSize(size);
    }

    public int getIconSize() {
        return button.getIconSize();
    }

    public void setPutIconAfterText(boolean putIconAfterText) {
        this.putIconAfterText = putIconAfterText;
        button.setPutIconAfterText(putIconAfterText);
    }

    private void applyIcon() {
        button.getIconView().setImage(icon);
        button.applyIconTint(button.getShouldTintIcon());
    }

    /**
     * Loads the icon from {@code source}; {@code processor} may change the loaded image first.
     */
    public void loadIconImage(@NonNull IImageDataSource source, boolean shouldTintIcon,
                              @Nullable ImageLoaderImageView.IImageProcessor processor) {
        final ILegacyButton target = button;
        target.setShouldTintIcon(shouldTintIcon);
        target.getIconView().loadImage(source, null, null, null, image -> {
            Drawable shown = processor != null ? processor.processImage(image) : image;
            icon = shown;
            // The image is set after processing, so the icon is shown and tinted once it is in place.
            post(() -> target.applyIconTint(shouldTintIcon));
            return shown;
        });
    }

    // endregion

    // region State

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        button.setDisabled(disabled);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        button.setLoading(loading);
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setDisabled(!enabled);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        clickListener = listener;
        if (button != null) {
            ((View) button).setOnClickListener(listener);
        }
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        super.setContentDescription(contentDescription);
        if (button != null) {
            ((View) button).setContentDescription(contentDescription);
        }
    }

    /**
     * Lets a standard button collapse to its icon while {@code recyclerView} scrolls.
     */
    public void setRecyclerView(@Nullable RecyclerView recyclerView) {
        if (button instanceof LegacyStandardButton) {
            ((LegacyStandardButton) button).setRecyclerView(recyclerView);
        }
    }

    // endregion
}
