package epic.mychart.android.library.appointments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.DeepLinkBuilder;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebAppBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that hosts the MyChart web scheduling workflows in a web view
 */
public class WebSchedulingActivity extends JavaScriptWebViewActivity
{
    /**
     * These stay at their defaults when the intent omits webSchedulingType or
     * schedulingLaunchedFrom.
     */
    private WebSchedulingType schedulingType = WebSchedulingType.Scheduling;
    private SchedulingLaunchedFrom launchedFrom = SchedulingLaunchedFrom.UNKNOWN;
    /**
     * This is set once the post-scheduling navigation or broadcast has been done. It makes that
     * step happen at most once per activity instance.
     */
    private boolean justScheduledHandled = false;
    private String pageTitle;
    private boolean isVideoVisitRedirect;
    private final boolean usesJavaScriptBackNavigation = true;

    protected final String calendarLengthScript = "$('#calendar').length";
    /**
     * If the calendar has no anchors, calendarAnchors[-1] is undefined and .click() throws. The
     * catch then closes the window, so back never leaves the page stuck.
     */
    protected final String clickLastCalendarAnchorScript = "try{" +
            "var calendarAnchors = $('#calendar a'); " +
            "calendarAnchors[calendarAnchors.length-1].click();" +
            "}catch(err){Android.closeWindow();}";

    protected void performBackNavigation()
    {
        // The listener must be installed before the script runs, because Android.findElement
        // answers through it. Installing it afterwards could miss the reply.
        jsBridge.setPageEventCallback(new WebAppBridge.PageEventCallback()
        {
            @Override
            public void onElementFound()
            {
                String scriptToRun = "javascript:(function(){" + clickLastCalendarAnchorScript + "})()";
                runJavascript(scriptToRun);
            }

            @Override
            public void onElementNotFound()
            {
                onWindowClose();
            }
        });

        // The script passes the number of #calendar matches to Android.findElement. The listener
        // then either clicks the last calendar anchor or closes the window.
        String scriptToRun = "javascript:(function(){Android.findElement(" + calendarLengthScript + ");})()";
        runJavascript(scriptToRun);
    }

    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();
        setTitle(pageTitle);
    }

    /**
     * Takes a list of parameters and appends default parameters that we always want on the
     * scheduling request
     *
     * @param currentParams The current list of parameters for the scheduling request
     */
    private List<Parameter> addDefaultParameters(List<Parameter> currentParams)
    {
        // A non-null list is appended to in place rather than copied, so the caller's list gains
        // both defaults. Calling this twice on one list adds them twice.
        List<Parameter> parameters;
        if (currentParams == null)
        {
            parameters = new ArrayList<>();
        }
        else
        {
            parameters = currentParams;
        }

        parameters.add(new Parameter("supportsmobilebannerlinks", "1"));
        parameters.add(new Parameter("skipmobilelogout", "1"));
        return parameters;
    }

    /**
     * Creates a deep link builder which can be used to link to the WebScheduling view controller in a basic scheduling mode with the given campaign details
     * @param campaignCard The CampaignCard model object which holds the details of the encounters the workflow must be executed on
     * @return The deep link builder
     */
    public static DeepLinkBuilder createCampaignSchedulingRequest(CampaignCard campaignCard)
    {
        DeepLinkBuilder builder = new DeepLinkBuilder(new WPAPIActivityIdentifier.Scheduling().deepLinkUrl())
                .addIntParameter("webSchedulingType", WebSchedulingType.CampaignsScheduling.getValue())
                .addParameter("campaignID", campaignCard.getCampaignId());

        String workflowID = campaignCard.getSchedulingSettings().getWorkflowId();
        // The workflow parameter is omitted when the campaign has no workflow id.
        if (!StringUtils.isNullOrEmpty(workflowID))
        {
            builder.addParameter("workflow", workflowID);
        }
        String preselectRfvId = campaignCard.getSchedulingSettings().getRfvId();
        if (!StringUtils.isNullOrEmpty(preselectRfvId))
        {
            // The reason for visit is preselected and its step hidden together, only when the
            // campaign supplies an id.
            builder.addParameter("selRfvId", preselectRfvId).addParameter("rfvStep", "hide");
        }
        return builder;
    }

    /**
     * @param context Used to populate the intent
     * @param provider Used to populate the intent
     * @return An Android intent used to open the WebSchedulingActivity to schedule a care team
     */
    public static Intent createCareTeamIntent(Context context, IAppointmentComponentAPI.IAppointmentProvider provider)
    {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        List<Parameter> params = new ArrayList<>();
        WebSchedulingType schedulingType = provider.isDirectSchedulable() ? WebSchedulingType.CareTeamDirectScheduling : WebSchedulingType.CareTeamApptRequest;
        params.add(new Parameter("webSchedulingType", String.valueOf(schedulingType.getValue())));
        params.add(new Parameter("prov", provider.getId()));
        PEOrganizationInfo organizationInfo = provider.getOrganization();
        // External organizations use the remote keys only while the feature flag is on. With the
        // flag off, an external organization is sent as orgId, and loadFromIntent then treats it
        // as internal.
        if (organizationInfo.isExternal() && AuditLogger.isH2GActionsEnabled())
        {
            params.add(new Parameter("h2g_org_id", organizationInfo.getOrganizationID()));
            params.add(new Parameter("remoteOrgName", organizationInfo.getOrganizationName()));
        }
        else
        {
            params.add(new Parameter("orgId", organizationInfo.getOrganizationID()));
        }
        // The cast holds because params is always created as an ArrayList above. loadFromIntent
        // reads this same "queryparameters" extra back.
        intent.putParcelableArrayListExtra("queryparameters", (ArrayList<? extends Parameter>) params);
        return intent;
    }

    /**
     * Creates a deep link builder which can be used to link to the WebScheduling view controller in RFV mode with given RfvId
     *
     * @return The DeepLinkBuilder pointing to the respective WebScheduling view controller
     */
    public static DeepLinkBuilder createProcedureRequest(String rfvId, String topic, boolean dontEncryptTopic)
    {
        return new DeepLinkBuilder(new WPAPIActivityIdentifier.Scheduling().deepLinkUrl())
                .addParameter("rfvId", rfvId)
                .addParameter("workflow", "procedure")
                .addParameter("topic", topic)
                .addParameter("dontEncryptTopic", dontEncryptTopic ? "1" : "");
    }

    /**
     * Creates a deep link builder which can be used to link to the WebScheduling view controller in
     * Message Scheduling Mode with given message id and other parameters.
     *
     * @param mid                     Selected message Id.
     * @param task                    Task to select for the message.
     * @param preSelectedOrganization Preselected organization.
     * @return The DeepLinkBuilder pointing to the respective WebScheduling view controller.
     */
    public static DeepLinkBuilder createMessageSchedulingRequest(String mid, String task, OrganizationInfo preSelectedOrganization)
    {

        DeepLinkBuilder builder = new DeepLinkBuilder(new WPAPIActivityIdentifier.Scheduling().deepLinkUrl())
                .addIntParameter("webSchedulingType", WebSchedulingType.MessageScheduling.getValue())
                .addParameter("mid", mid)
                .addParameter("task", task);
        builder.setOrganization(preSelectedOrganization);
        return builder;
    }

    /**
     * Creates a deep link builder which can be used to link to the WebScheduling view controller in reschedule mode with given csn
     *
     * @param csn              Csn for reschedule flow.
     * @param organizationInfo Pre-selected appointment Organization
     * @param schedulingLaunchedFrom Container that launched request
     * @return The DeepLinkBuilder pointing to the respective WebScheduling view controller
     */
    public static DeepLinkBuilder createRescheduleRequest(String csn, OrganizationInfo organizationInfo, SchedulingLaunchedFrom schedulingLaunchedFrom)
    {
        DeepLinkBuilder builder = new DeepLinkBuilder(new WPAPIActivityIdentifier.Scheduling().deepLinkUrl())
                .addIntParameter("webSchedulingType", WebSchedulingType.Reschedule.getValue())
                .addIntParameter("schedulingLaunchedFrom", schedulingLaunchedFrom.getValue())
                .addParameter("csn", csn);
        // The organization is attached through the builder rather than as a separate parameter.
        builder.setOrganization(organizationInfo);

        return builder;
    }

    /**
     * Creates a deep link builder which can be used to link to the WebScheduling view controller with the given scheduling launched from mode
     *
     * @param schedulingLaunchedFrom Container that launched request
     * @return The DeepLinkBuilder pointing to the respective WebScheduling view controller
     */
    public static DeepLinkBuilder createLaunchedFromRequest(WebSchedulingActivity.SchedulingLaunchedFrom schedulingLaunchedFrom)
    {
        return new DeepLinkBuilder(new WPAPIActivityIdentifier.Scheduling().deepLinkUrl())
                .addIntParameter("schedulingLaunchedFrom", schedulingLaunchedFrom.getValue());
    }

    /**
     * Creates a deep link builder which can be used to link to WebScheduling view controller in a basic scheduling mode with an optional
     * schedulingLaunchedFrom argument
     *
     * @return The DeepLinkBuilder pointing to the respective WebScheduling view controller
     */
    public static DeepLinkBuilder createSchedulingRequest(SchedulingLaunchedFrom schedulingLaunchedFrom)
    {
        // This has no ticket or message, so the type resolves to TicketScheduling. The launch
        // source is optional and omitted when null.
        return createFutureSchedulingRequest(null, null, null,null, schedulingLaunchedFrom);
    }


    /**
     * Creates the deep link builder which can be used to link to the WebScheduling view controller in a ticket scheduling mode.
     *
     * @param ticketId Id of the Ticket to be scheduled.
     * @return The DeepLinkBuilder pointing to the respective WebScheduling view controller
     */
    public static DeepLinkBuilder createTicketSchedulingRequest(String ticketId)
    {
        // With no messageId, the type is TicketScheduling. No launch source is added.
        return createFutureSchedulingRequest(ticketId, null, null, null, null);
    }


    /**
     * Creates a deep link builder which can be used to link to WebScheduling view controller in a basic scheduling mode with an optional
     * ticket id, message id, task and schedulingLaunchedFrom argument
     *
     * @param ticketId               Id of the Ticket to be scheduled.
     * @param messageId              Message Id of the message to be scheduled.
     * @param topicName              Task to select for the message.
     * @param organizationInfo       Pre-selected organization.
     * @param schedulingLaunchedFrom Container that launched request.
     * @return The DeepLinkBuilder pointing to the respective WebScheduling view controller
     */
    public static DeepLinkBuilder createFutureSchedulingRequest(String ticketId, String messageId, String topicName,OrganizationInfo organizationInfo, SchedulingLaunchedFrom schedulingLaunchedFrom)
    {
        // The type follows messageId alone, but mid and task are only sent when ticketId is also
        // present. For example, (null, "m1", "t", null, null) yields MessageScheduling with no mid
        // parameter. A task without a mid is dropped.
        WebSchedulingType type = (StringUtils.isNullOrEmpty(messageId)) ? WebSchedulingType.TicketScheduling : WebSchedulingType.MessageScheduling;
        DeepLinkBuilder builder = new DeepLinkBuilder(new WPAPIActivityIdentifier.Scheduling().deepLinkUrl()).addIntParameter("webSchedulingType", type.getValue());
        if (schedulingLaunchedFrom != null)
        {
            builder.addIntParameter("schedulingLaunchedFrom", schedulingLaunchedFrom.getValue());
        }

        if (!StringUtils.isNullOrEmpty(ticketId))
        {
            builder.addParameter("ticketId", ticketId);
            if(!StringUtils.isNullOrEmpty(messageId)) {
                builder.addParameter("mid", messageId);
                if(!StringUtils.isNullOrEmpty(topicName)) {
                    builder.addParameter("task", topicName);
                }
            }
        }
        builder.setOrganization(organizationInfo);
        return builder;
    }

    /**
     * Creates the explicit intent to start an activity to perform future scheduling
     *
     * @param context                 Android context.
     * @param schedulingLaunchedFrom  Launch from options.
     * @return The intent
     */
    public static Intent createSchedulingIntent(Context context, SchedulingLaunchedFrom schedulingLaunchedFrom)
    {
        // The intent is built from the deep link URL, so the launch source travels as a URL
        // parameter rather than an extra.
        String url = WebSchedulingActivity.createSchedulingRequest(schedulingLaunchedFrom).getUrl();
        return DeepLinkManager.createIntentForUrl(url, context);
    }


    /**
     * Deep links and intents carry the integer from getValue(), not the ordinal. loadFromIntent
     * maps it back with valueOf(int).
     */
    public enum WebSchedulingType
    {
        Unknown(-1),
        Scheduling(0),
        Reschedule(1),
        CareTeamDirectScheduling(2),
        CareTeamApptRequest(3),
        MessageScheduling(4),
        OnDemandTelehealth(5),
        CampaignsScheduling(6),
        TicketScheduling(7);

        private int _value;
        WebSchedulingType(int Value) {this._value = Value;}

        /**
         * This overloads the generated valueOf(String). An unmatched number returns Unknown
         * instead of throwing; for example, valueOf(9) gives Unknown. The first match wins, so
         * each value must be unique.
         */
        public static WebSchedulingType valueOf(int value)
        {
            WebSchedulingType webSchedulingType = Unknown;
            for (WebSchedulingType type : WebSchedulingType.values()) {
                if (type.getValue() == value) {
                    webSchedulingType = type;
                    break;
                }
            }
            return webSchedulingType;
        }

        public int getValue() {return _value;}

        /**
         * valueOf(_value) always returns this constant, because the values are unique.
         * MessageScheduling maps to "MessageAppointmentMake". OnDemandTelehealth and
         * CampaignsScheduling share "Scheduling", and Unknown yields null.
         */
        public String getMode()
        {
            switch(WebSchedulingType.valueOf(_value))
            {
                case Scheduling:
                    return "Scheduling";
                case Reschedule:
                    return "Reschedule";
                case CareTeamDirectScheduling:
                    return "CareTeamDirectScheduling";
                case CareTeamApptRequest:
                    return "CareTeamApptRequest";
                case MessageScheduling:
                    return "MessageAppointmentMake";
                case OnDemandTelehealth:
                case CampaignsScheduling:
                    return "Scheduling";
                case TicketScheduling:
                    return "Ticket";
                default:
                    return null;
            }
        }
    }

    public enum SchedulingLaunchedFrom
    {
        UNKNOWN(0),
        VISITSLIST(1),
        VISITDETAILS(2);

        private int _value;
        SchedulingLaunchedFrom(int Value) {this._value = Value;}

        /**
         * An unmatched number falls back to UNKNOWN rather than throwing. UNKNOWN is also the
         * field default when no launch source is passed.
         */
        public static SchedulingLaunchedFrom valueOf(int value)
        {
            SchedulingLaunchedFrom schedulingLaunchedFrom = UNKNOWN;
            for (SchedulingLaunchedFrom type : SchedulingLaunchedFrom.values()) {
                if (type.getValue() == value) {
                    schedulingLaunchedFrom = type;
                    break;
                }
            }
            return schedulingLaunchedFrom;
        }

        public int getValue() {return _value;}
    }

    @Override
    protected boolean handleUrlOverride(WebView view, String url)
    {
        String newUrl;
        // Special URLs are consumed before the providerbio rewrite, so they never receive that
        // parameter.
        if (handleLoginRedirect(url))
        {
            // The link was handled, return control to the webview.
            return true;
        }
        else
        {
            // Set the providerbio parameter to true to show bios of the providers
            newUrl = WebUtil.replaceQueryParameterValue(url, "providerbio", "true");
        }

        // The flag is raised only in OnDemandTelehealth mode, and only when the rewritten URL
        // contains all three markers. It is never cleared here.
        if (this.schedulingType == WebSchedulingType.OnDemandTelehealth &&
                newUrl.contains("fdiredirect") &&
                newUrl.contains("webid") && newUrl.contains("ecsn"))
        {
            isVideoVisitRedirect = true;
        }

        return super.handleUrlOverride(view, newUrl);
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        super.readIntentExtras(intent);

        loadingContainer = findViewById(R.id.Loading_Container);

        // Get the preselect organization and scheduling launched from values if passed in.
        String organizationId = "";
        String remoteOrganizationName = "";
        boolean isExternalOrganization = false;
        ArrayList<Parameter> parameters;
        List<Parameter> queryParametersList = new ArrayList<>();

        if (intent.hasExtra("queryparameters"))
        {
            parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters != null && !parameters.isEmpty())
            {
                for (Parameter parameter : parameters)
                {
                    String name = parameter.getName();
                    // The last organization parameter in the list decides the outcome. h2g_org_id
                    // and orgId share organizationId, and the flag follows whichever of the three
                    // keys came last. For example, remoteOrgName followed by orgId gives an
                    // internal organization that still carries the remote name.
                    if ("h2g_org_id".equalsIgnoreCase(name))
                    {
                        organizationId = parameter.getValue();
                        isExternalOrganization = true;
                    }
                    else if ("remoteOrgName".equalsIgnoreCase(name))
                    {
                        remoteOrganizationName = parameter.getValue();
                        isExternalOrganization = true;
                    }
                    else if ("orgId".equalsIgnoreCase(name))
                    {
                        organizationId = parameter.getValue();
                        isExternalOrganization = false;
                    }
                    else if ("webSchedulingType".equalsIgnoreCase(name))
                    {
                        // An unrecognised number maps to Unknown, which aborts the load. Nothing
                        // after this loop runs, so no organization is set and loadWebApp is not
                        // called. Parameters listed after this one are never read.
                        WebSchedulingType parsedSchedulingType = WebSchedulingType.valueOf(Integer.parseInt(parameter.getValue()));
                        if (parsedSchedulingType == WebSchedulingType.Unknown)
                        {
                            showServerError();
                            return;
                        }
                        else
                        {
                            schedulingType = parsedSchedulingType;
                        }
                    }
                    else if ("schedulingLaunchedFrom".equalsIgnoreCase(name))
                    {
                        launchedFrom = SchedulingLaunchedFrom.valueOf(Integer.parseInt(parameter.getValue()));
                    }
                    else
                    {
                        // Percent encode the query string name and push it into a new list
                        parameter.setName(parameter.getEncodedName());
                        queryParametersList.add(parameter);
                    }
                }
            }
        }

        // If no organization parameter was passed, the id and name stay "" and the organization is
        // internal.
        organizationInfo = new OrganizationInfo(organizationId, remoteOrganizationName, isExternalOrganization);

        // Set the Title of the page.
        if (schedulingType == WebSchedulingType.Reschedule)
        {
            pageTitle = getString(R.string.wp_futureappointment_rescheduletitle);
        }
        else if (schedulingType == WebSchedulingType.OnDemandTelehealth)
        {
            pageTitle = BaseFeatureType.QUICKSCHEDULE.getName(this);
        }
        else
        {
            pageTitle = BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.getName(this);
        }
        // The toolbar was set up before the intent's extras were read, while the title was not yet known.
        setTitle(pageTitle);

        // The defaults are appended after the forwarded parameters, so they come last in the
        // request.
        queryParametersList = addDefaultParameters(queryParametersList);
        loadWebSessionForContext(schedulingType.getMode(), queryParametersList, true, organizationInfo.isExternal(), organizationInfo.getOrganizationID());
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The web view may be null before setup or after teardown. Those broadcasts are
            // ignored.
            if (intent != null && intent.getAction() != null && webView != null)
            {
                if (intent.getAction().equals("MyChartWebViewFragmentManager.ACTION_REFRESH"))
                {
                    webView.reload();
                }
            }
        }
    };

    @Override
    protected void onPageLoaded(WebView view, String url)
    {
        super.onPageLoaded(view, url);
        if (!isFinishing())
        {
            Uri uri = Uri.parse(url);
            // Only the literal value "1" counts as complete; an absent parameter or any other
            // value leaves workflowComplete false.
            boolean workflowComplete = (uri.getQueryParameter("workflowcomplete") != null && uri.getQueryParameter("workflowcomplete").equals("1"));
            String mode = uri.getQueryParameter("mode");
            String wasScheduled = uri.getQueryParameter("scheduled");
            String visitsListSchedulingFhirId = uri.getQueryParameter("visitslist");
            String xorgid = uri.getQueryParameter("xorgid");

            // If the workflow is complete or we are visiting the visit details page, then send a refresh
            if (workflowComplete || "visitdetails".equalsIgnoreCase(mode))
            {
                AppointmentLocationManager.setCacheValid(false);

                // Refresh the alerts data manager
                AlertManager.getInstance().refresh(this);

                Intent refreshIntent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
                // Let the listening screens know that they should refresh.
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(refreshIntent);

                // Parse the appointment count, defaulting to one appointment
                String apptCountStr = uri.getQueryParameter("apptcount");
                // A missing or empty apptcount counts as one appointment.
                int apptCount = (!StringUtils.isNullOrEmpty(apptCountStr)) ? Integer.valueOf(apptCountStr) : 1;

                // Determine the scheduling mode that the successful transaction was made from
                JustScheduledDetails.ScheduleWebViewMode webviewMode;
                // Reschedule is decided by the activity's own type before the page's mode is
                // considered. A reschedule flow therefore never becomes Schedule or ApptRequest,
                // whatever the page reports.
                if (schedulingType == WebSchedulingType.Reschedule)
                {
                    webviewMode = JustScheduledDetails.ScheduleWebViewMode.Reschedule;
                }
                else if ("apptmake".equalsIgnoreCase(mode))
                {
                    webviewMode = JustScheduledDetails.ScheduleWebViewMode.Schedule;
                }
                // No scheduled parameter and not an on demand video visit flow
                else if ((wasScheduled == null && !"OnDemandTelehealth".equalsIgnoreCase(mode)) &&
                        !url.toLowerCase().contains("ondemandvideovisits"))
                {
                    webviewMode = JustScheduledDetails.ScheduleWebViewMode.ApptRequest;
                }
                else
                {
                    webviewMode = JustScheduledDetails.ScheduleWebViewMode.Unknown;
                }

                JustScheduledDetails justScheduledDetails = new JustScheduledDetails(true, webviewMode, apptCount);

                // If we scheduled an appointment, try to jump to the first appointment page.
                String ecsn = uri.getQueryParameter("eCSN");
                if (ecsn == null)
                {
                    ecsn = uri.getQueryParameter("csn");
                }

                // Open the first appointment page.
                if (!StringUtils.isNullOrEmpty(ecsn) && !this.justScheduledHandled)
                {
                    // If we launched the activity from Visit Details, we want to return back data and not launch another activity.
                    if (launchedFrom == SchedulingLaunchedFrom.VISITDETAILS)
                    {
                        Intent returnIntent = new Intent();
                        // Open up the first appointment, only if we have an eCSN
                        returnIntent.putExtra("eCSN", ecsn);
                        returnIntent.putExtra("justScheduledDetails", justScheduledDetails);
                        // A visit-details launch returns the eCSN and details to the caller
                        // instead of starting another activity.
                        setActivityResult(true, returnIntent);
                        finish();
                    }
                    else
                    {
                        if (FutureAppointmentFragment.isAvailable())
                        {
                            // Open up the first appointment
                            // In cases of Care teams message mode xorgid will be non empty.
                            // At any other case it would be empty which will result in organization info being null.
                            OrganizationInfo organizationInfo = null;
                            // A non-empty xorgid is always treated as an external organization id.
                            // Otherwise organizationInfo stays null.
                            if (!StringUtils.isNullOrEmpty(xorgid))
                            {
                                organizationInfo = new OrganizationInfo();
                                organizationInfo.setOrganizationID(xorgid);
                                organizationInfo.setExternal(true);
                            }

                            Intent newIntent = FutureAppointmentFragment.createIntent(this, ecsn, true, organizationInfo, null, justScheduledDetails);
                            if (newIntent != null)
                            {
                                startActivity(newIntent);
                            }
                        }
                        // Display the relevant messaging since we scheduled an appointment
                        else
                        {
                            AppointmentDisplayManager.JustScheduledAlerts result = AppointmentDisplayManager.getJustScheduledAlerts(justScheduledDetails, false);
                            // A visits-list launch gets the details by broadcast instead of a
                            // toast. Other launches show a toast only when the display result has
                            // non-empty text.
                            if (launchedFrom == SchedulingLaunchedFrom.VISITSLIST)
                            {
                                Intent refreshVisitListIntent = new Intent("epic.mychart.android.library.WebSchedulingActivity.Broadcast_refresh_just_scheduled");
                                refreshVisitListIntent.putExtra("justScheduledDetails", justScheduledDetails);

                                // Let the visit list know that an appointment was just scheduled.
                                LocalBroadcastManager.getInstance(this)
                                        .sendBroadcast(refreshVisitListIntent);
                            }
                            else if (result.message != null && !StringUtils.isNullOrEmpty(result.message.getText(this)))
                            {
                                Toast.makeText(this, result.message.getText(this), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // On visit details, finish() and finishWorkflow(true) are both called, in
                        // that order.
                        if ("visitdetails".equalsIgnoreCase(mode))
                        {
                            // Close WebSchedulingActivity when we ended on the visit details page
                            this.finish();
                        }

                        // This runs whether or not an appointment screen was started above.
                        finishWithResult(true);
                    }
                    this.justScheduledHandled = true;
                }
                else
                {
                    boolean hasVisitsList = !StringUtils.isNullOrEmpty(visitsListSchedulingFhirId);
                    boolean completedOutsideVisitsList = workflowComplete && launchedFrom != SchedulingLaunchedFrom.VISITSLIST;
                    // Java binds && tighter than ||, so this reads (no visitslist id and not
                    // completed outside the visits list) or already handled. Once handled, every
                    // later qualifying page lands here and sends nothing.
                    if (!hasVisitsList && !completedOutsideVisitsList || this.justScheduledHandled)
                    {
                        if (!this.justScheduledHandled)
                        {
                            // Let the visit list know that an appointment was just scheduled.
                            Intent refreshVisitListIntent = new Intent("epic.mychart.android.library.WebSchedulingActivity.Broadcast_refresh_just_scheduled");
                            refreshVisitListIntent.putExtra("justScheduledDetails", justScheduledDetails);

                            LocalBroadcastManager.getInstance(this)
                                    .sendBroadcast(refreshVisitListIntent);
                            this.justScheduledHandled = true;
                        }
                    }
                    // Opened from the visits list parameter or completed outside of the visits list: show the appointments list or the relevant messaging
                    else
                    {
                        if (BaseFeatureType.APPOINTMENTS_LIST.isSecurityEnabled())
                        {
                            Intent newIntent = AppointmentScheduleLauncher.createIntent(this,
                                    null, justScheduledDetails);

                            if (newIntent != null)
                            {
                                startActivity(newIntent);
                            }
                        }
                        else
                        {
                            // Show messaging here since the visits list isn't opening
                            AppointmentDisplayManager.JustScheduledAlerts result = AppointmentDisplayManager.getJustScheduledAlerts(justScheduledDetails, false);
                            if (result.message != null && !StringUtils.isNullOrEmpty(result.message.getText(this)))
                            {
                                Toast.makeText(this, result.message.getText(this), Toast.LENGTH_SHORT).show();
                            }
                        }
                        this.justScheduledHandled = true;
                    }
                    // This runs on every qualifying page load, including loads after
                    // justScheduledHandled is already set.
                    finishWithResult(true);
                }

                // Like finishWorkflow above, this is not guarded by justScheduledHandled.
                onWorkflowComplete(uri);
            }
        }
    }

    @Override
    protected void handleBackNavigation()
    {
        if (!usesJavaScriptBackNavigation)
        {
            finish();
        }
        else
        {
            // Only start the back navigation if it isn't already running.
            boolean isBusy = backPressGuard.getAndSet(true);
            if (!isBusy)
            {
                isNavigatingBack = true;
                performBackNavigation();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MyChartWebViewFragmentManager.ACTION_REFRESH");

        // The registration is paired with the unregister in onDestroy. The receiver only runs
        // while this activity exists.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering before super.onDestroy() keeps the reload callback from reaching a web
        // view that is being torn down.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(refreshReceiver);

        super.onDestroy();
    }
}
