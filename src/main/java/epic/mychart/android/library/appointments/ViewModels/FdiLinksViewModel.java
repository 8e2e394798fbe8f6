/*
 * Builds the list of feature links shown for an appointment and passes link taps on to a
 * registered listener. bind fills the observable results by matching the appointment's additional
 * action codes against the server's branding features, and update fills it from the appointment's
 * contextual features. Every early exit publishes an empty list, so old items never linger. Each
 * FeatureItemViewModel gets this object as its selection listener, so taps reach onFeatureSelected
 * and go on to the stored FdiLinkListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureContextParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FdiLinksViewModel implements FutureDetailBindable, WhileYouWaitItemViewModel, FeatureItemViewModel.FeatureSelectionListener {

    /**
     * Starts as an empty list, and this class only ever replaces it with a new list on each bind
     * or update.
     */
    public final PEChangeObservable results = new PEChangeObservable<List<FeatureItemViewModel>>(new ArrayList<FeatureItemViewModel>());
    /**
     * Stays null until setListener receives an FdiLinkListener; selections are dropped while it is
     * null.
     */
    private FdiLinkListener listener;

    public interface FdiLinkListener {
        void onFeatureSelected(CustomFeature feature, List<FeatureContextParameter> params);
    }

    @Override
    public void bind(final AppointmentHolder options) {
        Appointment appointment = options.appointment;

        if (!FdiLinksViewModel.hasFdiLinks(options)) {
            results.setValue(new ArrayList<FeatureItemViewModel>());
            return;
        }

        HashMap<String, CustomFeature> brandingOptions = WebServer.getCurrent().getBrandingOptions();
        if (brandingOptions == null || brandingOptions.size() == 0) {
            results.setValue(new ArrayList<FeatureItemViewModel>());
            return;
        }

        List<String> shorcodesToFind = appointment.getAllAdditionalActions();
        if (shorcodesToFind.size() == 0) {
            results.setValue(new ArrayList<FeatureItemViewModel>());
            return;
        }

        ArrayList<FeatureItemViewModel> features = new ArrayList<>();
        // Example: actions [A, B, C], FDI id B, branding holds A and B. A becomes an item, B is
        // skipped as the appointment's own FDI, and C has no branding entry, so one item results.
        String currentFdi = appointment.getFdiId();
        for (String shortCode : shorcodesToFind) {
            CustomFeature reference = brandingOptions.get(shortCode);
            if (reference != null && !shortCode.equals(currentFdi)) {
                // The feature from the branding map is marked contextual in place before it is
                // wrapped, with false passed where update passes its image flag.
                reference.setFeatureType(CustomFeature.WPFeatureType.CONTEXTUAL_FDI);
                features.add(new FeatureItemViewModel(appointment, reference, this, false));
            }
        }

        results.setValue(features);
    }

    @Override
    public void update(AppointmentCellViewModel appointmentCellViewModel) {
        Appointment appointment = appointmentCellViewModel.appointment;

        // The gate looks at the arrival additional actions, while the items themselves come from
        // getContextualFeatures.
        if (!FdiLinksViewModel.hasAssociatedLinks(appointmentCellViewModel)) {
            results.setValue(new ArrayList<FeatureItemViewModel>());
            return;
        }

        ArrayList<FeatureItemViewModel> viewModels = new ArrayList<>();
        for (CustomFeature feature : appointment.getContextualFeatures()) {
            // Only the circle-with-arrow emblem turns image preservation off; any other URL,
            // including null, keeps it on.
            boolean preserveImg = !"_emblem_circlewitharrow".equals(feature.getImageURL());
            viewModels.add(new FeatureItemViewModel(appointment, feature, this, preserveImg));
        }
        results.setValue(viewModels);
    }

    @Override
    public void setListener(Object listener) {
        // Any other object, including null, leaves the previous listener in place.
        if (listener instanceof  FdiLinkListener) {
            this.listener = (FdiLinkListener)listener;
        }
    }

    // ----- FeatureSelectionListener -----

    @Override
    public void onFeatureSelected(CustomFeature customFeature, List<FeatureContextParameter> params) {
        if (listener != null) {
            listener.onFeatureSelected(customFeature, params);
        }
    }

    // ----- Static -----

    static List<FeatureContextParameter> createSearchParams(Appointment appointment) {
        // Returns null rather than an empty list when either the CSN or the date text is null or
        // empty.
        if (StringUtils.isNullOrEmpty(appointment.getCsn()) || StringUtils.isNullOrEmpty(appointment.getDateText())) {
            return null;
        }

        // Exactly two parameters, CSN first and date second, both with the same first argument.
        List<FeatureContextParameter> params = new ArrayList<>(2);
        FeatureContextParameter csnParam = new FeatureContextParameter("1", "CSN", appointment.getCsn());
        FeatureContextParameter dateParam = new FeatureContextParameter("1", "DAT", appointment.getDateText());
        params.add(csnParam);
        params.add(dateParam);

        return params;
    }

    /**
     * True only when bind's gates all pass and at least one action code other than the
     * appointment's own FDI id has a branding feature. External-organization appointments, and
     * users without the FDI-links feature bit, always get false.
     */
    public static boolean hasFdiLinks(AppointmentHolder options) {
        Appointment appointment = options.appointment;
        if (appointment.isExternalOrganization()) {
            return false;
        }

        if (!WPUser.hasFeatureBit(EpicServicesAvailable2017.APPOINTMENT_FDI_LINKS)) {
            return false;
        }

        HashMap<String, CustomFeature> brandingOptions = WebServer.getCurrent().getBrandingOptions();
        if (brandingOptions == null || brandingOptions.size() == 0) {
            return false;
        }

        List<String> shorcodesToFind = appointment.getAllAdditionalActions();
        if (shorcodesToFind.size() == 0) {
            return false;
        }

        // Check if any action code other than the appointment's own FDI has a branding link.
        String currentFdi = appointment.getFdiId();
        for (String shortCode : shorcodesToFind) {
            CustomFeature reference = brandingOptions.get(shortCode);
            if (reference != null && !currentFdi.equals(shortCode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True for non-external appointments with at least one arrival additional action; unlike
     * hasFdiLinks, it checks no feature bit and no branding options.
     */
    public static boolean hasAssociatedLinks(AppointmentCellViewModel appointmentCellViewModel) {
        Appointment appointment = appointmentCellViewModel.appointment;
        if (appointment.isExternalOrganization()) {
            return false;
        }

        List<String> shortCodesToFind = appointment.getArrivalAdditionalActions();
        if (shortCodesToFind.size() == 0) {
            return false;
        }

        return true;
    }
}
