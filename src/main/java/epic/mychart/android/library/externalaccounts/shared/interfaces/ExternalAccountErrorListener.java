package epic.mychart.android.library.externalaccounts.shared.interfaces;

import epic.mychart.android.library.customobjects.MyChartError;

/**
 * The listener for external accounts errors and messaging back to clients.
 */

public interface ExternalAccountErrorListener {
    /**
     * Receives either the new link id once the link succeeded or a structured MyChartError.
     */
    void onLinkSucceeded(String linkId);
    void handleError(MyChartError e);
}
