/*
 * Fetches login configuration over the web service layer in one of two ways: a configuration file
 * read with a GET request from a given URL, or login information posted as JSON to an endpoint
 * built from a base URL. Each static entry point takes a lazily created shared instance, has it
 * build a configured WebService, attaches completion and error listeners that turn a null response
 * into a failure, and then runs the request. The second path can also add website and locale
 * headers and a supported-applications parameter before the request runs.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse;
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

public class URLConfigurationWebServiceAPI {

    /**
     * Created on the first getApi call and reused by every later request.
     */
    private static URLConfigurationWebServiceAPI _instance;

    URLConfigurationWebServiceAPI() {}

    private static URLConfigurationWebServiceAPI getApi() {
        if (_instance == null) {
            _instance = new URLConfigurationWebServiceAPI();
        }
        return _instance;
    }

    /**
     * A null parsed response counts as a failure, so the listener gets either onSuccess with a
     * non-null file or onFailure. The failure exception's details are dropped, so callers cannot
     * tell a parse failure from a network failure.
     */
    public static void loadConfigFile(String url, ILoadingListener listener) {
        WebService<LoginConfigurationFile> webService = getApi().getConfigFile(url);
        webService.setCompleteListener(new OnWebServiceCompleteListener<LoginConfigurationFile>() {
            @Override
            public void onWebServiceComplete(LoginConfigurationFile response) {
                if (response == null) {
                    listener.onFailure();
                    return;
                }
                listener.onSuccess(response);
            }
        });
        webService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException webServiceFailedException) {
                listener.onFailure();
            }
        });
        webService.run();
    }

    /**
     * Unlike loadConfigFile, the caller's error listener receives the WebServiceFailedException. A
     * null response becomes a ResponseParsingError, so the error listener is the single failure
     * path.
     */
    public static void loadConfigFileFromIC(String url, String website, OnWebServiceCompleteListener<GetLoginInformationResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener) {
        WebService<GetLoginInformationResponse> webService = getApi().getConfigFileFromIC(url);
        webService.setCompleteListener(new OnWebServiceCompleteListener<GetLoginInformationResponse>() {
            @Override
            public void onWebServiceComplete(GetLoginInformationResponse response) {
                if (response == null) {
                    // getClass() inside the anonymous listener returns the anonymous class's name,
                    // not URLConfigurationWebServiceAPI.
                    onWebServiceErrorListener.onWebServiceError(new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, getClass().getName()));
                    return;
                }
                onWebServiceCompleteListener.onWebServiceComplete(response);
            }
        });
        webService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException webServiceFailedException) {
                onWebServiceErrorListener.onWebServiceError(webServiceFailedException);
            }
        });
        
        // Null or empty website names are not sent, so the header is present only when a caller
        // supplies one.
        if (!StringUtils.isNullOrEmpty(website)) {
            webService.addHeader("X-Epic-WebsiteName", website);
        }

        IMyChartRefComponentAPI refComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Both component APIs must be registered. If either is missing, the request still runs,
        // but without the SupportedApplications parameter and the locale header.
        if (refComponentAPI != null && applicationComponentAPI != null) {
            webService.addParameter("SupportedApplications", refComponentAPI.getAccountList());
            // toLanguageTag gives a BCP 47 tag, for example "en-US" for a US English locale.
            webService.addHeader("X-Epic-Locale", applicationComponentAPI.getCommandLocale().toLanguageTag());
        }
        webService.run();
    }

    WebService<LoginConfigurationFile> getConfigFile(String url) {
        WebService<LoginConfigurationFile> webService = new WebService<>(true);
        webService.setUrl(url);
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        webService.setRequestProcessor(new GetRequestProcessor());
        // Parses the fetched body into a LoginConfigurationFile, which loadConfigFile then
        // receives as its response.
        ConfigurationFileProcessor responseProcessor = new ConfigurationFileProcessor();
        webService.setResponseProcessor(responseProcessor);
        return webService;
    }

    WebService<GetLoginInformationResponse> getConfigFileFromIC(String url) {
        // The suffix is appended with no separator, so a base of "x/Api" becomes
        // "x/Api_2021/getLoginInformation". The caller's URL must already end where the suffix
        // should attach.
        String serviceUrl = url + "_2021/getLoginInformation";
        WebService<GetLoginInformationResponse> webService = new WebService<>(true);
        webService.setUrl(serviceUrl);
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        webService.setRequestProcessor(new JsonRequestProcessor());
        MyChartJsonResponseProcessor<GetLoginInformationResponse> responseProcessor = new MyChartJsonResponseProcessor<>(GetLoginInformationResponse.class, null);
        webService.setResponseProcessor(responseProcessor);
        return webService;
    }

    /**
     * Outcome callbacks for loadConfigFile. Each completed request calls exactly one of the two
     * methods.
     */
    public interface ILoadingListener {
        void onSuccess(LoginConfigurationFile response);
        void onFailure();
    }
}
