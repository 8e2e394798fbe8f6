package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureContextParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the get ready section of an appointment and forwards events from its items to the listener
 */
public class GetReadySectionViewModel implements AppointmentViewModel, EcheckinDetailViewModel.EcheckinNavigator,
        ConfirmationDetailViewModel.ConfirmationListener, CopayDetailViewModel.CopayDetailListener, QuestionnairesViewModel.QuestionnairesListener,
        FutureLocationItemViewModel.LocationItemListener, FdiLinksViewModel.FdiLinkListener,
        VisitGuideViewModel.VisitGuideListener, HardwareTestViewModel.HardwareTestListener,
        PfioDetailViewModel.PfioListener {

    /**
     * Stays at its initial null until a bind finds at least one get ready item to display.
     */
    public final PEChangeObservable<SectionHeaderViewModel> header = new PEChangeObservable<>(null);
    public final GetReadyItemsManager itemsManager = new GetReadyItemsManager();

    private GetReadyListener listener;

    /**
     * Must run before any bind, because every item view model the manager creates is given this
     * parent as its listener.
     */
    public GetReadySectionViewModel() {
        GetReadyItemsManager.setParent(itemsManager, this);
    }

    /**
     * Tells whether or not to display any get ready information
     *
     * @param context The context with information of the selected appointment
     *
     * @return True if there is any get ready item that should be displayed, false otherwise
     */
    public static boolean shouldDisplay(AppointmentHolder context) {
        // Uses the same configuration lookup as bindAppointment, so this check and the items built
        // there follow one item order.
        AppointmentDisplayConfiguration displayConfiguration = AppointmentDisplayConfiguration
                .displayConfigurationForAppointment(context.appointment);

        List<GetReadyItemType> itemTypes = displayConfiguration.getOrderedGetReadyItems();

        // Stops at the first item type that should display, and an empty ordered list yields
        // false.
        for (GetReadyItemType type : itemTypes) {
            if (type.shouldDisplayItem(context)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Objects that are not a GetReadyListener are ignored and the previous listener is kept.
     * Events that arrive before any listener is set are dropped by the null checks below.
     */
    @Override
    public void setListener(Object obj) {
        if (obj instanceof GetReadyListener) {
            listener = (GetReadyListener)obj;
        }
    }

    @Override
    public void onAppointmentEvent(final AppointmentHolder appointmentAndInfo) {
        // Do nothing if there are no get ready items for this appointment
        if (!shouldDisplay(appointmentAndInfo)) {
            // Header and items keep whatever an earlier bind set, so rebinding to an appointment
            // with nothing to show leaves them unchanged.
            return;
        }

        // Update the header
        final boolean isEVisit = appointmentAndInfo.appointment.isEVisit();
        // The e-visit flag is captured now, but the title string is only built when the text is
        // resolved against a Context.
        header.setValue(new SectionHeaderViewModel(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context c) {
                if (isEVisit) {
                    return c.getString(R.string.wp_future_appointment_get_ready_section_header_title_evisit,
                            CustomStrings.getCustomString(c, CustomStrings.StringType.EVISIT_TITLE));
                } else {
                    return c.getString(R.string.wp_future_appointment_get_ready_section_header_title);
                }
            }
        })));

        // Update the items
        GetReadyItemsManager.updateItems(itemsManager, AppointmentDisplayConfiguration.displayConfigurationForAppointment(appointmentAndInfo.appointment), appointmentAndInfo);
    }

    /**
     * Each forwarding method below drops the event when no listener is set.
     */
    @Override
    public void onConfirmationFailed(MyChartError error, Appointment appointment) {
        if (listener != null) {
            listener.onRequestCheckin(error, appointment);
        }
    }

    @Override
    public void openCheckin(Appointment appointment) {
        if (listener != null) {
            listener.openCheckin(appointment);
        }
    }

    @Override
    public void openCheckinInProgress(Appointment appointment) {
        if (listener != null) {
            listener.openCheckinInProgress(appointment);
        }
    }

    @Override
    public void openEcheckinDetails(Appointment appointment) {
        if (listener != null) {
            listener.openEcheckinDetails(appointment);
        }
    }

    @Override
    public void onFeatureSelected(CustomFeature feature, List<FeatureContextParameter> params) {
        if (listener != null) {
            listener.onFeatureSelected(feature, params);
        }
    }

    @Override
    public void showEnabledAction(DisplayText buttonText) {
        if (listener != null) {
            listener.showEnabledAction(buttonText);
        }
    }

    @Override
    public void showDisabledAction() {
        if (listener != null) {
            listener.showDisabledAction();
        }
    }

    public void onAddToCalendar(Appointment appointment) {
        if (listener != null) {
            listener.onAddToCalendar(appointment);
        }
    }

    public void onDirections(Appointment appointment) {
        if (listener != null) {
            listener.onDirections(appointment);
        }
    }

    @Override
    public void openEvisitResponse(Appointment appointment) {
        if (listener != null) {
            listener.openEvisitResponse(appointment);
        }
    }

    @Override
    public void onPfioRequested(Appointment appointment) {
        if (listener != null) {
            listener.onPfioRequested(appointment);
        }
    }

    public void onShare(Appointment appointment) {
        if (listener != null) {
            listener.onShare(appointment);
        }
    }

    @Override
    public void onGuideClicked() {
        if (listener != null) {
            listener.onGuideClicked();
        }
    }

    @Override
    public void onHardwareTest(Appointment appointment) {
        if (listener != null) {
            listener.onHardwareTest(appointment);
        }
    }

    @Override
    public void onOpenOrganization(String csn, OrganizationInfo organizationInfo) {
        if (listener != null) {
            listener.onOrganizationSelected(csn, organizationInfo);
        }
    }

    @Override
    public void onOpenAppointment(Appointment appointment) {
        if (listener != null) {
            listener.onOpenAppointment(appointment);
        }
    }

    @Override
    public void onCopayDetailsClicked(Appointment appointment) {
        if (listener != null) {
            listener.onCopayDetailsClicked(appointment);
        }
    }

    @Override
    public void launchCompositeCopaySelectionDialog(Appointment appointment) {
        if (listener != null) {
            listener.launchCompositeCopaySelectionDialog(appointment);
        }
    }

    /**
     * Handles calls to the listener for events that originate from within a get ready item
     */
    public interface GetReadyListener {
        void onRequestCheckin(MyChartError error, Appointment appointment);

        void onPfioRequested(Appointment appointment);

        void showEnabledAction(DisplayText buttonText);

        void showDisabledAction();

        void onGuideClicked();

        void onDirections(Appointment appointment);

        void onHardwareTest(Appointment appointment);

        void openCheckin(Appointment appointment);

        void onAddToCalendar(Appointment appointment);

        void onShare(Appointment appointment);

        void openCheckinInProgress(Appointment appointment);

        void onFeatureSelected(CustomFeature customFeature, List<FeatureContextParameter> params);

        void onOrganizationSelected(String csn, OrganizationInfo organizationInfo);

        void openEvisitResponse(Appointment appointment);

        void onOpenAppointment(Appointment appointment);

        void onCopayDetailsClicked(Appointment appointment);

        void launchCompositeCopaySelectionDialog(Appointment appointment);

        void openEcheckinDetails(Appointment appointment);
    }

    /**
     * A class that manages the get ready items and efficiently updates them.
     * <p/>
     * Get ready item view models will be created on demand. Their data will be
     * updated if the appointment changes, but the entries will not be removed from the list if
     * the item is no longer displayed.
     * <p/>
     * NOTE: Only call the methods 'updateItems' and 'setParent' --- from the context of the
     * GetReadySectionViewModel class in order to enforce only updating the displayed items
     * list.
     */
    public static class GetReadyItemsManager {
        /**
         * Positions follow the configuration's item order. A hidden item keeps its slot with a
         * null view model, so index i in updateExistingItems maps to the same item type.
         */
        public final PEListObservable<GetReadyItemEntry> items = new PEListObservable<>(new ArrayList<GetReadyItemEntry>());

        // The parent view model is used as the listener for each of the items
        private GetReadySectionViewModel parent;

        private AppointmentDisplayConfiguration displayConfiguration;

        static void setParent(GetReadyItemsManager m, GetReadySectionViewModel parent) {
            m.parent = parent;
        }

        /**
         * Static so the private refresh is reached only through the outer class.
         */
        static void updateItems(GetReadyItemsManager m, AppointmentDisplayConfiguration config, AppointmentHolder appt) {
            m.refreshItems(config, appt);
        }

        // Not public: Use static methods
        private void refreshItems(AppointmentDisplayConfiguration config, AppointmentHolder appt) {
            // If the configuration is the same, updating these view models is simple
            if (displayConfiguration == config) {
                // Compares by reference. The same instance reuses and rebinds the entries, while
                // an equal but different configuration object takes the full rebuild below.
                updateExistingItems(config.getOrderedGetReadyItems(), appt);

                return;
            }

            displayConfiguration = config;

            List<GetReadyItemEntry> determinedItems = new ArrayList<>();

            for (GetReadyItemType itemType : config.getOrderedGetReadyItems()) {
                FutureDetailBindable itemViewModel;
                // A view model is created for every item type, shown or not, so a type without a
                // no-arg constructor fails here on the first build even while hidden.
                try {
                    // Call this constructor (newInstance) and not the other, because we want it to always
                    // fail if a default, no-arg constructor isn't defined in the GetReadyItemType item view model
                    itemViewModel = itemType.getItemViewModelClass().newInstance();
                } catch (Exception e) {
                    // Error is not an Exception, so callers that catch Exception won't swallow it.
                    throw new Error("Each FutureDetailItemViewModel should implement a constructor with no parameters");
                }

                if (itemType.shouldDisplayItem(appt)) {
                    // The listener is set before bind, so the item already has its parent when it
                    // binds.
                    itemViewModel.setListener(parent);
                    itemViewModel.bind(appt);

                    determinedItems.add(new GetReadyItemEntry(itemType, itemViewModel));
                } else {
                    // Hidden items get an entry with a null view model rather than no entry, which
                    // keeps list positions in line with the configuration order.
                    determinedItems.add(new GetReadyItemEntry(itemType, null));
                }
            }

            items.setItems(determinedItems);
        }

        // Not public: Use static methods
        private void updateExistingItems(List<GetReadyItemType> orderedItemsToShow, AppointmentHolder appt) {
            // Entries are only replaced at their own index; the list never grows or shrinks here.
            for (int i = 0; i < items.size(); i++) {
                GetReadyItemEntry view = items.get(i);

                // Extract the model and viewModel objects in this get ready entry
                // Ignore the getReadyItemEntry if it is null (not initialized)
                if (view == null) {
                    continue;
                }
                GetReadyItemType model = view.itemType;
                FutureDetailBindable viewModel = view.viewModel;

                // Only update the entries whose item types are in the configuration
                if (!orderedItemsToShow.contains(model)) {
                    continue;
                }

                // The display configuration is the same as it was before, but the appointments might be different
                if (model.shouldDisplayItem(appt)) {
                    // An item that was hidden and is now shown gets a fresh view model. One
                    // already shown is rebound in place and keeps its entry.
                    if (viewModel == null) {
                        try {
                            viewModel = model.getItemViewModelClass().newInstance();
                        } catch (Exception e) {
                            throw new Error("Each FutureDetailItemViewModel should implement a constructor with no parameters");
                        }

                        viewModel.setListener(parent);
                        viewModel.bind(appt);

                        items.replace(i, new GetReadyItemEntry(model, viewModel));
                    }
                    else{
                        viewModel.bind(appt);
                    }
                } else {
                    // Going hidden drops the view model, so showing the item again later builds a
                    // new one rather than reusing old state.
                    items.replace(i, new GetReadyItemEntry(model, null));
                }
            }
        }

        /**
         * Used by the future appointment UI to show content for each get ready item
         */
        public static class GetReadyItemEntry {
            /**
             * The model to determine logic about whether or not this entry should be shown and what kind of entry to show
             */
            public final GetReadyItemType itemType;

            /**
             * The view model that provides data to the UI for this entry
             */
            public final FutureDetailBindable viewModel;

            /**
             * Private, so only the manager creates entries. A null viewModel marks an item that is
             * not displayed.
             */
            private GetReadyItemEntry(GetReadyItemType type, FutureDetailBindable viewModel) {
                itemType = type;
                this.viewModel = viewModel;
            }
        }
    }
}
