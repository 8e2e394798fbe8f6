package epic.mychart.android.library.trackmyhealth.ui.sectionheaders;

import android.content.Context;

import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

/**
 * A reading-list item that is shown as the header of the readings of one day.
 */
public class FlowsheetReadingSectionHeader extends FlowsheetReading {

    /**
     * Extends FlowsheetReading only so it can share FlowsheetRowDetailAdapter's list.
     */
    public FlowsheetReadingSectionHeader(Date date) {
        setInstantTaken(date);
    }

    public String getTitle(Context context) {
        return DateUtil.formatDateWithType(context, getInstantTaken(), DateUtil.DateFormatType.LONG);
    }
}
