package com.brivitra.patientengagement.mychartnow;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.homepage.content.webservice.FeedItemAuditor;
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
        return FeedItemAuditor.create(patientContext, "_2020", "{PatientIndex}/MyChartNow/GetNowInfo", NowInfo.class);
    }

    /**
     * The number of new items of an activity (its descriptor, e.g. WB_MESSAGES) in the encounter.
     */
    public IWebService<BadgeCountResponse> getActivityBadgeCount(String activity, PatientContext patientContext, String encounterCsn, String encounterUci) {
        IWebService<BadgeCountResponse> webService = FeedItemAuditor.create(patientContext, "_2020", "{PatientIndex}/MyChartNow/GetActivityBadgeCount", BadgeCountResponse.class);
        webService.addParameter("Activity", activity);
        webService.addParameter("EncounterCSN", encounterCsn);
        webService.addParameter("EncounterUCI", encounterUci);
        return webService;
    }

    public IWebService<BadgeCountResponse> getBadgeCount(String activity, PatientContext patientContext, String encounterCsn, String encounterUci) {
        return getActivityBadgeCount(activity, patientContext, encounterCsn, encounterUci);
    }
}
