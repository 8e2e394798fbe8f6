/*
 * Displays a patient's appointments as one sectioned list: actionable wait-list offers,
 * appointments up to the end of the seventh day ahead, later appointments, and past appointments
 * fetched page by page. Feature flags read in onCreate decide which sections exist. loadWaitList
 * fills allAppointments and the wait list entries, and splitAppointmentsByDate divides the
 * date-sorted appointments into the next-seven-days and later lists. refreshAllAdapters then
 * builds one SectionedAdapter over per-section child adapters. The past section pages through
 * loadMoreToken, and loadingFlag keeps one page request in flight at a time; screen results and
 * offer responses edit the shared lists in place and then rebuild or notify the adapter.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.listview.AppointmentListAdapter;
import epic.mychart.android.library.appointments.listview.NextSevenDaysAdapter;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.adapters.SectionedAdapter;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.custominterfaces.PagingListener;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ListResponse;
import epic.mychart.android.library.customviews.GrowableListView;
import epic.mychart.android.library.customviews.WPBottomButton;
import epic.mychart.android.library.loading.listeners.LoadListener;
import epic.mychart.android.library.utilities.AppSettings;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import epic.mychart.android.library.utilities.LoadMoreHandler;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.springboard.SpringboardItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity used to display lists of appointments separated by "Offers", "Next Seven Days", "Future Appointments" and past appointments.
 */
public class AppointmentsActivity extends TitledMyChartActivity implements OfferActionListener, LoadListener, PagingListener {
    ////// Private constants
    private static final Set<String> ALLOWED_FEATURES =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("AUTOWAITLIST", "APPTREVIEW", "RECENTAPPTS", "RECENTVISITS")));

    /**
     * Chosen once per instance from AppSettings.getScheduleType(). isScheduleEnabled treats NATIVE
     * and WEB alike when deciding whether to show the schedule button, while openScheduling picks
     * the screen to open by the value.
     */
    public enum ScheduleType {
        /** There is no scheduling allowed. No scheduler button shown. */
        UNALLOWED,
        /** Native scheduling is enabled. Clicking scheduler button goes to {@link epic.mychart.android.library.scheduling.ScheduleStartActivity} */
        NATIVE,
        /** Web scheduling is enabled. Clicking scheduler button goes to {@link epic.mychart.android.library.appointments.WebSchedulingActivity} */
        WEB
    }

    ////// Private fields

    // Child adapters (used as child adapters of {@link epic.mychart.android.library.adapters.SectionedAdapter})
    private OffersAdapter offersAdapter;
    /**
     * Exists only when future review is enabled and at least one appointment falls within the next
     * seven days; it is set back to null when that list empties, which also drops its section on
     * the next rebuild.
     */
    private AppointmentListAdapter nextSevenDaysAdapter;
    /**
     * Built over futureDisplayList, not laterAppts, so it shows the truncated rows and placeholder
     * rows; it is kept whenever there are later appointments or no next-seven-days ones.
     */
    private AppointmentListAdapter futureAdapter;
    /**
     * Created once over pastAppts the first time adapters are refreshed with past appointments
     * enabled, and never set back to null.
     */
    private AppointmentListAdapter pastAdapter;

    /**
     * Replaced by a new SectionedAdapter on every refreshAllAdapters call; everything else only
     * calls notifyDataSetChanged on it, so refreshAllAdapters must have run before those calls.
     */
    private SectionedAdapter adapter;

    /**
     * Receives a LoadMoreHandler built on this activity when the past adapter is first created,
     * and is marked loading-complete when no past pages remain or past appointments are disabled.
     */
    private GrowableListView listView;
    /**
     * showContent and showLoading set opposite visibilities on containerView and loadingView.
     */
    private View containerView;
    private View loadingView;

    /** List of offers to display in the offers section. */
    private final ArrayList<Offer> offers = new ArrayList<>();

    /** List of appointments to display in the future appointments section. */
    private final ArrayList<Appointment> futureDisplayList = new ArrayList<>(5);

    // Sorted lists containing appt objects, broken out by view.
    private final ArrayList<Appointment> allAppointments = new ArrayList<>();
    /**
     * Filled only by splitAppointmentsByDate from allAppointments, except that replaceAppointment
     * swaps objects in it directly.
     */
    private final List<Appointment> nextSevenDaysAppts = new ArrayList<>();
    /**
     * Appointments after the seven-day cutoff, in date order; futureDisplayList is derived from
     * it, and openAppointment indexes it by a row's position in futureDisplayList.
     */
    private final List<Appointment> laterAppts = new ArrayList<>();
    /**
     * Accumulates every loaded page and may also hold DummyAppointment placeholders and a trailing
     * null row, which click handling skips and removeLoadingPlaceholder strips from the end.
     */
    private final ArrayList<Appointment> pastAppts = new ArrayList<>(25);

    // Wait list entries, loaded along with appointments.
    private final ArrayList<WaitListEntry> waitListEntries = new ArrayList<>(1);

    /**
     * When false, rebuildFutureList shows at most four rows (three plus a LoadMore row if there
     * are more than four); tapping that row sets it to true, and onSaveState keeps it across
     * recreation.
     */
    private boolean showAllFuture;

    // Paging
    private String loadMoreToken = "-1";

    /**
     * Set by the compareAndSet in startPastLoad and cleared in both page callbacks; getLoadingFlag
     * hands this same instance to the paging side.
     */
    private final AtomicBoolean loadingFlag = new AtomicBoolean(false);

    // State restore
    private boolean stateRestored;
    /**
     * isStateRestored needs both this and stateRestored; setUpContent sets this one and
     * handleSession sets the other.
     */
    private boolean bundleRestored;

    // Load state
    private boolean apptsLoaded;
    /**
     * True once any past page has arrived or been restored; together with apptsLoaded it makes
     * isDataAvailable true.
     */
    private boolean pastLoaded;
    /**
     * Set when each section is first displayed; onContentReady skips a shown section, and
     * hasCachedContent reports true only when every enabled group has been shown.
     */
    private boolean futureSectionShown;
    private boolean pastSectionShown;

    // Scheduling
    private final ScheduleType scheduleType = AppSettings.getScheduleType();

    // Feature enablement
    private boolean futureEnabled;
    /**
     * Either of two feature flags turns the past section on.
     */
    private boolean pastEnabled;
    /**
     * autoWaitListEnabled comes from a setting feature and autoWaitListAllowed from an
     * authentication feature; offers are displayed only when both are true, though loading wait
     * list entries needs only the first.
     */
    private boolean autoWaitListEnabled;
    private boolean autoWaitListAllowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Open the future appointment right away if a CSN was passed in
        initFeatureFlags();
        // Reads the CSN extra that getStartIntent sets; the savedInstanceState check keeps a
        // recreated activity from reopening the details screen, whose result comes back under
        // request code 1.
        String csn = getIntent().getStringExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN");
        if (savedInstanceState == null && !StringUtil.isNullOrEmpty(csn)) {
            if (AppSettings.isFeatureEnabled("APPTDETAILS")) {
                startActivityForResult(FutureAppointmentActivity.getIntentForCsn(this, csn), 1);
            }
        }
    }

    /**
     * Caches the section flags once per creation; the code that decides which sections exist reads
     * these fields rather than AppSettings.
     */
    private void initFeatureFlags() {
        autoWaitListEnabled = AppSettings.isFeatureEnabled("AUTOWAITLIST");
        futureEnabled = AppSettings.isFeatureEnabled("APPTREVIEW");
        pastEnabled = AppSettings.isFeatureEnabled("RECENTAPPTS") || AppSettings.isFeatureEnabled("RECENTVISITS");
        autoWaitListAllowed = AppSettings.isFeatureEnabled(AuthenticateResponse.AuthFeature.AutoWaitList);
    }

    /**
     * With future or wait-list data enabled, beginLoading(true) fetches them and then chains the
     * past load; with only past enabled, adapters are built first so that adapter and pastAdapter
     * exist when the first page's callback calls showPastSection.
     */
    @Override
    public void loadAppointments() {
        if(futureEnabled || autoWaitListEnabled) {
            beginLoading(true);
        } else if(pastEnabled) {
            refreshAllAdapters();
            startPastLoad();
        }
    }

    /**
     * A null or empty token is treated as the last past page and stops paging; the initial "-1" is
     * non-empty, so nothing is marked complete before the first load.
     */
    protected void updatePastEmptyState() {
        if (StringUtil.isNullOrEmpty(loadMoreToken)) {
            listView.setLoadingComplete();
        }
    }

    /**
     * Results are ignored until some appointment data is loaded or restored, because every handler
     * edits the lists and the adapter. Request code 1 is FutureAppointmentActivity, 2 is web
     * scheduling, 3 reloads future data on success, and 4 removes directly canceled appointments
     * when the result code is 101.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(isDataAvailable()) {
            switch (requestCode) {
                case 1:
                    // For request code 1 the result code is a set of flags, so one result can
                    // carry several updates; fromFlags expands them and getResult extracts each
                    // payload from data.
                    if (resultCode >= 1) {
                        for (FutureAppointmentActivity.ResultType result : FutureAppointmentActivity.ResultType.fromFlags(resultCode)) {
                            Parcelable obj = FutureAppointmentActivity.getResult(result, data);
                            switch (result) {
                                case ConfirmAppt:
                                    Appointment apt = (Appointment)obj;
                                    replaceAppointmentAfterConfirm(apt);
                                    break;
                                // Only a direct cancel removes the appointments locally; alerts
                                // are refreshed in either case.
                                case CancelAppt:
                                    Bundle returnBundle = (Bundle)obj;
                                    ArrayList<String> canceledAppts = returnBundle.getStringArrayList("extras_canceled_appts");
                                    boolean isDirCancel = returnBundle.getBoolean("extras_isDirCancel");
                                    if (isDirCancel) {
                                        removeCanceledAppointments(canceledAppts);
                                    }
                                    AlertManager.getInstance().refresh(AppointmentsActivity.this);
                                    break;
                                case Copay:
                                    Appointment copayApt = (Appointment)obj;
                                    replaceAppointmentAfterCopay(copayApt);
                                    break;
                                case CheckInOnlineUpdate:
                                    replaceAppointment((Appointment)obj);
                                    break;
                                case OfferUpdate:
                                    // The updated offer is dropped both from the displayed offers
                                    // and from the offers of the wait list entry whose CSN equals
                                    // the offer's wait list entry id, so neither the offers
                                    // section nor markOffersSeen sees it again.
                                    final OfferUpdate offerResult = (OfferUpdate)obj;
                                    Offer existingOffer = offerResult.offer;

                                    // Remove existing offer from offer list
                                    int existingOfferIndex = offers.indexOf(existingOffer);
                                    if (existingOfferIndex > -1) {
                                        offers.remove(existingOfferIndex);
                                    }

                                    for (WaitListEntry existingWaitList : waitListEntries) {
                                        if (existingWaitList.getCsn().equals(existingOffer.getWaitListEntryId())) {
                                            existingWaitList.getOffers().remove(existingOffer);
                                            break;
                                        }
                                    }

                                    if (offerResult.response != null) {
                                        // For an accepted offer, appointmentCsn names the appointment to
                                        // replace with the one in the response.
                                        if (!StringUtil.isNullOrEmpty(offerResult.appointmentCsn) && offerResult.offer.getStatus() == Offer.OfferStatus.Accepted) {
                                            Appointment knownAppt = offerResult.response.getAppointment();
                                            replaceAppointmentByCsn(offerResult.appointmentCsn, knownAppt);
                                        }
                                    }
                                    // Adapters are rebuilt rather than only notified, because the
                                    // offers section may now be empty and must then be dropped.
                                    refreshAllAdapters();
                                    adapter.notifyDataSetChanged();
                                    AlertManager.getInstance().refresh(AppointmentsActivity.this);
                                    break;
                                case Reschedule:
                                    // A reschedule reloads the whole future list; showLoading
                                    // hides the list until loadWaitList's callback shows it again,
                                    // and passing false keeps the chained past load from running
                                    // again.
                                    if (futureEnabled) {
                                        showLoading();
                                        beginLoading(false);
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                case 2:
                    // After web scheduling, future data is reloaded, and any CSN returned as eCSN
                    // opens that appointment's details under request code 1.
                    if (resultCode == RESULT_OK) {
                        if (futureEnabled || autoWaitListEnabled) { //Refresh
                            showLoading();
                            beginLoading(false);
                        }
                        String csn = data.getStringExtra("eCSN");
                        if (!StringUtil.isNullOrEmpty(csn) && AppSettings.isFeatureEnabled("APPTDETAILS")) {
                            startActivityForResult(FutureAppointmentActivity.getIntentForCsn(this, csn, true), 1);
                        }
                    }
                    break;
                case 3:
                    if (resultCode == RESULT_OK) {
                        if (futureEnabled) {
                            showLoading();
                            beginLoading(false);
                        }
                    }
                    break;
                case 4:
                    if (resultCode == 101) {
                        boolean isDirCancel = data.getBooleanExtra("extras_isDirCancel", false);
                        ArrayList<String> canceledAppts = data.getStringArrayListExtra("extras_canceled_appts");
                        if (isDirCancel) {
                            removeCanceledAppointments(canceledAppts);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.appointments;
    }

    /**
     * Requests the page that follows loadMoreToken and appends it to pastAppts; each successful
     * page replaces the token, so the next call continues from there. startPastLoad sets
     * loadingFlag before calling here, and both callbacks clear it.
     */
    public void loadPastAppointments(boolean forceRefresh) {
        AppointmentService.loadPastAppointments(loadMoreToken, new AppointmentService.AppointmentPageCallback() {
                    @Override
                    public void onPageLoaded(List appointments, String loadMoreDat) {
                        loadMoreToken = loadMoreDat;

                        // An empty page adds an Empty placeholder row instead of appointments; a
                        // non-empty page first strips a trailing placeholder or null row, so it
                        // does not end up in the middle of the list.
                        if (appointments.size() == 0) { //No appointments this date.
                            pastAppts.add(new DummyAppointment(DummyAppointment.PlaceholderType.Empty));
                        } else {
                            removeLoadingPlaceholder();
                            pastAppts.addAll(appointments);
                        }

                        // onListItemClick skips null rows, and a later non-empty page would strip
                        // this one through removeLoadingPlaceholder.
                        if (StringUtil.isNullOrEmpty(loadMoreToken) && isScheduleEnabled()) { //Extra blank row at the end of the list when scheduling is shown
                            pastAppts.add(null);
                        }

                        showPastSection();
                        loadingFlag.set(false);
                        pastLoaded = true;
                        // markOffersSeen runs here because reloadData leaves it to the past load
                        // whenever past appointments are enabled.
                        markOffersSeen();
                    }

                    @Override
                    public void onError(MyChartError error) {
                        // Clearing the flag lets a later startPastLoad or paging request try
                        // again.
                        loadingFlag.set(false);
                        showErrorResponse(error, true);
                    }
                });
    }

    /**
     * Only the last row is checked, so a placeholder further up, such as an Empty row from an
     * earlier empty page, stays in place.
     */
    private void removeLoadingPlaceholder() {
        if(!pastAppts.isEmpty()) {
            //Remove the 'loading' placeholder if there is one
            Appointment appt = pastAppts.get(pastAppts.size() - 1);
            if (appt == null || appt instanceof DummyAppointment) {
                pastAppts.remove(pastAppts.size() - 1);
            }
        }
    }

    /**
     * Native scheduling opens without waiting for a result; web scheduling uses request code 2, so
     * onActivityResult can reload and open the booked appointment. UNALLOWED does nothing.
     */
    private void openScheduling() {
        if(scheduleType == ScheduleType.NATIVE) {
            startActivity(ScheduleStartActivity.createIntent(AppointmentsActivity.this,
                    ScheduleStartActivity.Mode.Open));
        } else if(scheduleType == ScheduleType.WEB) {
            startActivityForResult(new Intent(AppointmentsActivity.this, WebSchedulingActivity.class), 2);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void scheduleAppt(View view) {
        openScheduling();
    }

    /**
     * Paging callback; it calls loadPastAppointments directly, without the compareAndSet that
     * startPastLoad performs.
     */
    @Override
    public void onLoadMore() {
        loadPastAppointments(false);
    }

    @Override
    public AtomicBoolean getLoadingFlag() {
        return loadingFlag;
    }

    /**
     * Only the paging token and the show-all choice go into the bundle, each under a short key and
     * only when its feature is on; the lists themselves are passed on through getRetainedState.
     */
    @Override
    protected void onSaveState(Bundle outState) {
        if(pastEnabled) {
            outState.putString("lm", loadMoreToken);
        }
        if(futureEnabled) {
            outState.putBoolean("fe", showAllFuture);
        }
    }

    /**
     * Reads the keys written by onSaveState. If a key is absent, getString gives null, which
     * updatePastEmptyState treats as no more pages, and getBoolean gives false.
     */
    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        if(pastEnabled) {
            loadMoreToken = savedInstanceState.getString("lm");
        }
        if(futureEnabled) {
            showAllFuture = savedInstanceState.getBoolean("fe");
        }
        bundleRestored = true;
    }

    /**
     * Hands over references to this instance's lists, not copies; handleSession copies their
     * contents into the new instance's own lists. Any exception yields null, and handleSession
     * then restores nothing.
     */
    @Override
    protected Object getRetainedState() {
        try {
            SavedState state = new SavedState();
            state.offers = offers;
            state.appointments = allAppointments;
            state.pastAppts = pastAppts;
            state.apptsLoaded = apptsLoaded;
            state.pastLoaded = pastLoaded;
            return state;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each part is restored only if it had finished loading, so a half-loaded section is fetched
     * again. allAppointments is re-split because the split lists are not retained, and this also
     * recomputes the seven-day cutoff from the current time.
     */
    @Override
    protected boolean handleSession(Object stateObject) {
        if(stateObject != null) {
            SavedState state = (SavedState)stateObject;
            if(state.apptsLoaded) {
                allAppointments.clear();
                allAppointments.addAll(state.appointments);
                splitAppointmentsByDate();

                offers.clear();
                offers.addAll(state.offers);

                apptsLoaded = true;
            }
            if(state.pastLoaded) {
                pastAppts.clear();
                pastAppts.addAll(state.pastAppts);
                pastLoaded = true;
            }

            this.stateRestored = true;
        }

        return stateRestored;

    }

    /**
     * Binds views and listeners only; no adapter is set on the list until refreshAllAdapters runs.
     */
    @Override
    protected void onContentViewReady() {
        setTitle(SpringboardItem.APPOINTMENTS_LIST.getTitle(this));

        findViewById(R.id.wp_appointment_root).setBackgroundColor(AppSettings.getBackgroundColor());

        listView = findViewById(R.id.Appointments_List);
        listView.setDivider(new ColorDrawable(AppSettings.getBackgroundColor()));
        listView.setDividerHeight(1);

        loadingView = findViewById(R.id.Appointments_Loading);
        containerView = findViewById(R.id.Appointments_Container);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppointmentsActivity.this.onListItemClick(parent, view, position, id);
            }
        });

        //Add appointment scheduler button if scheduling enabled
        if (isScheduleEnabled()) {
            WPBottomButton btnSchedule = findViewById(R.id.wp_appointment_schedule);
            btnSchedule.setVisibility(View.VISIBLE);
            btnSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScheduling();
                }
            });
            // attachToGrowableListView receives 50dp converted to pixels for the device's screen
            // density.
            btnSchedule.attachToGrowableListView(listView, (int) UiUtil.dpToPx(this, 50f));
        }
    }

    /**
     * The first refresh starts the loads; later refreshes go through onContentReady.
     */
    @Override
    protected void loadContent() {
        loadAppointments();
    }

    @Override
    protected void onContentFailed() {
    }

    /**
     * For each group, shows data already in memory or starts its load. The past load goes through
     * startPastLoad, so it does nothing while a page request is already running.
     */
    @Override
    protected void onContentReady() {
        if ((futureEnabled && !futureSectionShown) || (autoWaitListEnabled && autoWaitListAllowed)) {
            if (apptsLoaded) {
                showFutureSection();
            } else {
                beginLoading(true);
            }
        }
        if (pastEnabled && !pastSectionShown) {
            if (pastLoaded) {
                showPastSection();
            } else {
                startPastLoad();
            }
        }
    }

    /**
     * Reads as ((future and wait-list both off) or future shown) and (past off or past shown),
     * since && binds tighter than ||. For example, future on and shown with past on but not yet
     * shown gives false.
     */
    @Override
    protected boolean hasCachedContent() {
        return (!futureEnabled && !autoWaitListEnabled || futureSectionShown)
                && (!pastEnabled || pastSectionShown);
    }

    /**
     * True after a restore from both the bundle and retained state, or after either load finishes.
     */
    @Override
    protected boolean isDataAvailable() {
        return isStateRestored() || apptsLoaded || pastLoaded;
    }

    /**
     * Calls notifyDataSetChanged on adapter, so adapter must already exist; the completion check
     * then stops paging if the token is empty.
     */
    private void showPastSection() {
        showContent();
        adapter.notifyDataSetChanged();
        updatePastEmptyState();
        pastSectionShown = true;
    }

    private boolean isStateRestored() {
        return bundleRestored && stateRestored;
    }

    /**
     * Loads future appointments and wait list entries from the server using the {@link AppointmentService} functionality.
     * @param autoresumed Whether to go on with loading the remaining data afterwards
     */
    private void loadWaitList(final boolean autoresumed) {
        AppointmentService.loadFutureAppointmentsList(new AppointmentService.AppointmentListCallback() {
            @Override
            public void onError(MyChartError error) {
                showErrorResponse(error, true);
            }

            @Override
            public void onAppointmentsLoaded(AppointmentListResponse result, List failedOrganizations) {
                // Appointments are stored before wait list entries are processed, because
                // updateOffers attaches each entry to an appointment found in allAppointments;
                // splitAppointmentsByDate needs that list in date order.
                if (futureEnabled) {
                    allAppointments.clear();
                    allAppointments.addAll(result.getAppointments());
                    splitAppointmentsByDate();
                }

                if (autoWaitListEnabled) {
                    waitListEntries.clear();
                    waitListEntries.addAll(result.getWaitListEntries());
                    updateOffers(waitListEntries);
                }

                // showFutureSection builds the adapters before reloadData runs, so the past
                // section's adapter exists when the chained past page arrives.
                apptsLoaded = true;
                showFutureSection();

                if (autoresumed) {
                    reloadData();
                }
                containerView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Keeps at most one offer per wait list entry: each entry's offers are sorted in their natural
     * order and the first actionable one is taken. For example, sorted offers [Accepted with no
     * current appointment, Active, Expired] contribute only the Active one. Every entry is
     * attached to its appointment, even one without an actionable offer.
     */
    private void updateOffers(List<WaitListEntry> waitListEntries) {
        offers.clear();
        for(WaitListEntry waitListEntry : waitListEntries) {
            Collections.sort(waitListEntry.getOffers());
            for (Offer offer : (List<Offer>) waitListEntry.getOffers()) {
                if (isOfferActionable(offer)) { //Only first actionable offer
                    offers.add(offer);
                    break;
                }
            }
            attachOfferToAppointment(waitListEntry);
        }

        Collections.sort(offers);
    }

    /**
     * Prefers the current appointment's CSN and falls back to the linked appointment's. Only
     * allAppointments is searched, so with future review off, where that list is not filled,
     * nothing is attached.
     */
    private void attachOfferToAppointment(WaitListEntry waitListEntry) {
        String apptCsn = "";

        if(waitListEntry.getCurrentAppointment() != null) {
            apptCsn = waitListEntry.getCurrentAppointment().getCsn();
        }
        if(StringUtil.isNullOrEmpty(apptCsn) && waitListEntry.getLinkedAppointment() != null) {
            apptCsn = waitListEntry.getLinkedAppointment().getCsn();
        }

        if(!StringUtil.isNullOrEmpty(apptCsn)) { //Directly linked to a scheduled appointment, find it in future lists
            Appointment foundAppt = findAppointmentByCsn(apptCsn);
            if(foundAppt != null) {
                foundAppt.setWaitListEntry(waitListEntry);
            }
        }
    }

    /**
     * Linear search that returns the first CSN match or null; apptCsn must be non-null.
     */
    private Appointment findAppointmentByCsn(String apptCsn) {
        for (Appointment appointment : allAppointments) {
            if(apptCsn.equals(appointment.getCsn())) {
                return appointment;
            }
        }
        return null;
    }

    /**
     * An Accepted offer counts only while its wait list entry still has a current appointment.
     * Active and the other listed statuses always count, and any other status is skipped.
     */
    private boolean isOfferActionable(Offer offer) {
        Offer.OfferStatus status = offer.getStatus();
        switch(status) {
            case Accepted:
                WaitListEntry entry = offer.getWaitListEntry();
                return (entry != null && entry.getCurrentAppointment() != null);
            case Active:
            case Declined:
            case Deleted:
            case Expired:
            case Unavailable:
                return true;
            default:
                return false;
        }
    }

    /**
     * Adapters are built first; because futureAdapter wraps futureDisplayList, rebuilding that
     * list afterwards and then notifying is enough to show the new rows, including the removal of
     * beginLoading's Loading placeholder.
     */
    private void showFutureSection() {
        showContent();
        refreshAllAdapters();
        rebuildFutureList();
        adapter.notifyDataSetChanged();
        futureSectionShown = true;
    }

    /**
     * With showAllFuture off, more than four later appointments show the first three plus a
     * LoadMore row, one to four show all of them, and none shows an Empty row. For example, six
     * later appointments give three rows and LoadMore, while four give four rows. With future
     * review off the list stays empty.
     */
    public void rebuildFutureList() {
        futureDisplayList.clear();

        if(futureEnabled) {
            if (showAllFuture) {
                futureDisplayList.addAll(laterAppts);
            } else {
                if (laterAppts.size() > 4) {
                    futureDisplayList.addAll(laterAppts.subList(0, 3));
                    futureDisplayList.add(new DummyAppointment(DummyAppointment.PlaceholderType.LoadMore));
                } else if (laterAppts.size() > 0) {
                    futureDisplayList.addAll(laterAppts);
                } else {
                    futureDisplayList.add(new DummyAppointment(DummyAppointment.PlaceholderType.Empty));
                }
            }
        }
    }

    private void showContent() {
        containerView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The container is hidden at once, but the loading view is made visible through post, so that
     * happens on a later pass of the UI thread.
     */
    private void showLoading() {
        containerView.setVisibility(View.GONE);
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * With past enabled, offers are marked seen in the past load's success callback instead.
     */
    private void reloadData() {
        if (pastEnabled) {
            startPastLoad();
        } else if (autoWaitListEnabled && autoWaitListAllowed) {
            markOffersSeen();
        }
    }

    /**
     * compareAndSet turns this into a no-op while a page request is in flight; either page
     * callback clears the flag.
     */
    private void startPastLoad() {
        if (loadingFlag.compareAndSet(false, true)) {
            loadPastAppointments(false);
        }
    }

    /**
     * Click handler for an item in the list
     */
    private void onListItemClick(AdapterView<?> parent, View view, int index, long id) {
        //Readjust the index to match the child adapter.
        int offerCount = getOfferCount();
        // Positions count one header row for each section present, in the order rebuildMainAdapter
        // adds them. For example, with two offers and three next-seven-days appointments, position
        // 5 becomes 5 - 1 - 2 = 2 after the offers, then nextSevenDaysIndex is 1, which is the
        // second appointment within seven days.
        int nextSevenDaysCount = getNextSevenDaysCount();
        int futureCount = getFutureCount();
        int pastCount = getPastCount();

        //Subtract adapter count and header (1)
        if (autoWaitListAllowed && autoWaitListEnabled && offersAdapter != null) {
            index = index - 1 - offerCount;
        }

        // Open next 7 days and future appointments
        if (futureEnabled) {
            int nextSevenDaysIndex = index - 1;

            // A zero count skips the section without subtracting a header, matching sections whose
            // child adapter is absent.
            if (nextSevenDaysCount > 0) {
                if (nextSevenDaysIndex >= 0 && nextSevenDaysIndex < nextSevenDaysCount) {
                    openAppointment(nextSevenDaysIndex, true);
                    return;
                } else {
                    index = nextSevenDaysIndex - nextSevenDaysCount;
                }
            }

            if (futureCount > 0) {
                int futureIndex = index - 1;

                // Future rows can be placeholders, and openAppointment decides what a tap on those
                // does.
                if (futureIndex >= 0 && futureIndex < futureCount) {
                    openAppointment(futureIndex, false);
                    return;
                } else {
                    index = futureIndex - futureCount;
                }
            }
        }

        // Open past appointments
        if (pastEnabled) {
            // Placeholder and null rows in pastAppts do nothing when tapped.
            int pastIndex = index - 1;

            if (pastIndex >= 0 && pastIndex < pastCount) {
                if (pastAppts.get(pastIndex) != null && !(pastAppts.get(pastIndex) instanceof DummyAppointment)) {
                    openVisitSummary(pastIndex, view);
                }
            }
        }
    }

    /**
     * Each count is zero when its feature is off or its adapter is absent; these are the same
     * conditions under which rebuildMainAdapter leaves the section out.
     */
    private int getPastCount() {
        return pastEnabled && pastAdapter != null ? pastAdapter.getCount() : 0;
    }

    private int getFutureCount() {
        return futureEnabled && futureAdapter != null ? futureAdapter.getCount() : 0;
    }

    private int getNextSevenDaysCount() {
        return futureEnabled && nextSevenDaysAdapter != null ? nextSevenDaysAdapter.getCount() : 0;
    }

    private int getOfferCount() {
        return autoWaitListAllowed && autoWaitListEnabled && offersAdapter != null ? offersAdapter.getCount() : 0;
    }

    /**
     * The Loading placeholder added here stays in futureDisplayList until rebuildFutureList clears
     * it after the load.
     */
    private void beginLoading(boolean autoresumed) {
        if (futureEnabled || autoWaitListEnabled) {
            futureDisplayList.add(new DummyAppointment(DummyAppointment.PlaceholderType.Loading));
            loadWaitList(autoresumed);
        }
    }

    /**
     * The leading rows of futureDisplayList are the leading entries of laterAppts, so a real
     * appointment row is looked up in laterAppts by the same index. A LoadMore row expands the
     * list in place, and Empty or Loading rows do nothing.
     */
    private void openAppointment(int index, boolean inNextSevenDays) {
        if(inNextSevenDays) {
            Appointment selectedAppt = nextSevenDaysAppts.get(index);
            openAppointmentDetails(selectedAppt);
        } else {
            if(futureDisplayList.get(index) instanceof DummyAppointment) {
                DummyAppointment dummyAppt = (DummyAppointment)futureDisplayList.get(index);
                if(dummyAppt.getState() == DummyAppointment.PlaceholderType.LoadMore) {
                    showAllFuture = true;
                    rebuildFutureList();
                    adapter.notifyDataSetChanged();
                }
            } else {
                Appointment selectedAppt = laterAppts.get(index);

                openAppointmentDetails(selectedAppt);
            }
        }
    }

    /**
     * Details open only when the details feature is enabled, and the result returns under request
     * code 1.
     */
    private void openAppointmentDetails(Appointment selectedAppt) {
        if (AppSettings.isFeatureEnabled("APPTDETAILS")) {
            Intent apptDetailsIntent = FutureAppointmentActivity.getStartIntent(this, selectedAppt);
            startActivityForResult(apptDetailsIntent, 1);
        }
    }

    private void openVisitSummary(int index, View clickedView) {
        if (AppSettings.isFeatureEnabled("VISITSUMMARY")) {
            Intent summaryIntent = AppointmentAfterVisitSummaryActivity.getStartIntent(this, pastAppts.get(index));
            startActivity(summaryIntent);
        }
    }

    ////// Appointment modifications

    private void removeCanceledAppointments(ArrayList<String> cancelAppts) {
        // Canceled IDs (the cancelled appointments' DATs) are matched with getDateText, and the split lists are rebuilt after
        // each removal so they never hold a removed appointment.
        for (String apId : cancelAppts) {
            int index = indexOfAppointment(allAppointments, apId);
            if (index > -1) {
                allAppointments.remove(index);
                splitAppointmentsByDate();
            }
            // futureDisplayList is edited here as well, because splitting does not rebuild it.
            index = indexOfAppointment(futureDisplayList, apId);
            if (index > -1) {
                futureDisplayList.remove(index);
            }
        }
        refreshAllAdapters();
        adapter.notifyDataSetChanged();
    }

    /**
     * Matches on getDateText, not on CSN, and returns the first match or -1; appID must be
     * non-null.
     */
    public int indexOfAppointment(List<Appointment> list, String appID) {
        for (int i = 0; i < list.size(); i++) {
            String appointmentId = list.get(i).getDateText();
            if (appID.equals(appointmentId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces an appointment at the same index in all lists that contain it. Note that this method does not move the
     * appointment in the list, only replaces the object at the same index. The appointment is found using equals().
     * @param appt The appointment object to replace in place
     */
    private void replaceAppointment(Appointment appt) {
        // Found with equals, so the replacement must equal the stored appointment. The split lists
        // are not rebuilt; the object is replaced in place in each of them.
        int nextSevenDaysIndex = allAppointments.indexOf(appt);
        if (nextSevenDaysIndex > -1) {
            allAppointments.set(nextSevenDaysIndex, appt);
        }
        int splitIndex = nextSevenDaysAppts.indexOf(appt);
        if (splitIndex > -1) {
            nextSevenDaysAppts.set(splitIndex, appt);
        }
        splitIndex = laterAppts.indexOf(appt);
        if (splitIndex > -1) {
            laterAppts.set(splitIndex, appt);
        }
        int futureIndex = futureDisplayList.indexOf(appt);
        if (futureIndex > -1) {
            futureDisplayList.set(futureIndex, appt);
        }
        adapter.notifyDataSetChanged();
    }

    private void replaceAppointmentAfterCopay(Appointment payAppt) {
        replaceAppointment(payAppt);
    }

    private void replaceAppointmentAfterConfirm(Appointment confirmAppt) {
        replaceAppointment(confirmAppt);
    }

    /**
     * The old appointment is removed by CSN and the new one inserted by date, so it can land in a
     * different section; rebuildFutureList then refreshes the truncated rows.
     */
    private void replaceAppointmentByCsn(String existingCsn, Appointment replacement) {
        replaceAppointmentInList(replacement, existingCsn);
        rebuildFutureList();
    }

    @Override
    public void onDataChanged() { }

    /**
     * Only the first CSN match is removed; if nothing matches, the replacement is still inserted,
     * which adds it. culprit must be non-null.
     */
    private void replaceAppointmentInList(Appointment replacement, String culprit) {
        for (int i = 0; i < allAppointments.size(); i++) {
            String cmp = allAppointments.get(i).getCsn();
            if (culprit.equals(cmp)) {
                allAppointments.remove(i);
                splitAppointmentsByDate();
                break;
            }
        }
        insertAppointmentSorted(replacement);
    }

    private int insertAppointmentSorted(Appointment replacement) {
        // Determine insert index
        int index = Collections.binarySearch(allAppointments, replacement, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareAppointments((Appointment)lhs, (Appointment)rhs);
            }

            public int compareAppointments(Appointment o1, Appointment o2) {
                if (o1.getDateTime().before(o2.getDateTime())) {
                    return -1;
                } else if (o1.getDateTime().after(o2.getDateTime())) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        // A negative result encodes the insertion point as -(point) - 1, so -3 means index 2. A
        // non-negative result is the index of an appointment with the same date and time, and the
        // replacement is inserted before it.
        if (index < 0) index = -index-1;

        // Insert at the proper spot
        allAppointments.add(index, replacement);
        // Re-splitting keeps nextSevenDaysAppts and laterAppts in step with the insertion.
        splitAppointmentsByDate();
        return index;
    }

    ////// Offers

    @Override
    public void acceptOffer(final int position, final Offer offer) {
        // OfferManager runs the accept flow. onConfirmed marks the offer pending, and every
        // response or error path below clears the flag again.
        final ResponseCallback<String> acceptCallback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String responseText) {
                RespondToOfferResponse response = ResponseParser.parse(responseText, "RespondToOfferResponse", RespondToOfferResponse.class);

                // Success, and a failure that reports the offer as already accepted, both go
                // through onOfferAccepted; Pending only shows a message and leaves the offer in
                // the list.
                switch(response.getStatus()) {
                    case Success:
                        onOfferAccepted(offer, response);
                        break;

                    case Pending:
                        showMessage(R.string.wp_futureappointment_alert_respondpending_accept,
                                R.string.wp_futureappointment_alert_respondpending_accept_title, false);
                        break;

                    default:
                        handleFailure(position, offer, response);
                        break;
                }

                AlertManager.getInstance().refresh(AppointmentsActivity.this);

                offer.setPending(false);
                refreshAllAdapters();
                adapter.notifyDataSetChanged();
            }

            // Active keeps the offer so it can be tried again. Declined and any unlisted status
            // remove it from the list, record the server's status and mark it viewed.
            private void handleFailure(int position, Offer offer, RespondToOfferResponse response) {
                switch(response.getOfferStatus()) {
                    case Active:
                        // Don't remove offer
                        showMessage(R.string.wp_futureappointment_alert_respondfail_tryagain,
                                R.string.wp_futureappointment_alert_respondfail_title, false);
                        break;

                    case Declined:
                        setOfferState(position, offer, Offer.OfferStatus.Declined);
                        AppointmentService.markOffersAsViewed(Collections.singletonList(offer));

                        showMessage(R.string.wp_futureappointment_alert_respondfail_alreadydeclined,
                                R.string.wp_futureappointment_alert_respondfail_title, false);
                        break;

                    case Accepted:
                        onOfferAccepted(offer, response);
                        break;

                    default:
                        setOfferState(position, offer, response.getOfferStatus());
                        AppointmentService.markOffersAsViewed(Collections.singletonList(offer));
                        showMessage(R.string.wp_futureappointment_alert_respondfail_unavailable,
                                R.string.wp_futureappointment_alert_respondfail_title, false);
                        break;
                }

                offer.setPending(false);
                refreshAllAdapters();
                adapter.notifyDataSetChanged();
                AlertManager.getInstance().refresh(AppointmentsActivity.this);
            }

            // Only clears the pending flag; the offer stays in the list unchanged.
            @Override
            public void onError(MyChartError errorInfo) {
                offer.setPending(false);
                adapter.notifyDataSetChanged();
                AlertManager.getInstance().refresh(AppointmentsActivity.this);
            }
        };

        OfferActionCallback callback = new OfferActionCallback() {
            @Override
            public void onConfirmed() {
                offer.setPending(true);
                adapter.notifyDataSetChanged();
            }
        };

        OfferManager.acceptOffer(AppointmentsActivity.this, offer, callback, acceptCallback);
    }

    @Override
    public void declineOffer(final int position, final Offer offer) {
        // A pending decline is handled like a completed one: the offer leaves the list with
        // Declined status.
        final ResponseCallback<String> declineCallback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String responseText) {
                RespondToOfferResponse response = ResponseParser.parse(responseText, "RespondToOfferResponse", RespondToOfferResponse.class);

                switch(response.getStatus()) {
                    case Success:
                        setOfferState(position, offer, Offer.OfferStatus.Declined);
                        break;

                    case Pending:
                        showMessage(R.string.wp_futureappointment_alert_respondpending_decline,
                                R.string.wp_futureappointment_alert_respondpending_decline_title, false);
                        setOfferState(position, offer, Offer.OfferStatus.Declined);
                        break;

                    default:
                        handleFailure(position, offer, response);
                        break;
                }

                offer.setPending(false);
                refreshAllAdapters();
                adapter.notifyDataSetChanged();

                AlertManager.getInstance().refresh(AppointmentsActivity.this);
            }

            // Terminal statuses are recorded and the offer removed; an offer the server reports as
            // accepted follows the accept path and is marked viewed; Active and any other status
            // ask the user to try again.
            private void handleFailure(int position, Offer offer, RespondToOfferResponse response) {
                switch(response.getOfferStatus()) {
                    case Expired:
                    case Unavailable:
                    case Deleted:
                    case Declined:
                        setOfferState(position, offer, response.getOfferStatus());
                        break;

                    case Accepted:
                        showMessage(R.string.wp_futureappointment_alert_respondfail_accepted,
                                R.string.wp_futureappointment_alert_respondfail_accepted_title, false);
                        onOfferAccepted(offer, response);
                        AppointmentService.markOffersAsViewed(Collections.singletonList(offer));
                        break;

                    case Active:
                    default:
                        showMessageResId(R.string.wp_futureappointment_alert_respondfail_tryagain);
                        break;
                }
                AlertManager.getInstance().refresh(AppointmentsActivity.this);
            }

            @Override
            public void onError(MyChartError errorInfo) {
                offer.setPending(false);
                adapter.notifyDataSetChanged();
            }
        };

        // Unlike accept, onConfirmed skips the refresh when the offer is already pending.
        OfferActionCallback actionCallback = new OfferActionCallback() {
            @Override
            public void onConfirmed() {
                if (!offer.isPending()) {
                    offer.setPending(true);
                    adapter.notifyDataSetChanged();
                }
            }
        };

        OfferManager.declineOffer(AppointmentsActivity.this, offer, actionCallback, declineCallback);
    }

    /**
     * The offer leaves only the displayed offers list; it stays in its wait list entry, where its
     * new non-Active status makes markOffersSeen report it.
     */
    private void setOfferState(int index, Offer offer, Offer.OfferStatus state) {
        offers.remove(offer);
        offer.setStatus(state);
    }

    /**
     * Date and time for the success alert are formatted in the appointment's own time zone;
     * response must carry an appointment.
     */
    private void onOfferAccepted(Offer offer, RespondToOfferResponse response) {
        Appointment appointment = response.getAppointment();
        String date = DateUtil.formatDateInZone(this, appointment.getDateTime(), DateUtil.DateFormatType.FULL, appointment.getTimeZone());
        String time = DateUtil.formatDateInZone(this, appointment.getDateTime(), DateUtil.DateFormatType.TIME, appointment.getTimeZone());

        offers.remove(offer);
        offer.setStatus(Offer.OfferStatus.Accepted);

        showAlert(getString(R.string.wp_futureappointment_alert_offersuccess, date, time),
                getString(R.string.wp_futureappointment_alert_offersuccess_title), false);
        applyAcceptedOffer(offer, appointment);
    }

    /**
     * Without a linked appointment the booked appointment is added; with one, the linked
     * appointment is replaced by CSN. The offer's wait list entry must be non-null.
     */
    private void applyAcceptedOffer(Offer offer, Appointment appointment) {
        WaitListEntry entry = offer.getWaitListEntry();
        AutoWaitListAppointment linkedAppt = entry.getLinkedAppointment();
        if (linkedAppt == null) {
            insertAppointmentSorted(appointment);
        } else {
            replaceAppointmentInList(appointment, linkedAppt.getCsn());
        }
        splitAppointmentsByDate();
        rebuildFutureList();
    }

    /**
     * Does nothing when the offers section is off or the offers list is empty; otherwise it
     * reports every non-Active offer of every wait list entry in a single call.
     */
    private void markOffersSeen() {
        if (!autoWaitListEnabled || !autoWaitListAllowed || offers.size() <= 0) {
            return;
        }

        ArrayList<Offer> seen = new ArrayList<>();

        for (WaitListEntry entry : waitListEntries) {
            for (Offer offer : (List<Offer>) entry.getOffers()) {
                if (offer.getStatus() != Offer.OfferStatus.Active) {
                    seen.add(offer);
                }
            }
        }

        int count = seen.size();
        if (count > 0) {
            AppointmentService.markOffersAsViewed(seen);
        }
    }

    ////// Adapters

    private void refreshAllAdapters() {
        // Child adapters are created or dropped to match their lists first, then the sectioned
        // adapter is rebuilt from whichever ones exist.
        updateOffersAdapter();
        updateNextSevenDaysAdapter();
        updateFutureAdapter();
        updatePastAdapter();
        rebuildMainAdapter();
    }

    /**
     * The adapter is created over offers when offers appear and dropped when the list empties, so
     * an empty offers section gets no header.
     */
    private void updateOffersAdapter() {
        if (!autoWaitListEnabled || !autoWaitListAllowed) {
            return;
        }

        if (offersAdapter == null && !offers.isEmpty()) {
            offersAdapter = new OffersAdapter(this, offers, this);
        } else if (offersAdapter != null && offers.isEmpty()) {
            offersAdapter = null;
        }
    }

    private void updateNextSevenDaysAdapter() {
        if(!futureEnabled) {
            return;
        }
        if (nextSevenDaysAdapter == null && !nextSevenDaysAppts.isEmpty()) {
            nextSevenDaysAdapter = new NextSevenDaysAdapter(AppointmentsActivity.this, R.layout.wp_appointment_item_details, nextSevenDaysAppts, true);
        } else if (nextSevenDaysAdapter != null && nextSevenDaysAppts.isEmpty()){
            nextSevenDaysAdapter = null;
        }
    }

    private void updateFutureAdapter() {
        if(!futureEnabled) {
            return;
        }
        // For example, three next-seven-days appointments and no later ones drop the future
        // section, while no appointments at all keep it so the Empty row shows.
        if (futureAdapter == null && (nextSevenDaysAppts.isEmpty() || !laterAppts.isEmpty())) {
            futureAdapter = new AppointmentListAdapter(this, R.layout.wp_appointment_item_simple_future, futureDisplayList, true);
        } else if (futureAdapter != null && !nextSevenDaysAppts.isEmpty() && laterAppts.isEmpty()){
            futureAdapter = null;
        }
    }

    private void updatePastAdapter() {
        if(!pastEnabled) {
            return;
        }
        // Created once, and the list's LoadMoreHandler is attached at the same time.
        if (pastAdapter == null) {
            pastAdapter = new AppointmentListAdapter(this, R.layout.wp_appointment_item_simple_past, pastAppts, false);
            listView.setLoadMoreHandler(new LoadMoreHandler(this));
        }
    }

    /**
     * onListItemClick's index arithmetic depends on this section order; a new SectionedAdapter is
     * set on the list on every call.
     */
    private void rebuildMainAdapter() {
        adapter = new SectionedAdapter(AppointmentsActivity.this, false);

        if (offersAdapter != null) {
            adapter.addList(getString(R.string.wp_appointments_offersheader), offersAdapter);
        }
        if (nextSevenDaysAdapter != null && futureEnabled) {
            adapter.addList(getString(R.string.wp_appointments_next_seven_days), nextSevenDaysAdapter);
        }
        if (futureAdapter != null && futureEnabled) {
            adapter.addList(getString(R.string.wp_appointments_future), futureAdapter); //very simple appointments
        }
        if (pastAdapter != null) {
            adapter.addList(getString(R.string.appointments_past), pastAdapter);
        }

        listView.setAdapter(adapter);

        // With past disabled nothing pages, so the list is marked complete right away.
        if(!pastEnabled) {
            listView.setLoadingComplete();
        }
    }

    ////// Helpers
    private boolean isScheduleEnabled() {
        return scheduleType == ScheduleType.NATIVE || scheduleType == ScheduleType.WEB;
    }

    private void splitAppointmentsByDate() {
        nextSevenDaysAppts.clear();
        laterAppts.clear();

        //Get the end of the 7th day ahead
        Calendar threeWeeksDate = Calendar.getInstance();
        // The cutoff is now plus seven days with the hour and minute raised to their maximums,
        // leaving seconds as they were; for example, 10:15:30 now gives 23:59:30 seven days later.
        threeWeeksDate.add(Calendar.DATE, 7);
        threeWeeksDate.set(Calendar.HOUR_OF_DAY, threeWeeksDate.getActualMaximum(Calendar.HOUR_OF_DAY));
        threeWeeksDate.set(Calendar.MINUTE, threeWeeksDate.getActualMaximum(Calendar.MINUTE));
        Date sevenDaysAhead = threeWeeksDate.getTime();

        int i = 0;
        for(; i < allAppointments.size(); i++) {
            // Stops at the first appointment past the cutoff, so this relies on allAppointments
            // being sorted by date.
            if(!allAppointments.get(i).getDateTime().after(sevenDaysAhead)) {
                // Still within the next seven days
            } else {
                break; //Date is over 7 days after now, shift to later list
            }
        }
        // Both sublists are copied into the split lists, so later edits to allAppointments do not
        // show through them.
        if(i > 0) {
            nextSevenDaysAppts.addAll(allAppointments.subList(0, i));
        }
        if(i < allAppointments.size()) {
            laterAppts.addAll(allAppointments.subList(i, allAppointments.size()));
        }
    }

    /**
     * Returns a new Intent to start this Activity.
     * @param context Context
     * @param csn The CSN string to immediately open future appointment, or empty string
     * @return An Intent to start this Activity.
     */
    public static Intent getStartIntent(Context context, String csn) {
        Intent intent = new Intent(context, AppointmentsActivity.class);

        if (!StringUtil.isNullOrEmpty(csn)) {
            // If a csn is included, open the future appointment page right away
            intent.putExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN", csn);
        }

        return intent;
    }

    /**
     * Creates and returns an Intent object used to view the given Alert.
     * @param context Context used to access application resources
     * @param alert The Alert to be viewed.
     * @return An Intent object used to view the given Alert, or null if the Alert is not viewable.
     */
    public static Intent getIntentForAlert(Context context, Alert alert) {
        // Checks the alert's own patient against the four allowed features; the intent carries no
        // CSN, so no details screen opens automatically.
        if(!AppSettings.hasAnyFeature(ALLOWED_FEATURES, alert.getPatientIndex())) {
            return null;
        }

        return AppointmentsActivity.getStartIntent(context, "");
    }

    /**
     * Holds list references and load flags from getRetainedState for handleSession to copy back.
     */
    private class SavedState {
        private ArrayList<Offer> offers;
        private ArrayList<Appointment> appointments;
        private ArrayList<Appointment> pastAppts;
        private boolean apptsLoaded;
        private boolean pastLoaded;
    }
}
