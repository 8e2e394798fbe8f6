package com.brivitra.patientengagement.mychartnow;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.mychartnow.models.BadgeCountResponse;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * The bedside page's requests (JSON): the patient's bedside page and an activity's badge count.
 */
public class MyChartNowWebServices {

    private static MyChartNowWebServices instance;

    public static MyChartNowWebServices getInstance() {
        if (instance == null) {
            instance = new MyChartNowWebServices();
        }
        return instance;
    }

    /**
     * The patient's bedside page: the kind of stay and the encounter with its features.
     */
    public IWebService<NowInfo> getNowInfo(PatientContext patientContext) {
        return create(patientContext, "MyChartNow/GetNowInfo", NowInfo.class);
    }

    /**
     * The number of new items of an activity (its descriptor, e.g. WB_MESSAGES) in the encounter.
     */
    public IWebService<BadgeCountResponse> getActivityBadgeCount(String activity, PatientContext patientContext, String encounterCsn, String encounterUci) {
        IWebService<BadgeCountResponse> webService = create(patientContext, "MyChartNow/GetActivityBadgeCount", BadgeCountResponse.class);
        webService.addParameter("Activity", activity);
        webService.addParameter("EncounterCSN", encounterCsn);
        webService.addParameter("EncounterUCI", encounterUci);
        return webService;
    }

    private <T> IWebService<T> create(PatientContext context, String path, Class<T> responseClass) {
        IWebService<T> webService = new WebService<>(true);
        String baseUrl = context.getPatient() == null ? null : context.getPatient().getWebServiceUrl(UrlType.Interconnect);
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
        }
        String patientIndex = context.getPatient() instanceof IPEPatientIndex ? ((IPEPatientIndex) context.getPatient()).getPatientIndex() + "" : "-1";
        Uri.Builder uriBuilder = new Uri.Builder().encodedPath(baseUrl + "_2020").appendEncodedPath(patientIndex + "/" + path);
        webService.setUrl(uriBuilder.build().toString());
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        IApplicationComponentAPI applicationAPI = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        String authorizationPrefix = applicationAPI == null ? "MyChart " : applicationAPI.getTokenType().getAuthHeaderPrefix();
        TokenType tokenType = authorizationPrefix.equals("MyChart ") ? TokenType.MyChartLegacyTicket : TokenType.OAuth2;
        if (context.getUser() != null) {
            webService.setAuthorization(authorizationPrefix + context.getUser().getToken(tokenType));
            webService.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
            if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                webService.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
            }
        }
        if (context.getOrganization() != null) {
            webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
        }
        webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
        webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, responseClass, context));
        return webService;
    }
}
