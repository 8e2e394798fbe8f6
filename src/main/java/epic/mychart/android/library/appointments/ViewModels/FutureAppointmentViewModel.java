/*
 * Drives the future-appointment detail screen. initialize stores the launch arguments once,
 * loadAppointment fetches the appointment through AppointmentService, and onAppointmentLoaded
 * rebuilds the section list, the video card and the start-video button from the result. The screen
 * observes the public change observables for state and binds to the event observables, which this
 * class emits when the screen must show a dialog, open a feature or navigate. The csn and the
 * organization are shared state that every load reads. A successful offer response or wait-list
 * removal ends with reload, which reuses the application context stored by an earlier
 * loadAppointment.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.custominterfaces.FeatureCallback;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureContextParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen model of FutureAppointmentFragment. It loads one future appointment, keeps the list of
 * detail sections shown for it and reports what the screen must do as events. It is the listener
 * of the sections (each section is handed it), so the get ready items' actions become the
 * screen's events.
 */
public class FutureAppointmentViewModel extends ViewModel implements GetReadySectionViewModel.GetReadyListener {

    /**
     * An event that carries no information; its listeners receive only their owner.
     */
    public static class Event {
        private final PEEventInfoObservable<Object> observable = new PEEventInfoObservable<>();

        public void emit() {
            // The info is always null; the wrapper that bind installs never passes it on.
            observable.emit(null);
        }

        public <O> void bind(O owner, IPEEventListener<O> listener) {
            // Each bind wraps the listener, so it is called with only the source the observable
            // reports and the info argument is dropped.
            observable.bind(owner, (source, info) -> listener.onEvent(source));
        }
    }

    /**
     * The detail sections, one per FutureDetailsSectionType that applies to the appointment, in
     * the enum's order.
     */
    public static class SectionList {
        public static class Section {
            public final FutureDetailsSectionType metadata;
            public final AppointmentViewModel viewModel;

            /**
             * Package-private; SectionList.update pairs each displayed type with the view model it
             * built for it.
             */
            Section(FutureDetailsSectionType metadata, AppointmentViewModel viewModel) {
                this.metadata = metadata;
                this.viewModel = viewModel;
            }
        }

        /**
         * Observed by the screen; update replaces the whole list through setItems instead of
         * editing it item by item.
         */
        public final PEListObservable<Section> sections = new PEListObservable<>(new ArrayList<>());

        /**
         * Rebuilds every section from scratch: each type that accepts the holder gets a new view
         * model created by reflection, then given the listener and the holder. Earlier section
         * view models are dropped. For example, if two types display, the list becomes exactly
         * those two sections.
         */
        void update(AppointmentHolder holder, Object listener) {
            List<Section> newSections = new ArrayList<>();
            for (FutureDetailsSectionType type : FutureDetailsSectionType.values()) {
                if (!type.shouldDisplaySection(holder)) {
                    continue;
                }
                AppointmentViewModel sectionViewModel;
                try {
                    // Reflection needs each section view model class to have an accessible
                    // no-argument constructor; a missing one is a programming error, so it becomes
                    // an Error instead of an exception callers could catch.
                    sectionViewModel = type.getSectionViewModelClass().getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException ex) {
                    throw new Error("FutureAppointmentViewModel - " + type + " section view model needs a no-argument constructor", ex);
                }
                // The listener is set before onAppointmentEvent, so any callback the section makes
                // while taking the holder already has somewhere to go.
                sectionViewModel.setListener(listener);
                sectionViewModel.onAppointmentEvent(holder);
                newSections.add(new Section(type, sectionViewModel));
            }
            // Swapped in with one call after all sections are built, so observers never see a
            // partly built list.
            sections.setItems(newSections);
        }
    }

    /**
     * Payload for the custom feature launch events: the chosen feature, the organization known at
     * selection time, and the context parameters.
     */
    public static class CustomFeatureLaunch {
        public final CustomFeature feature;
        public final OrganizationInfo organization;
        /**
         * Not set by the constructor; onFeatureSelected fills it in right after creating the
         * launch.
         */
        public List<FeatureContextParameter> params;

        public CustomFeatureLaunch(CustomFeature feature, OrganizationInfo organization) {
            this.feature = feature;
            this.organization = organization;
        }
    }

    public static class MessageDetails {
        public final String title;
        public final String message;

        public MessageDetails(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Payload for auditDetailsEvent: a message and a pair of detail strings.
     */
    public static class AuditDetails {
        public final String message;
        public final Pair<String, String> details;

        public AuditDetails(String message, Pair<String, String> details) {
            this.message = message;
            this.details = details;
        }
    }

    /**
     * Payload for questionnaireEvent: the feature string to open and the organization to open it
     * in.
     */
    public static class QuestionnaireRequest {
        public final String url;
        public final OrganizationInfo organization;

        public QuestionnaireRequest(String url, OrganizationInfo organization) {
            this.url = url;
            this.organization = organization;
        }
    }

    /**
     * Rebuilt on every successful load.
     */
    public final SectionList sectionList = new SectionList();
    /**
     * True while a service call runs; every callback of the calls below sets it back to false, on
     * errors through stopLoading.
     */
    public final PEChangeObservable<Boolean> loading = new PEChangeObservable<>(false);
    public final PEChangeObservable<DisplayText> externalActionsUnavailableText = new PEChangeObservable<>(null);
    /**
     * Follows whether the last loaded appointment is a telemedicine visit.
     */
    public final PEChangeObservable<Boolean> showVideoCard = new PEChangeObservable<>(false);
    /**
     * Hidden for appointments that are not telemedicine; a telemedicine appointment updates it
     * only when an application context is stored, and otherwise leaves it unchanged.
     */
    public final StartVideoButtonViewModel startVideoButtonViewModel = new StartVideoButtonViewModel();

    public final Event closeEvent = new Event();
    public final Event changeAppointmentEvent = new Event();
    public final Event locationSettingsEvent = new Event();
    public final Event pvgLoadingEvent = new Event();
    public final Event offerEvent = new Event();
    public final Event notificationPromptEvent = new Event();

    /**
     * Emitted when a load fails, carrying the current organization instead of the error.
     */
    public final PEEventInfoObservable<OrganizationInfo> detailsNotAvailableEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<JustScheduledDetails> justScheduledEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<AuditDetails> auditDetailsEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<String> auditMessageEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<MessageDetails> messageDialogEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<DisplayText> toastEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<QuestionnaireRequest> questionnaireEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<FeatureCallback> loadCustomFeaturesEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<CustomFeatureLaunch> launchCustomFeatureEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<CustomFeatureLaunch> launchLinkedCustomFeatureEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<RespondToOfferResponse> waitListOfferResponseEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> confirmWaitListEntryEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> removeWaitListEntryEvent = new PEEventInfoObservable<>();

    /**
     * Error events carry the service's MyChartError, or null when there is none, as for a null
     * offer response or an entry without an active offer.
     */
    public final PEEventInfoObservable<MyChartError> schedulingFailedEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<MyChartError> unavailableEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<MyChartError> waitListUpdateFailedEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<MyChartError> waitListRemoveFailedEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<Appointment> addToCalendarEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> rescheduleEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> cancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> cancelDirectEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> cancelErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> cancelPhoneEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> arrivalEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> ticketSchedulingEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> copayPaymentEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> copayPopupEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> eCheckInEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> additionalStepsEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> eCheckInPopupEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> messagesEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> questionnairePopupEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> popupAppointmentEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> telemedicineEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> hardwareTestEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> interopsEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> eCheckInForVideoEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> videoParticipantsEvent = new PEEventInfoObservable<>();

    private boolean initialized;
    /**
     * Together with isCsnEncrypted, identifies the appointment each load fetches;
     * loadScheduledAppointment replaces both.
     */
    private String csn;
    private boolean isCsnEncrypted;
    /**
     * Starts as the launch organization and is replaced by a loaded appointment's own organization
     * when it has one; loads and custom feature launches read it.
     */
    private OrganizationInfo organizationInfo;
    private WaitListEntry waitListEntry;
    /**
     * Consumed by handleJustScheduled, which clears it after emitting, so each set of details is
     * shown once.
     */
    private JustScheduledDetails justScheduledDetails;
    /**
     * Asks for an arrival as soon as the appointment is loaded, and is honoured only while
     * hasArrivedAppointment is false.
     */
    private boolean arriveOnLoad;
    /**
     * Starts from the launch argument and turns true once arrivalEvent fires, so later reloads do
     * not emit the arrival again.
     */
    private boolean hasArrivedAppointment;
    /**
     * Limits the notification prompt to one emit per view model, across reloads.
     */
    private boolean notificationPromptShown;
    @Nullable
    private Context appContext;
    @Nullable
    private Appointment appointment;

    /**
     * Runs on every creation of the fragment; only the first call for this view model takes the
     * values, a view model kept across recreation keeps its state.
     */
    public void initialize(String csn, boolean isCsnEncrypted, OrganizationInfo orgInfo, WaitListEntry waitListEntry, JustScheduledDetails justScheduledDetails, boolean arrive, boolean hasArrivedAppointment) {
        if (initialized) {
            return;
        }
        initialized = true;
        this.csn = csn;
        this.isCsnEncrypted = isCsnEncrypted;
        this.organizationInfo = orgInfo;
        this.waitListEntry = waitListEntry;
        this.justScheduledDetails = justScheduledDetails;
        this.arriveOnLoad = arrive;
        this.hasArrivedAppointment = hasArrivedAppointment;
        // Runs only on the first call, so a recreated fragment that calls initialize again does
        // not see the details a second time.
        handleJustScheduled();
    }

    @Nullable
    public Appointment getAppointment() {
        return appointment;
    }

    public boolean hasArrivedAppointment() {
        return hasArrivedAppointment;
    }

    public void setJustScheduledDetails(JustScheduledDetails justScheduledDetails) {
        // Only stores the details; nothing is shown until handleJustScheduled runs.
        this.justScheduledDetails = justScheduledDetails;
    }

    /**
     * Shows the just-scheduled details once.
     */
    public void handleJustScheduled() {
        if (justScheduledDetails != null) {
            justScheduledEvent.emit(justScheduledDetails);
            // Clearing after the emit turns further calls into no-ops until new details are set.
            justScheduledDetails = null;
        }
    }

    /**
     * Switches the screen to a newly scheduled appointment and loads it.
     */
    public void loadScheduledAppointment(Context context, String scheduledCsn, boolean isScheduledCsnEncrypted) {
        // The new csn is used by every later load, including reload.
        csn = scheduledCsn;
        isCsnEncrypted = isScheduledCsnEncrypted;
        loadAppointment(context);
    }

    public void reload() {
        // Passes the stored context. If none was ever stored, null goes through and the load still
        // runs, but the location flags come out false and the video button is not updated.
        loadAppointment(appContext);
    }

    /**
     * Loads the appointment from the server; a failure tells the user its details are not
     * available. Without a csn there is nothing to show and the screen closes.
     */
    public void loadAppointment(@Nullable Context context) {
        if (StringUtils.isNullOrWhiteSpace(csn)) {
            closeEvent.emit();
            return;
        }
        if (context != null) {
            // A null context keeps the context stored earlier instead of clearing it.
            appContext = context.getApplicationContext();
        }
        // Stays true until one of the two callback methods runs.
        loading.setValue(true);
        AppointmentService.loadFutureAppointmentDetailsWithDefaultTimeout(csn, isCsnEncrypted, organizationInfo, new AppointmentService.AppointmentDetailsCallback() {
            @Override
            public void onAppointmentLoaded(Appointment loaded) {
                loading.setValue(false);
                // Qualified with the outer class because the anonymous callback has its own
                // onAppointmentLoaded.
                FutureAppointmentViewModel.this.onAppointmentLoaded(loaded);
            }

            @Override
            public void onError(@Nullable MyChartError error) {
                stopLoading(detailsNotAvailableEvent, organizationInfo);
            }
        });
    }

    /**
     * A service call's failure: loading ends and the screen is told through the given event.
     */
    private <T> void stopLoading(PEEventInfoObservable<T> event, @Nullable T info) {
        loading.setValue(false);
        // info may be null and is passed on as is.
        event.emit(info);
    }

    /**
     * Applies a freshly loaded appointment: it stores it, takes over its organization and
     * wait-list entry when present, rebuilds the sections, updates the video state, and then emits
     * the popup, prompt and arrival events in that order.
     */
    private void onAppointmentLoaded(Appointment loaded) {
        appointment = loaded;
        // A null organization or wait-list entry on the loaded appointment keeps the previous
        // value instead of clearing it.
        if (loaded.getOrganizationInfo() != null) {
            organizationInfo = loaded.getOrganizationInfo();
        }
        if (loaded.getWaitListEntry() != null) {
            waitListEntry = loaded.getWaitListEntry();
        }

        // The sections receive the appointment plus two location flags, and both flags are false
        // when no application context is stored.
        sectionList.update(new AppointmentOptionsViewModel(loaded, appContext != null && LocationUtil.isMonitoringAppointment(loaded, appContext), appContext != null && LocationUtil.isBluetoothEnabled(appContext)), this);

        // Three cases: telemedicine with a context updates the button, a visit that is not
        // telemedicine hides it, and telemedicine without a context leaves it unchanged.
        if (loaded.isTelemedicine() && appContext != null) {
            startVideoButtonViewModel.updateForAppointment(appContext, loaded);
        } else if (!loaded.isTelemedicine()) {
            startVideoButtonViewModel.hide();
        }
        showVideoCard.setValue(loaded.isTelemedicine());
        // Emitted on every load, reloads included.
        popupAppointmentEvent.emit(loaded);

        if (loaded.isTelemedicine() && !notificationPromptShown) {
            notificationPromptShown = true;
            notificationPromptEvent.emit();
        }

        // The deep link's arrival request is carried out once, after the appointment is known.
        if (arriveOnLoad && !hasArrivedAppointment && loaded.allowsUserInitiatedArrival()) {
            // Set before emitting, so a reload started by the arrival handling cannot emit the
            // arrival again.
            hasArrivedAppointment = true;
            arrivalEvent.emit(loaded);
        }
    }

    /**
     * The user's choice from the change-appointment prompt. Cancelling goes the way the
     * appointment allows: directly, by request, by phone, or not at all.
     */
    public void changeAppointment(AppointmentService.ChangeAppointmentType changeType) {
        // Read once into a local, so the null check and the emits use the same appointment.
        Appointment current = appointment;
        if (current == null) {
            return;
        }
        switch (changeType) {
            case RESCHEDULE:
                rescheduleEvent.emit(current);
                break;
            case CANCEL:
                // For example, an appointment whose cancellation type is CALL emits
                // cancelPhoneEvent; a type not listed here emits cancelErrorEvent.
                switch (AppointmentService.getCancellationType(current)) {
                    case DIRECT:
                        cancelDirectEvent.emit(current);
                        break;
                    case REQUEST:
                        cancelEvent.emit(current);
                        break;
                    case CALL:
                        cancelPhoneEvent.emit(current);
                        break;
                    default:
                        cancelErrorEvent.emit(current);
                        break;
                }
                break;
            // Any other change type does nothing.
            default:
                break;
        }
    }

    /**
     * Accepts the wait-list entry's active offer; an entry whose offer is gone is no longer
     * available.
     */
    public void confirmWaitListEntry(Context context, WaitListEntry entry) {
        if (entry.getActiveOffer() == null) {
            // No MyChartError exists in this case, so the event carries null.
            unavailableEvent.emit(null);
            return;
        }
        loading.setValue(true);
        AppointmentService.respondToOffer(entry, true, new AppointmentService.OfferResponseCallback() {
            @Override
            public void onOfferResponded(@Nullable RespondToOfferResponse response) {
                loading.setValue(false);
                // A null response counts as a failed update and is reported without an error.
                if (response == null) {
                    waitListUpdateFailedEvent.emit(null);
                    return;
                }
                waitListOfferResponseEvent.emit(response);
                // The response event fires first; then reload fetches the appointment again, so
                // the sections match the answered offer.
                reload();
            }

            @Override
            public void onError(@Nullable MyChartError error) {
                stopLoading(waitListUpdateFailedEvent, error);
            }
        });
    }

    /**
     * Takes this appointment off the wait list.
     */
    public void removeWaitListEntry(Context context, WaitListEntry entry) {
        Appointment current = appointment;
        if (current == null) {
            return;
        }
        loading.setValue(true);
        // The callback also has add outcomes: an add success only ends loading, and an add error
        // reports waitListUpdateFailedEvent. A remove success reloads, and a remove error reports
        // waitListRemoveFailedEvent.
        AppointmentService.updateWaitList(current, AppointmentService.WaitListUpdateAction.REMOVE, new AppointmentService.WaitListCallback() {
            @Override
            public void onAdded() {
                loading.setValue(false);
            }

            @Override
            public void onAddError(@Nullable MyChartError error) {
                stopLoading(waitListUpdateFailedEvent, error);
            }

            @Override
            public void onRemoved() {
                loading.setValue(false);
                reload();
            }

            @Override
            public void onError(@Nullable MyChartError error) {
                stopLoading(waitListRemoveFailedEvent, error);
            }
        });
    }

    /**
     * The video conference has no room for the patient: the start button no longer offers
     * joining.
     */
    public void markConferenceFull() {
        // Writes UNAVAILABLE into the style observable of the start-video button model that the
        // screen observes.
        startVideoButtonViewModel.getButtonStyle().setValue(StartVideoButtonViewModel.ButtonStyle.UNAVAILABLE);
    }

    // region GetReadySectionViewModel.GetReadyListener

    @Override
    public void onRequestCheckin(MyChartError error, Appointment appointment) {
        // A check-in request from a section reaches the screen as unavailableEvent with the
        // section's error.
        unavailableEvent.emit(error);
    }

    @Override
    public void onPfioRequested(Appointment appointment) {
        interopsEvent.emit(appointment);
    }

    @Override
    public void showEnabledAction(DisplayText buttonText) {
        // The enabled action's button text is shown to the user through toastEvent.
        toastEvent.emit(buttonText);
    }

    @Override
    public void showDisabledAction() {
        // A disabled action emits locationSettingsEvent.
        locationSettingsEvent.emit();
    }

    @Override
    public void onGuideClicked() {
        pvgLoadingEvent.emit();
    }

    @Override
    public void onDirections(Appointment appointment) {
    }

    @Override
    public void onHardwareTest(Appointment appointment) {
        hardwareTestEvent.emit(appointment);
    }

    @Override
    public void openCheckin(Appointment appointment) {
        eCheckInEvent.emit(appointment);
    }

    @Override
    public void onAddToCalendar(Appointment appointment) {
        addToCalendarEvent.emit(appointment);
    }

    @Override
    public void onShare(Appointment appointment) {
    }

    @Override
    public void openCheckinInProgress(Appointment appointment) {
        additionalStepsEvent.emit(appointment);
    }

    @Override
    public void onFeatureSelected(CustomFeature customFeature, List<FeatureContextParameter> params) {
        // Uses the organization known at this moment, which is the loaded appointment's
        // organization when it has one.
        CustomFeatureLaunch launch = new CustomFeatureLaunch(customFeature, organizationInfo);
        launch.params = params;
        launchCustomFeatureEvent.emit(launch);
    }

    @Override
    public void onOrganizationSelected(String csn, OrganizationInfo organizationInfo) {
        // Opens questionnaires in the organization the section chose, not the screen's current
        // one.
        questionnaireEvent.emit(new QuestionnaireRequest(DeepLinkFeatureIdentifier.QUESTIONNAIRES.getFeatureString(), organizationInfo));
    }

    @Override
    public void openEvisitResponse(Appointment appointment) {
        messagesEvent.emit(appointment);
    }

    /**
     * A questionnaire item of the appointment: its questionnaires page, at the appointment's organization.
     */
    @Override
    public void onOpenAppointment(Appointment appointment) {
        questionnaireEvent.emit(new QuestionnaireRequest(DeepLinkFeatureIdentifier.QUESTIONNAIRES.getFeatureString(), appointment.getOrganizationInfo()));
    }

    @Override
    public void onCopayDetailsClicked(Appointment appointment) {
        // A single appointment's copay details go out through copayPaymentEvent.
        copayPaymentEvent.emit(appointment);
    }

    @Override
    public void launchCompositeCopaySelectionDialog(Appointment appointment) {
        // A composite appointment's copays go out through copayPopupEvent instead.
        copayPopupEvent.emit(appointment);
    }

    @Override
    public void openEcheckinDetails(Appointment appointment) {
        eCheckInPopupEvent.emit(appointment);
    }

    // endregion
}
