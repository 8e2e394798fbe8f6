/*
 * Shows the details of one upcoming appointment and carries out the actions the user picks from
 * it. onCreate gets the view model and starts it from either a deep-link parameter list or the
 * plain extras that createIntent writes, then registers two broadcast receivers. onCreateView
 * reattaches any selection popup the FragmentManager recreated, binds every view model property
 * and event to this fragment, and loads the appointment. From then on the view model drives the
 * screen: its section list is mirrored into a layout of views built by reflection, and its events
 * open dialogs, popups, deep links and child activities. The activity-result handlers reload or
 * broadcast as results come back. Several pieces of state are saved in the bundle and restored on
 * recreation. webSchedulingInFlight holds back reloads while a scheduling workflow is open.
 * popupReference and activePopupType track the single open popup, and shouldStartVideoVisit makes
 * sure a requested video join happens only once.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.VideoCardView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDialogs;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureAppointmentViewModel;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.Views.CompositeAppointmentPopup;
import epic.mychart.android.library.appointments.Views.CopayPopup;
import epic.mychart.android.library.appointments.Views.EcheckinPopup;
import epic.mychart.android.library.appointments.Views.QuestionnairePopup;
import epic.mychart.android.library.appointments.Views.StartVideoButton;
import epic.mychart.android.library.appointments.Views.VideoConnectingView;
import epic.mychart.android.library.appointments.Views.BannerBindableView;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.custominterfaces.FeatureCallback;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.fragments.BaseFragment;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.AppointmentArrivalNavigator;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureLauncher;
import epic.mychart.android.library.telemedicine.GetProviderStatusResponse;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.ImageBatchLoader;
import epic.mychart.android.library.utilities.PushNotificationUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.CalendarUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.dialogs.AlertDialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the listener for all three selection popups, so their requests come back through the
 * onXRequested methods below. It is also the LiveData observer for the video how-to response,
 * which onChanged hands to onVideoResponse.
 */
public class FutureAppointmentFragment extends BaseFragment implements EcheckinPopup.Listener, QuestionnairePopup.Listener,
        CopayPopup.Listener, Observer<Object>, IRemoteOrganizationSupport {
    /**
     * The selected person must have at least one of these feature keys for the screen to be
     * offered. Both isAvailable and isAvailableFor check it.
     */
    private static final Set requiredFeatures = new HashSet<>(Collections.singletonList("APPTDETAILS"));

    /**
     * Bundle keys written by onSaveInstanceState. The popup type is read back in onCreateView. The
     * arrived-appointment and scheduling flags are read back in onCreate, but only when the
     * arrived key is present, and onSaveInstanceState always writes that key.
     */
    private static final String activePopupTypeBundleKey = "active component popup type bundle key";
    private static final String arrivedAppointmentBundleKey = "arrived_appointment";
    private static final String webSchedulingActivityInFlightBundleKey = "web_scheduling_activity_in_flight";
    /**
     * Held weakly so a closed dialog can be collected; every use checks get() for null first. It
     * refers to at most one popup, because showSelectionPopup dismisses the current one before
     * creating another.
     */
    private WeakReference<CompositeAppointmentPopup> popupReference;
    /**
     * Set only when a popup is actually shown, and cleared when it is dismissed. After recreation
     * it decides whether a popup restored under the dialog tag gets this fragment reattached as
     * its listener or is dismissed.
     */
    private CompositeAppointmentSelectionPopupType activePopupType;

    private LinearLayout sectionsLayout;
    private NestedScrollView scrollView;
    private TextView externalActionsLabel;
    private VideoCardView videoCardView;
    private StartVideoButton startVideoButton;
    private VideoConnectingView videoConnectingView;
    /**
     * Assigned in onAttach only when the host context implements IComponentHost, otherwise it
     * stays null. onCreateView passes it to the video card as is.
     */
    private IComponentHost componentHost;

    private FutureAppointmentViewModel viewModel;

    /**
     * These inner helpers share this fragment's views and view model. They are built during
     * construction, so they already exist before any lifecycle callback runs.
     */
    private final FutureAppointmentFragment.CustomFeatureLoader featureLoader = new FutureAppointmentFragment.CustomFeatureLoader();
    private final FutureAppointmentFragment.ScrollRestorer scrollRestorer = new FutureAppointmentFragment.ScrollRestorer();
    private final TelemedicineJoiner telemedicineJoiner = new TelemedicineJoiner(this);
    /**
     * Constructing this helper calls registerForActivityResult. That call has to happen before the
     * fragment is created, and field initializers meet that requirement because they run inside
     * the constructor.
     */
    private final NotificationPermissionHelper notificationPermissionHelper = new NotificationPermissionHelper();

    /**
     * Set to true by a startVideoVisit=true deep-link parameter. It is consumed the first time the
     * view model reports the start-video button visible, and that join happens once. Example:
     * launch with startVideoVisit=true, the button appears, the flag is reset to false and the
     * join starts; the flag is then saved as false, so after rotation onCreate does not set it
     * again.
     */
    private boolean shouldStartVideoVisit;
    /**
     * Becomes true the first time a how-to video response binds to the card. After that, a later
     * request to show the card just makes it visible and does not ask for the video again. Nothing
     * in this class sets it back to false.
     */
    private boolean videoCardVisible = false;

    /**
     * True from the moment a rescheduling or ticket scheduling deep link is opened until
     * handleWebSchedulingResult handles a result. While it is true, onCreateView and the
     * arrival-status broadcast skip loadAppointment, so the returning workflow decides which
     * appointment to load. It is saved only when true; on restore a missing value reads as false.
     */
    private boolean webSchedulingInFlight;
    /**
     * Responds to two broadcast actions. An arrival status change reloads the appointment, unless
     * a scheduling workflow is open. The close action finishes this screen. A broadcast that
     * arrives while there is no view model is ignored.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FutureAppointmentViewModel currentViewModel = viewModel;
            if (currentViewModel == null) {
                return;
            }

            switch (BroadcastGlobalsKt.getBroadcastAction(intent)) {
                case "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_STATUS_CHANGED":
                    if (!webSchedulingInFlight) {
                        viewModel.loadAppointment(context);
                    }
                    break;
                case "epic.mychart.android.library.broadcast.FutureAppointmentFragment#ACTION_CLOSE_APPOINTMENT_DETAILS":
                    finishFragment();
                    break;
            }
        }
    };
    /**
     * Runs when the arrival setting is enabled. It clears the current arrival monitoring for the
     * host activity first, then reloads the appointment, but only if a view model and a context
     * are both present.
     */
    private final BroadcastReceiver arrivalSettingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppointmentLocationManager.clearMonitoring(getActivity());

            FutureAppointmentViewModel currentViewModel = viewModel;
            if (currentViewModel != null && getContext() != null) {
                viewModel.loadAppointment(getContext());
            }
        }
    };

    /**
     * Returns null when the selected person has none of the required feature keys, so callers must
     * check for null before starting the intent. This form adds no appointment extras.
     */
    public static Intent createIntent(Context context) {
        if (!isAvailable()) {
            return null;
        }
        
        return ComponentActivity.createIntent(context, newInstance());
    }

    /**
     * Writes exactly the extra keys that the non-deep-link branch of onCreate reads back. Casting
     * the organization info to Parcelable picks that putExtra overload. Like the plain form, it
     * returns null when the feature is not available.
     */
    public static Intent createIntent(Context context, String csn, boolean isCsnEncrypted, OrganizationInfo orgInfo, WaitListEntry waitListEntry, JustScheduledDetails justScheduledDetails) {
        if (!isAvailable()) {
            return null;
        }

        Intent toReturn = ComponentActivity.createIntent(context, newInstance());
        toReturn.putExtra("extras_csn", csn);
        toReturn.putExtra("extras_is_encrypted", isCsnEncrypted);
        toReturn.putExtra("extras_organization_info", (Parcelable) orgInfo);
        toReturn.putExtra("extras_wait_list_entry", waitListEntry);
        toReturn.putExtra("JustScheduledDetails#EXTRA_JUST_SCHEDULED_DETAILS", justScheduledDetails);
        return toReturn;
    }

    /**
     * Copies the csn, organization, wait list entry and just-scheduled details from an existing
     * appointment. The csn is always marked as not encrypted.
     */
    public static Intent createIntentForAppointment(Context context, Appointment appointment) {
        return createIntent(context, appointment.getCsn(), false, appointment.getOrganizationInfo(), appointment.getWaitListEntry(), appointment.getJustScheduledDetails());
    }

    public static FutureAppointmentFragment newInstance() {
        return new FutureAppointmentFragment();
    }

    /**
     * Same check as isAvailableFor(null), which means it applies to the currently selected person.
     */
    public static boolean isAvailable() {
        return isAvailableFor(null);
    }

    /**
     * A null index checks the selected person. Any other index looks up the patient at that proxy
     * index on the current user, and returns false when there is no current user. Example:
     * isAvailableFor(2) checks the feature keys of getPatientAt(2).
     */
    public static boolean isAvailableFor(Integer proxyIndex) {
        if (proxyIndex == null) {
            MyChartPerson person = WPUser.getSelectedPerson();
            return MyChartPerson.hasAtLeastOneOf(requiredFeatures, person);
        }

        WPUser currentUser = WPUser.getCurrentUser();
        if (currentUser == null) {
            return false;
        }

        MyChartPerson person = currentUser.getPatientAt(proxyIndex);
        return MyChartPerson.hasAtLeastOneOf(requiredFeatures, person);
    }

    /**
     * Launch data comes in one of two shapes. A "queryparameters" list, as sent by a deep link, is
     * scanned for the csn, the encryption flag, the organization id, the arrive request and the
     * video-start request. Otherwise the plain extras written by createIntent are read. The
     * receivers are registered last, so they run only after the view model exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(FutureAppointmentViewModel.class);

        boolean hasArrivedAppointment = false;
        // Both saved values are restored together. A recreated fragment therefore keeps its
        // arrived state and its pending-scheduling state.
        if (savedInstanceState != null && savedInstanceState.containsKey(arrivedAppointmentBundleKey)) {
            hasArrivedAppointment = savedInstanceState.getBoolean(arrivedAppointmentBundleKey);
            webSchedulingInFlight = savedInstanceState.getBoolean(webSchedulingActivityInFlightBundleKey);
        }

        Activity activity = getActivity();
        Intent intent = null;
        if (activity != null) {
            intent = activity.getIntent();
        }

        // Reset first, so it is true only when this launch's parameters ask for a video start.
        shouldStartVideoVisit = false;
        if (intent != null && intent.hasExtra("queryparameters")) {
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            // The just-scheduled details are parsed from the whole parameter list, separately from
            // the loop below.
            JustScheduledDetails justScheduledDetails = JustScheduledDetails.Companion.fromParameters(parameters);


            String csn = null;
            boolean isCsnEncrypted = false;
            String organizationId = null;
            boolean arrive = false;

            // Names are matched without regard to case, and a later parameter overrides an earlier
            // one. Example: with csn=A followed by ecsn=B, the csn becomes B and the flag becomes
            // encrypted. An isCsnEncrypted=false that comes after the ecsn would switch the flag
            // off again.
            for (Parameter parameter : parameters) {
                String name = parameter.getName();
                if ("csn".equalsIgnoreCase(name)) {
                    csn = parameter.getValue();
                } else if ("isCsnEncrypted".equalsIgnoreCase(name)) {
                    isCsnEncrypted = Boolean.parseBoolean(parameter.getValue());
                } else if ("ecsn".equalsIgnoreCase(name)) {
                    isCsnEncrypted = true;
                    csn = parameter.getValue();
                } else if ("h2g_org_id".equalsIgnoreCase(name)) {
                    organizationId = parameter.getValue();
                } else if ("ArriveAppointment".equalsIgnoreCase(name)) {
                    // Only the value 1 means arrive; any other value means false.
                    try {
                        arrive = Integer.parseInt(parameter.getValue()) == 1;
                    } catch (NumberFormatException ex) {
                        arrive = false;
                    }
                } else if ("startVideoVisit".equalsIgnoreCase(name) && Boolean.parseBoolean(parameter.getValue())) {
                    if (savedInstanceState == null || !savedInstanceState.containsKey("extras_startVideoVisit") || savedInstanceState.getBoolean("extras_startVideoVisit")) {
                        shouldStartVideoVisit = true;
                    }
                }
            }

            // A blank or missing csn leaves nothing to show, so the host activity is finished
            // instead of starting the view model. An organization object is built only for a
            // non-blank id. The wait list entry is always null on this path, and the arrived flag
            // comes from saved state.
            if (!StringUtils.isNullOrWhiteSpace(csn)) {
                OrganizationInfo orgInfo = !StringUtils.isNullOrWhiteSpace(organizationId) ? new OrganizationInfo(organizationId, null, true) : null;
                viewModel.initialize(csn, isCsnEncrypted, orgInfo, null, justScheduledDetails, arrive, hasArrivedAppointment);
            } else {
                getActivity().finish();
            }
        }
        else {
            // On this path arrive and hasArrivedAppointment are both false. A wrongly typed extra
            // makes a cast throw ClassCastException; it is logged and the view model is left as it
            // was, without initialize being called.
            Bundle extras = intent != null ? intent.getExtras() : null;
            if (extras != null) {
                try {
                    String csn = extras.getString("extras_csn");
                    OrganizationInfo orgInfo = (OrganizationInfo)extras.get("extras_organization_info");
                    WaitListEntry waitListEntry = (WaitListEntry)extras.get("extras_wait_list_entry");
                    boolean isCsnEncrypted = extras.getBoolean("extras_is_encrypted");
                    JustScheduledDetails justScheduledDetails = extras.getParcelable("JustScheduledDetails#EXTRA_JUST_SCHEDULED_DETAILS");

                    viewModel.initialize(csn, isCsnEncrypted, orgInfo, waitListEntry, justScheduledDetails, false, false);
                } catch (ClassCastException ex) {
                    Log.e("MyChartError", "FutureAppointmentFragment - Intent extra passed as the wrong type.");
                }
            }
        }

        // Registration uses the context available at creation. onDestroy unregisters the same
        // receiver instances with the context it finds then.
        Optional.ofNullable(getContext())
                .ifPresent(this::registerReceivers);
    }

    /**
     * Builds the view and returns it. The layout is inflated, its views are cached, and the
     * sections and optional parts are cleared. Then any popup the FragmentManager restored is
     * reconnected, the view model is bound, and the appointment is reloaded unless a scheduling
     * workflow is still pending.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.wp_apt_future_appointment, container, false);

        final IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null){
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        scrollView = view.findViewById(R.id.wp_future_appointment_scroll_view);
        sectionsLayout = view.findViewById(R.id.wp_future_appointment_sections_linear_layout);
        videoCardView = view.findViewById(R.id.wp_video_card_container);
        externalActionsLabel = view.findViewById(R.id.wp_future_appointment_external_actions_unavailable_label);
        startVideoButton = view.findViewById(R.id.wp_start_video_button);
        videoConnectingView = view.findViewById(R.id.wp_video_connecting_view);
        final View scrollViewBottomSpacer = view.findViewById(R.id.wp_scrollview_bottom_spacer);

        // The host is null when onAttach found no IComponentHost.
        videoCardView.setComponentHost(componentHost);

        // The spacer's height depends on the button's measured height, which is known only after
        // layout. It is therefore recomputed on every global layout pass rather than once.
        startVideoButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateScrollBottomSpacer(scrollViewBottomSpacer);
            }
        });

        // Starts from a blank screen. The bindAndFire bindings below then restore whatever the
        // view model currently holds.
        resetSections();

        if (viewModel != null && getContext() != null) {
            if (savedInstanceState != null) {
                // Read here rather than in onCreate, because it is needed only to match a popup
                // fragment that the FragmentManager recreated.
                activePopupType = (CompositeAppointmentSelectionPopupType)savedInstanceState.getSerializable(activePopupTypeBundleKey);
            }

            FragmentManager fm =  getFragmentManager();
            if (fm != null) {
                // A popup recreated under this tag has lost its listener. With no saved type it is
                // dismissed. Otherwise the saved type picks the listener interface to reattach,
                // after checking the popup's class.
                Fragment possiblePopup = fm.findFragmentByTag("composite appointment popup dialog tag");
                if (possiblePopup instanceof CompositeAppointmentPopup) {
                    CompositeAppointmentPopup popup = (CompositeAppointmentPopup)possiblePopup;
                    if (activePopupType == null) {
                        popup.dismiss();
                    } else {
                        switch (activePopupType) {
                            case ECHECKIN:
                                if (popup instanceof EcheckinPopup) {
                                    ((EcheckinPopup) popup).attachListener(this);
                                }
                                break;
                            case COPAY:
                                if (popup instanceof CopayPopup) {
                                    ((CopayPopup) popup).attachListener(this);
                                }
                                break;
                            case QUESTIONNAIRE:
                                if (popup instanceof QuestionnairePopup) {
                                    ((QuestionnairePopup) popup).attachListener(this);
                                }
                                break;
                        }
                        // The weak reference and a refresh are restored for any saved type. The
                        // refresh redraws the popup with current data.
                        popupReference = new WeakReference<>(popup);
                        popup.refresh();
                    }
                }
            }

            // Bind the view model to this fragment
            bindViewModel(viewModel);

            //Re-retrieve the data
            if (viewModel != null && !webSchedulingInFlight) {
                // Skipped while a scheduling workflow is open, because handleWebSchedulingResult
                // chooses what to load when that workflow returns.
                viewModel.loadAppointment(getContext());
            }
        }

        return view;
    }

    /**
     * Both receivers go through BroadcastManager, each with its own action filter;
     * unregisterReceivers removes the same two instances.
     */
    private void registerReceivers(@NonNull Context context) {
        BroadcastManager.registerReceiver(context, statusReceiver, arrivalStatusFilter());
        BroadcastManager.registerReceiver(context, arrivalSettingReceiver, arrivalSettingFilter());
    }

    /**
     * Lists the two actions that statusReceiver switches on; any other action would fall through
     * its switch.
     */
    private IntentFilter arrivalStatusFilter() {
        List<String> actions = new ArrayList<>();
        actions.add("epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_STATUS_CHANGED");
        actions.add("epic.mychart.android.library.broadcast.FutureAppointmentFragment#ACTION_CLOSE_APPOINTMENT_DETAILS");
        return BroadcastGlobalsKt.createIntentFilter(actions);
    }

    /**
     * One action only, the one that enables the arrival setting, which arrivalSettingReceiver
     * handles.
     */
    private IntentFilter arrivalSettingFilter() {
        List<String> actions = new ArrayList<>();
        actions.add("epic.mychart.android.library.broadcast.AppointmentOnboarding#ACTION_APPOINTMENT_ARRIVAL_SETTING_ENABLED");
        return BroadcastGlobalsKt.createIntentFilter(actions);
    }

    /**
     * Unregisters only when a context is still available at destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Optional.ofNullable(getContext())
                .ifPresent(this::unregisterReceivers);
    }


    private void unregisterReceivers(@NonNull Context context) {
        BroadcastManager.unregisterReceiver(context, statusReceiver);
        BroadcastManager.unregisterReceiver(context, arrivalSettingReceiver);
    }

    /**
     * Sets the host activity's title to the appointments feature name, whatever appointment is
     * shown.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(activity));
        }
    }

    /**
     * Reloads the appointment after certain child screens return. Codes 15 (questionnaire) and 13
     * reload only on RESULT_OK. Codes 19 (video participants) and 20 (interop link) also reload on
     * RESULT_CANCELED, so backing out still refreshes. Every branch needs a view model and a
     * context, and other codes are ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 15 && resultCode == Activity.RESULT_OK && viewModel != null && getContext() != null) {
            viewModel.loadAppointment(getContext());
        }

        if (requestCode == 13 && resultCode == Activity.RESULT_OK && viewModel != null && getContext() != null) {
            viewModel.loadAppointment(getContext());
        }

        if (requestCode == 19 && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && viewModel != null && getContext() != null) {
            viewModel.loadAppointment(getContext());
        }

        if (requestCode == 20 && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && viewModel != null && getContext() != null) {
            viewModel.loadAppointment(getContext());
        }
    }

    /**
     * While the screen was paused the loading value may have changed without the dialog following
     * it. The dialog is brought back in line on resume, and a null value hides it.
     */
    @Override
    public void onResume() {
        super.onResume();
        FutureAppointmentViewModel currentViewModel = viewModel;
        if (currentViewModel != null) {
            Boolean loading = currentViewModel.loading.getValue();
            if (loading != null && loading) {
                if (getContext() != null) {
                    showLoadingDialog(getContext().getString(R.string.wp_generic_loading_info_message));
                }
            } else {
                hideLoadingDialog();
            }
        }
    }

    /**
     * Saves the popup type, the video-start flag and whether the view model holds an arrived
     * appointment. The scheduling flag is saved only when it is true. onCreate and onCreateView
     * read these back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(activePopupTypeBundleKey, activePopupType);
        outState.putBoolean("extras_startVideoVisit", shouldStartVideoVisit);
        outState.putBoolean(arrivedAppointmentBundleKey, viewModel.hasArrivedAppointment());
        if (webSchedulingInFlight) {
            outState.putBoolean(webSchedulingActivityInFlightBundleKey, true);
        }
    }

    /**
     * Routes results by request code. Code 2 comes from the cancel screens, 11 from bill payment
     * and 15 from questionnaires. Code 13 broadcasts a list refresh before refreshing the popup,
     * code 14 only refreshes the popup, and codes 16 and 18 are handled as scheduling results.
     * Nothing runs without a context.
     */
    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        if (getContext() == null) {
            return;
        }

        switch (requestCode) {
            case 2:
                handleLoginResult(resultCode);
                break;
            case 11:
                handleCopayResult(data);
                break;
            case 13:
                refreshAppointmentsAfterResult();
                refreshPopup();
                break;
            case 14:
            case 15:
                refreshPopup();
                break;
            case 16:
            case 18:
                handleWebSchedulingResult(resultCode, data);
                break;
        }
    }

    /**
     * Result code 101 broadcasts a list refresh and closes this screen. Result code 102 broadcasts
     * a refresh and reloads this appointment in place. Any other code does nothing.
     */
    private void handleLoginResult(int resultCode) {
        if (resultCode == 101 && getContext() != null) {
            refreshAppointmentsAfterResult();
            finishFragment();

        } else if (resultCode == 102 && getContext() != null) {
            refreshAppointmentsAfterResult();
            viewModel.loadAppointment(getContext());
        }
    }

    /**
     * Acts only when the returned extras hold CopayPaymentMade set to true. The open popup is
     * refreshed first, then the appointment reloads.
     */
    private void handleCopayResult(Intent data) {
        if (data != null && viewModel != null && getContext() != null) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.getBoolean("CopayPaymentMade")) {
                refreshPopup();
                viewModel.loadAppointment(getContext());
            }
        }
    }

    /**
     * On RESULT_OK the appointment list is refreshed. When this screen launched the workflow and
     * data came back, it then loads the appointment named by "eCSN" and shows its just-scheduled
     * details; the in-flight flag is then cleared. On any other result an in-flight workflow reloads the
     * current appointment and clears the flag.
     */
    private void handleWebSchedulingResult(int resultCode, Intent data) {
        if (getContext() == null) {
            return;
        }

        // The list refresh broadcast is sent on RESULT_OK even when this screen did not start the
        // workflow, and the flag is cleared either way.
        if (resultCode == Activity.RESULT_OK) {
            refreshAppointmentsAfterResult();
            // The newly scheduled appointment is loaded by the returned eCSN, with true as the
            // third argument. The returned just-scheduled details are then handed to the view
            // model and handleJustScheduled is called.
            if (viewModel != null && data != null && webSchedulingInFlight) {
                String scheduledCsn = data.getStringExtra("eCSN");
                viewModel.loadScheduledAppointment(getContext(), scheduledCsn, true);
                JustScheduledDetails justScheduledDetails = data.getParcelableExtra("JustScheduledDetails#EXTRA_JUST_SCHEDULED_DETAILS");
                viewModel.setJustScheduledDetails(justScheduledDetails);
                viewModel.handleJustScheduled();
            }
            webSchedulingInFlight = false;
        } else if (webSchedulingInFlight && viewModel != null) {
            viewModel.loadAppointment(getContext());
            webSchedulingInFlight = false;
        }
    }

    /**
     * Does nothing without a context.
     */
    private void refreshAppointmentsAfterResult() {
        Optional.ofNullable(getContext())
                .ifPresent(this::sendRefreshBroadcast);
    }

    /**
     * Also sets the host activity's result to RESULT_OK, so the screen that started this one
     * receives that code when it finishes.
     */
    private void sendRefreshBroadcast(@NonNull Context context) {
        // Tells the appointment list to refresh its future appointments
        BroadcastManager.sendBroadcastAction(context, "epic.mychart.android.library.broadcast.AppointmentListFragment#ACTION_REFRESH_FUTURE_APPOINTMENTS");

        if (getActivity() != null){
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    /**
     * unbindAll clears every binding owned by this fragment first, so calling this again after the
     * view is recreated does not stack duplicate listeners. Properties bound with bindAndFire push
     * their current value at once. Events bound with bind wait for the next firing. The
     * notification helper binds under its own owner.
     */
    private void bindViewModel(final FutureAppointmentViewModel vm) {
        PEBindingManager.unbindAll(this);
        bindAdapterEvents(vm);
        bindDialogEvents(vm);
        bindErrorEvents(vm);
        bindPopupEvents(vm);
        bindListEvents(vm);
        bindDataEvents(vm);
        bindStatusEvents(vm);
        bindVideoEvents(vm);
        notificationPermissionHelper.bindViewModel(vm);
    }

    /**
     * Keeps sectionsLayout in step with the view model's section list, one child per section, so
     * that child index always equals list index. A reset rebuilds every child; replace, remove and
     * insert touch only the ranges they are given.
     */
    private void bindAdapterEvents (final FutureAppointmentViewModel vm) {
        vm.sectionList.sections.bindAndFire(this, new IPEListEventListener() {
            @Override
            public void onReset(Object obj, List originalList, List newList) {
                populateSections((FutureAppointmentFragment)obj, originalList, newList);
            }
            @Override
            public void onReplaced(Object obj, List originalList, List newList, PEIndexRange oldRange, PEIndexRange newRange) {
                replaceSectionRange((FutureAppointmentFragment)obj, originalList, newList, oldRange, newRange);
            }
            @Override
            public void onRemoved(Object obj, List originalList, List newList, PEIndexRange removedRange) {
                removeSectionRange((FutureAppointmentFragment)obj, originalList, newList, removedRange);
            }

            @Override
            public void onInserted(Object obj, List originalList, List newList, PEIndexRange insertedRange) {
                insertSectionRange((FutureAppointmentFragment)obj, originalList, newList, insertedRange);
            }

            // Each section view is built by reflection from the view class named in its metadata.
            // That class must therefore be a View with a single-Context constructor, and it must
            // be a BannerBindableView whenever a view model is present. A section without a view
            // model still gets a view, hidden, so that later range indices stay aligned with the
            // list.
            private void populateSections(FutureAppointmentFragment target, List<FutureAppointmentViewModel.SectionList.Section> originalList, List<FutureAppointmentViewModel.SectionList.Section> newList) {
                Context context = getContext();
                if (context != null) {
                    //Clear the existing components
                    target.sectionsLayout.removeAllViews();

                    // The content is replaced underneath the user, so the current scroll position
                    // is held for 100 ms while the new views lay out.
                    target.scrollRestorer.scrollAfterDelay(100);

                    //Add the new ones
                    for (FutureAppointmentViewModel.SectionList.Section sectionMetadataModel : newList) {
                        try {
                            View sectionView = (View) sectionMetadataModel.metadata.getSectionViewClass().getDeclaredConstructor(Context.class).newInstance(context);
                            sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                            AppointmentViewModel viewModel = sectionMetadataModel.viewModel;
                            if (viewModel == null) {
                                sectionView.setVisibility(View.GONE);
                            } else {
                                ((BannerBindableView) sectionView).setViewModel(viewModel);
                            }

                            sectionsLayout.addView(sectionView);
                        } catch (Exception ex) {
                            // Any failure to construct, cast or bind a section is rethrown as an
                            // Error. The screen crashes instead of silently leaving a gap in the
                            // indices.
                            throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must " +
                                    "contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation " +
                                    "via reflection. Original exception: " + ex.toString() + " at " + ex.getStackTrace()[0].toString());
                        }
                    }
                }
            }

            private void replaceSectionRange(FutureAppointmentFragment target, List<FutureAppointmentViewModel.SectionList.Section> originalList, List<FutureAppointmentViewModel.SectionList.Section> newList, PEIndexRange oldRange, PEIndexRange newRange) {
                //Remove the old sections
                for (int i = oldRange.getEnd() - 1; i >= oldRange.getStart(); i--) {
                    sectionsLayout.removeViewAt(i);
                }

                target.scrollRestorer.scrollAfterDelay(100);

                //Add the new ones
                for (int i = newRange.getStart(); i < newRange.getStart() + newRange.getLength(); i++) {
                    try {
                        FutureAppointmentViewModel.SectionList.Section sectionMetadata = newList.get(i);
                        View sectionView = (View) sectionMetadata.metadata.getSectionViewClass().getDeclaredConstructor(Context.class).newInstance(getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        AppointmentViewModel viewModel = sectionMetadata.viewModel;
                        if (viewModel == null) {
                            sectionView.setVisibility(View.GONE);
                        } else {
                            ((BannerBindableView) sectionView).setViewModel(viewModel);
                        }

                        sectionsLayout.addView(sectionView, i);
                    } catch (Exception ex) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must " +
                                "contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation " +
                                "via reflection. Original exception: " + ex.toString() + " at " + ex.getStackTrace()[0].toString());
                    }
                }
            }

            private void removeSectionRange(FutureAppointmentFragment target, List<FutureAppointmentViewModel.SectionList.Section> originalList, List<FutureAppointmentViewModel.SectionList.Section> newList, PEIndexRange removedRange) {
                // Also walks backward. The bounds and null checks skip indices the layout no
                // longer has instead of throwing.
                for (int i = removedRange.getEnd() - 1; i >= removedRange.getStart(); i--) {
                    if (i >= 0 && sectionsLayout.getChildAt(i) != null) {
                        sectionsLayout.removeViewAt(i);
                    }
                }
            }

            private void insertSectionRange(FutureAppointmentFragment target, List<FutureAppointmentViewModel.SectionList.Section> originalList, List<FutureAppointmentViewModel.SectionList.Section> newList, PEIndexRange insertedRange) {
                // Each insertion at index i pushes the children already at i and later down by
                // one, which matches the list after the insert.
                target.scrollRestorer.scrollAfterDelay(100);

                //Add the new ones
                for (int i = insertedRange.getStart(); i < insertedRange.getStart() + insertedRange.getLength(); i++) {
                    try {
                        FutureAppointmentViewModel.SectionList.Section sectionMetadata = newList.get(i);
                        View sectionView = (View) sectionMetadata.metadata.getSectionViewClass().getDeclaredConstructor(Context.class).newInstance(getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        AppointmentViewModel viewModel = sectionMetadata.viewModel;
                        if (viewModel == null) {
                            sectionView.setVisibility(View.GONE);
                        } else {
                            ((BannerBindableView) sectionView).setViewModel(viewModel);
                        }

                        sectionsLayout.addView(sectionView, i);
                    } catch (Exception ex) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must " +
                                "contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation " +
                                "via reflection. Original exception: " + ex.toString() + " at " + ex.getStackTrace()[0].toString());
                    }
                }
            }
        });

        // The label is shown only when the text resolves to something non-blank for the current
        // context. A null or blank text hides it.
        vm.externalActionsUnavailableText.bindAndFire(this, (target, oldTitle, newTitle) -> {
            if (newTitle != null && target.getContext() != null && !StringUtils.isNullOrWhiteSpace(newTitle.getText(target.getContext()))) {
                target.externalActionsLabel.setText(newTitle.getText(target.getContext()));
                target.externalActionsLabel.setVisibility(View.VISIBLE);
            } else {
                target.externalActionsLabel.setVisibility(View.GONE);
            }
        });
    }

    private void bindDialogEvents (final FutureAppointmentViewModel vm) {
        // Fires at bind time, so a load already running when the view is recreated shows the
        // dialog straight away.
        vm.loading.bindAndFire(this, (target, oldLoading, newLoading) -> {
            if (target.getContext() != null && newLoading != null && newLoading) {
                target.showLoadingDialog(target.getContext().getString(R.string.wp_generic_loading_info_message));
            } else {
                target.hideLoadingDialog();
            }
        });
        // The view model can close the screen; this ends up in the same finishFragment call as the
        // close broadcast.
        vm.closeEvent.bind(this, target -> {
            target.finishFragment();
        });
        // These two alerts take the event payload directly. The not-available alert chooses its
        // wording from the organization and the proxy state.
        vm.detailsNotAvailableEvent.bind(this, (target, orgInfo) -> showNotAvailableAlert(orgInfo));
        vm.justScheduledEvent.bind(this, (target, justScheduledDetails) -> showJustScheduledAlert(justScheduledDetails));
    }

    private void bindPopupEvents(final FutureAppointmentViewModel vm) {
        // The audit events log through AuditLogger, and the calendar event opens the
        // add-to-calendar dialog.
        vm.auditDetailsEvent.bind(this, this::showActivityAlert);

        vm.addToCalendarEvent.bind(this, this::showCalendarOptions);

        vm.auditMessageEvent.bind(this, this::showActivityMessage);

        vm.messageDialogEvent.bind(this, this::showMessageDialog);
    }

    private void bindListEvents(final FutureAppointmentViewModel vm) {
        // The change prompt sends the user's choice back to the view model through
        // handleChangeType.
        vm.changeAppointmentEvent.bind(this, target -> updateChangePrompt(target));

        // Rescheduling opens the scheduling deep link and marks a workflow as in flight.
        vm.rescheduleEvent.bind(this, (target, appointment) -> openSchedulingWorkflow(target, appointment));

        // Both cancel events open the same cancel screen and differ only in the boolean flag. Both
        // use request code 2, so handleLoginResult sees the outcome.
        vm.cancelEvent.bind(this, (target, appointment) -> {
            Context context = target.getContext();
            if (context != null && appointment != null) {
                target.startActivityForResult(CancelAppointmentActivity.createIntent(context, appointment, false), 2);
            }
        });

        vm.cancelDirectEvent.bind(this, (target, appointment) -> {
            Context context = target.getContext();
            if (context != null && appointment != null) {
                target.startActivityForResult(CancelAppointmentActivity.createIntent(context, appointment, true), 2);
            }
        });

        // Both fallbacks just show a dialog for the appointment and ignore a null one.
        vm.cancelErrorEvent.bind(this, this::showCancelFallback);

        vm.cancelPhoneEvent.bind(this, this::showCancelPhone);

        vm.arrivalEvent.bind(this, (target, appointment) -> openArrivalFromAppt(target, appointment));

        vm.ticketSchedulingEvent.bind(this, (target, appointment) -> openTicketWorkflow(target, appointment));
    }

    private void bindDataEvents(final FutureAppointmentViewModel vm) {
        vm.waitListRemoveFailedEvent.bind(this, this::showWaitListRemoveFailed);

        // Each appointment-level event below drops a null payload, so the handlers it calls can
        // assume a non-null appointment.
        vm.copayPaymentEvent.bind(this, (target, appt) -> {
            if (appt != null) {
                target.onCopayRequested(appt);
            }
        });

        // The three popup events share showSelectionPopup and differ only in the popup type.
        vm.copayPopupEvent.bind(this, (target, appt) -> {
            if (appt != null) {
                target.showSelectionPopup(appt, CompositeAppointmentSelectionPopupType.COPAY);
            }
        });

        vm.eCheckInEvent.bind(this, (target, appt) -> {
            if (appt != null) {
                target.onEcheckinRequested(appt);
            }
        });

        vm.additionalStepsEvent.bind(this, (target, appt) -> {
            if (appt != null) {
                target.onAdditionalStepsRequested(appt);
            }
        });

        vm.eCheckInPopupEvent.bind(this, (target, appt) -> {
            if (appt != null) {
                target.showSelectionPopup(appt, CompositeAppointmentSelectionPopupType.ECHECKIN);
            }
        });

        vm.messagesEvent.bind(this, (target, appt) -> {
            if (appt != null) {
                target.openMessages(appt);
            }
        });

        // Opens the arrival settings only when a user context is found for the current server and
        // user and the navigator builds an intent. If any of these is missing the action silently
        // ends.
        vm.locationSettingsEvent.bind(this, new IPEEventListener<FutureAppointmentFragment>() {
            @Override
            public void onEvent(FutureAppointmentFragment obj) {
                if (obj.getContext() != null) {
                    UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUser());
                    if (userContext != null) {
                        Intent intent = AppointmentArrivalNavigator.createIntent(obj.getContext(), userContext);
                        if (intent != null) {
                            obj.startActivity(intent);
                        }
                    }
                }
            }
        });

        // The toast is skipped when its text is null or resolves to blank.
        vm.toastEvent.bind(this, (target, message) -> showToastMessage(target, message));

        // A questionnaire request is passed on only when its URL is non-blank.
        vm.questionnaireEvent.bind(this, (target, questionnaire) -> openQuestionnaireWithOrg(target, questionnaire));

        vm.questionnairePopupEvent.bind(this, (target, appt) -> {
            if (appt != null) {
                target.showSelectionPopup(appt, CompositeAppointmentSelectionPopupType.QUESTIONNAIRE);
            }
        });

        // The guide id is set from the appointment's csn when there is one. The dialog is shown on
        // the host activity's fragment manager, and requireActivity throws if the fragment is
        // detached.
        vm.pvgLoadingEvent.bind(this, target -> {
            VisitGuideLoadingDialog pvgLoadingDialog = VisitGuideLoadingDialog.newInstance();

            if (vm.getAppointment() != null && vm.getAppointment().getCsn() != null) {
                pvgLoadingDialog.setGuideId(vm.getAppointment().getCsn());
            }

            pvgLoadingDialog.show(requireActivity().getSupportFragmentManager(), "appointments.pvgloading");
        });

        // The view model's loader callback completes once the custom features and their images are
        // loaded, or right away on error.
        vm.loadCustomFeaturesEvent.bind(this, (target, customFeaturesLoader) -> loadCustomFeatures(target, customFeaturesLoader));

        vm.launchCustomFeatureEvent.bind(this, (target, featuresLoadModel) -> launchCustomFeature(target, featuresLoadModel));

        vm.popupAppointmentEvent.bind(this, (target, appointment) -> updatePopupAppointment(target, appointment));

        vm.telemedicineEvent.bind(this, (target, appointment) -> startTelemedicine(target, appointment));

        // The hardware test runs straight from the event, with no null check on the appointment.
        vm.hardwareTestEvent.bind(this, (target, appointment) -> TelemedicineUtil.launchHardwareTest(appointment, target.getActivity()));

        vm.interopsEvent.bind(this, (target, appointment) -> openInteropsFromAppt(target, appointment));
    }

    /**
     * The linked variant launches a feature that has no launch intent of its own with null
     * parameters, where launchCustomFeature passes value.params.
     */
    private void bindStatusEvents(final FutureAppointmentViewModel vm) {
        vm.launchLinkedCustomFeatureEvent.bind(this, (target, featuresLoadModel) -> launchCustomFeatureFromHome(target, featuresLoadModel));
    }

    private void bindVideoEvents(final FutureAppointmentViewModel vm) {
        // Each time the button becomes visible it gets a click handler and the button view model.
        // A deep-link video start waits until this point, so the join starts only once the view
        // model reports the button visible, and it is consumed here so it runs once.
        vm.startVideoButtonViewModel.getVisibility().bindAndFire(this, (target, oldValue, newValue) -> {
            if (newValue != null && newValue) {
                target.startVideoButton.setVisibility(View.VISIBLE);
                startVideoButton.setOnClickListener(view -> onVideoStartClicked(view));
                FutureAppointmentViewModel currentViewModel = target.viewModel;
                if (currentViewModel != null) {
                    target.startVideoButton.setViewModel(currentViewModel.startVideoButtonViewModel);
                }

                if (shouldStartVideoVisit) {
                    shouldStartVideoVisit = false;
                    target.telemedicineJoiner.joinCurrentAppointment();
                }
            } else {
                target.startVideoButton.setVisibility(View.GONE);
            }
        });

        // Opens the eCheck-in prompt through the joiner, which does nothing unless the current
        // appointment has a csn.
        vm.eCheckInForVideoEvent.bind(this, (target, appointment) -> {
            Context context = target.getContext();
            if (context != null) {
                target.telemedicineJoiner.openEcheckin(context);
            }
        });

        // Visibility of the video card is decided in updateVideoCardVisibility, which may request
        // the how-to video.
        vm.showVideoCard.bindTo(this, (target, oldValue, newValue) -> updateVideoCardVisibility(target, oldValue, newValue));

        vm.videoParticipantsEvent.bind(this, (target, appointment) -> openVideoParticipants(target, appointment));
    }

    private void bindErrorEvents(final FutureAppointmentViewModel vm) {
        // Failure events show alerts built by the display helpers; the offer response also
        // broadcasts a refresh.
        vm.schedulingFailedEvent.bind(this, this::showSchedulingFailed);
        vm.waitListOfferResponseEvent.bind(this, this::showWaitListOfferResponseFor);
        vm.offerEvent.bind(this, target -> {
            showOfferAndRefresh(target);
        });
        vm.unavailableEvent.bind(this, this::showUnavailableAlert);
        vm.waitListUpdateFailedEvent.bind(this, this::showWaitListUpdateFailed);
        // The wait list actions pass through to the view model only when a context, an entry and a
        // view model all exist.
        vm.confirmWaitListEntryEvent.bind(this, (target, waitListEntry) -> confirmWaitListEntry(target, waitListEntry));
        vm.removeWaitListEntryEvent.bind(this, (target, waitListEntry) -> removeFromWaitList(target, waitListEntry));
    }

    /**
     * A null appointment ends the request before any launch.
     */
    private void startTelemedicine(FutureAppointmentFragment target, Appointment appointment) {
        if (appointment == null) {
            return;
        }

        target.startTelemedicineFlow(appointment);
    }

    /**
     * A null or false value hides the card. The first true value requests the how-to video, and
     * onVideoResponse later shows the card and sets videoCardVisible. Any later true value just
     * shows the card without another request.
     */
    private void updateVideoCardVisibility(FutureAppointmentFragment target, Boolean oldValue, Boolean newValue) {
        if (newValue == null || !newValue) {
            videoCardView.setVisibility(View.GONE);
            return;
        }

        if (videoCardVisible) {
            videoCardView.setVisibility(View.VISIBLE);
        }
        else {
            loadVideoHowTo();
        }
    }

    /**
     * The view model is scoped to the host activity, so its state outlives this fragment's view.
     * Observing with the view lifecycle owner removes the observer when the view is destroyed.
     * This fragment is the observer, and onChanged forwards each value.
     */
    private void loadVideoHowTo() {
        new ViewModelProvider(getActivity()).get(VideoResponseViewModel.class)
                .getVideoResponse(WPUser.getSelectedPatientContext(), "VideoVisitHowToMobile").observe(getViewLifecycleOwner(), this);
    }

    /**
     * Sizes a spacer at the bottom of the scroll content to match the visible start-video button
     * plus the general margin on each side. Example: a 120 px button with a 16 px margin gives 120
     * + 2 × 16 = 152 px. A height of zero means the button is not laid out yet, so the spacer
     * stays hidden.
     */
    private void updateScrollBottomSpacer(View scrollViewBottomSpacer) {
        if (startVideoButton.getVisibility() == View.VISIBLE && startVideoButton.getHeight() != 0) {
            int bottomSpacing = 0;
            if (getContext() != null) {
                bottomSpacing = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin));
            }

            scrollViewBottomSpacer.getLayoutParams().height = startVideoButton.getHeight() + 2 * bottomSpacing;
            scrollViewBottomSpacer.setVisibility(View.VISIBLE);
        }
        else {
            scrollViewBottomSpacer.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads through the view model's own reload, not loadAppointment with a context.
     */
    private void refreshViewModel(FutureAppointmentFragment target) {
        FutureAppointmentViewModel currentViewModel = target.viewModel;
        if (currentViewModel != null) {
            currentViewModel.reload();
        }
    }

    /**
     * Shows the scheduling failure alert, then asks AlertManager to refresh.
     */
    private void showSchedulingFailed(FutureAppointmentFragment target, MyChartError value) {
        if (target.getContext() != null) {
            AppointmentDialogs.showSchedulingFailedAlert(target.getContext());
            AlertManager.getInstance().refresh(target.getContext());
        }
    }

    /**
     * Title and message come from the display manager for these details. Nothing is shown when the
     * message is missing or resolves to empty text.
     */
    private void showJustScheduledAlert(JustScheduledDetails justScheduledDetails) {
        Context context = getContext();
        if(context != null) {
            AppointmentDisplayManager.JustScheduledAlerts justScheduledAlerts = AppointmentDisplayManager.getJustScheduledAlerts(justScheduledDetails, false);
            DisplayText message = justScheduledAlerts.message;
            if(message != null && !StringUtils.isNullOrEmpty(message.getText(context))) {
                DisplayText title = justScheduledAlerts.title;
                displayOkAlertForFragment(justScheduledAlerts.message.getText(context), title.getText(context), true);
            }
        }
    }

    /**
     * Chooses one of four messages. The proxy wording is used when a patient is selected and the
     * current user either is not a patient or is viewing a non-zero proxy index. Either wording
     * adds the organization name when the info carries a non-blank one. Example: a user at proxy
     * index 1 with a named organization gets the organization-proxy message with the selected
     * person's nickname.
     */
    private void showNotAvailableAlert(OrganizationInfo info) {
        Context context = getContext();

        // Check if the context is null and exit if it is
        if (context == null){
            return;
        }

        if (WPUser.getSelectedPatient() != null && WPUser.getCurrentUser() != null && (!WPUser.getCurrentUser().isPatient() || WPUser.getProxyIndex() != 0)) {
            if (info != null && !StringUtils.isNullOrWhiteSpace(info.getOrganizationName())) {
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org_proxy, info.getOrganizationName(), WPUser.getSelectedPerson().getNickname()), context.getString(R.string.wp_alert_title_details_not_available), true);
            } else {
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_proxy, WPUser.getSelectedPerson().getNickname()), context.getString(R.string.wp_alert_title_details_not_available), true);
            }
            return;
        }

        if (info != null && !StringUtils.isNullOrWhiteSpace(info.getOrganizationName())) {
            displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org, info.getOrganizationName()), context.getString(R.string.wp_alert_title_details_not_available), true);
        } else {
            displayOkAlertForFragment(R.string.wp_alert_message_appt_details_not_available, R.string.wp_alert_title_details_not_available, true);
        }
    }

    /**
     * Requires the context to be an Activity. A feature that builds its own launch intent is
     * started with it. Otherwise it is launched with the organization and no parameters.
     */
    private void launchCustomFeatureFromHome(FutureAppointmentFragment target, FutureAppointmentViewModel.CustomFeatureLaunch value) {
        Context context = getContext();
        if (value != null && context instanceof Activity) {
            CustomFeature feature = value.feature;
            Intent intent = feature.buildLaunchIntent(context);
            if (intent != null) {
                feature.launch((Activity) context, intent);
            } else {
                feature.launchWithOrganization((Activity) context, null, value.organization);
            }
        }
    }

    private void showUnavailableAlert(FutureAppointmentFragment target, MyChartError value) {
        if (target.getContext() != null){
            AppointmentDisplayManager.getUnavailableAlert(target.getContext()).show(target.getContext());
        }
    }

    private void showWaitListRemoveFailed(FutureAppointmentFragment target, MyChartError value) {
        if (target.getContext() != null){
            AppointmentDisplayManager.getWaitListRemoveFailedAlert(target.getContext()).show(target.getContext());
        }
    }

    private void showWaitListUpdateFailed(FutureAppointmentFragment target, MyChartError value) {
        if (target.getContext() != null){
            AppointmentDisplayManager.getWaitListUpdateFailedAlert(target.getContext()).show(target.getContext());
        }
    }

    /**
     * Shows the offer response, then broadcasts a list refresh and refreshes the alerts. A null
     * response is ignored.
     */
    private void showWaitListOfferResponseFor(FutureAppointmentFragment target, RespondToOfferResponse value) {
        if (target.getContext() != null && value != null) {
            AppointmentDialogs.showWaitListOfferResponse(target.getContext(), value, true);
            target.refreshAppointmentsAfterResult();
            AlertManager.getInstance().refresh(target.getContext());
        }
    }

    /**
     * The callback is kept by the loader and called when loading finishes.
     */
    private void loadCustomFeatures(FutureAppointmentFragment target, FeatureCallback value) {
        target.featureLoader.startLoad(value);
    }

    /**
     * Same launch rule as launchCustomFeatureFromHome, except that value.params is passed through
     * when the feature has no intent of its own.
     */
    private void launchCustomFeature(FutureAppointmentFragment target, FutureAppointmentViewModel.CustomFeatureLaunch value) {
        Context context = getContext();
        if (value != null && context instanceof Activity) {
            CustomFeature feature = value.feature;
            Intent intent = feature.buildLaunchIntent(context);
            if (intent != null) {
                feature.launch((Activity) context, intent);
            } else {
                feature.launchWithOrganization((Activity) context, value.params, value.organization);
            }
        }
    }

    /**
     * Needs both a context and message details; otherwise nothing is shown.
     */
    private void showMessageDialog(FutureAppointmentFragment target, FutureAppointmentViewModel.MessageDetails value) {
        if (target.getContext() != null && value != null) {
            AlertDialogHelper.showAlert(target.getContext(), value.title, value.message);
        }
    }

    /**
     * The view model reloads only when the wait list removal alert runs its callback.
     */
    private void showOfferAndRefresh(FutureAppointmentFragment target) {
        Context context = target.getContext();
        if (context == null) {
            return;
        }

        AppointmentDialogs.showWaitListRemovalAlert(context, () -> refreshViewModel(target));
    }

    private void confirmWaitListEntry(FutureAppointmentFragment target, WaitListEntry waitListEntry) {
        Context context = target.getContext();
        if (context == null || waitListEntry == null) {
            return;
        }

        FutureAppointmentViewModel currentViewModel = target.viewModel;
        if (currentViewModel == null) {
            return;
        }

        currentViewModel.confirmWaitListEntry(context, waitListEntry);
    }

    private void removeFromWaitList(FutureAppointmentFragment target, WaitListEntry waitListEntry) {
        Context context = target.getContext();
        if (context == null || waitListEntry == null) {
            return;
        }

        FutureAppointmentViewModel currentViewModel = target.viewModel;
        if (currentViewModel == null) {
            return;
        }

        currentViewModel.removeWaitListEntry(context, waitListEntry);
    }

    private void showCancelFallback(FutureAppointmentFragment target, Appointment appointment) {
        Context context = target.getContext();
        if (context == null || appointment == null) {
            return;
        }

        AppointmentDialogs.showCancelError(context, appointment);
    }

    private void showCancelPhone(FutureAppointmentFragment target, Appointment appointment) {
        Context context = target.getContext();
        if (context == null || appointment == null) {
            return;
        }

        AppointmentDialogs.showCancelPhoneDialog(context, appointment);
    }

    /**
     * Clears the sections and hides every optional element. The bound view model values then bring
     * back whichever ones apply.
     */
    private void resetSections() {
        sectionsLayout.removeAllViews();
        startVideoButton.setVisibility(View.GONE);
        externalActionsLabel.setVisibility(View.GONE);
        videoConnectingView.setVisibility(View.GONE);
        videoCardView.setVisibility(View.GONE);
    }

    private void onVideoStartClicked(View view) {
        telemedicineJoiner.joinCurrentAppointment();
    }

    /**
     * The change type the user picks goes to the view model; without a view model the choice is
     * dropped.
     */
    private void updateChangePrompt(FutureAppointmentFragment target) {
        if (target.getContext() != null) {
            AppointmentDialogs.showChangeAppointmentChoice(target.getContext(), changeType -> handleChangeType(target, changeType));
        }
    }

    private void handleChangeType(FutureAppointmentFragment target, AppointmentService.ChangeAppointmentType changeType) {
        FutureAppointmentViewModel currentViewModel = target.viewModel;
        if (currentViewModel != null) {
            currentViewModel.changeAppointment(changeType);
        }
    }

    /**
     * Audit logging needs the host activity to be the type AuditLogger accepts. The details pair
     * is passed as two separate arguments.
     */
    private void showActivityAlert(FutureAppointmentFragment target, FutureAppointmentViewModel.AuditDetails messageArgs) {
        FragmentActivity activity = target.getActivity();
        if (activity instanceof MyChartActivity && messageArgs != null) {
            AuditLogger.logDetails((MyChartActivity)activity, messageArgs.message, null, messageArgs.details.first, messageArgs.details.second);
        }
    }

    /**
     * Needs text that is non-blank in the current context; otherwise no toast is shown.
     */
    private void showToastMessage(FutureAppointmentFragment target, DisplayText message) {
        Context context = target.getContext();
        if (context != null && message != null && !StringUtils.isNullOrWhiteSpace(message.getText(context))) {
            ToastUtil.makeText(context, message.getText(context), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs only when the host activity is the type AuditLogger accepts.
     */
    private void showActivityMessage(FutureAppointmentFragment target, String auditLogMsg) {
        FragmentActivity activity = target.getActivity();
        if (activity instanceof MyChartActivity) {
            AuditLogger.logMessage((MyChartActivity)activity, auditLogMsg);
        }
    }

    private void startTelemedicineFlow(Appointment appointment) {
        TelemedicineUtil.launchTelemedicine(appointment, getActivity());
    }

    /**
     * Refreshes the popup only if it is still alive; a collected or missing popup is skipped.
     */
    private void refreshPopup() {
        if (popupReference != null && popupReference.get() != null) {
            popupReference.get().refresh();
        }
    }

    /**
     * The reference and the type are cleared only on this path. A popup that closes itself clears
     * them through onPopupDismissed.
     */
    private void dismissPopup() {
        if (popupReference != null && popupReference.get() != null) {
            popupReference.get().dismiss();
            popupReference = null;
            activePopupType = null;
        }
    }

    /**
     * Only one selection popup is open at a time. The current one is dismissed, then a new one of
     * the requested type is created with this fragment as its listener and shown under the tag
     * that onCreateView searches for. The tracking state is set only once the popup has actually
     * been shown.
     */
    private void showSelectionPopup(Appointment appointment, CompositeAppointmentSelectionPopupType type) {
        dismissPopup();
        CompositeAppointmentPopup popup;
        switch (type) {
            case ECHECKIN:
                popup = EcheckinPopup.newInstance(appointment, this);
                break;
            case COPAY:
                popup = CopayPopup.newInstance(appointment, this);
                break;
            case QUESTIONNAIRE:
                popup = QuestionnairePopup.newInstance(appointment, this);
                break;
            default:
                popup = null;
                break;
        }
        if (popup != null) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                popup.show(fragmentManager, "composite appointment popup dialog tag");
                popupReference = new WeakReference<>(popup);
                activePopupType = type;
            }
        }
    }

    /**
     * A null appointment closes any open popup. Otherwise the open popup, if any, is given the new
     * appointment.
     */
    private void updatePopupAppointment(FutureAppointmentFragment target, Appointment appointment) {
        if (appointment == null) {
            dismissPopup();
            return;
        }

        if (target.popupReference != null && target.popupReference.get() != null) {
            target.popupReference.get().updateAppointment(appointment);
        }
    }

    private void openQuestionnaireWithOrg(FutureAppointmentFragment target, FutureAppointmentViewModel.QuestionnaireRequest questionnaire) {
        if (questionnaire != null && !StringUtils.isNullOrWhiteSpace(questionnaire.url)) {
            target.onQuestionnaireRequested(questionnaire.url, questionnaire.organization);
        }
    }

    /**
     * Holds the scroll view at a fixed Y position for a short time while sections change. A scroll
     * listener snaps every scroll back to the captured position until a timer removes it. Each
     * call replaces the previous listener and timer, so a burst of updates keeps the position that
     * was captured before the first change.
     */
    private class ScrollRestorer {
        private Timer timer;
        private TimerTask scrollTask;
        private ViewTreeObserver.OnScrollChangedListener scrollListener;

        private void scrollAfterDelay(int delayInMilliseconds) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

            // Captured before the views change. Within a burst this reads the pinned position,
            // because the previous listener was still holding it.
            final int scrollYPosition = scrollView.getScrollY();
            scrollListener = () -> scrollTo(scrollYPosition);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

            if (scrollTask != null) {
                scrollTask.cancel();
            }

            // The task removes the exact listener it was created for, not whatever scrollListener
            // holds when the timer fires.
            final ViewTreeObserver.OnScrollChangedListener listenerToRemove = scrollListener;
            scrollTask = new TimerTask() {
                // Runs on the Timer's own thread, so the removal is posted to the main thread.
                @Override
                public void run() {
                    scrollView.post(() -> scrollView.getViewTreeObserver().removeOnScrollChangedListener(listenerToRemove));
                }
            };

            // The previous Timer, and with it its thread, is cancelled before a new one is created.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(scrollTask, delayInMilliseconds);
        }

        /**
         * Keeps the current X and restores only Y.
         */
        private void scrollTo(int scrollYPosition) {
            scrollView.scrollTo(scrollView.getScrollX(), scrollYPosition);
        }
    }

    /**
     * Loads the custom features into the current server's branding options, keyed by their
     * identifier, then preloads their images. The stored callback is called when the images
     * finish. A null result or an error calls the callback passed in right away.
     */
    private class CustomFeatureLoader {
        private ImageBatchLoader imageLoader;
        private FeatureCallback callback;

        private CustomFeatureLoader() {
            // Image loading counts as cancelled once the host activity is finishing or gone.
            this.imageLoader = new ImageBatchLoader(new ImageBatchLoader.ImageBatchCallback() {
                @Override
                public void onComplete() {
                    if (callback != null) {
                        callback.onComplete();
                    }
                }

                @Override
                public boolean isCancelled() {
                    if (getActivity() != null) {
                        return getActivity().isFinishing();
                    }
                    else {
                        return true;
                    }
                }
            });
        }

        private void startLoad(FeatureCallback callbackToUse) {
            callback = callbackToUse;

            final WebServer server = WebServer.getCurrent();
            // The branding options are replaced with an empty map before the load, so only
            // features from this load remain in it.
            server.setBrandingOptions(new HashMap<>());
            FeatureLauncher.load(new FeatureLauncher.Listener() {
                @Override
                public void onLoaded(ParsedResultList result) {
                    if (result != null){
                        ArrayList<CustomFeature> features = result.getItems();
                        for (CustomFeature feature : features) {
                            // Features with a null or empty identifier are not used as map keys,
                            // but they are still passed to the image loader along with the rest.
                            if (feature.getFdiId() == null || "".equals(feature.getFdiId())) {
                                continue;
                            }
                            server.getBrandingOptions().put(feature.getFdiId(), feature);
                        }

                        imageLoader.loadImages(FutureAppointmentFragment.this.getContext(), features);
                    } else if (callbackToUse != null){
                        callbackToUse.onComplete();
                    }
                }

                @Override
                public void onError(MyChartError error) {
                    if (callbackToUse != null) {
                        callbackToUse.onComplete();
                    }
                }
            });
        }
    }

    /**
     * Stored as a Serializable in the saved state, and enums serialize by constant name, so
     * renaming a constant stops a saved popup from being restored.
     */
    public enum CompositeAppointmentSelectionPopupType {
        ECHECKIN,
        COPAY,
        QUESTIONNAIRE
    }

    /**
     * Opens eCheck-in through a deep link built from the appointment's csn, organization, visit
     * kind and admission category. A blank csn shows a generic server error toast instead. The
     * video join flow also lands here when check-in is incomplete.
     */
    @Override
    public void onEcheckinRequested(Appointment appointment) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
            ToastUtil.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        } else {
            boolean isInpatientAdmission = appointment.isAdmissionCategory();
            HashMap targetParameters = EcheckinWebViewManager.buildQueryParams(appointment.getCsn(), false, appointment.getOrganizationInfo(), appointment.isEVisit(), isInpatientAdmission, false);
            DeepLinkManager.executeUrl(context, DeepLinkManager.createDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.ECHECKIN, targetParameters));
        }
    }

    /**
     * Request code 11 sends the result to handleCopayResult, which reacts only when a payment was
     * made.
     */
    @Override
    public void onCopayRequested(Appointment appointment) {
        Context context = getContext();
        if (context == null || StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
            return;
        }

        Intent intent = WebBillPaymentActivity.createIntent(context, appointment.getCsn());
        startActivityForResult(intent, 11);
    }

    /**
     * The organization id is added only for an external organization with a non-blank id, the same
     * rule the scheduling and interop links follow.
     */
    @Override
    public void onAdditionalStepsRequested(Appointment appointment) {
        Context context = getContext();
        if (context == null || StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
            return;
        }

        HashMap targetParameters = new HashMap();
        targetParameters.put("csn", appointment.getCsn());
        if (appointment.getOrganizationInfo() != null && appointment.getOrganizationInfo().isExternal() && !StringUtils.isNullOrWhiteSpace(appointment.getOrganizationInfo().getOrganizationID())) {
            targetParameters.put("h2g_org_id", appointment.getOrganizationInfo().getOrganizationID());
        }
        DeepLinkManager.executeUrl(context, DeepLinkManager.createDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.ECHECKIN_ADDITIONAL_STEPS, targetParameters));
    }

    /**
     * Opens the messages feature through its deep-link identifier when a context is present.
     */
    public void openMessages(Appointment appointment) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        WPAPIActivityIdentifier.Messages accessKey = new WPAPIActivityIdentifier.Messages();
        DeepLinkManager.executeUrl(context, accessKey.deepLinkUrl());
    }

    /**
     * Request code 15 reloads the appointment on RESULT_OK in onActivityResult and refreshes the
     * popup in onPostLoginActivityResult. A URL that cannot produce an intent shows a generic
     * error toast.
     */
    @Override
    public void onQuestionnaireRequested(String questionnaireUrl, OrganizationInfo orgInfo) {
        Context context = getContext();
        if (context != null && !StringUtils.isNullOrWhiteSpace(questionnaireUrl)) {
            Intent intent = WebAppointmentQuestionnairesActivity.createIntent(context, questionnaireUrl,orgInfo);
            if (intent == null) {
                ToastUtil.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            } else {
                startActivityForResult(intent, 15);
            }
        }
    }

    /**
     * Request code 20 reloads the appointment when the link returns, whether the user finished or
     * cancelled. No activity starts if no intent is built.
     */
    public void openInteropsLink(Appointment appointment) {
        Context context = getContext();
        if (context != null) {
            HashMap targetParams = new HashMap();
            targetParams.put("csn", appointment.getCsn());

            if (appointment.getOrganizationInfo() != null && appointment.getOrganizationInfo().isExternal() && !StringUtils.isNullOrWhiteSpace(appointment.getOrganizationInfo().getOrganizationID())) {
                targetParams.put("h2g_org_id", appointment.getOrganizationInfo().getOrganizationID());
            }

            Intent intent = DeepLinkManager.createIntentForUrl(DeepLinkManager.createDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.PATIENT_FACING_INTEROPS, targetParams), context);
            if (intent != null) {
                startActivityForResult(intent, 20);
            }
        }
    }

    @Override
    public boolean supportsH2GLaunchContext() {
        return true;
    }

    /**
     * The context is kept as the component host only when it implements IComponentHost.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost)context;
        }
    }

    /**
     * The boolean from bindResponse decides visibility. Only a successful bind marks the card as
     * loaded, so after a failed bind the next request to show the card asks for the video again.
     */
    public void onVideoResponse(VideoResponse param) {
        if (videoCardView.bindResponse(param)) {
            videoCardView.setVisibility(View.VISIBLE);
            videoCardVisible = true;
        } else {
            videoCardView.setVisibility(View.GONE);
        }
    }

    /**
     * The cast assumes every observed value is a VideoResponse; the only LiveData this fragment
     * observes is the how-to video response.
     */
    @Override
    public void onChanged(Object value) {
        onVideoResponse((VideoResponse) value);
    }

    /**
     * Called when a popup closes, whether by the user or through dismissPopup, so the tracking
     * state never points at a closed popup.
     */
    @Override
    public void onPopupDismissed(CompositeAppointmentPopup popup) {
        popupReference = null;
        activePopupType = null;
    }

    /**
     * Carries out a video visit join for the current appointment. A joinable appointment with a
     * waiting room identifier asks for the provider status, which decides between starting the
     * visit and opening the waiting room, and the connecting view shows in the meantime. Without
     * that identifier the visit starts directly. A non-joinable appointment is sent to an alert or
     * to the eCheck-in prompt, depending on the reason.
     */
    private class TelemedicineJoiner {
        FutureAppointmentFragment fragment;
        /**
         * Makes the conference-full alert, and the view model's markConferenceFull, happen at most
         * once for this joiner; nothing resets it.
         */
        private boolean joinHandled = false;

        private TelemedicineJoiner(FutureAppointmentFragment fragment) {
            this.fragment = fragment;
        }

        private void showCannotJoinAlert(){
            if (!joinHandled) {
                joinHandled = true;

                FutureAppointmentViewModel currentViewModel = viewModel;
                if (currentViewModel != null) {
                    currentViewModel.markConferenceFull();
                    if (fragment.getContext() != null){
                        AppointmentDialogs.showVideoConferenceFullAlert(fragment.getContext());
                    }
                }
            }
        }

        /**
         * Hides the connecting view and clears its click listener, but only when there is an
         * appointment with a csn.
         */
        private void openEcheckin(Context context) {
            FutureAppointmentViewModel vm = viewModel;
            Appointment appointment = vm == null ? null : vm.getAppointment();
            if (appointment != null && !StringUtils.isNullOrWhiteSpace(appointment.getCsn())){
                AppointmentDialogs.showECheckInDialog(context, appointment, FutureAppointmentFragment.this::onEcheckinRequested);
                videoConnectingView.setVisibility(View.GONE);
                videoConnectingView.setOnClickListener(null);
            }
        }

        /**
         * For OUTSIDE_WINDOW, the generic cannot-join alert is shown when early joining is
         * allowed, and the too-early alert with the minutes otherwise. joinVisit always passes
         * false, so callers here get the too-early alert. The two deny reasons share one alert,
         * and any other reason gets the generic one.
         */
        private void handleCannotJoinReason(Appointment.TelemedicineCannotJoinReason reason, Context context, boolean canJoinEarly, int minutesBeforeAppointment) {
            if (reason == Appointment.TelemedicineCannotJoinReason.CONFERENCE_FULL){
                showCannotJoinAlert();
            } else if (reason == Appointment.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE){
                openEcheckin(context);
            } else if (reason == Appointment.TelemedicineCannotJoinReason.OUTSIDE_WINDOW) {
                if (canJoinEarly) {
                    AppointmentDialogs.showCannotJoinVideoVisitAlert(context);
                } else {
                    AppointmentDialogs.showVideoTooEarlyAlert(context, minutesBeforeAppointment);
                }
            } else if (reason == Appointment.TelemedicineCannotJoinReason.HAS_DENY_JOINING_VISIT_SECURITY_POINT){
                AppointmentDialogs.showVideoVisitNotAllowedAlert(context);
            } else if (reason == Appointment.TelemedicineCannotJoinReason.RULE_PREVENTING_JOINING_VIDEO_VISIT) {
                AppointmentDialogs.showVideoVisitNotAllowedAlert(context);
            } else {
                AppointmentDialogs.showCannotJoinVideoVisitAlert(context);
            }
        }

        private void joinVisit(Appointment appointment) {
            Context context = fragment.getContext();
            if (context == null) {
                return;
            }

            if (appointment.canJoinVideoVisit()) {
                joinWithStatusCheck(appointment);
            } else {
                // The appointment's early start duration is passed as the minutes shown in the
                // too-early alert.
                handleCannotJoinReason(appointment.getCannotJoinReason(), context, false, appointment.getEarlyStartDuration());
            }
        }

        private void joinCurrentAppointment() {
            FutureAppointmentViewModel vm = viewModel;
            Appointment appointment = vm == null ? null : vm.getAppointment();

            // Only telemedicine appointments go on; any other appointment, or none, ends the click
            // silently.
            if (appointment != null && appointment.isTelemedicine()) {
                joinVisit(appointment);
            }
        }

        private void startVideoVisitNow(Appointment appointment) {
            startVideoVisit(appointment);
        }

        /**
         * The connecting view is hidden even when the context is gone and nothing starts.
         */
        private void startWaitingRoom(Appointment appointment) {
            videoConnectingView.setVisibility(View.GONE);

            Context context = fragment.getContext();
            if (context == null) {
                return;
            }

            Intent intent = TelehealthWaitingRoomActivity.createIntent(context, appointment);
            fragment.startActivityForResult(intent, 17);
        }

        /**
         * An error in the status lookup falls back to starting the visit. A ready provider starts
         * it, otherwise the waiting room opens. The connecting view is shown after the request is
         * issued and hidden by whichever path then runs.
         */
        private void joinWithStatusCheck(Appointment appointment) {
            if (appointment.hasWaitingRoomFdiId()) {
                TelemedicineUtil.getProviderStatus(appointment, new TelemedicineUtil.ProviderStatusListener() {
                    @Override
                    public void onError(MyChartError error) {
                        startVideoVisitNow(appointment);
                    }

                    @Override
                    public void onResponse(GetProviderStatusResponse response) {
                        if (response.isProviderReady()) {
                            startVideoVisitNow(appointment);
                        }
                        else {
                            startWaitingRoom(appointment);
                        }
                    }
                });
                videoConnectingView.setVisibility(View.VISIBLE);
            }
            else {
                startVideoVisitNow(appointment);
            }
        }

        /**
         * Hides the connecting view and starts the visit from the host activity, passing true as
         * the last argument.
         */
        private void startVideoVisit(Appointment appointment) {
            videoConnectingView.setVisibility(View.GONE);
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                TelemedicineUtil.startVideoVisit(appointment, activity, true);
            }
        }
    }

    /**
     * The callback keeps the activity, the appointment and the target fragment, so an add choice
     * can start the calendar intent from the fragment.
     */
    private void showCalendarOptions(FutureAppointmentFragment target, Appointment appointment) {
        FragmentActivity activity = target.getActivity();
        if (activity == null || appointment == null) {
            return;
        }

        CalendarUtil.showCalendarDialog(activity, new CalendarAddCallback(this, activity, appointment, target));
    }

    /**
     * Needs a non-blank csn. An external organization also contributes its id, name and logo URL.
     * Request code 19 reloads the appointment when the screen returns, whether finished or
     * cancelled.
     */
    private void openVideoParticipants(FutureAppointmentFragment target, Appointment appointment) {
        Context context = target.getContext();
        if (context == null || appointment == null || StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
            return;
        }

        HashMap targetParams = new HashMap();
        targetParams.put("csn", appointment.getCsn());
        OrganizationInfo orgInfo = appointment.getOrganizationInfo();
        if (orgInfo != null && orgInfo.isExternal()){
            targetParams.put("h2g_org_id", orgInfo.getOrganizationID());
            targetParams.put("remoteOrgName", orgInfo.getOrganizationName());
            targetParams.put("remoteOrgLogoUrl", orgInfo.getImageURL());

        }

        Intent intent = DeepLinkManager.createIntentForUrl(DeepLinkManager.createDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.VIDEO_VISIT_PARTICIPANTS, targetParams), context);
        if (intent != null) {
            startActivityForResult(intent, 19);
        }
    }

    private void openInteropsFromAppt(FutureAppointmentFragment target, Appointment appointment) {
        if (appointment == null) {
            return;
        }
        target.openInteropsLink(appointment);
    }

    /**
     * Started from the context without asking for a result, so no result is routed back to this
     * fragment.
     */
    private void openArrivalFromAppt(FutureAppointmentFragment target, Appointment appointment) {
        if (appointment == null) {
            return;
        }

        Context context = target.getContext();
        if (context == null) {
            return;
        }

        context.startActivity(AppointmentLocationManager.createArrivalIntent(context, appointment.getCsn(), MonitoredForArrivalAppointment.fromAppointment(appointment), WPUser.getSelectedPatient(), false, true));
    }

    /**
     * Marks a scheduling workflow as in flight before opening the ticket scheduling deep link with
     * the ticket id. handleWebSchedulingResult clears the flag.
     */
    private void openTicketWorkflow(FutureAppointmentFragment target, Appointment appointment) {
        Context context = target.getContext();
        if (context == null || appointment == null) {
            return;
        }

        webSchedulingInFlight = true;

        HashMap targetParams = new HashMap();
        targetParams.put("workflow", "ticket");
        targetParams.put("tktId", appointment.getTicketId());
        if (appointment.getOrganizationInfo() != null && appointment.getOrganizationInfo().isExternal() && !StringUtils.isNullOrWhiteSpace(appointment.getOrganizationInfo().getOrganizationID())) {
            targetParams.put("h2g_org_id", appointment.getOrganizationInfo().getOrganizationID());
        }
        DeepLinkManager.executeUrl(context, DeepLinkManager.createDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.SCHEDULING, targetParams));
    }

    /**
     * Needs a non-blank csn. The flag is set only after the guards pass, so a rejected request
     * leaves reloads enabled.
     */
    private void openSchedulingWorkflow(FutureAppointmentFragment target, Appointment appointment) {
        if(target.getContext() == null || appointment == null || StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
            return;
        }
        webSchedulingInFlight = true;

        HashMap parameters = new HashMap();
        parameters.put("csn", appointment.getCsn());
        if (appointment.getOrganizationInfo() != null && appointment.getOrganizationInfo().isExternal() && !StringUtils.isNullOrWhiteSpace(appointment.getOrganizationInfo().getOrganizationID())) {
            parameters.put("h2g_org_id", appointment.getOrganizationInfo().getOrganizationID());
        }
        DeepLinkManager.executeUrl(target.getContext(), DeepLinkManager.createDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.SCHEDULING, parameters));
    }

    /**
     * Answers the view model's notification prompt. When notifications are enabled and push is
     * configured, it only informs. When they are enabled but push is not configured, it offers to
     * turn them on and saves the device setting. When they are disabled, it requests the runtime
     * notification permission if the group has any permissions, and otherwise offers the system
     * settings.
     */
    class NotificationPermissionHelper {
        private final ActivityResultLauncher<String[]> permissionLauncher = FutureAppointmentFragment.this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onPermissionResult(result));

        private void requestNotificationPermission() {
            Context context = getContext();
            // Precondition: the view model must have an appointment, since requireNonNull throws
            // when it has none. The appointment can also ask to skip the prompt entirely.
            if (context == null || Objects.requireNonNull(viewModel.getAppointment()).shouldSkipNotificationPrompt()) {
                return;
            }
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                if (PushNotificationUtil.isPushNotificationConfigured(ThisDevice.getDevice())) {
                    AlertDialogHelper.showAlert(context, R.string.wp_videovisit_notificationontitle, R.string.wp_videovisit_notificationontext);
                } else {
                    //If they have PNs turned off but might accept
                    AlertDialogHelper.showAlertDialog(context, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationtext,
                            R.string.wp_generic_yes, R.string.wp_generic_no, new VideoNotificationEnableListener(this, context));
                }
            } else {
                PermissionGroup permissionGroup = PermissionGroup.NOTIFICATION;
                // An empty permission list leaves nothing to request, so the user is offered the
                // system settings instead.
                if (permissionGroup.getPermissions().length > 0) {
                    PermissionUtil.Companion.requestGroupPermissions(FutureAppointmentFragment.this.getContext(), permissionGroup, this.permissionLauncher);
                } else {
                    showNotificationSettingsDialog(context);
                }
            }
        }

        private void onPermissionResult(Map<String, Boolean> result) {
            // After a grant, requestNotificationPermission runs again and follows whichever branch
            // the system's notification state now selects. With no grant at all the settings offer
            // is shown.
            if (result.containsValue(Boolean.TRUE)) {
                //If any permission was granted
                requestNotificationPermission();
            } else {
                //Notifications were denied, offer to open the notification settings
                showNotificationSettingsDialog(FutureAppointmentFragment.this.getContext());
            }
        }

        /**
         * Called from the fragment's bindViewModel each time the view is bound.
         */
        private void bindViewModel(FutureAppointmentViewModel viewModel) {
            PEBindingManager.unbindAll(this);
            // Bound with this helper as owner, so unbindAll clears only its own earlier
            // binding.
            viewModel.notificationPromptEvent.bind(this, NotificationPermissionHelper::requestNotificationPermission);
        }

        /**
         * Choosing yes opens the app's notification settings screen. The package and uid are
         * supplied under the plain app_package and app_uid keys, and the package also under the
         * android.provider.extra.APP_PACKAGE key.
         */
        private void showNotificationSettingsDialog(Context context) {
            AlertDialogHelper.showAlertDialog(context, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationonsblockedtext,
                    R.string.wp_generic_yes, R.string.wp_generic_no, new AlertDialogHelper.DialogActionListener() {
                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            //If they don't press yes, do nothing
                        }

                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            //If they press yes, open settings for PNs with the AppPackage, AppUid, and AppPackage
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("app_package", context.getPackageName());
                            intent.putExtra("app_uid", context.getApplicationInfo().uid);
                            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());

                            startActivity(intent);
                        }
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            //Do nothing
                        }
                    });
        }
    }
}
