package epic.mychart.android.library.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 
 * DeviceTimer is an utility class to help track the device timeouts.
 *
 */
public abstract class DeviceTimer {	
	//Frequency of checking for device timeout, in milliseconds
	private static final long CALLBACK_INTERVAL =20000;
	/**
	 * This is zero until setTimeout runs. With zero, any recorded timestamp satisfies ">=
	 * deviceTimeout" and counts as timed out.
	 */
	private static long deviceTimeout;
	/**
	 * Bound to the main Looper, so all checks run on the main thread.
	 */
	private static Handler timerHandler=new Handler(Looper.getMainLooper());
	private static long deviceTimestamp = -1;
	/**
	 * -1 means no in-session activity has been recorded. isTimedOut then falls back to the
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
	public static void setTimeout(long timeout){
		deviceTimeout = timeout;
	}	
	
	/**
	 * Return the overall device timeout.
	 * @return The device timeout. 
	 */
	public static long getDeviceTimeout(){
		return deviceTimeout;
	}
	
	private static final Runnable deviceTimerChecker = new Runnable(){
		public void run() {
			// A timed-out device stops checking; the next post-login screen sees isTimedOut and
			// signs out.
			if (isTimedOut()){
				stop();
				return;
			}
			timerHandler.removeCallbacks(deviceTimerChecker);
			//Continue the loop
			timerHandler.postDelayed(deviceTimerChecker, CALLBACK_INTERVAL);
		}
	};

	/**
	 * Times come from SystemClock.elapsedRealtime, which counts from boot including deep sleep, so
	 * changing the wall clock does not move them. The in-memory activity timestamp wins over the
	 * stored one. With neither set, the device counts as timed out.
	 */
	public static final boolean isTimedOut(){
		long systemUpTime = SystemClock.elapsedRealtime();

		
		if (activityTimestamp > -1){
			return (systemUpTime - activityTimestamp) >= deviceTimeout;
		}
		else{
			long deviceTimeStamp = deviceTimestamp;
			
			if (deviceTimeStamp != -1)
			return (systemUpTime - deviceTimeStamp) >= deviceTimeout;
		}
		return true;
	}
	
	/**
	 * Clearing every timestamp makes isTimedOut return true on
	 * the next check.
	 */
	public static final void setDeviceTimedOut(){
		clearAllTimeStamps();
	}
	
	public static final void setDeviceTimestamp(){
		deviceTimestamp = SystemClock.elapsedRealtime();
	}
	
	public static final void setActivityTimestamp(){
		activityTimestamp = SystemClock.elapsedRealtime();
	}
	
	public static final void clearActivityTimestamp(){
		activityTimestamp = -1;
	}
	
	public static final void clearDeviceTimestamp(){
		deviceTimestamp = -1;
	}
	
	public static final void clearAllTimeStamps(){
		clearActivityTimestamp();
		clearDeviceTimestamp();
	}
	
	/**
	 * Starts checking for a device timeout, counting from now.
	 */
	public static final void start(){
		reset();
		deviceTimerChecker.run();
	}

	/**
	 * Records user activity, which restarts the idle period.
	 */
	public static final void reset(){
		setActivityTimestamp();
		setDeviceTimestamp();
	}

	/**
	 * Stops checking while the app is left on purpose (e.g. for an external browser tab); the
	 * idle period keeps counting from the last activity.
	 */
	public static final void pause(){
		timerHandler.removeCallbacks(deviceTimerChecker);
	}

	/**
	 * Readies the timer at app start: no session has had activity yet, so it counts as timed out.
	 */
	public static final void prepare(){
		clearAllTimeStamps();
	}

	public static final void stop(){
		timerHandler.removeCallbacks(deviceTimerChecker);
		clearAllTimeStamps();
	}
}
