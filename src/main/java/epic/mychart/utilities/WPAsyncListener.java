package epic.mychart.utilities;

import epic.mychart.customobjects.WPCallInformation;

/**
 * Abstract class that needs to be extended for a class to be able to attach as a listener on a {@link WPAsyncTask} for 
 * when the task completes or fails.
 */
public abstract class WPAsyncListener<T> {
	
	/**
	 * This method is called when {@link WPAsyncTask} completes successfully. 
	 * @param results The results of the call of type <T>.
	 * @throws Throwable A throwable exception to catch any thrown exceptions.
	 */
	public abstract void onTaskCompleted(T results) throws Throwable;
	
	/**
	 * This method is called when {@link WPAsyncTask} fails.
	 * @param call A {@link WPCallInformation} object with information about the failed call. 
	 * @throws Throwable A throwable exception to catch any thrown exceptions.
	 */
	public abstract void onTaskFailed(WPCallInformation call) throws Throwable;
}
