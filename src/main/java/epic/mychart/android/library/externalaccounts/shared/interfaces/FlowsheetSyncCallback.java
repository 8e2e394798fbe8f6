package epic.mychart.android.library.externalaccounts.shared.interfaces;

import java.util.List;
import java.util.Map;

import epic.mychart.android.library.externalaccounts.shared.models.NewFlowsheetReading;

/**
 * Result of a FlowsheetSyncTask.
 */
public interface FlowsheetSyncCallback {

    /**
     * Readings were read from the source, mapped by row type, together with the page tokens to
     * continue from on the next sync.
     */
    void onReadingsCollected(Map<Integer, List<NewFlowsheetReading>> readings, Map<Integer, String> nextPageTokens);

    /**
     * No readings to post: success is true when the read worked but found nothing, false when it
     * failed.
     */
    void onNothingToSync(boolean success);
}
