package epic.mychart.android.library.customviews;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ErrorHandler;

/**
 * A button that collapses to just its image when hidden and expands again when shown.
 */
public class WPBottomButton extends View
{
    private boolean rightToLeft;
    private int margin;
    private RectF bounds;
    private int buttonHeight;
    
    private int cornerRadiusPx, normalColor, pressedColor;
    private Paint paint;
    
    private int imageSize, imageTop, imageGap;
    private Drawable drawable;
    
    private String text = "", displayText;
    private float textWidth, textCenterY, textBaselineY;
    private TextPaint textPaint;
    private Rect textBounds;
    
    private float animationProgress;
    private ObjectAnimator animator;
    private float cornerRadius;
    
    private boolean isShown;
    
    public WPBottomButton(Context context)
    {
        this(context, null);
    }
    
    public WPBottomButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public WPBottomButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    
    /**
     * Sets the text for this button.
     * @param text The text to display.
     */
    public void setText(String text)
    {
        Rect rect = new Rect();
        this.setContentDescription(text);
        // The raw text stays the content description, and only the drawn text is upper-cased.
        // Width and center are measured on the upper-cased text.
        this.text = text.toUpperCase(); // Capitalize text

        textPaint.getTextBounds(this.text, 0, this.text.length(), rect);
        this.textWidth = rect.width();
        this.textCenterY = rect.exactCenterY();
        updateLayout();
        invalidate();
    }

    /**
     * Sets the text for this button.
     * @param stringId The resId of the text to display.
     */
    public void setText(@StringRes int stringId)
    {
        setText(getContext().getString(stringId));
    }

    private void updateTextPosition()
    {
        // Subtracting the text's own vertical center from the bounds' center centers the glyphs
        // vertically.
        textBaselineY = bounds.centerY() - textCenterY;
    }
    
    /**
     * Sets the drawable image for this button. If "src" is provided in xml,
     * this method is not necessary.
     * @param drawableResId The resId of a bitmap drawable.
     */
    public void setDrawable(@DrawableRes int drawableResId)
    {
        // Scale the bitmap to the image size
        BitmapDrawable bitmapDrawable = (BitmapDrawable)getResources().getDrawable(drawableResId);
        if(bitmapDrawable != null)
        {
            // The bitmap is scaled once to imageSize x imageSize, so onDraw can set bounds without
            // rescaling.
            final Bitmap bitmap = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), imageSize, imageSize, true);
            drawable = new BitmapDrawable(getResources(), bitmap);
        }
        else
        {
            drawable = null;
        }
    }
    
    /*
     * Initializes variables needed for this class.
     */
    private void init(Context context, AttributeSet attrs)
    {
        // Get the layout direction to know where our text and image is
        // and where to shrink to.
        rightToLeft = context.getResources().getBoolean(R.bool.is_right_to_left);
        margin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin);
        cornerRadiusPx = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_button_corner_radius);
        // The total height includes a margin above and below the visible button.
        buttonHeight = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_bottom_button_height) + margin * 2;
        imageGap = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
        imageSize = (int)getResources().getDimension(R.dimen.wp_general_bottom_button_image_size);
        
        bounds = new RectF();
        textBounds = new Rect();
        normalColor = ContextCompat.getColor(context, R.color.wp_bottom_button);
        pressedColor = ContextCompat.getColor(context, R.color.wp_bottom_button_pressed);
        
        paint = new Paint();
        paint.setColor(normalColor);
        paint.setAntiAlias(true);
        
        textPaint = ErrorHandler.createTextPaint(getContext(), R.style.WP_Text_Button_Big);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setOutlineProvider(new ViewOutlineProvider()
            {
                @Override
                @TargetApi(21)
                public void getOutline(View view, Outline outline)
                {
                    outline.setRoundRect(
                        (int)bounds.left,
                        (int)bounds.top,
                        (int)bounds.right,
                        (int)bounds.bottom,
                        cornerRadius);
                }
            });
            setClipToOutline(true);
            setElevation(getContext().getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));
        }
        
        if (attrs != null)
        {
            // Here "src" is read from the android namespace by name, but "text" is read through
            // styled attributes. getText(0) is dereferenced, so a text attribute is expected
            // whenever attrs are given.
            final String androidNamespace = "http://schemas.android.com/apk/res/android";
            int src = attrs.getAttributeResourceValue(androidNamespace, "src", 0);
            
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
            String text = a.getText(0).toString();
            a.recycle();
            setText(text);
            setDrawable(src);
        }
        
        isShown = true;

        // Set (and go to) the default animation state.
        setAnimationProgress(1f, false);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Resolve the size, then lay out the button's contents.
        setMeasuredDimension(
            resolveSizeAndState(buttonHeight, widthMeasureSpec, 1),
            resolveSizeAndState(buttonHeight, heightMeasureSpec, 1));
        updateLayout();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Draw background at its current bounds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // From API 21 the outline clips the view, so a full rectangle is enough here. Rounding
            // comes from the outline's cornerRadius.
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
        }
        else
        {
            // Draw the rounded rectangle at the current corner radius.
            canvas.clipRect(bounds);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        }

        // Center the text and image within the bounds.
        final int textStartX, imageStartX;

        if(rightToLeft)
        {
            // The text and image group is centered, and the image's share shrinks with progress.
            // At progress 0 the text width alone is centered and the image sits on the trailing
            // side of it. At progress 1, text, gap and image are laid side by side.
            textStartX = (int)(bounds.left + (bounds.width() - (textWidth + (imageSize + imageGap) * animationProgress)) / 2);
            imageStartX = (int)((int)(bounds.left + (bounds.width() - (imageSize + (imageGap + textWidth) * animationProgress)) / 2) + (textWidth + imageGap) * animationProgress);
        }
        else
        {
            imageStartX = (int)(bounds.left + (bounds.width() - (imageSize + (imageGap + textWidth) * animationProgress)) / 2);
            textStartX = (int)((int)(bounds.left + (bounds.width() - (textWidth + (imageSize + imageGap) * animationProgress)) / 2) + (imageSize + imageGap) * animationProgress);
        }

        // Draw text at its new bounds
        canvas.drawText(displayText, textStartX, textBaselineY, textPaint);

        // Draw image at its new bounds
        drawable.setBounds(imageStartX, imageTop, imageStartX + imageSize, imageTop + imageSize);
        drawable.draw(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(bounds.contains(event.getX(), event.getY()))
            {
                paint.setColor(pressedColor);
                invalidate();

                return true;
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
            boolean handled;

            // If you released your touch within the button, assume click was
            // successful.
            if(bounds.contains(event.getX(), event.getY()))
            {
                // Play a click sound
                this.playSoundEffect(SoundEffectConstants.CLICK);

                // Trigger the click
                callOnClick();

                handled = true;
            }
            else
            {
                handled = false;
            }

            paint.setColor(normalColor);
            this.invalidate();
            
            return handled;
        }
        else if(event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            paint.setColor(normalColor);
            this.invalidate();
            
            return true;
        }

        return false;
    }
    
    /**
     * Shows the button with animation.
     */
    public void show()
    {
        if (!isShown)
        {
            isShown = true;
            // Animation starts from the current progress, so reversing mid-animation continues
            // smoothly instead of jumping.
            animateTo(animationProgress, 1f);
        }
    }

    /**
     * Hides the button with animation.
     */
    public void hide()
    {
        if (isShown)
        {
            isShown = false;
            animateTo(animationProgress, 0f);
        }
    }

    /**
     * Animates to the specified progress using a default animator.
     * @param startProgress The starting progress value between 0 and 1.
     * @param endProgress The ending progress value between 0 and 1.
     */
    private void animateTo(float startProgress, float endProgress)
    {
        if (startProgress != endProgress)
        {
            if (animator != null && animator.isRunning())
            {
                animator.cancel();
            }

            // The property name "animation" is matched to setAnimation by name, so renaming either
            // breaks the animation.
            animator = ObjectAnimator.ofFloat(this, "animation", startProgress, endProgress);
            animator.setDuration(300);
            animator.setStartDelay(50);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    @SuppressWarnings("unused") // Used for animation
    public void setAnimation(float value)
    {
        this.setAnimationProgress(value, true);
    }

    private void setAnimationProgress(float value, boolean force)
    {
        this.animationProgress = value;
        // Text fades with progress: alpha 255 at 1 and 0 at 0, for example 127 at 0.5.
        this.textPaint.setAlpha((int)(255 * value));

        // Update the layout of the components
        updateLayout();

        if (force)
        {
            invalidate();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                invalidateOutline();
            }
        }
    }

    private void updateLayout()
    {
        // The collapsed button is a square with the inner height as its side.
        int height = this.getMeasuredHeight();
        int fullWidth = this.getMeasuredWidth();
        // Collapsed width equals the inner height, so the button becomes a square. With height 100
        // and margin 10, the width goes from 80 to fullWidth - 20. At progress 0.5 and fullWidth
        // 300, that is 80 + 200 * 0.5 = 180.
        int width = height - margin * 2;
        int left, top, right, bottom;

        // Make sure our width is not less than the original height.
        width = (int)(width + (fullWidth - margin * 2 - width) * animationProgress);

        // Right-to-left pins the button to the left edge, otherwise to the right edge, so it
        // shrinks toward that side.
        if(rightToLeft)
        {
            // Move your button to the start or "left".
            top = margin;
            left = margin;
            bottom = height - margin;
            right = margin + width;

        }
        else
        {
            // Move your button to the end or "right".
            top = margin;
            left = fullWidth - (margin + width);
            bottom = height - margin;
            right = fullWidth - margin;
        }

        // Set bounds
        bounds.set(left, top, right, bottom);

        // Update corner radius
        cornerRadius = (height - margin * 2) / 2 + (cornerRadiusPx - (height - margin * 2) / 2) * animationProgress;

        // The image's top
        imageTop = (int)(bounds.centerY() - imageSize / 2);

        // Width available for the text
        float textWidth = bounds.width() - imageSize - imageGap - margin * 2;

        // Starting size for text
        float size = 16;

        // The text to display
        displayText = text;

        // The text size steps down from 16 sp, trying 8 sp at the smallest, until the text fits
        // beside the image.
        do
        {
            textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                size,
                this.getResources().getDisplayMetrics()));
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            this.textWidth = textBounds.width();
            size--;
        }
        while(this.textWidth > textWidth && size >= 8);

        // Check to see whether or not to ellipsize the text
        if (this.textWidth > textWidth)
        {
            displayText = TextUtils.ellipsize(text, textPaint, textWidth, TextUtils.TruncateAt.END).toString();
            this.textWidth = textWidth;
        }

        // Get center of text for hinting at the center of the actual
        // text space
        this.textCenterY = textBounds.exactCenterY();

        // Now let's move the text position in the center of bounds
        updateTextPosition();
    }
    
    /**
     * Attaches to the specified recyclerview to automatically hide/show the button when the user
     * scrolls past a certain threshold (set by {@code wp_general_bottom_button_offset_threshold}).
     *
     * @param recycler The recyclerview to attach to
     */
    public void setRecyclerView(RecyclerView recycler)
    {
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                updateButtonVisibility(dy, recyclerView.computeVerticalScrollOffset());
            }
        });
    }
    
    /**
     * Show or hide the button depending on scroll amounts.
     *
     * @param scrollDelta Number of pixels scrolled since the last recorded value of scrollY. This
     *                    value can be positive or negative depending on the user's scrolling
     *                    condition or direction.
     * @param scrollY The absolute value of pixels scrolled.
     */
    private void updateButtonVisibility(int scrollDelta, int scrollY)
    {
        // The button is shown again only at offset 0. Scrolling up elsewhere leaves it hidden.
        if (scrollY == 0)
        {
            // We've reached the top - always show the button and return
            show();
        }
        else if (scrollDelta > 0)
        {
            // We're still scrolling down. Hide the button if
            // our threshold is met
            int threshold = getResources().getDimensionPixelSize(R.dimen.wp_general_bottom_button_offset_threshold);
            if (scrollY > threshold)
            {
                hide();
            }
        }
    }
    
    /**
     * Attaches to the specified list view to automatically hide/show the button when the user
     * scrolls past a certain threshold (set by {@code wp_general_bottom_button_offset_threshold}).
     *
     * @param listView The list view to attach to
     * @param scrollFactor Multiplied by the first visible position to estimate the scroll offset.
     */
    @Deprecated
    public void attachToListView(ListView listView, int scrollFactor)
    {
        listView.setOnScrollListener(new ScrollOffsetListener(scrollFactor));
    }
    
    /**
     * Attaches to the specified list view to automatically hide/show the button when the user
     * scrolls past a certain threshold (set by {@code wp_general_bottom_button_offset_threshold}).
     *
     * @param listView The list view to attach to
     * @param scrollFactor Multiplied by the first visible position to estimate the scroll offset.
     */
    @Deprecated
    public void attachToGrowableListView(GrowableListView listView, int scrollFactor)
    {
        listView.addOnScrollListener(new ScrollOffsetListener(scrollFactor));
    }

    /**
     * A scroll listener that hides or shows the {@link WPBottomButton} when the user scrolls past
     * the amount specified in resource config {@code wp_general_bottom_button_offset_threshold}.
     */
    private class ScrollOffsetListener implements AbsListView.OnScrollListener
    {
        // The offset from the last scroll event.
        private int previousOffset;
        private int scrollFactor;

        public ScrollOffsetListener(int scrollFactor)
        {
            this.scrollFactor = scrollFactor;
        }
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // No need to override this
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // The offset is estimated from whole rows. For example, first visible item 3 with
            // factor 100 gives 300, whatever the row heights really are.
            int scrollOffset = firstVisibleItem * scrollFactor;
            
            updateButtonVisibility(scrollOffset - previousOffset, scrollOffset);
            
            previousOffset = scrollOffset;
        }
    }
}
