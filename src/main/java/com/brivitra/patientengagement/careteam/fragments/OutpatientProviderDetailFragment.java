/*
 * Shows an outpatient provider's details in an alert dialog and carries out the actions picked
 * there: scheduling, messaging, viewing details, and hiding or unhiding the provider on the care
 * team. onCreate reads the arguments stored by newInstance. onCreateDialog puts a
 * ProviderDetailDialog's view into an AlertDialog and registers this fragment as its listener, so
 * the dialog's actions arrive in the on...Clicked methods. Results of the hide toggle go to the
 * target fragment, which onAttach requires to implement OutpatientProviderDetailListener. Each of
 * the four action handlers dismisses the dialog when it finishes.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.CareTeamServiceLocator;
import com.brivitra.patientengagement.careteam.ICareTeamWebServiceAPI;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.careteam.views.ProviderDetailDialog;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.HashMap;
import java.util.Map;

public class OutpatientProviderDetailFragment extends DialogFragment implements ProviderDetailDialog.ProviderDetailDialogListener {
    private PatientContext patientContext;
    private OutpatientProvider provider;
    private boolean canHideProvider;
    private OutpatientProviderDetailListener listener;
    /**
     * Set only by newInstanceWithHost and not stored in the arguments. It is null when the
     * fragment is built with newInstance or recreated by the system, and only onMessageClicked
     * reads it.
     */
    IComponentHost host;

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private final static String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PATIENT_CONTEXT";
    private final static String KEY_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PROVIDER";
    private final static String KEY_CAN_HIDE_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_CAN_HIDE_PROVIDER";

    public static OutpatientProviderDetailFragment newInstance(PatientContext patientContext, OutpatientProvider provider, boolean canHideProvider) {
        OutpatientProviderDetailFragment fragment = new OutpatientProviderDetailFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        arguments.putParcelable(KEY_PROVIDER, provider);
        arguments.putBoolean(KEY_CAN_HIDE_PROVIDER, canHideProvider);

        fragment.setArguments(arguments);
        return fragment;
    }

    public static OutpatientProviderDetailFragment newInstanceWithHost(PatientContext patientContext, OutpatientProvider provider, boolean canHideProvider, IComponentHost host) {
        OutpatientProviderDetailFragment oPDFragment =  newInstance(patientContext, provider, canHideProvider);
        oPDFragment.host = host;
        return oPDFragment;
    }


    /**
     * Backs the close button; dismissing is its only effect.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Called from the show listener because the dialog's buttons exist only once it is shown;
     * without a current theme the button keeps its default color.
     */
    private void tintPositiveButton(AlertDialog dialog, DialogInterface dialogInterface) {
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null && currentTheme != null) {
            positiveButton.setTextColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    private void onStatusUpdated(OutpatientProvider provider, ProviderCareTeamStatus newStatus, ICareTeamWebServiceAPI.UpdateProviderCareTeamStatusResponse response) {
        // A null response or one that reports failure is handled like a request error and ends in
        // onError. Only on success is the status stored on the provider object passed to the
        // callback and onStatusChanged sent.
        if (response == null || !response.isSuccess()) {
            onStatusUpdateFailed(null);
            return;
        }
        provider.setCareTeamStatus(newStatus);
        if (listener != null) {
            listener.onStatusChanged();
        }
    }

    private void onStatusUpdateFailed(WebServiceFailedException ex) {
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onScheduleClicked(OutpatientProvider provider) {
        // Switches to the detailed provider before building the link. The provider ID is always
        // sent, the scheduling flag "1" only when direct scheduling is allowed, and the
        // organization ID only for an external organization with a non-empty ID. The link opens
        // only when the deep link manager API is registered, but the dialog is dismissed either
        // way.
        provider = provider.getDetailedProvider();
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkComponentAPI != null) {
            Map<String, String> deepLinkParameters = new HashMap<>();
            deepLinkParameters.put("prov", provider.getProviderID());
            if (provider.canDirectSchedule()) {
                deepLinkParameters.put("canDirectSchedule", "1");
            }
            PEOrganizationInfo orgInfo = provider.getOrganizationInfo();
            if (orgInfo != null && orgInfo.isExternal() && !StringUtils.isNullOrEmpty(orgInfo.getOrganizationID())) {
                deepLinkParameters.put("h2g_org_id", orgInfo.getOrganizationID());
            }
            IDeepLink deepLink = deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.SCHEDULING, deepLinkParameters);
            deepLinkComponentAPI.openDeepLink(getContext(), deepLink);
        }
        dismiss();
    }

    @Override
    public void onToggleHiddenClicked(OutpatientProvider provider) {
        // Hidden becomes NoStatus and any other status becomes Hidden. The dialog is dismissed
        // right after run is called, so the outcome is reported through the listener and not shown
        // in this dialog.
        final ProviderCareTeamStatus newStatus = provider.getCareTeamStatus() == ProviderCareTeamStatus.Hidden ? ProviderCareTeamStatus.NoStatus : ProviderCareTeamStatus.Hidden;
        ((IWebService<ICareTeamWebServiceAPI.UpdateProviderCareTeamStatusResponse>) CareTeamServiceLocator.getInstance().updateProviderCareTeamStatus(patientContext, provider.getProviderID(), newStatus))
                .setCompleteListener(response -> onStatusUpdated(provider, newStatus, response))
                .setErrorListener(ex -> onStatusUpdateFailed(ex))
                .run();
        dismiss();
    }

    @Override
    public void onMessageClicked(OutpatientProvider provider) {
        // Getting the MessagingComponentAPI
        IMessagingComponentAPI messagingComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
        // Check that messaging is available, that the patient has messaging access, and that messaging is enabled for this provider
        if (messagingComponentAPI != null && messagingComponentAPI.checkMessagingPatientAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED && provider.isMessagingEnabled()) {
            // Web messaging needs the messaging API, ACCESS_ALLOWED patient access and messaging
            // enabled for the provider. Even then, the screen opens only when a host was supplied
            // through newInstanceWithHost.
            MyChartWebViewFragment fragment = messagingComponentAPI.createMessageProviderFragment(patientContext, getContext(), provider.getMessageProvider());
            if (host != null) {
                host.navigateTo(fragment, NavigationType.NEW_WORKFLOW);
            }
        } else {
            // If messaging is not available, but native messaging is available, go directly to native messaging
            INativeMessagesComponentAPI nativeMessagesComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.NativeMessages, INativeMessagesComponentAPI.class);
            // When web messaging is not used, the native messages screen starts as an activity if
            // that API is registered; otherwise nothing opens.
            if (nativeMessagesComponentAPI != null) {
                startActivity(nativeMessagesComponentAPI.createMessagesIntent(patientContext, getContext(), provider.getMessageProvider()));
            }
        }
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener comes only from the target fragment. With no target it stays null and
        // status results go unreported; a target that does not implement the interface makes
        // attach fail.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment == null) {
            return;
        }

        if (targetFragment instanceof OutpatientProviderDetailListener) {
            listener = (OutpatientProviderDetailListener)targetFragment;
        } else {
            throw new IllegalArgumentException(targetFragment.toString() + " must implement " + OutpatientProviderDetailListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            patientContext = args.getParcelable(KEY_PATIENT_CONTEXT);
            provider = args.getParcelable(KEY_PROVIDER);
            // A missing flag reads as false, so the dialog is built without the hide option.
            canHideProvider = args.getBoolean(KEY_CAN_HIDE_PROVIDER);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Show close button in dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Without a context, provider or patient context, the dialog is created with no content
        // and no close button; the show listener is still attached.
        if (getContext() != null && provider != null && patientContext != null) {
            ProviderDetailDialog dialog = new ProviderDetailDialog(getContext(), provider, patientContext, canHideProvider);
            dialog.setListener(this);
            builder.setPositiveButton(R.string.wp_care_team_close_button_title, (dialogInterface, which) -> dismissDialog(dialogInterface, which)
            );
            builder.setView(dialog.getContentView());
        }

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialogInterface -> tintPositiveButton(alertDialog, dialogInterface));

        return alertDialog;
    }

    @Override
    public void onViewDetailsClicked(OutpatientProvider provider) {
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        Map<String, String> deepLinkParameters = new HashMap<>();
        if (deepLinkComponentAPI != null) {
            IDeepLink deepLink;
            // With no URL, the link opens provider details by ID, with the encryption flag as
            // "true" or "false" and the organization ID when the provider has one. With a URL, it
            // opens that URL with a fixed mode value and the flag set to TRUE.
            if (StringUtils.isNullOrEmpty(provider.getUrl())) {
                deepLinkParameters.put("id", provider.getId());
                deepLinkParameters.put("isIdEncrypted", String.valueOf(provider.isIdEncrypted()));
                if (provider.hasOrganization()) {
                    deepLinkParameters.put("h2g_org_id", provider.getOrganization().getOrganizationID());
                }
                deepLink = deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.PROVIDER_DETAILS, deepLinkParameters);

            } else {
                deepLinkParameters.put("url", provider.getUrl());
                deepLinkParameters.put("mode", "mychart");
                deepLink = deepLinkComponentAPI.createDeepLinkWithFlag(DeepLinkFeatureIdentifier.OPEN_URL, deepLinkParameters, Boolean.TRUE);
            }
            deepLinkComponentAPI.openDeepLink(getContext(), deepLink);
        }
        dismiss();
    }

    /**
     * Implemented by the target fragment: onStatusChanged follows a successful hide toggle, and
     * onError follows a failed response or request error.
     */
    public interface OutpatientProviderDetailListener {
        void onStatusChanged();
        void onError();
    }
}
