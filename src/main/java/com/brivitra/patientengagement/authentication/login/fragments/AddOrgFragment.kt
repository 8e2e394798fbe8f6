/*
 * Shows a single button on the login pager's last page that opens the organization selection
 * screen.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI

/**
 * Last page of the login pager: opens the organization selection to add an organization.
 */
class AddOrgFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.wp_login_add_org_fragment, container, false)
        view.findViewById<View>(R.id.wp_login_add_org_button).setOnClickListener {
            // When the fragment is detached there is no context, and the click is ignored.
            val ctx = context ?: return@setOnClickListener
            // Nothing starts if the API or its intent is unavailable.
            getMyChartRefAPI()?.getOrgSelectionIntent(ctx)?.let { startActivity(it) }
        }
        return view
    }
}
