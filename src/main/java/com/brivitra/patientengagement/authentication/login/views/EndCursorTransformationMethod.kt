package com.brivitra.patientengagement.authentication.login.views

import android.graphics.Rect
import android.text.method.TransformationMethod
import android.view.View
import android.widget.EditText

/**
 * Shows the text unchanged and puts the cursor at its end whenever the field gains focus, so that a
 * prefilled username can be continued or erased at once.
 */
class EndCursorTransformationMethod : TransformationMethod {
    override fun getTransformation(source: CharSequence?, view: View?): CharSequence? = source

    override fun onFocusChanged(view: View?, sourceText: CharSequence?, focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (focused && view is EditText) {
            view.post { view.setSelection(view.text.length) }
        }
    }
}
