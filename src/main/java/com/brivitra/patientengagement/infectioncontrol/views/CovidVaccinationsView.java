/*
 * Vaccinations card on the status page, with a banner for the next step the status allows.
 * bindStatus stores the status, lists each administered dose, fills the base row and then calls
 * bindBanner. bindBanner shows at most one banner, in priority order: reconcile, sync, registry
 * query, then the warning that no vaccination health card is offered. The reconcile, sync and
 * registry actions all go through run, which puts the banner in a loading state. run then either
 * passes the returned status to the listener's onStatusUpdated or shows a failure banner. The
 * actions read covidStatus, so bindStatus must run first.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.CovidAdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidVaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncExternalCovidVaccinesResponse;
import com.brivitra.patientengagement.infectioncontrol.models.QueryImmunizationRegistryResponse;
import com.brivitra.patientengagement.infectioncontrol.models.ReconcileCovidVaccinationResponse;
import com.brivitra.patientengagement.infectioncontrol.models.ReconciledVaccine;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusUtil;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The vaccinations card: the vaccine status, the doses given, and a banner that offers what the record allows next:
 * adding the vaccines a sync found (reconciliation), syncing vaccines from outside organizations, or asking the
 * immunization registry. Each updates the status page through the listener.
 */
public class CovidVaccinationsView extends CovidStatusDetailRow {
    /**
     * The status from the last bind. The banner actions read it, so they act on the status that
     * was shown when the banner was built.
     */
    private CovidStatus covidStatus;
    /**
     * Set to true only when bindBanner shows the unavailable-card warning, and
     * setHealthCardBannerVisible hides the banner only in that case.
     */
    private boolean healthCardBannerShown;

    public CovidVaccinationsView(Context context, PatientContext patientContext, InfectionControlListener infectionControlListener) {
        super(context, patientContext, infectionControlListener);
    }

    public void bindStatus(CovidStatus covidStatus, IPETheme theme, boolean animated) {
        this.covidStatus = covidStatus;
        setTheme(theme);
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(VERTICAL);
        List<CovidAdministeredVaccine> vaccines = covidStatus.getAdministeredVaccines();
        if (vaccines != null) {
            for (CovidAdministeredVaccine vaccine : vaccines) {
                MyChartTextView row = new MyChartTextView(getContext());
                row.setPadding(0, 8, 0, 8);
                // Reconciled and unreconciled doses use different string resources, but both take
                // the same four arguments: dose number, name, formatted date and location.
                row.setText(getResources().getString(vaccine.isReconciled() ? R.string.wp_infection_control_covid_vaccine_row
                                : R.string.wp_infection_control_covid_vaccine_row_not_reconciled, vaccine.getDoseNumber(), vaccine.getName(),
                        DateUtil.formatDate(vaccine.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR), vaccine.getLocation()));
                list.addView(row);
            }
        }
        // The next-dose line is null when the status has no due date.
        String nextDose = covidStatus.getNextVaccineDueDate() == null ? null : getResources().getString(R.string.wp_infection_control_covid_next_dose_due,
                DateUtil.formatDate(covidStatus.getNextVaccineDueDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
        // The dose count both picks the plural form and fills it in: 1 uses the "one" form and
        // prints 1, and 3 uses the "other" form and prints 3. CovidStatusUtil.iconSize is passed
        // only when showVaccineGreenLight is false.
        setRowContent(vaccineStatusText(covidStatus.getVaccineStatus()),
                getResources().getQuantityString(R.plurals.wp_infection_control_covid_doses_received, covidStatus.getVaccineDosesAdministered(),
                        covidStatus.getVaccineDosesAdministered()),
                nextDose, null, R.drawable.clipboard_with_check, covidStatus.showVaccineGreenLight() ? null : CovidStatusUtil.iconSize);
        setCustomSubtext(list);
        expand(animated);
        bindBanner();
    }

    /** Hides the banner that tells why no vaccination health card is offered. */
    public void setHealthCardBannerVisible(boolean visible) {
        // This only ever hides the banner, and only after the unavailable-card warning was shown.
        // Passing true, or any call while another banner is showing, does nothing.
        if (healthCardBannerShown && !visible) {
            hideInfoBanner();
        }
    }

    private void bindBanner() {
        // The first matching branch wins, so a status that can both reconcile and sync shows only
        // the reconcile banner. The card warning appears only when none of the three actions
        // applies and its banner type isn't NoBanner.
        if (covidStatus.hasReconcilableVaccine() && covidStatus.isCanReconcileDirectly()) {
            showInfoBannerWithAction(getResources().getString(R.string.wp_infection_control_reconcile_title),
                    getResources().getString(R.string.wp_infection_control_update_sources_warning_unreconciled_vaccines),
                    getResources().getString(R.string.wp_infection_control_reconcile_button), v -> reconcile(), BannerType2.WARNING);
        } else if (covidStatus.getQueryAndSyncInfo() != null && covidStatus.getQueryAndSyncInfo().canSync()) {
            showInfoBannerWithAction(getResources().getString(R.string.wp_infection_control_sync_title),
                    getResources().getString(R.string.wp_infection_control_sync_text),
                    getResources().getString(R.string.wp_infection_control_sync_button), v -> sync(), BannerType2.INFORMATIONAL);
        } else if (covidStatus.getQueryInfo() != null && covidStatus.getQueryInfo().canQueryRegistry()) {
            showInfoBannerWithAction(getResources().getString(R.string.wp_infection_control_registry_title),
                    getResources().getString(R.string.wp_infection_control_registry_text, covidStatus.getQueryInfo().getRegistryName()),
                    getResources().getString(R.string.wp_infection_control_registry_button), v -> queryRegistry(), BannerType2.INFORMATIONAL);
        } else if (covidStatus.getVaccinationHealthCardBannerType() != com.brivitra.patientengagement.infectioncontrol.models.HealthCardUnavailableBannerType.NoBanner) {
            healthCardBannerShown = true;
            showInfoBanner(getResources().getString(R.string.wp_infection_control_health_card_unavailable), BannerType2.WARNING);
        }
    }

    private void queryRegistry() {
        IWebService service = InfectionControlWebServiceProvider.getInstance().createQueryImmunizationRegistryService(patientContext, false);
        // The reply is read as a QueryImmunizationRegistryResponse, and its status goes to the
        // listener through run.
        run(service, response -> ((QueryImmunizationRegistryResponse) response).getCovidStatus());
    }

    private void sync() {
        // A null list of sync-enabled organizations is sent as an empty list. The registry flag
        // comes from the sync info, which bindBanner checked to be non-null before it offered this
        // action.
        IWebService service = InfectionControlWebServiceProvider.getInstance().createQueryAndSyncExternalCovidVaccinesService(patientContext,
                false, true, covidStatus.getQueryAndSyncInfo().shouldIncludeRegistryQuery(), true,
                covidStatus.getVaccineSyncEnabledOrgs() == null ? new ArrayList<>() : covidStatus.getVaccineSyncEnabledOrgs(),
                covidStatus.hasVaccineSyncDisabledOrgs());
        run(service, response -> ((QueryAndSyncExternalCovidVaccinesResponse) response).getCovidStatus());
    }

    /** Keeps the first vaccine that can be reconciled in the record, as its organization gave it. */
    private void reconcile() {
        // Scans in list order and returns after the first reconcilable vaccine, so one tap sends
        // at most one vaccine.
        for (CovidAdministeredVaccine vaccine : (List<CovidAdministeredVaccine>) covidStatus.getAdministeredVaccines()) {
            if (vaccine.getCanBeReconciled()) {
                // The organization is the status's vaccine organization, or the status's own if it
                // has none; it is not looked up per vaccine.
                PEOrganizationInfo org = CovidStatusUtil.getVaccineOrganization(covidStatus);
                // The date is formatted as yyyy-MM-dd with a fixed US locale, so the digits don't
                // depend on the device's locale. A missing date is sent as null.
                String date = vaccine.getAdministrationDate() == null ? null
                        : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(vaccine.getAdministrationDate());
                IWebService service = InfectionControlWebServiceProvider.getInstance().createReconcileCovidVaccinationService(patientContext,
                        org != null && org.isExternal(), org == null ? null : org.getOrganizationID(),
                        new ReconciledVaccine(vaccine.getUri(), vaccine.getName(), date), true, new ArrayList<>());
                run(service, response -> ((ReconcileCovidVaccinationResponse) response).getCovidStatus());
                return;
            }
        }
    }

    /**
     * Takes the status out of a reply, so that run can serve all three reply types.
     */
    private interface StatusOf {
        CovidStatus get(Object response);
    }

    /** Runs the call with the banner loading; its answer's status goes to the page, a failure shows in the banner. */
    private void run(IWebService service, StatusOf statusOf) {
        // The loading banner takes the place of whichever banner bindBanner showed.
        showInfoBannerWithLoading("", getResources().getString(R.string.wp_infection_control_update_in_progress), "", null, BannerType2.INFORMATIONAL, true);
        service.setCompleteListener(response -> {
            // A null reply, or a reply without a status, shows the failure banner. When a status
            // comes back but there is no listener, nothing changes.
            CovidStatus status = response == null ? null : statusOf.get(response);
            if (status == null) {
                showInfoBanner(getResources().getString(R.string.wp_infection_control_update_failed), BannerType2.WARNING);
            } else if (listener != null) {
                listener.onStatusUpdated(status);
            }
        });
        // An error shows the same failure banner as a reply without a status.
        service.setErrorListener(e -> showInfoBanner(getResources().getString(R.string.wp_infection_control_update_failed), BannerType2.WARNING));
        service.run();
    }

    private String vaccineStatusText(CovidVaccineStatus status) {
        // Null is treated as NotVaccinated, so both get the default text.
        switch (status == null ? CovidVaccineStatus.NotVaccinated : status) {
            case FullyVaccinated:
                return getResources().getString(R.string.wp_infection_control_covid_fully_vaccinated);
            case PartiallyVaccinated:
                return getResources().getString(R.string.wp_infection_control_covid_partially_vaccinated);
            default:
                return getResources().getString(R.string.wp_infection_control_covid_not_vaccinated);
        }
    }
}
