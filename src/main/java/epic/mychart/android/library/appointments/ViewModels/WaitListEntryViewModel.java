/*
 * Wraps a wait-list entry as a list item whose text comes from
 * AppointmentDisplayManager.getWaitListOfferText.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.DisplayText;

public class WaitListEntryViewModel implements ItemViewModel {
    private DisplayText text;

    public WaitListEntryViewModel(final WaitListEntry waitListEntry) {
        // The text is computed on every read with the caller's Context from the entry held here,
        // so it follows the entry's state at that moment.
        this.text = new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
            @Override
            public String getText(Context context) {
                return AppointmentDisplayManager.getWaitListOfferText(context, waitListEntry);
            }
        });
    }

    public String getText(Context context) {
        return text == null ? null : text.getText(context);
    }
}
