package epic.mychart.android.library.general;

import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Buffers audit entries. flush() uploads them only while a fully authenticated user exists, and
 * clears the buffer in either case.
 */
public class AuditLog {

    private final ArrayList<AuditLogEntry> entries = new ArrayList<>();

    /**
     * Converts the entries of this audit log into an XML request string for submission to the server.
     * @return A string containing all the entries of this audit log in an XML request format to submit to the server.
     */
    private String buildLogXml() {
        // The trailing TimeStamp records when the XML was built; each entry keeps its own creation
        // time.
        StringBuilder logXML = new StringBuilder(XmlUtils.openingTag("AuditLog",
                CustomAsyncTask.Namespace.MyChart_2010_Service));
        logXML.append(XmlUtils.openTag("Logs"));
        for (AuditLogEntry entry : entries) {
            logXML.append(entry.toLogString());
        }
        logXML.append(XmlUtils.closingTag("Logs"));
        logXML.append(XmlUtils.buildSimpleElement("TimeStamp", DateUtil.formatDateWithType(null, new Date(),
                DateUtil.DateFormatType.SERVER)));
        logXML.append(XmlUtils.closingTag("AuditLog"));

        return logXML.toString();
    }

    /**
     * Copies a clone of the {@link AuditLogEntry} items and clears them from the active {@link AuditLog}.
     * @return A list with clones of each {@link AuditLogEntry} stored in the {@link AuditLog}.
     */
    public List drainEntries() {
        // Use a new ArrayList in case some object decides to keep a reference to our list
        final ArrayList<AuditLogEntry> clone = new ArrayList<>(this.entries);
        // Now that we have a clone, clean out the original
        this.entries.clear();
        return clone;  // Return the clone
    }

    /**
     * Add an entry to the audit log and flush the log. Each entry represents one logged action.
     *
     * @param entry An {@link AuditLogEntry} to log.
     */
    public void addEntry(final AuditLogEntry entry) {
        // Flushes immediately, so entries accumulate only when added through appendEntry.
        this.entries.add(entry);
        flush();
    }

    /**
     * The number of active {@link AuditLogEntry}s currently in the {@link AuditLog}.
     * @return The number of {@link AuditLogEntry}s in the {@link AuditLog}.
     */
    public int getEntryCount() {
        return this.entries.size();
    }

    /**
     * Adds without flushing. The entry is sent on the next flush, or dropped if no user is logged
     * in at that point.
     */
    public void appendEntry(final AuditLogEntry entry) {
        this.entries.add(entry);
    }

    /**
     * Send all entries to the server if a user is logged in, then clear them.
     */
    public void flush() {
        // We use the current user to indicate whether we're logged in or not.
        boolean bUserLoggedIn = WPUser.getCurrentUser() != null && WPUser.getCurrentUser().isFullyAuthenticated();

        // With no fully authenticated user, the entries are discarded rather than kept for later.
        if ((getEntryCount() > 0) && bUserLoggedIn) {
            // Save the entries
            String logString = buildLogXml();

            // Start a background task to upload the log entries.
            // Don't show the regular progress bar while we're doing this.
            CustomAsyncTask asyncTask = new CustomAsyncTask(null);
            asyncTask.setShowProgress(false);
            asyncTask.postBackground("logAudit", logString);
        }

        // Clear the log entries
        this.entries.clear();
    }

}
