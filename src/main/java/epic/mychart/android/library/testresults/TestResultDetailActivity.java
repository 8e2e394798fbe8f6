/*
 * Fetches and shows the details of one test result. It renders them either as native sections
 * inside a scroll view or, when possible, as an embedded web page. loadContent binds the views and
 * registers the scroll listener. The detail itself arrives from handleSession or from the request
 * started in onContentFailed, whose callbacks call onContentReady to choose native or web display.
 * Native sections are kept in sections, and every scroll maps the scroll offset to a section so
 * the sticky header can be bound, shown or pushed up. The flags isDataLoaded, isLoadComplete and
 * hasDetailData feed isDataAvailable and hasCachedContent. The activity also saves a loaded scan
 * file, starts compose flows and hosts components.
 */
package epic.mychart.android.library.testresults;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.CommunityLinkResult;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSection;
import epic.mychart.android.library.testresults.detailsections.TestResultHtmlComponentSection;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionStickyHeader;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//This displays the details for a test result.
public class TestResultDetailActivity extends TitledMyChartActivity implements TestResultSectionListener, ViewTreeObserver.OnScrollChangedListener, IComponentHost, IRemoteOrganizationSupport
{
    /**
     * The detail being displayed. It is set by handleSession or by a request callback, read by
     * onContentReady, onComposeRequested and addDetailSections, and handed out by
     * getRetainedState.
     */
    private TestResultDetail testResultDetail;
    /**
     * Set only when a request callback succeeds; isDataAvailable ORs it with hasDetailData.
     */
    private boolean isDataLoaded;
    /**
     * Set only after native sections were rendered, and reported by hasCachedContent, so later
     * request successes skip onContentReady; the web view path leaves it false.
     */
    private boolean isLoadComplete;
    private LinearLayout contentLayout;
    private View loadingContainer;
    private NestedScrollView scrollView;
    /**
     * Raw list of TestResultDetailSection objects built by TestResultsFormatter. It stays null
     * until native sections are added, which findSectionAtOffset checks for.
     */
    private List sections;
    /**
     * Section currently bound to the sticky header, or null when the header is hidden; compared by
     * identity to avoid rebinding the same section on every scroll.
     */
    private TestResultDetailSection currentSection;
    private TestResultDetailSectionStickyHeader stickyHeader;
    private String activityTitle;
    /**
     * Becomes true once handleSession receives a non-null detail and is never reset to false.
     */
    private boolean hasDetailData;
    /**
     * Service URL passed to both request kinds and to the section formatter; it comes from the
     * intent extras or from the selected patient's Interconnect URL.
     */
    private String overrideUri;
    private PatientContext patientContext;
    private EncounterContext encounterContext;
    /**
     * When true and an encounter context is present, the encounter's identifier and unique
     * identifier are sent in the newer XML request.
     */
    private boolean logEncounterCsn;
    /**
     * Scan supplied through setTestScan; its bytes are written to the document the user picks when
     * the result for request code 733 arrives.
     */
    private TestScan testScan;

    /**
     * Measured height in pixels, which is zero until the header has been laid out.
     */
    private int getStickyHeaderHeight() { return stickyHeader.getHeight(); }

    /**
     * The offset equal to the full height moves the header above the top edge, and clearing
     * currentSection makes the next show rebind its title.
     */
    private void hideStickyHeader()
    {
        stickyHeader.setVisibility(View.GONE);
        setStickyHeaderOffset(stickyHeader.getHeight());
        currentSection = null;
    }

    /**
     * Depends on loadContent having bound loadingContainer and contentLayout, since it hides the
     * spinner and appends native section views.
     */
    private void showDetailsWithoutLoading()
    {
        loadingContainer.setVisibility(View.GONE);
        addDetailSections(testResultDetail);
    }

    /**
     * Returns null when the id is null or empty, or when the patient at csLocalId lacks the
     * LABDETAILS security point, so callers must handle null. Only the "id" extra is set, so the
     * other extras read in onContentFailed come out null or false.
     */
    public static Intent createIntent(Context context, int csLocalId, String testDetailId)
    {
        if (TextUtil.isNullOrEmpty(testDetailId))
        {
            return null;
        }

        if (!MyChartPerson.hasSecurityPoint("LABDETAILS", WPUser.getPatientContextAt(csLocalId).getPatient()))
        {
            return null;
        }

        Intent intent = new Intent(context, TestResultDetailActivity.class);
        intent.putExtra("id", testDetailId);
        return intent;
    }

    /**
     * Builds on createIntent, so a null intent passes straight through; the encounter context is
     * attached only when both the intent and the context are non-null.
     */
    public static Intent createIntentWithEncounter(Context context, int csLocalId, String testDetailId, EncounterContext encounterContext)
    {
        Intent intent = createIntent(context, csLocalId, testDetailId);
        if (intent != null && encounterContext != null)
        {
            intent.putExtra("encounterContext", encounterContext);
        }
        return intent;
    }

    /**
     * A trusted sender skips the security point check, and short-circuit evaluation means the
     * patient context lookup is not even made then. The override URI is stored as given, including
     * null.
     */
    public static Intent createIntentWithOverride(Context context, int csLocalId, String testDetailId, String overrideUri, boolean isTrustedSender)
    {
        if (TextUtil.isNullOrEmpty(testDetailId))
        {
            return null;
        }

        if (!isTrustedSender && !MyChartPerson.hasSecurityPoint("LABDETAILS", WPUser.getPatientContextAt(csLocalId).getPatient()))
        {
            return null;
        }

        Intent intent = new Intent(context, TestResultDetailActivity.class);
        intent.putExtra("id", testDetailId);
        intent.putExtra("overrideUri", overrideUri);
        return intent;
    }

    /**
     * Casts the session response to a detail. A null response leaves hasDetailData unchanged, so
     * the method then returns whatever earlier value it had.
     */
    @Override
    protected boolean handleSession(Object response)
    {
        testResultDetail = (TestResultDetail)response;
        if (testResultDetail != null) {
            hasDetailData = true;
        }

        return hasDetailData;
    }

    /**
     * Chooses native sections when the organization is external, the detail has no web view, or
     * the web app is disabled; only that path marks loading complete. Otherwise it shows a web
     * fragment in the root view with the URL-encoded order id as "eorderid". For example, order id
     * "A B" is sent as "A+B".
     */
    @Override
    protected void onContentReady()
    {
        if (testResultDetail.getOrganization().isExternal() || !testResultDetail.isWebViewAvailable() || !WPUser.isWebAppEnabled(false)){
            showDetailsWithoutLoading();
            isLoadComplete = true;
        }
        else
        {
            UserContext currentContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUser());
            // Without a user context, or if encoding fails below, the method returns with neither
            // native sections nor a web fragment shown.
            if (currentContext == null) {
                return;
            }

            List<Parameter> eorderid = new ArrayList<Parameter>();
            try {
                String eorder = URLEncoder.encode(testResultDetail.getOrderId(), "UTF-8");
                eorderid.add(new Parameter("eorderid", eorder));
            } catch (UnsupportedEncodingException exception) {
                return;
            }

            // The fragment gets the current user, the patientContext read from the extras or
            // chosen as a fallback in onContentFailed, and the "labdetail" page name; replace
            // swaps whatever occupied the root container.
            Fragment lab = MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(currentContext, patientContext, "labdetail", eorderid), null, null, MyChartWebViewFragment.ButtonStyle.NONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.wp_testdetail_root, lab).commit();
        }
    }

    /**
     * Reads the intent extras and resolves the patient context, override URL, detail id and
     * organization id, then starts one of two asynchronous requests. Every intent built by the
     * factory methods here carries at least the "id" extra.
     */
    @Override
    public void onContentFailed()
    {
        Bundle extras = getIntent().getExtras();
        String detailId = extras.getString("id");
        overrideUri = extras.getString("overrideUri");
        OrganizationInfo fromOrganization = extras.getParcelable("fromOrganization");
        final String testResultName = extras.getString("testResultName");
        patientContext = extras.getParcelable("patientContext");
        encounterContext = extras.getParcelable("encounterContext");
        logEncounterCsn = extras.getBoolean("logencountercsn");
        String fromOrganizationId = null;
        boolean isOrderIdEncrypted = false;
        String nowEncounterCsn = "";
        String nowEncounterUci = "";
        // Without the flag or an encounter, both identifiers stay empty strings, which
        // buildTestDetailRequest still writes as empty elements.
        if (logEncounterCsn && encounterContext != null)
        {
            nowEncounterCsn = encounterContext.getEncounter().getIdentifier();
            nowEncounterUci = encounterContext.getEncounter().getUniqueIdentifier();
        }

        // Falls back to the selected patient only when neither an override URL nor a patient
        // context was passed. The URL is derived only if that context exists, is not an
        // EncounterContext and has a patient, but the context is kept either way.
        if (StringUtils.isNullOrEmpty(overrideUri) && patientContext == null) {
            patientContext = WPUser.getSelectedPatientContext();
            if (patientContext != null && !(patientContext instanceof EncounterContext) && patientContext.getPatient() != null) {
                overrideUri = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
            }
        }

        // Parameter names are matched case-insensitively, and because the loop never breaks, a
        // later parameter with the same name overwrites an earlier one.
        if (getIntent() != null && getIntent().hasExtra("queryparameters")) {
            ArrayList<epic.mychart.android.library.webapp.Parameter> paramList = getIntent().getParcelableArrayListExtra("queryparameters");
            String isOrderIdEncryptedValue = null;
            for (epic.mychart.android.library.webapp.Parameter parameter : paramList) {
                // An "orderId" parameter replaces the detail id from the extras and by default
                // marks it as encrypted.
                if (parameter.getName().equalsIgnoreCase("orderId")) {
                    detailId = parameter.getValue();
                    isOrderIdEncrypted = true;
                }

                if (parameter.getName().equalsIgnoreCase("isOrderIdEncrypted")) {
                    isOrderIdEncryptedValue = parameter.getValue();
                }

                if (parameter.getName().equalsIgnoreCase("h2g_org_id")) {
                    fromOrganizationId = parameter.getValue();
                }
            }

            // An explicit encryption flag wins over the one implied by the order id
            if (isOrderIdEncryptedValue != null) {
                // Boolean.valueOf yields true only for "true" in any case, so an orderId with
                // isOrderIdEncrypted "false", "yes" or "1" is sent as not encrypted.
                isOrderIdEncrypted = Boolean.valueOf(isOrderIdEncryptedValue);
            }
        }

        // The feature bit selects the newer XML request that carries organization and encounter
        // data; without it, the older keyed lookup sends only the detail id.
        if (WPUser.hasFeatureBit(EpicServicesAvailable2017.HAPPY_TOGETHER))
        {
            // Final copies let the anonymous callback and the request below capture values that
            // were reassigned earlier in the method.
            final String organizationId = fromOrganizationId;
            final String id = detailId;
            final boolean orderIdEncrypted = isOrderIdEncrypted;
            final String cnsn = nowEncounterCsn;
            final String uci = nowEncounterUci;
            CustomAsyncTask task = new CustomAsyncTask(this, new ResponseCallback<CommunityLinkResult>() {
                @Override
                public void onResponse(CommunityLinkResult result)
                {
                    // An empty XML payload is not treated as an error response; instead the user
                    // sees one of the unavailable messages chosen by showUnavailableMessage.
                    if (StringUtils.isNullOrEmpty(result.getXml()))
                    {
                        showUnavailableMessage(fromOrganization, testResultName);
                        return;
                    }

                    // Only the first "TestDetail" element is parsed. A detail flagged with an
                    // error shows its own message, or the default no-details text when that
                    // message is empty.
                    testResultDetail = XmlUtils.parseFirstObject(result.getXml(),
                            "TestDetail",
                            TestResultDetail.class);
                    if (testResultDetail.hasError())
                    {
                        String errorMsg = StringUtils.isNullOrEmpty(testResultDetail.getErrorMessage()) ? getBaseContext().getString(R.string.wp_testdetail_no_details) : testResultDetail.getErrorMessage();
                        showAlert(errorMsg, getBaseContext().getString(R.string.wp_alert_title_details_not_available), true);
                    }
                    else
                    {
                        // An organization passed in the extras replaces the parsed one entirely.
                        // Otherwise only the id from the query parameters is patched onto the
                        // parsed organization, and only when both exist.
                        if (fromOrganization != null)
                        {
                            testResultDetail.setOrganization(fromOrganization);
                        }
                        else if (!StringUtils.isNullOrEmpty(organizationId) && testResultDetail.getOrganization() != null)
                        {
                            //Set the org id so that the web view has the correct org id set
                            testResultDetail.getOrganization().setOrganizationId(organizationId);
                        }

                        isDataLoaded = true;
                        // onContentReady runs unless native sections were already rendered, so a
                        // detail shown natively is not rebuilt.
                        if (!hasCachedContent())
                        {
                            onContentReady();
                        }

                        // Alerts are reloaded on both success and error.
                        AlertManager.getInstance().loadAlerts(TestResultDetailActivity.this, WPUser.getSelectedPatient());
                        // The results badge is invalidated only for encounter-based launches and
                        // only when the MyChartNow component API is available.
                        if (encounterContext != null)
                        {
                            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider
                                    .getSharedInstance()
                                    .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                            if (myChartNowComponentAPI != null)
                            {
                                myChartNowComponentAPI.invalidateActivityBadge(TestResultDetailActivity.this, encounterContext, "WB_RESULTS");
                            }
                        }
                    }
                }

                @Override
                public void onError(MyChartError errorResponse)
                {
                    AlertManager.getInstance().loadAlerts(TestResultDetailActivity.this, WPUser.getSelectedPatient());
                    showErrorResponse(errorResponse, true);
                }
            });

            // An IOException while building or sending is wrapped in an error object and shown
            // with close-on-dismiss, just like a failed response.
            try {
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                task.setShowProgress(false);
                task.setResultType(CommunityLinkResult.class);
                task.sendXmlRequest("testDetail", buildTestDetailRequest(id, fromOrganization, organizationId, orderIdEncrypted, cnsn, uci), WPUser.getProxyIndex(), overrideUri);
            } catch (IOException e) {
                MyChartError mychartError = new MyChartError();
                mychartError.setException(e);
                showErrorResponse(mychartError, true);
            }
        }
        else
        {
            // Older path: the result is stored as-is, without an error check, organization
            // override or empty-payload handling, using the id from the extras or from the query
            // parameters.
            CustomAsyncTask task = new CustomAsyncTask(this, new ResponseCallback<TestResultDetail>() {
                @Override
                public void onResponse(TestResultDetail result) {
                    testResultDetail = result;
                    isDataLoaded = true;

                    if (!hasCachedContent()) {
                        onContentReady();
                    }

                    AlertManager.getInstance().loadAlerts(TestResultDetailActivity.this, WPUser.getSelectedPatient());
                }

                @Override
                public void onError(MyChartError errorResponse) {
                    AlertManager.getInstance().loadAlerts(TestResultDetailActivity.this, WPUser.getSelectedPatient());
                    showErrorResponse(errorResponse, true);
                }
            });

            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            task.setShowProgress(false);
            task.getObjectWithKey("testDetail", new String[]{detailId}, TestResultDetail.class,
                    "TestDetail", overrideUri);
        }
    }

    /**
     * True only after native sections were rendered; the web view path never sets it.
     */
    @Override
    protected boolean hasCachedContent()
    {
        return isLoadComplete;
    }

    /**
     * True once either handleSession received a detail or a request succeeded.
     */
    @Override
    protected boolean isDataAvailable()
    {
        return hasDetailData || isDataLoaded;
    }

    /**
     * Uses the "activityTitle" extra as the title, falling back to the test results feature name
     * when it is missing or empty. It themes the backgrounds, binds views, and subscribes to
     * scroll changes, which can fire before sections exist.
     */
    @Override
    protected void loadContent()
    {
        //Set the title
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            activityTitle = extras.getString("activityTitle");
        }
        if (StringUtils.isNullOrEmpty(activityTitle))
        {
            activityTitle = BaseFeatureType.TEST_RESULTS_LIST.getName(this);
        }
        setTitle(activityTitle);

        ViewGroup layout = findViewById(R.id.wp_testdetail_root);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (layout != null) {
            layout.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        loadingContainer = findViewById(R.id.Loading_Container);
        scrollView = findViewById(R.id.wp_testdetail_scrollview);
        contentLayout = findViewById(R.id.wp_testdetail_content_linearlayout);
        stickyHeader = findViewById(R.id.wp_testdetail_stickyheader);
        stickyHeader.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        stickyHeader.setListener(this);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    /**
     * Returns the first section whose header spans yPosition, with the top inclusive and the
     * bottom exclusive, or null. For example, a header from 0 to 48 matches y 47 but not y 48.
     * Header bounds are in the header's parent coordinates.
     */
    private TestResultDetailSection findSectionAtOffset(int yPosition)
    {
        if (sections == null)
        {
            return null;
        }

        for (Object section : sections)
        {
            TestResultDetailSection detailSection = (TestResultDetailSection)section;
            View headerView = detailSection.getHeaderView();
            if (headerView.getTop() <= yPosition && headerView.getBottom() > yPosition)
            {
                return detailSection;
            }
        }

        return null;
    }

    /**
     * Hides the sticky header when no header spans the scroll position or the matching section has
     * no title; otherwise it binds and positions the header for that section.
     */
    @Override
    public void onScrollChanged()
    {
        TestResultDetailSection detailSection = findSectionAtOffset(scrollView.getScrollY());
        if (detailSection == null || !detailSection.hasTitle())
        {
            hideStickyHeader();
            return;
        }

        updateStickyHeader(detailSection);
    }

    /**
     * Header views that map to no titled section are ignored; otherwise the view smoothly scrolls
     * to that section's header.
     */
    @Override
    public void onSectionHeaderTapped(View headerView)
    {
        TestResultDetailSection detailSection = findSectionForView(headerView);
        if (detailSection == null)
        {
            return;
        }

        scrollToSection(detailSection);
    }

    /**
     * Access is granted only if the messaging component exists and allows this patient. Without
     * access, or for an external organization that disallows compose, the native compose screen
     * opens. Otherwise a medical advice deep link opens with a subject built from the result name,
     * the remote organization id for external organizations, and person-context switching enabled.
     */
    @Override
    public void onComposeRequested()
    {
        IMessagingComponentAPI messagingComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
        boolean composeAccess = false;
        if (messagingComponentAPI != null) {
            ComponentAccessResult composeAccessResult = messagingComponentAPI.checkMessagingPatientAccess(ContextProvider.getInstance().getPatientContext(WebServer.currentServer, WPUser.getCurrentUser(), WPUser.getSelectedPatient()));
            if (composeAccessResult == ComponentAccessResult.ACCESS_ALLOWED) {
                composeAccess = true;
            }
        }

        if ((testResultDetail.getOrganization().isExternal() && !testResultDetail.isComposeAllowed()) || !composeAccess)
        {
            startActivity(ComposeActivity.createIntentForTestResult(this, testResultDetail));
        }
        else
        {
            HashMap<String, String> queryParamaters = new HashMap<>();
            queryParamaters.put("subject", String.format(getString(R.string.wp_testdetail_composesubject), testResultDetail.getName()));
            queryParamaters.put("fromActivity", Integer.toString(2));
            Map<DeepLinkParam, String> params = new HashMap<>();
            if (testResultDetail.getOrganization().isExternal())
            {
                String organizationId = testResultDetail.getOrganization().getOrganizationID();
                params.put(DeepLinkParam.RemoteOrgId, organizationId);
            }
            Set<DeepLinkOption> deepLinkOptions = new HashSet<>();
            deepLinkOptions.add(DeepLinkOption.SwitchPersonContext);

            String deepLinkUrl = DeepLinkManager.createDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.MEDICAL_ADVICE, queryParamaters);
            DeepLinkManager.executeUrlWithParamsAndOptions(this, deepLinkUrl, params, deepLinkOptions);
        }
    }

    @Override
    protected int getLayoutResId() { return R.layout.wp_tes_test_detail; }

    @Override
    protected void setUpContent (Bundle savedInstanceState) { }

    @Override
    protected void onSaveState(Bundle bundle) { }

    /**
     * Hands the loaded detail, possibly null, to the base class as the state to retain.
     */
    @Override
    protected Object getRetainedState() { return testResultDetail; }

    /**
     * The sticky header maps to currentSection, which is null while hidden. An inline header is
     * matched among titled sections through ownsHeader, and any other view yields null.
     */
    private TestResultDetailSection findSectionForView(View v)
    {
        if (v instanceof TestResultDetailSectionStickyHeader)
        {
            return currentSection;
        }

        if (v instanceof TestResultDetailSectionHeader)
        {
            TestResultDetailSectionHeader header = (TestResultDetailSectionHeader)v;
            for (Object section : sections)
            {
                TestResultDetailSection detailSection = (TestResultDetailSection)section;
                if (detailSection.hasTitle() && detailSection.ownsHeader(header))
                {
                    return detailSection;
                }
            }
        }

        return null;
    }

    /**
     * Organization elements come from one of three cases. With organization info, its id and
     * external flag are used, and cached data is requested only for the Dxr link type. With just
     * an id, for example "123", the organization is sent as external with no cached data. With
     * neither, an empty id is sent as not external. The encryption flag and both encounter
     * elements are always written.
     */
    private String buildTestDetailRequest(String testDetailId, OrganizationInfo organizationInfo, String orgId, boolean isOrderIdEncrypted, String nowEncounterCsn, String nowEncounterUci)
    {
        XmlWriter xml = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        xml.startDocument();

        xml.startTag("GetTestDetailsRequest");
        xml.writeElement("TestDetailID", testDetailId);
        if (organizationInfo != null) {
            xml.writeElement("OrganizationID", organizationInfo.getOrganizationID());
            xml.writeElement("IsExternal", String.valueOf(organizationInfo.isExternal()));
            xml.writeElement("loadCachedH2GData", Boolean.toString(organizationInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue()));
        } else {
            if (!StringUtils.isNullOrEmpty(orgId)) {
                xml.writeElement("OrganizationID", orgId);
                xml.writeElement("IsExternal", "true");
                xml.writeElement("loadCachedH2GData", "false");
            } else {
                xml.writeElement("OrganizationID", "");
                xml.writeElement("IsExternal", "false");
                xml.writeElement("loadCachedH2GData", "false");
            }
        }
        xml.writeElement("IsTestDetailIDEncrypted", Boolean.toString(isOrderIdEncrypted));
        xml.writeElement("NowEncounterCSN", nowEncounterCsn);
        xml.writeElement("NowEncounterUCI", nowEncounterUci);
        xml.endTag("GetTestDetailsRequest");

        xml.endDocument();
        return xml.toString();
    }

    /**
     * With proxy index zero and a patient user, the message names the organization when known.
     * Otherwise the selected person's nickname is used, and the organization and test name appear
     * only if both are non-empty.
     */
    private void showUnavailableMessage(OrganizationInfo fromOrganization, String testResultName)
    {
        // Not acting as a proxy
        if (WPUser.getCurrentUser().isPatient() && WPUser.getProxyIndex() == 0)
        {
            if (fromOrganization == null || StringUtils.isNullOrEmpty(fromOrganization.getOrganizationName()))
            {
                showMessage(R.string.wp_alert_message_test_details_not_available,
                        R.string.wp_alert_title_details_not_available, true, false);
            }
            else
            {
                showAlertWithCancel(getBaseContext().getString(
                        R.string.wp_alert_message_test_details_not_available_org,
                        fromOrganization.getOrganizationName(), testResultName),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), true,
                        false);
            }
        }
        else
        {
            if (fromOrganization == null || StringUtils.isNullOrEmpty(fromOrganization.getOrganizationName()) ||
                    StringUtils.isNullOrEmpty(testResultName))
            {
                showAlertWithCancel(getBaseContext().getString(
                        R.string.wp_alert_message_test_details_not_available_proxy,
                        WPUser.getSelectedPerson().getNickname()),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), true,
                        false);
            }
            else
            {
                showAlertWithCancel(getBaseContext().getString(
                        R.string.wp_alert_message_test_details_not_available_org_proxy,
                        fromOrganization.getOrganizationName(), WPUser.getSelectedPerson().getNickname(), testResultName),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), true,
                        false);
            }
        }
    }

    /**
     * A null detail adds nothing. Otherwise sections is replaced by the newly built list, and each
     * section's view is appended to contentLayout in list order.
     */
    private void addDetailSections(TestResultDetail testResultDetail)
    {
        if (testResultDetail == null)
        {
            return;
        }

        sections = TestResultsFormatter.buildDetailSections(testResultDetail, this, this, this, overrideUri, patientContext);
        for (Object section : sections)
        {
            TestResultDetailSection detailSection = (TestResultDetailSection)section;
            addSectionView(detailSection);
        }
    }

    /**
     * A section whose view is null is skipped but stays in sections. Before appending, the
     * previous child receives 8dp of bottom padding, so space falls between sections and not after
     * the last one; that call also zeroes its other padding.
     */
    private void addSectionView(TestResultDetailSection detailSection)
    {
        View sectionView = detailSection.createSectionView(this);
        if (sectionView == null)
        {
            return;
        }

        int sectionCount = contentLayout.getChildCount();
        if (sectionCount > 0)
        {
            //Apply padding to bottom of previous view
            contentLayout.getChildAt(sectionCount - 1).setPadding(0, 0, 0, (int)UiUtil.dpToPx(this, 8.0f));
        }

        contentLayout.addView(sectionView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Identity comparison skips rebinding on each scroll within the same section; HTML component
     * sections also bind a subtitle.
     */
    private void setStickyHeaderSection(TestResultDetailSection section)
    {
        if (section == currentSection)
        {
            return;
        }

        if (section instanceof TestResultHtmlComponentSection) {
            TestResultHtmlComponentSection htmlSection = (TestResultHtmlComponentSection) section;
            stickyHeader.bindTitleWithSubtitle(htmlSection.getTitle(this), htmlSection.getSubtitle(), htmlSection.isHeaderEmphasized());
        }
        else {
            stickyHeader.bindTitle(section.getTitle(this), section.isHeaderEmphasized());
        }

        currentSection = section;
    }

    private void scrollToSection(TestResultDetailSection section)
    {
        scrollView.smoothScrollTo(0, section.getHeaderView().getTop());
    }

    /**
     * The header is bound first; with no detail view it is then hidden again, clearing
     * currentSection. For example, with header height 48, header bottom 48, scrollY 30 and detail
     * height 40: visibleHeaderBottom is 18 and visibleDetailHeight is 40 - 30 = 10. That is not
     * above 48 and 18 < 48, so the offset is 30.
     */
    private void updateStickyHeader(TestResultDetailSection section)
    {
        setStickyHeaderSection(section);

        View detailView = section.getDetailView();
        if (detailView == null)
        {
            hideStickyHeader();
            return;
        }

        int visibleHeaderBottom = section.getHeaderView().getBottom() - scrollView.getScrollY();
        int stickyHeaderHeight = getStickyHeaderHeight();
        int visibleDetailHeight = detailView.getHeight() - (section.getHeaderView().getHeight() - visibleHeaderBottom);

        // When more detail is visible than the sticky header is tall, the header stays hidden.
        if (visibleDetailHeight > stickyHeaderHeight)
        {
            hideStickyHeader();
            return;
        }

        if (visibleHeaderBottom < stickyHeaderHeight)
        {
            //The current section is just leaving the screen, offset the sticky header to match
            setStickyHeaderOffset(stickyHeaderHeight - visibleHeaderBottom);
        }
        else
        {
            setStickyHeaderOffset(0);
        }

        stickyHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Converts a positive offset into a negative top margin that slides the header upward, while
     * zero or negative offsets reset the margin to 0. This requires the header to sit directly in
     * a CoordinatorLayout, because of the cast.
     */
    private void setStickyHeaderOffset(int offsetPx)
    {
        offsetPx = offsetPx > 0 ? -offsetPx : 0;

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)stickyHeader.getLayoutParams();
        params.setMargins(0, offsetPx, 0, 0);
        stickyHeader.setLayoutParams(params);
    }

    /**
     * HTTP 500 shows the no-details message. An exception whose class is exactly OutOfMemoryError
     * (subclasses do not match) shows the memory message. Everything else, including a null
     * response, goes to the base class.
     */
    @Override
    public void showErrorResponse(MyChartError errorResponse, boolean closeOnDismiss)
    {
        if (errorResponse != null && errorResponse.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)
        {
            showMessage(R.string.wp_testdetail_no_details, R.string.wp_alert_title_details_not_available,
                    closeOnDismiss);
        }
        else if (errorResponse != null && errorResponse.getException() != null && errorResponse.getException().getClass().equals(OutOfMemoryError.class)) {
            showMessage(R.string.wp_test_results_outofmemory_error, R.string.wp_alert_title_details_not_available, closeOnDismiss);
        }
        else
        {
            super.showErrorResponse(errorResponse, closeOnDismiss);
        }
    }

    @Override
    public void closeComponent(int fragmentId)
    {
    }

    /**
     * For request code 733 with RESULT_OK, the scan bytes are written to the returned URI opened
     * in write mode, followed by a toast and a notification, id 50002, that opens the downloads
     * view. Nothing happens when the URI, scan or bytes are missing, and only
     * FileNotFoundException is caught.
     */
    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onPostLoginActivityResult(requestCode, resultCode, intent);

        if (requestCode == 733) {
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = null;
                if (intent != null) {
                    resultUri = intent.getData();
                }
                if (resultUri != null && testScan != null && testScan.getBytes() != null) {
                    try {
                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(resultUri, "w");
                        FileUtil.writeBytesToDescriptor(pfd, testScan.getBytes());

                        ToastUtil.makeText(this, R.string.wp_file_download_success_message, Toast.LENGTH_SHORT).show();
                        NotificationUtil.showNotification(this, 50002, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), PendingIntent.FLAG_UPDATE_CURRENT,
                                getString(R.string.app_name), getString(R.string.wp_file_download_success_message));
                    } catch (FileNotFoundException e) {
                        ToastUtil.makeText(this, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Returns false for every exception, as handleServiceError below also does.
     */
    @Override
    public boolean handleSessionError(WebServiceFailedException ex)
    {
        return false;
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException ex)
    {
        return false;
    }

    @Override
    public void onScanLoadError()
    {
        showMessageResId(R.string.wp_test_results_unable_to_load_scan);
    }

    /**
     * A later call replaces the earlier scan; the scan held when the save result arrives is the
     * one written.
     */
    @Override
    public void setTestScan(TestScan testScan)
    {
        this.testScan = testScan;
    }

    /**
     * Info messages are ignored.
     */
    @Override
    public void showInfoMessage(String message)
    {
    }

    /**
     * Shows nothing when there is no organization context, since the alert is built from it.
     */
    @Override
    public void showAlertDialog(String message)
    {
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        if (organizationContext == null)
        {
            return;
        }

        AlertUtil.AlertDialogFragment dialogFragment = AlertUtil.makeAlert(this, organizationContext, null, message, true);
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Opens the component in a new ComponentActivity, ignoring navigationType.
     */
    @Override
    public void navigateTo(Fragment component, NavigationType navigationType)
    {
        Intent i = ComponentActivity.createIntent(this, component);
        startActivity(i);
    }

    /**
     * Behaves exactly like navigateTo; the shared elements and navigation type are ignored.
     */
    @Override
    public void navigateWithSharedElements(Fragment component, NavigationType navigationType, Pair<View, String>[] elements)
    {
        Intent i = ComponentActivity.createIntent(this, component);
        startActivity(i);
    }

    @Override
    public void setNavigationEnabled(boolean enabled)
    {
        //Intentionally a no-op
    }

    /**
     * Returns true unconditionally.
     */
    @Override
    public boolean supportsH2GLaunchContext() {
        return true;
    }
}
