/*
 * Drives the health-data linking screen for either Health Connect or Google Fit. It loads account
 * info for the chosen source, builds toggleable data-type rows and linked-device rows, links or
 * unlinks the account with the server, collects platform permissions, and runs manual syncs whose
 * outcome is passed back through a shared result intent. onCreate resolves the source and starts
 * loading; once the needed account-info loads finish, continueAfterLoad and runWorkflow choose a
 * path from the workflow passed in the arguments. The enabled and disabled row-id sets, linkedId
 * and the Google tokens are state that the link, permission and sync steps all read and write, and
 * scheduleSyncJob copies that state into the background job bundle. Package-level dialog listeners
 * call back into removeLinkedDevice, requestNewPermissions and applyPermissionsAndSync.
 */
package epic.mychart.android.library.externalaccounts.shared.healthlinks;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.health.connect.client.HealthConnectClient;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.permissions.PermissionProminentDisclosure;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButtonSet;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitErrorReporter;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitLinkResult;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitScope;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingsSyncResult;
import epic.mychart.android.library.externalaccounts.shared.healthdata.FlowsheetSyncTask;
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataChecker;
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncService;
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountErrorListener;
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountLoadListener;
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountSuccessListener;
import epic.mychart.android.library.externalaccounts.shared.interfaces.FlowsheetSyncCallback;
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo;
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLinker;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLookup;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetMetricMapper;
import epic.mychart.android.library.fragments.BaseFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.AuditLogEntry;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.reflect.KClass;

/**
 * Fragment showing the primary health data manager screen for Health Connect and Google Fit.
 */
public class HealthLinksFragment extends BaseFragment {

    /**
     * The platform this screen works against. onCreate sets it from HealthConnectUtils.getSource,
     * and broadcastDeviceSource can later switch it to Health Connect during onboarding or when an
     * unlinked Google Fit source gives way to an available Health Connect. Row lookups,
     * account-info lookups, display names and the sync path all key off its current value, so a
     * switch changes them all at once.
     */
    private FlowsheetReadingExternalSource externalSource;
    /**
     * Created on first use in requestHealthConnectPermissions. If getOrCreate throws, that request
     * returns without asking for anything and the field stays null. The background-access
     * disclosure callback also hands this field to HealthConnectUtils.checkPermissions.
     */
    private HealthConnectClient healthConnectClient;

    /**
     * loadingView and rootView are shown alternately: showLoadingState, showDataLoadError and
     * showSyncingState hide rootView behind loadingView, and showLinkedContent reverses that.
     * loadingMessage and loadingProgress tell those three states apart.
     */
    private View loadingView;
    private TextView loadingMessage;
    private ProgressBar loadingProgress;
    private View rootView;
    /**
     * Tap target that starts Google Fit linking through confirmExistingConnection.
     * updateLinkedButtons hides it once a Google Fit source is linked and shows it again when
     * unlinked.
     */
    private View googleFitContainer;
    /**
     * Its checked state mirrors wifiOnly. It is set from the stored value in onCreateView and
     * flipped in onDataSwitchToggled.
     */
    private SwitchCompat dataSwitch;
    private View dataSwitchRoot;
    private TextView syncSourceText;
    private TextView helpTextView;
    private ImageView connectingImage;
    private ImageView deviceImage;
    /**
     * While a server link call is outstanding this root is INVISIBLE. It becomes VISIBLE after
     * success or failure, and GONE once the account is unlinked.
     */
    private LinearLayout availableRowsRoot;
    private TextView availableRowsHeader;
    private LinearLayout availableRows;
    private LinearLayout onboardingBanner;
    private TextView checkPermissionsHelpText;
    private TextView lastSyncText;
    /**
     * Holds one inflated row per linked device from buildLinkedDevices. removeLinkedDevice slides
     * a row out and removes it, and on failure puts it back.
     */
    private LinearLayout linkedDevicesRoot;
    private TextView linkedDevicesHeader;
    /**
     * Holds the launch-settings and disconnect buttons that are shown only in the linked state.
     */
    private LegacyCoreButtonSet connectedButtonSet;
    private LegacyCoreButton linkHealthConnectButton;
    private LegacyCoreButton launchHealthConnectButton;
    private LegacyCoreButton disconnectButton;

    /**
     * Created in onCreate from the fragment's context. It is queried for the linked flag, the
     * linked id, the stored refresh token, the saved enabled and disabled row ids and the Wi-Fi
     * setting, and it is asked to schedule, request permissions for or stop background syncing.
     */
    private HealthDataChecker healthDataManager;
    /**
     * Built by buildGoogleSignInOptions from runWorkflow, only for a Google Fit source or the
     * onboarding workflow. revokeAccess and getSignInIntent are called on it later, so those paths
     * depend on runWorkflow having built it first.
     */
    private GoogleSignInClient googleSignInClient;

    /**
     * True when account info for the source was already cached at onCreate, or once
     * dataLoadCallback reports success. When true, loadExternalData does nothing and onViewCreated
     * runs the workflow. When false, onCreateView shows the loading view and the load callback
     * continues the flow instead.
     */
    private boolean fragmentReady = false;
    /**
     * Starts true. loadExternalData sets it to false only while the extra Health Connect load for
     * a Google Fit source is outstanding, and googleFitLoadCallback sets it back.
     * continueAfterLoad proceeds only when this and fragmentReady are both true, so whichever of
     * the two loads finishes last carries the flow on.
     */
    private boolean skipInitialLoad = true;
    /**
     * Blocks startManualSync from starting a second sync while one is running. It is cleared in
     * both sync callbacks and when account info is missing. The accessibility delegate reads it to
     * pick the syncing or idle description.
     */
    private boolean syncing;
    /**
     * Set after a successful server link and cleared when a manual sync finishes or finds nothing
     * to sync. Outside callers read it through isSyncPending.
     */
    private boolean syncPending;
    /**
     * Read from healthDataManager in onCreate and flipped by the data switch. buildSyncJobBundle
     * stores it as 1 or 0, and both manual sync calls receive it directly.
     */
    private boolean wifiOnly;

    /**
     * Google Fit link data. accountEmail comes from the signed-in account. refreshToken, syncToken
     * and lastSyncTime come from the auth-code exchange, and refreshToken is otherwise refilled
     * from healthDataManager when it is empty. resetSyncState clears all four before any relink.
     */
    private String accountEmail = "";
    private String linkedId;
    private String refreshToken = "";
    private String syncToken = "";
    private long lastSyncTime = 0L;
    /**
     * Filled in onCreate. clientId and clientSecret feed the sign-in options, the auth-code
     * exchange and the sync job. orgId concatenated with wprId is the value stored under the
     * linked-user preference key after a link.
     */
    private String clientId = "";
    private String clientSecret = "";
    private String orgId = "";
    private String wprId = "";

    /**
     * deviceRowTexts maps a row id to that row's subtitle view. rowSwitches maps a row id to its
     * switch and only gets entries for non-Health-Connect rows, because Health Connect rows hide
     * their switch. buildDataTypeRows clears and refills both maps.
     */
    private final Map deviceRowTexts = new HashMap();
    private final Map rowSwitches = new HashMap();
    /**
     * requestedDataTypes holds the allowed row ids from account info. The methods that change the
     * other two sets move a row out of one when adding it to the other, so no row is in both. A
     * requested row can also be in neither, which is how requestHealthConnectPermissions picks the
     * rows still to ask for.
     */
    private final Set requestedDataTypes = new HashSet();
    private final Set enabledDataTypes = new HashSet();
    private final Set disabledDataTypes = new HashSet();
    /**
     * Google scopes recorded at the last sign-in. handleSignInAccount compares a new account's
     * scopes against this set to find rows whose scope was just granted, then replaces the set's
     * contents.
     */
    private final Set grantedScopes = new HashSet();

    /**
     * Taken from the fragment arguments in onCreate. runWorkflow and determinePostLinkingAlert set
     * it back to OTHER after acting on most values, so each special workflow is handled once.
     */
    private HealthLinksActivity.SourceWorkflow workflow = HealthLinksActivity.SourceWorkflow.OTHER;
    /**
     * Chosen by determinePostLinkingAlert and consumed by showPostLinkingAlert.
     * showPostLinkingAlert resets it to NONE, so a chosen alert is shown at most once.
     */
    private PostLinkingAlertType postLinkingAlertType = PostLinkingAlertType.NONE;

    private boolean showUnlinkButton = false;
    /**
     * Set by startOnboardingFlow so that, after the current source is unlinked, the two-argument
     * startLinkingSource starts the link flow for the new source. While it is set, applyLinkState
     * leaves the link buttons as they are.
     */
    private boolean pendingLinkFlow;

    /**
     * Shared result intent returned with RESULT_OK. Its connection-status extra is 1 after a link
     * and -1 after an unlink, and a reload-readings flag is added after a successful manual sync.
     */
    private final Intent resultIntent = new Intent();
    /**
     * Both launchers are registered in onCreate with the same Health Connect permission contract.
     * One carries data-type permission results to handlePermissionResult, the other carries
     * background-access results to handleBackgroundPermissionResult.
     */
    private ActivityResultLauncher permissionLauncher;
    private ActivityResultCallback permissionCallback;
    private ActivityResultLauncher backgroundAccessLauncher;
    private ActivityResultCallback backgroundAccessCallback;
    /**
     * Callback for loading account info for the current source. A failure swaps the screen for the
     * load-error state. Success marks the fragment ready and tries to continue, which still waits
     * if the Health Connect load is outstanding.
     */
    private final ExternalAccountLoadListener dataLoadCallback = new ExternalAccountLoadListener() {
        @Override
        public void handleFailure(MyChartError error) {
            showDataLoadError();
        }

        @Override
        public void onLoaded() {
            fragmentReady = true;
            continueAfterLoad();
        }
    };
    /**
     * Callback for the extra Health Connect account-info load made for a Google Fit source. A
     * failure is routed to onLoaded, so a missing Health Connect account never blocks the Google
     * Fit screen from continuing.
     */
    private final ExternalAccountLoadListener googleFitLoadCallback = new ExternalAccountLoadListener() {
        @Override
        public void handleFailure(MyChartError error) {
            onLoaded();
        }

        @Override
        public void onLoaded() {
            skipInitialLoad = true;
            continueAfterLoad();
        }
    };

    /**
     * The workflow is stored as its string value under the argument key that onCreate reads back
     * through SourceWorkflow.getEnum.
     */
    public static HealthLinksFragment newInstance(HealthLinksActivity.SourceWorkflow workflow) {
        HealthLinksFragment fragment = new HealthLinksFragment();
        Bundle args = new Bundle();
        args.putString("extras_health_links_source_workflow", workflow.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Records the linked flag in showUnlinkButton, which the options menu and updateHelpText read
     * later. Linked with Health Connect shows the launch button in place of the link button;
     * linked with Google Fit hides the Google Fit tap area. Unlinked with Health Connect labels
     * the link button by SDK status: install, update, or link when available. Any other status
     * leaves the label empty.
     */
    private void updateLinkedButtons(Activity activity, boolean linked) {
        showUnlinkButton = linked;
        if (linked) {
            connectedButtonSet.setVisibility(View.VISIBLE);
            disconnectButton.setText(getString(R.string.wp_health_links_unlink_account_button, getSourceDisplayName()));
            if (isHealthConnectSource()) {
                linkHealthConnectButton.setVisibility(View.GONE);
                launchHealthConnectButton.setVisibility(View.VISIBLE);
            } else {
                googleFitContainer.setVisibility(View.GONE);
                launchHealthConnectButton.setVisibility(View.GONE);
            }
        } else {
            connectedButtonSet.setVisibility(View.GONE);
            if (isHealthConnectSource()) {
                linkHealthConnectButton.setVisibility(View.VISIBLE);
                String buttonText;
                switch (HealthConnectUtils.getSdkStatus(activity)) {
                    case UNINSTALLED:
                        buttonText = getString(R.string.wp_install_health_connect_button);
                        break;
                    case UPDATE_REQUIRED:
                        buttonText = getString(R.string.wp_update_health_connect_button);
                        break;
                    case AVAILABLE:
                        buttonText = getString(R.string.wp_health_links_link_account_button,
                                getString(R.string.wp_health_connect_name));
                        break;
                    default:
                        buttonText = "";
                        break;
                }
                linkHealthConnectButton.setText(buttonText);
            } else {
                googleFitContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the source name texts and switches the device image, permissions hint and button layout
     * between the Health Connect and Google Fit versions. It is run again after
     * broadcastDeviceSource changes the source.
     */
    private void updateConnectedUi() {
        String sourceName = getSourceDisplayName();
        syncSourceText.setText(sourceName);
        int msgId = R.string.wp_health_links_enabled_rows_header;
        Object[] args = new Object[1];
        args[0] = sourceName;
        availableRowsHeader.setText(getString(msgId, args));
        if (isHealthConnectSource()) {
            connectedButtonSet.setVisibility(View.VISIBLE);
            googleFitContainer.setVisibility(View.GONE);
            deviceImage.setImageResource(R.drawable.wp_health_connect_device);
            checkPermissionsHelpText.setVisibility(View.VISIBLE);
            onboardingBanner.setVisibility(View.GONE);
        } else {
            googleFitContainer.setVisibility(View.VISIBLE);
            connectedButtonSet.setVisibility(View.GONE);
            deviceImage.setImageResource(R.drawable.wp_gft_device);
            checkPermissionsHelpText.setVisibility(View.GONE);
            // For a Google Fit source, the onboarding banner depends on Health Connect's account
            // info and appears only when that account allows linking. This branch only ever shows
            // the banner; it never hides it.
            FlowsheetReadingExternalSource flowsheetReadingExternalSource = FlowsheetReadingExternalSource.HEALTH_CONNECT;
            ExternalAccountInfo accountInfo = ExternalAccountLookup.getAccountInfo(flowsheetReadingExternalSource);
            if (accountInfo != null && accountInfo.isAllowExternalAccountLinking()) {
                onboardingBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Logs that the disclosure was shown, then shows it. Accepting logs that too and launches the
     * background-access permission request, whose result arrives in
     * handleBackgroundPermissionResult. Skipping audits the decline, stores the declined status,
     * asks the activity to return to the home page and shows any pending post-link alert.
     */
    private void requestBackgroundAccessDisclosure() {
        AuditUtil.trackFeatureUsage(AuditUtil.FeatureTrackingMetric.HEALTH_CONNECT_BACKGROUND_ACCESS_PD_SHOWN);
        PermissionUtil.requestPermissionsWithDisclosure(
                requireActivity(),
                PermissionProminentDisclosure.READ_HEALTH_DATA_IN_BACKGROUND.getPermissions(),
                false,
                new IOnProminentDisclosuresCompleted() {
                    @Override
                    public void onCompleted() {
                        AuditUtil.trackFeatureUsage(AuditUtil.FeatureTrackingMetric.HEALTH_CONNECT_BACKGROUND_ACCESS_PD_ACCEPTED);
                        HealthConnectUtils.checkPermissions(healthConnectClient, HealthLinksFragment.this, backgroundAccessLauncher, backgroundAccessCallback);
                    }

                    @Override
                    public void onSkipped() {
                        AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.PatientEnteredFlowsheet, AuditUtil.CommandActionType.Put, "Declined Health Connect background access prominent disclosure"));
                        HealthConnectUtils.setBackgroundAccessStatus(IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.PROMINENT_DISCLOSURE_DECLINED);
                        HealthLinksActivity activity = (HealthLinksActivity) HealthLinksFragment.this.getActivity();
                        if (activity != null) {
                            activity.setReturnToHomePage(true);
                        }
                        HealthLinksFragment.this.showPostLinkingAlert();
                    }
                }
        );
    }

    /**
     * Blood-pressure rows are enabled as a group by enableBloodPressureRows; any other row moves
     * from disabled to enabled. refreshLinkedState then reschedules the background job, so the new
     * selection reaches the job bundle.
     */
    private void enableDataType(int row) {
        if (FlowsheetUtils.isBloodPressureRowType(row)) {
            enableBloodPressureRows();
        } else {
            enabledDataTypes.add(row);
            disabledDataTypes.remove(row);
        }
        refreshLinkedState();
    }

    /**
     * Fills in a missing refresh token (Google Fit only) and a missing linked id from
     * healthDataManager before rescheduling, because buildSyncJobBundle writes both into the job.
     */
    private void refreshLinkedState() {
        if (!isHealthConnectSource() && StringUtils.isNullOrEmpty(refreshToken)) {
            refreshToken = this.healthDataManager.getRefreshToken();
        }
        if (StringUtils.isNullOrEmpty(linkedId)) {
            linkedId = this.healthDataManager.getLinkedId();
        }
        scheduleSyncJob();
    }

    private void refreshSyncDisplay() {
        updateRowLatestReadings();
        updateLastSyncText();
    }

    /**
     * Pushes set membership back onto the row switches after handleSignInAccount has moved rows
     * between the sets. Health Connect rows have no entry in rowSwitches and are left alone.
     */
    private void syncSwitchStates() {
        for (Integer key : (Set<Integer>) rowSwitches.keySet()) {
            SwitchCompat switchCompat = (SwitchCompat) rowSwitches.get(key);
            if (switchCompat != null) {
                switchCompat.setChecked(enabledDataTypes.contains(key));
            }
        }
    }

    /**
     * The unlink call and the slide-out animation start together. The row leaves the layout after
     * 500 ms; if the call fails, the row is restored. On success the device is dropped from the account's
     * list. Once that list is empty, the header is hidden and the web view is flagged for clearing
     * on finish.
     */
    void removeLinkedDevice(Activity activity, LinkedDevice device, LinearLayout deviceRow) {
        // Without account info the list is an empty stand-alone list, so on success remove finds
        // nothing, isEmpty is true, and the header is hidden and the web view flagged at once.
        ExternalAccountInfo accountInfo = ExternalAccountLookup.getAccountInfo(externalSource);
        List linkedDevices = accountInfo != null ? accountInfo.getLinkedDevices() : new ArrayList();
        ExternalAccountLinker.unlinkDevice(
                activity,
                device,
                new ExternalAccountSuccessListener() {
                    @Override
                    public void onSucceeded() {
                        linkedDevices.remove(device);
                        activity.setResult(Activity.RESULT_OK, resultIntent);
                        if (linkedDevices.isEmpty()) {
                            linkedDevicesHeader.setVisibility(View.GONE);
                            ((HealthLinksActivity) activity).setClearWebViewOnFinish(true);
                        }
                    }

                    @Override
                    public void handleFailure(MyChartError error) {
                        // The listener is cleared before cancel so onAnimationEnd cannot remove
                        // the row during the cancel. The row is then slid back into place and
                        // re-added only if the animation had already removed it. A re-added row is
                        // appended at the end of linkedDevicesRoot.
                        deviceRow.animate().setListener(null).cancel();
                        deviceRow.setTranslationX(0f);
                        if (deviceRow.getParent() == null) {
                            linkedDevicesRoot.addView(deviceRow);
                        }
                        onWebServiceTaskFailed(error, true);
                    }
                }
        );
        // The slide starts right after the unlink call is issued and does not wait for it. Moving
        // by the negative width puts the row exactly off its own left edge; a 1080-pixel row ends
        // at translationX -1080.
        deviceRow.animate()
                .translationXBy(-deviceRow.getWidth())
                .setDuration(500L)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        linkedDevicesRoot.removeView(deviceRow);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    /**
     * Returns a boxed Boolean. The conditions that use it unbox it automatically.
     */
    private Boolean isHealthConnectSource() {
        return Boolean.valueOf(externalSource == FlowsheetReadingExternalSource.HEALTH_CONNECT);
    }

    /**
     * Collects the Google Fit scope of each requested row. Because they go into a HashSet, rows
     * that share a scope add it once, and rows without a scope add nothing. The options always ask
     * for email and an offline server auth code for clientId; the true flag is the builder's
     * force-refresh-token option.
     */
    private void buildGoogleSignInOptions(Context context) {
        Set scopes = new HashSet();
        for (Integer rowId : (Set<Integer>) requestedDataTypes) {
            GoogleFitScope scope = FlowsheetMetricMapper.getGoogleFitScope(rowId);
            if (scope != null) {
                scopes.add(scope);
            }
        }
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestServerAuthCode(clientId, true);
        if (!scopes.isEmpty()) {
            // requestScopes takes one scope plus a varargs array, so the first scope in iteration
            // order becomes the primary one and the rest fill an array of size n-1. With three
            // scopes, one is primary and two go in the array. HashSet order does not matter here
            // because all of them are requested.
            Scope[] additionalScopes = new Scope[scopes.size() - 1];
            Scope primaryScope = null;
            int index = 0;
            for (Object scopeObj : scopes) {
                GoogleFitScope googleFitScope = (GoogleFitScope) scopeObj;
                if (primaryScope == null) {
                    primaryScope = googleFitScope.getScope();
                } else {
                    additionalScopes[index] = googleFitScope.getScope();
                    index++;
                }
            }
            builder.requestScopes(primaryScope, additionalScopes);
        }
        // With no scopes found, the client asks only for default sign-in, email and the server
        // auth code.
        googleSignInClient = GoogleSignIn.getClient(context, builder.build());
    }

    /**
     * Returns null rather than an empty array when the set is empty. buildSyncJobBundle checks for
     * null, and the manual sync calls receive that null as-is.
     */
    private int[] toIntArray(Set values) {
        if (values.isEmpty()) {
            return null;
        }
        int[] result = new int[values.size()];
        int index = 0;
        for (Object value : values) {
            result[index] = ((Integer) value).intValue();
            index++;
        }
        return result;
    }

    /**
     * Returns an empty array when there is no account info or no allowed types. Otherwise it
     * returns the allowed types with duplicates removed by FlowsheetUtils.removeDuplicateCodes;
     * this is the list that row building and the reading-time refresh walk.
     */
    private int[] getSupportedRowIds() {
        int[] filteredRows = new int[0];
        ExternalAccountInfo accountInfo = ExternalAccountLookup.getAccountInfo(externalSource);
        if (accountInfo == null) {
            return filteredRows;
        }
        int[] rows = accountInfo.getAllowedTypes();
        if (rows != null && rows.length != 0) {
            filteredRows = FlowsheetUtils.removeDuplicateCodes(rows);
        }
        return filteredRows;
    }

    private int[] getEnabledRowIds() {
        return toIntArray(enabledDataTypes);
    }

    private int[] getDisabledRowIds() {
        return toIntArray(disabledDataTypes);
    }

    /**
     * Does nothing without account info for the current source, since the bundle needs its maximum
     * sync days and unit data.
     */
    private void scheduleSyncJob() {
        ExternalAccountInfo accountInfo = ExternalAccountLookup.getAccountInfo(externalSource);
        if (accountInfo == null) {
            return;
        }
        healthDataManager.scheduleSync(buildSyncJobBundle(accountInfo));
    }

    /**
     * Packs everything the background job needs into a PersistableBundle. The refresh token is
     * written only for Google Fit. The enabled and disabled row arrays are left out when empty.
     * Wi-Fi-only is stored as the int 1 or 0, and the source as its integer value. For example,
     * enabled {A} with disabled {} writes only the enabled-rows key.
     */
    private PersistableBundle buildSyncJobBundle(ExternalAccountInfo accountInfo) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", MyChartManager.getUrlForWebServices());
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", linkedId);
        if (!isHealthConnectSource()) {
            bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", refreshToken);
        }
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", clientId);
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", clientSecret);
        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", accountInfo.getMaxSyncDays());
        int[] enabledRows = getEnabledRowIds();
        if (enabledRows != null && enabledRows.length > 0) {
            bundle.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows", enabledRows);
        }
        int[] disabledRows = getDisabledRowIds();
        if (disabledRows != null && disabledRows.length > 0) {
            bundle.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows", disabledRows);
        }
        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", wifiOnly ? 1 : 0);
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", HealthDataChecker.getUnitsJson(accountInfo));
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", orgId);
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid", wprId);
        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#externalsource", externalSource.getValue());
        return bundle;
    }

    /**
     * Shows the formatted last sync time for linkedId when a positive time is stored, and hides
     * the line otherwise. It does nothing when the fragment is detached.
     */
    private void updateLastSyncText() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        long lastSyncMillis = FlowsheetSyncTask.getLastSyncTime(linkedId);
        if (lastSyncMillis > 0L) {
            String dateText = DateUtil.formatDateWithType(
                    context,
                    new Date(lastSyncMillis),
                    DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME
            );
            String message = getString(R.string.wp_health_links_last_sync_date_time_text, dateText);
            lastSyncText.setText(message);
            lastSyncText.setVisibility(View.VISIBLE);
        } else {
            lastSyncText.setVisibility(View.GONE);
        }
    }

    /**
     * Updates only rows that have a subtitle view and a positive last-reading time; other rows
     * keep their text. It formats with MEDIUM_DATE_AND_TIME, while buildDataTypeRows uses DATETIME
     * when it first fills the row.
     */
    private void updateRowLatestReadings() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        for (int capabilityId : getSupportedRowIds()) {
            TextView rowText = (TextView) deviceRowTexts.get(capabilityId);
            if (rowText != null) {
                long latestReadingTime = FlowsheetSyncTask.getLastReadingTime(linkedId, capabilityId);
                if (latestReadingTime > 0L) {
                    String dateText = DateUtil.formatDateWithType(
                            context,
                            new Date(latestReadingTime),
                            DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME
                    );
                    rowText.setText(getString(R.string.wp_health_links_enabled_row_text_latest_reading_date_time, dateText));
                }
            }
        }
    }

    /**
     * NONE returns without any change. FIRST_LINK shows its alert for Google Fit, and for Health
     * Connect only once background access is GRANTED. The onboarding alert is always shown. Either
     * way the type then returns to NONE, so a FIRST_LINK alert held back for Health Connect is
     * dropped, not delayed.
     */
    private void showPostLinkingAlert() {
        switch (postLinkingAlertType) {
            case NONE:
                return;
            case FIRST_LINK:
                if (!isHealthConnectSource() || HealthConnectUtils.getBackgroundAccessStatus() == IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED) {
                    String buttonText = getString(R.string.wp_health_links_data_switch_text);
                    String message = getString(R.string.wp_health_links_sync_enabled, buttonText, getSourceDisplayName());
                    AlertDialogHelper.showAlert(getContext(), message);
                }
                break;
            case HEALTH_CONNECT_ONBOARDING:
                String onboardingMessage = getString(R.string.wp_health_connect_app_permissions_google_fit_message);
                AlertDialogHelper.showAlert(getContext(), onboardingMessage);
                break;
        }
        postLinkingAlertType = PostLinkingAlertType.NONE;
    }

    /**
     * Informational dialog with no positive label. Closing it shows any pending post-link alert,
     * so the linking flow ends the same way as after a grant.
     */
    private void showBackgroundAccessDenied() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String message = getString(
                R.string.wp_health_links_background_access_permission_denied_message,
                MyChartManager.getApplicationName(activity), getString(R.string.wp_health_connect_name), getString(R.string.wp_launch_health_connect_button)
        );
        AlertDialogHelper.showAlertDialog(
                activity,
                getString(R.string.wp_health_links_background_access_permission_denied_title),
                message,
                null,
                new AlertDialogHelper.AlertDialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showPostLinkingAlert();
                    }
                }
        );
    }

    /**
     * Hidden while the linked state is shown. When unlinked, it needs both a context and account
     * info; without either, the view is left as it was.
     */
    private void updateHelpText() {
        if (showUnlinkButton) {
            helpTextView.setVisibility(View.GONE);
            return;
        }
        Context context = getContext();
        ExternalAccountInfo accountInfo = ExternalAccountLookup.getAccountInfo(externalSource);
        if (context == null || accountInfo == null) {
            return;
        }
        String message = getString(
                R.string.wp_health_links_help_text,
                MyChartManager.getApplicationName(context), getSourceDisplayName()
        );
        helpTextView.setText(message);
        helpTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Called once from onCreate. It does nothing when account info is already cached. For a Google
     * Fit source on a device where Health Connect is available, it also loads Health Connect's
     * account info with an empty linked id and clears skipInitialLoad until that load reports
     * back.
     */
    private void loadExternalData() {
        if (fragmentReady) {
            return;
        }
        ExternalAccountLinker.loadAccountInfo(healthDataManager.getLinkedId(), externalSource, dataLoadCallback);
        if (externalSource == FlowsheetReadingExternalSource.GOOGLE_FIT && HealthConnectUtils.isAvailable(getContext())) {
            skipInitialLoad = false;
            ExternalAccountLinker.loadAccountInfo("", FlowsheetReadingExternalSource.HEALTH_CONNECT, googleFitLoadCallback);
        }
    }

    /**
     * Loading state with spinner and generic message; content hidden until a load callback or the
     * workflow shows it.
     */
    private void showLoadingState() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingMessage.setText(R.string.wp_generic_loading_message);
        loadingView.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.GONE);
    }

    /**
     * Same layout as the loading state but with the spinner hidden and the cannot-load message. It
     * is used both for a failed load and for an account that does not allow linking.
     */
    private void showDataLoadError() {
        loadingProgress.setVisibility(View.GONE);
        loadingMessage.setText(R.string.wp_generic_data_cannot_be_loaded_message);
        loadingView.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.GONE);
    }

    /**
     * Runs from both load callbacks and goes on only after both have finished. The job is
     * scheduled and permissions are requested before the linking-allowed check, so they happen
     * even when the error state follows. Onboarding runs straight away. A linked or
     * background-disconnected Google Fit source is redirected to Health Connect onboarding when
     * Health Connect allows linking and should be prompted. Every other case goes through the
     * relink check.
     */
    private void continueAfterLoad() {
        if (!fragmentReady || !skipInitialLoad) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ExternalAccountInfo accountInfo = ExternalAccountLookup.getAccountInfo(externalSource);
        if (accountInfo != null) {
            healthDataManager.scheduleJob(activity, accountInfo);
            healthDataManager.requestPermissions(accountInfo, this, null);
            if (!accountInfo.isAllowExternalAccountLinking()) {
                showDataLoadError();
                return;
            }
            if (workflow == HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                runWorkflow();
                return;
            }
            if (externalSource == FlowsheetReadingExternalSource.GOOGLE_FIT
                    && (healthDataManager.isLinked() || healthDataManager.hasBackgroundDisconnect(externalSource))) {
                ExternalAccountInfo healthConnectAccount = ExternalAccountLookup.getAccountInfo(FlowsheetReadingExternalSource.HEALTH_CONNECT);
                if (healthConnectAccount != null && healthConnectAccount.isAllowExternalAccountLinking() && HealthConnectUtils.shouldShowPrompt(activity)) {
                    launchHealthConnectOnboarding();
                    return;
                }
            }
            confirmDisconnectOrRun(activity);
        }
    }

    /**
     * With a background disconnect recorded, it shows the relink dialog. Declining removes the
     * stored linked-user key; accepting switches the workflow to JOB_SCHEDULER_DISCONNECT.
     * runWorkflow runs on dismiss in both cases, so it sees whatever workflow the button set.
     */
    private void confirmDisconnectOrRun(Activity activity) {
        if (healthDataManager.hasBackgroundDisconnect(externalSource)) {
            FlowsheetUtils.showRelinkDialog(
                    activity,
                    externalSource,
                    new AlertDialogHelper.DialogActionListener() {
                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            PreferenceStore.remove(FlowsheetUtils.getLinkedUserKey(externalSource));
                        }

                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            workflow = HealthLinksActivity.SourceWorkflow.JOB_SCHEDULER_DISCONNECT;
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            runWorkflow();
                        }
                    }
            );
        } else {
            runWorkflow();
        }
    }

    /**
     * Builds the whole screen, then dispatches on the workflow. Onboarding first moves the source
     * to Health Connect, so the rows and UI built below are for that source. Most branches set the
     * workflow back to OTHER before acting so it is not handled twice. The content is revealed at
     * the end whatever the branch.
     */
    private void runWorkflow() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (workflow == HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
            broadcastDeviceSource(activity, FlowsheetReadingExternalSource.HEALTH_CONNECT);
        }
        boolean hasBackgroundPermission = healthDataManager.isLinked();
        HealthLinksActivity.SourceWorkflow defaultWorkflow = HealthLinksActivity.SourceWorkflow.OTHER;
        // SDK status 2 means the Health Connect provider needs an update
        boolean availabilityCheckRequired = isHealthConnectSource() && HealthConnectClient.getSdkStatus(activity) == 2;
        // Must run before buildGoogleSignInOptions, which reads the requestedDataTypes filled
        // here. Onboarding needs the sign-in client too, to revoke the Google Fit link it replaces.
        loadRowsAndBuild(activity);
        if (externalSource == FlowsheetReadingExternalSource.GOOGLE_FIT || workflow == HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
            buildGoogleSignInOptions(activity);
        }
        buildLinkedDevices(activity);
        updateConnectedUi();
        // The linked layout appears when already linked or when a non-default workflow is running,
        // unless Health Connect needs an update. For example, workflow OTHER while unlinked gives
        // the unlinked buttons, while NEW_PERMISSIONS_REQUIRED while unlinked still gives the
        // linked ones.
        updateLinkedButtons(activity, (hasBackgroundPermission || workflow != defaultWorkflow) && !availabilityCheckRequired);
        updateHelpText();
        switch (workflow) {
            case HEALTH_CONNECT_ONBOARDING:
                // Onboarding while an older source is linked unlinks that source first through
                // startOnboardingFlow, which then starts the new link. With nothing linked, it
                // clears the stored Google Fit linked-user key and links Health Connect directly.
                if (hasBackgroundPermission) {
                    startOnboardingFlow(activity);
                } else {
                    PreferenceStore.remove("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");
                    startLinkFlow(activity);
                }
                break;
            case JOB_SCHEDULER_DISCONNECT:
                workflow = defaultWorkflow;
                PreferenceStore.remove(FlowsheetUtils.getLinkedUserKey(externalSource));
                startLinkFlow(activity);
                break;
            case NEW_PERMISSIONS_REQUIRED:
                workflow = defaultWorkflow;
                requestNewPermissions(activity);
                break;
            // Background access is only requested for a linked account. The link flow starts
            // first, then the disclosure is shown.
            case REQUEST_BACKGROUND_ACCESS:
                workflow = defaultWorkflow;
                if (hasBackgroundPermission) {
                    startLinkFlow(activity);
                    requestBackgroundAccessDisclosure();
                }
                break;
            // In the default case an existing link is re-applied through the link flow; an
            // unlinked screen waits for the user to tap a link button.
            default:
                if (hasBackgroundPermission) {
                    startLinkFlow(activity);
                }
                break;
        }
        showLinkedContent();
    }

    /**
     * The Google Fit tap area and the Health Connect link button share confirmExistingConnection.
     */
    private void onGoogleFitButtonClicked(Activity activity, View view) {
        confirmExistingConnection(activity);
    }

    private void onDisconnectClicked(Activity activity, View view) {
        confirmDisconnectCurrentAccount(activity);
    }

    /**
     * Runs the unlink path for the current source. For Google Fit it revokes access first, then
     * reaches applyLinkState with linked false; for Health Connect it reaches applyLinkState with
     * linked false directly.
     */
    private void retrySync(Activity activity) {
        startSyncForSource(activity, externalSource);
    }

    /**
     * Needs a current server and a selected person for the message and returns silently without
     * them. Confirming calls retrySync, which unlinks: for Google Fit, revokeAccess completes into
     * onGoogleFitFailed, then startLinkingSource(false), then applyLinkState's unlink branch.
     */
    private void confirmDisconnectCurrentAccount(final Activity activity) {
        MyChartPerson selectedPerson = WPUser.getSelectedPerson();
        if (WebServer.currentServer == null || selectedPerson == null) {
            return;
        }
        String title = getString(R.string.wp_health_links_disconnect_current_account_title);
        String message = getString(
                R.string.wp_health_links_disconnect_current_account_message,
                MyChartManager.getApplicationName(activity),
                getSourceDisplayName(),
                selectedPerson.getFullname(),
                WebServer.currentServer.getOrganizationName()
        );
        String disconnectLabel = getString(R.string.wp_health_links_disconnect_current_account_button);
        String cancelLabel = getString(R.string.wp_health_links_leave_as_is_button);
        AlertDialogHelper.showAlertDialog(
                activity,
                title,
                message,
                disconnectLabel,
                cancelLabel,
                new AlertDialogHelper.DialogActionListener() {
                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                    }

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        retrySync(activity);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                }
        );
    }

    private void onLinkHealthConnectClicked(Activity activity, View view) {
        confirmExistingConnection(activity);
    }

    /**
     * Returns silently without a current server. When this screen is not linked but another
     * connection already exists, it asks whether to override it, and overriding runs
     * startOnboardingFlow to unlink the existing source and then link this one. In all other cases
     * it goes straight to the link flow.
     */
    private void confirmExistingConnection(final Activity activity) {
        if (WebServer.currentServer == null) {
            return;
        }
        MyChartPerson selectedPerson = WPUser.getSelectedPerson();
        if (selectedPerson != null && !healthDataManager.isLinked() && healthDataManager.hasExistingConnection()) {
            String title = getString(R.string.wp_health_links_existing_connection_title);
            String sourceName = getSourceDisplayName();
            String existingSourceName = getString(healthDataManager.getLinkedSource() == FlowsheetReadingExternalSource.HEALTH_CONNECT
                    ? R.string.wp_health_connect_name : R.string.wp_google_fit_name);
            AlertDialogHelper.showAlertDialog(
                    activity,
                    title,
                    getString(
                            R.string.wp_health_links_existing_connection_message,
                            MyChartManager.getApplicationName(activity),
                            sourceName,
                            existingSourceName,
                            selectedPerson.getFullname(),
                            WebServer.currentServer.getOrganizationName()
                    ),
                    getString(R.string.wp_health_links_override_existing_connection_button),
                    getString(R.string.wp_health_links_leave_as_is_button),
                    new AlertDialogHelper.DialogActionListener() {
                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                        }

                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            startOnboardingFlow(activity);
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    }
            );
            return;
        }
        startLinkFlow(activity);
    }

    /**
     * Only acts while linked. It records the current scopes first, if none are recorded, so
     * handleSignInAccount can detect which scopes the new sign-in added. Access is then revoked,
     * and onGoogleFitTokenFetched clears the tokens, stops syncing and restarts the link flow.
     */
    void requestNewPermissions(Activity activity) {
        if (!healthDataManager.isLinked()) {
            return;
        }
        if (grantedScopes.isEmpty()) {
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
            if (signInAccount != null) {
                grantedScopes.addAll(signInAccount.getGrantedScopes());
            }
        }
        googleSignInClient.revokeAccess().addOnCompleteListener(activity, taskResult -> onGoogleFitTokenFetched(activity, taskResult));
    }

    /**
     * Asks only for requested rows that are neither enabled nor disabled. For example, requested
     * {A, B, C} with enabled {A} and disabled {B} asks only for C, so rows the user already chose
     * are not asked again. The result comes back through permissionCallback to
     * handlePermissionResult.
     */
    private void requestHealthConnectPermissions() {
        if (healthConnectClient == null) {
            try {
                Context requestContext = requireContext();
                healthConnectClient = HealthConnectClient.getOrCreate(requestContext);
            } catch (Exception exception) {
                return;
            }
        }
        Set rowIds = new HashSet();
        for (Object capabilityId : requestedDataTypes) {
            if (!enabledDataTypes.contains(capabilityId)) {
                if (!disabledDataTypes.contains(capabilityId)) {
                    rowIds.add(capabilityId);
                }
            }
        }
        HealthConnectUtils.requestTypePermissions(rowIds, healthConnectClient, this, permissionLauncher, permissionCallback);
    }

    /**
     * Opens onboarding through an internal deep link. Its result returns to onActivityResult under
     * request code 9791.
     */
    private void launchHealthConnectOnboarding() {
        Context onboardingContext = requireContext();
        DeepLink onboardingDeepLink = DeepLinkManager.createDeepLink(
                "epichttp://",
                DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING,
                null
        );
        DeepLinkManager.executeDeepLinkInFragment(onboardingContext, onboardingDeepLink, 9791, this);
    }

    /**
     * Opens Health Connect settings through a deep link. The result returns under request code
     * 7783, after which data-type permissions are requested again.
     */
    private void launchHealthConnectSettings(Activity activity, View view) {
        DeepLink settingsDeepLink = DeepLinkManager.createDeepLink(
                "epichttp://",
                DeepLinkFeatureIdentifier.HEALTH_CONNECT_SETTINGS,
                null
        );
        DeepLinkManager.executeDeepLinkInFragment(activity, settingsDeepLink, 7783, this);
    }

    private void onOnboardingButtonClicked(View view) {
        launchHealthConnectOnboarding();
    }

    /**
     * Inverts the switch and keeps wifiOnly equal to its new checked state. For example, an
     * unchecked switch gives wifiOnly true and becomes checked. refreshLinkedState then
     * reschedules the job with the new setting.
     */
    private void onDataSwitchToggled(View view) {
        wifiOnly = !dataSwitch.isChecked();
        dataSwitch.setChecked(wifiOnly);
        refreshLinkedState();
    }

    /**
     * Completion handler for revokeAccess. If revoke failed with any status other than
     * SIGN_IN_REQUIRED, it only reveals the content and stops. Success, or an account that was not
     * signed in, clears the tokens and applies the unlinked Google Fit state, which may then start
     * a pending link flow.
     */
    private void onGoogleFitFailed(Activity activity, Task task) {
        ApiException exception = (ApiException) task.getException();
        if (!task.isSuccessful() && exception != null && exception.getStatus().getStatusCode() != CommonStatusCodes.SIGN_IN_REQUIRED) {
            rootView.setVisibility(View.VISIBLE);
            return;
        }
        resetSyncState();
        startLinkingSource(activity, FlowsheetReadingExternalSource.GOOGLE_FIT);
    }

    /**
     * Completion handler for the revoke in requestNewPermissions. It does not check the task
     * result. It clears the tokens, takes the stored linked id, stops the current sync and
     * restarts the link flow so the user can grant the extra scopes.
     */
    private void onGoogleFitTokenFetched(Activity activity, Task task) {
        resetSyncState();
        linkedId = healthDataManager.getLinkedId();
        healthDataManager.stopSync();
        startLinkFlow(activity);
    }

    /**
     * Clears every Google Fit token value so a relink cannot reuse old credentials.
     */
    private void resetSyncState() {
        accountEmail = "";
        refreshToken = "";
        syncToken = "";
        lastSyncTime = 0L;
    }

    /**
     * Stops syncing for whichever source is linked now and unlinks it. pendingLinkFlow makes the
     * two-argument startLinkingSource start the new link flow once that unlink path arrives, which
     * for Google Fit happens asynchronously after revokeAccess completes.
     */
    private void startOnboardingFlow(Activity activity) {
        FlowsheetReadingExternalSource sourceToSwitch = healthDataManager.getLinkedSource();
        healthDataManager.stopSync();
        pendingLinkFlow = true;
        startSyncForSource(activity, sourceToSwitch);
    }

    /**
     * Google Fit goes through revokeAccess first; any other source goes straight to the
     * two-argument startLinkingSource, which applies the unlinked state.
     */
    private void startSyncForSource(Activity activity, FlowsheetReadingExternalSource source) {
        if (source == FlowsheetReadingExternalSource.GOOGLE_FIT) {
            requestGoogleFitSignIn(activity);
        } else {
            startLinkingSource(activity, source);
        }
    }

    /**
     * Returns silently without a current server or for any status other than uninstalled or
     * update-required. Continue opens the Play Store intent under request code 2023. Cancel calls
     * startSyncForSource for Health Connect, which applies the unlinked Health Connect state.
     */
    private void showInstallHealthConnectDialog(final Activity activity, HealthConnectUtils.HealthConnectSdkStatus status) {
        if (WebServer.currentServer == null) {
            return;
        }
        int alertResId;
        switch (status) {
            case UNINSTALLED:
                alertResId = R.string.wp_install_health_connect_alert;
                break;
            case UPDATE_REQUIRED:
                alertResId = R.string.wp_update_health_connect_alert;
                break;
            default:
                return;
        }
        String message = getString(alertResId, WebServer.currentServer.getMyChartBrandName());
        String positiveLabel = getString(R.string.wp_generic_continue);
        String negativeLabel = getString(R.string.wp_generic_cancel);
        AlertDialogHelper.showAlertDialog(
                activity,
                null,
                message,
                positiveLabel,
                negativeLabel,
                new AlertDialogHelper.DialogActionListener() {
                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        startSyncForSource(activity, FlowsheetReadingExternalSource.HEALTH_CONNECT);
                    }

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        Intent deviceIntent = HealthConnectUtils.playStoreIntent();
                        startActivityForResult(deviceIntent, 2023);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                }
        );
    }

    /**
     * Only Google Fit rows with a scope react, and only when an account is signed in and a server
     * is set. The switch is flipped at once. Turning a row on with its scope already granted
     * enables it; without the scope, a dialog either unchecks the switch again or requests new
     * permissions. Turning a row off disables it.
     */
    private void onDataTypeToggled(int rowId, Activity activity, SwitchCompat toggle, View container) {
        GoogleFitScope scope = FlowsheetMetricMapper.getGoogleFitScope(rowId);
        if (scope == null) {
            return;
        }
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (signInAccount != null && WebServer.currentServer != null) {
            boolean wasEnabled = toggle.isChecked();
            toggle.setChecked(!wasEnabled);
            if (!wasEnabled) {
                if (GoogleSignIn.hasPermissions(signInAccount, scope.getScope())) {
                    enableDataType(rowId);
                } else {
                    String displayName = FlowsheetMetricMapper.getDisplayName(rowId, activity);
                    String message = activity.getString(
                            R.string.wp_google_fit_missing_permissions_message,
                            MyChartManager.getApplicationName(activity), displayName, WebServer.currentServer.getMyChartBrandName()
                    );
                    String title = activity.getString(R.string.wp_google_fit_missing_permissions_title);
                    AlertDialogHelper.showAlertDialog(
                            activity,
                            title,
                            message,
                            null,
                            null,
                            new MissingPermissionsDialogListener(this, activity, toggle)
                    );
                }
            } else {
                disableDataType(rowId);
            }
        }
    }

    /**
     * Mirror of enableDataType. Blood-pressure rows are disabled as a group, every other row moves
     * to disabled, and the job is rescheduled.
     */
    private void disableDataType(int row) {
        if (FlowsheetUtils.isBloodPressureRowType(row)) {
            disableBloodPressureRows();
        } else {
            enabledDataTypes.remove(row);
            disabledDataTypes.add(row);
        }
        refreshLinkedState();
    }

    // Rows 32007, 32008 and 32105 are always switched together.
    private void disableBloodPressureRows() {
        enabledDataTypes.remove(Integer.valueOf(32007));
        enabledDataTypes.remove(Integer.valueOf(32008));
        enabledDataTypes.remove(Integer.valueOf(32105));
        disabledDataTypes.add(Integer.valueOf(32007));
        disabledDataTypes.add(Integer.valueOf(32008));
        disabledDataTypes.add(Integer.valueOf(32105));
    }

    private void enableBloodPressureRows() {
        enabledDataTypes.add(Integer.valueOf(32007));
        enabledDataTypes.add(Integer.valueOf(32008));
        enabledDataTypes.add(Integer.valueOf(32105));
        disabledDataTypes.remove(Integer.valueOf(32007));
        disabledDataTypes.remove(Integer.valueOf(32008));
        disabledDataTypes.remove(Integer.valueOf(32105));
    }

    /**
     * Always revokes existing access before signing in again, so the next sign-in asks for the
     * current scopes. Completion continues in onGoogleFitFailed.
     */
    private void requestGoogleFitSignIn(Activity activity) {
        googleSignInClient.revokeAccess().addOnCompleteListener(activity, taskResult -> onGoogleFitFailed(activity, taskResult));
    }

    /**
     * Handles the sign-in intent result. A failed sign-in is reported with orgId, then the
     * unlinked Google Fit state is applied with the post-link alert enabled.
     */
    private void handleSignInResult(Activity activity, Task<GoogleSignInAccount> task) {
        try {
            handleSignInAccount(activity, task.getResult(ApiException.class), true);
        } catch (ApiException exception) {
            GoogleFitErrorReporter.reportError(activity, exception, orgId);
            startLinkingSource(activity, false, false, FlowsheetReadingExternalSource.GOOGLE_FIT);
        }
    }

    /**
     * Applies a signed-in account. With no Android account it falls back to the unlinked state. If
     * scopes were recorded before, disabled rows whose scope is newly granted become enabled; for
     * example, recorded {S1} and account {S1, S2} enable a disabled row that needs S2. The
     * recorded scopes are then replaced by the account's scopes.
     */
    private void handleSignInAccount(Activity activity, GoogleSignInAccount account, boolean exchangeAuthCode) {
        if (account.getAccount() == null) {
            startLinkingSource(activity, false, false, FlowsheetReadingExternalSource.GOOGLE_FIT);
            return;
        }
        Set accountScopes = account.getGrantedScopes();
        if (!grantedScopes.isEmpty()) {
            Set newlyGrantedRows = new HashSet();
            for (Integer rowId : (Set<Integer>) disabledDataTypes) {
                GoogleFitScope scope = FlowsheetMetricMapper.getGoogleFitScope(rowId);
                if (scope == null) {
                    continue;
                }
                Scope googleScope = scope.getScope();
                if (!grantedScopes.contains(googleScope) && accountScopes.contains(googleScope)) {
                    newlyGrantedRows.add(rowId);
                }
            }
            for (Integer rowId : (Set<Integer>) newlyGrantedRows) {
                enabledDataTypes.add(rowId);
                disabledDataTypes.remove(rowId);
            }
            grantedScopes.clear();
        }
        grantedScopes.addAll(accountScopes);
        // Any enabled row without a scope, or whose scope the account lacks, is moved to disabled.
        // The switches are then synced to match.
        Set revokedRows = new HashSet();
        for (Integer rowId : (Set<Integer>) enabledDataTypes) {
            GoogleFitScope scope = FlowsheetMetricMapper.getGoogleFitScope(rowId);
            if (scope == null) {
                revokedRows.add(rowId);
                continue;
            }
            if (!grantedScopes.contains(scope.getScope())) {
                revokedRows.add(rowId);
            }
        }
        for (Integer rowId : (Set<Integer>) revokedRows) {
            enabledDataTypes.remove(rowId);
            disabledDataTypes.add(rowId);
        }
        syncSwitchStates();
        accountEmail = account.getEmail();
        String serverAuthCode = account.getServerAuthCode();
        // The auth code is exchanged only on a fresh sign-in that returned one. Success stores the
        // tokens and links with linkedFromGoogleFit true, so the job is rescheduled. Failure shows
        // a server-error dialog and closes the activity when it is dismissed.
        if (exchangeAuthCode && !StringUtils.isNullOrEmpty(serverAuthCode)) {
            GoogleFitErrorReporter.exchangeAuthCode(orgId, clientId, clientSecret, serverAuthCode, new GoogleFitErrorReporter.GoogleFitSupportCallback() {
                @Override
                public void onFailed() {
                    AlertDialogHelper.showAlertDialog(
                            getContext(),
                            0,
                            R.string.wp_generic_servererror,
                            0,
                            new AlertDialogHelper.AlertDialogListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    activity.finish();
                                }
                            }
                    );
                }

                @Override
                public void onSucceeded(GoogleFitLinkResult result) {
                    refreshToken = result.getRefreshToken();
                    syncToken = result.getAccessToken();
                    lastSyncTime = result.getExpirationTime();
                    startLinkingSource(activity, true, true, FlowsheetReadingExternalSource.GOOGLE_FIT);
                }
            });
            return;
        }
        // A reused account or a missing auth code links without a token exchange, so the existing
        // refresh token stays in use.
        startLinkingSource(activity, true, false, FlowsheetReadingExternalSource.GOOGLE_FIT);
    }

    /**
     * Always applies the unlinked state. pendingLinkFlow is cleared only afterwards, so
     * applyLinkState still sees it set and leaves the buttons alone before the new link flow
     * starts.
     */
    private void startLinkingSource(Activity activity, FlowsheetReadingExternalSource source) {
        startLinkingSource(activity, false, false, source);
        if (pendingLinkFlow) {
            pendingLinkFlow = false;
            startLinkFlow(activity);
        }
    }

    /**
     * Wrapper that always allows the post-link alert.
     */
    private void startLinkingSource(Activity activity, boolean linked, boolean linkedFromGoogleFit, FlowsheetReadingExternalSource source) {
        applyLinkState(activity, linked, linkedFromGoogleFit, source, true);
    }

    /**
     * Central link-state step. Unless a link flow is pending, it redraws the buttons; an unlinked
     * Google Fit source also hands over to Health Connect when that is available and has account
     * info. Account info is looked up for the passed source, not the possibly switched field, and
     * nothing past the help text and content reveal happens without it.
     */
    private void applyLinkState(Activity activity, boolean linked, boolean linkedFromGoogleFit, FlowsheetReadingExternalSource source, boolean showAlert) {
        if (!pendingLinkFlow) {
            boolean googleFitSource = !linked && source == FlowsheetReadingExternalSource.GOOGLE_FIT;
            boolean healthConnectReady = HealthConnectUtils.isAvailable(activity)
                    && ExternalAccountLookup.getAccountInfo(FlowsheetReadingExternalSource.HEALTH_CONNECT) != null;
            if (googleFitSource && healthConnectReady) {
                broadcastDeviceSource(activity, FlowsheetReadingExternalSource.HEALTH_CONNECT);
                updateConnectedUi();
                updateLinkedButtons(activity, linked);
            } else {
                updateLinkedButtons(activity, linked);
            }
        }
        updateHelpText();
        rootView.setVisibility(View.VISIBLE);
        ExternalAccountInfo accountInfo = ExternalAccountLookup.getAccountInfo(source);
        if (accountInfo == null) {
            return;
        }
        String linkedUserKey = FlowsheetUtils.getLinkedUserKey(source);
        // Linked: if the server already reports both device and patient linked and a linked id can
        // be found, the sync display is refreshed, the linked-user value is stored, the job is
        // rescheduled for a fresh Google Fit link, and the rows and post-link alert appear.
        if (linked) {
            connectingImage.setImageResource(R.drawable.wp_health_links_arrow);
            if (!StringUtils.isNullOrEmpty(accountEmail)) {
                syncSourceText.setText(accountEmail);
            }
            dataSwitchRoot.setVisibility(View.VISIBLE);
            if (accountInfo.getLinkInformation().isDeviceLinked() && accountInfo.getLinkInformation().isPatientLinked()) {
                if (StringUtils.isNullOrEmpty(linkedId)) {
                    linkedId = healthDataManager.getLinkedId();
                }
                if (!StringUtils.isNullOrEmpty(linkedId)) {
                    refreshSyncDisplay();
                    PreferenceStore.putString(linkedUserKey, orgId + wprId);
                    if (linkedFromGoogleFit) {
                        scheduleSyncJob();
                    }
                    availableRowsRoot.setVisibility(View.VISIBLE);
                    determinePostLinkingAlert();
                    if (showAlert) {
                        showPostLinkingAlert();
                    }
                }
            }
            // With no linked id even after that, a server link is made. The rows are hidden while
            // it runs, and a failure shows them again and reports the error.
            if (StringUtils.isNullOrEmpty(linkedId)) {
                availableRowsRoot.setVisibility(View.INVISIBLE);
                ExternalAccountLinker.linkAccount(
                        activity,
                        source,
                        new ExternalAccountErrorListener() {
                            @Override
                            public void handleError(MyChartError error) {
                                availableRowsRoot.setVisibility(View.VISIBLE);
                                onWebServiceTaskFailed(error, true);
                            }

                            @Override
                            public void onLinkSucceeded(String newLinkedId) {
                                // On success it records the new id, marks both link flags, stores
                                // the linked-user value and a skip-initial-sync flag, and sets
                                // connection status 1. Any access token from the exchange is
                                // saved, then the job is scheduled and the post-link alert is
                                // chosen and shown.
                                linkedId = newLinkedId;
                                ((HealthLinksActivity) activity).setClearWebViewOnFinish(true);
                                refreshSyncDisplay();
                                PreferenceStore.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", true);
                                PreferenceStore.putString(linkedUserKey, orgId + wprId);
                                accountInfo.getLinkInformation().setDeviceLinked(true);
                                accountInfo.getLinkInformation().setPatientLinked(true);
                                resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_CONNECTION_STATUS", 1);
                                activity.setResult(Activity.RESULT_OK, resultIntent);
                                syncPending = true;
                                try {
                                    if (!StringUtils.isNullOrEmpty(syncToken)) {
                                        GoogleFitErrorReporter.saveAccessToken(linkedId, syncToken, lastSyncTime);
                                    }
                                } catch (Exception e) {
                                    // A failure while saving the token is reported only if the
                                    // fragment is still attached; the link itself still completes.
                                    Optional.ofNullable(getContext()).ifPresent(GoogleFitErrorReporter::reportTokenSaveFailure);
                                }
                                scheduleSyncJob();
                                availableRowsRoot.setVisibility(View.VISIBLE);
                                determinePostLinkingAlert();
                                if (showAlert) {
                                    showPostLinkingAlert();
                                }
                            }
                        }
                );
            }
        } else {
            // Unlinked: syncing stops and the stored linked-user key is removed. Rows are rebuilt
            // except during onboarding, because runWorkflow has already built them for the new
            // source.
            healthDataManager.stopSync();
            PreferenceStore.remove(linkedUserKey);
            if (workflow != HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                loadRowsAndBuild(activity);
            }
            connectingImage.setImageResource(R.drawable.wp_health_links_arrow_dotted);
            syncSourceText.setText(getSourceDisplayName());
            dataSwitchRoot.setVisibility(View.GONE);
            // During onboarding the old source is unlinked without waiting for a response, and
            // linkedId is cleared at once so the following link makes a new one. Otherwise the
            // server unlink runs only when a linked id exists, and its success sets connection
            // status -1.
            if (workflow == HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                linkedId = null;
                ExternalAccountLinker.unlinkAccount(activity, source, null);
            } else if (!StringUtils.isNullOrEmpty(linkedId)) {
                ExternalAccountLinker.unlinkAccount(
                        activity,
                        source,
                        new ExternalAccountSuccessListener() {
                            @Override
                            public void onSucceeded() {
                                linkedId = null;
                                ((HealthLinksActivity) activity).setClearWebViewOnFinish(true);
                                accountInfo.getLinkInformation().setDeviceLinked(false);
                                accountInfo.getLinkInformation().setPatientLinked(false);
                                resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_CONNECTION_STATUS", -1);
                                activity.setResult(Activity.RESULT_OK, resultIntent);
                            }

                            @Override
                            public void handleFailure(MyChartError error) {
                                onWebServiceTaskFailed(error, true);
                            }
                        }
                );
            }
            availableRowsRoot.setVisibility(View.GONE);
        }
        // Refreshes the options menu so the sync item follows showUnlinkButton. RESULT_OK is set
        // on every pass, whatever the outcome.
        activity.invalidateOptionsMenu();
        activity.setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Onboarding takes precedence and sets the workflow back to OTHER. isFirstLinkPrompt is only
     * consulted otherwise, because it consumes its stored flag when read.
     */
    private void determinePostLinkingAlert() {
        HealthLinksActivity.SourceWorkflow onboarding = HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING;
        if (workflow == onboarding) {
            workflow = HealthLinksActivity.SourceWorkflow.OTHER;
            postLinkingAlertType = PostLinkingAlertType.HEALTH_CONNECT_ONBOARDING;
        } else if (isFirstLinkPrompt()) {
            postLinkingAlertType = PostLinkingAlertType.FIRST_LINK;
        }
    }

    /**
     * Replaces the current source and broadcasts its integer value as a string under the
     * devicePlatform extra.
     */
    private void broadcastDeviceSource(Context context, FlowsheetReadingExternalSource externalSource2) {
        externalSource = externalSource2;
        Intent deviceSourceIntent = new Intent("UPDATE_DEVICE_PLATFORM");
        deviceSourceIntent.putExtra("devicePlatform", String.valueOf(externalSource.getValue()));
        BroadcastManager.sendBroadcast(context, deviceSourceIntent);
    }

    /**
     * Returns an empty string when the fragment is detached, so formatted messages still build.
     */
    private String getSourceDisplayName() {
        if (getContext() == null) {
            return "";
        }
        return HealthConnectUtils.getSourceName(getContext(), externalSource);
    }

    /**
     * Rebuilds the three sets only when account info lists at least one allowed type; otherwise
     * the previous selection is kept. During onboarding the saved enabled ids are not consulted.
     * When linked, saved-disabled rows go to disabled; other Google Fit rows are enabled, and
     * Health Connect rows only when listed in the saved enabled ids.
     */
    private void loadDataTypeSelections() {
        ExternalAccountInfo accountInfo = ExternalAccountLookup.getAccountInfo(externalSource);
        if (accountInfo == null) {
            return;
        }
        int[] rowIds = accountInfo.getAllowedTypes();
        if (rowIds != null) {
            if (rowIds.length != 0) {
                requestedDataTypes.clear();
                enabledDataTypes.clear();
                disabledDataTypes.clear();
                requestedDataTypes.addAll(Arrays.stream(rowIds).boxed().collect(Collectors.toSet()));
                int[] grantedRowIds = workflow == HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING ? null : healthDataManager.getEnabledRowIds();
                int[] savedDisabledRowIds = healthDataManager.getDisabledRowIds();
                boolean hasBackgroundPermission = healthDataManager.isLinked();
                if (hasBackgroundPermission) {
                    for (int rowId : rowIds) {
                        if (ArrayUtils.contains(savedDisabledRowIds, rowId)) {
                            disabledDataTypes.add(rowId);
                        } else if (!isHealthConnectSource() || ArrayUtils.contains(grantedRowIds, rowId)) {
                            enabledDataTypes.add(rowId);
                        }
                    }
                } else {
                    for (int rowId : rowIds) {
                        if (!isHealthConnectSource()) {
                            enabledDataTypes.add(rowId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Selections must load before the rows are drawn, because each row's switch state comes from
     * enabledDataTypes.
     */
    private void loadRowsAndBuild(Activity activity) {
        loadDataTypeSelections();
        buildDataTypeRows(activity);
    }

    /**
     * Clears the maps and views first, so calling it again replaces the rows instead of adding to
     * them. Rows are sorted by display name, and rows without an icon are skipped and never enter
     * the maps. Row id 32007 takes the blood-pressure label resource instead of the mapper's name.
     */
    private void buildDataTypeRows(Activity activity) {
        deviceRowTexts.clear();
        rowSwitches.clear();
        availableRows.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();
        for (int rowId : HealthConnectUtils.sortRowTypesByName(activity, getSupportedRowIds())) {
            int iconRes = FlowsheetMetricMapper.getMetricIcon(rowId);
            if (iconRes != 0) {
                View rowView = (LinearLayout) inflater.inflate(R.layout.wp_health_links_data_type_cell, availableRows, false);
                ((ImageView) rowView.findViewById(R.id.wp_health_links_data_type_image)).setImageResource(iconRes);
                TextView labelView = rowView.findViewById(R.id.wp_health_links_data_type_title);
                String labelText = FlowsheetMetricMapper.getDisplayName(rowId, activity);
                if (rowId == 32007) {
                    labelText = activity.getString(R.string.wp_trackmyhealth_link_row_name_blood_pressure);
                }
                labelView.setText(labelText);
                TextView subtitleView = rowView.findViewById(R.id.wp_health_links_data_type_subtitle);
                deviceRowTexts.put(rowId, subtitleView);
                SwitchCompat toggle = rowView.findViewById(R.id.wp_health_links_data_type_switch);
                // Health Connect rows get no switch or click handler and are left out of
                // rowSwitches, since their selection follows the platform permissions.
                if (isHealthConnectSource()) {
                    toggle.setVisibility(View.GONE);
                } else {
                    toggle.setChecked(enabledDataTypes.contains(rowId));
                    rowSwitches.put(rowId, toggle);
                    rowView.setOnClickListener(view -> onDataTypeToggled(rowId, activity, toggle, view));
                }
                long latestReadingTime = FlowsheetSyncTask.getLastReadingTime(linkedId, rowId);
                if (latestReadingTime > 0L) {
                    String dateText = DateUtil.formatDateWithType(activity, new Date(latestReadingTime), DateUtil.DateFormatType.DATETIME);
                    subtitleView.setText(getString(R.string.wp_health_links_enabled_row_text_latest_reading_date_time, dateText));
                }
                availableRows.addView(rowView);
            }
        }
    }

    /**
     * Walks the linked devices from last to first, so the last-listed device appears at the top.
     * Each row's unlink button opens the confirmation dialog. Nothing is shown when there is no
     * account info or the list is empty.
     */
    private void buildLinkedDevices(Activity activity) {
        ExternalAccountInfo info = ExternalAccountLookup.getAccountInfo(externalSource);
        if (info != null) {
            List devices = info.getLinkedDevices();
            if (!devices.isEmpty()) {
                linkedDevicesRoot.setVisibility(View.VISIBLE);
                LayoutInflater inflater = activity.getLayoutInflater();
                for (int i = devices.size() - 1; i >= 0; i--) {
                    final LinkedDevice device = (LinkedDevice) devices.get(i);
                    final LinearLayout deviceRow = (LinearLayout) inflater.inflate(R.layout.wp_health_links_device_cell, linkedDevicesRoot, false);
                    ((TextView) deviceRow.findViewById(R.id.wp_health_links_device_title)).setText(device.getName());
                    ((ImageButton) deviceRow.findViewById(R.id.wp_health_links_unlink_device_button))
                            .setOnClickListener(view -> onDeviceRemoveClicked(device, activity, deviceRow, view));
                    linkedDevicesRoot.addView(deviceRow);
                }
            }
        }
    }

    /**
     * The confirmation dialog's positive button calls removeLinkedDevice through
     * DeviceDisconnectDialogListener. The other buttons leave the row in place.
     */
    private void onDeviceRemoveClicked(LinkedDevice device, Activity activity, LinearLayout deviceRow, View view) {
        String title = getString(R.string.wp_health_links_disconnect_other_connection_title);
        String message = getString(R.string.wp_health_links_disconnect_other_connection_message, device.getName());
        String positiveLabel = getString(R.string.wp_health_links_disconnect_other_connection_positive);
        String negativeLabel = getString(R.string.wp_health_links_disconnect_other_connection_negative);
        AlertDialogHelper.showAlertDialog(getContext(), title, message, positiveLabel, negativeLabel,
                new DeviceDisconnectDialogListener(this, activity, device, deviceRow));
    }

    /**
     * Hides the loading view and reveals the content; the reverse of the loading, error and
     * syncing states.
     */
    private void showLinkedContent() {
        loadingView.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * For Health Connect it branches on SDK status: install or update opens the install dialog,
     * available requests permissions, and any other status does nothing. For Google Fit, a
     * signed-in account on a linked screen with a stored refresh token is reused without a token
     * exchange; otherwise the sign-in intent starts under request code 1979.
     */
    private void startLinkFlow(Activity activity) {
        if (isHealthConnectSource()) {
            HealthConnectUtils.HealthConnectSdkStatus status = HealthConnectUtils.getSdkStatus(activity);
            switch (status) {
                case UNINSTALLED:
                case UPDATE_REQUIRED:
                    showInstallHealthConnectDialog(activity, status);
                    return;
                case AVAILABLE:
                    requestHealthConnectPermissions();
                    return;
                default:
                    return;
            }
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        boolean linked = healthDataManager.isLinked();
        boolean noRefreshToken = StringUtils.isNullOrEmpty(healthDataManager.getRefreshToken());
        if (account != null && linked && !noRefreshToken) {
            handleSignInAccount(activity, account, false);
            return;
        }
        startActivityForResult(googleSignInClient.getSignInIntent(), 1979);
    }

    /**
     * Updates the row sets with missing permissions marking rows disabled, then applies the linked
     * Health Connect state. showSyncResult only decides whether the post-link alert is shown now.
     */
    void applyPermissionsAndSync(Set permissions, Activity activity, boolean showSyncResult) {
        updateGrantedPermissions(permissions, true);
        applyLinkState(activity, true, false, FlowsheetReadingExternalSource.HEALTH_CONNECT, showSyncResult);
    }

    /**
     * A granted row becomes enabled; a row that lacks its permission is added to disabled only
     * when disableMissing is set and it is not enabled. For example, requested {A, B} with only A
     * granted enables A and disables B, but an already enabled B stays enabled. A change is
     * counted only when membership really moved, and rows without a record class are skipped.
     */
    public void updateGrantedPermissions(Set permissions, boolean disableMissing) {
        boolean changed = false;
        for (Integer rowId : (Set<Integer>) requestedDataTypes) {
            KClass recordClass = FlowsheetMetricMapper.getRecordClass(rowId);
            if (recordClass == null) {
                continue;
            }
            if (permissions.contains(androidx.health.connect.client.permission.HealthPermission.getReadPermission(recordClass))) {
                boolean addedEnabled = enabledDataTypes.add(rowId);
                boolean removedDisabled = disabledDataTypes.remove(rowId);
                if (!addedEnabled && !removedDisabled) {
                    continue;
                }
            } else if (!disableMissing || enabledDataTypes.contains(rowId) || !disabledDataTypes.add(rowId)) {
                continue;
            }
            changed = true;
        }
        // Rescheduling happens only if a set changed and the account is linked.
        if (changed && healthDataManager.isLinked()) {
            refreshLinkedState();
        }
        // A granted background permission stores GRANTED. A missing one downgrades a previous
        // GRANTED to PERMISSION_DECLINED. When it was not GRANTED before, the method returns early
        // and does not ask the activity to return to the home page.
        if (permissions.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")) {
            HealthConnectUtils.setBackgroundAccessStatus(IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED);
        } else {
            if (HealthConnectUtils.getBackgroundAccessStatus() != IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED) {
                return;
            }
            HealthConnectUtils.setBackgroundAccessStatus(IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.PERMISSION_DECLINED);
        }
        HealthLinksActivity activity = (HealthLinksActivity) getActivity();
        if (activity != null) {
            activity.setReturnToHomePage(true);
        }
    }

    /**
     * When linked, the disclosure is needed if rows were enabled before this result and the
     * background status is still UNKNOWN. That check runs before applyPermissionsAndSync changes
     * the sets, and the post-link alert is held back so the disclosure flow shows it. When not
     * linked, an empty result shows the denied dialog, and a non-empty one links silently and then
     * checks background access.
     */
    private void handlePermissionResult(Set permissions) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (healthDataManager.isLinked()) {
            boolean requestDisclosure = !enabledDataTypes.isEmpty()
                    && HealthConnectUtils.getBackgroundAccessStatus() == IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.UNKNOWN;
            applyPermissionsAndSync(permissions, activity, !requestDisclosure);
            if (requestDisclosure) {
                requestBackgroundAccessDisclosure();
            }
            return;
        }
        if (permissions.isEmpty()) {
            String title = getString(R.string.wp_health_links_permissions_denied_title, getSourceDisplayName());
            String message = getString(
                    R.string.wp_health_links_permissions_denied_message,
                    getSourceDisplayName(),
                    getString(R.string.wp_launch_health_connect_button)
            );
            AlertDialogHelper.showAlertDialog(
                    activity,
                    title,
                    message,
                    null,
                    new PermissionsDeniedDialogListener(this, permissions, activity)
            );
        } else {
            applyPermissionsAndSync(permissions, activity, false);
            checkHealthConnectState();
        }
    }

    /**
     * If Health Connect is not available, it only shows the pending alert. GRANTED shows the
     * alert, PERMISSION_DECLINED shows the denied dialog, and any other status starts the
     * disclosure.
     */
    private void checkHealthConnectState() {
        if (HealthConnectUtils.getSdkStatus(requireContext()) != HealthConnectUtils.HealthConnectSdkStatus.AVAILABLE) {
            showPostLinkingAlert();
            return;
        }
        IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus backgroundStatus = HealthConnectUtils.getBackgroundAccessStatus();
        switch (backgroundStatus) {
            case GRANTED:
                showPostLinkingAlert();
                break;
            case PERMISSION_DECLINED:
                showBackgroundAccessDenied();
                break;
            default:
                requestBackgroundAccessDisclosure();
                break;
        }
    }

    /**
     * An empty result means background access was declined. Both outcomes are audited, store their
     * status and lead to a dialog or the pending alert, and the activity is then asked to return
     * to the home page.
     */
    private void handleBackgroundPermissionResult(Set permissions) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (permissions.isEmpty()) {
            AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.PatientEnteredFlowsheet, AuditUtil.CommandActionType.Put, "Declined Health Connect background access permission"));
            HealthConnectUtils.setBackgroundAccessStatus(IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.PERMISSION_DECLINED);
            showBackgroundAccessDenied();
        } else {
            AuditUtil.trackFeatureUsage(AuditUtil.FeatureTrackingMetric.HEALTH_CONNECT_BACKGROUND_ACCESS_PERMISSION_GRANTED);
            AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.PatientEnteredFlowsheet, AuditUtil.CommandActionType.Put, "Granted Health Connect background access permission"));
            HealthConnectUtils.setBackgroundAccessStatus(IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED);
            showPostLinkingAlert();
        }
        ((HealthLinksActivity) activity).setReturnToHomePage(true);
    }

    /**
     * Per-user flag that is true only the first time. The first call sets it to false, so later
     * calls return false. If an earlier Google Fit first-time flag was already false, that flag is
     * removed and no prompt is shown; otherwise it returns true.
     */
    private boolean isFirstLinkPrompt() {
        String preferenceLabel = PreferenceStore.getUserPrefix() + "epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_SHOW_FIRST_TIME_PROMPT";
        boolean showFirstTimePrompt = PreferenceStore.getBoolean(preferenceLabel, true);
        if (!showFirstTimePrompt) {
            return false;
        }
        PreferenceStore.putBoolean(preferenceLabel, false);
        String googleFitFirstTimeLabel = PreferenceStore.getUserPrefix() + "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#ARG_FIRST_TIME_PROMPT";
        if (!PreferenceStore.getBoolean(googleFitFirstTimeLabel, true)) {
            PreferenceStore.remove(googleFitFirstTimeLabel);
            return false;
        }
        return true;
    }

    /**
     * Registers both permission launchers before anything else, because registerForActivityResult
     * has to be called while the fragment is being created. Everything after the arguments needs a
     * context and is skipped without one. The source and readiness are decided here, before any
     * view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ActivityResultContract permissionsContract = androidx.health.connect.client.PermissionController.createRequestPermissionResultContract();
        permissionCallback = permissions -> handlePermissionResult((Set) permissions);
        permissionLauncher = registerForActivityResult(permissionsContract, permissionCallback);
        backgroundAccessCallback = permissions -> handleBackgroundPermissionResult((Set) permissions);
        backgroundAccessLauncher = registerForActivityResult(permissionsContract, backgroundAccessCallback);
        Bundle args = getArguments();
        if (args != null) {
            workflow = HealthLinksActivity.SourceWorkflow.getEnum(args.getString("extras_health_links_source_workflow"));
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        clientId = GoogleFitErrorReporter.getClientId(context);
        clientSecret = GoogleFitErrorReporter.getClientSecret(context);
        orgId = CustomStrings.getOrgId();
        MyChartPerson selectedPerson = WPUser.getSelectedPerson();
        if (selectedPerson != null) {
            wprId = selectedPerson.accountId;
        }
        healthDataManager = new HealthDataChecker(context);
        wifiOnly = healthDataManager.isWifiOnly();
        showUnlinkButton = healthDataManager.isLinked();
        externalSource = HealthConnectUtils.getSource(context, healthDataManager);
        fragmentReady = ExternalAccountLookup.getAccountInfo(externalSource) != null;
        loadExternalData();
    }

    /**
     * Binds the views and wires the click handlers to the activity captured here. It shows the
     * loading state when account info is not ready yet, so content appears only after
     * continueAfterLoad or onViewCreated runs the workflow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.wp_health_links, container, false);
        loadingView = rootLayout.findViewById(R.id.wp_health_links_loading_view);
        int loadingTextView = R.id.wp_loading_message;
        loadingMessage = loadingView.findViewById(loadingTextView);
        int loadingProgressView = R.id.Loading_Progress;
        loadingProgress = loadingView.findViewById(loadingProgressView);
        int contentRootView = R.id.wp_health_links_root;
        rootView = rootLayout.findViewById(contentRootView);
        if (!fragmentReady) {
            showLoadingState();
        }
        Activity context = requireActivity();
        int googleFitContainerId = R.id.wp_google_fit_connection_container;
        googleFitContainer = rootLayout.findViewById(googleFitContainerId);
        int helpTextId = R.id.wp_health_links_help_text_view;
        helpTextView = rootLayout.findViewById(helpTextId);
        int linkButtonId = R.id.wp_link_health_connect_button;
        linkHealthConnectButton = rootLayout.findViewById(linkButtonId);
        int connectedButtonsId = R.id.wp_health_links_connected_button_set;
        connectedButtonSet = rootLayout.findViewById(connectedButtonsId);
        int launchHealthConnectId = R.id.wp_launch_health_connect_button;
        launchHealthConnectButton = rootLayout.findViewById(launchHealthConnectId);
        int disconnectButtonId = R.id.wp_health_links_disconnect_button;
        disconnectButton = rootLayout.findViewById(disconnectButtonId);
        int deviceIconId = R.id.wp_health_links_device;
        deviceImage = rootLayout.findViewById(deviceIconId);
        int connectingIconId = R.id.wp_google_mychart_connecting;
        connectingImage = rootLayout.findViewById(connectingIconId);
        int syncSourceId = R.id.wp_health_data_sync_source;
        syncSourceText = rootLayout.findViewById(syncSourceId);
        googleFitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGoogleFitButtonClicked(context, view);
            }
        });
        linkHealthConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLinkHealthConnectClicked(context, view);
            }
        });
        launchHealthConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchHealthConnectSettings(context, view);
            }
        });
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDisconnectClicked(context, view);
            }
        });
        // In right-to-left layouts the connecting image is scaled by -1 on both axes.
        if (LocaleUtil.isRightToLeft(getContext())) {
            connectingImage.setScaleX(-1.0f);
            connectingImage.setScaleY(-1.0f);
        }
        TextView view = rootLayout.findViewById(R.id.wp_patient_nickname);
        // Falls back to a new user object when no person is selected, so getNickname has something
        // to read.
        MyChartPerson person = (MyChartPerson) Optional.ofNullable(WPUser.getSelectedPerson()).orElse(new WPUser());
        view.setText(person.getNickname());
        dataSwitchRoot = rootLayout.findViewById(R.id.wp_data_switch_root);
        View dataSwitchContainer = rootLayout.findViewById(R.id.wp_data_switch_container);
        dataSwitch = rootLayout.findViewById(R.id.wp_data_switch);
        dataSwitch.setChecked(wifiOnly);
        dataSwitchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDataSwitchToggled(view);
            }
        });
        int onboardingBannerId = R.id.wp_health_connect_onboarding_banner;
        onboardingBanner = rootLayout.findViewById(onboardingBannerId);
        int onboardingButtonId = R.id.wp_health_links_launch_onboarding_button;
        LegacyCoreButton bannerButton = rootLayout.findViewById(onboardingButtonId);
        bannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOnboardingButtonClicked(view);
            }
        });
        int bannerTitleId = R.id.wp_health_connect_onboarding_banner_title;
        TextView bannerTitle = rootLayout.findViewById(bannerTitleId);
        int bannerTitleRes = R.string.wp_health_connect_onboarding_banner_title;
        Object[] appNameArgs = new Object[1];
        String appName = MyChartManager.getApplicationName(context);
        appNameArgs[0] = appName;
        String bannerTitleText = getString(bannerTitleRes, appNameArgs);
        bannerTitle.setText(bannerTitleText);
        int rowsRootId = R.id.wp_health_links_available_rows_root;
        availableRowsRoot = rootLayout.findViewById(rowsRootId);
        int rowsHeaderId = R.id.wp_health_links_available_rows_header;
        availableRowsHeader = rootLayout.findViewById(rowsHeaderId);
        int rowsContainerId = R.id.wp_health_links_available_rows;
        availableRows = rootLayout.findViewById(rowsContainerId);
        int checkPermissionsTextId = R.id.wp_health_links_check_permissions_help_text;
        checkPermissionsHelpText = rootLayout.findViewById(checkPermissionsTextId);
        int syncTextId = R.string.wp_health_links_check_permissions_help_text;
        Object[] syncTextArgs = new Object[2];
        syncTextArgs[0] = appName;
        String sourceName = getString(R.string.wp_health_connect_name);
        syncTextArgs[1] = sourceName;
        String permissionMessage = getString(syncTextId, syncTextArgs);
        checkPermissionsHelpText.setText(permissionMessage);
        int lastSyncTextId = R.id.wp_health_links_last_sync;
        lastSyncText = rootLayout.findViewById(lastSyncTextId);
        int linkedDevicesRootId = R.id.wp_health_links_linked_devices_root;
        linkedDevicesRoot = rootLayout.findViewById(linkedDevicesRootId);
        int linkedDevicesHeaderId = R.id.wp_health_links_linked_devices_header;
        linkedDevicesHeader = rootLayout.findViewById(linkedDevicesHeaderId);
        // Branded colors are applied only when a theme is set; otherwise the layout keeps its
        // defaults.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            int backgroundBrandedColor = theme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR);
            rootLayout.setBackgroundColor(backgroundBrandedColor);
            IPETheme.BrandedColor headerTextBrandedColor = IPETheme.BrandedColor.HEADER_TEXT_COLOR;
            availableRowsHeader.setTextColor(theme.getBrandedColor(context, headerTextBrandedColor));
            linkedDevicesHeader.setTextColor(theme.getBrandedColor(context, headerTextBrandedColor));
            onboardingBanner.setBackgroundColor(theme.getBrandedColor(context, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
        }
        View linkContainer = rootLayout.findViewById(R.id.wp_health_links_link_container);
        // The link area is described as one node, and the text follows syncing at the time the
        // node info is built.
        linkContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ViewCompat.setAccessibilityDelegate(
                linkContainer,
                new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        if (syncing) {
                            String description = getString(
                                    R.string.wp_health_links_acc_healthapp_is_syncing,
                                    appName, getSourceDisplayName()
                            );
                            info.setContentDescription(description);
                        } else {
                            String description = getString(
                                    R.string.wp_health_links_acc_healthapp_sync,
                                    appName, getSourceDisplayName()
                            );
                            info.setContentDescription(description);
                        }
                    }
                }
        );
        return rootLayout;
    }

    /**
     * Runs the workflow only when account info was already cached; otherwise continueAfterLoad
     * starts it after loading.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!fragmentReady) {
            return;
        }
        runWorkflow();
    }

    /**
     * Dispatches by request code: 1979 is the Google sign-in result, 2023 the return from the Play
     * Store, 7783 the return from Health Connect settings, and 9791 the onboarding result. Other
     * codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (requestCode == 1979) {
            handleSignInResult(activity, GoogleSignIn.getSignedInAccountFromIntent(data));
            return;
        }
        if (requestCode == 2023) {
            // After the Play Store returns, the unlinked buttons are redrawn so the link label
            // follows the new SDK status, and permissions are requested once Health Connect is
            // available.
            updateLinkedButtons(activity, false);
            if (HealthConnectUtils.getSdkStatus(activity) == HealthConnectUtils.HealthConnectSdkStatus.AVAILABLE) {
                requestHealthConnectPermissions();
            }
            return;
        }
        if (requestCode == 7783) {
            requestHealthConnectPermissions();
            return;
        }
        if (requestCode != 9791) {
            return;
        }
        // A completed onboarding reruns the workflow in onboarding mode. Any other result goes
        // through the usual relink check.
        if (resultCode == Activity.RESULT_OK) {
            workflow = HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING;
            runWorkflow();
            return;
        }
        confirmDisconnectOrRun(activity);
    }

    /**
     * The sync-now item is added only while the linked state is shown, and only once even if the
     * menu is rebuilt.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showUnlinkButton && menu.findItem(R.id.wp_health_links_sync_now) == null) {
            inflater.inflate(R.menu.wp_health_links_sync, menu);
        }
        IPETheme theme = ContextProvider.getCurrentTheme();
        UiUtil.applyThemeToMenu(getContext(), menu, theme);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_health_links_sync_now) {
            startManualSync(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when detached, with no server, or while a sync runs. It clears the
     * skip-initial-sync flag and shows the syncing state. Without account info it ends the sync at
     * once, closing the activity or showing content according to shouldFinishOnComplete.
     */
    public void startManualSync(boolean shouldFinishOnComplete) {
        Activity activity = getActivity();
        if (activity == null || WebServer.currentServer == null || syncing) {
            return;
        }
        syncing = true;
        PreferenceStore.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);
        showSyncingState();
        rootView.setVisibility(View.INVISIBLE);
        if (!isHealthConnectSource() && StringUtils.isNullOrEmpty(refreshToken)) {
            refreshToken = healthDataManager.getRefreshToken();
        }
        final View contentRoot = getView();
        ExternalAccountInfo accountInfo = ExternalAccountLookup.getAccountInfo(externalSource);
        final String mychartBrand = WebServer.currentServer.getMyChartBrandName();
        if (accountInfo == null) {
            syncing = false;
            if (shouldFinishOnComplete) {
                activity.finish();
            } else {
                showLinkedContent();
            }
            return;
        }
        final boolean finishAfterSync = shouldFinishOnComplete;
        FlowsheetSyncCallback callback = new FlowsheetSyncCallback() {
            // Marks the sync finished, has the server results processed for linkedId, and
            // refreshes the sync display. Success sets the reload flag and shows a snackbar on the
            // content root, or a toast when finishing or without a root. DISCONNECTED and
            // BAD_VERSION also call retrySync, which unlinks the current source. When finishing,
            // any message is a toast and the activity closes.
            private void handleSyncResult(Activity context, boolean finishOnComplete, Map nextPageTokens, String brand, View rootView, Map syncResults) {
                String resultMessage;
                syncing = false;
                ((HealthLinksActivity) context).setClearWebViewOnFinish(true);
                if (!finishOnComplete) {
                    showLinkedContent();
                }
                String appName = MyChartManager.getApplicationName(context);
                FlowsheetReadingsSyncResult result = HealthDataSyncService.processSyncResults(syncResults, nextPageTokens, linkedId, externalSource);
                refreshSyncDisplay();
                if (result == FlowsheetReadingsSyncResult.SUCCESS) {
                    resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_RELOAD_READINGS", true);
                    context.setResult(Activity.RESULT_OK, resultIntent);
                    String message = getString(R.string.wp_health_links_sync_now_message, getSourceDisplayName(), brand);
                    if (!finishOnComplete && rootView != null) {
                        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    switch (result) {
                        case DISCONNECTED:
                            retrySync(context);
                            resultMessage = getString(R.string.wp_health_links_disconnected_another_device, getSourceDisplayName(), brand);
                            break;
                        case BAD_VERSION:
                            retrySync(context);
                            resultMessage = getString(R.string.wp_background_sync_upgrade_message, appName);
                            break;
                        case PARTIAL_SUCCESS:
                            resultMessage = getString(R.string.wp_background_sync_partial_success_message, appName);
                            break;
                        case INVALID_DATA:
                            resultMessage = getString(R.string.wp_background_sync_invalid_data_message, appName);
                            break;
                        case TIMEOUT:
                            resultMessage = getString(R.string.wp_background_sync_network_error_message, appName);
                            break;
                        case FAILURE:
                            resultMessage = getString(R.string.wp_background_sync_failure_message, appName);
                            break;
                        default:
                            resultMessage = "";
                            break;
                    }
                    if (finishOnComplete) {
                        Toast.makeText(context, resultMessage, Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialogHelper.showAlert(context, resultMessage);
                    }
                }
                syncPending = false;
                if (finishOnComplete) {
                    context.finish();
                }
            }

            // Posts the collected readings for linkedId to the web-service URL and passes the
            // server's per-type results, with the next-page tokens, to handleSyncResult.
            @Override
            public void onReadingsCollected(Map readings, Map nextPageTokens) {
                String serverUrl = MyChartManager.getUrlForWebServices();
                ExternalAccountLinker.postReadings(serverUrl, linkedId, readings, true, externalSource,
                        syncResults -> handleSyncResult(activity, finishAfterSync, nextPageTokens, mychartBrand, contentRoot, syncResults));
            }

            // Ends the sync without posting. success picks the no-new-data message over the error
            // message, and the last sync text is refreshed only on success while staying on the
            // screen.
            @Override
            public void onNothingToSync(boolean success) {
                syncing = false;
                syncPending = false;
                if (!finishAfterSync) {
                    showLinkedContent();
                    if (success) {
                        updateLastSyncText();
                    }
                }
                int messageRes = success ? R.string.wp_health_links_sync_now_no_new_data_message : R.string.wp_health_links_sync_now_error_message;
                String result = getString(messageRes, getSourceDisplayName());
                if (!finishAfterSync && contentRoot != null) {
                    Snackbar.make(contentRoot, result, Snackbar.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                }
                if (finishAfterSync) {
                    activity.finish();
                }
            }
        };
        // The Health Connect sync needs no refresh token or client credentials; Google Fit needs
        // both. The enabled row ids may be null when no row is enabled.
        if (isHealthConnectSource()) {
            FlowsheetSyncTask.startHealthConnectSync(activity, orgId, linkedId, accountInfo.getMaxSyncDays(), getEnabledRowIds(), accountInfo.getUnitsByType(), wifiOnly, callback);
            return;
        }
        FlowsheetSyncTask.startGoogleFitSync(activity, orgId, linkedId, refreshToken, clientId, clientSecret, accountInfo.getMaxSyncDays(), getEnabledRowIds(), accountInfo.getUnitsByType(), wifiOnly, callback);
    }

    /**
     * Same layout as the loading state, with a message naming the source being synced.
     */
    private void showSyncingState() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingMessage.setText(getString(R.string.wp_health_links_syncing, getSourceDisplayName()));
        loadingView.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.GONE);
    }

    /**
     * True from a successful server link until a manual sync finishes.
     */
    public boolean isSyncPending() {
        return syncPending;
    }

    /**
     * NONE means no alert is pending. The other values choose the message showPostLinkingAlert
     * shows.
     */
    private enum PostLinkingAlertType {
        NONE,
        FIRST_LINK,
        HEALTH_CONNECT_ONBOARDING
    }
}
