/*
 * Takes the result of the extensible-link web service and routes it by launch type. Internal web
 * links go to the listener, and external web links open in a browser, behind a confirmation dialog
 * when accessibility is on. External apps are started through an app-launch intent. Progress goes
 * to the listener as plain callbacks: completion comes first, then either a launch or a failure.
 * The manager also listens to the dialog, so a confirmed jump comes back to it for launching.
 */
package com.brivitra.patientengagement.core.extensibility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.extensibility.interfaces.IExtensibilityWebServiceListener;
import com.brivitra.patientengagement.core.extensibility.interfaces.IOnExtensibilityActionListener;
import com.brivitra.patientengagement.core.extensibility.models.GetExtensibleLinkResponse;
import com.brivitra.patientengagement.core.mychartweb.ExternalJumpDialogFragment;
import com.brivitra.patientengagement.core.mychartweb.FileDownloadArgs;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

/**
 * A helper class for launching NPP links
 */
public class ExtensibilityLaunchManager implements IExtensibilityWebServiceListener, ExternalJumpDialogFragment.Listener {

    /**
     * Enum representing the stages and actions taken or completed by the Extensibility Launch Manager
     */
    private enum ExtensibilityAction {
        WEB_SERVICE_STARTED,
        WEB_SERVICE_COMPLETE,
        LAUNCH_FAILURE
    }

    /**
     * The context used for creating intents that launch external apps.
     */
    private Context appContext;
    /**
     * Receives progress and launch callbacks. Each use is null-checked, so with no listener these
     * events are dropped without error.
     */
    private IOnExtensibilityActionListener listener;
    /**
     * The activity used to launch new intents in the case of {@link #launchWebExternal(String)}
     * and external app launches.
     */
    private FragmentActivity activity;


    private void launchWebExternal(String url) {
        // With no activity the external web launch is dropped, and unlike launchIntent no failure
        // is reported.
        if (activity == null) {
            return ;
        }
        // With accessibility enabled the user confirms in a dialog first. Because this manager is
        // the dialog's listener, onExternalJumpConfirmed then opens the url.
        if (AccessibilityUtil.isAccessibilityEnabled(activity)) {
            // Launch the web url through ExternalJumpDialogFragment
            ExternalJumpDialogFragment externalJumpDialog = ExternalJumpDialogFragment
                    .newInstance(ExternalJumpDialogFragment.Action.LAUNCH_APP, Uri.parse(url),null);
            externalJumpDialog.setListener(this);
            externalJumpDialog.show(activity.getSupportFragmentManager(), null);
        } else {
            // Launch the web url directly through the intent
            Intent intent = IntentUtil.createViewIntent(Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    /**
     * Hands the url and the response's allowed-host list to the listener unchanged. Nothing is
     * reported if the listener is null.
     */
    private void launchWebInternal(String url, ArrayList allowedHosts) {

        if (listener != null) {
            listener.onLaunchWebInternal(url, allowedHosts);
        }
    }

    private void notifyAction(ExtensibilityAction action) {
        if (listener != null) {
            switch (action) {
                case WEB_SERVICE_STARTED:
                    listener.onWebServiceStarted();
                    break;
                case WEB_SERVICE_COMPLETE:
                    listener.onWebServiceCompleted();
                    break;
                case LAUNCH_FAILURE:
                    listener.onLaunchFailed();
                    break;
            }
        }
    }

    /**
     * This function launches an activity launched by the given intent
     * @param intent an intent with the action to launch
     */
    private void launchIntent(Intent intent) {
        // Failure is reported for a missing intent, a missing activity, or, through the catch
        // below, an intent no installed app can handle.
        if (intent == null || activity == null) {
            notifyAction(ExtensibilityAction.LAUNCH_FAILURE);
            return;
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            notifyAction(ExtensibilityAction.LAUNCH_FAILURE);
        }
    }

    @Override
    public void onWebServiceComplete(GetExtensibleLinkResponse response) {
        // Completion is always reported before anything else, even for a null response, so the
        // listener sees it before any failure or launch.
        notifyAction(ExtensibilityAction.WEB_SERVICE_COMPLETE);
        if (response == null) {
            notifyAction(ExtensibilityAction.LAUNCH_FAILURE);
            return;
        }

        switch (response.getLaunchType()) {
            case WEB_INTERNAL:
                launchWebInternal(response.getUrl(), response.getAllowedHosts());
                break;
            case WEB_EXTERNAL:
                launchWebExternal(response.getUrl());
                break;
            case APP_EXTERNAL:
                String intentUrl = response.getUrl();

                // With no url the app store link is launched instead. For example, a null url and
                // a set appStoreUrl open the store link.
                if (StringUtils.isNullOrEmpty(intentUrl)) {
                    intentUrl = response.getAppStoreUrl();
                }
                launchIntent(IntentUtil.createAppLaunchIntent(appContext, intentUrl));
                break;
            // UNKNOWN covers urls that are neither "package=" links nor http or https, with no app
            // store url, such as an empty url.
            case UNKNOWN:
            default:
                notifyAction(ExtensibilityAction.LAUNCH_FAILURE);
                break;
        }
    }

    @Override
    public void onWebServiceError(WebServiceFailedException e) {
        // The error path keeps the same order as a failed response: completion, then failure.
        notifyAction(ExtensibilityAction.WEB_SERVICE_COMPLETE);
        notifyAction(ExtensibilityAction.LAUNCH_FAILURE);
    }

    @Override
    public void onExternalJumpConfirmed(ExternalJumpDialogFragment.Action action, Uri url, FileDownloadArgs fileDownloadArgs) {
        Intent intent = IntentUtil.createViewIntent(url);
        if (this.activity != null) {
            this.activity.startActivity(intent);
        }
    }

    @Override
    public void onExternalJumpCancelled(Uri url) {
    }
}
