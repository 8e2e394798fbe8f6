package epic.mychart.android.library.messages;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the viewers a new message can be shared with, and the value sent for them.
 */
final class ViewerListBuilder {

    private ViewerListBuilder() {
    }

    /**
     * The viewers the user may choose from: none unless the setting makes them selectable, and
     * never the user or the patient themselves.
     */
    static List<MessageRecipient> getAvailableViewers(Context context,
                                                      ArrayList<MessageRecipient> viewers,
                                                      GetMessageViewersResponse.MessageViewerSetting messageViewerSetting,
                                                      GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting,
                                                      String userWpr,
                                                      String patientWpr) {
        if (messageViewerSetting != GetMessageViewersResponse.MessageViewerSetting.SELECTABLE) {
            return new ArrayList<>();
        }
        ArrayList<MessageRecipient> available = GetMessageViewersResponse.filterViewers(viewers, userWpr, patientWpr);
        for (MessageRecipient viewer : available) {
            viewer.updateDisplayName(context);
        }
        return available;
    }

    /**
     * A comma-separated list of the ids of the user, the patient and the chosen viewers (those of
     * the offered viewers that are selected).
     */
    static String buildViewersValue(List<MessageRecipient> selectedViewers, List<MessageRecipient> viewers, String userWpr, String patientWpr) {
        List<String> ids = new ArrayList<>();
        if (userWpr != null && !userWpr.isEmpty()) {
            ids.add(userWpr);
        }
        if (patientWpr != null && !patientWpr.isEmpty() && !ids.contains(patientWpr)) {
            ids.add(patientWpr);
        }
        for (MessageRecipient viewer : viewers) {
            for (MessageRecipient selected : selectedViewers) {
                if (selected.getObjectId().equals(viewer.getObjectId()) && !ids.contains(viewer.getObjectId())) {
                    ids.add(viewer.getObjectId());
                }
            }
        }
        return String.join(",", ids);
    }
}
