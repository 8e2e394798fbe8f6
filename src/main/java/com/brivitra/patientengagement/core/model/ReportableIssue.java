package com.brivitra.patientengagement.core.model;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.utilities.NetworkUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps track of an HTTP call and its result for use in issue reporting.
 */

public class ReportableIssue implements Parcelable, Serializable {

    public static final Creator<ReportableIssue> CREATOR = new Creator<ReportableIssue>() {
        @Override
        public ReportableIssue createFromParcel(Parcel in) {
            return new ReportableIssue(in);
        }

        @Override
        public ReportableIssue[] newArray(int size) {
            return new ReportableIssue[size];
        }
    };

    /**
     * Defaults mark unknown values: -1 means no HTTP code was captured, and errorType stays
     * WebUnknownError until a type is set.
     */
    private boolean isInternalBuild = false;
    /**
     * The timestamp and device model are fixed when the object is created, not when send() runs.
     */
    private Date timestamp = new Date();
    private String organizationId = ""; //ID of the organization for the error event, if available
    private String brandName = ""; //brand name associated with the organization, if available
    private String deviceModel = Build.MODEL;
    private String osVersion = ""; //platform version
    private String appVersion = "";
    private String appId = "";
    private int httpStatusCode = -1;
    private String httpStatus = "";
    private WebServiceExceptionType errorType = WebServiceExceptionType.WebUnknownError;
    private String customDescription = "";
    private String method = ""; //HTTP Method
    private String connectionType = ""; //MOBILE, WIFI, VPN or NULL
    private String url = "";
    private Throwable exception = null;

    public ReportableIssue(){
        appVersion = "11.8.4";
        String version = Build.VERSION.RELEASE;
        if(version != null) {
            // Whitespace becomes underscores, e.g. release "8.1 Beta" is reported as "8.1_Beta".
            osVersion = version.replaceAll("\\s", "_");
        }
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Without a registered Application component, appId stays empty and isInternalBuild stays
        // false.
        if(applicationComponentAPI != null) {
            appId = applicationComponentAPI.getAppIdentifier();
            isInternalBuild = applicationComponentAPI.isDebugBuild();
        }
    }

    /**
     * Attempts to capture an error from a web call and provide as much information as possible for reporting purposes
     * @param phonebookEntry PEPhonebookEntry associated with the web service call
     * @param failedException WebServiceFailedException received from the web service call
     * @param context Application or Activity context needed to fetch network information
     */
    public ReportableIssue(IPEPhonebookEntry phonebookEntry, WebServiceFailedException failedException, Context context){
        this(failedException);
        // Values from the exception and the organization context win. The phonebook entry fills,
        // and is only read for, fields still null or empty.
        url = !StringUtils.isNullOrEmpty(url) ? url : phonebookEntry.getUrl();
        organizationId = !StringUtils.isNullOrEmpty(organizationId) ? organizationId : phonebookEntry.getOrganizationId();
        brandName = !StringUtils.isNullOrEmpty(brandName) ? brandName : phonebookEntry.getMyChartBrandName();
        resolveConnectionType(context);
    }

    /**
     * Attempts to capture as much information as possible from the current session, generally used for error reporting outside a web call
     * @param context Application or Activity context needed to pull network information
     * @param linkedPhonebook PEPhonebookEntry the user is currently linked to
     */
    public ReportableIssue(Context context, IPEPhonebookEntry linkedPhonebook){
        this();
        // With no phonebook entry the constructor returns before resolving the connection type, so
        // it stays an empty string, not "NULL".
        if(linkedPhonebook == null) {
            return;
        }
        url = linkedPhonebook.getUrl();
        organizationId = linkedPhonebook.getOrganizationId();
        brandName = linkedPhonebook.getMyChartBrandName();
        resolveConnectionType(context);
    }
    /**
     * Attempts to capture an error from a web call and provide as much information as possible for reporting purposes
     * @param failedException WebServiceFailedException received from the web service call
     */
    public ReportableIssue(WebServiceFailedException failedException){
        this();
        // This runs before exception is assigned, so the cause error below replaces any exception
        // caught while reading the connection.
        populateFromConnection(failedException.getConnection());
        exception = failedException.getCauseError();
        setErrorType(failedException.getType());
        customDescription = failedException.getDetail();
        OrganizationContext context = ContextProvider.getInstance().getOrganizationContext();
        // Without an organization context, organizationId and brandName stay empty, and send()
        // then skips the report.
        if(context != null && context.getOrganization() != null) {
            IPEOrganization org = context.getOrganization();
            organizationId = org.getIdentifier();
            brandName = org.getMyChartBrandName();
        }
    }

    /**
     * Manually creates a ReportableIssue from a variety of potential web service info
     * @param urlString URL string associated with the connection, can be null
     * @param method HTTP method associated with the web call, can be null
     * @param httpStatusCode Actual HTTP error code the web call returned, or an app-specific error code. If no error occurred, use -1
     * @param httpStatus HTTP status message (like "OK"), can be null
     * @param organizationId Organization ID
     * @param exception Exception thrown from the service, can be null
     * @param connectionType Network connection type, such as "WIFI" or "MOBILE"
     */
    public ReportableIssue(String urlString, String method, int httpStatusCode, String httpStatus, String organizationId, Throwable exception, String connectionType) {
        this();
        this.url = urlString;
        this.method = method;
        this.httpStatusCode = httpStatusCode;
        this.httpStatus = httpStatus;
        this.organizationId = organizationId;
        this.exception = exception;
        this.connectionType = connectionType;
        // Manually built issues are always typed CallInformationError, whatever status code is
        // passed; null arguments are stored as given.
        this.errorType = WebServiceExceptionType.CallInformationError;
    }

    protected ReportableIssue(Parcel in) {
        // Reads in exactly the order writeToParcel writes. Fields not carried keep their
        // initializer values, e.g. errorType is WebUnknownError.
        timestamp = new Date(in.readLong());
        organizationId = in.readString();
        brandName = in.readString();
        url = in.readString();
        httpStatusCode = in.readInt();
        httpStatus = in.readString();
        connectionType = in.readString();
        deviceModel = in.readString();
        osVersion = in.readString();
        appVersion = in.readString();
        appId = in.readString();
    }

    private WebService buildReportService(){
        WebService service = new WebService<>(true);
        // isReportConnection compares against this same URL string, so both must change together.
        service.setUrl("https://reports.example/web/Report");
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.setRequestProcessor(new JsonRequestProcessor());
        service.setResponseProcessor(new MyChartJsonResponseProcessor<>(Object.class, null));
        return service;
    }

    /**
     * Returns true if the connection is part of the reporting process
     */
    public static boolean isReportConnection(HttpURLConnection connection) {
        if(connection == null) {
            return false;
        }
        // The whole URL is matched case-insensitively, so an added query string or trailing slash
        // no longer matches.
        return connection.getURL().toString().equalsIgnoreCase("https://reports.example/web/Report");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private ArrayList getStackTraceStrings(Throwable e) {
        ArrayList traceList = new ArrayList();
        // One string per frame, most recent call first.
        for(StackTraceElement frame : e.getStackTrace()){
            traceList.add(frame.toString());
        }
        return traceList;
    }

    /**
     * Extracts available data from HttpURLConnection
     */
    private void populateFromConnection(HttpURLConnection connection) {
        if(connection == null) {
            return;
        }
        // getResponseCode and getResponseMessage can throw IOException. url is already set by
        // then, and status fields keep whatever was read before the failure.
        try {
            url = String.valueOf(connection.getURL());
            httpStatusCode = connection.getResponseCode();
            httpStatus = connection.getResponseMessage();
        } catch(Exception e){
            exception = e;
        }
    }

    /**
     * Resolves the String name for the connection type of the context for reporting
     * @param ctx Application or Activity context
     */
    private void resolveConnectionType(Context ctx) {
        if(ctx == null){
            return;
        }
        int networkType = NetworkUtil.getConnectionType(ctx);
        String networkTypeResolved = "NULL";
        // Only 1, 2 and 3 are mapped; any other value from NetworkUtil is reported as "NULL".
        switch (networkType){
            case 3: networkTypeResolved = "VPN"; break;
            case 2: networkTypeResolved = "WIFI"; break;
            case 1: networkTypeResolved = "MOBILE"; break;
        }
        connectionType = networkTypeResolved;
    }

    /**
     * Sets the ErrorType if not null
     */
    public void setErrorType(WebServiceExceptionType type) {
        // A null type keeps the current error type instead of clearing it.
        if(type != null) {
            errorType = type;
        }
    }

    public String getAppId(){
        return appId;
    }

    public String getAppVersion(){
        return appVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOrgId(){
        return organizationId;
    }

    public String getUrl(){
        return url;
    }

    public String getBrandName(){
        return brandName;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getCustomDescription() {
        return customDescription;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(timestamp.getTime());
        out.writeString(organizationId);
        out.writeString(brandName);
        out.writeString(url);
        out.writeInt(httpStatusCode);
        out.writeString(httpStatus);
        out.writeString(connectionType);
        out.writeString(deviceModel);
        out.writeString(osVersion);
        out.writeString(appVersion);
        out.writeString(appId);
    }

    public void send(){
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Nothing is sent in debug mode or when no organization ID is known.
        if((applicationComponentAPI != null && applicationComponentAPI.isDebugMode()) || StringUtils.isNullOrEmpty(getOrgId())){
            return;
        }
        WebService service = buildReportService();
        service.addParameter("TimeStamp", timestamp);
        service.addParameter("IsInternalBuild", isInternalBuild);
        service.addParameter("OrgID", organizationId);
        service.addParameter("OSVersion", osVersion);
        service.addParameter("DeviceModel", deviceModel);
        service.addParameter("DevicePlatform", "Android");
        service.addParameter("AppVersion", appVersion);
        service.addParameter("AppID", appId);
        service.addParameter("HttpStatusCode", httpStatusCode);
        service.addParameter("HttpStatus", httpStatus);
        service.addParameter("URL", url);
        service.addParameter("ErrorType", errorType);
        service.addParameter("CustomDescription", customDescription);
        service.addParameter("Method", method);
        service.addParameter("ConnectionType", connectionType);
        if(exception != null){
            service.addParameter("StackTrace", getStackTraceStrings(exception));
            // A null or empty message is sent as null.
            service.addParameter("Message", !StringUtils.isNullOrEmpty(exception.getMessage()) ? exception.getMessage() : null);
        }
        else{
            // With no captured exception, a new Exception's trace records where send() was called
            // from.
            service.addParameter("StackTrace", getStackTraceStrings(new Exception()));
        }
        service.run();
    }
}
