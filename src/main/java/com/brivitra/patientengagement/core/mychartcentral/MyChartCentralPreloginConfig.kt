/*
 * Holds the Gson-mapped prelogin settings for MyChart Central and resolves them against the
 * phonebook. findPhonebookEntryValue chooses a phonebook list, matches the configured DxoId and
 * returns that entry's linked entry, which getUsername reads.
 */
package com.brivitra.patientengagement.core.mychartcentral

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.google.gson.annotations.SerializedName

class MyChartCentralPreloginConfig {
    @SerializedName("MyChartCentralDxoId")
    val myChartCentralDxoId: String? = null

    @SerializedName("ClientId")
    val myChartCentralClientId: String? = null

    fun findPhonebookEntryValue(): IPEPhonebookEntry? {
        val myChartRefAPI = getMyChartRefAPI() ?: return null
        val appAPI = getApplicationAPI()
        // Submitted-server entries are used only for an Epic-submitted app of any server type
        // whose default phonebook is explicitly off; a null application API selects the regular
        // list.
        val entries = if (appAPI?.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.ANY) == true &&
            getApplicationAPI()?.shouldUseDefaultPhonebook() == false
        ) {
            myChartRefAPI.getSubmittedServerPhonebookEntries()
        } else {
            myChartRefAPI.getPhonebookEntries()
        }
        // Takes the first entry whose DxoId equals the configured one; a null configured id
        // matches only an entry whose DxoId is also null.
        val phonebookEntry =
            entries?.firstOrNull { phonebookEntry -> phonebookEntry.getDxoId() == myChartCentralDxoId }
        // Returns the match's linked entry, not the match itself, and that entry may be null.
        return phonebookEntry?.getLinkedEntry()
    }

    /**
     * The username saved on the MyChart Central entry this config links to; null when that entry
     * can't be found.
     */
    fun getUsername(): String? = findPhonebookEntryValue()?.getSavedUsername()
}
