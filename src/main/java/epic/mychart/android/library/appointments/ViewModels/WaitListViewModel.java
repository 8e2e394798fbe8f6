/*
 * Runs the wait-list offers section of the appointments list. On refresh it rebuilds the header,
 * keeps a sorted copy of the entries for lookup, and turns each entry into an item view model.
 * Offer items report back through the two offer callbacks, which are passed on to a
 * WaitListListener when one is set. findWaitListEntry searches only the entries from the last
 * refresh, so it finds nothing before a refresh or after clear or reset.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WaitListViewModel extends AppointmentListSectionViewModel.ListViewModel implements WaitListOfferViewModel.OfferListener, LinkedOfferViewModel.WaitListOfferListener {

    private final int sectionTitle = R.string.wp_appointments_list_offers_section_title;
    /**
     * Entries from the last refresh, sorted by natural order; in this class only findWaitListEntry
     * reads them.
     */
    private final List offers = new ArrayList();

    private WaitListListener listener;

    public interface WaitListListener {
        void onEntrySelected(WaitListEntry entry);
        void onEntryChanged(WaitListEntry entry);
    }

    public WaitListViewModel() {
        // The header holds only the title until refresh adds the failed organizations.
        header.setValue(new SectionHeaderViewModel(new DisplayText.ResourceText(sectionTitle)));
    }

    @Override
    public void setListener(final CallbackTarget callbackTarget) {
        // Any other target leaves the current listener unchanged.
        if (callbackTarget instanceof WaitListListener) {
            listener = (WaitListListener) callbackTarget;
        }
    }

    @Override
    public void clear() {
        items.clear();
        offers.clear();
    }

    @Override
    public void reset() {
        items.clear();
        offers.clear();
    }

    @Override
    public boolean isAvailable() {
        // The section is available only when the selected person has the AUTOWAITLIST security
        // point.
        return MyChartPerson.hasSecurityPoint("AUTOWAITLIST", WPUser.getSelectedPerson());
    }

    @Override
    public void refresh(List upcomingAppointments,
                  List pastAppointments,
                  List waitListOffers,
                  List failedOrgs,
                  List httpErrors) {

        DisplayText titleText = new DisplayText.ResourceText(sectionTitle);
        DisplayText failedTitleText = new DisplayText.ResourceText(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        SectionHeaderViewModel sectionHeaderViewModel = new SectionHeaderViewModel(titleText, failedOrgs, failedTitleText);
        header.setValue(sectionHeaderViewModel);
        offers.clear();
        offers.addAll(waitListOffers);
        // Sorting needs the entries to be mutually comparable. The items below follow the order of
        // waitListOffers as passed in, not this sorted copy.
        Collections.sort(offers);

        List offerViewModels = new ArrayList();

        for (WaitListEntry entry : (List<WaitListEntry>) waitListOffers) {

            Offer offer = entry.getOffer();
            // Entries without an offer produce no item.
            if (offer == null) {
                continue;
            }

            // Non-active offers get a plain entry view. Active ones get an offer view when details
            // are present, and a linked offer view otherwise.
            if (Offer.OfferStatus.Active != offer.getStatus()) {
                offerViewModels.add(new WaitListEntryViewModel(entry));
                continue;
            }

            if (entry.hasOfferDetails()) {
                offerViewModels.add(new WaitListOfferViewModel(entry, this));
                continue;
            }

            offerViewModels.add(new LinkedOfferViewModel(entry, this));
        }

        items.setItems(offerViewModels);
        // Every passed entry is marked viewed, including those skipped for having no offer.
        AppointmentService.markWaitListOffersViewed(waitListOffers);
    }

    // ----- OfferListener -----

    @Override
    public void onOfferAccepted(final WaitListEntry entry) {
        // Accepting an offer selects the entry, while declining one below reports the entry as
        // changed.
        if (listener == null) {
            return;
        }

        listener.onEntrySelected(entry);
    }

    @Override
    public void onOfferDeclined(final WaitListEntry entry) {

        if (listener == null) {
            return;
        }

        listener.onEntryChanged(entry);
    }

    public WaitListEntry findWaitListEntry(final Appointment appointment) {
        final String csn = appointment.getCsn();
        // A missing CSN can never match, so null is returned without searching.
        if (StringUtils.isNullOrEmpty(csn)) {
            return null;
        }
        return (WaitListEntry) ListUtil.find(offers, new ListUtil.IConditionalPredicate() {
            @Override
            public boolean apply(final Object item) {
                WaitListEntry waitListEntry = (WaitListEntry) item;
                AutoWaitListAppointment autoWaitListAppointment = waitListEntry.getAutoWaitListAppointment();
                // Entries with no auto wait-list appointment, or with no CSN on it, are never
                // matched.
                if (autoWaitListAppointment == null) {
                    return false;
                }
                final String autoWaitListCSN = autoWaitListAppointment.getCsn();
                if (StringUtils.isNullOrEmpty(autoWaitListCSN)) {
                    return false;
                }
                return autoWaitListCSN.equals(csn);
            }
        });
    }
}
