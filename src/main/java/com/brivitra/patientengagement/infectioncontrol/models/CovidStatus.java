/*
 * Models the infection-control status payload for one patient, covering vaccine doses, test
 * results, screening state, health card availability and links, filled by Gson from the server's
 * JSON keys. The static createWebService chooses which service request produces this object.
 * CovidStatusViewModel runs that request and then adds the locally stored vaccines through a
 * setter before publishing. Most getters return stored fields as they are. The rest derive answers
 * from the vaccine and test result lists, parse stored date strings, or swap an absent enum for a
 * fixed default so callers get a non-null value.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class CovidStatus implements Serializable {
    /**
     * Picks the service factory by token type: the legacy ticket type and OAuth2 get their own
     * services, and every other type falls to the default one. All three receive the same
     * "Android" string and two true flags. A null tokenType throws NullPointerException from the
     * switch itself.
     */
    public static WebService createWebService(PatientContext patientContext, TokenType tokenType) {
        switch (tokenType) {
            case MyChartLegacyTicket:
                return (WebService) InfectionControlWebServiceProvider.getInstance().createLegacyCovidStatusService(patientContext, "Android", true, true);
            case OAuth2:
                return (WebService) InfectionControlWebServiceProvider.getInstance().createOAuthCovidStatusService(patientContext, "Android", true, true);
            default:
                // Use default
                return (WebService) InfectionControlWebServiceProvider.getInstance().createCovidStatusService(patientContext, "Android", true, true);
        }
    }

    /**
     * This setter and the next one replace values after deserialization, overwriting whatever the
     * payload supplied under the same key.
     */
    public void setVaccinePdfInfo(CovidPdfInfo pdfInfo) {
        _vaccinePdfInfo = pdfInfo;
    }

    public void setQueryAndSyncInfo(QueryAndSyncInfo queryAndSyncInfo) {
        _queryAndSyncInfo = queryAndSyncInfo;
    }

    public void setQueryInfo(QueryInfo queryInfo) {
        _queryInfo = queryInfo;
    }

    /**
     * Takes a raw List with no element type; CovidStatusViewModel fills it with
     * getUnlinkedOrganizations from the service that fetched this status.
     */
    public void setLocallyStoredVaccines(List locallyStoredVaccines) {
        this.locallyStoredVaccines = locallyStoredVaccines;
    }

    public boolean isCanDownloadPDF() {
        return _canDownloadPDF;
    }

    public boolean isCanReconcileDirectly() {
        return _canReconcileDirectly;
    }

    public List getAdministeredVaccines() {
        return _administeredVaccines;
    }

    public int getDaysToEmphasizeMostRecentResult() {
        return _daysToEmphasizeMostRecentResult;
    }

    public String getEmergencyPhoneNumber() {
        return _emergencyPhoneNumber;
    }

    public List getLocallyStoredVaccines() {
        return locallyStoredVaccines;
    }

    public CovidResourceLink getHealthWalletLink() {
        return _healthWalletLink;
    }

    /**
     * The date strings are held as sent, and this getter and the next parse them again on each
     * call.
     */
    public Date getLastDoseReceivedDate() {
        return DateUtil.parseDate(_lastDoseReceivedDateServer);
    }

    public Date getNextVaccineDueDate() {
        return DateUtil.parseDate(_nextVaccineDueDateServer);
    }

    /**
     * Falls back to ScreenedError when the payload has no NonScoredScreeningStatus, so callers
     * never see null here.
     */
    public CovidQuestionnaireScreenStatusNoScore getNonScoredScreeningStatus() {
        return _nonScoredScreeningStatus == null
                ? CovidQuestionnaireScreenStatusNoScore.ScreenedError
                : _nonScoredScreeningStatus;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return _organizationInfo;
    }

    /**
     * Returns an empty string rather than null when OrganizationInfo is absent; otherwise it
     * passes on whatever the organization object returns.
     */
    public String getOrganizationName() {
        return _organizationInfo == null ? "" : _organizationInfo.getOrganizationName();
    }

    public Date getPatientDob() {
        return DateUtil.parseDate(_patientDOBServer);
    }

    public String getPatientDisplayName() {
        return _patientDisplayName;
    }

    public List getPreviousScreeningSubmissions() {
        return _previousScreeningSubmissions;
    }

    public int getVaccineDosesAdministered() {
        return _vaccineDosesAdministered;
    }

    public QueryAndSyncInfo getQueryAndSyncInfo() {
        return _queryAndSyncInfo;
    }

    public CovidPdfInfo getVaccinePdfInfo() {
        return _vaccinePdfInfo;
    }

    public QueryInfo getQueryInfo() {
        return _queryInfo;
    }

    public String getVaccineQuestionnaireEpichttp() {
        return _vaccineQuestionnaireEpichttp;
    }

    public List getResourceLinks() {
        return _resourceLinks;
    }

    public CovidVaccineStatus getVaccineStatus() {
        return _vaccineStatus;
    }

    public int getScreeningAnswerHoursAgo() {
        return _screeningAnswerHoursAgo;
    }

    public PEOrganizationInfo getVaccineStatusOrganizationInfo() {
        return _vaccineStatusOrganizationInfo;
    }

    public String getScreeningEpichttp() {
        return _screeningEpichttp;
    }

    public List getVaccineSyncEnabledOrgs() {
        return _vaccineSyncEnabledOrgs;
    }

    public CovidQuestionnaireScreenStatus getScreeningStatus() {
        return _screeningStatus;
    }

    public boolean hasMoreResults() {
        return _hasMoreResults;
    }

    public String getScreeningStatusDescription() {
        return _screeningStatusDescription;
    }

    public boolean hasPendingPatientUpdate() {
        return _hasPendingPatientUpdate;
    }

    public List getSupportingTestResults() {
        return _supportingTestResults;
    }

    /**
     * Stops at the first vaccine whose CanBeReconciled flag is set, and a null or empty list
     * yields false. Example: flags false, true, false return true after checking two entries.
     */
    public boolean hasReconcilableVaccine() {
        if(_administeredVaccines != null && !_administeredVaccines.isEmpty()) {
            for (CovidAdministeredVaccine vaccine :
                _administeredVaccines) {
                if (vaccine.getCanBeReconciled()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An absent banner type becomes NoBanner, the same default the vaccination banner getter
     * applies.
     */
    public HealthCardUnavailableBannerType getTestResultHealthCardBannerType() {
        return _testResultHealthCardBannerType == null ? HealthCardUnavailableBannerType.NoBanner : _testResultHealthCardBannerType;
    }

    /**
     * Treats a null, empty or whitespace-only ScreeningEpicHttp value as no link; a value of a
     * single space gives false.
     */
    public boolean hasScreeningLink() {
        return !StringUtils.isNullOrWhiteSpace(getScreeningEpichttp());
    }

    public CovidTestingStatus getTestingStatus() {
        return _testingStatus;
    }

    public HealthCardUnavailableBannerType getVaccinationHealthCardBannerType() {
        return _vaccinationHealthCardBannerType == null ? HealthCardUnavailableBannerType.NoBanner : _vaccinationHealthCardBannerType;
    }

    /**
     * True as soon as any vaccine is not reconciled, so one unreconciled dose among several
     * reconciled ones is enough, and a null or empty list gives false. It tests IsReconciled,
     * whereas hasReconcilableVaccine tests CanBeReconciled.
     */
    public boolean hasUnreconciledVaccine() {
        if(_administeredVaccines != null && !_administeredVaccines.isEmpty()) {
            for (CovidAdministeredVaccine vaccine :
                    _administeredVaccines) {
                if (!vaccine.isReconciled()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Whether the record holds anything to show: a vaccine status or a test result.
     */
    public boolean hasRecord() {
        // A null SupportingTestResults list counts the same as an empty one. Example: no
        // VaccineStatus and an empty list give false, while either a vaccine status alone or a
        // single test result gives true.
        return hasVaccineStatus() || (_supportingTestResults != null && !_supportingTestResults.isEmpty());
    }

    public String getDetailsUrl() {
        return _detailsEpichttp;
    }

    /**
     * Only the presence of VaccineStatus decides this; its contents are not inspected.
     */
    public boolean hasVaccineStatus() {
        return _vaccineStatus != null;
    }

    public boolean hasVaccineSyncDisabledOrgs() {
        return _hasVaccineSyncDisabledOrgs;
    }

    public boolean isNextVaccineBooster() {
        return _nextVaccineIsBooster;
    }

    /**
     * Counts only vaccines that are both health wallet supported and reconciled. Example: three
     * doses of which two are reconciled, and only one of those two is supported, give 1.
     */
    public int countReconciledHealthWalletVaccines() {
        int count = 0;

        for (CovidAdministeredVaccine vaccine :
                _administeredVaccines) {
            if(vaccine.isHealthWalletSupported() && vaccine.isReconciled()) {
                count += 1;
            }
        }

        return count;
    }

    public boolean shouldDeEmphasizeMostRecentResult() {
        return _shouldDeEmphasizeMostRecentResult;
    }

    public boolean showVaccineGreenLight() {
        return _showVaccineGreenLight;
    }

    public boolean isTestResultHealthCardAvailable() {
        return _testResultHealthCardAvailable;
    }

    public boolean isVaccinationHealthCardAvailable() {
        return _vaccinationHealthCardAvailable;
    }

    //region Private members

    @SerializedName("VaccinePdfInfo")
    private CovidPdfInfo _vaccinePdfInfo;

    /**
     * Has no SerializedName; it is filled by setLocallyStoredVaccines in CovidStatusViewModel
     * after the response arrives.
     */
    private List locallyStoredVaccines;

    @SerializedName("CanDownloadPDF")
    private boolean _canDownloadPDF;

    @SerializedName("CanReconcileDirectly")
    private boolean _canReconcileDirectly;

    /**
     * Shared source for hasReconcilableVaccine, hasUnreconciledVaccine and
     * countReconciledHealthWalletVaccines; getAdministeredVaccines returns this same list object.
     */
    @SerializedName("AdministeredVaccines")
    private List<CovidAdministeredVaccine> _administeredVaccines;

    /**
     * Primitive int and boolean fields keep 0 or false when their key is missing from the payload.
     */
    @SerializedName("DaysToEmphasizeMostRecentResult")
    private int _daysToEmphasizeMostRecentResult;

    @SerializedName("EmergencyPhoneNumber")
    private String _emergencyPhoneNumber;

    @SerializedName("HealthWalletLink")
    private CovidResourceLink _healthWalletLink;

    @SerializedName("LastDoseReceivedDate")
    private String _lastDoseReceivedDateServer;

    @SerializedName("NextVaccineDueDate")
    private String _nextVaccineDueDateServer;

    /**
     * Null when the key is missing, and getNonScoredScreeningStatus masks that with ScreenedError.
     */
    @SerializedName("NonScoredScreeningStatus")
    private CovidQuestionnaireScreenStatusNoScore _nonScoredScreeningStatus;

    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo _organizationInfo;

    @SerializedName("PatientDOB")
    private String _patientDOBServer;

    @SerializedName("PatientDisplayName")
    private String _patientDisplayName;

    @SerializedName("PreviousScreeningSubmissions")
    private List<CovidPreviousScreening> _previousScreeningSubmissions;

    @SerializedName("VaccineDosesAdministered")
    private int _vaccineDosesAdministered;

    @SerializedName("QueryAndSyncInfo")
    private QueryAndSyncInfo _queryAndSyncInfo;

    @SerializedName("ResourceLinks")
    private List<CovidResourceLink> _resourceLinks;

    @SerializedName("VaccineDosesRequired")
    private int _vaccineDosesRequired;

    @SerializedName("QueryInfo")
    private QueryInfo _queryInfo;

    @SerializedName("VaccineQuestionnaireEpicHttp")
    private String _vaccineQuestionnaireEpichttp;

    @SerializedName("VaccineStatus")
    private CovidVaccineStatus _vaccineStatus;

    @SerializedName("ScreeningAnswerHoursAgo")
    private int _screeningAnswerHoursAgo;

    @SerializedName("ScreeningAnswerDateISO")
    private String _screeningAnswerDateISO;

    @SerializedName("VaccineStatusOrganizationInfo")
    private PEOrganizationInfo _vaccineStatusOrganizationInfo;

    /**
     * Exposed through getDetailsUrl, whose name differs from this field's.
     */
    @SerializedName("DetailsEpicHttp")
    private String _detailsEpichttp;

    @SerializedName("ScreeningEpicHttp")
    private String _screeningEpichttp;

    @SerializedName("VaccineSyncEnabledOrganizations")
    private List<QueryAndSyncOrganizationInfo> _vaccineSyncEnabledOrgs;

    @SerializedName("ScreeningStatus")
    private CovidQuestionnaireScreenStatus _screeningStatus;

    @SerializedName("HasMoreResults")
    private boolean _hasMoreResults;

    @SerializedName("SupportingTestResults")
    private List<CovidTestResult> _supportingTestResults;

    @SerializedName("TestResultHealthCardAvailable")
    private boolean _testResultHealthCardAvailable;

    /**
     * Null when absent; getTestResultHealthCardBannerType substitutes NoBanner, and the
     * vaccination banner field below is handled the same way.
     */
    @SerializedName("TestResultHealthCardBanner")
    private HealthCardUnavailableBannerType _testResultHealthCardBannerType;

    @SerializedName("TestingStatus")
    private CovidTestingStatus _testingStatus;

    @SerializedName("VaccinationHealthCardAvailable")
    private boolean _vaccinationHealthCardAvailable;

    @SerializedName("VaccinationHealthCardBanner")
    private HealthCardUnavailableBannerType _vaccinationHealthCardBannerType;

    @SerializedName("ShouldDeemphasizeMostRecentResult")
    private boolean _shouldDeEmphasizeMostRecentResult;

    @SerializedName("ShowVaccineGreenLight")
    private boolean _showVaccineGreenLight;

    @SerializedName("NextVaccineIsBooster")
    private boolean _nextVaccineIsBooster;

    @SerializedName("HasVaccineSyncDisabledOrganizations")
    private boolean _hasVaccineSyncDisabledOrgs;

    @SerializedName("HasPendingPatientUpdate")
    private boolean _hasPendingPatientUpdate;

    @SerializedName("ScreeningStatusDescription")
    private String _screeningStatusDescription;
    //endregion
}
