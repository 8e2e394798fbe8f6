/*
 * Sends flowsheet web requests in the MyChart_2014_Service namespace and turns each reply into
 * calls on a listener. Each public method wraps a ResponseCallback in a CustomAsyncTask, sets the
 * namespace, builds the XML body where it makes one, and then posts. Task errors pass their
 * MyChartError straight through, while an empty or unsuccessful reply reports failure with a null
 * error. Bodies are written by XmlWriter; an IOException while writing one goes to the same
 * failure callback, and nothing is posted.
 */
package epic.mychart.android.library.trackmyhealth.supportclasses;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.trackmyhealth.listeners.AddReadingsListener;
import epic.mychart.android.library.trackmyhealth.listeners.FlowsheetsCallback;
import epic.mychart.android.library.trackmyhealth.listeners.GetFlowsheetListener;
import epic.mychart.android.library.trackmyhealth.listeners.GetReadingsListener;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.GetFlowsheetInfoResponse;
import epic.mychart.android.library.trackmyhealth.models.GetReadingsResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public final class FlowsheetRequests {

    private FlowsheetRequests() {}

    /**
     * The flowsheet id is written as the EpisodeID element. Tags are opened and closed in nesting
     * order so the output is well-formed XML.
     */
    private static String buildFlowsheetInfoRequest(String flowsheetId) throws IOException {
        XmlWriter requestWriter = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2014_Service);

        requestWriter.startUtf8Document();
        requestWriter.startTag("GetFlowsheetInfoRequest");
        requestWriter.writeTextElement("EpisodeID", flowsheetId);
        requestWriter.endTag("GetFlowsheetInfoRequest");
        requestWriter.endDocument();

        return requestWriter.toString();
    }

    /**
     * Both instants are formatted with DateUtil's SERVER format type. The result is a
     * GetReadingsRequest holding the episode id and the date range.
     */
    private static String buildReadingsRequest(String flowsheetId, Date startDate, Date endDate) throws IOException {
        XmlWriter requestWriter = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2014_Service);

        requestWriter.startUtf8Document();
        requestWriter.startTag("GetReadingsRequest");
        requestWriter.writeTextElement("EpisodeID", flowsheetId);
        requestWriter.writeTextElement("StartInstant", DateUtil.formatDateWithType(null, startDate, DateUtil.DateFormatType.SERVER));
        requestWriter.writeTextElement("EndInstant", DateUtil.formatDateWithType(null, endDate, DateUtil.DateFormatType.SERVER));
        requestWriter.endTag("GetReadingsRequest");
        requestWriter.endDocument();

        return requestWriter.toString();
    }

    /**
     * Asks for the flowsheet list with no request body and parses each "Flowsheet" element into a
     * Flowsheet.
     */
    public static void fetchFlowsheets(final FlowsheetsCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback<ParsedResultList<Flowsheet>>() {
            @Override
            public void onError(MyChartError error) {
                callback.onError(error);
            }

            @Override
            public void onResponse(ParsedResultList<Flowsheet> result) {
                // Only a Status entry equal to "SUCCESS" counts. A null result, or a missing
                // status (which nullToEmpty turns into ""), goes to onError(null).
                if ((result != null) && TextUtil.nullToEmpty(result.getKeyValueMap().get("Status")).equals("SUCCESS")) {
                    List<Flowsheet> flowsheets = result.getResults();
                    // A successful reply with no flowsheets goes to onEmpty, so onSuccess always
                    // gets a non-empty list.
                    if (flowsheets == null || flowsheets.isEmpty()) {
                        callback.onEmpty();
                    } else {
                        callback.onSuccess(flowsheets);
                    }
                } else {
                    callback.onError(null);
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        task.getList("Flowsheets",
                null,
                Flowsheet.class,
                "Flowsheet"
        );
    }

    /**
     * Fetches the details of one flowsheet by episode id and hands the parsed info to
     * onFlowsheetLoaded.
     */
    public static void fetchFlowsheetInfo(String episodeID, final GetFlowsheetListener callback) {
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback<String>() {
            @Override
            public void onError(MyChartError error) {
                callback.onFlowsheetFailed(error);
            }

            @Override
            public void onResponse(String response) {
                // The body is checked before parsing, so the parser is not given null or empty
                // text.
                if (StringUtils.isNullOrEmpty(response)) {
                    callback.onFlowsheetFailed(null);
                    return;
                }

                GetFlowsheetInfoResponse flowsheetInfoResponse = XmlUtils.parseFirstObject(response, "GetFlowsheetInfoResponse", GetFlowsheetInfoResponse.class);
                // Success is read from the first GetFlowsheetInfoResponse element. Any other
                // outcome is a failure with no error object.
                if (flowsheetInfoResponse.isSuccessful()) {
                    callback.onFlowsheetLoaded(flowsheetInfoResponse.getFlowsheetInfo());
                } else {
                    callback.onFlowsheetFailed(null);
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        String request;
        try {
            request = buildFlowsheetInfoRequest(episodeID);
        } catch (IOException e) {
            // The IOException is wrapped in a MyChartError and the method returns, so no request
            // is posted.
            callback.onFlowsheetFailed(new MyChartError(e));
            return;
        }

        // The current proxy index from WPUser goes with the post, as it does for each
        // postWithTimeout call here.
        task.postWithTimeout(
                "FlowsheetInfo",
                request,
                WPUser.getProxyIndex()
        );
    }

    /**
     * Posts a body built by the caller as it is; this method writes no XML of its own.
     */
    public static void addReadings(String request, final AddReadingsListener callback) {
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback<String>() {
            @Override
            public void onError(MyChartError error) {
                callback.onAddFailed(error);
            }

            @Override
            public void onResponse(String response) {
                // The Status element text decides the outcome. "SUCCESS" and "PARTIAL-SUCCESS" map
                // to their own callbacks. Anything else, including null text (which nullToEmpty
                // turns into ""), goes to onAddFailed(null).
                String status = TextUtil.nullToEmpty(XmlUtils.getElementText(response, "Status"));
                if ("SUCCESS".equals(status)) {
                    callback.onSaveSucceeded();
                } else if ("PARTIAL-SUCCESS".equals(status)) {
                    callback.onSavePartiallySucceeded();
                } else {
                    callback.onAddFailed(null);
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        task.postWithTimeout(
                "Flowsheets/AddReadings",
                request,
                WPUser.getProxyIndex()
        );
    }

    /**
     * Fetches readings for one flowsheet between two instants and passes the whole response object
     * to onReadingsLoaded.
     */
    public static void fetchReadings(String episodeID, Date startDate, Date endDate, final GetReadingsListener callback) {
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback<String>() {
            @Override
            public void onError(MyChartError error) {
                callback.onReadingsFailed(error);
            }

            @Override
            public void onResponse(String response) {
                // Uses the same empty-body guard as the flowsheet info request.
                if (StringUtils.isNullOrEmpty(response)) {
                    callback.onReadingsFailed(null);
                    return;
                }

                GetReadingsResponse readingsResponse = XmlUtils.parseFirstObject(response, "GetReadingsResponse", GetReadingsResponse.class);
                if (readingsResponse.isSuccessful()) {
                    callback.onReadingsLoaded(readingsResponse);
                } else {
                    callback.onReadingsFailed(null);
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        String request;
        try {
            request = buildReadingsRequest(episodeID, startDate, endDate);
        } catch (IOException e) {
            // As with the info request, a write failure ends the call before anything is posted.
            callback.onReadingsFailed(new MyChartError(e));
            return;
        }

        task.postWithTimeout(
                "Flowsheets/GetReadings",
                request,
                WPUser.getProxyIndex()
        );
    }

}
