/*
 * Shows a secure text entry field with an eye button overlaid at its end that switches the text
 * between masked and plain. Two remembered states drive it: a flag that is true while masked and
 * the transformation handed to the field. Both flip together only in the button's click handler.
 * Each recomposition rebuilds the spoken label, icon and button label from the flag.
 */
package com.brivitra.patientengagement.core.compose

import android.graphics.Color
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.ImageButton
import com.brivitra.patientengagement.core.compose.button.ImageButtonCustomColors

/**
 * Parsed once when the file loads and used as the eye icon's tint.
 */
private val grayTextColor = ComposeColor(Color.parseColor("#595959"))

@Composable
fun MyChartSecureTextField(
    @StringRes hintResId: Int? = null,
    hintText: String? = null,
    contentDescription: String? = null,
    onTextChangedCallback: (String) -> Unit,
    startingValue: String,
    inputType: Int = 0,
    autofillHints: List<String>? = null,
    validator: Validator? = Validator.None,
    imeAction: androidx.compose.ui.text.input.ImeAction? = null,
    importantForAccessibility: Boolean = true,
    onEnterKeyExpected: (() -> Unit)? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Starts true, so the field opens masked.
    var isPasswordVisible by remember { mutableStateOf(true) }
    // A null value here shows the text as typed.
    var passwordTransformation by remember { mutableStateOf<PasswordTransformationMethod?>(PasswordTransformationMethod()) }
    // Spoken label falls back from the content description to hint to empty, and is followed by
    // the masked notice only while masked.
    val textToShow = contentDescription ?: hintText ?: ""
    // Empty once the text is shown, so the notice is dropped.
    val secureContentDescription = if (isPasswordVisible) "${stringResource(R.string.wp_secure_text_field_masked)}" else ""
    // With no content description and hint "PIN", this reads "PIN, " followed by the masked
    // notice, or just "PIN, " when shown.
    val accessibilityDescription = "$textToShow, $secureContentDescription"

    Box(modifier = modifier) {
        // ORing in the no-suggestions flag keeps suggestions off whatever inputType is passed; the
        // default of 0 leaves only that flag. A null validator becomes Validator.None.
        MyChartTextField(modifier = Modifier.fillMaxWidth(), hintResId, hintText, accessibilityDescription, onTextChangedCallback,
            startingValue, true, passwordTransformation, inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
            autofillHints = autofillHints, validator = validator ?: Validator.None, imeAction = imeAction,
            importantForAccessibility = importantForAccessibility, onEditorAction = onEnterKeyExpected, enabled = enabled)
        // An open eye while masked, a crossed-out eye while shown.
        val eyeIcon = CoreButtonImageSpec.drawable(
            if (isPasswordVisible) R.drawable.wp_eye else R.drawable.wp_eye_crossed_out
        )
        val context = LocalContext.current
        // Uses the show-entry label while masked and the hide-entry label while shown.
        val iconContentDescription: String? = context.getString(
            if (isPasswordVisible) R.string.wp_secure_text_field_show_text_entry else R.string.wp_secure_text_field_hide_text_entry)
        val imageButtonColors = ImageButtonCustomColors(fill = ComposeColor.White, icon = grayTextColor)

        // The button overlaps the field's end. The click lambda is remembered once, but it writes
        // through the delegated states, so later clicks still toggle correctly.
        ImageButton(icon = eyeIcon, contentDescription = iconContentDescription, testTag = "secureTextField_toggleVisibility",
            modifier = Modifier.align(Alignment.CenterEnd).size(44.dp).aspectRatio(1f, true).padding(8.dp), iconSize = 44.dp,
            customColors = imageButtonColors,
            onClick = remember {
                {
                    // Toggles masking and swaps the transformation used by the text field
                    isPasswordVisible = !isPasswordVisible
                    // Each time masking turns back on, a fresh transformation instance is created.
                    passwordTransformation = if (isPasswordVisible) PasswordTransformationMethod() else null
                }
            }
        )
    }
}
