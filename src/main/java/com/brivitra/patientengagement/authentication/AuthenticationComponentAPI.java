/*
 * Implements the authentication component's public API by handing each call to the component's
 * fragments, activities, utilities and web services. Most methods are thin adapters. Two-factor
 * entry points narrow ITwoFactorInformation to the concrete TwoFactorInformation. Web-view
 * builders wrap a URL in MyChartWebArgs with a PatientContext when the user has a patient. Passkey
 * checks combine an organization feature flag with a user security point.
 * getFullFeatureAccessInformation is the one long flow: it picks one of three patient-access
 * calls, runs it asynchronously, and acts on the result only if the same user and org are still
 * current. Instance state is just the favorited org list, while the pre-login theme sits in a
 * static field.
 */
package com.brivitra.patientengagement.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity;
import com.brivitra.patientengagement.authentication.activities.TwoFactorEnrollmentActivity;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.fragments.DeliveryOptionsFragment;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorOptInFragment;
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment;
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
import com.brivitra.patientengagement.authentication.login.models.LegacyGetPatientAccessesResponse;
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData;
import com.brivitra.patientengagement.authentication.login.models.MyChartUser;
import com.brivitra.patientengagement.authentication.login.utilities.AuthenticationThemeLoader;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.login.utilities.GeneratedLoginWebServiceAPI;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.passkey.PasskeyManagementWebViewFragmentManager;
import com.brivitra.patientengagement.authentication.passkey.PasskeyUtilities;
import com.brivitra.patientengagement.authentication.utilities.SessionState;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * The authentication component's implementation of IAuthenticationComponentAPI.
 *
 */

public class AuthenticationComponentAPI implements IAuthenticationComponentAPI {

    /**
     * Mode name shared by the two web-view fragment builders below; each pairs it with a single
     * parameter named epichttp that carries the URL or path to open.
     */
    private static final String EpicHttpMode = "handleepichttp";
    /**
     * Written by setFavoritedOrgs and read by getFavoritedOrgs; it stays null until the first set,
     * and the getter then returns an empty list.
     */
    private List<IPEPhonebookEntry> _favoriteOrgs;
    /**
     * Static, so a theme set through setCurrentPreLoginTheme is what getCurrentPreLoginTheme
     * returns on every instance.
     */
    private static IPETheme currentPreLoginTheme;

    /**
     * Returns null when the information is not the component's own TwoFactorInformation, because
     * the fragment needs that concrete type. Otherwise the workflow follows the current state: a
     * user already opted in gets OPT_OUT, anyone else gets OPT_IN.
     */
    @Override
    public Fragment getFragmentForTwoFactorOptIn(final UserContext userContext, final ITwoFactorInformation twoFactorInformation) {
        if (!(twoFactorInformation instanceof  TwoFactorInformation)) {
            return null;
        }
        TwoFactorWorkflow workflow;
        if (twoFactorInformation.isOptedIn()) {
            workflow = TwoFactorWorkflow.OPT_OUT;
        } else {
            workflow = TwoFactorWorkflow.OPT_IN;
        }

        return TwoFactorOptInFragment.newInstance(userContext, (TwoFactorInformation) twoFactorInformation, workflow);
    }

    @Override
    public void launchLoginWorkflow(Context context, String orgId) {
        // A null org id is ignored, so no workflow starts.
        if (orgId == null) {
            return;
        }
        // Starts the login workflow with no website name.
        launchLoginWorkflow(context, orgId, null);
    }

    /**
     * Wraps the org id and the optional website name in LoginWorkflowData with the Standard
     * workflow and leaves the launch itself to LoginFragment.
     */
    @Override
    public void launchLoginWorkflow(Context context, String orgId, String websiteName) {
        if (orgId == null) {
            return;
        }
        // A null org id is ignored here as well. The website name may be null.
        LoginWorkflowData workflowData = new LoginWorkflowData(orgId, websiteName, LoginWorkflowData.Workflow.Standard.INSTANCE);
        LoginFragment.launchLoginWorkflow(context, workflowData);
    }

    /**
     * Builds a closable web-view fragment for the URL, handled by TwoFactorWebViewManager. A
     * PatientContext is looked up only when both the user and its patient exist; otherwise null is
     * passed on. userContext itself must be non-null, since getUser is called on it at once.
     */
    @Override
    public Fragment getFragmentForTwoFactorOptIn(UserContext userContext, String url) {
        PatientContext patientContext = null;
        if (userContext.getUser() != null &&
                userContext.getUser().getPatient() != null) {
            IPEPatient patient = userContext.getUser().getPatient();
            IPEUser user = userContext.getUser();
            IPEOrganization org = userContext.getOrganization();
            patientContext = ContextProvider.getInstance().getPatientContext(org, user, patient);
        }
        // The URL travels as the only parameter, named epichttp, next to the EpicHttpMode mode
        // string.
        Parameter parameters = new Parameter("epichttp", url);
        List<Parameter> parametersList = Collections.singletonList(parameters);

        MyChartWebArgs webArgs = new MyChartWebArgs(userContext, patientContext, EpicHttpMode, parametersList);
        return MyChartWebViewFragment.newWebInstance(webArgs, new TwoFactorWebViewManager(), null, MyChartWebViewFragment.ButtonStyle.CLOSE);
    }


    /**
     * Returns the identifier of the first user in the current organization context. It gives null
     * when there is no context, no user list, an empty list or a null first user. The web-service
     * callbacks use it to tell whether the user who started a request is still the current one.
     */
    private String getCurrentUserId() {
        IPEUser newUser = null;
        OrganizationContext currentOrgCtxt = ContextProvider.getInstance().getOrganizationContext();
        if (currentOrgCtxt != null && currentOrgCtxt.getUsers() != null && !currentOrgCtxt.getUsers().isEmpty()) {
            newUser = currentOrgCtxt.getUsers().get(0);
        }
        String userId = null;
        if (newUser != null) {
            userId = newUser.getIdentifier();
        }
        return userId;
    }

    /**
     * Sets the theme used before login.
     *
     * @param currentPreLoginTheme The current pre-login theme.
     */
    public static void setCurrentPreLoginTheme(IPETheme currentPreLoginTheme) {
        AuthenticationComponentAPI.currentPreLoginTheme = currentPreLoginTheme;
    }

    /**
     * Loads the legacy theme of a phonebook entry.
     *
     * @param se Phonebook entry to load the theme of
     */
    static void loadThemeAsync(final IPEPhonebookEntry se) {
        // Needs both component APIs and the hosting application; if any is missing, no load starts
        // and no listener is ever called.
        IMyChartRefComponentAPI myChartRefComponentAPI = (IMyChartRefComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IApplicationComponentAPI applicationComponentAPI = (IApplicationComponentAPI)ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        IAuthenticationComponentHostingApplication hostApp = IAuthenticationComponentHostingApplication.getInstance();

        if(myChartRefComponentAPI != null && hostApp != null && applicationComponentAPI != null) {
            // A loaded theme is stored in the shared SessionState; a failure leaves the session
            // theme as it was.
            IAuthenticationComponentHostingApplication.IThemeListener themeListener = new IAuthenticationComponentHostingApplication.IThemeListener() {
                @Override
                public void onThemeLoaded(IPETheme theme) {
                    SessionState.getInstance().setTheme(theme);
                }

                @Override
                public void onThemeFailed() {

                }
            };
            // The second argument is true only when the entry has a website branding URL. The
            // locale identifier is taken from the application component's command locale.
            hostApp.loadLegacyThemeForServer(se, se.getWebsiteBrandingUrl() != null, applicationComponentAPI.getCommandLocale().getIdentifier(), themeListener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearCurrentRestrictedAccessSession() {
        // Clears the shared SessionState singleton, the same object that
        // getCurrentRestrictedAccessOrganization reads and that loadThemeAsync stores themes into.
        SessionState.getInstance().clear();
    }

    /**
     * Java-side form of a Kotlin suspend call. The caller's Continuation is forwarded, and the
     * returned Object is passed back unchanged, so suspension and resumption stay with
     * PasskeyUtilities.
     */
    @Override
    public Object createCentralPasskey(
            Activity activity,
            UserContext userContext,
            Continuation $completion
    ) {
        return PasskeyUtilities.createCentralPasskey(activity, userContext, $completion);
    }

    /**
     * Builds a prelogin deep link and sends it through the same handler as handlePreLoginDeeplink.
     * For orgId "42" the URL is the EpicHttpPrefix, then the org-select feature string, then
     * "?orgid=42".
     */
    @Override
    public void executeOrgSelectDeeplink(
            Context context,
            String orgId
    ) {
        PreloginDeeplinkManager.handleDeeplink(
                context,
                null,
                PreloginDeeplinkManager.EpicHttpPrefix + DeepLinkFeatureIdentifier.ORG_SELECT.getFeatureString() + "?orgid=" + orgId
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IPETheme getCurrentPreLoginTheme() {
        return currentPreLoginTheme;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IPEOrganization getCurrentRestrictedAccessOrganization() {
        return SessionState.getInstance().getOrganization();
    }

    /**
     * Returns the stored list itself once one has been set; before that, each call returns a new
     * empty list.
     */
    @Override
    public List<IPEPhonebookEntry> getFavoritedOrgs() {
        return _favoriteOrgs == null ? new ArrayList<>() : _favoriteOrgs;
    }

    /**
     * Delegates to the hosting application and gives UNKNOWN when no hosting application instance
     * is available.
     */
    @Override
    public FeatureLoadStatus getFeatureLoadStatusForPatient(String patientId) {
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if (hostingApplication == null) {
            return FeatureLoadStatus.UNKNOWN;
        }
        return hostingApplication.getFeatureLoadStatusForPatient(patientId);
    }

    /**
     * Built the same way as the URL overload of getFragmentForTwoFactorOptIn, but the page is
     * handled by PasskeyManagementWebViewFragmentManager and the parameter carries a URL path.
     */
    @Override
    public Fragment getFragmentForPasskeyManagement(UserContext userContext, String urlPath) {
        PatientContext patientContext = null;
        if (userContext.getUser() != null &&
                userContext.getUser().getPatient() != null) {
            IPEPatient patient = userContext.getUser().getPatient();
            IPEUser user = userContext.getUser();
            IPEOrganization org = userContext.getOrganization();
            patientContext = ContextProvider.getInstance().getPatientContext(org, user, patient);
        }

        Parameter parameters = new Parameter("epichttp", urlPath);
        List<Parameter> parametersList = Collections.singletonList(parameters);

        MyChartWebArgs webArgs = new MyChartWebArgs(userContext, patientContext, EpicHttpMode, parametersList);
        return MyChartWebViewFragment.newWebInstance(webArgs, new PasskeyManagementWebViewFragmentManager(), null, MyChartWebViewFragment.ButtonStyle.CLOSE);
    }

    /**
     * Always opens delivery options in the OPT_IN workflow. Unlike the other two-factor entry
     * points, information of another type, or null, does not make this return null; the fragment
     * is simply created with null information.
     */
    @Override
    public Fragment getFragmentForTwoFactorOnboarding(
            UserContext userContext,
            ITwoFactorInformation tfInfo
    ) {

        TwoFactorInformation twoFactorInfo = null;
        if (tfInfo instanceof TwoFactorInformation) {
            twoFactorInfo = (TwoFactorInformation) tfInfo;
        }

        return DeliveryOptionsFragment.newInstance(userContext, TwoFactorWorkflow.OPT_IN, twoFactorInfo);
    }

    /**
     * Reports through the consumer whether full patient-access data was loaded; consumer may be
     * null. False is reported right away in these cases: a component API, the hosting application,
     * the org context, its users, its organization or the user context is missing; the org lacks
     * PATIENT_ACCESS_UPDATES; dynamic access lists are off; or the user lacks PROXYACCESS.
     * Otherwise a web service runs, and the consumer is called only from its callbacks.
     */
    @Override
    public void getFullFeatureAccessInformation(final Context context, final Consumer<Boolean> consumer) {
        IMyChartRefComponentAPI myChartRef = (IMyChartRefComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IApplicationComponentAPI applicationComponentAPI = (IApplicationComponentAPI)ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        final IAuthenticationComponentHostingApplication hostApp = IAuthenticationComponentHostingApplication.getInstance();

        if (myChartRef != null && applicationComponentAPI != null && hostApp!= null) {
            OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
            if (orgContext != null && orgContext.getUsers() != null && !orgContext.getUsers().isEmpty() && orgContext.getOrganization() != null) {
                UserContext userContext = ContextProvider.getInstance().getUserContext(orgContext.getOrganization(), orgContext.getUsers().get(0));
                if (userContext != null) {
                    // Both the org feature and the dynamic-list setting must hold. If either
                    // fails, currentUser stays null, so the security-point check is false as well.
                    final boolean useFullFeaturedPatientAccesses = orgContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES) && myChartRef.isDynamicPatientAccessListEnabled(context);
                    final IPEUser currentUser = useFullFeaturedPatientAccesses ? userContext.getUser() : null;
                    boolean hasProxyAccessSecurityPoint = currentUser != null && currentUser.hasSecurityPoint("PROXYACCESS");
                    if(!useFullFeaturedPatientAccesses || !hasProxyAccessSecurityPoint){
                        if (consumer!= null) {
                            consumer.accept(false);
                        }
                        return;
                    }

                    // The user and org ids are captured before the call so the callbacks can
                    // compare them with the state at completion. A null organization is recorded
                    // as the placeholder preServiceOrgId.
                    final IPEOrganization finalOrg = userContext.getOrganization();
                    final String authenticatedSecurePatientAccessesUserId = currentUser.getIdentifier();
                    final String authenticatedSecurePatientAccessesOrgId = finalOrg != null ? finalOrg.getIdentifier() : "preServiceOrgId";

                    // Endpoint choice: an access version on the user plus REMOTE_PROXY_ACCESS
                    // selects getFullyFeaturedPatientAccesses. REMOTE_PROXY_ACCESS alone selects
                    // the legacy fully featured call, and without that feature the legacy
                    // patient-access call runs with true and false. For example, an empty access
                    // version with the feature on gives legacyGetFullyFeaturedPatientAccesses.
                    IWebService endPointCall = null;
                    boolean supportsRemoteProxyAccess = orgContext.getOrganization().isFeatureAvailable(SupportedFeature.REMOTE_PROXY_ACCESS);
                    if (!StringUtils.isNullOrEmpty(currentUser.getAccessVersion()) && supportsRemoteProxyAccess) {
                        endPointCall = GeneratedLoginWebServiceAPI.getApi().getFullyFeaturedPatientAccesses(userContext);
                    } else {
                        if (supportsRemoteProxyAccess) {
                            endPointCall = GeneratedLoginWebServiceAPI.getApi().legacyGetFullyFeaturedPatientAccesses(userContext);
                        } else {
                            // without remote proxy access, fall back to the legacy patient accesses call
                            endPointCall = GeneratedLoginWebServiceAPI.getApi().legacyGetPatientAccesses(userContext, true, false);
                        }
                    }
                    // Runs after the request completes, so the signed-in user or org may have
                    // changed in the meantime; in that case the callback returns without calling
                    // the consumer.
                    endPointCall.setCompleteListener(new OnWebServiceCompleteListener() {
                        @Override
                        public void onWebServiceComplete(final Object result) {
                            //Since we are doing this check for all users logging in, need to make sure that the information returned
                            //isn't for a user that has already logged out
                            String userId = getCurrentUserId();
                            if (userId == null) {
                                userId = "postServiceUserId"; //make both false
                            }

                            //check against to make sure that they haven't also changed orgs somehow
                            IPEOrganization currentOrg = userContext.getOrganization();
                            // The org is read again from the captured userContext, and a null org
                            // maps to the same preServiceOrgId placeholder. So a null org before
                            // the call and a null org after it compare equal and pass this check.
                            String orgId = currentOrg != null ? currentOrg.getIdentifier() : "preServiceOrgId";
                            if (!Objects.equals(authenticatedSecurePatientAccessesUserId, userId) || !Objects.equals(authenticatedSecurePatientAccessesOrgId, orgId)) {
                                return;
                            }

                            // Both response shapes yield a list. The legacy response is itself the
                            // list, while the newer one carries the list plus an access version.
                            // Any other result type ends the callback without touching the hosting
                            // application or the consumer.
                            ArrayList patientAccesses = null;
                            String accessVersion = null;
                            if (result instanceof LegacyGetPatientAccessesResponse) {
                                patientAccesses = (LegacyGetPatientAccessesResponse) result;
                            } else if (result instanceof GetPatientAccessesResponse) {
                                GetPatientAccessesResponse patientAccessesResponse = (GetPatientAccessesResponse) result;
                                patientAccesses = patientAccessesResponse.patientAccesses;
                                accessVersion = patientAccessesResponse.accessVersion;
                            } else {
                                return;
                            }

                            // The hosting application's patients are updated only for a non-null
                            // list, but features are marked done and true is reported either way.
                            if (patientAccesses != null) {
                                hostApp.onPatientsUpdated(patientAccesses, context, accessVersion);
                            }

                            hostApp.setAllFeaturesAsDone();

                            if (consumer != null) {
                                consumer.accept(true);
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                        // On failure only the user id is compared, not the org. If the same user
                        // is still current, false is reported first and a logout broadcast is sent
                        // after it.
                        @Override
                        public void onWebServiceError(WebServiceFailedException exception) {
                            //Since we are doing this check for all users logging in, need to make sure that the information returned
                            //isn't for a user that has already logged out
                            String userId = getCurrentUserId();
                            if (userId == null) {
                                userId = "postServiceUserId";  //make both false
                            }
                            if (!Objects.equals(authenticatedSecurePatientAccessesUserId, userId)){
                                return;
                            }
                            if (consumer!= null) {
                                consumer.accept(false);
                            }
                            BroadcastManager.sendBroadcastAction(context, "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_LOGOUT"); // Log the user out
                        }
                    }).run();

                } else {
                    if (consumer!= null) {
                        consumer.accept(false);
                    }
                }
            } else {
                if (consumer!= null) {
                    consumer.accept(false);
                }
            }
        } else {
            if (consumer!= null) {
                consumer.accept(false);
            }
        }
    }

    /**
     * Returns null unless the information is the concrete TwoFactorInformation; otherwise the
     * intent comes from TwoFactorAuthenticationActivity.createIntent.
     */
    @Override
    public Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation) {
        if (!(twoFactorInformation instanceof TwoFactorInformation)) {
            return null;
        }
        return TwoFactorAuthenticationActivity.createIntent(context, userContext, (TwoFactorInformation) twoFactorInformation);
    }

    /**
     * Uses the same type guard as getIntentForTwoFactorAuthentication but builds an enrollment
     * intent.
     */
    @Override
    public Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, final ITwoFactorInformation twoFactorInformation) {
        if (!(twoFactorInformation instanceof TwoFactorInformation)) {
            return null;
        }
        return TwoFactorEnrollmentActivity.createIntent(context, userContext, (TwoFactorInformation) twoFactorInformation);
    }

    @Override
    public String getSamlToken() {
        return SamlSessionManager.getSamlToken();
    }

    /**
     * Routes any prelogin URL through PreloginDeeplinkManager with a null second argument, the
     * same path that executeOrgSelectDeeplink uses.
     */
    @Override
    public void handlePreLoginDeeplink(Context context, String url) {
        PreloginDeeplinkManager.handleDeeplink(context, null, url);
    }

    @Override
    public boolean isBiometricAvailable(Context context) {
        return BiometricUtils.isBiometricAvailable(context);
    }

    /**
     * True only when all of these exist: the application component, its user context, a user on
     * that context, the org context and its organization. On top of that, the organization must
     * have CENTRAL_PASSKEY_LOGIN and the user must hold PASSWORDCHANGE. The user comes from the
     * application component, while the organization comes from ContextProvider.
     */
    @Override
    public boolean isCentralPasskeyLoginAvailable() {
        IApplicationComponentAPI applicationComponentAPI = (IApplicationComponentAPI)ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI == null) {
            return false;
        }

        UserContext userContext = applicationComponentAPI.getUserContext();
        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();

        if (orgContext != null && userContext != null) {
            if (userContext.getUser() == null) {
                return false;
            }
            IPEOrganization organization = orgContext.getOrganization();
            if (organization != null
                    && organization.isFeatureAvailable(SupportedFeature.CENTRAL_PASSKEY_LOGIN)
                    && userContext.getUser().hasSecurityPoint("PASSWORDCHANGE")
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * A session counts as headless only when the current user is a MyChartUser whose ticket exists
     * and uses OAUTH2_WITH_AES128. Any other user type, a missing ticket or another encryption
     * method gives false.
     */
    @Override
    public boolean isCurrentSessionHeadlessAuth() {
        IApplicationComponentAPI applicationComponentAPI = (IApplicationComponentAPI)ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI == null) {
            return  false;
        }
        UserContext userContext = applicationComponentAPI.getUserContext();
        if (userContext != null && userContext.getUser() instanceof MyChartUser) {
            MyChartUser user = (MyChartUser) userContext.getUser();
            if (user.getTicket()!= null && user.getTicket().getEncryptionMethod() == TicketEncryptionMethod.OAUTH2_WITH_AES128) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same checks as isCentralPasskeyLoginAvailable, except that the organization must have
     * LOCAL_PASSKEY_LOGIN.
     */
    @Override
    public boolean isLocalPasskeyLoginAvailable() {
        IApplicationComponentAPI applicationComponentAPI = (IApplicationComponentAPI)ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI == null) {
            return false;
        }

        UserContext userContext = applicationComponentAPI.getUserContext();
        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();

        if (orgContext != null && userContext != null) {
            if (userContext.getUser() == null) {
                return false;
            }
            IPEOrganization organization = orgContext.getOrganization();
            if (organization != null
                    && organization.isFeatureAvailable(SupportedFeature.LOCAL_PASSKEY_LOGIN)
                    && userContext.getUser().hasSecurityPoint("PASSWORDCHANGE")
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the SignUp workflow and, unlike launchLoginWorkflow, passes orgId on without a null
     * check.
     */
    @Override
    public void launchSignUpWorkflow(Context context, String orgId) {
        // Sign-up always starts without a website name.
        LoginWorkflowData workflowData = new LoginWorkflowData(orgId, null, LoginWorkflowData.Workflow.SignUp.INSTANCE);
        LoginFragment.launchLoginWorkflow(context, workflowData);
    }

    @Override
    public void loadThemeFromInterconnect(final IPEPhonebookEntry orgToLoadTheme, final Function1 callback) {
        AuthenticationThemeLoader.loadThemeFromInterconnect(orgToLoadTheme, callback);
    }

    /**
     * Asks the service factory for the two-factor information call with false and the UNKNOWN
     * workflow, attaches the caller's listeners and starts it. Results reach the caller only
     * through those listeners.
     */
    @Override
    public void loadTwoFactorInformation(
            UserContext userContext,
            OnWebServiceCompleteListener<ITwoFactorInformation> success,
            OnWebServiceErrorListener failure
    ) {
        IWebService internalService = AuthenticationServiceFactory.getInstance().getTwoFactorInformation(
            userContext,
            false,
            TwoFactorWorkflow.UNKNOWN
        );
        internalService.setCompleteListener(success);
        internalService.setErrorListener(failure);
        internalService.run();
    }

    /**
     * Stores the caller's list itself through an unchecked cast to the element supertype. Later
     * changes the caller makes to that list therefore show up in getFavoritedOrgs.
     */
    @Override
    public void setFavoritedOrgs(List<? extends IPEPhonebookEntry> favoriteOrgs) {
        this._favoriteOrgs = (List<IPEPhonebookEntry>) favoriteOrgs;
    }

    /**
     * Org selection is skipped when favorited web servers exist or when LoginFragment holds
     * pending login workflow data. The favorites check comes first and decides the result whenever
     * it is true.
     */
    @Override
    public boolean shouldSkipOnboardingOrgSelectionStep(final Context context) {
        if (OrganizationLoginHelper.hasFavoritedWebServers(context)) { return true; }
        return LoginFragment.Companion.getPendingLoginWorkflowData() != null;
    }

    /**
     * False for a null context or a null organization; otherwise the result is the
     * TWO_FACTOR_OPT_IN feature flag.
     */
    @Override
    public boolean supportsTwoFactorOptIn(final UserContext userContext) {
        return userContext != null &&
                userContext.getOrganization() != null &&
                userContext.getOrganization().isFeatureAvailable(SupportedFeature.TWO_FACTOR_OPT_IN);
    }
}
