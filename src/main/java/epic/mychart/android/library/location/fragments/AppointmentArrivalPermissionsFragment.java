/*
 * Runs a setup screen where the user grants what appointment arrival needs: Bluetooth (only when
 * the current server has passkey enabled), exact alarms (Android 12 and up), and location
 * permission plus location services. Each card is redrawn by an update method that reads live
 * device state. Those methods run when the view is built, when an activity result comes back, and
 * when a system broadcast reports a state change. Every card update ends in updateEnableButton,
 * which enables the confirm button only when all prerequisites are met. Confirming turns arrival
 * on, saves the device and finishes the activity opted in; declining finishes it opted out.
 */
package epic.mychart.android.library.location.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.permissions.PermissionProminentDisclosure;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.google.android.gms.common.api.ResolvableApiException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsRequests;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.location.AppointmentArrivalNavigator;
import epic.mychart.android.library.location.DeviceLocationProvider;
import epic.mychart.android.library.location.interfaces.ArrivalLocationListener;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.ThisDevice;

import java.util.Optional;

/**
 * Create it through newInstance so the user context argument exists for theming and dialogs. The
 * host activity should implement IComponentHost, or learn-more dialogs never appear.
 */
public class AppointmentArrivalPermissionsFragment extends Fragment {
    /**
     * Set in onAttach only when the context implements the interface; otherwise it stays null and
     * showLearnMoreDialog builds its dialog without showing it.
     */
    private IComponentHost componentHost;

    private MyChartTextView instructionsText;

    private View bluetoothCard;
    private ImageView bluetoothImage;
    private MyChartTextView bluetoothText;
    private LegacyCoreButton turnOnBluetoothButton;
    private View bluetoothConfirmationView;
    private MyChartTextView bluetoothConfirmationText;
    private LegacyCoreButton bluetoothLearnMoreButton;

    private View exactAlarmCard;
    private ImageView exactAlarmImage;
    private MyChartTextView exactAlarmText;
    private LegacyCoreButton exactAlarmButton;
    private View exactAlarmConfirmation;
    private MyChartTextView exactAlarmConfirmationText;
    private LegacyCoreButton exactAlarmLearnMoreButton;

    private ImageView locationImage;
    private MyChartTextView locationText;
    private LegacyCoreButton locationButton;
    private View locationConfirmationLocationView;
    private MyChartTextView locationConfirmationLocationText;
    private View locationConfirmationPreciseView;
    private MyChartTextView locationConfirmationPreciseText;
    private View locationWarningLocationView;
    private MyChartTextView locationWarningLocationText;
    private View locationWarningPreciseView;
    private MyChartTextView locationWarningPreciseText;
    private LegacyCoreButton locationLearnMoreButton;
    private MyChartTextView locationAlwaysInstructionView;
    private LinearLayout locationAlwaysWarningContainer;
    private ImageView locationAlwaysWarningIcon;
    private MyChartTextView locationAlwaysWarningMessage;

    private LegacyCoreButton enableButton;
    private LegacyCoreButton declineButton;

    /**
     * Registered in onCreate and removed in onDestroy, so it lives longer than the view. The
     * getContext check drops broadcasts that arrive while detached, before the update methods call
     * requireContext.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getContext() == null) return;
            // Each action maps to the one card it can change; any other action falls through with
            // no effect.
            switch (BroadcastGlobalsKt.getBroadcastAction(intent)) {
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    // Passes false, unlike the first draw in onCreateView, which passes true.
                    updateLocationCards(false);
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    updateBluetoothCard();
                    break;

                // The filter adds this action only on Android 12 and up, so older devices never
                // deliver it here.
                case "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED":
                    updateExactAlarmCard();
                    break;
            }
        }
    };

    /**
     * One shared instance supplies every label and the predicates that decide which location views
     * are visible.
     */
    private final ArrivalPermissionText strings = ArrivalPermissionText.INSTANCE;

    /**
     * Called only from onLocationEnabled, after the user confirms arrival, so listeners hear of
     * the new settings before the activity closes.
     */
    private static void sendSettingsChangedBroadcast(@NonNull Context context) {
        BroadcastManager.sendBroadcastAction(context, "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_SETTINGS_CHANGED");
    }

    /**
     * The filter is built at registration, so its passkey and SDK checks are evaluated once for
     * each fragment instance.
     */
    private void registerStateReceiver(@NonNull Context context) {
        BroadcastManager.registerReceiver(context, broadcastReceiver, createStateIntentFilter());
    }

    private void unregisterStateReceiver(@NonNull Context context) {
        BroadcastManager.unregisterReceiver(context, broadcastReceiver);
    }

    /**
     * Returns without any callback when Play Services is unavailable, leaving the cards as they
     * were. Otherwise it connects the shared location provider with this fragment as owner. Every
     * callback except onLocationChanged ends in a redraw of the location cards, either directly or
     * after the system location settings dialog returns.
     */
    private void checkLocationSettings() {
        if (!AccountSettingsRequests.isPlayServicesAvailable(getContext(), true)) return;
        DeviceLocationProvider.getInstance(getContext())
                .connectWithListener(this, new ArrivalLocationListener() {
                    @Override
                    public void onConnected() {
                        updateLocationCards(false);
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        // not needed
                    }

                    @Override
                    public void onConnectionFailed(ResolvableApiException resolvable) {
                        // A resolvable failure carries a system dialog that asks the user to turn
                        // on location; its result comes back through locationSettingsLauncher to
                        // onLocationSettingsResult. If building or launching that request throws,
                        // it is handled like a suspension so the cards still refresh.
                        try {
                            IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(resolvable.getResolution().getIntentSender()).build();
                            locationSettingsLauncher.launch(intentSenderRequest);
                        } catch (Exception e) {
                            onConnectionSuspended();
                        }
                    }

                    @Override
                    public void onConnectionSuspended() {
                        updateLocationCards(false);
                    }
                });
    }

    /**
     * The result code is ignored: the card rereads the adapter and permission state, so a refusal
     * simply leaves the turn-on button visible.
     */
    private void onBluetoothEnableResult(ActivityResult result) {
        updateBluetoothCard();
    }

    /**
     * The result code is ignored here too; whatever the user chose in the dialog is read back from
     * the current permission status.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        updateLocationCards(false);
    }

    /**
     * Runs on return from the app settings screen opened in onSkipped. If location services are
     * still off, the settings check runs next; otherwise the cards redraw from the current status.
     */
    private void onLocationPermissionResult(ActivityResult result) {
        if (locationAlwaysInstructionView.getVisibility() == View.VISIBLE) {
            locationAlwaysInstructionView.setVisibility(View.GONE);
        }
        if (LocationUtil.getLocationPermissionStatus(requireContext()) == LocationUtil.LocationPermissionStatus.MISSING_LOCATION_SERVICE) {
            checkLocationSettings();
        } else {
            updateLocationCards(false);
        }
    }

    /**
     * All launchers are registered as field initializers, so they exist before the fragment
     * reaches the started state, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<IntentSenderRequest> locationSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            this::onLocationSettingsResult);

    /**
     * Launched only after the Bluetooth permission group is granted, to show the system prompt
     * that turns the adapter on.
     */
    private final ActivityResultLauncher<Intent> bluetoothEnableLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onBluetoothEnableResult);

    /**
     * Opens the app's settings page; it is used only when the location disclosure is skipped.
     */
    private final ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        this::onLocationPermissionResult);

    /**
     * Location provider changes are always watched. Bluetooth state is watched only when passkey
     * is enabled, which matches when the Bluetooth card is shown. Exact alarm permission changes
     * are watched only on Android 12 and up, where that permission exists.
     */
    private IntentFilter createStateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        if (WebServer.getCurrent().isPasskeyEnabled()) {
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            filter.addAction("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");
        }
        return filter;
    }

    /**
     * The user context is stored in the arguments so it survives re-creation; getUserContext reads
     * it back under the same key.
     */
    public static AppointmentArrivalPermissionsFragment newInstance(UserContext userContext) {
        AppointmentArrivalPermissionsFragment fragment = new AppointmentArrivalPermissionsFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("userContext", userContext);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement the interface are still accepted, but learn-more dialogs are
        // then never shown.
        if (context instanceof IComponentHost) {
            componentHost = ((IComponentHost) context);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here rather than in onCreateView keeps the receiver active when the view is
        // rebuilt; the Optional skips registration if no context is attached.
        Optional.ofNullable(getContext())
                .ifPresent(this::registerStateReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are looked up once for each view creation. Every update method dereferences these
        // fields, so none of them may run before this method.
        View view = inflater.inflate(R.layout.wp_apt_arrival_permissions_fragment, container, false);

        instructionsText = view.findViewById(R.id.wp_instructions_text_view);

        bluetoothCard = view.findViewById(R.id.wp_bluetooth_card);
        bluetoothImage = view.findViewById(R.id.wp_bluetooth_image_view);
        bluetoothText = view.findViewById(R.id.wp_bluetooth_text_view);
        turnOnBluetoothButton = view.findViewById(R.id.wp_turn_on_bluetooth_button);
        bluetoothConfirmationView = view.findViewById(R.id.wp_bluetooth_confirmation_view);
        bluetoothConfirmationText = view.findViewById(R.id.wp_bluetooth_confirmation_text_view);
        bluetoothLearnMoreButton = view.findViewById(R.id.wp_bluetooth_learn_more_button);

        exactAlarmCard = view.findViewById(R.id.wp_exact_alarm_card);
        exactAlarmImage = view.findViewById(R.id.wp_exact_alarm_image_view);
        exactAlarmText = view.findViewById(R.id.wp_exact_alarm_text_view);
        exactAlarmButton = view.findViewById(R.id.wp_turn_on_exact_alarm_button);
        exactAlarmConfirmation = view.findViewById(R.id.wp_exact_alarm_confirmation_view);
        exactAlarmConfirmationText = view.findViewById(R.id.wp_exact_alarm_confirmation_text_view);
        exactAlarmLearnMoreButton = view.findViewById(R.id.wp_exact_alarm_learn_more_button);

        locationImage = view.findViewById(R.id.wp_location_image_view);
        locationText = view.findViewById(R.id.wp_location_text_view);
        locationButton = view.findViewById(R.id.wp_turn_on_location_button);
        locationConfirmationLocationView = view.findViewById(R.id.wp_location_confirmation_view_location);
        locationConfirmationLocationText = view.findViewById(R.id.wp_location_confirmation_location_text_view);
        locationConfirmationPreciseView = view.findViewById(R.id.wp_location_confirmation_view_precise);
        locationConfirmationPreciseText = view.findViewById(R.id.wp_location_confirmation_precise_text_view);
        locationWarningLocationView = view.findViewById(R.id.wp_location_warning_view_location);
        locationWarningLocationText = view.findViewById(R.id.wp_location_warning_location_text_view);
        locationWarningPreciseView  = view.findViewById(R.id.wp_location_warning_view_precise);
        locationWarningPreciseText = view.findViewById(R.id.wp_location_warning_precise_text_view);
        locationLearnMoreButton = view.findViewById(R.id.wp_location_learn_more_button);
        locationAlwaysInstructionView = view.findViewById(R.id.wp_location_always_permission_instruction_view);
        locationAlwaysWarningContainer = view.findViewById(R.id.wp_location_always_permission_warning_container);
        locationAlwaysWarningIcon = view.findViewById(R.id.wp_location_always_permission_warning_icon);
        locationAlwaysWarningMessage = view.findViewById(R.id.wp_location_always_permission_warning_message);

        enableButton = view.findViewById(R.id.wp_enable_button);
        declineButton = view.findViewById(R.id.wp_decline_button);

        // The order matters. Tinting needs the image views already bound. The three updates run
        // after bindTexts because updateLocationCards overwrites the location button and warning
        // texts with status-specific values.
        setClickListeners();
        applyBrandedTint(view);

        bindTexts();

        updateBluetoothCard();
        updateExactAlarmCard();
        // True is passed only here, on the first draw; every later refresh passes false.
        updateLocationCards(true);
        return view;
    }

    /**
     * Each button forwards to one action. The decline button does more than close: it goes through
     * requestLocationFeature, which may save the device first.
     */
    private void setClickListeners() {
        turnOnBluetoothButton.setOnClickListener(this::onBluetoothButtonClicked);
        bluetoothLearnMoreButton.setOnClickListener(this::onBluetoothLearnMoreClicked);

        exactAlarmButton.setOnClickListener(this::onExactAlarmButtonClicked);
        exactAlarmLearnMoreButton.setOnClickListener(this::onExactAlarmLearnMoreClicked);

        locationButton.setOnClickListener(this::onLocationButtonClicked);
        locationLearnMoreButton.setOnClickListener(this::onLocationLearnMoreClicked);

        enableButton.setOnClickListener(this::onLocationEnableClicked);
        declineButton.setOnClickListener(this::onLocationDeclineClicked);
    }

    private void onExactAlarmLearnMoreClicked(View view) {
        showLearnMoreDialog(LearnMoreType.EXACT_ALARM);
    }

    private void onBluetoothButtonClicked(View view) {
        requestBluetoothPermission();
    }

    private void onBluetoothLearnMoreClicked(View view) {
        showLearnMoreDialog(LearnMoreType.BLUETOOTH);
    }

    private void onLocationEnableClicked(View view) {
        enableLocationArrival();
    }

    private void onLocationDeclineClicked(View view) {
        requestLocationFeature();
    }

    private void onLocationButtonClicked(View view) {
        requestLocationPermissions();
    }

    private void onLocationLearnMoreClicked(View view) {
        showLearnMoreDialog(LearnMoreType.LOCATION);
    }

    private void onExactAlarmButtonClicked(View view) {
        openExactAlarmSettings();
    }

    /**
     * Asks for the Bluetooth beacon permission group; once it is granted, the system
     * enable-Bluetooth prompt follows and its result redraws the card. A permanent denial shows
     * the given error under the location error title. Skip and dismiss leave the card unchanged,
     * and cancel redraws it.
     */
    private void requestBluetoothPermission() {
        PermissionUtil.requestPermissionGroupWithBehaviorAndFlag((MyChartActivity) getActivity(),
                PermissionGroup.BLUETOOTH_BEACONS,
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                R.string.wp_permissions_location_error_title,
                R.string.wp_appointment_arrival_permissions_activity_bluetooth_error_android,
                false, new PermissionUtil.PermissionResultCallback() {
                    @Override
                    public void onSkip() {

                    }

                    @Override
                    public void onGranted() {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        bluetoothEnableLauncher.launch(enableBtIntent);
                    }

                    @Override
                    public void onDismiss() {

                    }

                    @Override
                    public void onCancel() {
                        updateBluetoothCard();
                    }
                });
    }


    /**
     * Picks the next step from the current status. If services are off, the settings check runs.
     * If only precise location is missing, the permission request runs directly. In any other case
     * the location disclosure is shown first.
     */
    private void requestLocationPermissions() {
        LocationUtil.LocationPermissionStatus locationPermissionStatus = LocationUtil.getLocationPermissionStatus(requireContext());

        if (locationPermissionStatus == LocationUtil.LocationPermissionStatus.MISSING_LOCATION_SERVICE) {
            checkLocationSettings();
            return;
        }

        if (locationPermissionStatus == LocationUtil.LocationPermissionStatus.MISSING_PRECISE_LOCATION_PERMISSION) {
            requestPreciseLocation();
            return;
        }

        PermissionProminentDisclosure disclosure = PermissionProminentDisclosure.LOCATION;
        // The core helper handles the disclosure for the location permission set. Completing it
        // leads to the permission request. Skipping sends the user to app settings, and the return
        // from there lands in onLocationPermissionResult.
        com.brivitra.patientengagement.core.permissions.PermissionUtil.requestPermissionsWithDisclosure(requireActivity(),
                disclosure.getPermissions(), false, new IOnProminentDisclosuresCompleted() {
                    @Override
                    public void onCompleted() {
                        // The disclosure was agreed to (core's helper only shows it): ask for the permissions now.
                        requestPreciseLocation();
                    }

                    @Override
                    public void onSkipped() {
                        Intent intent = PermissionUtil.createAppSettingsIntent(requireContext());
                        permissionLauncher.launch(intent);
                    }
                });
    }

    /**
     * Does nothing unless the host is the activity type that the permission helper takes.
     */
    private void requestPreciseLocation() {
        if (!(getActivity() instanceof MyChartActivity)) {
            return;
        }

        int errorMessageRes;
        // On Android 12 and up, users can grant approximate location instead of precise, so that
        // platform gets the precise-specific denial message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            errorMessageRes = R.string.wp_appointment_arrival_permissions_activity_location_error_android_precise;
        } else {
            errorMessageRes = R.string.wp_appointment_arrival_permissions_activity_location_error_android;
        }

        PermissionUtil.requestPermissionGroupWithBehaviorAndFlag((MyChartActivity) getActivity(),
                PermissionGroup.APPOINTMENT_ARRIVAL_LOCATION,
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                R.string.wp_permissions_location_error_title,
                errorMessageRes,
                false,
                new PermissionUtil.PermissionResultCallback() {
                    @Override
                    public void onSkip() {
                        updateLocationCards(false);
                    }

                    @Override
                    public void onGranted() {
                        // The permission is granted, but location services may still be off, so
                        // the settings check runs and its callbacks redraw the cards.
                        checkLocationSettings();
                    }

                    @Override
                    public void onDismiss() {
                        updateLocationCards(false);
                    }

                    @Override
                    public void onCancel() {
                        updateLocationCards(false);
                    }
                });
    }

    /**
     * Does nothing below Android 12, where this settings action doesn't exist. No result is
     * collected, so the card refreshes only when the permission-state broadcast arrives.
     */
    private void openExactAlarmSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { return; }

        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(settingsIntent);
    }

    /**
     * Labels are set once for each view. The location texts depend on the status read here, and
     * updateLocationCards rewrites the warning and button text on each later redraw.
     */
    private void bindTexts() {
        instructionsText.setText(strings.getPermissionInstructions(requireContext()));

        bluetoothText.setText(strings.getBluetoothName(requireContext()));
        bluetoothText.setContentDescription(strings.getBluetoothNameAccessibility(requireContext()));
        turnOnBluetoothButton.setText(strings.getBluetoothButtonText(requireContext()));
        bluetoothConfirmationText.setText(strings.getBluetoothConfirmationText(requireContext()));
        bluetoothLearnMoreButton.setText(strings.getLearnMoreButtonText(requireContext()));

        exactAlarmText.setText(strings.getExactAlarmTitle(requireContext()));
        exactAlarmConfirmationText.setText(strings.getExactAlarmConfirmationText(requireContext()));
        exactAlarmLearnMoreButton.setText(strings.getLearnMoreButtonText(requireContext()));
        exactAlarmButton.setText(strings.getExactAlarmButtonText(requireContext()));

        LocationUtil.LocationPermissionStatus locationPermissionStatus = LocationUtil.getLocationPermissionStatus(requireContext());
        locationText.setText(strings.getLocationPermissionTitle(requireContext()));
        locationAlwaysInstructionView.setText(strings.getPreciseLocationInstructions(requireContext()));
        locationAlwaysWarningMessage.setText(strings.getLocationWarningText(requireContext(), locationPermissionStatus));

        locationConfirmationLocationText.setText(strings.getAlwaysLocationConfirmationText(requireContext()));
        locationConfirmationPreciseText.setText(strings.getLocationConfirmationText(requireContext()));
        locationWarningLocationText.setText(strings.getAlwaysLocationErrorText(requireContext()));
        locationWarningPreciseText.setText(strings.getPreciseLocationConfirmationError(requireContext()));

        locationButton.setText(strings.getLocationButtonText(requireContext(), locationPermissionStatus));
        locationLearnMoreButton.setText(strings.getLearnMoreButtonText(requireContext()));

        enableButton.setText(strings.getEnableButtonText(requireContext()));
        declineButton.setText(strings.getDeclineButtonText(requireContext()));
    }

    /**
     * Returns quietly when detached. The default branch keeps message assigned on every path,
     * although all three enum values have their own case.
     */
    private void showLearnMoreDialog(@NonNull LearnMoreType type) {
        Context context = getContext();
        if (context == null) { return; }

        String message;
        switch (type) {
            case BLUETOOTH:
                message = strings.getBluetoothLearnMoreText(requireContext());
                break;
            case EXACT_ALARM:
                message = strings.getExactAlarmLearnMoreText(requireContext());
                break;
            case LOCATION:
                message = strings.getLocationLearnMoreText(requireContext());
                break;
            default:
                message = "";
                break;
        }

        // The alert is built with the stored user context, which may be null. It is shown through
        // the host's navigation, so without a component host it is never displayed.
        AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlert(context,
                getUserContext(),
                null,
                message,
                true);
        dialog.setOkButton(context, null);

        if (componentHost != null) {
            componentHost.navigateTo(dialog, NavigationType.ALERT);
        }
    }

    /**
     * The arrival flag is set locally before the save, and the result of the save does not matter.
     * Success, failure and error all go on to onLocationEnabled, so the flow finishes opted in
     * whatever the server answered.
     */
    private void enableLocationArrival() {
        LocationUtil.setArrivalEnabled(true);
        AccountSettingsRequests.saveDevice(ThisDevice.getDevice(), false, new AccountSettingsRequests.SaveDeviceCallback() {
            @Override
            public void onSaveSucceeded() {
                onLocationEnabled();
            }

            @Override
            public void onSaveFailed() {
                onLocationEnabled();
            }

            @Override
            public void onError(@NonNull MyChartError error) {
                onLocationEnabled();
            }
        });
    }

    /**
     * Hides the card when passkey is off. Otherwise the confirmation shows only when the adapter
     * is on and the beacon permission group is granted; if either is missing, the button comes
     * back. The enable button is recomputed at the end, as every card update does.
     */
    private void updateBluetoothCard() {
        if (!WebServer.getCurrent().isPasskeyEnabled()) {
            bluetoothCard.setVisibility(View.GONE);
        } else {
            bluetoothCard.setVisibility(View.VISIBLE);
            if (LocationUtil.isBluetoothEnabled(requireContext()) && com.brivitra.patientengagement.core.permissions.PermissionUtil.isGroupGranted(requireContext(), PermissionGroup.BLUETOOTH_BEACONS)) {
                bluetoothConfirmationView.setVisibility(View.VISIBLE);
                turnOnBluetoothButton.setVisibility(View.GONE);
            } else {
                turnOnBluetoothButton.setText(strings.getBluetoothButtonText(requireContext()));
                turnOnBluetoothButton.setVisibility(View.VISIBLE);
                bluetoothConfirmationView.setVisibility(View.GONE);
            }
        }
        updateEnableButton();
    }

    /**
     * The card exists only on Android 12 and up. There, the confirmation shows once exact alarms
     * may be scheduled; otherwise the settings button shows.
     */
    private void updateExactAlarmCard() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            exactAlarmCard.setVisibility(View.GONE);
        } else {
            exactAlarmCard.setVisibility(View.VISIBLE);
            if (LocationUtil.canScheduleExactAlarms(requireContext())) {
                exactAlarmConfirmation.setVisibility(View.VISIBLE);
                exactAlarmButton.setVisibility(View.GONE);
            } else {
                exactAlarmButton.setVisibility(View.VISIBLE);
                exactAlarmConfirmation.setVisibility(View.GONE);
            }
        }
        updateEnableButton();
    }

    /**
     * suppressWarnings is passed to each predicate on strings, and each predicate decides one view
     * by itself, so several views may be visible at once. The turn-on button depends only on the
     * status, not on suppressWarnings.
     */
    private void updateLocationCards(boolean suppressWarnings) {
        LocationUtil.LocationPermissionStatus permission = LocationUtil.getLocationPermissionStatus(requireContext());

        // Texts are refreshed first because the status can differ from the one bindTexts read.
        locationAlwaysWarningMessage.setText(strings.getLocationWarningText(requireContext(), permission));
        locationButton.setText(strings.getLocationButtonText(requireContext(), permission));

        // hide all location views, then show the ones that apply to the current state
        locationAlwaysInstructionView.setVisibility(View.GONE);
        locationAlwaysWarningContainer.setVisibility(View.GONE);
        locationConfirmationLocationView.setVisibility(View.GONE);
        locationConfirmationPreciseView.setVisibility(View.GONE);
        locationWarningLocationView.setVisibility(View.GONE);
        locationWarningPreciseView.setVisibility(View.GONE);
        locationButton.setVisibility(View.GONE);

        if (strings.shouldShowPrecisePrompt(suppressWarnings, permission)) {
            locationAlwaysInstructionView.setVisibility(View.VISIBLE);
        }
        if (strings.shouldShowBluetoothPrompt(suppressWarnings, permission)) {
            locationAlwaysWarningContainer.setVisibility(View.VISIBLE);
        }
        if (strings.needsBackgroundLocationPermission(requireContext(), suppressWarnings, permission)) {
            locationConfirmationLocationView.setVisibility(View.VISIBLE);
        }
        if (strings.isLocationPermissionSatisfied(requireContext(), suppressWarnings, permission)) {
            locationConfirmationPreciseView.setVisibility(View.VISIBLE);
        }
        if (strings.needsBackgroundLocationSettings(requireContext(), suppressWarnings, permission)) {
            locationWarningLocationView.setVisibility(View.VISIBLE);
        }
        if (strings.needsLocationPermission(requireContext(), suppressWarnings, permission)) {
            locationWarningPreciseView.setVisibility(View.VISIBLE);
        }

        // The button shows whenever a prerequisite is missing, whatever the warning flag is.
        if (strings.isPrerequisiteMissing(permission)) {
            locationButton.setVisibility(View.VISIBLE);
        }


        updateEnableButton();
    }

    /**
     * Reads every state fresh instead of relying on card visibility, so the result is correct even
     * when only one card's update calls it.
     */
    private void updateEnableButton() {
        LocationUtil.LocationPermissionStatus permissionStatus =
                LocationUtil.getLocationPermissionStatus(requireContext());

        boolean locationConditionsMet = permissionStatus == LocationUtil.LocationPermissionStatus.ALL_PREREQUISITE_MET;
        // With passkey off, Bluetooth counts as met, which matches its hidden card.
        boolean btConditionsMet = !WebServer.getCurrent().isPasskeyEnabled() ||
                                  (LocationUtil.isBluetoothEnabled(requireContext()) &&
                                      com.brivitra.patientengagement.core.permissions.PermissionUtil.isGroupGranted(requireContext(), PermissionGroup.BLUETOOTH_BEACONS));
        boolean exactAlarmConditionsMet = LocationUtil.canScheduleExactAlarms(requireContext());
        // one bit per met prerequisite; the button is enabled only when all three are set
        int completedConfigSteps = (locationConditionsMet ? 1 << 1 : 0) |
                (btConditionsMet ? 1 << 0 : 0) |
                (exactAlarmConditionsMet ? 1 << 2 : 0);

        // For example, location and Bluetooth met without exact alarm permission gives 2 | 1 = 3,
        // so the button stays disabled and the label builder receives 3. All three met gives 7.
        enableButton.setContentDescription(strings.buildEnableButtonLabel(requireContext(), completedConfigSteps));
        enableButton.setDisabled(completedConfigSteps != 7);
    }

    /**
     * Unregisters the same receiver instance that onCreate registered; it is skipped when no
     * context is attached.
     */
    @Override
    public void onDestroy() {
        Optional.ofNullable(getContext())
                .ifPresent(this::unregisterStateReceiver);
        super.onDestroy();
    }

    /**
     * Returns null when the fragment was created without newInstance, so applyBrandedTint and the
     * alert must cope with null.
     */
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return getArguments().getParcelable("userContext");
        }
        return null;
    }

    /**
     * Skips tinting when the user context, its organization or its theme is absent, which leaves
     * the drawables in their layout colors. The warning icon is set to black only when a theme
     * exists.
     */
    private void applyBrandedTint(@NonNull View rootView) {
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = getUserContext().getOrganization().getTheme();

        if (theme != null) {

            UiUtil.tintDrawable(bluetoothImage.getDrawable(),
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            UiUtil.tintDrawable(exactAlarmImage.getDrawable(),
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            UiUtil.tintDrawable(locationImage.getDrawable(),
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            locationAlwaysWarningIcon.setColorFilter(Color.BLACK);
        }
    }

    /**
     * If the user already turned the feature off, the activity finishes at once. Otherwise the
     * device is saved first, and every outcome of that save finishes opted out.
     */
    private void requestLocationFeature() {
        LocationUtil.ArrivalFeatureStatus status = LocationUtil.getArrivalFeatureStatus();
        if (status == LocationUtil.ArrivalFeatureStatus.FEATURE_USER_DISABLED) {
            finishActivity(false);
        } else {
            AccountSettingsRequests.saveDevice(ThisDevice.getDevice(), false, new AccountSettingsRequests.SaveDeviceCallback() {
                @Override
                public void onSaveSucceeded() {
                    finishActivity(false);
                }

                @Override
                public void onSaveFailed() {
                    finishActivity(false);
                }

                @Override
                public void onError(@NonNull MyChartError error) {
                    finishActivity(false);
                }
            });
        }
    }

    /**
     * The arrival choice goes to the navigator only for AppCompatActivity hosts. Once an activity
     * is attached, it finishes in every case.
     */
    private void finishActivity(boolean arrivalOptIn) {
        Activity activity = getActivity();
        if (activity == null) { return; }

        if (activity instanceof AppCompatActivity) {
            AppointmentArrivalNavigator.handleArrivalChoice((AppCompatActivity) activity, arrivalOptIn);
        }

        activity.finish();
    }

    /**
     * Announces the changed arrival settings, starts the location provider and closes the flow as opted in.
     */
    private void onLocationEnabled() {
        Optional.ofNullable(getContext())
                .ifPresent(AppointmentArrivalPermissionsFragment::sendSettingsChangedBroadcast);

        // Connects while the fragment is still attached, just before the activity is told to
        // finish.
        DeviceLocationProvider.getInstance(getContext()).connect(this);
        finishActivity(true);
    }

    /**
     * Chooses which learn-more text showLearnMoreDialog displays.
     */
    private enum LearnMoreType {
        BLUETOOTH,
        EXACT_ALARM,
        LOCATION
    }
}
