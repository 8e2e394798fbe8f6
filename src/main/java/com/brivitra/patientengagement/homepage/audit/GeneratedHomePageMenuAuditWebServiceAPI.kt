package com.brivitra.patientengagement.homepage.audit

import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.EmptyResponse
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.homepage.content.webservice.FeedItemAuditor

/**
 * The home page menu audit web service: sends a batch of menu events (opening, searching,
 * selecting) of the signed-in user.
 */
internal object GeneratedHomePageMenuAuditWebServiceAPI {

    fun getApi(): GeneratedHomePageMenuAuditWebServiceAPI = this

    fun auditMenuActions(userContext: UserContext?, deviceSource: String, events: Array<HomePageMenuAuditEvent>): IWebService<EmptyResponse> {
        val webService = FeedItemAuditor.create(userContext, "_2019", "homepage/AuditMenuActions", EmptyResponse::class.java)
        webService.addParameter("DeviceSource", deviceSource)
        webService.addParameter("AuditEvents", events)
        return webService
    }
}
