/*
 * Defines the features a MyChartNow screen can offer. Each constant is tied by Gson's
 * @SerializedName to a descriptor string such as WB_RESULTS, and supplies its own access checks,
 * launch fragment, display name, icons, alert types and navigation style. Constants override only
 * the methods that differ from the defaults at the bottom of the enum, which return false, null,
 * NEW_WORKFLOW or the missing-icon drawable. Access and launch methods look up a component API
 * from the shared ComponentAPIProvider on every call, and treat a missing API as no access or no
 * fragment. enumFromActivity turns descriptor strings back into constants by reading the
 * annotations through reflection. getLaunchFragment does not repeat the access check, so checking
 * access and launching are separate calls.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IChecklistComponentAPI;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IFriendsAndFamilyComponentAPI;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyDocumentsComponentAPI;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.component.IRequestsComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.component.IVisitsComponentAPI;
import com.brivitra.patientengagement.core.component.IWorkflowStepComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public enum MyChartNowFeatureType {
    /**
     * Problems is the only constant whose isButtonPlus returns true. Its icons fall back to the
     * base missing-icon drawables.
     */
    @SerializedName("WB_PROBLEMS")
    Problems {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IProblemListComponentAPI problemListAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if(problemListAPI == null) {
                return null;
            }

            // The patient's now-context ID is read on the next line, so a patient must be present.
            // With no patient this returns null, just as it does when the problem-list component
            // is missing.
            if (patientContext.getPatient() == null) {
                // Comparisons performed after this point require a patient be set in the patient context.
                return null;
            }

            // Objects.equals tolerates a null now-context ID, which simply takes the else branch.
            // Only the exact string "2" opens the encounter-scoped problem fragment; any other
            // value, including null, opens the general problem list. Both branches pass the same
            // encounter context and title.
            if (Objects.equals(patientContext.getPatient().getNowContextId(), "2")) {
                // Open the problems specific to this encounter
                return problemListAPI.createEncounterProblemFragment(encounterContext, activityTitle);
            } else {
                return problemListAPI.createProblemListFragment(encounterContext, activityTitle);
            }
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IProblemListComponentAPI problemListAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if(problemListAPI == null) {
                return false;
            }
            // Encounter-level access is granted only when the component returns exactly
            // ACCESS_ALLOWED. Every other ComponentAccessResult value counts as no access.
            return problemListAPI.getEncounterProblemAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            IProblemListComponentAPI problemListAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if(problemListAPI == null) {
                return false;
            }
            // Patient-level access uses a different component call, getProblemListAccess, so a
            // feature can be allowed for the patient and denied for the encounter, or the reverse.
            return problemListAPI.getProblemListAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Overrides the base default of false. No other constant in this enum overrides it.
        @Override
        public boolean isButtonPlus() {
            return true;
        }

    },

    /**
     * Medications launches the encounter medications fragment. Its encounter check and its patient
     * check use different component calls, and the patient check also consults the medications
     * bridging component.
     */
    @SerializedName("WB_MEDICATIONS")
    Medications {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IMedicationsComponentAPI medicationsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if(medicationsAPI == null) {
                return null;
            }

            return medicationsAPI.createMedicationsEncounterFragment(encounterContext, activityTitle);

        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMedicationsComponentAPI medicationsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if(medicationsAPI == null) {
                return false;
            }
            return medicationsAPI.checkMedicationsEncounterAccess(encounterContext) ==  ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            // The bridging component is checked first. If it is missing, or if it reports that the
            // medications bridge is enabled, patient-level access is false without ever asking the
            // medications component. Example: bridge enabled and checkMedicationsAccess would
            // return ACCESS_ALLOWED gives false.
            IMedicationsBridgingComponentAPI medicationsBridgingAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class);
            if(medicationsBridgingAPI == null) {
                return false;
            } else if (medicationsBridgingAPI.isMedicationsBridgeEnabled()) {
                return false;
            }

            IMedicationsComponentAPI medicationsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if(medicationsAPI == null) {
                return false;
            }
            return medicationsAPI.checkMedicationsAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_medications;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_medications_classic;
        }
    },

    /**
     * Schedule is built on the HappeningSoon component. Its launch fragment receives only the
     * encounter context, so activityTitle is not passed on. It overrides no patient-level check,
     * so hasSecurityForPatient keeps the base value of false.
     */
    @SerializedName("WB_SCHEDULE")
    Schedule {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IHappeningSoonComponentAPI happeningSoonAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            if(happeningSoonAPI == null) {
                return null;
            }

            return happeningSoonAPI.createHappeningSoonFragment(encounterContext);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IHappeningSoonComponentAPI happeningSoonAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            if(happeningSoonAPI == null) {
                return false;
            }
            return happeningSoonAPI.checkHappeningSoonAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Marks this feature as a widget; the base method returns false. Schedule, CareTeam and
        // WorkflowStep are the only constants that return true.
        @Override
        public boolean isWidget() {
            return true;
        }
    },

    /**
     * CareTeam checks access at both encounter and patient level. Its display name is chosen in
     * the base getDefaultName, which has a separate proxy-viewer branch for this constant.
     */
    @SerializedName("WB_CARETEAM")
    CareTeam {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            ICareTeamComponentAPI careTeamAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if(careTeamAPI == null) {
                return null;
            }

            return careTeamAPI.createCareTeamDetailFragment(encounterContext, activityTitle);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            ICareTeamComponentAPI careTeamAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if(careTeamAPI == null) {
                return false;
            }
            return careTeamAPI.checkCareTeamEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            ICareTeamComponentAPI careTeamAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if(careTeamAPI == null) {
                return false;
            }
            return careTeamAPI.checkCareTeamAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean isWidget() {
            return true;
        }

    },

    /**
     * Results has two alert lists. getAlertTypes lists both inpatient and outpatient lab alerts,
     * while getEncounterSpecificAlertTypes narrows this to the inpatient lab alert only.
     */
    @SerializedName("WB_RESULTS")
    Results {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            ITestResultsComponentAPI testResultsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if(testResultsAPI == null) {
                return null;
            }

            return testResultsAPI.createEncounterResultsFragment(encounterContext, activityTitle, false);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            ITestResultsComponentAPI testResultsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if(testResultsAPI == null) {
                return false;
            }
            return testResultsAPI.getTestResultsAccessStatus(encounterContext) ==  ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            ITestResultsComponentAPI testResultsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if(testResultsAPI == null) {
                return false;
            }
            return testResultsAPI.getTestResultsAccess(patientContext) ==  ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_testresults;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_testresults_classic;
        }

        @Override
        public List<IPEAlert.PEAlertType> getAlertTypes() {
            // Arrays.asList returns a fixed-size list built fresh on each call. Callers can
            // replace its elements but cannot add or remove any.
            return Arrays.asList(IPEAlert.PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB,
                    IPEAlert.PEAlertType.ALERT_TYPE_NEW_OUTPATIENT_LAB);
        }

        @Override
        public List<IPEAlert.PEAlertType> getEncounterSpecificAlertTypes() {
            // Collections.singletonList is immutable, and any attempt to modify it throws
            // UnsupportedOperationException. The other constants inherit the base method and
            // return null instead of an empty list.
            return Collections.singletonList(IPEAlert.PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB);
        }
    },

    /**
     * Education uses separate component calls for encounter access and patient access. It has its
     * own modern and classic icons.
     */
    @SerializedName("WB_EDUCATION")
    Education {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IEducationComponentAPI educationAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if(educationAPI == null) {
                return null;
            }

            return educationAPI.createEducationEncounterFragment(encounterContext, activityTitle, false);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IEducationComponentAPI educationAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if(educationAPI == null) {
                return false;
            }
            return educationAPI.checkEducationEncounterAccess(encounterContext) ==  ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            IEducationComponentAPI educationAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if(educationAPI == null) {
                return false;
            }
            return educationAPI.checkEducationAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_education;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_education_classic;
        }
    },

    /**
     * Questionnaires passes the Android context along with the encounter and title when it builds
     * its fragment.
     */
    @SerializedName("WB_QUESTIONNAIRES")
    Questionnaires {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IQuestionnairesComponentAPI questionnairesAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if(questionnairesAPI == null) {
                return null;
            }

            return questionnairesAPI.createEncounterQuestionnaireFragment(encounterContext, context, activityTitle);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IQuestionnairesComponentAPI questionnairesAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            // Unlike several other constants, this check also returns false for a null encounter
            // context instead of passing it to the component. Questionnaires, ContinuingCare,
            // Messages, Consents and Requests all guard this way.
            if(questionnairesAPI == null || encounterContext == null) {
                return false;
            }
            return questionnairesAPI.getEncounterQuestionnaireAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            IQuestionnairesComponentAPI questionnairesAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            // A null patient context is likewise treated as no access before the component is
            // consulted.
            if(questionnairesAPI == null || patientContext == null) {
                return false;
            }
            return questionnairesAPI.getQuestionnairesAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_questionnaires;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_questionnaires_classic;
        }
    },

    /**
     * ContinuingCare defines only an encounter-level check. hasSecurityForPatient therefore keeps
     * the base value of false for this constant.
     */
    @SerializedName("WB_CONTINUINGCARE")
    ContinuingCare {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IContinuingCareComponentAPI continuingCareAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
            if(continuingCareAPI == null) {
                return null;
            }

            return continuingCareAPI.createContinuingCareFragment(encounterContext, context, activityTitle);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IContinuingCareComponentAPI continuingCareAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.ContinuingCare,IContinuingCareComponentAPI.class);
            if(continuingCareAPI == null || encounterContext == null) {
                return false;
            }
            return continuingCareAPI.checkEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_continuingcare;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_continuingcare_classic;
        }
    },

    /**
     * Messages grants access only at encounter level. Its access call is checkMessagingAccess,
     * applied to the encounter context.
     */
    @SerializedName("WB_MESSAGES")
    Messages {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IMessagingComponentAPI messagingAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if(messagingAPI == null) {
                return null;
            }

            return messagingAPI.createMessagingEncounterFragment(encounterContext, context, activityTitle);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMessagingComponentAPI messagingAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if(messagingAPI == null || encounterContext == null) {
                return false;
            }
            return messagingAPI.checkMessagingAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_messages;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_messages_classic;
        }

    },

    /**
     * The Java name Consents maps to descriptor WB_CONSENTS, but the constant is backed by the
     * MyDocuments component. Its display name uses the mydocuments string.
     */
    @SerializedName("WB_CONSENTS")
    Consents {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IMyDocumentsComponentAPI consentsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            if(consentsAPI == null) {
                return null;
            }

            return consentsAPI.createEncounterDocumentsFragment(encounterContext, context, activityTitle, false);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMyDocumentsComponentAPI consentsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            if(consentsAPI == null || encounterContext == null) {
                return false;
            }
            // This and the patient check below call two overloads of getDocumentsAccess. Java
            // picks between them by the static argument type: EncounterContext here,
            // PatientContext below.
            return consentsAPI.getDocumentsAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            IMyDocumentsComponentAPI consentsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            if(consentsAPI == null || patientContext == null) {
                return false;
            }
            return consentsAPI.getDocumentsAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_mydocuments;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_mydocuments_classic;
        }

    },

    /**
     * Requests has only an encounter-level check and passes the Android context to the fragment
     * factory.
     */
    @SerializedName("WB_REQUESTS")
    Requests {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IRequestsComponentAPI requestsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Requests, IRequestsComponentAPI.class);
            if(requestsAPI == null) {
                return null;
            }

            return requestsAPI.createRequestsFragment(encounterContext, context, activityTitle);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IRequestsComponentAPI requestsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Requests, IRequestsComponentAPI.class);
            if(requestsAPI == null || encounterContext == null) {
                return false;
            }
            return requestsAPI.getRequestsAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_requests;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_requests_classic;
        }
    },

    /**
     * Custom returns true for both access checks without consulting any component. It does not
     * override getLaunchFragment, so the base method returns a null fragment for it.
     */
    @SerializedName("WB_CUSTOM_FDI")
    Custom {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_custom_fdi;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_custom_fdi_classic;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            return true;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            return true;
        }
    },

    /**
     * ProxyAccess and FriendsAndFamilyUpdates share the FriendsAndFamily component. They differ in
     * the fragment they create and in the access call, checkProxyAccess here versus checkAccess
     * there.
     */
    @SerializedName("WB_PROXY_ACCESS")
    ProxyAccess {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IFriendsAndFamilyComponentAPI friendsAndFamilyAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.FriendsAndFamily, IFriendsAndFamilyComponentAPI.class);
            if(friendsAndFamilyAPI == null) {
                return null;
            }

            // Requests the CLOSE button style from MyChartWebViewFragment. Checklist and
            // FriendsAndFamilyUpdates request the same style.
            return friendsAndFamilyAPI.getFriendsAndFamilyPanelFragment(encounterContext, activityTitle, MyChartWebViewFragment.ButtonStyle.CLOSE);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IFriendsAndFamilyComponentAPI friendsAndFamilyAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.FriendsAndFamily, IFriendsAndFamilyComponentAPI.class);
            if(friendsAndFamilyAPI == null) {
                return false;
            }
            return friendsAndFamilyAPI.checkProxyAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Only the modern icon is overridden, so getClassicIcon still returns the missing-icon
        // drawable for ProxyAccess.
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_proxyaccess;
        }

    },
    /**
     * OnboardingVideo is the only constant that reports NavigationType.ALERT. Launching it also
     * clears its activity badge through the MyChartNow component.
     */
    @SerializedName("WB_ONBOARDINGVIDEO")
    OnboardingVideo {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);

            if (myChartNowAPI == null) {
                return null;
            }

            // Set the video ID and video type ID from the onboarding video key of the patient's now context.
            if(patientContext.getPatient() != null) {
                // NowContextID.getValueFromString may return null for an unrecognized ID. In that
                // case, or when there is no patient, the video fields below are not written and
                // keep whatever values they held before.
                NowContextID nowContextID = NowContextID.getValueFromString(patientContext.getPatient().getNowContextId());
                if (nowContextID != null) {
                    String onboardingID = nowContextID.getOnboardingVideoKey();
                    // Both the video ID and the video type ID are set to the same onboarding key.
                    // They are written through static setters on VideoResponseViewModel, so the
                    // values are shared across the process rather than attached to this fragment.
                    VideoResponseViewModel.setVideoId(onboardingID);
                    VideoResponseViewModel.setVideoTypeId(onboardingID);
                }
            }

            // The fragment is titled with the component's default title, the same value that
            // hasSecurityForEncounter requires to be non-empty. Passing 0 as the theme to setStyle
            // keeps the default dialog theme; STYLE_NO_TITLE removes the dialog's title area.
            DialogFragment fragment = EmbeddedVideoFragment.newInstance(myChartNowAPI.getDefaultTitle());
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

            // The badge key passed here is the literal "WB_ONBOARDINGVIDEO", which matches this
            // constant's @SerializedName value. If the descriptor changes, this string must change
            // with it.
            myChartNowAPI.invalidateActivityBadge(context, encounterContext, "WB_ONBOARDINGVIDEO");

            return fragment;
        }

        // Overrides the base NEW_WORKFLOW with ALERT; no other constant overrides
        // getNavigationType.
        @Override
        public NavigationType getNavigationType() {
            return NavigationType.ALERT;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if(myChartNowAPI == null) {
                return false;
            }
            // Access is decided by the component's default title, not by a ComponentAccessResult.
            // A null or empty title means no access, and any non-empty title means access.
            return !StringUtils.isNullOrEmpty(myChartNowAPI.getDefaultTitle());
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_moviecamera;
        }
    },

    /**
     * AfterVisitSummary and Notes both use the Visits component. AfterVisitSummary uses the header
     * variant of the encounter fragment together with checkEncounterAccess.
     */
    @SerializedName("WB_AVS")
    AfterVisitSummary {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IVisitsComponentAPI visitsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Visits, IVisitsComponentAPI.class);
            if(visitsAPI == null) {
                return null;
            }

            return visitsAPI.createEncounterFragmentWithHeader(encounterContext, false, activityTitle);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IVisitsComponentAPI visitsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Visits, IVisitsComponentAPI.class);
            if(visitsAPI == null) {
                return false;
            }
            return visitsAPI.checkEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Overrides the base getDefaultName instead of adding a case to its switch. The
        // patientContext argument is ignored here.
        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getString(R.string.wp_now_activity_name_avs);
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_paperstack;
        }
    },

    /**
     * WorkflowStep's fragment receives only the encounter context, so activityTitle is dropped.
     */
    @SerializedName("WB_WORKFLOW_STEP")
    WorkflowStep {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IWorkflowStepComponentAPI workflowStepAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.WorkflowStep, IWorkflowStepComponentAPI.class);
            if(workflowStepAPI == null) {
                return null;
            }

            return workflowStepAPI.createWorkflowStepFragment(encounterContext);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IWorkflowStepComponentAPI workflowStepAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.WorkflowStep, IWorkflowStepComponentAPI.class);
            if(workflowStepAPI == null) {
                return false;
            }
            return workflowStepAPI.getWorkflowStepAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean isWidget() {
            return true;
        }

        // This override reads the same string resource through getResources(), so it returns the
        // same name as the WorkflowStep case in the base switch.
        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_workflow_step);
        }

    },

    /**
     * Checklist checks access with checkAccess on the encounter and opens a web view fragment with
     * the CLOSE button style.
     */
    @SerializedName("WB_CHECKLIST")
    Checklist {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
        IChecklistComponentAPI checklistAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Checklist, IChecklistComponentAPI.class);
        if(checklistAPI == null) {
            return null;
        }

        return checklistAPI.getChecklistFragment(encounterContext, activityTitle, MyChartWebViewFragment.ButtonStyle.CLOSE);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
        IChecklistComponentAPI checklistAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Checklist, IChecklistComponentAPI.class);
        if(checklistAPI == null) {
            return false;
        }
        return checklistAPI.checkAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
    }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getString(R.string.wp_now_activity_name_checklist);
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_checklist;
        }

    },

    /**
     * Notes uses checkEncounterDetailAccess, a separate Visits call from the one AfterVisitSummary
     * uses. As a result, the two features can differ in visibility for the same encounter.
     */
    @SerializedName("WB_NOTES")
    Notes {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IVisitsComponentAPI visitsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Visits, IVisitsComponentAPI.class);
            if(visitsAPI == null) {
                return null;
            }

            return visitsAPI.createEncounterFragment(encounterContext, activityTitle);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IVisitsComponentAPI visitsAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Visits, IVisitsComponentAPI.class);
            if(visitsAPI == null) {
                return false;
            }
            return visitsAPI.checkEncounterDetailAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_notes;
        }
    },

    /**
     * The descriptor is WB_UPDATES. The display name comes from the friendsandfamilyupdates string
     * in the base getDefaultName.
     */
    @SerializedName("WB_UPDATES")
    FriendsAndFamilyUpdates {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IFriendsAndFamilyComponentAPI friendsAndFamilyAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.FriendsAndFamily, IFriendsAndFamilyComponentAPI.class);
            if(friendsAndFamilyAPI == null) {
                return null;
            }

            return friendsAndFamilyAPI.getFriendsAndFamilyFragment(encounterContext, activityTitle, MyChartWebViewFragment.ButtonStyle.CLOSE);
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            IFriendsAndFamilyComponentAPI friendsAndFamilyAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.FriendsAndFamily, IFriendsAndFamilyComponentAPI.class);
            if(friendsAndFamilyAPI == null) {
                return false;
            }
            return friendsAndFamilyAPI.checkAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_friends_and_family_updates;
        }
    },

    @SerializedName("WB_CARE_COMPANION")
    ToDo {
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
            IToDoComponentAPI toDoAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if(toDoAPI == null) {
                return null;
            }

            // Here patientContext itself is assumed non-null, and only the organization is
            // null-checked. Organization present with CARE_COMPANION available opens the care
            // companion fragment; otherwise the to-do fragment opens with empty strings for its
            // two string parameters.
            if(patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.CARE_COMPANION)) {
                // Both branches tag the launch with the BEDSIDE_MENU source activity and pass null
                // as the last argument. This call ignores the encounter context.
                return toDoAPI.createCareCompanionFragment(patientContext, context, false, IToDoComponentAPI.ToDoSourceActivity.BEDSIDE_MENU, null);
            } else {
                return toDoAPI.createToDoFragmentWithSource(patientContext, context, "", "", false, false, IToDoComponentAPI.ToDoSourceActivity.BEDSIDE_MENU, null);
            }
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            return hasSecurityForPatient(encounterContext);
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext patientContext) {
            IToDoComponentAPI toDoAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if(toDoAPI == null) {
                return false;
            }
            return toDoAPI.getToDoAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_todo;
        }

    },

    /**
     * Swank grants encounter access unconditionally but does not override getLaunchFragment or
     * getDefaultName. It therefore yields a null fragment, and a null name through the switch
     * default.
     */
    @SerializedName("WB_SWANK")
    Swank {
        @Override
        public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
            return true;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_moviesandtv;
        }
    },

    /**
     * The lone semicolon ends the constant list so that ordinary members can follow.
     */
    ;

    public static String getFeatureActivityDescriptor(MyChartNowFeatureType item) {
        String activityName = null;

        try {
            // Each enum constant is a public static field named after the constant, so
            // getField(item.name()) finds it. Gson's SerializedName has runtime retention, so
            // getAnnotation can read it. Only value() is returned, not any alternate names. For
            // Results this gives "WB_RESULTS". A NoSuchFieldException is swallowed and leaves the
            // result null.
            SerializedName activityDescriptor = MyChartNowFeatureType.class.getField(item.name()).getAnnotation(SerializedName.class);
            if (activityDescriptor != null) {
                activityName = activityDescriptor.value();
            }
        } catch (NoSuchFieldException ignored) {}

        return activityName;
    }

    /**
     * Get {@link MyChartNowFeatureType} from given activity descriptor.
     * @param activityDescriptor Activity descriptor.
     * @return Item type or {@code null} if the item type can't be extracted from given activity descriptor.
     */
    public static MyChartNowFeatureType enumFromActivity(String activityDescriptor) {
        // Null and empty descriptors return null at once, before any reflection is done.
        if(StringUtils.isNullOrEmpty(activityDescriptor)) {
            return null;
        }

        // A linear scan over all constants, calling reflection once per constant. A miss costs one
        // annotation lookup for every constant.
        for(MyChartNowFeatureType item : MyChartNowFeatureType.values()) {
            String activity = getFeatureActivityDescriptor(item);

            // Matching ignores case. For example, "wb_results" and "WB_Results" both return
            // Results, while "WB_RESULT" matches nothing and the method returns null.
            if(activity != null && activity.equalsIgnoreCase(activityDescriptor)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Default for every constant except Problems.
     */
    public boolean isButtonPlus() {
        return false;
    }

    public boolean isWidget() {
        return false;
    }

    public boolean hasSecurityForPatient(PatientContext patientContext) {
        return false;
    }

    /**
     * Default deny at encounter level. Every constant shown overrides this method, so the default
     * applies only to constants added later that do not override it.
     */
    public boolean hasSecurityForEncounter(EncounterContext encounterContext) {
        return false;
    }

    /**
     * Returns null for constants without their own launch logic, such as Custom and Swank.
     * Overriding constants also return null when their component API is missing.
     */
    public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String activityTitle) {
        return null;
    }

    /**
     * Null, not an empty list, means the constant has no alert types, so callers must handle null.
     * Only Results overrides this.
     */
    public List<IPEAlert.PEAlertType> getAlertTypes() {
        return null;
    }

    /**
     * Same null convention as getAlertTypes; only Results overrides this.
     */
    public List<IPEAlert.PEAlertType> getEncounterSpecificAlertTypes() {
        return null;
    }

    /**
     * Resolves the localized name by switching on the constant. Constants that override this
     * method never reach the switch. A constant with no case here and no override, such as Swank,
     * returns null.
     */
    public String getDefaultName(Context context, PatientContext patientContext) {
        switch (this) {
            case Schedule:
                return context.getString(R.string.wp_now_activity_name_schedule);
            case CareTeam:
                // The proxy branch applies only when a patient context exists and reports a proxy
                // viewer. Otherwise the plain care-team name on the fallthrough line is used.
                if (patientContext != null && patientContext.isPatientProxy()) {
                    // The nickname is used only if a patient exists and its now-context ID
                    // resolves to a NowContextID; otherwise an empty string is used. Example: an
                    // unresolved ID gives "" and therefore the no-name string, while a resolved ID
                    // with nickname "Ann" formats the proxy string with "Ann".
                    String proxyFirstName = patientContext.getPatient() == null ||
                            NowContextID.getValueFromString(patientContext.getPatient().getNowContextId()) == null ?
                            "" : patientContext.getPatient().getNickname();
                    // A null nickname from a resolved patient is also caught by isNullOrEmpty and
                    // falls back to the no-name string.
                    return StringUtils.isNullOrEmpty(proxyFirstName) ? context.getString(R.string.wp_now_activity_name_care_team_proxy_no_name) :
                            context.getString(R.string.wp_now_activity_name_care_team_proxy, proxyFirstName);
                }
                return context.getString(R.string.wp_now_activity_name_care_team);
            case Problems:
                return context.getString(R.string.wp_now_activity_name_problems);
            case Medications:
                return context.getString(R.string.wp_now_activity_name_medications);
            case Education:
                return context.getString(R.string.wp_now_activity_name_education);
            case Results:
                return context.getString(R.string.wp_now_activity_name_results);
            case Messages:
                return context.getString(R.string.wp_now_activity_name_messages);
            case Questionnaires:
                return context.getString(R.string.wp_now_activity_name_questionnaires);
            case ContinuingCare:
                return context.getString(R.string.wp_now_activity_name_continuing_care);
            case Consents:
                return context.getString(R.string.wp_now_activity_name_mydocuments);
            case Requests:
                return context.getString(R.string.wp_now_activity_name_requests);
            case Custom:
                return context.getString(R.string.wp_now_activity_name_custom);
            case ProxyAccess:
                return context.getString(R.string.wp_now_activity_name_proxy_access);
            case WorkflowStep:
                return context.getString(R.string.wp_now_activity_name_workflow_step);
            case OnboardingVideo:
                return context.getString(R.string.wp_now_activity_name_onboarding_video_generic);
            case Notes:
                return context.getString(R.string.wp_now_activity_name_notes);
            case FriendsAndFamilyUpdates:
                return context.getString(R.string.wp_now_activity_name_friendsandfamilyupdates);
            case ToDo:
                if(patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.CARE_COMPANION)) {
                    return context.getString(R.string.wp_now_activity_name_care_companion);
                }
                return context.getString(R.string.wp_now_activity_name_todo);
            // Reached by constants with no case above, such as Swank, and by any constant added
            // later without a case.
            default:
                return null;
        }
    }

    /**
     * Every constant except OnboardingVideo uses this value.
     */
    public NavigationType getNavigationType() {
        return NavigationType.NEW_WORKFLOW;
    }

    /**
     * Fallback drawable for constants that do not override getIcon, such as Problems, Schedule and
     * CareTeam.
     */
    public int getIcon() {
        return R.drawable.wp_now_icon_missing;
    }

    /**
     * Returned for every constant without its own classic icon, including ones such as ProxyAccess
     * that do override the modern icon.
     */
    public int getClassicIcon() {
        return R.drawable.wp_now_icon_missing;
    }
}
