/*
 * Implements the messaging component API: an access check plus factories that open messaging web
 * pages, either as ready-made MyChartWebViewFragment instances or as argument Bundles. Each
 * factory picks a MessagingMode whose path segment selects the page, collects query Parameters,
 * and wraps them with the patient context in MyChartWebArgs. Fragment factories pair those args
 * with a conversation manager, a title from getComponentTitle, a close button and refresh enabled.
 * Bundle factories store the same args, the close style and a true refresh flag under fixed keys.
 * The encounter factory instead uses the inpatient manager, the caller's title and no button.
 */
package com.brivitra.patientengagement.messaging;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment.ButtonStyle;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MessagingComponentAPI implements IMessagingComponentAPI {
    /**
     * Checks run in a fixed order and the first failure wins. A missing patient context, patient
     * or organization gives NOT_AUTHENTICATED; an organization without the messages feature gives
     * MISSING_SERVER_UPDATE; a patient lacking CommCenter gives MISSING_SECURITY. INBOX is
     * demanded only when checkInbox is true, so a patient with CommCenter but not INBOX gets
     * MISSING_SECURITY from checkMessagingAccess yet ACCESS_ALLOWED from
     * checkMessagingPatientAccess.
     */
    private ComponentAccessResult checkComponentAccess(PatientContext patientContext, boolean checkInbox) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MO_MESSAGES)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!patientContext.getPatient().hasSecurityPoint("CommCenter")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        if (checkInbox && !patientContext.getPatient().hasSecurityPoint("INBOX")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Prefers the organization's custom string for messages and falls back to the bundled title
     * resource when there is no organization context, no organization, or a null or empty custom
     * string. With a null context it returns the empty string without touching either source.
     */
    private String getComponentTitle(Context applicationContext) {
        String title = "";
        if (applicationContext != null) {
            if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
                title = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(applicationContext, IPEOrganization.OrganizationCustomString.MESSAGES);
            }
            if (StringUtils.isNullOrEmpty(title)) {
                title = applicationContext.getResources().getString(R.string.wp_messages_component_title);
            }
        }
        return title;
    }

    /**
     * Encounter callers must also hold INBOX; an EncounterContext is accepted where a
     * PatientContext is expected.
     */
    @Override
    public ComponentAccessResult checkMessagingAccess(EncounterContext encounterContext) {
        return checkComponentAccess(encounterContext, true);
    }

    /**
     * Patient-level check that skips the INBOX requirement.
     */
    @Override
    public ComponentAccessResult checkMessagingPatientAccess(PatientContext patientContext) {
        return checkComponentAccess(patientContext, false);
    }

    /**
     * Compose page with no extra parameters, so the web args carry only the mode's path segment.
     */
    @Override
    public MyChartWebViewFragment createAskQuestionFragment(PatientContext patientContext, Context applicationContext) {
        MessagingMode mode = MessagingMode.COMPOSE;
        return MyChartWebViewFragment.newWebInstanceWithRefresh(new MyChartWebArgs(patientContext, patientContext, mode.getPathSegment(), null),
                new OutpatientConversationWebViewFragmentManager(mode), getComponentTitle(applicationContext), ButtonStyle.CLOSE, true);
    }

    /**
     * extraParameters pass through unchanged into the web args.
     */
    @Override
    public MyChartWebViewFragment createMessagingListFragment(PatientContext patientContext, Context applicationContext, List<Parameter> extraParameters) {
        MessagingMode mode = MessagingMode.LIST;
        return MyChartWebViewFragment.newWebInstanceWithRefresh(new MyChartWebArgs(patientContext, patientContext, mode.getPathSegment(), extraParameters),
                new OutpatientConversationWebViewFragmentManager(mode), getComponentTitle(applicationContext), ButtonStyle.CLOSE, true);
    }

    /**
     * addVV is handed only to the manager's two-argument constructor; the web args carry no
     * parameters.
     */
    @Override
    public MyChartWebViewFragment createCustomerServiceFragment(PatientContext patientContext, Context applicationContext, boolean addVV) {
        MessagingMode mode = MessagingMode.CUSTOMER_SERVICE;
        return MyChartWebViewFragment.newWebInstanceWithRefresh(new MyChartWebArgs(patientContext, patientContext, mode.getPathSegment(), null),
                new OutpatientConversationWebViewFragmentManager(mode, addVV), getComponentTitle(applicationContext), ButtonStyle.CLOSE, true);
    }

    /**
     * idValue is URL-encoded as UTF-8, so an id of "a b&c" is sent as "a+b%26c", under the
     * caller-chosen idName. It sits beside isencrypted, which is "1" for true and "0" for false.
     * org is added, also encoded, only for a non-empty orgId. An encoding failure returns null
     * instead of a Bundle.
     */
    @Override
    public Bundle createMessageArgs(PatientContext patientContext,String idValue, String idName, boolean isEncrypted, String orgId){
            try {
                idValue = URLEncoder.encode(idValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }

            List<Parameter> params = new ArrayList<>();
            params.add(new Parameter(idName, idValue));
            params.add(new Parameter("isencrypted", isEncrypted ? "1" : "0"));
            if (!StringUtils.isNullOrEmpty(orgId)) {
                try {
                    orgId = URLEncoder.encode(orgId, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
                params.add(new Parameter("org", orgId));
            }

            MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, MessagingMode.DETAILS.getPathSegment(), params);
            // Same three entries as the other Bundle factories: the web args, the close style as
            // its int value and the refresh flag set to true.
            Bundle args = new Bundle();
            args.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
            args.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", ButtonStyle.CLOSE.getValue());
            args.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return args;
    }

    /**
     * provRecip holds the provider's id and isProvEncrypted is "1" or "0". org is added,
     * URL-encoded, only when the provider's organization is external. The web args also get a new
     * PEOrganizationInfo, and null is returned if encoding fails.
     */
    @Override
    public MyChartWebViewFragment createMessageProviderFragment(PatientContext patientContext, Context applicationContext, final IMessageProvider provider){
        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("provRecip", provider.getId()));
        params.add(new Parameter("isProvEncrypted", provider.isIdEncrypted() ? "1" : "0"));
        if (provider.getPEOrganizationForMessage().isExternal()) {
            try {
                params.add(new Parameter("org", URLEncoder.encode(provider.getPEOrganizationForMessage().getOrganizationID(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        MessagingMode mode = MessagingMode.MEDICAL_ADVICE;
        return MyChartWebViewFragment.newWebInstanceWithRefresh(new MyChartWebArgs(patientContext, patientContext, mode.getPathSegment(), params, new PEOrganizationInfo()),
                new OutpatientConversationWebViewFragmentManager(mode), getComponentTitle(applicationContext), ButtonStyle.CLOSE, true);
    }

    /**
     * Bundle form of createMessageProviderFragment: it builds the same parameters and web args for
     * the medical advice page and returns null if encoding fails.
     */
    @Override
    public Bundle createMessageProviderArgs(PatientContext patientContext, final IMessageProvider provider){
        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("provRecip", provider.getId()));
        params.add(new Parameter("isProvEncrypted", provider.isIdEncrypted() ? "1" : "0"));
        if (provider.getPEOrganizationForMessage().isExternal()) {
            try {
                params.add(new Parameter("org", URLEncoder.encode(provider.getPEOrganizationForMessage().getOrganizationID(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, MessagingMode.MEDICAL_ADVICE.getPathSegment(), params, new PEOrganizationInfo());
        Bundle args = new Bundle();
        args.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        args.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", ButtonStyle.CLOSE.getValue());
        args.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return args;
    }

    /**
     * Both parameters are optional. subject is added as given, only for non-empty searchText; org
     * is added URL-encoded, only for a non-empty orgId. With neither, the Bundle opens the medical
     * advice page with an empty parameter list.
     */
    @Override
    public Bundle createMessageSearchArgs(PatientContext patientContext, String searchText, String orgId) {
        List<Parameter> params = new ArrayList<>();
        if (!StringUtils.isNullOrEmpty(searchText)) {
            params.add(new Parameter("subject", searchText));
        }
        if (!StringUtils.isNullOrEmpty(orgId)) {
            try {
                params.add(new Parameter("org", URLEncoder.encode(orgId, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, MessagingMode.MEDICAL_ADVICE.getPathSegment(), params, new PEOrganizationInfo());
        Bundle args = new Bundle();
        args.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        args.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", ButtonStyle.CLOSE.getValue());
        args.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return args;
    }

    /**
     * account and context are both added unconditionally, as given, for the billing customer
     * service page.
     */
    @Override
    public Bundle createBillingCustomerServiceArgs(PatientContext patientContext, String account, String context){
        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("account", account));
        params.add(new Parameter("context", context));
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, MessagingMode.BILLING_CUSTOMER_SERVICE.getPathSegment(), params);
        Bundle args = new Bundle();
        args.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        args.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", ButtonStyle.CLOSE.getValue());
        args.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return args;
    }

    /**
     * Medical advice page with no parameters.
     */
    @Override
    public MyChartWebViewFragment createMedicalAdviceFragment(PatientContext patientContext, Context applicationContext) {
        MessagingMode mode = MessagingMode.MEDICAL_ADVICE;
        return MyChartWebViewFragment.newWebInstanceWithRefresh(new MyChartWebArgs(patientContext, patientContext, mode.getPathSegment(), null),
                new OutpatientConversationWebViewFragmentManager(mode), getComponentTitle(applicationContext), ButtonStyle.CLOSE, true);
    }

    /**
     * Opens the medical advice page for one document, whose id is passed as given under doc.
     */
    @Override
    public Bundle createMessageDetailArgs(PatientContext patientContext, String docId){
        final List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("doc", docId));

        MyChartWebArgs webArgs = new MyChartWebArgs(
                patientContext,
                patientContext,
                MessagingMode.MEDICAL_ADVICE.getPathSegment(),
                params,
                new PEOrganizationInfo());
        Bundle args = new Bundle();
        args.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        args.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", ButtonStyle.CLOSE.getValue());
        args.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return args;
    }

    /**
     * The organizationId argument is sent under the task key, and isLtkIdEncrypted is always "1".
     */
    @Override
    public Bundle createEducationQuestionArgs(PatientContext patientContext, String organizationId) {
        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("task", organizationId));
        params.add(new Parameter("isLtkIdEncrypted", "1"));
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, MessagingMode.EDUCATION_QUESTION.getPathSegment(), params);
        Bundle args = new Bundle();
        args.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        args.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", ButtonStyle.CLOSE.getValue());
        args.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return args;
    }

    /**
     * medication is always marked encrypted with "1"; flag is added only for a non-empty drawFlag.
     */
    @Override
    public MyChartWebViewFragment createPrescriptionMessageFragment(PatientContext patientContext, Context applicationContext, String medicationId, String drawFlag) {
        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("medication", medicationId));
        params.add(new Parameter("isMedicationEncrypted", "1"));
        if (!StringUtils.isNullOrEmpty(drawFlag)) {
            params.add(new Parameter("flag", drawFlag));
        }
        MessagingMode mode = MessagingMode.PRESCRIPTION;
        return MyChartWebViewFragment.newWebInstanceWithRefresh(new MyChartWebArgs(patientContext, patientContext, mode.getPathSegment(), params),
                new OutpatientConversationWebViewFragmentManager(mode), getComponentTitle(applicationContext), ButtonStyle.CLOSE, true);
    }

    /**
     * Returns null when the encounter context holds no encounter. Otherwise it opens the list page
     * with a folder parameter of "8", using the encounter context in all three context positions
     * of the web args. It is built with newWebInstance rather than the refresh variant, with an
     * inpatient manager carrying that context, the caller's title and no button.
     */
    @Override
    public MyChartWebViewFragment createMessagingEncounterFragment(EncounterContext encounterContext, Context applicationContext, String title) {
        if (encounterContext.getEncounter() == null) {
            return null;
        }
        final List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("folder", "8"));
        return MyChartWebViewFragment.newWebInstance(
                new MyChartWebArgs(
                        encounterContext,
                        encounterContext,
                        encounterContext,
                        MessagingMode.LIST.getPathSegment(),
                        params),
                InpatientConversationWebViewFragmentManager.newInstance(encounterContext),
                title, ButtonStyle.NONE);
    }
}
