/*
 * Declares one factory per infection-control request. Each factory takes the patient's context
 * followed by that request's values and returns an IWebService, so an implementation builds the
 * request and callers choose which one to make.
 */
package com.brivitra.patientengagement.infectioncontrol.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.infectioncontrol.models.ReconciledVaccine;

import java.util.List;

/**
 * The InfectionControl web services of the patient's organization (InfectionControlWebServiceProvider builds them).
 */
public interface InfectionControlWebService {
    IWebService createQueryImmunizationRegistryService(PatientContext patientContext, boolean dismissQueryBannerValue);

    IWebService createCovidPdfService(PatientContext patientContext, boolean isExternalValue, String organizationIDValue);

    /**
     * Five boolean flags sit in a row here, so the compiler cannot catch two swapped arguments;
     * callers must follow the declared order exactly.
     */
    IWebService createQueryAndSyncExternalCovidVaccinesService(PatientContext patientContext, boolean dismissQueryBannerValue,
            boolean updateShouldIncludeHtgSyncValue, boolean updateShouldIncludeRegistryQueryValue, boolean isProcessKickOffValue,
            List providersValue, boolean hasVaccineSyncDisabledOrganizationsValue);

    /**
     * The vaccine and the test result each take an is-external flag followed by an organization
     * ID, vaccine pair first; the barcode factory uses the same two pairs after its own leading
     * flag.
     */
    IWebService createCovidWalletExportService(PatientContext patientContext, boolean isExternalVaccineValue, String vaccineOrganizationIDValue,
            boolean isExternalTestResultValue, String testResultOrganizationIDValue);

    /**
     * The legacy, plain and OAuth status factories share one parameter list, so switching a caller
     * between them needs no other change.
     */
    IWebService createLegacyCovidStatusService(PatientContext patientContext, String platformValue, boolean loadExternalValue, boolean clientSupportsHtgSyncValue);

    IWebService createCovidStatusService(PatientContext patientContext, String platformValue, boolean loadExternalValue, boolean clientSupportsHtgSyncValue);

    IWebService createCovidBarcodeService(PatientContext patientContext, boolean shouldGenerateBarcodesValue, boolean isExternalVaccineValue,
            String vaccineOrganizationIDValue, boolean isExternalTestResultValue, String testResultOrganizationIDValue);

    IWebService createOAuthCovidStatusService(PatientContext patientContext, String platformValue, boolean loadExternalValue, boolean clientSupportsHtgSyncValue);

    IWebService createReconcileCovidVaccinationService(PatientContext patientContext, boolean isExternalValue, String organizationIDValue,
            ReconciledVaccine reconciledVaccineValue, boolean reloadCovidStatusValue, List oldAdministeredVaccinesValue);
}
