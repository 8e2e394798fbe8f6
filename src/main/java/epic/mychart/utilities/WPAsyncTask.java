/*
 * Runs one web-service or URL request off the UI thread and reports the outcome to a
 * WPAsyncListener. Each public request method stores its arguments in fields, records a
 * RequestMethod and calls execute. doInBackground builds a DataConnector and dispatches on that
 * method, and onPostExecute reads the connector's call information to pick onTaskCompleted or
 * onTaskFailed. When an activity is given and showDialog is true, a loading dialog is shown before
 * the request and dismissed after the listener returns. An AsyncTask executes only once, so each
 * instance serves one request, and setShowDialog and setNamespace must be called before the
 * request method.
 */
package epic.mychart.utilities;

import android.content.Context;
import android.os.AsyncTask;

import epic.mychart.android.R;
import epic.mychart.customactivities.MyChartActivity;
import epic.mychart.custominterfaces.ServiceStreamWriter;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPObject;

import java.util.HashMap;

/**
 * {@link AsyncTask} implementation to call a MyChart web service with a custom listener to attach.
 */
public class WPAsyncTask<T> extends AsyncTask<Object, Integer, T> {

	/**
	 * The namespaces available for the web service call.
	 */
	public enum Namespace{
		/**
		 * get() returns the string stored with each constant, and the 2010 constant stores an
		 * empty one; the chosen constant is passed through to DataConnector.
		 */
		MyChart_2010_Service(""),
		MyChart_2011_Service("_2011"),
		MyChart_2012_Service("_2012"),
		MyChart_2013_Service("_2013"),
		MyChart_2014_Service("_2014");
	
		private String value;
		
		Namespace(String value){
			this.value = value;
		}
		public String get(){
			return this.value;
		}
	}

	private final WPAsyncListener<T> listener;
	/**
	 * Created per request in doInBackground or postSync, and read by onPostExecute for the result.
	 */
	private DataConnector connection;
	private final MyChartActivity activity;
	private boolean showDialog = true;
	/**
	 * Empty means onPreExecute substitutes the general loading string from resources.
	 */
	private String dialogText = "";
	private String serviceName;
	private String[] serviceArgs;
	private Class<? extends WPObject> type;
	private String startTag;
	private String username;
	private String password;
	private Context context;
	private String body;
	private String[] urlArray;
	private ServiceStreamWriter dataStreamWriter;
	private boolean hasUserIndex;
	/**
	 * Used unless setNamespace is called before the request method runs.
	 */
	private Namespace namespace = Namespace.MyChart_2010_Service;
	private int requestTimeout;
	private HashMap<String, String> optionalHeaders;
	private RequestMethod method;
	private String url;
	
	/**
	 * Selects the branch in doInBackground; its name is also passed to the DataConnector
	 * constructor.
	 */
	private static enum RequestMethod {
		getObject, getList, login, get, getUrl, post, getImageFromUrl, getPhoneBook, getCustomStrings, postDataStream, postUrl, getUrlWithTimeout, downloadFile
	}
	
	public WPAsyncTask(MyChartActivity newActivity, WPAsyncListener<T> newListener){
		activity = newActivity;
		listener = newListener;
	}
	
	public WPAsyncTask(MyChartActivity newActivity, String fixedText, WPAsyncListener<T> newListener){
		activity = newActivity;
		listener = newListener;
		dialogText = fixedText;
	}
	
	/**
	 * With no activity, no dialog is shown and listener exceptions are not forwarded to
	 * handleFailedTask.
	 */
	public WPAsyncTask(WPAsyncListener<T> newListener){
		activity = null;
		listener = newListener;
	}
	
	public void setShowDialog(boolean showD){
		showDialog = showD;
	}
	
	public void setNamespace(Namespace nSpace){
		namespace = nSpace;
	}
	
	/**
	 * Defaults hasIndex to true.
	 */
	public void getObject(String service, String[] args, Class<? extends WPObject> objType, String start){
		getObject(service, args, objType, start, true);
	}
	
	public void getObject(String service, String[] args, Class<? extends WPObject> objType, String start, boolean hasIndex){
		serviceName = service;
		serviceArgs = args;
		type = objType;
		startTag = start;
		hasUserIndex = hasIndex;
		method = RequestMethod.getObject;

		this.execute();
	}
	
	public void getList(String service, String[] args, Class<? extends WPObject> objType, String start){
		serviceName = service;
		serviceArgs = args;
		type = objType;
		startTag = start;
		method = RequestMethod.getList;
		
		this.execute();
	}
	
	public void getPhoneBook(){
		method = RequestMethod.getPhoneBook;
		this.execute();
	}
	
	public void login(String user, String pwd, Context cntx, String options){
		username = user;
		password = pwd;
		context = cntx;
		method = RequestMethod.login;
		body = options;
		
		this.execute();
	}
	
	/**
	 * Defaults to hasIndex true and null args, as the other get overloads do.
	 */
	public void get(String service){ 
		get(service, true, null);
	}
	
	public void get(String service, boolean hasIndex){ 
		get(service, hasIndex, null);
	}
	
	public void get(String service, String[] args){
		get(service, true, args);
	}
	
	public void get(String service, boolean hasIndex, String[] args){
		serviceName = service;
		hasUserIndex = hasIndex;
		serviceArgs = args;
		method = RequestMethod.get;
		this.execute();
	}
	
	public void getCustomStrings(String service, String options, String[] args){
		serviceName = service;
		method = RequestMethod.getCustomStrings;
		body = options;
		serviceArgs = args;
		this.execute();
	}
	
	public void getUrl(String[] urls){
		urlArray = urls;
		method = RequestMethod.getUrl;
		
		this.execute();
	}
	
	public void getImageFromUrl(String urlString){
		url = urlString;
		method = RequestMethod.getImageFromUrl;
		
		this.execute();
	}

	public void getUrlWithTimeout(String gen, int to) {
		url = gen;
		requestTimeout = to;
		method = RequestMethod.getUrlWithTimeout;
		this.execute();
	}
	
	/**
	 * Defaults hasIndex to false, unlike get and getObject, which default to true.
	 */
	public void post(String service, String xml){
		post(service, xml, false);
	}
	
	public void post(String service, String xml, boolean hasIndex){
		serviceName = service;
		body = xml;
		hasUserIndex = hasIndex;
		method = RequestMethod.post;
		
		this.execute();
	}
	
	//Posts on the calling thread instead of executing async. 
	public void postSync(String service, String xml, boolean hasIndex){
		serviceName = service;
		body = xml;
		hasUserIndex = hasIndex;
		method = RequestMethod.post;
		
		// Runs on the calling thread, with no dialog and no listener callback; the outcome stays
		// in the connector's call information.
		connection = new DataConnector(method.toString());
		connection.postToService(serviceName, body, hasUserIndex, namespace);
	}
	
	public void postDataStream(String service, ServiceStreamWriter writer, boolean hasIndex){
		serviceName = service;
		dataStreamWriter = writer;
		hasUserIndex = hasIndex;
		method = RequestMethod.postDataStream;
		
		this.execute();
	}

	public void postUrl(String urlString, String xml) {
		url = urlString;
		body = xml;
		method = RequestMethod.postUrl;
		
		this.execute();
	}
	
	/**
	 * The headers are stored before delegating, because the two-argument postUrl executes the task
	 * immediately.
	 */
	public void postUrl(String urlString, String xml, HashMap<String, String> options) {
		optionalHeaders = options;
		postUrl(urlString, xml);
	}
	
	@Override
	protected T doInBackground(Object... params) {

		// The connector keeps the call's result itself; doInBackground returns null and
		// onPostExecute ignores its parameter.
		connection = new DataConnector(method.toString());
		switch (method) {
			case getObject:
				connection.getObject(this.serviceName, 
					this.serviceArgs, 
					this.type, 
					this.startTag, 
					this.hasUserIndex, 
					this.namespace);
				break;
			case getList:
				connection.getList(this.serviceName, 
					this.serviceArgs, 
					this.type, 
					this.startTag, 
					this.namespace);
				break;
			case get:
				connection.getFromService(this.serviceName, this.hasUserIndex, this.serviceArgs, this.namespace);
				break;
			case getImageFromUrl:
				connection.getImageFromUrl(this.url);
				break;
			case getUrl:
				connection.getFromURLs(this.urlArray);
				break;
			case login:
				connection.login(this.username, this.password, this.context, this.body);
				break;
			case post:
				connection.postToService(serviceName, body, this.hasUserIndex, this.namespace);
				break;
			case postDataStream:
				connection.postStreamToService(this.serviceName, this.dataStreamWriter, this.hasUserIndex, this.namespace);
				break;
			case getPhoneBook:
				connection.getPhonebook();
				break;
			case getCustomStrings:
				connection.getCustomStrings(this.serviceName, this.body, this.namespace, this.serviceArgs);
				break;
			case postUrl:
				connection.postStringToURL(this.url, this.body, this.optionalHeaders);
				break;
			case getUrlWithTimeout:
				connection.getFromURL(this.url, this.requestTimeout);
				break;
			case downloadFile:
				break;
			default:
				break;
		}
		
		return null;
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		if(activity != null && showDialog){
			if(dialogText.length() == 0){
				dialogText = activity.getResources().getString(R.string.loadingdialog_general);
			}
			activity.showDialog(dialogText);
		}
	}

	@Override
	protected void onPostExecute(T things){
		WPCallInformation callInfo = connection.getCallInformation();
		// Success needs an OK response and a non-null result, so an OK response with no result
		// goes to onTaskFailed.
		if(callInfo.isResponseOk() && callInfo.getResult() != null){
			//Success
			try{
				// Unchecked cast: the result is assumed to be of type T.
				listener.onTaskCompleted((T) callInfo.getResult());
			}catch(Throwable e){
				// Whatever onTaskCompleted throws is attached to the call information and passed
				// to the activity; with no activity it is dropped.
				callInfo.setException(e);
				if(activity != null)
					activity.handleFailedTask(callInfo, true);
			}
		}else{
			//Failure
			try{
				listener.onTaskFailed(callInfo);
			}catch(Throwable e){
				// An exception already recorded by the call is kept, and the listener's exception
				// is stored only when there is none.
				if(!callInfo.isException())
					callInfo.setException(e);
				if(activity != null)
					activity.handleFailedTask(callInfo, true);
			}
		}
		// Dismissed in both branches, after the listener has run.
		if(activity != null && showDialog){
			activity.dismissDialog();
		}
	}
}
