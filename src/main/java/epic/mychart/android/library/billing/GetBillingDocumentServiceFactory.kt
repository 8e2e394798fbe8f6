/*
 * Builds a web service request for the {PatientIndex}/Billing/getBillingDocument endpoint, typed
 * to decode a GetBillingDocumentResponse, with the document's key, type, ID, billing system and
 * account identifiers set as named parameters. The constructor is private, so callers get a
 * factory from create() and then call createService once per document.
 */
package epic.mychart.android.library.billing

import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.homepage.content.webservice.FeedItemAuditor

/**
 * Builds the web service that loads a billing document (statement, letter, estimate, receipt):
 * JSON {PatientIndex}/Billing/getBillingDocument.
 */
class GetBillingDocumentServiceFactory private constructor() {

    /**
     * Each argument becomes one named request parameter; for example, blobKey goes out as FileKey
     * and billSys as BillingSystem.
     */
    fun createService(
        userContext: UserContext?,
        blobKey: String,
        docType: String,
        docID: String,
        billSys: String,
        earId: String,
        pesId: String?,
        includeData: Boolean
    ): IWebService<GetBillingDocumentResponse> {
        val webService = FeedItemAuditor.create(userContext, "", "{PatientIndex}/Billing/getBillingDocument", GetBillingDocumentResponse::class.java)
        webService.addParameter("FileKey", blobKey)
        webService.addParameter("DocumentType", docType)
        webService.addParameter("DocumentID", docID)
        webService.addParameter("BillingSystem", billSys)
        webService.addParameter("EarID", earId)
        webService.addParameter("PesID", pesId)
        webService.addParameter("IncludeData", includeData)
        return webService
    }

    companion object {
        @JvmStatic
        fun create() = GetBillingDocumentServiceFactory()
    }
}
