package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.CharacterStyle
import android.util.TypedValue
import android.view.Menu
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.ImageKeyDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * View, drawable and menu helpers.
 */
object UiUtil {

    /** Layout variants of content; the large-font one is used when the system font is scaled up a lot. */
    enum class UIContentLayoutMode {
        STANDARD_LAYOUT,
        LARGE_FONT_LAYOUT,
    }

    private const val LARGE_FONT_SCALE = 1.3f

    @JvmStatic
    fun getContentLayoutMode(): UIContentLayoutMode =
        if (Resources.getSystem().configuration.fontScale >= LARGE_FONT_SCALE) UIContentLayoutMode.LARGE_FONT_LAYOUT
        else UIContentLayoutMode.STANDARD_LAYOUT

    @JvmStatic
    fun dpToPx(context: Context?, dp: Float): Float {
        val metrics = context?.resources?.displayMetrics ?: Resources.getSystem().displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
    }

    @JvmStatic
    fun tintDrawable(drawable: Drawable?, color: Int) {
        drawable ?: return
        DrawableCompat.setTint(drawable.mutate(), color)
    }

    /** Tints with the current theme's tint colour. */
    @JvmStatic
    fun tintDrawable(context: Context?, drawable: Drawable?) {
        val theme = ContextProvider.getCurrentTheme() ?: return
        tintDrawable(drawable, theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR))
    }

    /** Sets the fill colour of a shape or gradient drawable; other drawables are tinted. */
    @JvmStatic
    fun setDrawableColor(drawable: Drawable?, color: Int) {
        when (drawable) {
            null -> return
            is ShapeDrawable -> drawable.paint.color = color
            is GradientDrawable -> drawable.setColor(color)
            else -> tintDrawable(drawable, color)
        }
        drawable.invalidateSelf()
    }

    /** Tints the icons of every item of [menu] with the theme's bar text colour. */
    @JvmStatic
    fun applyThemeToMenu(context: Context?, menu: Menu?, theme: IPETheme?) {
        if (menu == null || theme == null) return
        val color = theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TEXT_COLOR)
        for (i in 0 until menu.size()) {
            tintDrawable(menu.getItem(i).icon, color)
        }
    }

    @JvmStatic
    fun getColorFromAttribute(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    @JvmStatic
    fun applySwitchTint(switch: SwitchCompat?, color: Int) {
        switch ?: return
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        switch.thumbTintList = ColorStateList(states, intArrayOf(color, Color.LTGRAY))
        switch.trackTintList = ColorStateList(states, intArrayOf((color and 0x00FFFFFF) or 0x80000000.toInt(), Color.GRAY))
    }

    /**
     * Returns [bitmap] when there is one; otherwise a [width]-pixel circle in [color] with the
     * initial of [name].
     */
    @JvmStatic
    fun createPlaceholderBitmap(context: Context?, bitmap: Bitmap?, color: Int, name: String?, width: Int): Bitmap? {
        if (bitmap != null) return bitmap
        if (width <= 0) return null
        val placeholder = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(placeholder)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        canvas.drawCircle(width / 2f, width / 2f, width / 2f, paint)
        val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString()
        if (initial != null) {
            paint.color = Color.WHITE
            paint.textSize = width / 2f
            paint.textAlign = Paint.Align.CENTER
            val y = width / 2f - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(initial, width / 2f, y, paint)
        }
        return placeholder
    }

    /**
     * Formats the string [resId] with [args] and gives the text of each argument the spans in the
     * same position of [styles] (null for none).
     */
    @JvmStatic
    fun buildSpannedMessage(context: Context, args: Array<String>, @StringRes resId: Int, styles: Array<Array<CharacterStyle>?>): CharSequence {
        val text = context.getString(resId, *args)
        val spannable = SpannableString(text)
        var from = 0
        args.forEachIndexed { i, arg ->
            val start = text.indexOf(arg, from)
            if (start < 0) return@forEachIndexed
            styles.getOrNull(i)?.forEach { style ->
                spannable.setSpan(CharacterStyle.wrap(style), start, start + arg.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            from = start + arg.length
        }
        return spannable
    }

    /**
     * The image source for an icon: the image at [url] when there is one, else the theme image
     * [imageKey], else [fallback] tinted with [tintColorRes].
     */
    @JvmStatic
    fun getImageDataSource(context: Context, url: String?, imageKey: String?, fallback: Drawable?, @ColorRes tintColorRes: Int): IImageDataSource? {
        if (!url.isNullOrEmpty()) {
            return object : ICacheableImageDataSource {
                override fun getImageURL(): String = url
            }
        }
        val local = fallback?.mutate()?.also { tintDrawable(it, ContextCompat.getColor(context, tintColorRes)) }
        if (!imageKey.isNullOrEmpty()) {
            return ImageKeyDataSource(imageKey, local as? BitmapDrawable)
        }
        return local?.let { LocalImageDataSource(it) }
    }
}
