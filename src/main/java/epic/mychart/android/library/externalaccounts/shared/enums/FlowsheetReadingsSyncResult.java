/*
 * Lists the outcomes of sending flowsheet readings to the server, each paired with the string used
 * on the wire. toSyncResult parses that string, getErrorMessage turns an outcome into user-facing
 * text, and the two boolean methods decide whether readings are retried and whether the last sync
 * date advances.
 */
package epic.mychart.android.library.externalaccounts.shared.enums;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

public enum FlowsheetReadingsSyncResult {
    SUCCESS("SUCCESS"),
    FAILURE("FAILURE"),
    /**
     * Wire strings can differ from the constant names, as with PARTIAL-SUCCESS here and BADVERSION
     * below.
     */
    PARTIAL_SUCCESS("PARTIAL-SUCCESS"),
    INVALID_DATA("INVALID-DATA"),
    TIMEOUT("TIMEOUT"),
    DISCONNECTED("DISCONNECTED"),
    BAD_VERSION("BADVERSION"),
    NO_NETWORK("NO-NETWORK"),
    NETWORK_ERROR("NETWORK-ERROR"),
    SERVER_ERROR("SERVER-ERROR"),
    UNKNOWN_ERROR("UNKNOWN-ERROR");

    private final String _value;

    FlowsheetReadingsSyncResult(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    /**
     * Matches without regard to case, so "partial-success" gives PARTIAL_SUCCESS; null or any
     * unknown string falls through to FAILURE.
     */
    public static FlowsheetReadingsSyncResult toSyncResult(String s) {
        for(FlowsheetReadingsSyncResult result : FlowsheetReadingsSyncResult.values()) {
            if(result.getValue().equalsIgnoreCase(s)) {
                return result;
            }
        }
        return FAILURE;
    }

    /**
     * Uses the proxy form of each message when proxy is non-empty, passing the app name and then
     * the proxy as format arguments; TIMEOUT shares the network-error text.
     */
    public String getErrorMessage(Context context, String proxy) {
        String appName = MyChartManager.getApplicationName(context);
        if(StringUtils.isNullOrEmpty(proxy)) {
            switch(this) {
                case FAILURE: return context.getString(R.string.wp_background_sync_failure_message, appName);
                case INVALID_DATA: return context.getString(R.string.wp_background_sync_invalid_data_message, appName);
                case PARTIAL_SUCCESS: return context.getString(R.string.wp_background_sync_partial_success_message, appName);
                case BAD_VERSION: return context.getString(R.string.wp_background_sync_upgrade_message, appName);
                case TIMEOUT:
                case NETWORK_ERROR: return context.getString(R.string.wp_background_sync_network_error_message, appName);
                case NO_NETWORK: return context.getString(R.string.wp_background_sync_no_network_message, appName);
                case SERVER_ERROR: return context.getString(R.string.wp_background_sync_server_error_message, appName);
                case UNKNOWN_ERROR: return context.getString(R.string.wp_background_sync_unknown_error_message, appName);
            }
        } else {
            switch(this) {
                case FAILURE: return context.getString(R.string.wp_background_sync_failure_message_proxy, appName, proxy);
                case INVALID_DATA: return context.getString(R.string.wp_background_sync_invalid_data_message_proxy, appName, proxy);
                case PARTIAL_SUCCESS: return context.getString(R.string.wp_background_sync_partial_success_message_proxy, appName, proxy);
                case BAD_VERSION: return context.getString(R.string.wp_background_sync_upgrade_message_proxy, appName, proxy);
                case TIMEOUT:
                case NETWORK_ERROR: return context.getString(R.string.wp_background_sync_network_error_message_proxy, appName, proxy);
                case NO_NETWORK: return context.getString(R.string.wp_background_sync_no_network_message_proxy, appName, proxy);
                case SERVER_ERROR: return context.getString(R.string.wp_background_sync_server_error_message_proxy, appName, proxy);
                case UNKNOWN_ERROR: return context.getString(R.string.wp_background_sync_unknown_error_message_proxy, appName, proxy);
            }
        }
        // Reached for SUCCESS and DISCONNECTED, which have no message in either branch.
        return null;
    }

    /**
     * Every result but SUCCESS and INVALID_DATA retries, including PARTIAL_SUCCESS and
     * DISCONNECTED.
     */
    public boolean shouldRetryReadings() {
        return this != SUCCESS && this != INVALID_DATA;
    }

    /**
     * The sync date moves forward only when at least some readings were accepted.
     */
    public boolean shouldUpdateSyncDate() {
        return this == SUCCESS || this == PARTIAL_SUCCESS;
    }
}
