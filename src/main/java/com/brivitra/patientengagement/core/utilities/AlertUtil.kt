package com.brivitra.patientengagement.core.utilities

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * Builds the app's alert dialogs as [AlertDialogFragment]s, which callers show or hand to their host.
 */
object AlertUtil {

    /**
     * @param theme the [IPETheme] whose tint colours the buttons; anything else (a user or
     * organization context, or null) uses the current theme.
     */
    @JvmStatic
    fun makeAlert(context: Context?, theme: Any?, title: CharSequence?, message: CharSequence?, cancelable: Boolean?): AlertDialogFragment {
        val fragment = AlertDialogFragment()
        fragment.arguments = Bundle().apply {
            putCharSequence(AlertDialogFragment.KEY_TITLE, title)
            putCharSequence(AlertDialogFragment.KEY_MESSAGE, message)
        }
        fragment.isCancelable = cancelable ?: true
        fragment.theme = theme as? IPETheme
        return fragment
    }

    class AlertDialogFragment : DialogFragment() {
        internal var theme: IPETheme? = null
        private var positiveText: CharSequence? = null
        private var positiveListener: DialogInterface.OnClickListener? = null
        private var negativeText: CharSequence? = null
        private var negativeListener: DialogInterface.OnClickListener? = null
        private var neutralText: CharSequence? = null
        private var neutralListener: DialogInterface.OnClickListener? = null
        private var cancelListener: DialogInterface.OnCancelListener? = null
        private var dismissListener: DialogInterface.OnDismissListener? = null

        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) {
            positiveText = text
            positiveListener = listener
        }

        fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) {
            negativeText = text
            negativeListener = listener
        }

        fun setNeutralButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) {
            neutralText = text
            neutralListener = listener
        }

        /** An "OK" button that runs [listener] (when given) and closes the dialog. */
        fun setOkButton(context: Context, listener: DialogInterface.OnClickListener?) {
            setPositiveButton(context.getString(android.R.string.ok), listener)
        }

        fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
            cancelListener = listener
        }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
            dismissListener = listener
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = requireArguments()
            val builder = AlertDialog.Builder(requireContext())
                .setTitle(args.getCharSequence(KEY_TITLE))
                .setMessage(args.getCharSequence(KEY_MESSAGE))
            // Without any button the dialog still gets an OK button so that it can be closed.
            builder.setPositiveButton(positiveText ?: requireContext().getString(android.R.string.ok), positiveListener)
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener)
            }
            if (neutralText != null) {
                builder.setNeutralButton(neutralText, neutralListener)
            }
            return builder.create()
        }

        override fun onStart() {
            super.onStart()
            val dialog = dialog as? AlertDialog ?: return
            val tint = (theme ?: ContextProvider.getCurrentTheme())
                ?.getBrandedColor(requireContext(), IPETheme.BrandedColor.TINT_COLOR) ?: return
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(tint)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(tint)
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            cancelListener?.onCancel(dialog)
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            dismissListener?.onDismiss(dialog)
        }

        internal companion object {
            const val KEY_TITLE = "AlertDialogFragment#title"
            const val KEY_MESSAGE = "AlertDialogFragment#message"
        }
    }
}
