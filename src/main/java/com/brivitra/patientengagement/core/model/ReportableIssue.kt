/*
 * Extension functions that build a report header and a multi-line detail block for a
 * ReportableIssue. Labels come from the device's resources, or from English ones when localize is
 * false.
 */
package com.brivitra.patientengagement.core.model

import android.content.Context
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import java.text.DateFormat
import java.util.Date
import java.util.Locale

fun ReportableIssue.getHeaderText(context: Context, localize: Boolean) =
    (if (localize) context.resources else LocaleUtil.getEnglishResources(context))
        .getString(R.string.wp_reportable_issue_header_do_not_delete)

/**
 * Short date with long time in the default locale, even when the labels are English.
 */
private fun currentTimestamp() = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.getDefault()).format(Date())

fun ReportableIssue.buildReportDetails(context: Context, localize: Boolean = false): String {
    // Each label resource formats its value as an argument; a negative httpStatusCode becomes ""
    // so its line is dropped, while 404 prints as "404".
    val resIdToValue = listOf(
        R.string.wp_reportable_issue_data_label_time to currentTimestamp(),
        R.string.wp_reportable_issue_data_label_org_id to orgId,
        R.string.wp_reportable_issue_data_label_org_name to brandName,
        R.string.wp_reportable_issue_data_label_http_code to if(httpStatusCode >=0) httpStatusCode.toString() else "",
        R.string.wp_reportable_issue_data_label_device_model to deviceModel,
        R.string.wp_reportable_issue_data_label_os_version to osVersion,
        R.string.wp_reportable_issue_data_label_app_version to appVersion,
        R.string.wp_reportable_issue_data_label_app_id to appId,
        R.string.wp_reportable_issue_data_label_url to url //Url should be last
    )
    val r = if (localize) context.resources else LocaleUtil.getEnglishResources(context)
    // Null or empty values are skipped rather than printed blank; the rest keep this list's order,
    // one per line.
    return resIdToValue.mapNotNull {
        if(!StringUtils.isNullOrEmpty(it.second)){
            r.getString(it.first, it.second)
        }else{
            null
        }
    }.joinToString("\n")
}
