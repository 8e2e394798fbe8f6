package epic.mychart.android.library.general;

import android.os.Build;

import com.brivitra.patientengagement.core.utilities.AuditUtil;

import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.util.Date;

/**
 * An audit log entry. Each entry represents one logged action.
 */
public class AuditLogEntry {

    private final String accountId;
    private final String timeStamp;
    private final String comment;

    private final AuditUtil.CommandActionType actionType;
    private final AuditUtil.LogType logType;

    /**
     * @param logType The log type
     * @param actionType The action type
     * @param comment The comment
     * @param useCurrentUser If true, use the current user; if false, use the selected person
     */
    public AuditLogEntry(AuditUtil.LogType logType, AuditUtil.CommandActionType actionType, String comment,
                         boolean useCurrentUser) {
        // The account ID is read once here, so a later change of the current user or selected
        // person does not alter this entry.
        this(logType, actionType, comment,
                (useCurrentUser
                        ? WPUser.getCurrentUserOrNew().accountId
                        : WPUser.getSelectedPersonOrNew().accountId));
    }

    /**
     * Creates an entry using the selected person's account ID.
     */
    public AuditLogEntry(AuditUtil.LogType logType, AuditUtil.CommandActionType actionType, String comment) {
        // Defaults to the selected person, not the current user.
        this(logType, actionType, comment, false);
    }

    /**
     * @param logType The log type
     * @param actionType The action type
     * @param comment The comment
     * @param accountId The account ID to use
     */
    public AuditLogEntry(AuditUtil.LogType logType, AuditUtil.CommandActionType actionType, String comment,
                         String accountId) {
        this.accountId = accountId;

        // Timestamp should be in server format
        this.timeStamp = DateUtil.formatDateWithType(null, new Date(), DateUtil.DateFormatType.SERVER);

        this.actionType = actionType;
        this.logType = logType;

        // Add stuff to the comment to make it useful
        final String VERSION = Build.VERSION.RELEASE;
        final String DEVICE = Build.MODEL;
        // Example: a release of "13", a model of "X1" and a comment of "opened" give "Android 13
        // X1 opened". A null comment appears as "null".
        this.comment = String.format("Android %s %s %s" , VERSION, DEVICE, comment);
    }

    public String getAccountId() { return this.accountId; }

    /**
     *  Writes a log WPLog entry to the given XmlWriter.
     * @param writer The XmlWriter that is receiving an entry.
     */
    public void writeTo (XmlWriter writer) {
        // WPLog tag
        writer.startTagInNamespace("WPLog", CustomAsyncTask.Namespace.MyChart_2010_Service);

        // AccountID
        writer.writeElement("AccountID", this.accountId, CustomAsyncTask.Namespace.MyChart_2010_Service);

        // Timestamp
        writer.writeElement("TimeStamp", this.timeStamp, CustomAsyncTask.Namespace.MyChart_2010_Service);

        // Log Type
        writer.writeElement("Type", String.valueOf(this.logType.getValue()),
                CustomAsyncTask.Namespace.MyChart_2010_Service);

        // Action type
        writer.writeElement("Action", String.valueOf(this.actionType.getValue()),
                CustomAsyncTask.Namespace.MyChart_2010_Service);

        // Comment
        writer.writeElement("Comment", this.comment,
                CustomAsyncTask.Namespace.MyChart_2010_Service);

        // Closing WPLog
        writer.endTagInNamespace("WPLog", CustomAsyncTask.Namespace.MyChart_2010_Service);
    }

    /**
     * Returns an xml representation of the log entry.
     * @return XML formatted String of log entry.
     */
    public String toLogString() {
        // AuditLog builds its request from this form, without namespaces.
        StringBuilder logEntry = new StringBuilder();

        logEntry.append(XmlUtils.openTag("WPLog"));
        logEntry.append(XmlUtils.buildSimpleElement("AccountID", this.accountId));
        logEntry.append(XmlUtils.buildSimpleElement("TimeStamp", this.timeStamp));
        // The numeric values of the enums are sent, not their names.
        logEntry.append(XmlUtils.buildSimpleElement("Type", String.valueOf(this.logType.getValue())));
        logEntry.append(XmlUtils.buildSimpleElement("Action", String.valueOf(this.actionType.getValue())));
        logEntry.append(XmlUtils.buildSimpleElement("Comment", this.comment));
        logEntry.append(XmlUtils.closingTag("WPLog"));

        return logEntry.toString();
    }

}
