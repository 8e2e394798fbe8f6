package epic.mychart.android.library.telemedicine;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.XmlWriter;

/**
 * The telemedicine web service requests of a video visit: start it (Telemedicine/Initialize) and
 * report the patient joining or leaving it (Telemedicine/SetConnectionStatus). No progress dialog
 * is shown; the returned task can be cancelled.
 */
public final class TelemedicineService {

    private TelemedicineService() {}

    /**
     * Posts TelemedicineInitialize for the visit; the reply is an InitializeResponse
     * (InitVideoResponse).
     */
    public static CustomAsyncTask initializeVideo(MyChartActivity activity, ResponseCallback<String> callback, String dat) {
        CustomAsyncTask task = new CustomAsyncTask(activity, callback);
        task.setShowProgress(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2013_Service);
        writer.startUtf8Document();
        writer.startTag("TelemedicineInitialize");
        writer.writeTextElement("Dat", dat);
        writer.endTag("TelemedicineInitialize");
        writer.endDocument();
        task.post("Telemedicine/Initialize", writer.toString());
        return task;
    }

    /**
     * Reports that the patient left the video visit of an initialized session.
     */
    public static CustomAsyncTask endVideoSession(MyChartActivity activity, String videoVisitKey, String dat, ResponseCallback<String> callback) {
        return setConnectionStatus(dat, videoVisitKey, ConnectionStatus.Hangup, false, null, callback);
    }

    static CustomAsyncTask setConnectionStatus(String dat, String videoVisitKey, ConnectionStatus connectionStatus, boolean isExternal, String orgId, ResponseCallback<String> callback) {
        CustomAsyncTask task = new CustomAsyncTask(callback);
        task.setShowProgress(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2013_Service);
        writer.startUtf8Document();
        writer.startTag("TelemedicineSetConnectionStatus");
        writer.writeTextElement("Dat", dat);
        writer.writeTextElement("VideoVisitKey", videoVisitKey);
        // Sent as the numeric wire value in text: Joined becomes "1", Hangup becomes "2".
        writer.writeTextElement("ConnectionStatus", Integer.toString(connectionStatus.getValue()));
        writer.writeTextElement("IsExternal", Boolean.toString(isExternal));
        writer.writeTextElement("OrgID", orgId);
        writer.endTag("TelemedicineSetConnectionStatus");
        writer.endDocument();
        task.post("Telemedicine/SetConnectionStatus", writer.toString());
        return task;
    }

    /**
     * Numbers sent to the server in SetConnectionStatus. There is no 0.
     */
    enum ConnectionStatus {
        Joined(1),
        Hangup(2);

        private final int value;

        ConnectionStatus(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }
}
