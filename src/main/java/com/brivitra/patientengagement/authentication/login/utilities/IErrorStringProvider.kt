package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.content.Intent

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin

/**
 * Builds the error text of a [LoginResultCode] for an organization; [data] carries details of the error.
 */
fun interface IErrorStringProvider {
    fun getErrorString(context: Context, org: OrganizationLogin, data: Intent?): String
}
