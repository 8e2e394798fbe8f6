package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.EditText
import android.widget.FrameLayout
import androidx.annotation.StringRes
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import androidx.appcompat.widget.AppCompatEditText

/**
 * A text entry field with a hint, its text styled by the theme's Body font ramp.
 */
class MyChartEditTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * The field the user types into.
     */
    val editText: EditText = AppCompatEditText(context)

    init {
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val style = MyChartTextView.findTextStyle(FontRamp.Body)
        editText.setTextColor(style.getColor(false))
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getFontSize())
    }

    /**
     * Shows the string resource as the field's hint.
     */
    fun setHint(@StringRes resId: Int) {
        editText.hint = context.getString(resId)
    }

    /**
     * Shows the text as the field's hint.
     */
    fun setHint(hint: String) {
        editText.hint = hint
    }
}
