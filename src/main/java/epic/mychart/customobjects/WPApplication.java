package epic.mychart.customobjects;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import epic.mychart.utilities.WPString;

public class WPApplication extends Application {
	public static String appVersion = "";
	public static String serverUrl = "";

	/**
	 * NaN means not yet parsed. A failed parse stays NaN and is retried on every call.
	 */
	private static Double appVersionNumeric = Double.NaN;
	private static boolean videoSupported = false;

	static {
		// Preload Vidyo libraries if supported.
		try {
			// videoSupported becomes true only if both libraries load. Any load failure leaves it
			// false.
			System.loadLibrary("VidyoClientApp");
			System.loadLibrary("ndkVidyoClient");
			videoSupported = true;
		} catch (UnsatisfiedLinkError ule) {
		} catch (Exception e) {
		}
	}

	/**
	 * Static, so every instance posts to whichever handler was set last, by the constructor or by
	 * setHandler.
	 */
	private static Handler hdlr = null;
	private long address = 0;

	public WPApplication() {
	}

	public WPApplication(Handler Hdlr) {
		hdlr = Hdlr;
	}

	/**
	 * Gets the application version number as a double.
	 *
	 * @return Returns the application version as a double, or {@link Double#NaN} if
	 *         the application version number can't be parsed.
	 */
	public static double getAppVersionAsDouble() {
		// Once a number is cached, later changes to appVersion are not reflected.
		if (Double.isNaN(appVersionNumeric)) {
			if (appVersion == null || appVersion.length() == 0) {
				return Double.NaN;
			}

			String[] appVersionParts = appVersion.split("\\.");
			if (appVersionParts.length == 0) {
				return Double.NaN;
			}

			// Take the major portion of the app version.
			String version = appVersionParts[0];

			// Append the minor portion of the app version, if it exists.
			if (appVersionParts.length > 1) {
				version += '.' + appVersionParts[1];
			}

			// Append the revision portion of the app version, if it exists.
			if (appVersionParts.length > 2) {
				// The revision is padded to 10 digits and appended after the minor part. For
				// example, "8.3.2" becomes "8.3" + "0000000002", which parses as 8.30000000002.
				String revision = padWithZeros(appVersionParts[2], 10);
				version += revision;
			}

			// Parse the app version as a double.
			try {
				appVersionNumeric = Double.parseDouble(version);
			} catch (NumberFormatException ex1) {
				appVersionNumeric = Double.NaN;
			}
		}

		return appVersionNumeric;
	}

	/**
	 * Adds padding to the provided string.
	 *
	 * @param input  The string to pad.
	 * @param length The required final length of the string.
	 * @return Returns a string that is <c>length</c> characters long.
	 */
	private static String padWithZeros(String input, int length) {
		String zeros = "";
		int initialLength = input.length();
		// Inputs already at or over length are returned unchanged. For example, "7" with length 10
		// gives "0000000007".
		if (initialLength < length) {
			int zeroCount = length - initialLength;
			for (int i = 0; i < zeroCount; i++) {
				zeros += "0";
			}
		}

		return zeros + input;
	}

	/**
	 * NOT FOR GENERAL USE. Sets the handler for messages coming from the app.
	 */
	public void setHandler(Handler Hdlr) {
		hdlr = Hdlr;
	}

	/**
	 * Start the video chat service and perform initialization.
	 *
	 * @param certificate The filename of the CA's public certificate.
	 * @param activity    The live instance of the activity this application will
	 *                    open video chat from.
	 * @return Returns true if the video chat service has been started successfully;
	 *         otherwise, false.
	 */
	public boolean initialize(String certificate, Activity activity) {
		// The native side returns 0 on failure. The value is kept so that success can be reported.
		address = Construct(certificate, activity);
		return address != 0;
	}

	/**
	 * Uninitialize the video chat service.
	 */
	public void uninitialize() {
		Dispose();
	}

	public void cameraSwitchCallback(String name) {
		sendMessage(4, name);
	}

	/**
	 * Unlike sendMessage, the text travels in the Bundle under "text" rather than in obj.
	 */
	public void messageBox(String text) {
		Bundle bndl = new Bundle();
		bndl.putString("text", text);

		Message msg = Message.obtain();
		msg.what = 1;
		msg.setData(bndl);
		msg.setTarget(hdlr);
		msg.sendToTarget();
	}

	// Application callbacks
	public void callEndedCallback() {
		sendMessage(0);
	}

	public void callStartedCallback() {
		sendMessage(3);
	}

	public void loginSuccessfulCallback() {
		sendMessage(5);
	}

	public void linkEndpointSuccessfulCallback() {
		sendMessage(6);
	}

	public void logoutCallback() {
		sendMessage(7);
	}

	public void participantsJoinedCallback() {
		sendMessage(8);
	}

	public void singleParticipantCallback() {
		sendMessage(9);
	}

	// Chat media callbacks
	public void muteAudioCallback() {
		sendMessage(10);
	}

	public void unmuteAudioCallback() {
		sendMessage(11);
	}

	public void unmuteVideoCallback() {
		sendMessage(13);
	}

	public void muteVideoCallback() {
		sendMessage(12);
	}

	public void serverMutedAudioCallback(String who) {
		sendMessage(15, who);
	}

	public void serverMutedVideoCallback(String who) {
		sendMessage(14, who);
	}

	/**
	 * Send a message to our handler to drive callback action.
	 *
	 * @param what The message ID to send.
	 * @param obj  Any object required to be passed.
	 */
	private void sendMessage(int what, Object obj) {
		Message msg = Message.obtain();
		msg.setTarget(hdlr);
		msg.what = what;
		msg.obj = obj;
		msg.sendToTarget();
	}

	/**
	 * Send a message to our handler to drive callback action.
	 *
	 * @param what The message ID to send.
	 */
	private void sendMessage(int what) {
		sendMessage(what, null);
	}

	/**
	 * Compares our version of MyChart to the provided version.
	 *
	 * @param sMinVersion The version number we need to compare to our version.
	 * @return Returns {@code true} if our version is greater than or equal to the
	 *         provided version; otherwise, {@code false}.
	 */
	public static boolean isGoodVersion(String sMinVersion) {
		double dMinVersion = -1;
		try {
			dMinVersion = Double.parseDouble(sMinVersion);
		} catch (NumberFormatException ex) {
		}

		// A value that does not parse as a double, such as "8.3.2", leaves -1 and falls back to
		// piecewise comparison. When the app version is NaN the double comparison is false.
		if (dMinVersion < 0) {
			return compareByPieces(appVersion, sMinVersion) >= 0;
		} else if (getAppVersionAsDouble() >= dMinVersion) {
			return true;
		}

		return false;
	}

	/**
	 * Compares dot-separated pieces as integers, so "1.10" > "1.9", and "1.2" < "1.2.1". Null is
	 * treated as empty.
	 */
	public static int compareByPieces(String sVersion1, String sVersion2) {
		if (sVersion2 == null) sVersion2 = "";
		if (sVersion1 == null) sVersion1 = "";

		String[] version1Parts = sVersion1.split("\\.");
		String[] version2Parts = sVersion2.split("\\.");

		for (int i = 0; i < version1Parts.length; i++) {
			if (version2Parts.length < (i + 1))
				return 1;

			// Each piece passes through WPString.cachePlus first. A piece that still isn't an
			// integer throws NumberFormatException.
			version1Parts[i] = WPString.cachePlus(version1Parts[i]);
			version2Parts[i] = WPString.cachePlus(version2Parts[i]);

			int one = Integer.parseInt(version1Parts[i]);
			int two = Integer.parseInt(version2Parts[i]);
			if (one < two)
				return -1;
			if (one > two)
				return 1;
		}
		if (version1Parts.length < version2Parts.length) {
			return -1;
		}

		return 0;
	}

	public static boolean isVideoSupported() {
		return WPApplication.videoSupported;
	}

	// Function for initializing and uninitializing the library and application
	public native long Construct(String certificate, Activity activity);

	public native void Dispose();

	// Functions for login and logout
	public native void Login(String eid, String key, String aid);

	public native void Signoff();

	// Functions for device controls
	public native void MuteCamera(boolean visible);

	public native void MuteMicrophone(boolean mute);

	public native void MuteSpeakers(boolean mute);

	public native void SetCameraDevice(int index);

	public native void ToggleCamera();

	// Functions for controlling display
	public native void EnableAllVideoStreams();

	public native void DisableAllVideoStreams();

	public native void SetPreviewModeOn(boolean on);

	public native void Resize(int width, int height);

	public native void TouchEvent(int x, int y, int touchVal, int operationVal);

	public native void SetOrientation(int degree);

	// Functions for internal drawing purposes
	public native void Render();

	public native void RenderRelease();
}
