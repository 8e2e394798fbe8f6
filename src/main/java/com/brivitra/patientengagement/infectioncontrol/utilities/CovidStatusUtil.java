package com.brivitra.patientengagement.infectioncontrol.utilities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * What the COVID status page may offer for a status and patient, and the organizations its records come from.
 */
public final class CovidStatusUtil {

    /** The health cards a status can give: of the vaccinations and of the latest test result. */
    public static final String HEALTH_CARD_VACCINATION = "Vaccination";
    public static final String HEALTH_CARD_TEST_RESULT = "TestResult";

    /** The colour of a row's text and icon when its status asks for attention. */
    public static final Integer iconSize = 0xFFB3261E;

    private CovidStatusUtil() {
    }

    public static boolean canViewTestResults(PatientContext patientContext) {
        return patientContext != null && patientContext.getPatient() != null && patientContext.getPatient().hasSecurityPoint("LABS");
    }

    public static boolean canDownloadRecord(CovidStatus status, PatientContext patientContext) {
        return status != null && status.isCanDownloadPDF() && status.hasRecord();
    }

    public static HashSet<String> getAvailableHealthCards(CovidStatus status, PatientContext patientContext) {
        HashSet<String> cards = new HashSet<>();
        if (status != null && status.isVaccinationHealthCardAvailable() && status.hasVaccineStatus()) {
            cards.add(HEALTH_CARD_VACCINATION);
        }
        if (status != null && status.isTestResultHealthCardAvailable() && canViewTestResults(patientContext)) {
            cards.add(HEALTH_CARD_TEST_RESULT);
        }
        return cards;
    }

    public static boolean canShowHealthCards(CovidStatus status, PatientContext patientContext) {
        return !getAvailableHealthCards(status, patientContext).isEmpty();
    }

    /** The wallet takes the health cards through the status's health wallet page. */
    public static boolean canExportToWallet(CovidStatus status, PatientContext patientContext) {
        return canShowHealthCards(status, patientContext) && status.getHealthWalletLink() != null;
    }

    public static boolean canShareStatus(CovidStatus status, PatientContext patientContext) {
        return canDownloadRecord(status, patientContext) || canExportToWallet(status, patientContext);
    }

    public static PEOrganizationInfo getVaccineOrganization(CovidStatus status) {
        return status.getVaccineStatusOrganizationInfo() != null ? status.getVaccineStatusOrganizationInfo() : status.getOrganizationInfo();
    }

    /** The organization of the latest test result, else the status's own. */
    public static PEOrganizationInfo getTestResultOrganization(CovidStatus status) {
        List<CovidTestResult> results = status.getSupportingTestResults();
        if (results != null && !results.isEmpty() && results.get(0).getOrganizationInfo() != null) {
            return results.get(0).getOrganizationInfo();
        }
        return status.getOrganizationInfo();
    }

    /** Shows the outside organization that a record came from. */
    public static void showOrgPopup(Context context, PEOrganizationInfo org) {
        IH2GOrgPopupComponentAPI popupApi = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class);
        if (popupApi != null && context instanceof AppCompatActivity) {
            DialogFragment popup = popupApi.createDataSourceFragment(Collections.singletonList(org), org.getOrganizationName());
            popup.show(((AppCompatActivity) context).getSupportFragmentManager(), "h2g_org");
        }
    }
}
