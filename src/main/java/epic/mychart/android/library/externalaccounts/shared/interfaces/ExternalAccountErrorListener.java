package epic.mychart.android.library.externalaccounts.shared.interfaces;

import epic.mychart.android.library.customobjects.MyChartError;

/**
 * The listener for external accounts errors and messaging back to clients.
 */

public interface ExternalAccountErrorListener {
    /**
     * Receives either a plain message for display or a structured MyChartError.
     */
    void handleMessage(String message);
    void handleError(MyChartError e);
}
