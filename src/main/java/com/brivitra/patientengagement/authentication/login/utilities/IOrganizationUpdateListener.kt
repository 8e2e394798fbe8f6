package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin

/**
 * Told each time an organization's login data (configuration, theme) has been loaded or changed.
 */
fun interface IOrganizationUpdateListener {
    fun onOrgUpdated(organization: OrganizationLogin)
}
