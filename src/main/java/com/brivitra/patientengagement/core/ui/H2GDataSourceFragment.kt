package com.brivitra.patientengagement.core.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.model.PEOrganizationInfo

/**
 * Lists the organizations (data sources) that shown information comes from, each with its logo and
 * name, under a title.
 */
class H2GDataSourceFragment : DialogFragment() {
    companion object {
        private const val ARG_DATA_SOURCES = "ARG_DATA_SOURCES"
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_SHOW_LOGOS = "ARG_SHOW_LOGOS"
        private const val ARG_SHOW_LINK_ERRORS = "ARG_SHOW_LINK_ERRORS"
        private const val ARG_SHOW_CLOSE_BUTTON = "ARG_SHOW_CLOSE_BUTTON"

        /** The link status of a source whose last refresh succeeded. */
        private const val LINK_STATUS_SUCCESS = 1

        /**
         * @param dataSources The organizations to list; null entries are skipped
         * @param title Shown above the list
         * @param showLogos Whether each row shows the organization's logo
         * @param showLinkErrors Whether a row shows the error indicator when its source's last link failed
         * @param showCloseButton Whether the dialog has a button to close it
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            dataSources: List<PEOrganizationInfo?>,
            title: String,
            showLogos: Boolean,
            showLinkErrors: Boolean,
            showCloseButton: Boolean = true,
        ): H2GDataSourceFragment {
            val args = Bundle()
            args.putParcelableArrayList(ARG_DATA_SOURCES, ArrayList(dataSources.filterNotNull()))
            args.putString(ARG_TITLE, title)
            args.putBoolean(ARG_SHOW_LOGOS, showLogos)
            args.putBoolean(ARG_SHOW_LINK_ERRORS, showLinkErrors)
            args.putBoolean(ARG_SHOW_CLOSE_BUTTON, showCloseButton)
            val fragment = H2GDataSourceFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val args = requireArguments()
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.wp_h2g_datasource_fragment, null)
        view.requireViewById<TextView>(R.id.wp_community_datasource_title).text = args.getString(ARG_TITLE)

        val listRoot = view.requireViewById<LinearLayout>(R.id.wp_community_datasource_listroot)
        @Suppress("DEPRECATION")
        val dataSources = args.getParcelableArrayList<PEOrganizationInfo>(ARG_DATA_SOURCES) ?: arrayListOf()
        for (dataSource in dataSources) {
            val itemView = inflater.inflate(R.layout.wp_h2g_datasource_item, listRoot, false)
            val logo = itemView.requireViewById<ImageLoaderImageView>(R.id.wp_community_datasource_logo)
            if (args.getBoolean(ARG_SHOW_LOGOS)) {
                logo.loadImage(dataSource, null, null, null, null)
            } else {
                logo.visibility = View.GONE
            }
            itemView.requireViewById<TextView>(R.id.wp_community_datasource_name).text =
                dataSource.payerName ?: dataSource.organizationName
            val hasLinkError = args.getBoolean(ARG_SHOW_LINK_ERRORS) && dataSource.linkStatus != LINK_STATUS_SUCCESS
            itemView.requireViewById<View>(R.id.wp_community_datasource_error_indicator).visibility =
                if (hasLinkError) View.VISIBLE else View.GONE
            listRoot.addView(itemView)
        }

        val builder = AlertDialog.Builder(activity).setView(view)
        if (args.getBoolean(ARG_SHOW_CLOSE_BUTTON, true)) {
            builder.setPositiveButton(R.string.wp_generic_ok) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        }
        return builder.create()
    }
}
