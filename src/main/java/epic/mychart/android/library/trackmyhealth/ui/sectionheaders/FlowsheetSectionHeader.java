package epic.mychart.android.library.trackmyhealth.ui.sectionheaders;

import epic.mychart.android.library.trackmyhealth.models.Flowsheet;

/**
 * A flowsheet list item that is shown as a section header with the given text.
 */
public class FlowsheetSectionHeader extends Flowsheet
{
    private final String text;

    /**
     * Extends Flowsheet only so it can share FlowsheetAdapter's list, where getItemViewType picks
     * it out by type.
     */
    public FlowsheetSectionHeader(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
