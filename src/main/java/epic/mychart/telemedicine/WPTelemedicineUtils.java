/*
 * Builds XML request bodies for the telemedicine service and posts them through WPAsyncTask.
 * initVideoRequest and sendSetConnectionStatus each bind a task to the activity and listener,
 * serialize a small document in the MyChart_2013_Service namespace, post it to a Telemedicine path
 * and return the task. sendJoinedRequest and sendHangupRequest only choose the ConnectionStatus.
 * streamingStatusXML builds a body without posting it.
 */
package epic.mychart.telemedicine;

import epic.mychart.customactivities.MyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPXMLSerializer;

public abstract class WPTelemedicineUtils
{
	/**
	 * Wraps dat in a TelemedicineInitialize element. If serialization throws, the failure goes to
	 * activity.handleFailedTask and xml stays empty. The post below still runs with that empty
	 * body.
	 */
	public static WPAsyncTask<String> initVideoRequest(MyChartActivity activity, WPAsyncListener<String> listener, final String dat)
	{
		WPAsyncTask<String> initRequest = new WPAsyncTask<>(activity, listener);
		initRequest.setShowDialog(false);
		initRequest.setNamespace(WPAsyncTask.Namespace.MyChart_2013_Service);

		String xml = "";

		try
		{
			WPXMLSerializer serializer = new WPXMLSerializer(WPAsyncTask.Namespace.MyChart_2013_Service);
			serializer.startDocument();

			serializer.startTag("TelemedicineInitialize");
			serializer.writeTag("Dat", dat);
			serializer.endTag("TelemedicineInitialize");

			serializer.endDocument();

			xml = serializer.toString();
		}
		catch (Exception ex) {
			WPCallInformation info = new WPCallInformation();
			info.setException(ex);
			activity.handleFailedTask(info, false);
		}

		initRequest.post("Telemedicine/Initialize", xml, true);

		return initRequest;
	}

	public static WPAsyncTask<String> sendHangupRequest(MyChartActivity activity, final String videoVisitKey, final String Dat, final WPAsyncListener<String> onHangup) {
		return sendSetConnectionStatus(activity, videoVisitKey, Dat, ConnectionStatus.Hangup, onHangup);
	}

	public static WPAsyncTask<String> sendJoinedRequest(MyChartActivity activity, final String videoVisitKey, final String Dat, final WPAsyncListener<String> onJoined) {
		return sendSetConnectionStatus(activity, videoVisitKey, Dat, ConnectionStatus.Joined, onJoined);
	}

	/**
	 * Sends Dat, the visit key and the numeric status as text, so Joined is written as "1" and
	 * Hangup as "2". As in initVideoRequest, a serialization failure leaves xml empty while the
	 * request is still posted.
	 */
	private static WPAsyncTask<String> sendSetConnectionStatus(MyChartActivity activity, final String videoVisitKey, final String Dat, final ConnectionStatus connectionStatus, final WPAsyncListener<String> onConnectionStatusUpdated)
	{
		WPAsyncTask<String> connectionRequest = new WPAsyncTask<>(activity, onConnectionStatusUpdated);
		connectionRequest.setShowDialog(false);
		connectionRequest.setNamespace(WPAsyncTask.Namespace.MyChart_2013_Service);

		String xml = "";

		try
		{
			WPXMLSerializer serializer = new WPXMLSerializer(WPAsyncTask.Namespace.MyChart_2013_Service);
			serializer.startDocument();

			serializer.startTag("TelemedicineSetConnectionStatus");
			serializer.writeTag("Dat", Dat);
			serializer.writeTag("VideoVisitKey", videoVisitKey);
			serializer.writeTag("ConnectionStatus", ""+connectionStatus.getValue());
			serializer.endTag("TelemedicineSetConnectionStatus");

			serializer.endDocument();

			xml = serializer.toString();
		}
		catch (Exception ex) {
			WPCallInformation info = new WPCallInformation();
			info.setException(ex);
			activity.handleFailedTask(info, false);
		}
		connectionRequest.post("Telemedicine/SetConnectionStatus", xml, true);

		return connectionRequest;
	}

	/**
	 * Create the SetStreamingStatus xml document body for use in posting to the API.
	 * @param videoVisitKey identifier for the telemed appointment
	 * @param status 0-8, see VideoStreamStatus#values
	 * @return an xml string meant to be used as the document body of a post.
	 */
	public static String streamingStatusXML(final String Dat, final String videoVisitKey, final String status) {
		// Passes a null activity, so a serialization failure is not reported and the caller gets
		// an empty string.
		return streamingStatusXML(Dat, videoVisitKey, status, null);
	}


	/**
	 * The status string is written as given, with no check against VideoStreamStatus. The result
	 * is either the full document or "" on failure, and failures are reported only when activity
	 * is non-null.
	 */
	public static String streamingStatusXML(final String Dat, final String videoVisitKey, final String status, MyChartActivity activity)
	{
		String xml = "";

		// Try to create xml data.
		try {
			WPXMLSerializer serializer = new WPXMLSerializer(WPAsyncTask.Namespace.MyChart_2013_Service);
			serializer.startDocument();

			serializer.startTag("SetStreamingStatus");
			serializer.writeTag("Dat", Dat);
			serializer.writeTag("VideoVisitKey", videoVisitKey);
			serializer.writeTag("StreamingStatus", status);

			serializer.endTag("SetStreamingStatus");
			serializer.endDocument();

			xml = serializer.toString();

		} catch (Exception ex) {
			// Failures are only reported when an activity is available
			if (activity != null) {
				WPCallInformation info = new WPCallInformation();
				info.setException(ex);
				activity.handleFailedTask(info, false);
			}
		}
		return xml;
	}


	/**
	 * Numeric codes written into SetConnectionStatus requests. There is no 0, so getEnum maps 0
	 * and any other unlisted value to Unknown.
	 */
	public enum ConnectionStatus
	{
		Unknown(-1),
		Joined(1),
		Hangup(2);

		private final int value;

		ConnectionStatus(int value)
		{
			this.value = value;
		}

		public static ConnectionStatus getEnum(String value)
		{
			ConnectionStatus result;
			try
			{
				// Integer.valueOf throws NumberFormatException for non-numeric text or null, which
				// is caught. For example "2" gives Hangup, while "x" gives Unknown.
				result = getEnum(Integer.valueOf(value));
			}
			catch (NumberFormatException ex)
			{
				result = Unknown;
			}

			return result;
		}

		public static ConnectionStatus getEnum(int value)
		{
			ConnectionStatus result;

			switch (value)
			{
				case 1:
					result = Joined;
					break;
				case 2:
					result = Hangup;
					break;
				default:
					result = Unknown;
			}

			return result;
		}

		public int getValue()
		{
			return value;
		}
	}
}
