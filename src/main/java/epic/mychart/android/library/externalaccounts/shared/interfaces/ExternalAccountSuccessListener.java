/*
 * Callback for an external account operation that either succeeds or fails with an error.
 */
package epic.mychart.android.library.externalaccounts.shared.interfaces;

import epic.mychart.android.library.customobjects.MyChartError;

/**
 * The methods of the ExternalAccountSuccessListener.
 */

public interface ExternalAccountSuccessListener {
    void onSucceeded();
    void handleFailure(MyChartError error);
}
