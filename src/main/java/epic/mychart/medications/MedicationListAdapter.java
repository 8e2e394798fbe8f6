/*
 * Binds each Medication to a list row through a ListItemHolder. The row shows the display name as
 * its title, a description or pending-update note as subtext, and an icon for pending updates or
 * refillable medications. The refill flag passed at construction decides whether refillable rows
 * can get an icon.
 */
package epic.mychart.medications;

import android.content.Context;
import android.view.View;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.customadapters.ListItemHolder;

import java.util.List;

/**
 * A custom list item adapter for a list of medications.
 */
public class MedicationListAdapter extends ListItemAdapter<Medication> {

    private final boolean allowRxRefill;

    public MedicationListAdapter(Context context, List<Medication> medications, boolean allowRxRefill) {
        super(context, medications);
        this.allowRxRefill = allowRxRefill;
    }

    protected void setViewFromHolder(int position, Medication aData, Object holder, Context context) {
        ListItemHolder listItemholder = (ListItemHolder) holder;
        String productName = MedicationDisplayManager.getDisplayName(aData);
        listItemholder.text.setText(productName);
        String subText = MedicationDisplayManager.getMedicationDescription(aData, this.context);
        // A non-empty description wins. The update-available note shows only when the description
        // is empty, and with neither the subtext line is removed from the layout.
        if( subText.length() > 0 ) {
            listItemholder.detailedText.setText(subText);
            listItemholder.detailedText.setVisibility(View.VISIBLE);
        } else if (aData.hasPendingUpdate()) { // If has pending update, show that
            listItemholder.detailedText.setText(R.string.medicationbody_updateAvailable);
            listItemholder.detailedText.setVisibility(View.VISIBLE);
        } else { // No subtext
            listItemholder.detailedText.setVisibility(View.GONE);
        }
        
        // A pending update shows the warning icon even for a refillable medication. The refill
        // icon needs both the adapter flag and canRefill.
        if (aData.hasPendingUpdate()) {
            listItemholder.icon.setImageResource(R.drawable.icon_warning);
            listItemholder.icon.setVisibility(View.VISIBLE);
        } else if (allowRxRefill && aData.canRefill()) {
            listItemholder.icon.setImageResource(R.drawable.refillable);
            listItemholder.icon.setVisibility(View.VISIBLE);
        } else {
            listItemholder.icon.setVisibility(View.GONE);
        }
        // The holder's date field is always hidden for medication rows.
        listItemholder.date.setVisibility(View.GONE);
    }

    /**
     * Wraps the row view in a ListItemHolder, the type that setViewFromHolder casts its holder
     * argument back to.
     */
    protected Object getHolder(View view) {
        return new ListItemHolder(view);
    }
}
