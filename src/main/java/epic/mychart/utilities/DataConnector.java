package epic.mychart.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import epic.mychart.custominterfaces.ServiceStreamWriter;
import epic.mychart.customobjects.WPApplication;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.customobjects.WPObject;
import epic.mychart.general.AuditLog;
import epic.mychart.general.AuthenticateRequest;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.general.AuthenticateResponse.LoginResultType;
import epic.mychart.general.CustomStrings;
import epic.mychart.prelogin.WebServer;
import epic.mychart.utilities.WPAsyncTask.Namespace;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParserException;

/**
 * DataConnector provides methods for contacting the web server
 * and handling requests and responses.
 */
public class DataConnector {

	private static final String REPORT_ADDRESS = "ReportAddress";
	private static final String CONNECTION_TEST_TIMEOUT = "ConnectionTestTimeout";
	public static final String phoneBook = "https://ichart2.vendor.example/mychart/orginfo.xml";
	private static final int READ_TIMEOUT = 30000;

	private final String phoneBookBackup = "https://ichart1.vendor.example/mychart/orginfo.xml";
    private static final int CONNECTION_TIMEOUT = 30000;

    private final WPCallInformation info;
	
	public DataConnector(String method) {
		info = new WPCallInformation();
		info.setMethod(method);
	}

	/**
	 * Get from a web service address (primarily used with patient-level calls)
	 * @param service the service to call
	 * @param isUserIndex whether or not the service includes the user id in the url
	 * @param serviceArgs any arguments to the service
     * @param namespace the WPAsyncTask Namespace associated with this service
	 */
	public final void getFromService(String service, boolean isUserIndex, String[] serviceArgs, Namespace namespace) {
		URL url = getURL(service, isUserIndex, serviceArgs, namespace);
		
		getFromURL(url, true);
	}
	
	/**
	 * Get from a web service address(primarily used with patient-level calls)
     * assumes user index should be included
	 * @param service the service to call
	 * @param serviceArgs any arguments to the service
     * @param namespace the WPAsyncTask Namespace associated with this service
	 */
	public final void getFromService(String service, String[] serviceArgs, Namespace namespace) {
		getFromService(service, true, serviceArgs, namespace);
	}

	/**
	 * Get from a web service address(primarily used with patient-level calls)
	 * @param service the service to call
	 * @param isUserIndex whether or not the service includes the user id in the url
     * @param namespace the WPAsyncTask Namespace associated with this service
	 */
	public final void getFromService(String service, boolean isUserIndex, Namespace namespace) {
		getFromService(service, isUserIndex, null, namespace);
	}
	
	/**
	 * Gets data from a generic URL (mostly used by login and phonebook calls) and stores
	 * it in this object's buffer
	 * 
	 * @param isService True if this should be treated as an ETS service call (contains
	 * session-based authentication headers).  False if just getting data normally
	 */
	public void getFromURL(URL url, boolean isService, int connectionTimeout) {
		// A null URL means URL construction already failed and recorded its exception.
		if (url == null) {
			return;
		}
		
		// A negative timeout selects the 30000 ms default; getFromURL(String) passes -1 for that.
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
    /**
     * Gets data from a generic URL (mostly used by login and phonebook calls) and stores
     * it in this object's buffer
     *
     * @param isService True if this should be treated as an ETS service call (contains
     *                  session-based authentication headers).  False if just getting data
     *                  normally
     */
    public void getFromURL(URL url, boolean isService) {
        getFromURL(url, isService, CONNECTION_TIMEOUT);
    }

    /**
     * Gets data from a generic URL (mostly used by login and phonebook calls) and stores
     * it in this object's buffer
     *
     * @param url the url to send the request to
     * @param connectionTimeout the number of milliseconds to wait before timing out
     */
    public void getFromURL(String url, int connectionTimeout) {
        try {
            getFromURL(new URL(url), false, connectionTimeout);
        } catch (MalformedURLException e) {
            info.setException(e);
        }
    }

	/**
	 * Gets data from a generic URL (mostly used by login and phonebook calls) and stores
	 * it in this object's buffer
	 */
	public final void getFromURL(String url) {
		getFromURL(url, -1);
	}
	
	/**
	 * Post to a web service address
	 * @param service the service to call
	 * @param dataToPost the data to upload
	 * @param isUserIndex whether or not the service includes the user id in the url
     * @param namespace the WPAsyncTask Namespace associated with this service
	 */
	public final void postToService(String service, String dataToPost, boolean isUserIndex, Namespace namespace) {
		URL url = getURL(service, isUserIndex, null, namespace);		
		
		postStringToURL(url, dataToPost, true, null);
	}
	
	/**
	 * Post to a web service address
	 * @param service the service to call
	 * @param dataToPost the data to upload 
     * @param namespace the WPAsyncTask Namespace associated with this service
	 */
	public final void postToService(String service, String dataToPost, Namespace namespace) {
		// Unlike the three-argument getFromService, this form leaves the user index out of the
		// URL.
		postToService(service, dataToPost, false, namespace);
	}
	
	/***
	 * Posts the provided string (dataToUpload) to the provided url
	 * @param url the url to send the data to
	 * @param dataToUpload the string to upload
	 * @param isService whether this is a mychart service call
	 * @param additionalData A list of fields to add to the header.  May be null.
	 */
	public final void postStringToURL(URL url, String dataToUpload, boolean isService, HashMap<String, String> additionalData) {
		HttpURLConnection requestConn = setUpConnection(url, isService);
		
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
	
	public final void postStringToURL(String url, String dataToUpload, HashMap<String, String> additionalData) {
        try {
            postStringToURL(new URL(url), dataToUpload, false, additionalData);
        } catch (MalformedURLException e) {
            info.setException(e);
        }
    }
	
	public void postStreamToService(String service, ServiceStreamWriter dataStreamWriter, boolean isUserIndex, Namespace namespace) {
        HttpURLConnection requestConn;
	    DataOutputStream request;

        try{
            URL url = getURL(service, isUserIndex, null, namespace);

            requestConn = setUpConnection(url, true);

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
                dataStreamWriter.writeToOuputStream(request);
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

    public void postStreamToService(String service, ServiceStreamWriter dataStreamWriter, Namespace namespace) {
        postStreamToService(service, dataStreamWriter, false, namespace);
    }
    
    /**
     * This will call getFromURL on each url in the array until there is a good response (or it runs out)
     * @param urls an array of urls to try calling until a response is returned
     */
	public final void getFromURLs(String[] urls){
		if(urls != null){
			int i = 0;
			
			// Runs at least once. Clearing info first leaves only the last attempt's outcome, and
			// the loop stops at the first OK response.
			do{
				info.clear();
				getFromURL(urls[i]);
				i++;				
			}
			while(!info.isResponseOk() && i < urls.length);
		}
	}
	
	public final void getImageFromUrl(String imageUrl) {
		info.setUrl(imageUrl);
		
		URL url = null;
		
		try {
			url = new URL(imageUrl);
		} 
		catch (MalformedURLException mue) {
			info.setException(mue);
			
			return;
		}
		
		HttpURLConnection conn = null;
		
		try {
			// No auth or user-agent headers and no read timeout here; only the connect timeout is
			// set.
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.connect();
			InputStream stream = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, so the result may be null.
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
				info.setResult(bitmap);
			} finally {
				stream.close();
			}
			info.setAllFromResult("goodResult", true);
		} catch (Throwable t) {
			info.setException(t);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Called to get the phonebook from the server
	 */
	public final void getPhonebook() {
		Date newExp = new Date();
		long newExpTime = 0;
		boolean didGetNewPhonebook = false;
		
		String customPhoneBookUrl = Storage.getUserSettingString("Preference_CustomServer");
		
		// A custom server ending in ".xml" gets its scheme from the Https preference. Otherwise
		// the custom phonebook setting, which may be blank, is used as given.
		if (!WPString.isNullOrWhiteSpace(customPhoneBookUrl) && customPhoneBookUrl.toLowerCase(Locale.US).endsWith(".xml")) {
			if (Storage.getUserSettingBoolean("Preference_Https", false)) {
				customPhoneBookUrl = "https://" + customPhoneBookUrl;
			}
			else {
				customPhoneBookUrl = "http://" + customPhoneBookUrl;
			}
		}
		else {
			customPhoneBookUrl = Storage.getUserSettingString("Preference_CustomPhoneBook");
		}
		
		//Try to retrieve the still-valid phonebook from the application store
		if (!phonebookIsExpired(customPhoneBookUrl)) {
			String xml = Storage.getApplicationString("Preference_Phonebook_XML", "");
							
			info.setAllFromResult(xml, true);
			info.setUrl("vendormychart://utilies/DataConnector/getPhonebook");
		}
		
		if(WPString.isNullOrWhiteSpace(info.getXML())){
			getBytesFromPhoneBook(customPhoneBookUrl);
			byte[] bytes = info.getBytes();
			
			if (info.isResponseOk() && !info.isException() && bytes != null) {
				info.setAllFromResult(decodeBytesToString(bytes), false);
				newExp = new Date();
				newExpTime = newExp.getTime();
				didGetNewPhonebook = true;
			}
			else {
				return;
			}
		}
		
		if(!WPString.isNullOrWhiteSpace(info.getXML())) {
			try {				
				info.setResult(WPXML.parseList(WPXML.getParser(info.getXML()), "WebServer", "ArrayOfWebServer", WebServer.class));
			} catch (XmlPullParserException xmpe) {
				info.setException(xmpe);
				
				return;
			}
			
			// Must follow the parse, because it reads the parsed WPList from info's result.
			storeReportAddressAndConnectionTimeout();
			
			// Only a freshly downloaded phonebook is stored. This happens after a successful
			// parse, so XML that fails to parse is never cached.
			if (didGetNewPhonebook){
				Storage.setApplicationString("Preference_Phonebook_XML", info.getXML());
				// Expiry is fetch time plus 3600000 ms (one hour); e.g. fetched at 1000000 gives
				// 4600000.
				Storage.setApplicationLong("Preference_Phonebook_Inst", newExpTime + 3600000L);
				Storage.setApplicationString("Preference_Phonebook_URL", customPhoneBookUrl);
			}
			
			// The stored XML still lists disabled servers; they are dropped only from the parsed
			// list handed to callers.
			removeDisabledWebServers((WPList)info.getResult());
		}
	}
	
	/**
	 * Attempt to log in to the web server
	 */
	public final void login(String username, String password, Context context, String orgId){
		List<AuthenticateResponse> vAR;
		String postXML;
		Namespace namespace = Namespace.MyChart_2010_Service;
		
		try {
			 AuthenticateRequest ar = new AuthenticateRequest(username, password);
			 
			 postXML = ar.getXML(namespace);
		} catch (Exception e) {
			info.setResult(LoginResultType.Unknown);
			info.setException(e);
			
			return;
		}
		
		postToService("authenticate", postXML, namespace);
		
		if(!info.isResponseOk()){
			info.setResult(handleLoginError());
			return;
		}			

		String xml = info.getXML();
		if (WPString.isNullOrWhiteSpace(xml)) {
			info.setResult(LoginResultType.NoResponse);
			return;
		}
		
		AuthenticateResponse ar = WPXML.parseObject(xml, "AuthenticateResponse", AuthenticateResponse.class);
		
		if (ar == null) {
			info.setResult(LoginResultType.InternalError);
			return;
		}
		
		if (ar.getStatus() != LoginResultType.Success) {
			info.setResult(ar.getStatus());
			return;
		}
		
		if (ar.isReadOnly()) {
			info.setResult(LoginResultType.ReadOnly);
			return;
		}
		
		// Runs only after status and read-only checks pass, just before the session is set up.
		ar.encryptTicket();

		Session.add("keep_auditLog", new AuditLog());
		// addAuthHeader builds "MyChart user:ticket[:method]" from this username.
		Session.add("keep_sPatientUsername", username);
		vAR = new ArrayList<>(1);
		vAR.add(ar);
		
		handleAuthResponse(vAR, orgId); //handles PROXYACCESS and the rest of the logged-in setup
	}
	
	public final <T extends WPObject> void getObject(String url, String[] args, Class<T> vClass, String startTag, Namespace namespace) {
		getFromService(url, args, namespace);
		
		handleObject(vClass, startTag);
	}

	public final <T extends WPObject> void getObject(String url, String[] args, Class<T> vClass, String startTag, boolean isUserIndex, Namespace namespace) {
		getFromService(url, isUserIndex, args, namespace);
	
		handleObject(vClass, startTag);
	}	
	
	private final <T extends WPObject> void handleObject(Class<T> vClass, String startTag) {
		String xml = info.getXML();
		
		// The result is left unchanged when there is no OK, non-blank response.
		if (!info.isResponseOk() || WPString.isNullOrWhiteSpace(xml)) {
			return;
		}
		
		T t = WPXML.parseObject(xml, startTag, vClass);
		
		info.setResult(t);
	}

	public final <T extends WPObject> void getList(String url, String[] args, Class<T> vClass, String startTag, Namespace namespace) {
		getFromService(url, args, namespace);
		
		String xml = info.getXML();
		
		if (WPString.isNullOrWhiteSpace(xml) || !info.isResponseOk()) {
			return;
		}
		
		WPList<T> array = WPXML.parseList(xml, startTag, vClass);

		info.setResult(array);
	}

	public void getCustomStrings(String url, String orgId, Namespace namespace, String[] args){
		// Custom strings are fetched without a user index.
		getFromService(url, false, args, namespace);
		
		String xml = info.getXML();
		
		if (!info.isResponseOk() || WPString.isNullOrWhiteSpace(xml)) {
			return;
		}
		
		//Parse into the existing strings for this organization, so the new values are added to them
		WPXML.parseHashMap("dict", "key", "string", xml, CustomStrings.getStrings(orgId));
	}
	
	public final void handleAuthResponse(List<AuthenticateResponse> authResponses, String orgId) {
		// The ticket must be in the session before any service call below, because addAuthHeader
		// reads it and sends no Authorization header when it is missing.
		Session.add("keep_sTicket", authResponses.get(0).getTicket());
		Session.add("sPatientName", authResponses.get(0).getName());
		Session.add("AccessClass", authResponses.get(0).getEnabled());
		Session.add("keep_login_termsconditions", authResponses.get(0).getShowTermsConditions());
		
		Session.add("keep_user", authResponses.get(0));
		Session.add("Keep_isPatient", authResponses.get(0).isPatient());
		Session.add("Keep_allowRxRefill", authResponses.get(0).isAllowRxRefill());
		
		Session.add("keep_features2012", authResponses.get(0).getAvailable2012Features());
		Session.add("keep_features2013", authResponses.get(0).getAvailable2013Features());
		Session.add("keep_features2014", authResponses.get(0).getAvailable2014Features());
		
		if (authResponses.get(0).getSelectedEncryptionMethod() != null) {
			Session.add("keep_selectedMethod", String.valueOf(authResponses.get(0).getSelectedEncryptionMethod().getValue()));
		}
		else {
			Session.add("keep_selectedMethod", null);
		}

        DeviceTimer.setDeviceTimeout(authResponses.get(0).getDeviceTimeout());
        DeviceTimer.setTicketTimeout(authResponses.get(0).getTicketTimeout());

		if (WPUtil.isFeatureEnabled("PROXYACCESS")) {
			info.clear();
			getFromService("patientAccesses", false, Namespace.MyChart_2010_Service);
			
			if (!info.isResponseOk()) {
				info.setResult(handleLoginError());
				
				return;
			}
			
			String xml = info.getXML();
			
			if (WPString.isNullOrWhiteSpace(xml)) {
				info.setResult(LoginResultType.NoResponse);
				
				return;
			}
			
			// The first entry is always the logged-in account; proxy accesses are appended after
			// it, so their indexes start at 1.
			authResponses.addAll(WPXML.parseList(xml, "PatientAccess", AuthenticateResponse.class).getObjectList());
		}

		// An account that is not a patient is dropped, and the name and access class are replaced
		// with those of the next entry, if there is one.
		if (!authResponses.get(0).isPatient()) {
			authResponses.remove(0);
			
			if(authResponses.size()>0){
				Session.add("sPatientName", authResponses.get(0).getName());		
				Session.add("AccessClass", authResponses.get(0).getEnabled());
			}
		}
		
		String result;
		int index = 0;
		
		// Each index is the position in the list after any removal above. It is also used as the
		// user index in the service URL.
		for(AuthenticateResponse ar: authResponses){
			if(ar.getAccountID().length() == 0){
				// Set per entry so that patientInformation is requested for this account.
				Session.add("iLocalUserIndex", index);
				info.clear();
				getFromService("patientInformation", true, Namespace.MyChart_2010_Service);
				
				result = info.getXML();
			
				if (info.isResponseOk() && !WPString.isNullOrWhiteSpace(result)) {
					result = WPXML.getFirstInstanceOfTag(result, "AccountID");
				} else {
					// Fallback when no account ID can be fetched, e.g. index 2 gives "tempWPR2".
					result = "tempWPR" + index;
					info.setAllFromResult(result, true);
				}
				
				ar.setAccountID(result);
			}
			
			index++;
		}
		
		// Reset so later user-index calls target the first account again.
		Session.add("iLocalUserIndex", 0);
		Session.add("keep_sPatientAccess", authResponses);
		
		if(authResponses.size() == 0) {
			info.setResult(LoginResultType.NoAccess);
		} else {
			String[] extraArgs = null;
			Namespace namespaceToUse = Namespace.MyChart_2010_Service;
			
			// With multiple locales, the 2011 namespace is used and the language is sent as an
			// argument.
			if(WPLocale.getMultipleLocalesAllowed()) {
				namespaceToUse = Namespace.MyChart_2011_Service;
				
				extraArgs = new String[1];
				
				extraArgs[0] = WPLocale.getLanguageString(); 
			}
			
			info.clear();
			
			getCustomStrings("customStrings", orgId, namespaceToUse, extraArgs);
			// Reported as Success even when the custom strings call fails, since that call only
			// adds strings.
			info.setResult(LoginResultType.Success);
		}
	}

	public final boolean phonebookIsExpired(String customPhoneBookUrl) {
		boolean expired = true;
		
		// The "<BAD URL>" default never equals a real URL, so a phonebook with no stored URL
		// counts as expired. So does a stored expiry of 0.
		if(customPhoneBookUrl.equals(Storage.getApplicationString("Preference_Phonebook_URL","<BAD URL>"))) {
			long phonebookInst = Storage.getApplicationLong("Preference_Phonebook_Inst", 0L);
			Date cur = new Date();
			Date prevInst = new Date(phonebookInst);
			
			expired = cur.after(prevInst);
		}
		
		return expired;
	}

	public void getBytesFromPhoneBook(String customPhoneBookUrl) {
		String[] urls;
		
		//Try the custom URL first, if one is set, then the predetermined URLs
		if(!WPString.isNullOrWhiteSpace(customPhoneBookUrl)){
			urls = new String[3];
			
			urls[0] = customPhoneBookUrl;
			urls[1] = DataConnector.phoneBook;
			urls[2] = phoneBookBackup;
		}
		else{
			urls = new String[2];
			
			urls[0] = DataConnector.phoneBook;
			urls[1] = phoneBookBackup;
		}
		
		getFromURLs(urls);
	}

	public String decodeBytesToString(byte[] bytes) {
		String ret = "";
		
		try {
			// Accepts the first decoding whose text starts with '<'. US-ASCII is used as the last
			// resort without a check. Java's "UTF-16" honours a byte-order mark and otherwise
			// reads big-endian.
			String temp = new String(bytes, "UTF-16");
			
			if (!temp.startsWith("<")) {
				temp = new String(bytes, "UTF-8");
				
				if (!temp.startsWith("<")) {
					temp = new String(bytes, "US-ASCII");
				}
			}
			
			ret = temp;
		} 
		catch (UnsupportedEncodingException use) {
		}
		
		// Stays "" only if the encoding is unsupported.
		return (ret);
	}

	private HttpURLConnection setUpConnection(URL url, boolean isService) {
	    return setUpConnection(url, isService, CONNECTION_TIMEOUT);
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
		
	private LoginResultType handleLoginError(){
		LoginResultType error = LoginResultType.Unknown;
		
		// A security failure takes precedence over an HTTP 500.
		if(info.isSecurityException()){
			error = LoginResultType.NotSecure;
		}
		else if (info.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			error = LoginResultType.InternalError;
		} 
		
		return error;
	}
	
	private URL getURL(String url, boolean isUserIndex, String[] serviceArgs, Namespace namespace) {
		URL mURL = null;
		String webAddress = getServiceAddress(url, isUserIndex, namespace);
		
		// The recorded URL excludes the service arguments appended next.
		info.setUrl(webAddress);
		
		webAddress += constructServiceArgs(serviceArgs);
		
		try {
			mURL = new URL(webAddress);
		} catch (MalformedURLException mue) {
			info.setException(mue);
		}
		
		return (mURL);
	}
	
	private String getServiceAddress(String service, boolean isUserIndex, Namespace namespace) {
		String address;
		
		if(isUserIndex){
			// The user index comes from the session and must be an Integer for %d. Locale.US keeps
			// the digits ASCII. E.g. server + namespace + "/0/patientInformation".
			address = String.format(Locale.US, "%s%s/%d/%s", WPApplication.serverUrl, namespace.get(), Session.get("iLocalUserIndex"), service);
		}
		else{
			address = String.format(Locale.US, "%s%s/%s", WPApplication.serverUrl, namespace.get(), service);
		}
		
		return address;
	}
	
	private void handleResponse(HttpURLConnection conn) {
		info.setAllFromResponse(conn, true);
	}

	private void removeDisabledWebServers(WPList<WebServer> servers) {
		WebServer element;
		
		HashSet<WebServer> toRemove = new HashSet<>();
		
		// Disabled servers are collected first and removed afterwards, because removing through
		// the list while iterating it would break the iteration.
		for (Iterator<WebServer> i = servers.getObjectList().iterator(); i.hasNext(); ) {
			element = i.next();
			
			if (element.isDisabled()) {
				toRemove.add(element);
			}
		}
		
		servers.getObjectList().removeAll(toRemove);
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
		request.setRequestProperty("User-Agent", WPUtil.getUserAgentString());
		
		// Add a "copyright" header to the message
		request.setRequestProperty("X-Epic-Copyright", "The contents of this message are copyrighted and confidential. Any use or reproduction of this message other than with Vendor's MyChart is strictly prohibited.");
	}
	
	/**
	 * Adds the authentication header to the request
	 * @param request the request object to add the header to
	 */
	private void addAuthHeader(HttpURLConnection request) {
		String ticket = (String) Session.get("keep_sTicket");
		String selectedMethod = (String) Session.get("keep_selectedMethod");
		
		if (ticket != null) {
			String authHeader;
			
			// The encryption method is appended only when one was selected at login.
			if (selectedMethod != null) {
				authHeader = String.format("MyChart %s:%s:%s", Session.get("keep_sPatientUsername"), ticket, selectedMethod);
			}
			else {
				authHeader = String.format("MyChart %s:%s", Session.get("keep_sPatientUsername"), ticket);
			}
			
			request.setRequestProperty("Authorization", authHeader);
		}
	}
	
	private void storeReportAddressAndConnectionTimeout() {
		int connectionTestTimeout = -1;
		String address = "";
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> extraElements = ((WPList<WebServer>)info.getResult()).getExtraElements(); 
		
		if (extraElements.containsKey(REPORT_ADDRESS)) {
			address = extraElements.get(REPORT_ADDRESS);
		}
		
		// A missing or blank report address falls back to the built-in one.
		if (WPString.isNullOrWhiteSpace(address)) {
			address = "https://ichart2.vendor.example/mychart/web/Report";
		}
		
		Storage.setApplicationString("Preference_Report_Address", address);
		
		if (extraElements.containsKey(CONNECTION_TEST_TIMEOUT)) {
			// A present but unparsable timeout stays 500. A missing one also ends up 500, as does
			// a parsed value of -1.
			connectionTestTimeout = 500;
			
			try {
				connectionTestTimeout = Integer.parseInt(extraElements.get(CONNECTION_TEST_TIMEOUT));
			}
			catch (Exception e) {
				//do nothing, is already 500
			}
		}
		
		if (connectionTestTimeout == -1) {
			connectionTestTimeout = 500;
		}
		
		Storage.setApplicationInteger(CONNECTION_TEST_TIMEOUT, connectionTestTimeout);
	}
	
	public WPCallInformation getCallInformation() {
		return (info);
	}
}
