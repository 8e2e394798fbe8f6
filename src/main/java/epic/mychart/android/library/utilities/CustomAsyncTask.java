package epic.mychart.android.library.utilities;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.brivitra.patientengagement.core.rtt.RttManager;
import com.brivitra.patientengagement.core.webservice.WebService;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.DataStreamSource;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.CommunityLinkResult;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Overrides AsyncTask to create a task that will specifically handle web requests to the MyChart server.
 */
public class CustomAsyncTask extends AsyncTask {

    /**
     * Enum that lists the different request methods
     */
    private enum RequestMethod {
        /* Use the static string constructor in parenthesis as the method name */
        GET_OBJECT("getObject"), GET_LIST("getList"), GET("get"), POST("post"), POST_BACKGROUND("postBackground"),
        GET_IMAGE_FROM_URL("getImageFromUrl"), GET_CUSTOM_STRINGS("getCustomStrings"),
        POST_DATA_STREAM("postDataStream"), POST_URL("postUrl"), GET_URL_WITH_TIMEOUT("getUrlWithTimeout"),
        DOWNLOAD_FILE("downloadFile");

        private String _methodName;

        RequestMethod(String methodName) {
            _methodName = methodName;
        }

        /**
         * This string is passed to the WebServiceClient constructor in doInBackground.
         */
        String getMethodString() {
            return _methodName;
        }
    }

    /**
     * Sets the namespace for the web service request. For different versions of MyChart web services.
     */
    public static enum Namespace {
        /**
         * get() returns the suffix for each service version. The default is MyChart_2010_Service,
         * whose suffix is empty.
         */
        MyChart_2010_Service(""), MyChart_2011_Service("_2011"), MyChart_2012_Service("_2012"),
        MyChart_2013_Service("_2013"), MyChart_2014_Service("_2014"),
        MyChart_2015_Service("_2015"), MyChart_2016_Service("_2016"),
        MyChart_2017_Service("_2017"), MyChart_2018_Service("_2018"),
        MyChart_2019_Service("_2019"), MyChart_2021_Service("_2021");

        private String _value;

        Namespace(String value) {
            _value = value;
        }

        public String get() {
            return _value;
        }
    }

    // The class to extend and write the data into
    private final XmlWritable xmlWritable;

    // The class of the object being deserialized
    private Class objectClass;

    // The result Class after the response header but before the object
    private Class resultType;

    // The name of the result to parse from after the header (similar to resultType)
    private String resultName;

    // The URL to execute the request for
    private String url;

    // The URL or path
    private String urlOrPath;

    // The POST data
    private String postData;

    // The SOAP action to be used.
    private String soapAction;

    // The header information that will be added to the POST request
    private HashMap headers;

    // The server whose web services are called instead of the current patient's; null for that one
    private String serverUrl;

    // The person (index in the signed-in user) whose web service is called; -1 for none
    private int personIndex = -1;

    // A custom SOAP method name to replace methodName with when creating the outgoing SOAP request.
    private String soapMethodName;

    // The parameters to be used in the request
    private String[] params;

    // The timeout of the web service call
    private int timeout;

    // The timeout of a URL request
    private int urlTimeout;

    // The timeout to establish a connection to a URL request
    private int connectTimeout;

    // The timeout to read data from a URL request
    private int readTimeout;

    // The dataStream to be used when posting to a URL
    private DataStreamSource dataStream;

    // The method of request being used
    private RequestMethod requestMethod;

    // Flag for whether or not to show a progress dialog
    private boolean showProgress = true;

    // Flag for whether or not to show a blocking progress dialog
    private boolean showBlockingDialog = true;

    // Flag for whether or not the web service is secured by MyChart ticket
    private boolean requiresTicket = false;

    // Loading message to show in progress dialog
    private String loadingMessage = "";

    private String rttId = null;

    private boolean recordRtt = false;

    private Long rttStartTime = null, rttEndTime = null;

    private Namespace namespace = Namespace.MyChart_2010_Service;

    // The web service instance, shared between the object classes to perform the request
    private WebServiceClient serviceRequest;

    // The activity that is initiating this object. Can be null.
    private MyChartActivity activity;

    /**
     * Static, so setting it affects every task: while it is true, tasks that require a ticket skip
     * their request entirely.
     */
    public static boolean skipTicketCheck = false;

    /**
     * Organization links parsed from the community link header
     */
    private List organizationLinks = new ArrayList();

    /**
     * Constructor that allows for specification of the loading message and the MyChartObject that calls the web service.
     *
     * @param activity       The MyChartActivity that should be notified once the async task is complete.
     * @param loadingMessage The loading message to display while the request is being made.
     * @param xmlWritable    The XmlWritable that should be extended.
     */
    public CustomAsyncTask(MyChartActivity activity, String loadingMessage, XmlWritable xmlWritable) {
        this.activity = activity;
        this.xmlWritable = xmlWritable;
        this.loadingMessage = loadingMessage;
    }

    /**
     * Constructor that allows for specification of the loading message and the MyChartObject that calls the web service.
     *
     * @param activity            The MyChartActivity that should be notified once the async task is complete.
     * @param loadingMessage      The loading message to display while the request is being made.
     * @param showBlockingDialog  Whether or not the dialog being shown is blocking.
     * @param xmlWritable         The XmlWritable that should be extended.
     */
    public CustomAsyncTask(MyChartActivity activity, String loadingMessage, boolean showBlockingDialog, XmlWritable xmlWritable) {
        this.activity = activity;
        this.xmlWritable = xmlWritable;
        this.loadingMessage = loadingMessage;
        this.showBlockingDialog = showBlockingDialog;
    }

    /**
     * Constructor that uses the default loading message and specifies the MyChartObject that calls the web service.
     *
     * @param activity    The MyChartActivity that should be notified once the async task is complete.
     * @param xmlWritable The XmlWritable that should be extended.
     */
    public CustomAsyncTask(MyChartActivity activity, XmlWritable xmlWritable) {
        this.activity = activity;
        this.xmlWritable = xmlWritable;
    }

    /**
     * Constructor that does not require an activity.
     * @param xmlWritable The XmlWritable that should be extended.
     */
    public CustomAsyncTask(XmlWritable xmlWritable){
        this.xmlWritable = xmlWritable;
    }

    /**
     * Metrics need the ID and both timestamps. Without a rttId neither timestamp is set, so
     * nothing is recorded.
     */
    private void reportRttTiming() {
        if (rttId != null && rttStartTime != null && rttEndTime != null) {
            RttManager.recordMetrics(rttId, rttStartTime, rttEndTime, serviceRequest.getResponseHeaders());
            // recordRtt additionally closes the workflow step after the metrics are sent.
            if (recordRtt) {
                RttManager.endWorkflowStep(rttId, null);
            }
        }
    }

    private void parseLinkHeader(String headerValue) {
        // A missing, untagged or wrongly tagged header leaves no links, so getUnsuccessfulLinks
        // then returns an empty list.
        if (TextUtil.isNullOrEmpty(headerValue)) {
            organizationLinks.clear();
            return;
        }

        // Limit 2 separates the tag from everything after the first "~". For
        // "X-Epic-H2G-CommunityLinkHeader~A~B" the remainder "A~B" yields two entries, "A" and
        // "B".
        String[] linkHeaderValue = headerValue.split("~", 2);
        if (linkHeaderValue.length < 2) {
            organizationLinks.clear();
            return;
        }

        //ensure we have the correct tag
        if (linkHeaderValue[0].equals("X-Epic-H2G-CommunityLinkHeader")) {
            //link header works to split out the org ID/ Name through ~ as delimiter
            String[] orgInfoArray = linkHeaderValue[1].split("~");
            for (String orgInfo : orgInfoArray) {
                // Entries are appended without clearing; the list starts empty for each task
                // instance.
                organizationLinks.add(new OrganizationInfo(orgInfo));
            }
        } else {
            organizationLinks.clear();
        }
    }

    /**
     * elapsedRealtime is monotonic, so the measured span is unaffected by wall-clock changes.
     */
    private void markRequestEnd() {
        if (rttId != null) {
            rttEndTime = SystemClock.elapsedRealtime();
        }
    }

    private void markRequestStart() {
        if (rttId != null) {
            rttStartTime = SystemClock.elapsedRealtime();
        }
    }

    private void endRtt() {
        RttManager.discardStep(rttId);
    }

    /**
     * Request a GET web service call with no custom timeout. Default timeout will be used.
     *
     * @param url        The URL to execute the request to.
     * @param params     The parameters to be included in the request.
     * @param objectType The object type of the response.
     * @param nameOfObj  The name that the object would be after the entire header. If none is present, use an empty string.
     */
    public void getObject(String url, String[] params, Class objectType, String nameOfObj) {
        getObjectWithTimeout(url, params, objectType, nameOfObj, WPUser.getProxyIndex());
    }

    /**
     * Request a GET web service call with a specified custom timeout.
     *
     * @param url        The URL to execute the request to.
     * @param params     The parameters to be included in the request.
     * @param objectType The object type of the response.
     * @param nameOfObj  The name that the object would be after the entire header. If none is present, use an empty string.
     * @param timeout    The timeout of the request.
     */
    public void getObjectWithTimeout(String url, String[] params, Class objectType, String nameOfObj, int timeout) {
        executeGetObject(url, params, objectType, nameOfObj, timeout, null);
    }

    /**
     * Request a GET web service call with a specified custom soap action that overrides the default.
     *
     * @param url        The URL to execute the request to.
     * @param params     The parameters to be included in the request.
     * @param objectType The object type of the response.
     * @param nameOfObj  The name that the object would be after the entire header. If none is present, use an empty string.
     * @param soapAction The soap action to use.
     */
    public void getObjectWithKey(String url, String[] params, Class objectType, String nameOfObj, String soapAction) {
        executeGetObject(url, params, objectType, nameOfObj, WPUser.getProxyIndex(), soapAction);
    }

    /**
     * Perform the GET request for an object
     */
    public void executeGetObject(String url, String[] params, Class objectType, String nameOfObj, int timeout, String soapAction) {
        this.url = url;
        this.params = params;
        this.soapAction = soapAction;
        this.objectClass = objectType;
        this.resultName = nameOfObj;
        this.timeout = timeout;
        this.requestMethod = RequestMethod.GET_OBJECT;

        // Like every request method, this starts the task. An AsyncTask runs only once, so each
        // instance serves a single request and a second call throws IllegalStateException.
        CustomAsyncTask.executeTask(this, false);
    }

    /**
     * Request a GET web service call with no custom timeout. Default timeout will be used.
     *
     * @param url        The URL to execute the request to.
     * @param params     The parameters to be included in the request.
     * @param objectType The object type of the response.
     * @param nameOfObj  The name that the object would be after the entire header. If none is present, use an empty string.
     */
    public void getList(String url, String[] params, Class objectType, String nameOfObj) {
        this.getListWithTimeout(url, params, objectType, nameOfObj, WPUser.getProxyIndex());
    }

    /**
     * Request a GET web service call with a specified custom timeout.
     *
     * @param url        The URL to execute the request to.
     * @param params     The parameters to be included in the request.
     * @param objectType The object type of the response.
     * @param nameOfObj  The name that the object would be after the entire header. If none is present, use an empty string.
     * @param timeout    The time to wait before timing out.
     */
    public void getListWithTimeout(String url, String[] params, Class objectType, String nameOfObj, int timeout) {
        executeGetList(url, params, objectType, nameOfObj, timeout, false);
    }

    /**
     * Perform the GET request for a list
     */
    public void executeGetList(String url, String[] params, Class objectType, String nameOfObj, int timeout, boolean async) {
        this.url = url;
        this.params = params;
        this.objectClass = objectType;
        this.resultName = nameOfObj;
        this.requestMethod = RequestMethod.GET_LIST;
        this.timeout = timeout;

        CustomAsyncTask.executeTask(this, async);
    }

    /**
     * Request a GET web service call with no custom timeout. Default timeout will be used.
     *
     * @param url    The URL to execute the request to.
     * @param params The parameters to be included in the request.
     */
    public void get(String url, String[] params) {
        executeGet(url, WPUser.getProxyIndex(), params);
    }

    /**
     * Request a GET web service call with a specified timeout and no parameters.
     *
     * @param url     The URL to execute the request to.
     * @param timeout The timeout of the request.
     */
    public void getWithTimeout(String url, int timeout) {
        executeGet(url, timeout, null);
    }

    /**
     * Perform the GET request
     */
    public void executeGet(String url, int timeout, String[] params) {
        this.url = url;
        this.timeout = timeout;
        this.params = params;
        this.requestMethod = RequestMethod.GET;

        CustomAsyncTask.executeTask(this, false);
    }

    /**
     * Creates a POST to the specified URL with the specified string body
     *
     * @param url          The url to post to.
     * @param postBodyData The data to put in the POST body.
     */
    public void postBackground(String url, String postBodyData) {
        // Runs on the WebService executor with a timeout of -1, using the plain POST method rather
        // than POST_BACKGROUND.
        postInBackground(url, postBodyData, -1);
    }

    /**
     * Creates a POST to the specified URL with the specified string body and timeout
     *
     * @param url          The url to post to.
     * @param postBodyData The data to put in the POST body.
     * @param timeout      The timeout for the web service call.
     */
    public void postInBackground(String url, String postBodyData, int timeout) {
        this.url = url;
        this.postData = postBodyData;
        this.timeout = timeout;
        requestMethod = RequestMethod.POST;

        CustomAsyncTask.executeTask(this, true);
    }

    /**
     * Creates a POST to the specified URL with the specified dataStream body
     *
     * @param url        The url to post to.
     * @param dataStream The data stream to put in the POST body.
     * @param timeout    The timeout for the web service call.
     */
    public void postDataStream(String url, DataStreamSource dataStream, int timeout) {
        this.url = url;
        this.dataStream = dataStream;
        this.timeout = timeout;
        requestMethod = RequestMethod.POST_DATA_STREAM;

        CustomAsyncTask.executeTask(this, false);
    }

    /**
     * Creates a POST to the specified URL with the specified string body
     *
     * @param url          The url to post to.
     * @param postBodyData The data to put in the POST body.
     */
    public void post(String url, String postBodyData) {
        // -1 is passed to the client unchanged as the timeout.
        postWithTimeout(url, postBodyData, -1);
    }

    /**
     * Creates a POST to the specified URL with the specified string body and timeout
     *
     * @param url          The url to post to.
     * @param postBodyData The data to put in the POST body.
     * @param timeout      The timeout of the web service call
     */
    public void postWithTimeout(String url, String postBodyData, int timeout) {
        executePost(url, postBodyData, timeout, false, null);
    }

    /**
     * Creates a POST to the specified URL with the specified string body and timeout
     *
     * @param url          The url to post to.
     * @param postBodyData The data to put in the POST body.
     * @param timeout      The timeout of the web service call
     * @param async        Whether or not to run the post on the web service executor
     */
    public void postAsync(String url, String postBodyData, int timeout, boolean async) {
        executePost(url, postBodyData, timeout, async, null);
    }

    /**
     * Creates a post to the specified URL with the specified string body and soap action
     *
     * @param url          The url to post to.
     * @param postBodyData The data to put in the POST body.
     * @param timeout      The timeout of the web service call
     * @param soapAction   The soap action to use.
     */
    public void postWithKey(String url, String postBodyData, int timeout, String soapAction) {
        executePost(url, postBodyData, timeout, false, soapAction);
    }

    /**
     * Execute a POST request
     *
     * @param url          The url to post to.
     * @param postBodyData The data that should be included in the POST body.
     * @param timeout      The time to wait before timing out.
     * @param async        flag for whether or not to perform async post.
     * @param soapAction   The soap action to use.
     */
    public void executePost(String url, String postBodyData, int timeout, boolean async, String soapAction) {
        this.url = url;
        this.soapAction = soapAction;
        this.postData = postBodyData;
        this.timeout = timeout;
        this.requestMethod = RequestMethod.POST;

        CustomAsyncTask.executeTask(this, async);
    }


    /**
     * POSTs the XML body to the web service for the person at personIndex, on the server of
     * overrideUri when one is given.
     */
    public void sendXmlRequest(String url, String xmlBody, int personIndex, String overrideUri) throws IOException {
        this.serverUrl = overrideUri;
        this.personIndex = personIndex;
        executePost(url, xmlBody, -1, false, null);
    }

    /**
     * POSTs the body to the absolute url with the given request headers; the response text goes to
     * the XmlWritable.
     */
    public void postToUrl(String url, String postBody, HashMap<String, String> headers) {
        this.urlOrPath = url;
        this.postData = postBody;
        this.headers = headers;
        this.requestMethod = RequestMethod.POST_URL;

        CustomAsyncTask.executeTask(this, false);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Created on the background thread. onPostExecute and reportRttTiming dereference it, so
        // they depend on doInBackground having run first.
        serviceRequest = new WebServiceClient(requestMethod.getMethodString());
        serviceRequest.setServerUrl(serverUrl);
        serviceRequest.setPersonIndex(personIndex);

        // The request runs only when no ticket is required, or when the current user has a ticket
        // and skipTicketCheck is off. Otherwise only debug logging is turned on, and onPostExecute
        // still processes whatever the client's result holds.
        if (!requiresTicket || (WPUser.getCurrentUserOrNew().getTicket() != null && !CustomAsyncTask.skipTicketCheck)) {

            switch (requestMethod) {
                case GET_OBJECT:
                    serviceRequest.requestAndLog(url, this.params, objectClass, resultName, timeout, namespace);
                    break;
                case GET_LIST:
                    serviceRequest.requestAndLogDeserialized(url, this.params, objectClass, resultName, namespace, timeout);
                    break;
                case GET:
                    serviceRequest.requestWebService(url, timeout, this.params, namespace);
                    break;
                case POST:
                    serviceRequest.postToUrl(url, postData, soapAction, timeout, namespace);
                    break;
                case POST_BACKGROUND:
                    serviceRequest.postWebServiceToBackground(soapAction, soapMethodName, url, postData, namespace);
                    break;
                case GET_IMAGE_FROM_URL:
                    serviceRequest.downloadImage(urlOrPath, connectTimeout, readTimeout);
                    break;
                case GET_CUSTOM_STRINGS:
                    serviceRequest.loadCustomStrings(postData);
                    break;
                case POST_DATA_STREAM:
                    serviceRequest.postXmlBody(url, dataStream, timeout, namespace);
                    break;
                case POST_URL:
                    serviceRequest.postWithHeaders(urlOrPath, postData, headers);
                    break;
                case GET_URL_WITH_TIMEOUT:
                    serviceRequest.fetchUrl(urlOrPath, urlTimeout);
                    break;
            }
        } else {
            serviceRequest.setDebugLogging(true);
        }

        // No result is returned; onPostExecute reads the outcome from serviceRequest's result
        // instead.
        return null;
    }

    /**
     * Request a GET of the specified URL with the specified timeout.
     *
     * @param url        The url to get to.
     * @param urlTimeout The timeout of the URL request.
     */
    public void getUrl(String url, int urlTimeout) {
        // Stores urlOrPath and urlTimeout rather than url and timeout, because the
        // GET_URL_WITH_TIMEOUT branch reads those fields.
        this.urlOrPath = url;
        this.urlTimeout = urlTimeout;
        this.requestMethod = RequestMethod.GET_URL_WITH_TIMEOUT;

        CustomAsyncTask.executeTask(this, false);
    }

    /**
     * Creates a GET to the specified url for custom server strings
     *
     * @param url The URL to retrieve strings from
     */
    public void getCustomStrings(String url) {
        this.requestMethod = RequestMethod.GET_CUSTOM_STRINGS;
        // The URL is kept in postData because the GET_CUSTOM_STRINGS branch passes postData to
        // loadCustomStrings.
        this.postData = url;
        CustomAsyncTask.executeTask(this, false);
    }

    /**
     * GETs the custom strings of the organization whose id is the key, from the current server,
     * into {@link CustomStrings} for that organization.
     */
    public void executeWithKey(String key) {
        CustomStrings.loadForOrganization(key);
        getCustomStrings(WebServer.getCurrent().getUrl() + "/GetCustomStrings?orgId=" + Uri.encode(key));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (activity != null && showProgress) {
            // An empty message is replaced with the generic loading text; loadingMessage must not
            // be null here, or length() throws.
            if (loadingMessage.length() == 0) {
                loadingMessage = activity.getResources().getString(R.string.wp_loadingdialog_general);
            }

            activity.showProgressDialog(loadingMessage, null, false, null, showBlockingDialog);
        }

        // Start time is taken on the main thread, after the dialog is shown and before
        // doInBackground runs.
        markRequestStart();
    }

    @Override
    protected void onPostExecute(Object o) {

        // End time is taken before any parsing, so the measured span covers the request only, not
        // deserialization.
        markRequestEnd();

        MyChartError returnedError = serviceRequest.getResult();

        //Determine if multiple orgs in the link header
        String headerLinkValue = returnedError.getHeader();
        // Applies only to CommunityLinkResult requests. The link header is parsed, and a result
        // wrapping the body, failed links and status code becomes the error's data before the
        // writable sees it.
        if (CommunityLinkResult.class.equals(resultType)) {
            parseLinkHeader(headerLinkValue);
            CommunityLinkResult communityLinkResult = new CommunityLinkResult();
            // The body must be a String for this result type, or the cast throws
            // ClassCastException.
            communityLinkResult.setBody((String) returnedError.getBody());
            communityLinkResult.setFailedLinks(getUnsuccessfulLinks());
            communityLinkResult.setStatusCode(returnedError.getStatusCode());
            returnedError.setData(communityLinkResult);
        }

        // Timing is reported before onWebServiceComplete. A response whose onWebServiceComplete then
        // throws therefore has its metrics recorded first and its step discarded afterwards.
        if (returnedError.isSuccess() && returnedError.getBody() != null) {
            try {
                reportRttTiming();
                xmlWritable.onWebServiceComplete(returnedError.getBody());
            } catch (Throwable e) {
                // The onWebServiceComplete failure is attached to the error before onWebServiceError
                // hands it to the writable. If that handler throws too, the activity shows a generic
                // error.
                returnedError.setException(e);

                try {
                    endRtt();
                    xmlWritable.onWebServiceError(returnedError);
                } catch (Throwable handlerError) {
                    if (activity != null){
                        /* show a generic error when the error handler fails */
                        activity.showErrorResponse(returnedError,true);
                    }

                }
            }
        } else {
            //set exception if it is not a retryable error
            try{
                // don't report RTT timing if there was a failure
                endRtt();
                xmlWritable.onWebServiceError(returnedError);
            }
            catch(Throwable e){
                // Only non-retryable errors have the handler's exception attached; a retryable
                // error keeps its own state.
                if(!returnedError.isRetryable()){
                    returnedError.setException(e);
                }

                if (activity != null){
                    /* show a generic error when the error handler fails */
                    activity.showErrorResponse(returnedError,true);
                }

            }
        }

        // Mirrors the condition in onPreExecute, so changing showProgress after the task starts
        // could leave the dialog open.
        if (activity != null && showProgress) {
            activity.dismissProgressIfShowing();
        }
    }

    /**
     * These setters are read by doInBackground and onPostExecute, so they must be called before
     * any request method starts the task.
     */
    public void setRequiresTicket(boolean requiresTicket) {
        this.requiresTicket = requiresTicket;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
    }

    public void setResultType(Class type) {
        resultType = type;
    }

    /**
     * Returns a new list on each call, empty when no header links were parsed.
     */
    public List getUnsuccessfulLinks() {
        List unsuccessfulLinks = new ArrayList();
        if (organizationLinks != null) {
            for (Object organizationLink : organizationLinks) {
                OrganizationInfo orgInfo = (OrganizationInfo) organizationLink;
                // Any status other than Success (1), including Blank and
                // MissingDataDueToInactiveAccount, counts as unsuccessful.
                if (orgInfo.getLinkStatus() != CommunityUtil.CommunityLinkStatus.Success.getValue()) {
                    unsuccessfulLinks.add(orgInfo);
                }
            }
        }
        return unsuccessfulLinks;
    }

    public void setRttId(String id) {
        rttId = id;
    }

    public void setRecordRtt(boolean shouldRecordRtt) {
        recordRtt = shouldRecordRtt;
    }

    /**
     * async runs the task on the WebService executor. Otherwise execute() uses AsyncTask's default
     * serial executor, so such tasks run one after another in submission order.
     */
    private static void executeTask(CustomAsyncTask task, boolean async) {
        if (async) {
            task.executeOnExecutor(WebService.getExecutor());
        } else {
            task.execute();
        }
    }
}
