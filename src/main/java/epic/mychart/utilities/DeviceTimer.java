package epic.mychart.utilities;

import android.os.Handler;
import android.os.SystemClock;

import epic.mychart.customactivities.PostLoginMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;

/**
 * 
 * DeviceTimer is an utility class to help track the device timeouts.
 *
 */
public abstract class DeviceTimer {	
	//Frequency of checking for device timeout, in milliseconds
	private static final long CALLBACK_INTERVAL =20000;
	/**
	 * This is zero until setDeviceTimeout runs. With zero, any recorded timestamp satisfies ">=
	 * deviceTimeout" and counts as timed out.
	 */
	private static long deviceTimeout;
	private static long ticketTimeout;
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that first loads
	 * this class, and all checks run on that thread.
	 */
	private static Handler timerHandler=new Handler();
	private static PostLoginMyChartActivity topActivity;
	/**
	 * -1 means no in-session activity has been recorded. isDeviceTimedOut then falls back to the
	 * stored device timestamp.
	 */
	private static long activityTimestamp;
	
	static{
		activityTimestamp=-1;
	}
	
	/**
	 * Set the milliseconds for the whole app can be left idle for.
	 * @param timeout The number of milliseconds with no meaningful activity before logging out 
	 */
	public static void setDeviceTimeout(long timeout){
		deviceTimeout = timeout;
	}	
	
	/**
	 * Return the overall device timeout.
	 * @return The device timeout. 
	 */
	public static long getDeviceTimeout(){
		return deviceTimeout;
	}
	
	/**
	 * Set the milliseconds for how long auth tickets are valid for
	 * @param timeout The number of milliseconds for how long before a ticket expires
	 */
	public static void setTicketTimeout(long timeout){
		ticketTimeout = timeout;
	}
	
	private static final Runnable deviceTimerChecker = new Runnable(){
		public void run() {
			if (isDeviceTimedOut()){
				try{
					topActivity.doLogout(false);
				}
				catch (Exception e){
					//Logout failures are ignored; the check is still rescheduled below.
				}
			}
			else if (isTicketGettingOld()){
				requestNewTicket();
			}
			
			// Removing before posting keeps at most one check pending. Calling run() directly, as
			// startTimer does, therefore never starts a second loop.
			timerHandler.removeCallbacks(deviceTimerChecker);
			//Continue the loop
			timerHandler.postDelayed(deviceTimerChecker, CALLBACK_INTERVAL);
		}
	};
	
	public static final void setTopActivity(PostLoginMyChartActivity activity){
		topActivity = activity;
	}

	/**
	 * Times come from SystemClock.elapsedRealtime, which counts from boot including deep sleep, so
	 * changing the wall clock does not move them. The in-memory activity timestamp wins over the
	 * stored one. With neither set, the device counts as timed out.
	 */
	public static final boolean isDeviceTimedOut(){
		long systemUpTime = SystemClock.elapsedRealtime();

		
		if (activityTimestamp > -1){
			return (systemUpTime - activityTimestamp) >= deviceTimeout;
		}
		else{
			long deviceTimeStamp = Storage.getDeviceTimestamp();
			
			if (deviceTimeStamp != -1)
			return (systemUpTime - deviceTimeStamp) >= deviceTimeout;
		}
		return true;
	}
	
	/**
	 * Clearing every timestamp makes both isDeviceTimedOut and isTicketGettingOld return true on
	 * the next check.
	 */
	public static final void setDeviceTimedOut(){
		clearAllTimeStamps();
	}
	
	/**
	 * A ticket is renewed once half its lifetime has passed. With ticketTimeout at 1,200,000 ms, a
	 * ticket older than 600,000 ms is renewed. With no stored timestamp, a new ticket is always
	 * requested.
	 */
	public static final boolean isTicketGettingOld(){
		
		if (Storage.getTicketTimestamp() != -1){
			long timestampDiff = SystemClock.elapsedRealtime() - Storage.getTicketTimestamp();
			return timestampDiff > ticketTimeout / 2;
		}
		return true;
	}
	
	public static final void requestNewTicket(){
		WPAsyncListener<String> listener = new WPAsyncListener<String>(){
			// The ticket timestamp moves only on success. After a failure the ticket still reads
			// as old, so the next check, up to 20 seconds later, asks again.
			public void onTaskCompleted(String result) {
				setTicketTimestamp();
			}
			public void onTaskFailed(WPCallInformation callInfo) {
			}
		};
		
		WPAsyncTask<String> task = new WPAsyncTask<String>(listener);
		task.get("updateTicket", false);	
	}
	
	public static final void setDeviceTimestamp(){
		Storage.setDeviceTimestamp(SystemClock.elapsedRealtime());
	}
	public static final void setTicketTimestamp(){
		Storage.setTicketTimestamp(SystemClock.elapsedRealtime());
	}
	
	public static final void setActivityTimestamp(){
		activityTimestamp = SystemClock.elapsedRealtime();
	}
	
	public static final void clearActivityTimestamp(){
		activityTimestamp = -1;
	}
	
	public static final void clearDeviceTimestamp(){
		Storage.setDeviceTimestamp(-1);
	}
	
	public static final void clearTicketTimestamp(){
		Storage.setTicketTimestamp(-1);
	}
	
	public static final void clearAllTimeStamps(){
		clearActivityTimestamp();
		clearDeviceTimestamp();
		clearTicketTimestamp();
	}
	
	public static final void startTimer(PostLoginMyChartActivity top){
		setTopActivity(top);
		//Reset the activity timestamp.
		clearActivityTimestamp();
		// This check sees the previously stored device timestamp, which is refreshed only
		// afterwards. A missing or expired timestamp therefore still logs out here.
		deviceTimerChecker.run();
		setDeviceTimestamp();
	}
	
	public static final void stopTimer(){
		timerHandler.removeCallbacks(deviceTimerChecker);
	}
}
