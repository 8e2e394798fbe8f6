/*
 * Hosts the login screen by placing a LoginFragment in the frame. If the launching intent names an
 * organization, it also starts a login workflow for that organization, sign-up or standard
 * depending on the "SignUp" extra.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.os.Bundle
import androidx.fragment.app.FragmentTransaction

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData

class LoginActivity : PreloginActivity() {

    private fun getInitialLoginWorkflow(): LoginWorkflowData? {
        // A missing, empty or whitespace-only "OrgSelected" extra yields null, so no workflow
        // starts; for example "  " fails isNotBlank.
        return intent.getStringExtra("OrgSelected")?.takeIf { it.isNotBlank() }
            ?.let { orgSelected ->
                LoginWorkflowData(
                    orgSelected,
                    if (intent.getBooleanExtra("SignUp", false)) LoginWorkflowData.Workflow.SignUp else LoginWorkflowData.Workflow.Standard
                )
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wp_login_activity)
        // With saved state, the fragment manager restores the existing fragment, so recreation
        // such as rotation neither adds a second fragment nor relaunches the workflow.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.wp_fragment_frame, LoginFragment())
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.commit()
            getInitialLoginWorkflow()?.let {
                LoginFragment.launchLoginWorkflow(this, it)
            }
        }
    }

    companion object {
        /**
         * The organization a tapped push notification is for, set by the notification launch for
         * the login screen; null when there is none.
         */
        @JvmField
        var pendingOrgId: String? = null
    }
}
