/*
 * Shows a dialog that lists an organization's support features by name. Tapping one passes that
 * feature's uri and the organization to PreloginDeeplinkManager. getInstance stores the
 * organization id and an optional title in the arguments. onCreateDialog reads them back and looks
 * the organization up in the activity's LoginLiveModel.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager

/**
 * The organization's support options ("Need help?" on the login card): a list of its support
 * features, each opening its prelogin deep link.
 */
class SupportOptionsFragment : DialogFragment() {
    /**
     * Scoped to the activity, so the dialog sees the same organizations the login screen loaded.
     */
    private val loginModel: LoginLiveModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws unless the fragment was built by getInstance.
        val org = loginModel.getOrganization(requireArguments().getString(KEY_ORG_ID))
        // A null organization gives an empty list, so the dialog shows only its title.
        val features = org?.supportFeatures.orEmpty()
        // The tapped position indexes the same features list the labels came from, so each label
        // opens its own link. A feature with no name shows an empty row.
        return AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString(KEY_TITLE) ?: getString(R.string.wp_login_need_more_help))
            .setItems(features.map { it.name.orEmpty() }.toTypedArray()) { _, which ->
                PreloginDeeplinkManager.handleDeeplink(requireContext(), org, features[which].uri)
            }
            .create()
    }

    companion object {
        private const val KEY_ORG_ID = "SupportOptionsFragment#orgId"
        private const val KEY_TITLE = "SupportOptionsFragment#title"

        /** The support options of the organization [orgId]; [title] replaces the default title. */
        @JvmStatic
        fun getInstance(orgId: String?, title: String?): SupportOptionsFragment? {
            // A null or empty id returns null rather than a fragment, so callers must check before
            // showing it.
            if (orgId.isNullOrEmpty()) return null
            return SupportOptionsFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_ORG_ID, orgId)
                    putString(KEY_TITLE, title)
                }
            }
        }
    }
}
