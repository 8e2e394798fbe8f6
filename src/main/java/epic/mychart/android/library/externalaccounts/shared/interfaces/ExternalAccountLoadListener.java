/*
 * Callback for an external account load that either completes or fails with an error.
 */
package epic.mychart.android.library.externalaccounts.shared.interfaces;

import epic.mychart.android.library.customobjects.MyChartError;

/**
 * The methods of the ExternalAccountLoadListener.
 */

public interface ExternalAccountLoadListener {
    void onLoaded();
    void handleFailure(MyChartError error);
}
