package com.brivitra.patientengagement.education.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.mychartweb.WebViewUtil;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.education.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Customized handling for Education's WebView requests
 */
public class EducationWebViewFragmentManager extends MyChartWebViewFragmentManager {
    /**
     * The constructors write these keys into getArgs(), and onCreateView reads them back.
     */
    private static final String KEY_SHOULD_LAUNCH_MED_ADVICE = "EducationWebViewFragmentManager.KEY_SHOULD_LAUNCH_MED_ADVICE";
    private static final String KEY_EDUCATION_NAME = "EducationWebViewFragmentManager.KEY_EDUCATION_NAME";
    private static final String KEY_PATIENT_CONTEXT = "EducationWebViewFragmentManager.KEY_PATIENT_CONTEXT";
    private static final String KEY_TASK_ID = "EducationWebViewFragmentManager.KEY_TASK_ID";
    private static final String KEY_TASK_INSTANT = "EducationWebViewFragmentManager.KEY_TASK_INSTANT";
    public boolean shouldLaunchMedAdvice;
    private boolean hostInParentFragment;
    private String educationName;
    private PatientContext patientContext;
    private PETutorialUIModel tutorialModel;
    private String taskId;
    private String taskInstant;

    public EducationWebViewFragmentManager() {
        super();
    }

    public EducationWebViewFragmentManager(PatientContext patientContext) {
        super();
        getArgs().putParcelable(KEY_PATIENT_CONTEXT, patientContext);
    }

    /**
     * taskId and taskInstant go into every education point status broadcast; either may be null.
     */
    public EducationWebViewFragmentManager(boolean shouldLaunchMedAdvice, String educationName, PatientContext patientContext, String taskId, String taskInstant) {
        super();
        getArgs().putBoolean(KEY_SHOULD_LAUNCH_MED_ADVICE, shouldLaunchMedAdvice);
        getArgs().putString(KEY_EDUCATION_NAME, educationName);
        getArgs().putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        getArgs().putString(KEY_TASK_ID, taskId);
        getArgs().putString(KEY_TASK_INSTANT, taskInstant);
    }

    /**
     * A parent fragment host wins over the activity, and the result is null if neither is a host.
     * This also sets hostInParentFragment as a side effect.
     */
    @Override
    public IComponentHost getComponentHost(MyChartWebViewFragment webViewFragment) {
        // Allow this to be opened from a fragment if the webViewFragment is already being hosted within
        // a non-activity fragment context.
        if (webViewFragment.getParentFragment() instanceof IComponentHost) {
            hostInParentFragment = true;
            return (IComponentHost) webViewFragment.getParentFragment();
        } else if (webViewFragment.getActivity() instanceof IComponentHost) {
            hostInParentFragment = false;
            return (IComponentHost) webViewFragment.getActivity();
        }
        return null;
    }

    @Override
    public void onCreateView(MyChartWebViewFragment webViewFragment) {
        super.onCreateView(webViewFragment);
        if (getArgs().containsKey(KEY_SHOULD_LAUNCH_MED_ADVICE)) {
            shouldLaunchMedAdvice = getArgs().getBoolean(KEY_SHOULD_LAUNCH_MED_ADVICE);
        }

        // A field is overwritten only by a non-null argument value, so a missing key leaves the
        // earlier value.
        if (getArgs().containsKey(KEY_EDUCATION_NAME) && getArgs().getString(KEY_EDUCATION_NAME) != null) {
            educationName = getArgs().getString(KEY_EDUCATION_NAME);
        }

        if (getArgs().containsKey(KEY_PATIENT_CONTEXT) && getArgs().getParcelable(KEY_PATIENT_CONTEXT) != null) {
            patientContext = getArgs().getParcelable(KEY_PATIENT_CONTEXT);
            // The tutorial is loaded only when a patient context is present. onResume checks the
            // same field before starting it.
            tutorialModel = PETutorialController.loadTutorial(webViewFragment.getContext(), R.raw.education_tutorial, patientContext);
        }

        if (getArgs().containsKey(KEY_TASK_ID) && getArgs().getString(KEY_TASK_ID) != null) {
            taskId = getArgs().getString(KEY_TASK_ID);
        }

        if (getArgs().containsKey(KEY_TASK_INSTANT) && getArgs().getString(KEY_TASK_INSTANT) != null) {
            taskInstant = getArgs().getString(KEY_TASK_INSTANT);
        }
    }

    @Override
    public void onPageFinished(MyChartWebViewFragment webViewFragment) {
        super.onPageFinished(webViewFragment);
        Context context = webViewFragment.getContext();
        // Read from the arguments rather than the field, so this does not depend on onCreateView
        // having run.
        PatientContext patientContext = getArgs().getParcelable(KEY_PATIENT_CONTEXT);
        if (context != null) {
            IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefComponentAPI != null) {
                myChartRefComponentAPI.loadAlerts(context);
            }
            if (patientContext instanceof EncounterContext) {
                EncounterContext encounterContext = (EncounterContext) patientContext;
                IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                if (myChartNowComponentAPI != null) {
                    myChartNowComponentAPI.invalidateActivityBadge(context, encounterContext, "WB_EDUCATION");
                }
            }
        }
    }

    @Override
    public void onPause(MyChartWebViewFragment webViewFragment) {
        super.onPause(webViewFragment);
        webViewFragment.evaluateScript("$$WP.Education.Utilities.PauseMedia()", null);
        PETutorialController.pauseTutorial(tutorialModel);
    }

    @Override
    public void onResume(MyChartWebViewFragment webViewFragment) {
        super.onResume(webViewFragment);
        if (patientContext != null) {
            PETutorialController.showTutorial(tutorialModel, webViewFragment);
        }
    }

    @Override
    public boolean shouldOverrideAllowedPageLoad(MyChartWebViewFragment fragment, Uri uri, boolean isMyChartUrl) {
        // Called first so that hostInParentFragment reflects this fragment's host when the button
        // style is chosen below.
        IComponentHost host = getComponentHost(fragment);
        // A URL outside the MyChart site opens as a new fragment in a new workflow. True is
        // returned even when no host is found.
        if (!isMyChartUrl) {
            // if the web content has multiple pages, open new page aka new MyChartWebViewFragment in activity
            DirectUrlArgs urlArgs = null;
            // Without an allowed URL set, urlArgs stays null.
            if (fragment.getAllowedUrlSet() != null) {
                ArrayList<String> patterns = new ArrayList<>(fragment.getAllowedUrlSet());
                UserContext userContext = null;
                if (fragment.getWebArgs() != null) {
                    userContext = fragment.getWebArgs().getUserContext();
                }
                urlArgs = new DirectUrlArgs(uri.toString(), patterns, null, userContext);
            }
            String title = fragment.getArguments() != null ? fragment.getArguments().getString("MyChartWebViewFragment.KEY_TITLE") : null;
            // Inside a parent fragment the new page gets no button; under an activity it gets a
            // close button.
            MyChartWebViewFragment newWebViewFragment = hostInParentFragment ? MyChartWebViewFragment.createDirectUrlFragment(urlArgs, null, title, MyChartWebViewFragment.ButtonStyle.NONE)
                    : MyChartWebViewFragment.createDirectUrlFragment(urlArgs, null, title, MyChartWebViewFragment.ButtonStyle.CLOSE);
            if (host != null) {
                host.navigateTo(newWebViewFragment, NavigationType.NEW_WORKFLOW);
            }
            return true;
        }
        boolean didMedicalAdviceLaunch = false;

        // The result parameter maps to a point status: questions sends 4, understand sends 2, read
        // sends 1. Any other value sends nothing.
        String result = uri.getQueryParameter("result");
        if (!StringUtils.isNullOrWhiteSpace(result)) {
            if (result.equalsIgnoreCase("questions")) {
                sendEducationPointStatus(fragment, 4);

                // There are two branches in terms of this logic. In the case of viewing in a medical advice context,
                // it knows it needs to launch a medical advice if there are questions. However, if we're viewing
                // outside of a context where medical advice can be launched, we still need to show the alert dialog.
                if (shouldLaunchMedAdvice) {
                    // This task id comes from the page URI, not from the taskId field.
                    String taskId = uri.getQueryParameter("task");
                    if (!StringUtils.isNullOrEmpty(taskId)) {
                        // Questions tied to an LTK task use the education question deep link
                        didMedicalAdviceLaunch = tryLaunchEducationQuestion(fragment, taskId);
                    } else {
                        didMedicalAdviceLaunch = tryLaunchMedicalAdvice(fragment);
                    }
                }

                // If the attempt to send the user to question UI didn't work, put up an alert
                if (!didMedicalAdviceLaunch && fragment.getContext() != null && host != null) {
                    AlertUtil.AlertDialogFragment cannotAddQuestionAlertFrag = AlertUtil.makeAlert(fragment.getContext(), patientContext
                            , fragment.getString(R.string.wp_education_web_questions_title)
                            , fragment.getString(R.string.wp_education_web_questions_message)
                            , true);

                    cannotAddQuestionAlertFrag.setOkButton(fragment.getContext(), null);
                    host.navigateTo(cannotAddQuestionAlertFrag, NavigationType.ALERT);
                }
            } else if (result.equalsIgnoreCase("understand")) {
                sendEducationPointStatus(fragment, 2);
            } else if (result.equalsIgnoreCase("read")) {
                sendEducationPointStatus(fragment, 1);
            }
        }

        // Checked after result, so a URL carrying both still broadcasts its status before the
        // fragment closes.
        String moworkflow = uri.getQueryParameter("moworkflow");
        if (!StringUtils.isNullOrWhiteSpace(moworkflow)) {
            if (moworkflow.equalsIgnoreCase("complete") || moworkflow.equalsIgnoreCase("completeandclose")) {
                // complete and completeandclose are handled the same way.
                Optional.ofNullable(fragment.getContext()).ifPresent(WebViewUtil::requestRefresh);
                onWorkflowCompleteAndClose(fragment);
                return true; // this fragment was closed out
            }
        }

        // False means this manager did not handle the load.
        return false;
    }

    /**
     * Broadcasts the status along with the task id, the task instant and the iedID parameter of
     * the web args. Nothing is sent without a context.
     */
    @SuppressWarnings({"deprecation", "weakerAccess"})
    private void sendEducationPointStatus(MyChartWebViewFragment fragment, int iNoteActionTakenType) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }

        // Try and read off the IED ID that is on the list of parameters
        String iedIdValue = Optional.ofNullable(fragment.getWebArgs())
                .map(MyChartWebArgs::getParameters)
                .map(Collection::stream)
                .flatMap(EducationWebViewFragmentManager::findIedParameter)
                .map(Parameter::getValue)
                .orElse(null); // if none can be found, we supply a null reference.

        // Develop the intent to broadcast.
        Intent intent = new Intent("com.brivitra.patientengagement.education.broadcast.IEducationComponentAPI#ACTION_EDUCATION_POINT_STATUS_UPDATE");
        intent.putExtra("IEducationComponentAPI#EXTRA_EDUCATION_POINT_STATUS", iNoteActionTakenType);
        intent.putExtra("IEducationComponentAPI#EXTRA_EDUCATION_POINT_TASK_ID", taskId);
        intent.putExtra("IEducationComponentAPI#EXTRA_EDUCATION_POINT_TASK_INSTANT", taskInstant);
        intent.putExtra("IEducationComponentAPI#EXTRA_EDUCATION_POINT_IED_ID", iedIdValue);

        // Send the broadcast
        BroadcastManager.sendBroadcast(context, intent);
    }

    private static Optional<Parameter> findIedParameter(Stream<Parameter> parameters) {
        return parameters.filter(EducationWebViewFragmentManager::isIedIdParameter).findFirst();
    }

    /**
     * The name match is case-sensitive, and findIedParameter keeps only the first match.
     */
    private static boolean isIedIdParameter(Parameter parameter) {
        return "iedID".equals(parameter.getName());
    }

    /**
     * Encapsulation of the logic we used to confirm that we will be able to open the Medical Advice, and then to launch it.
     *
     * @param webFrag The WebViewFragment that has results to launch from.
     * @return A boolean indicating if the logic was able to successfully launch the Medical Advice based on what's been
     * configured thus far.
     */
    private boolean tryLaunchMedicalAdvice(MyChartWebViewFragment webFrag) {
        // Determine whether you have access to the deep link component
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

        // patientContext must have been set in onCreateView, because getPatient is called on it
        // unchecked. The method returns false without a deep link API or a patient.
        IPEPerson person = patientContext.getPatient();

        // If you have that API, you then try to use using the MEDICAL_ADVICE deep link feature.
        if (deepLinkComponentAPI != null && person != null) {
            // educationName stays null if no name was passed in the arguments.
            String EDUCATION_SUB_QUESTION_SUBJECT = webFrag.getString(R.string.wp_todo_education_question_subject, educationName);

            HashMap<String, String> deeplinkArgs = new HashMap<>();
            deeplinkArgs.put("subject", EDUCATION_SUB_QUESTION_SUBJECT);
            deeplinkArgs.put("fromActivity", "4");

            Map<DeepLinkParam, Object> params = new HashMap<>();
            params.put(DeepLinkParam.WprId, person.getIdentifier());

            IDeepLink deepLink = deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.MEDICAL_ADVICE, deeplinkArgs);
            deepLink.setParameters(params);
            // Access is checked against the built URL and the patient before any request is made.
            // Any result other than ACCESS_ALLOWED returns false, which leads the caller to show
            // the alert.
            ComponentAccessResult result = deepLinkComponentAPI.checkDeepLinkAccess(deepLink.getUrl(), person);
            if (result == ComponentAccessResult.ACCESS_ALLOWED) {
                // Build the request with proper helper methods
                super.onEpicHttpRequest(webFrag, deepLink, webFrag.getOrganizationInfo());

                return true;
            }
        }
        return false;
    }

    /**
     * Creates and launches a Medical Advice Education Question deep link for educations that have an LTK Task.
     *
     * @param webFrag The WebViewFragment calling this method
     * @param ltkID   The LTK id for the LTK from the Education.
     * @return Boolean indicating whether or not the deep link was launched successfully.
     */
    private boolean tryLaunchEducationQuestion(MyChartWebViewFragment webFrag, String ltkID) {

        // Determine whether you have access to the deep link component
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

        // The same precondition as in tryLaunchMedicalAdvice applies: patientContext must be
        // non-null here.
        IPEPerson person = patientContext.getPatient();

        // If you have that API, you then try to use using the EDUCATION_QUESTION deep link feature.
        if (deepLinkComponentAPI != null && person != null) {

            HashMap<String, String> deeplinkArgs = new HashMap<>();
            deeplinkArgs.put("fromActivity", "4");
            // ltkID is the task parameter taken from the page URI.
            deeplinkArgs.put("ltkID", ltkID);

            Map<DeepLinkParam, Object> params = new HashMap<>();
            params.put(DeepLinkParam.WprId, person.getIdentifier());

            IDeepLink deepLink = deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.EDUCATION_QUESTION, deeplinkArgs);
            deepLink.setParameters(params);
            ComponentAccessResult result = deepLinkComponentAPI.checkDeepLinkAccess(deepLink.getUrl(), person);
            if (result == ComponentAccessResult.ACCESS_ALLOWED) {
                // Build the request with proper helper methods
                super.onEpicHttpRequest(webFrag, deepLink, webFrag.getOrganizationInfo());
                return true;
            }
        }
        return false;
    }
}
