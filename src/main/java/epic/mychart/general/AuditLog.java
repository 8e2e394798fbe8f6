package epic.mychart.general;

import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPXML;

import java.util.ArrayList;
import java.util.Date;

/**
 * An audit log of activity in the application.
  */
public class AuditLog {

    /**
     * Logs are buffered and posted in batches. The add that brings the count up to this size
     * triggers a post, and the post empties the buffer.
     */
    private static final int MAX_AUDITS = 5;

    private final ArrayList<WPLog> logs = new ArrayList<>(MAX_AUDITS);

    /**
     * Create a log and add it to the Audit Log
     *
     * @param logType The type of log this will be
     * @param actionType The action type for the log
     * @param commandDetails The details of the command
     */
    public void addLog(WPLog.WPLogType logType, WPLog.CommandActionType actionType,
            String commandDetails) {
        logs.add(new WPLog(logType, actionType, commandDetails));
        if (logs.size() >= MAX_AUDITS) {
            submitLogs();
        }
    }

    /**
     * Add a WPLog to the Audit Log
     *
     * @param log The log to add
     */
    public void addLog(WPLog log) {
        logs.add(log);
        if (logs.size() >= MAX_AUDITS) {
            submitLogs();
        }
    }

    /**
     * Post the logs to the server, and clear them.
     */
    public void submitLogs() {
        // The XML is built before the list is cleared, so it holds every pending log. Clearing
        // right after the post does not change what is sent.
        String xml = writeLogs();
        // Both callbacks ignore the result, so logs are cleared whether or not the post succeeds.
        // An empty list still posts an empty Logs element.
        WPAsyncTask<String> task = new WPAsyncTask<>(null, new WPAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String data) {
            }

            @Override
            public void onTaskFailed(WPCallInformation callInfo) {
            }
        });
        task.setShowDialog(false);
        task.post("logAudit", xml);
        logs.clear();
    }

    /**
     * Get the XML string for the logs
     *
     * @return The XML for the logs
     */
    private String writeLogs() {
        StringBuilder stringBuilder = new StringBuilder(WPXML.writeRoot("AuditLog", WPAsyncTask.Namespace.MyChart_2010_Service)).append(WPXML.writeParent("Logs"));

        for (WPLog log : logs) {
            stringBuilder.append(log.writeLog());
        }

        // The TimeStamp is taken when the batch is submitted, not when each log was added. It
        // follows the closed Logs element inside the AuditLog root.
        return stringBuilder.append(WPXML.closeParent("Logs")).append(WPXML.writeTag("TimeStamp", WPDate.DateToString(null, new Date(), WPDate.DateFormatType.SERVER))).append(WPXML.closeParent("AuditLog")).toString();
    }

    /**
     * Get the number of pending logs.
     *
     * @return  the number of logs
     */
    public int size() {
        return logs.size();
    }
}
