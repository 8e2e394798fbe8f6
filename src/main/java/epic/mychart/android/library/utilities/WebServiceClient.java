package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.custominterfaces.DataStreamSource;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.CustomAsyncTask.Namespace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * WebServiceClient provides methods for contacting the web server
 * and handling requests and responses. The outcome of the last request is in getResult.
 * A patient index below 0 leaves the index out of a service's address.
 */
public class WebServiceClient {

	private static final String TAG = "WebServiceClient";
	private static final int READ_TIMEOUT = 30000;
    private static final int CONNECTION_TIMEOUT = 30000;

    private final String method;
    private final MyChartError info = new MyChartError();
    private Map<String, List<String>> responseHeaders = Collections.emptyMap();
    private boolean debugLogging;
    private String serverUrl;
    private int personIndex = -1;

	/** Sets the person (index in the signed-in user) whose web service is called; -1 leaves it to the request. */
	public void setPersonIndex(int personIndex) {
		this.personIndex = personIndex;
	}

	/** Sets the server whose web services are called instead of the signed-in patient's; null for that one. */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public WebServiceClient(String method) {
		this.method = method;
	}

	public MyChartError getResult() {
		return info;
	}

	/** The response headers of the last request (they carry the server's timing metrics). */
	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

	/** Writes each request's address and outcome to the log. */
	public void setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
	}

	/**
	 * Get from a web service address; the body is the response text.
	 */
	public final void requestWebService(String service, int patientIndex, String[] serviceArgs, Namespace namespace) {
		URL url = getURL(service, patientIndex, serviceArgs, namespace);

		sendRequest(url, true);
	}

	/**
	 * Gets data from a generic URL and stores it in the result
	 *
	 * @param isService True if this should be treated as a service call (contains
	 * session-based authentication headers).  False if just getting data normally
	 */
	public void sendRequest(URL url, boolean isService, int connectionTimeout) {
		// A null URL means URL construction already failed and recorded its exception.
		if (url == null) {
			return;
		}

		// A negative timeout selects the 30000 ms default.
		HttpURLConnection conn = setUpConnection(url, isService, (connectionTimeout < 0 ? CONNECTION_TIMEOUT : connectionTimeout));

    	// Null only if openConnection threw. The exception is already recorded in info.
    	if (conn == null) {
    		return;
    	}

    	try {
            conn.setDoInput(true);
            conn.setDoOutput(false);
            handleResponse(conn);
        } catch (Throwable t) {
        	info.setException(t);
        }
    	finally {
			conn.disconnect();
		}
	}

    public void sendRequest(URL url, boolean isService) {
        sendRequest(url, isService, CONNECTION_TIMEOUT);
    }

    /** GET of a plain URL (no session headers) with the given connection timeout. */
    public void fetchUrl(String url, int connectionTimeout) {
        try {
            sendRequest(new URL(url), false, connectionTimeout);
        } catch (MalformedURLException e) {
            info.setException(e);
        }
    }

	/**
	 * Post to a web service address; the body is the response text.
	 */
	public final void postToUrl(String service, String dataToPost, String soapAction, int patientIndex, Namespace namespace) {
		URL url = getURL(service, patientIndex, null, namespace);

		postStringToURL(url, dataToPost, true, soapActionHeader(soapAction));
	}

	/**
	 * Post to a web service address without a patient index, under the given SOAP method name when there is one.
	 */
	public final void postWebServiceToBackground(String soapAction, String soapMethodName, String service, String dataToPost, Namespace namespace) {
		URL url = getURL(StringUtils.isNullOrEmpty(soapMethodName) ? service : soapMethodName, -1, null, namespace);

		postStringToURL(url, dataToPost, true, soapActionHeader(soapAction));
	}

	private static HashMap<String, String> soapActionHeader(String soapAction) {
		if (StringUtils.isNullOrEmpty(soapAction)) {
			return null;
		}
		HashMap<String, String> headers = new HashMap<>();
		headers.put("SOAPAction", soapAction);
		return headers;
	}

	/***
	 * Posts the provided string (dataToUpload) to the provided url
	 * @param url the url to send the data to
	 * @param dataToUpload the string to upload
	 * @param isService whether this is a service call
	 * @param additionalData A list of fields to add to the header.  May be null.
	 */
	public final void postStringToURL(URL url, String dataToUpload, boolean isService, Map<String, String> additionalData) {
		// A null URL means URL construction already failed and recorded its exception.
		if (url == null) {
			return;
		}
		HttpURLConnection requestConn = setUpConnection(url, isService, CONNECTION_TIMEOUT);
		
		if (requestConn == null) {
			return;
		}
		
		try {
			requestConn.setDoInput(true);
			requestConn.setDoOutput(true);
			// 0 asks for the default chunk size, so the body is streamed rather than buffered in
			// full.
			requestConn.setChunkedStreamingMode(0);
			requestConn.setRequestProperty("Content-Type", "text/xml");
			
			// Applied after Content-Type, so an entry here can replace it.
			if (additionalData != null) {
				for (Entry<String, String> e : additionalData.entrySet()) {
					requestConn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			
			// Headers and method must be set before getOutputStream, which starts the request.
			requestConn.setRequestMethod("POST");
	        
	        DataOutputStream request = new DataOutputStream(requestConn.getOutputStream ());
	
	        // send data
	        request.write( dataToUpload.getBytes("UTF-8"));
	        // The body must be closed before the response is read.
	        request.close();
	        
			handleResponse(requestConn);
		} catch (Throwable t) {
			info.setException(t);
		}
		finally {
			requestConn.disconnect();
		}
	}
	
	@SuppressWarnings("unchecked")
	public final void postWithHeaders(String url, String dataToUpload, HashMap additionalData) {
        try {
            postStringToURL(new URL(url), dataToUpload, false, additionalData);
        } catch (MalformedURLException e) {
            info.setException(e);
        }
    }
	
	public void postXmlBody(String service, DataStreamSource dataStreamWriter, int patientIndex, Namespace namespace) {
        HttpURLConnection requestConn;
	    DataOutputStream request;

        try{
            URL url = getURL(service, patientIndex, null, namespace);

            requestConn = url == null ? null : setUpConnection(url, true, CONNECTION_TIMEOUT);

            if (requestConn == null) {
                return;
            }
        } catch (Exception e) {
            info.setException(e);
            return;
        }

        try {
			requestConn.setDoInput(true);
			requestConn.setDoOutput(true);
			requestConn.setChunkedStreamingMode(0);
			requestConn.setRequestMethod("POST");
			requestConn.setRequestProperty("Content-Type", "text/xml");
	        
	        request = new DataOutputStream (requestConn.getOutputStream ());
	        
	        // A writer failure is recorded, but the stream is still closed and the response still
	        // read.
	        try {
                dataStreamWriter.writeData(request);
	        } catch (Throwable t) {
	        	info.setException(t);
	        } finally {
		        request.close();
	        }
	        
			handleResponse(requestConn);
        } catch (Throwable t) {
            info.setException(t);
        } finally {
			requestConn.disconnect();
		}
    }

	/** Downloads the image; the body is the bitmap (null for data that is no image). */
	public final void downloadImage(String imageUrl, int connectTimeout, int readTimeout) {
		URL url = null;
		
		try {
			url = new URL(imageUrl);
		} 
		catch (MalformedURLException mue) {
			info.setException(mue);
			
			return;
		}
		
		HttpURLConnection conn = null;
		InputStream stream = null;
		try {
			// No auth or user-agent headers here.
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.connect();
			info.setResponseCode(conn.getResponseCode());
			stream = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, so the result may be null.
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			info.setBody(bitmap);
			stream.close();
			info.setSuccess(true);
			conn.disconnect();
		} catch (Throwable t) {
			info.setException(t);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (java.io.IOException ignored) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** GET of one object; the body is the object parsed from the element named resultName. */
	@SuppressWarnings("unchecked")
	public final void requestAndLog(String url, String[] args, Class vClass, String startTag, int patientIndex, Namespace namespace) {
		requestWebService(url, patientIndex, args, namespace);
		
		String xml = info.getResponseString();
		
		// The body is left as the response text when there is no OK, non-blank response.
		if (!info.isSuccess() || StringUtils.isNullOrWhiteSpace(xml)) {
			return;
		}
		
		info.setBody(ResponseParser.parse(xml, startTag, vClass));
	}

	/** GET of a list; the body is the list parsed from the elements named startTag. */
	public final void requestAndLogDeserialized(String url, String[] args, Class vClass, String startTag, Namespace namespace, int patientIndex) {
		requestWebService(url, patientIndex, args, namespace);
		
		String xml = info.getResponseString();
		
		if (StringUtils.isNullOrWhiteSpace(xml) || !info.isSuccess()) {
			return;
		}
		
		info.setBody(XmlUtils.parseObject(xml, startTag, vClass));
	}

	/** GET of the organization's custom strings from the URL, added to the strings of the current organization. */
	public void loadCustomStrings(String url){
		fetchUrl(url, CONNECTION_TIMEOUT);
		
		String xml = info.getResponseString();
		
		if (!info.isSuccess() || StringUtils.isNullOrWhiteSpace(xml)) {
			return;
		}
		
		//Parse into the existing strings for this organization, so the new values are added to them
		XmlUtils.parseStringMap("dict", "key", "string", xml, CustomStrings.getStrings());
	}

	private HttpURLConnection setUpConnection(URL url, boolean isService, int connectionTimeout) {
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(READ_TIMEOUT);
			
			if(isService){
				addAuthAndUASHeaders(conn);
			}
			else{
				addUserAgentStringHeader(conn);
			}
		} catch (Throwable t) {
			info.setException(t);		
		}
		
		// Returned even if a later setup step threw, with that exception recorded.
		return conn;		
	}	
		
	private URL getURL(String url, int patientIndex, String[] serviceArgs, Namespace namespace) {
		URL mURL = null;
		String webAddress = getServiceAddress(url, patientIndex, namespace);
		
		webAddress += constructServiceArgs(serviceArgs);
		
		try {
			mURL = new URL(webAddress);
		} catch (MalformedURLException mue) {
			info.setException(mue);
		}
		
		return (mURL);
	}
	
	private String getServiceAddress(String service, int patientIndex, Namespace namespace) {
		String address;
		String serverUrl = StringUtils.isNullOrEmpty(this.serverUrl) ? getWebServiceUrl() : this.serverUrl;
		
		if (personIndex >= 0) {
			patientIndex = personIndex;
		}
		if(patientIndex >= 0){
			// Locale.US keeps the digits ASCII. E.g. server + namespace + "/0/patientInformation".
			address = String.format(Locale.US, "%s%s/%d/%s", serverUrl, namespace.get(), patientIndex, service);
		}
		else{
			address = String.format(Locale.US, "%s%s/%s", serverUrl, namespace.get(), service);
		}
		
		return address;
	}

	/** The web service address of the signed-in user, else the app-wide one. */
	private static String getWebServiceUrl() {
		PatientContext patientContext = WPUser.getSelectedPatientContext();
		String url = null;
		if (patientContext != null && patientContext.getUser() != null) {
			url = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
		}
		return StringUtils.isNullOrEmpty(url) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : url;
	}
	
	private void handleResponse(HttpURLConnection conn) throws java.io.IOException {
		int status = conn.getResponseCode();
		info.setResponseCode(status);
		info.setHeader(conn.getHeaderField("Link"));
		responseHeaders = conn.getHeaderFields();
		InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		String response = null;
		if (stream != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = stream.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, read);
			}
			stream.close();
			response = bytes.toString("UTF-8");
		}
		info.setResponseString(response);
		info.setBody(response);
		info.setSuccess(status >= 200 && status < 300);
		if (debugLogging) {
			Log.d(TAG, method + " " + conn.getURL() + ": " + status);
		}
	}

	private final String constructServiceArgs(String[] service){
		String args = "";
		
		if(service != null){
			StringBuilder builder = new StringBuilder();
			
			// Empty arguments are skipped: {"a", "", "b"} gives "/a/b".
			for (String arg : service) {
				if (arg.length() > 0) {
					builder.append("/" + arg);
				}
			}
			
			args = builder.toString();
		}
		
		return args;
	}
	
	/**
	 * Adds the authentication and user agent headers to the connection
	 * @param request the web request to add the headers to
	 */
	private void addAuthAndUASHeaders(HttpURLConnection request) {
		addAuthHeader(request);
		addUserAgentStringHeader(request);
	}
	
	private void addUserAgentStringHeader(HttpURLConnection request) {
		// Override the default user agent header with the app-specific one
		request.setRequestProperty("User-Agent", UserAgentProvider.getInstance().getUserAgent());
	}
	
	/**
	 * Adds the authentication header (and the user's locale, device and session headers) to the request
	 * @param request the request object to add the header to
	 */
	private void addAuthHeader(HttpURLConnection request) {
		PatientContext patientContext = WPUser.getSelectedPatientContext();
		// Before the patients are loaded (a step of the login, e.g. an expired password), the signed-in user's own
		// context signs the call.
		UserContext userContext = patientContext == null ? WPUser.getUserContext() : null;
		IPEUser user = patientContext != null ? patientContext.getUser() : userContext != null ? userContext.getUser() : null;
		if (user == null) {
			return;
		}
		IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
		String authType = applicationComponentAPI != null ? applicationComponentAPI.getTokenType().getAuthHeaderPrefix() : "MyChart ";
		TokenType tokenType = authType.equals("MyChart ") ? TokenType.MyChartLegacyTicket : TokenType.OAuth2;
		request.setRequestProperty("Authorization", authType + user.getToken(tokenType));
		request.setRequestProperty("X-Epic-Locale", user.getCommandLocaleString());
		request.setRequestProperty("X-Epic-DeviceID", user.getDeviceID());
		if (!StringUtils.isNullOrEmpty(user.getSessionAffinityCookie())) {
			request.setRequestProperty("Cookie", user.getSessionAffinityCookie());
		}
	}
}
