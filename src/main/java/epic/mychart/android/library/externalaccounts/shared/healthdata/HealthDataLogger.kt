/*
 * Records health-data sync outcomes when a boolean preference is on: it builds a localized
 * message, passes it with the org ID to NotificationUtil.showHealthLinksError, and appends a
 * timestamped line to a text file for that source. The public log methods all follow one path:
 * check the preference (and a null context where the parameter allows it), format a string
 * resource with getSourceName, then notify and append. appendLogFile, readLogFile and clearLogFile
 * map a source to the same three file names under the MYCHART_EXTERNAL_PERMANENT path. For any
 * other source, appending and clearing do nothing and reading returns null. The object keeps no
 * fields of its own, so the files on disk are the only state the methods share.
 */
package epic.mychart.android.library.externalaccounts.shared.healthdata

import android.content.Context
import android.util.Log
import com.brivitra.patientengagement.core.utilities.DateUtil
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetMetricMapper
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.NotificationUtil
import epic.mychart.android.library.utilities.PreferenceStore
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.util.Calendar

/**
 * Class to log health data sync results and errors
 */
object HealthDataLogger {

    /**
     * Logs a sync error for a particular data point from the source
     */
    @JvmStatic
    fun logSyncError(context: Context?, metricId: Int, e: Exception, orgID: String, source: FlowsheetReadingExternalSource) {
        // The check comes before any formatting, so with the preference off nothing is built,
        // shown or written. A null context also skips everything silently.
        if (context != null && PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)) {
            // The format gets three arguments in this order: the metric display name from
            // FlowsheetMetricMapper, the exception's toString (class name plus message, if any),
            // and the source name.
            val errorMessage = context.getString(R.string.wp_health_data_sync_error_debug_message,
                                                    FlowsheetMetricMapper.getDisplayName(metricId, context),
                                                    e.toString(),
                                                    getSourceName(context, source))
            // The notification is raised before the file write is attempted, and IOExceptions from
            // that write are caught inside appendLogFile.
            NotificationUtil.showHealthLinksError(context, errorMessage, orgID)
            appendLogFile(context, errorMessage, source)
        }
    }

    /**
     * Logs a connection failure from the source
     */
    @JvmStatic
    fun logConnectionFailed(context: Context?, e: Exception, orgID: String, source: FlowsheetReadingExternalSource) {
        if (context != null && PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)) {
            // This format takes two arguments, the exception text and then the source name, with
            // no metric.
            val errorMessage = context.getString(R.string.wp_health_data_connection_failed_debug_message,
                                                    e.toString(),
                                                    getSourceName(context, source))
            NotificationUtil.showHealthLinksError(context, errorMessage, orgID)
            appendLogFile(context, errorMessage, source)
        }
    }

    /**
     * Logs that the Epic file for the source was disconnected
     */
    @JvmStatic
    fun logEpicFileDisconnected(context: Context, orgID: String, source: FlowsheetReadingExternalSource) {
        // The context parameter is non-null here, so only the preference gates the call.
        if (PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)) {
            val errorMessage = context.getString(R.string.wp_health_data_epic_file_disconnected_debug_message,
                                                 getSourceName(context, source))
            NotificationUtil.showHealthLinksError(context, errorMessage, orgID)
            appendLogFile(context, errorMessage, source)
        }
    }

    /**
     * Returns the display name for the provided source
     */
    private fun getSourceName(context: Context, source: FlowsheetReadingExternalSource): String {
        // Any source other than the three named constants gets a generic debug name. Messages for
        // such sources still read properly even though appendLogFile writes no file for them.
        val resId = when (source) {
            FlowsheetReadingExternalSource.GOOGLE_FIT -> R.string.wp_google_fit_name
            FlowsheetReadingExternalSource.HEALTH_CONNECT -> R.string.wp_health_connect_name
            FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY -> R.string.wp_bluetooth_name
            else -> R.string.wp_health_data_debug_name
        }
        return context.getString(resId)
    }

    /**
     * Logs a failure of the Epic file for the source
     */
    @JvmStatic
    fun logEpicFileFailed(context: Context, orgID: String, source: FlowsheetReadingExternalSource) {
        if (PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)) {
            val errorMessage = context.getString(R.string.wp_health_data_epic_file_failed_debug_message,
                                                 getSourceName(context, source))
            NotificationUtil.showHealthLinksError(context, errorMessage, orgID)
            appendLogFile(context, errorMessage, source)
        }
    }

    /**
     * Logs a sync failure where the data from the source was invalid
     */
    @JvmStatic
    fun logInvalidData(context: Context, orgID: String, source: FlowsheetReadingExternalSource) {
        if (PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)) {
            val errorMessage = context.getString(R.string.wp_health_data_sync_invalid_data_debug_message,
                                                 getSourceName(context, source))
            NotificationUtil.showHealthLinksError(context, errorMessage, orgID)
            appendLogFile(context, errorMessage, source)
        }
    }

    /**
     * Logs a partially successful sync from the source
     */
    @JvmStatic
    fun logPartialSuccess(context: Context, orgID: String, source: FlowsheetReadingExternalSource) {
        if (PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)) {
            // The partial-success and success cases use the same notification call as the error
            // cases, with only the string resource differing.
            val errorMessage = context.getString(R.string.wp_health_data_sync_partial_success_debug_message,
                                                 getSourceName(context, source))
            NotificationUtil.showHealthLinksError(context, errorMessage, orgID)
            appendLogFile(context, errorMessage, source)
        }
    }

    /**
     * Logs a successful sync from the source that had no data
     */
    @JvmStatic
    fun logSuccessNoData(context: Context?, orgID: String, source: FlowsheetReadingExternalSource) {
        if (context != null && PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)) {
            val errorMessage = context.getString(R.string.wp_health_data_sync_success_no_data_debug_message,
                                                 getSourceName(context, source))
            NotificationUtil.showHealthLinksError(context, errorMessage, orgID)
            appendLogFile(context, errorMessage, source)
        }
    }

    /**
     * Logs a successful sync from the source that had data
     */
    @JvmStatic
    fun logSuccessWithData(context: Context, orgID: String, source: FlowsheetReadingExternalSource) {
        if (PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)) {
            val errorMessage = context.getString(R.string.wp_health_data_sync_success_with_data_debug_message,
                                                 getSourceName(context, source))
            NotificationUtil.showHealthLinksError(context, errorMessage, orgID)
            appendLogFile(context, errorMessage, source)
        }
    }

    /**
     * Clears the log file for the provided source
     */
    fun clearLogFile(context: Context, source: FlowsheetReadingExternalSource) {
        // This mapping is repeated in readLogFile and appendLogFile, and the three must match or a
        // clear or read would touch a different file from the one written.
        val filename = when (source) {
            FlowsheetReadingExternalSource.GOOGLE_FIT -> "GoogleFitLogs.txt"
            FlowsheetReadingExternalSource.HEALTH_CONNECT -> "HealthConnectLogs.txt"
            FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY -> "BLELogs.txt"
            else -> null
        } ?: return

        val path = FileUtil.FileType.MYCHART_EXTERNAL_PERMANENT.getPath(context)
        val file = File(path, filename)
        // Only an existing file is truncated, so a missing file is not created here.
        if (file.exists()) {
            try {
                // Constructing a PrintWriter on a File truncates it to zero length, and closing
                // after writing an empty string leaves an empty file. A FileNotFoundException,
                // such as an unwritable file, only reaches logcat.
                val writer = PrintWriter(file)
                writer.write("")
                writer.close()
            } catch (e: FileNotFoundException) {
                Log.e("MyChart", e.toString())
            }
        }
    }

    /**
     * Prints a log message to logcat and, if health data syncing logs are enabled,
     * appends it to the Bluetooth log file.
     */
    fun logBluetooth(message: String) {
        // The logcat line is written whatever the preference says, unlike the file entry below.
        Log.i("MyChartBLE", message)

        if (PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)) {
            // When no application context is set, the message goes only to logcat.
            MyChartManager.applicationContext?.let {
                appendLogFile(it, message, FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY)
            }
        }
    }

    /**
     * Reads and returns the log file for the provided source
     */
    fun readLogFile(context: Context, source: FlowsheetReadingExternalSource): String? {
        val filename = when (source) {
            FlowsheetReadingExternalSource.GOOGLE_FIT -> "GoogleFitLogs.txt"
            FlowsheetReadingExternalSource.HEALTH_CONNECT -> "HealthConnectLogs.txt"
            FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY -> "BLELogs.txt"
            else -> null
        } ?: return null

        val path = FileUtil.FileType.MYCHART_EXTERNAL_PERMANENT.getPath(context)
        val file = File(path, filename)
        // The result stays null when the file is missing or unreadable. Callers therefore get null
        // both for an unmapped source and for an I/O failure.
        var str: String? = null
        try {
            // readLines splits on line terminators and joinToString rejoins with "\n" and no
            // trailing newline, so a file holding "a\nb\n" comes back as "a\nb". A missing file
            // throws FileNotFoundException, which the IOException catch covers, and use closes the
            // reader either way.
            file.bufferedReader().use { reader ->
                str = reader.readLines().joinToString("\n")
            }
        } catch (e: IOException) {
            Log.e("MyChart", e.toString())
        }
        return str
    }

    /**
     * Appends to a log file for the provided source
     */
    fun appendLogFile(context: Context, message: String, source: FlowsheetReadingExternalSource) {

        val filename = when (source) {
            FlowsheetReadingExternalSource.GOOGLE_FIT -> "GoogleFitLogs.txt"
            FlowsheetReadingExternalSource.HEALTH_CONNECT -> "HealthConnectLogs.txt"
            FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY -> "BLELogs.txt"
            else -> null
        } ?: return

        val path = FileUtil.FileType.MYCHART_EXTERNAL_PERMANENT.getPath(context)
        val file = File(path, filename)
        // The directory chain is created before the stream opens. Without it, opening the file in
        // a missing directory throws FileNotFoundException and the entry is lost to the catch
        // below.
        path.mkdirs()

        // Calendar.getInstance holds the current moment in the default time zone, and that same
        // zone is passed to the formatter so the stamp matches local time.
        val dateTime = Calendar.getInstance()
        // Each entry reads "<formatted date and time> : <message>", using the medium month, date,
        // year, hours, minutes and seconds style.
        val log = DateUtil.formatDate(dateTime.getTime(),
                             DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR_HOURS_MINUTES_SECONDS,
                             dateTime.getTimeZone()) + " : " + message

        try {
            // Append mode keeps earlier entries, and newLine adds the platform line separator, so
            // each call adds one line unless the message itself contains line breaks. use flushes
            // and closes the writer even when a write throws.
            FileOutputStream(file, true).bufferedWriter().use { writer ->
                writer.write(log)
                writer.newLine()
            }
        } catch (e: IOException) {
            // Write failures reach only logcat, so callers are never told that an entry was
            // dropped.
            Log.e("MyChart", e.toString())
        }
    }
}
