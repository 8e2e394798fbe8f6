/*
 * Asks for an organization's numeric device passcode and checks it with the hosting application.
 * Success hands the stored device login username and token to the listener, and a disabled
 * passcode reports out-of-attempts. Other results show an error toast. The org ID and button tint
 * come from the arguments set by getInstance.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel
import com.brivitra.patientengagement.authentication.login.utilities.LoginResultCode
import com.brivitra.patientengagement.authentication.login.utilities.authHostingApi
import com.brivitra.patientengagement.core.utilities.ToastUtil

/**
 * Asks for the device passcode of an organization and checks it with the hosting application
 * (tryPasscodeLogin). A right passcode gives the listener the stored device login token; when no
 * tries are left, the listener is told so.
 */
class EnterPasscodeDialogFragment : DialogFragment() {

    interface IPasscodeListener {
        fun onPasscodeSuccess(username: String?, token: String?)
        fun onPasscodeOutOfAttempts()
    }

    /**
     * This listener is a plain field and is not kept in the arguments, so a re-created dialog
     * calls no listener until it is set again.
     */
    private var listener: IPasscodeListener? = null
    /**
     * Scoped to the activity, so this is the same model instance as in other fragments of that
     * activity.
     */
    private val loginModel: LoginLiveModel by activityViewModels()

    fun setOnPasscodeListener(listener: IPasscodeListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            // Digits only, and the entered digits are masked.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.wp_login_login_with_passcode)
            .setView(input)
            .setPositiveButton(R.string.wp_login_login_button) { _, _ -> checkPasscode(input.text.toString()) }
            .setNegativeButton(R.string.wp_two_factor_enrollment_warning_cancel_button, null)
            .create()
        // The dialog's buttons exist only once it is shown, so the tint is applied here rather
        // than after create().
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(requireArguments().getInt(KEY_TINT_COLOR))
        }
        return dialog
    }

    private fun checkPasscode(passcode: String) {
        // A missing context, org ID or hosting API ends the check without any feedback.
        val ctx = context ?: return
        val orgId = requireArguments().getString(KEY_ORG_ID) ?: return
        val app = authHostingApi ?: return
        val username = app.getDeviceTokenLoginUsername(orgId)
        // The integer result of tryPasscodeLogin is mapped to a LoginResultCode before branching.
        when (val result = LoginResultCode.fromInt(app.tryPasscodeLogin(ctx, orgId, passcode))) {
            LoginResultCode.SUCCESS -> listener?.onPasscodeSuccess(username, app.getDeviceLoginToken(orgId))
            LoginResultCode.SECONDARY_LOGIN_INCORRECT_PASSCODE_DISABLED -> listener?.onPasscodeOutOfAttempts()
            else -> {
                // The error message depends on the organization, so an org ID unknown to the model
                // shows no toast.
                val org = loginModel.getOrganization(orgId) ?: return
                result.getErrorMessage(ctx, org, null)?.let { ToastUtil.makeText(ctx, it, Toast.LENGTH_LONG).show() }
            }
        }
    }

    companion object {
        private const val KEY_TINT_COLOR = "EnterPasscodeDialogFragment#tintColor"
        private const val KEY_ORG_ID = "EnterPasscodeDialogFragment#orgId"

        /**
         * Both values are stored in the arguments so that onCreateDialog and checkPasscode can
         * read them after the fragment is re-created.
         */
        @JvmStatic
        fun getInstance(tintColor: Int, orgId: String): EnterPasscodeDialogFragment =
            EnterPasscodeDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_TINT_COLOR, tintColor)
                    putString(KEY_ORG_ID, orgId)
                }
            }
    }
}
