package epic.mychart.utilities;

import android.view.View;

import epic.mychart.prelogin.WebServer;

/**
 * This class keeps the {@link View} and the {@link WebServer} that it corresponds to. 
 * It is extended off of {@link WPAsyncListener} to be able to attach as a listener on a {@link WPAsyncTask} for when the task completes or fails.
 */
public abstract class WPAsyncListenerServerList<T> extends WPAsyncListener<T> {
	/**
	 * The row view and its server are set once in the constructor, so each listener serves a
	 * single row.
	 */
	protected View v;
	protected WebServer item;
	
	public WPAsyncListenerServerList(View view, WebServer webserver){
		v = view;
		item = webserver;
	}
}
