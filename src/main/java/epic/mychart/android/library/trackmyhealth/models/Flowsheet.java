/*
 * Models one flowsheet built either by parse from its XML element or from a Parcel written by
 * writeToParcel, with both Parcel sides handling fields in the same order. Its rows and row groups
 * are appended lists. getRowMap indexes rows by id on first use, prepare adds synthetic blood
 * glucose and VO2 max metadata rows to that same cached map, and clearCachedData drops the map so
 * the next getRowMap rebuilds it from rows alone. The start and end dates decide isActive and so
 * whether readings may be added, and hasRowKinds answers pairs of row type codes.
 */
package epic.mychart.android.library.trackmyhealth.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.graphics.GraphLegend;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A flowsheet (an episode the patient records readings in): its rows, their grouping and its dates.
 * Filled from XML ("Flowsheet" list items and "FlowsheetInfo") or from a Parcel.
 */
public class Flowsheet implements IParcelable {
    private String episodeId;
    private String name;
    /**
     * Starts as an empty string and parse keeps it empty for missing text, so XML-built flowsheets
     * give text rather than null.
     */
    private String instructions = "";
    private Date startDate;
    private Date endDate;
    private boolean byDay;
    private boolean allowsPastReadingDates;
    /**
     * Final and filled by addAll, so a second Rows or RowGroups element in the XML appends rather
     * than replaces.
     */
    private final List<FlowsheetRow> rows = new ArrayList<>();
    private final List<FlowsheetRowGroup> rowGroups = new ArrayList<>();
    /**
     * The rows by id, with the metadata rows added by prepare. Built on first use.
     */
    private Map<String, FlowsheetRow> rowMap;

    public Flowsheet() {
    }

    public Flowsheet(Parcel data) {
        episodeId = data.readString();
        name = data.readString();
        instructions = data.readString();
        startDate = DateUtil.getDateFromMillis(data.readLong());
        endDate = DateUtil.getDateFromMillis(data.readLong());
        // Both flags travel as one two-element array, index 0 byDay and index 1
        // allowsPastReadingDates, matching writeToParcel.
        boolean[] bools = new boolean[2];
        data.readBooleanArray(bools);
        byDay = bools[0];
        allowsPastReadingDates = bools[1];
        // Lists are read last, in the same order writeToParcel writes them: rows, then row groups.
        data.readTypedList(rows, FlowsheetRow.CREATOR);
        data.readTypedList(rowGroups, FlowsheetRowGroup.CREATOR);
    }

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        int level;
        do {
            level = parser.next();
            if (level == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "episodeid":
                        // The episode id is taken as is, unlike name, which has XML entities
                        // converted.
                        episodeId = parser.nextText();
                        break;
                    case "name":
                        name = XmlUtils.convertXmlEntities(parser.nextText(), true);
                        break;
                    case "instructions":
                        String text = parser.nextText();
                        // Instructions arrive as HTML and are kept as the plain text Html.fromHtml
                        // yields.
                        instructions = StringUtils.isNullOrEmpty(text) ? "" : Html.fromHtml(text).toString();
                        break;
                    case "startdate":
                        startDate = parseDate(parser.nextText());
                        break;
                    case "enddate":
                        endDate = parseDate(parser.nextText());
                        break;
                    case "isbyday":
                        byDay = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "allowspastreadingdates":
                        allowsPastReadingDates = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "rows":
                        rows.addAll(XmlUtils.readObject(parser, "FlowsheetRow", "Rows", FlowsheetRow.class).getItems());
                        break;
                    case "rowgroups":
                        rowGroups.addAll(XmlUtils.readObject(parser, "FlowsheetRowGroup", "RowGroups", FlowsheetRowGroup.class).getItems());
                        break;
                }
            }
        } while (XmlUtils.isInsideElement(parser, level, tagName));
    }

    private static Date parseDate(String text) {
        // Empty or missing date text gives null, which isActive treats as an open end.
        return StringUtils.isNullOrEmpty(text) ? null : DateUtil.parseServerDate(text);
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public String getName() {
        return name;
    }

    public String getInstructions() {
        return instructions;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * By-day flowsheets take one set of readings a day; the others one a date and time.
     */
    public boolean isByDay() {
        return byDay;
    }

    public boolean allowsPastReadingDates() {
        return allowsPastReadingDates;
    }

    /**
     * Active between its start and end dates; a missing date leaves that side open.
     */
    public boolean isActive() {
        Date now = new Date();
        // Both ends are inclusive: a start equal to now still counts, while an end date earlier
        // than now, or a start later than now, makes it inactive.
        return (startDate == null || !startDate.after(now)) && (endDate == null || !endDate.before(now));
    }

    public boolean canAddReadings() {
        return isActive();
    }

    /**
     * Headers name the groups, so they are shown only when there is more than one group.
     */
    public boolean hasGroupHeaders() {
        // Zero or one group gives no headers.
        return rowGroups.size() > 1;
    }

    /**
     * Both blood pressure rows (systolic 32007 and diastolic 32008) are in the flowsheet.
     */
    public boolean hasBloodPressure() {
        return hasRowKinds(32007, 32008);
    }

    /**
     * Both insulin delivery rows (basal 32064 and bolus 32065) are in the flowsheet.
     */
    public boolean hasInsulinDelivery() {
        return hasRowKinds(32064, 32065);
    }

    private boolean hasRowKinds(int firstTypeCode, int secondTypeCode) {
        // One pass sets a flag per code; for rows with codes 32007 and 32012 only the first flag
        // is set, so the result is false.
        boolean first = false, second = false;
        for (FlowsheetRow row : rows) {
            first |= row.getTypeCode() == firstTypeCode;
            second |= row.getTypeCode() == secondTypeCode;
        }
        return first && second;
    }

    public List<FlowsheetRow> getRows() {
        return rows;
    }

    public List<FlowsheetRowGroup> getRowGroups() {
        return rowGroups;
    }

    public Map<String, FlowsheetRow> getRowMap() {
        // Built once from rows; rows added afterwards are missing from it until clearCachedData,
        // and a duplicate id keeps the last row.
        if (rowMap == null) {
            rowMap = new HashMap<>();
            for (FlowsheetRow row : rows) {
                rowMap.put(row.getId(), row);
            }
        }
        return rowMap;
    }

    /**
     * Adds to the row map the metadata rows entered beside blood glucose (32012) rows of
     * date-and-time flowsheets and VO2 max (32069) rows, so their values can be told apart.
     */
    public void prepare(Context context) {
        // getRowMap builds the map if needed, so prepare adds to the same cached map callers later
        // read, and anything added is lost on clearCachedData.
        Map<String, FlowsheetRow> map = getRowMap();
        for (FlowsheetRow row : rows) {
            FlowsheetRow metadataRow = null;
            // Blood glucose gets a metadata row only on date-and-time flowsheets, while VO2 max
            // gets one regardless.
            if (row.getTypeCode() == 32012 && !isByDay()) {
                metadataRow = new FlowsheetFakeMetadataRow(context, GraphLegend.MetadataType.BLOOD_GLUCOSE, row);
            } else if (row.getTypeCode() == 32069) {
                metadataRow = new FlowsheetFakeMetadataRow(context, GraphLegend.MetadataType.VO2_MAX, row);
            }
            if (metadataRow != null) {
                map.put(metadataRow.getId(), metadataRow);
            }
        }
    }

    /**
     * Drops the row map built by getRowMap and prepare.
     */
    public void clearCachedData() {
        // The next getRowMap then rebuilds from rows alone, so prepare must run again to restore
        // the metadata rows.
        rowMap = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must mirror the Parcel constructor field by field.
        dest.writeString(episodeId);
        dest.writeString(name);
        dest.writeString(instructions);
        dest.writeLong(DateUtil.toMillis(startDate));
        dest.writeLong(DateUtil.toMillis(endDate));
        dest.writeBooleanArray(new boolean[]{byDay, allowsPastReadingDates});
        dest.writeTypedList(rows);
        dest.writeTypedList(rowGroups);
    }

    public static final Parcelable.Creator<Flowsheet> CREATOR = new Parcelable.Creator<Flowsheet>() {
        @Override
        public Flowsheet createFromParcel(Parcel in) {
            return new Flowsheet(in);
        }

        @Override
        public Flowsheet[] newArray(int size) {
            return new Flowsheet[size];
        }
    };
}
