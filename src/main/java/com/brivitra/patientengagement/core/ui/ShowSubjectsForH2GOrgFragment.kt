/*
 * Builds an alert dialog that lists the people an organization's access was granted to.
 * `newInstance` stores the subject IDs and organization in the arguments bundle, and
 * `onCreateDialog` reads them back under the same keys. It sets the title from the organization's
 * name, then resolves a user context from the shared `ContextProvider`. Each subject ID is matched
 * against that context's person list, and one row is added per match. Every row shows the person's
 * nickname and a photo that loads through a callback.
 */
package com.brivitra.patientengagement.core.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.UserContext

import java.util.ArrayList

/**
 * Displays a list of subjects that access for an organization has been granted to.
 */
class ShowSubjectsForH2GOrgFragment : DialogFragment() {
    companion object {
        /**
         * The keys written here must match those read in `onCreateDialog`, and the order of
         * `subjectIds` sets the order of the rows.
         */
        fun newInstance(
            subjectIds: ArrayList<String>,
            org: PEOrganizationInfo
        ): ShowSubjectsForH2GOrgFragment {
            val args = Bundle()
            args.putStringArrayList("ARG_SUBJECT_IDS", subjectIds)
            args.putParcelable("ARG_ORG", org)
            val fragment = ShowSubjectsForH2GOrgFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Returns the first person whose identifier equals the ID, or null when the person list is
     * null or nothing matches.
     */
    private fun findPersonById(userContext: UserContext, subjectAccountId: String): IPEPerson? {
        return userContext.personList?.find { person -> person.identifier == subjectAccountId  }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.wp_h2g_datasource_fragment, null)
            val titleTextView = view.findViewById<TextView>(R.id.wp_community_datasource_title)

            val args = arguments
            val subjectIds: ArrayList<String>? = args?.getStringArrayList("ARG_SUBJECT_IDS")
            if (args != null) {
                val organization =
                    args.getBundleValueCompat(
                        "ARG_ORG",
                        PEOrganizationInfo::class.java
                    )
                if (organization != null) {
                    // The payer name is preferred, and the organization name is used only when the
                    // payer name is null.
                    val name = organization.payerName ?: organization.organizationName
                    // Only a list of exactly one ID uses the single-subject title. A null, empty
                    // or longer list uses the plural title, so three IDs give
                    // `wp_community_information_for_title`.
                    if (subjectIds != null && subjectIds.size == 1) {
                        titleTextView.text = view.context.resources.getString(
                            R.string.wp_community_information_for_title_single,
                            name
                        )
                    } else {
                        titleTextView.text = view.context.resources.getString(
                            R.string.wp_community_information_for_title,
                            name
                        )
                    }
                }
            }
            val listRoot = view.findViewById<LinearLayout>(R.id.wp_community_datasource_listroot)
            // The user context comes from the current organization context and its first user, not
            // from the arguments. If the organization, user list or user is missing, no rows are
            // added.
            val context = ContextProvider.getInstance().organizationContext
            val organization = context?.organization
            val userList = if (organization != null) context?.users else null
            val user =
                if (userList != null) userList[0] else null
            val userContext = if (organization != null && user != null) ContextProvider.getInstance().getUserContext(organization, user) else null
            if (subjectIds != null && userContext != null) {
                for (subjectId in subjectIds) {
                    // IDs with no matching person are skipped without notice, so the dialog can
                    // show fewer rows than IDs passed in.
                    val appProxy = findPersonById(userContext, subjectId)

                    if (appProxy != null) {
                        val itemView =
                            inflater.inflate(R.layout.wp_h2g_datasource_item, listRoot, false) as LinearLayout
                        val logo = itemView.findViewById<ImageView>(R.id.wp_community_datasource_logo)
                        val nameTextView = itemView.findViewById<TextView>(R.id.wp_community_datasource_name)
                        val errorIcon = itemView.findViewById<ImageView>(R.id.wp_community_datasource_error_indicator)
                        val photoCallback = SubjectPhotoCallback(activity, logo)
                        // The photo arrives through the callback, which holds the row's logo view.
                        appProxy.getPhoto(getContext(), true, photoCallback)
                        nameTextView.text = appProxy.nickname
                        // The error indicator is hidden on every row that gets added.
                        errorIcon.visibility = View.GONE
                        listRoot.addView(itemView)
                    }
                }
            }
            builder.setView(view)
            builder.setPositiveButton(R.string.wp_generic_ok) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            val result = builder.create()
            if (result != null) {
                return result
            }
        }
        // Reached when the activity is null or the builder returns no dialog.
        throw IllegalStateException("Activity cannot be null")
    }
}
