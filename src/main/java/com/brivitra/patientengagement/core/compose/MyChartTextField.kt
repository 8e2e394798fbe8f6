/*
 * Hosts a MyChartEditTextView inside Compose through AndroidView, so a composable can use the
 * platform EditText. The factory builds the view once and wires text validation, touch, focus,
 * autofill and editor-action listeners. On recomposition, the update pass reapplies only the
 * transformation method, content description, accessibility, enabled state and the keyboard
 * request. A touch flag, shared by the touch and focus listeners, decides whether gaining focus
 * moves the cursor to the end. Edits that the validator rejects are reverted to the last accepted
 * text before the callback sees them.
 */
package com.brivitra.patientengagement.core.compose

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.text.method.TransformationMethod
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.ui.MyChartEditTextView
import kotlin.jvm.internal.Ref

/**
 * Several parameters are read only in the factory: startingValue, singleLine, inputType,
 * autofillHints, validator, imeAction, onEditorAction and onTextChangedCallback. Passing new
 * values for them on a later recomposition does not change the existing view.
 */
@Composable
fun MyChartTextField(
    modifier: Modifier = Modifier,
    @StringRes hintResId: Int? = null,
    hint: String? = null,
    contentDescription: String? = null,
    onTextChangedCallback: (String) -> Unit,
    startingValue: String,
    singleLine: Boolean? = null,
    transformationMethod: TransformationMethod? = null,
    inputType: Int? = null,
    requestFocus: Boolean = false,
    autofillHints: List<String>? = null,
    validator: Validator = Validator.None,
    imeAction: ImeAction? = null,
    importantForAccessibility: Boolean = true,
    onEditorAction: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    val context = LocalContext.current
    // The manager is looked up on each composition but is only handed to the factory, which
    // captures the instance current when the view is first built.
    val autofillManager = context.getSystemService(AutofillManager::class.java)

    // AndroidView runs the factory once to create the view and runs the update block on every
    // recomposition. Only settings repeated in updateEditTextView follow later state changes.
    AndroidView(
        factory = {
            createEditTextView(
                hintResId,
                hint,
                contentDescription,
                startingValue,
                singleLine,
                importantForAccessibility,
                inputType,
                autofillHints,
                requestFocus,
                onEditorAction,
                transformationMethod,
                imeAction,
                validator,
                onTextChangedCallback,
                autofillManager,
                enabled,
                it
            )
        },
        modifier = modifier,
        update = {
            updateEditTextView(
                transformationMethod,
                hintResId,
                hint,
                contentDescription,
                importantForAccessibility,
                requestFocus,
                enabled,
                it
            )
        }
    )
}

/**
 * Maps a Compose [ImeAction] to the matching [EditorInfo] IME action constant.
 */
fun ImeAction.imeActionIndex(): Int {
    // Any ImeAction not listed, such as Default, falls through to IME_ACTION_UNSPECIFIED.
    return when (this) {
        ImeAction.None -> {
            EditorInfo.IME_ACTION_NONE
        }

        ImeAction.Go -> {
            EditorInfo.IME_ACTION_GO
        }

        ImeAction.Search -> {
            EditorInfo.IME_ACTION_SEARCH
        }

        ImeAction.Send -> {
            EditorInfo.IME_ACTION_SEND
        }

        ImeAction.Next -> {
            EditorInfo.IME_ACTION_NEXT
        }

        ImeAction.Done -> {
            EditorInfo.IME_ACTION_DONE
        }

        ImeAction.Previous -> {
            EditorInfo.IME_ACTION_PREVIOUS
        }

        else -> {
            EditorInfo.IME_ACTION_UNSPECIFIED
        }
    }
}

private fun createEditTextView(
    hintResId: Int?,
    hint: String?,
    contentDescription: String?,
    startingValue: String,
    singleLine: Boolean?,
    importantForAccessibility: Boolean,
    inputType: Int?,
    autofillHints: List<String>?,
    requestFocus: Boolean,
    onEditorAction: (() -> Unit)?,
    transformationMethod: TransformationMethod?,
    imeAction: ImeAction?,
    validator: Validator,
    onTextChangedCallback: (String) -> Unit,
    autofillManager: AutofillManager?,
    enabled: Boolean,
    context: Context
): MyChartEditTextView {
    return MyChartEditTextView(context).apply {
        // A resource hint takes precedence over a string hint. The content description is applied
        // only when neither hint is given.
        if (hintResId != null) {
            setHint(hintResId)
        } else if (hint != null) {
            setHint(hint)
        } else {
            setHint("")
            editText.contentDescription = contentDescription ?: ""
        }

        editText.setText(startingValue)
        // Last accepted text, restored when the validator rejects an edit
        var lastText = startingValue

        singleLine?.let {
            editText.isSingleLine = it
        }

        // Set when focus is gained through a touch, so the cursor is not forced to the end
        val touched = Ref.BooleanRef()
        editText.setOnTouchListener { view, motionEvent -> handleTouch(touched, view, motionEvent) }

        editText.importantForAccessibility = if (importantForAccessibility) {
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                if (validator.validator?.isValid(editable.toString()) == false) {
                    // Shifts the cursor back by the number of characters the edit added. For
                    // example, if lastText is "abc" and "x" is typed at the end, the selection is
                    // 4 and the length is 4, so 4 - (4 - 3) = 3. The result is clamped to the
                    // restored text's length.
                    val selectionStart = editText.selectionStart - ((editable?.length ?: 0) - lastText.length)
                    // setText re-enters this watcher with lastText. If that text passes
                    // validation, the callback is invoked with the restored value.
                    editText.setText(lastText)
                    editText.setSelection(selectionStart.coerceIn(0, lastText.length))
                    return
                }

                // lastText is updated only for accepted edits, so a rejected edit never becomes
                // the restore point.
                lastText = editable.toString()
                onTextChangedCallback(editable.toString())
            }
        })

        inputType?.let {
            editText.inputType = it
        }

        autofillHints?.let {
            editText.setAutofillHints(*it.toTypedArray())
        }
        // Autofill importance is raised only for a non-empty hint list. An empty list sets no
        // hints and leaves the default importance.
        if (autofillHints?.isNotEmpty() == true) {
            editText.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        }

        editText.setOnFocusChangeListener { view, hasFocus ->
            onFocusChanged(autofillManager, touched, view, hasFocus)
        }

        // When requested, the field takes focus and shows the keyboard once the view is posted.
        if (requestFocus) {
            editText.post {
                editText.requestFocus()
                focusAndShowKeyboard(editText, context)
            }
        }

        // The editor action listener is installed only when an action callback is supplied.
        // Without one, the field keeps its default IME behaviour.
        onEditorAction?.let { action ->
            editText.setOnEditorActionListener { view, actionId, event ->
                handleEditorAction(
                    imeAction,
                    autofillHints,
                    autofillManager,
                    editText,
                    action,
                    view,
                    actionId,
                    event
                )
            }
        }

        // This is assigned even when null, which clears any transformation such as password
        // masking.
        editText.transformationMethod = transformationMethod
        editText.isEnabled = enabled
        imeAction?.let {
            editText.imeOptions = it.imeActionIndex()
        }
    }
}

private fun handleTouch(touched: Ref.BooleanRef, view: View, motionEvent: MotionEvent): Boolean {
    // Only ACTION_DOWN sets the flag. The focus listener consumes and resets it when focus is next
    // gained.
    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
        touched.element = true
    }

    // Returning false leaves the event unconsumed, so the EditText still handles the touch and
    // places the cursor where the user tapped.
    return false
}

private fun onFocusChanged(autofillManager: AutofillManager?, touched: Ref.BooleanRef, view: View, hasFocus: Boolean) {
    // Losing focus does nothing, and the touch flag stays set until the next focus gain.
    if (!hasFocus) return

    autofillManager?.requestAutofill(view)
    if (!touched.element) {
        // The move is posted so it runs after the focus change has finished, and the end position
        // is used only for non-touch focus, such as keyboard navigation.
        view.post { moveCursorToEnd(view) }
    }
    // The flag is cleared on every focus gain, so one touch affects only that focus event.
    touched.element = false
}

private fun moveCursorToEnd(view: View) {
    (view as EditText).apply { setSelection(text?.length ?: 0) }
}

private fun focusAndShowKeyboard(
    editText: EditText,
    context: Context
) {
    editText.setSelection(editText.text?.length ?: 0)
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Returns true only when it has run the callback, which consumes the action. Otherwise it returns
 * false so the view's default editor handling continues.
 */
private fun handleEditorAction(
    imeAction: ImeAction?,
    autofillHints: List<String>?,
    autofillManager: AutofillManager?,
    editText: EditText,
    onEditorAction: () -> Unit,
    v: TextView?,
    actionId: Int,
    event: KeyEvent?
): Boolean {
    // This accepts any key event with ACTION_DOWN, so a hardware key press triggers the action
    // once, without also firing on the key-up.
    val isEnterKeyDown = event != null && event.action == KeyEvent.ACTION_DOWN
    // Without a key event, the action id must be Done, Next, or the id mapped from the configured
    // imeAction.
    val isDoneOrNext = event == null &&
            (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || imeAction != null && actionId == imeAction.imeActionIndex())

    if (!(isEnterKeyDown || isDoneOrNext)) {
        return false
    }

    // The view is reported as exited to autofill only when autofill hints were set, before the
    // callback runs.
    if (autofillHints?.isNotEmpty() == true) {
        autofillManager?.notifyViewExited(editText)
    }

    onEditorAction.invoke()
    return true
}


private fun updateEditTextView(
    transformationMethod: TransformationMethod?,
    hintResId: Int?,
    hint: String?,
    contentDescription: String?,
    importantForAccessibility: Boolean,
    requestFocus: Boolean,
    enabled: Boolean,
    view: MyChartEditTextView
) {
    // Changing the transformation method can move the cursor, so restore it
    val selectionIndex = view.editText.selectionStart
    view.editText.transformationMethod = transformationMethod
    // The selection is reset only if the transformation actually moved it.
    if (view.editText.selectionStart != selectionIndex) {
        view.editText.setSelection(selectionIndex)
    }

    // This mirrors the factory: the content description is refreshed only for fields with no hint
    // of either kind.
    if (hintResId == null && hint == null) {
        view.editText.contentDescription = contentDescription ?: ""
    }

    view.editText.importantForAccessibility = if (importantForAccessibility) {
        View.IMPORTANT_FOR_ACCESSIBILITY_YES
    } else {
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    view.editText.isEnabled = enabled

    // The keyboard is reshown only if the field already holds focus. This branch never requests
    // focus itself.
    if (requestFocus && view.editText.hasFocus()) {
        view.editText.post { showKeyboardAtEnd(view) }
    }
}

private fun showKeyboardAtEnd(view: MyChartEditTextView) {
    view.editText.setSelection(view.editText.text?.length ?: 0)
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(view.editText, InputMethodManager.SHOW_IMPLICIT)
}
