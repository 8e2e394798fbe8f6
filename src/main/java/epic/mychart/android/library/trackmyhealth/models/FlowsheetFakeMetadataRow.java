package epic.mychart.android.library.trackmyhealth.models;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.graphics.GraphLegend;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetRowValueType;
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom-list row that exists only in the app: the metadata of a base row's reading (the meal
 * time of a blood glucose reading, the test type of a VO2 max reading). Its values are sent as the
 * base reading's strict metadata, never as readings of their own.
 */
public class FlowsheetFakeMetadataRow extends FlowsheetRow {
    private final FlowsheetRow baseRow;

    public FlowsheetFakeMetadataRow(Context context, GraphLegend.MetadataType metadataType, FlowsheetRow baseRow) {
        this.baseRow = baseRow;
        setValueType(FlowsheetRowValueType.CUSTOM_LIST);
        List<CustomListOption> options = new ArrayList<>();
        if (metadataType == GraphLegend.MetadataType.BLOOD_GLUCOSE) {
            // The id is the row id of the metadata readings built from stored readings.
            setId("bloodGlucose");
            setName(context.getString(R.string.wp_tmh_metadata_blood_glucose_row));
            for (MetadataValues.BloodGlucoseMealTime value : MetadataValues.BloodGlucoseMealTime.values()) {
                options.add(getCustomListValue(context, value.toString(), metadataType));
            }
        } else {
            setId("VO2MaxTestType");
            setName(context.getString(R.string.wp_tmh_metadata_vo2max_row));
            for (MetadataValues.VO2MaxTestType value : MetadataValues.VO2MaxTestType.values()) {
                options.add(getCustomListValue(context, value.toString(), metadataType));
            }
        }
        setCustomLists(options);
    }

    public FlowsheetRow getBaseRow() {
        return baseRow;
    }

    /**
     * The option for a stored metadata value, shown with its display text.
     */
    public static CustomListOption getCustomListValue(Context context, String metadataValue, GraphLegend.MetadataType metadataType) {
        MetadataValues.StrictMetadataKey key = metadataType == GraphLegend.MetadataType.BLOOD_GLUCOSE
                ? MetadataValues.StrictMetadataKey.BloodGlucoseMealTime
                : MetadataValues.StrictMetadataKey.VO2MaxTestType;
        return new CustomListOption(MetadataValues.getDisplayString(context, key, metadataValue), metadataValue);
    }
}
