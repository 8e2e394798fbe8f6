/*
 * Describes one flowsheet row, the definition that readings are checked and graphed against. It
 * holds the type code, value type, unit, decimals, value limits, custom list options, accumulation
 * periods and graph types. A row is filled from a server XML element by parse, copied field by
 * field, or moved through an Android Parcel whose read and write orders must match. Limits use -1
 * as the unset marker, and the has... checks count any value of zero or above as set. The
 * type-code and value-type checks classify the row and choose which graph type is drawn.
 */
package epic.mychart.android.library.trackmyhealth.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.graphics.GraphView;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetRowValueType;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FlowsheetRow implements IParcelable {
    /**
     * These final lists are filled in place by parse and setCustomLists, and their getters hand
     * them out live, so callers see and can change the row's own contents.
     */
    private final List accumulationPeriods;
    private final List customLists;
    private int typeCode;
    private int decimals;
    private final List graphTypes;
    private String id;
    private String instructions;
    /**
     * -1 marks an unset limit. A parsed maxvalue of 0, for example, makes hasMaxValue true, while
     * the default -1 keeps it false.
     */
    private double maxValue = -1.0D;
    private double minValue = -1.0D;
    private String name;
    private String unit;
    private FlowsheetRowValueType valueType;
    private double warningMaxValue = -1.0D;
    private double warningMinValue = -1.0D;
    /**
     * Both start empty, so getRowLabel and getTitle fall back to the id and the name until they
     * are set.
     */
    private String rowLabel = "";
    private String title = "";

    public FlowsheetRow() {
        accumulationPeriods = new ArrayList();
        customLists = new ArrayList();
        graphTypes = new ArrayList();
    }

    /**
     * The three lists become the source's own list objects, not copies; the other fields are
     * copied by value or reference.
     */
    public FlowsheetRow(FlowsheetRow source) {
        accumulationPeriods = source.getAccumulationPeriods();
        customLists = source.getCustomLists();
        typeCode = source.getTypeCode();
        decimals = source.getDecimals();
        graphTypes = source.getGraphTypes();
        id = source.getId();
        instructions = source.getInstructions();
        maxValue = source.getMaxValue();
        minValue = source.getMinValue();
        name = source.getName();
        unit = source.getUnit();
        valueType = source.getValueType();
        warningMaxValue = source.getWarningMaxValue();
        warningMinValue = source.getWarningMinValue();
        rowLabel = source.getRowLabel();
        title = source.getTitle();
    }

    /**
     * Reads in the same order writeToParcel writes; custom list entries are restored with
     * CustomListOption's class loader.
     */
    public FlowsheetRow(Parcel data) {
        accumulationPeriods = new ArrayList();
        customLists = new ArrayList();
        graphTypes = new ArrayList();

        data.readStringList(accumulationPeriods);

        data.readList(customLists, CustomListOption.class.getClassLoader());

        typeCode = data.readInt();

        decimals = data.readInt();

        data.readStringList(graphTypes);

        id = data.readString();

        instructions = data.readString();

        maxValue = data.readDouble();

        minValue = data.readDouble();

        name = data.readString();

        unit = data.readString();

        valueType = FlowsheetRowValueType.toRowValueType(data.readInt());

        warningMaxValue = data.readDouble();

        warningMinValue = data.readDouble();

        rowLabel = data.readString();

        title = data.readString();
    }

    /**
     * HTML in the description is rendered to plain text through Html.fromHtml. A null or empty
     * description stores "" instead, while a row whose XML has no instructions tag keeps null.
     */
    private void setInstructions(final String description) {
        if (!StringUtils.isNullOrEmpty(description)) {
            instructions = Html.fromHtml(description).toString();
        } else {
            instructions = "";
        }
    }

    protected void setName(String name) {
        this.name = name;
    }

    private void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    private void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    private void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    private void setWarningMaxValue(double warningMaxValue) {
        this.warningMaxValue = warningMaxValue;
    }

    private void setWarningMinValue(double warningMinValue) {
        this.warningMinValue = warningMinValue;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public int getDecimals() {
        return decimals;
    }

    /**
     * Loops over parser events until XmlUtils.isInsideElement reports that tagName has closed.
     * Child names are lowercased, so matching ignores case, and unmatched tags are skipped.
     */
    @Override
    public void parse(XmlPullParser parser, String tagName)
            throws IOException, XmlPullParserException {
        int level;
        do {
            level = parser.next();
            if (level == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "accumulationperiods":
                        XmlUtils.readStrings(parser, level, accumulationPeriods, "AccumulationPeriods");
                        break;
                    case "customlist":
                        // The CustomList element is read as a wrapper object, and its items
                        // replace the current options.
                        setCustomLists(XmlUtils.readObject(parser, "CustomListOption", "CustomList", CustomListOption.class).getItems());
                        break;
                    case "datatype":
                        setTypeCode(FlowsheetUtils.parseIntOrDefault(parser.nextText()));
                        break;
                    case "decimals":
                        setDecimals(FlowsheetUtils.parseIntOrDefault(parser.nextText()));
                        break;
                    case "graphtypes":
                        XmlUtils.readStrings(parser, level, graphTypes, "GraphTypes");
                        break;
                    case "id":
                        setId(parser.nextText());
                        break;
                    case "instructions":
                        setInstructions(parser.nextText());
                        break;
                    case "maxvalue":
                        setMaxValue(FlowsheetUtils.parseDoubleOrDefault(parser.nextText()));
                        break;
                    case "minvalue":
                        setMinValue(FlowsheetUtils.parseDoubleOrDefault(parser.nextText()));
                        break;
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "unit":
                        setUnit(parser.nextText());
                        break;
                    case "valuetype":
                        setValueType(FlowsheetRowValueType.toRowValueType(FlowsheetUtils.parseIntOrDefault(parser.nextText())));
                        break;
                    case "warningmaxvalue":
                        setWarningMaxValue(FlowsheetUtils.parseDoubleOrDefault(parser.nextText()));
                        break;
                    case "warningminvalue":
                        setWarningMinValue(FlowsheetUtils.parseDoubleOrDefault(parser.nextText()));
                        break;
                }
            }
        } while (XmlUtils.isInsideElement(parser, level, tagName));
    }

    protected void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Non-numeric rows always get POINT. Numeric rows with type code 32012 get LINE whatever
     * graphTypes holds. Other numeric rows take the first graphTypes entry through
     * GraphType.getEnum, or LINE when the list is empty.
     */
    public GraphView.GraphType getGraphType() {
        if (!isNumeric()) {
            return GraphView.GraphType.POINT;
        }
        if (getTypeCode() == 32012) {
            return GraphView.GraphType.LINE;
        }
        if (!graphTypes.isEmpty()) {
            return GraphView.GraphType.getEnum((String) graphTypes.get(0));
        }
        return GraphView.GraphType.LINE;
    }

    public List getGraphTypes() {
        return graphTypes;
    }

    public String getId() {
        return id;
    }

    public String getInstructions() {
        return instructions;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public FlowsheetRowValueType getValueType() {
        return valueType;
    }

    public String getUnit() {
        return unit;
    }

    public double getWarningMaxValue() {
        return warningMaxValue;
    }

    public boolean hasMaxValue() {
        return maxValue >= 0;
    }

    public boolean hasMinValue() {
        return minValue >= 0;
    }

    public double getWarningMinValue() {
        return warningMinValue;
    }

    public boolean hasWarningMaxValue() {
        return warningMaxValue >= 0;
    }

    /**
     * Only the first accumulation period is checked: a list starting with "3" gives true, while an
     * empty list or one like ["2", "3"] gives false.
     */
    public boolean hasThreeAccumulationPeriod() {
        boolean result = false;
        if (accumulationPeriods != null && !accumulationPeriods.isEmpty()) {
            result = accumulationPeriods.get(0).equals("3");
        }
        return result;
    }

    public boolean hasWarningMinValue() {
        return warningMinValue >= 0;
    }

    /**
     * Likewise checks only the first graph type, comparing it with "2".
     */
    public boolean hasSecondGraphType() {
        boolean result = false;
        if (getGraphTypes() != null && !getGraphTypes().isEmpty()) {
            result = getGraphTypes().get(0).equals("2");
        }
        return result;
    }

    public List getAccumulationPeriods() {
        return accumulationPeriods;
    }

    /**
     * Uses the same code as FlowsheetReading.isBasal, so a basal row and its readings agree on the
     * type.
     */
    public boolean isBasalRow() {
        return getTypeCode() == 32064;
    }

    public boolean isBolusRow() {
        return getTypeCode() == 32065;
    }

    public boolean isCustomList() {
        return getValueType() == FlowsheetRowValueType.CUSTOM_LIST;
    }

    public boolean isDiastolicRow() {
        return getTypeCode() == 32008;
    }

    public boolean isNumeric() {
        return getValueType() == FlowsheetRowValueType.NUMERIC;
    }

    public void setValueType(FlowsheetRowValueType valueType) {
        this.valueType = valueType;
    }

    public boolean isString() {
        return getValueType() == FlowsheetRowValueType.STRING;
    }

    public boolean isSystolicRow() {
        return getTypeCode() == 32007;
    }

    public void setRowLabel(String rowLabel) {
        this.rowLabel = rowLabel;
    }

    /**
     * Replaces the contents in place instead of reassigning the field, so the change also reaches
     * any row that shares this list through the copy constructor.
     */
    public void setCustomLists(List customOptions) {
        customLists.clear();
        customLists.addAll(customOptions);
    }

    /**
     * Falls back to the id when no label is set or the label is empty; getTitle does the same with
     * the name.
     */
    public String getRowLabel() {
        if (StringUtils.isNullOrEmpty(rowLabel)) {
            return getId();
        }
        return rowLabel;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return (StringUtils.isNullOrEmpty(title)) ? getName() : title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List getCustomLists() {
        return customLists;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor; valueType is stored as its int value and
     * mapped back with toRowValueType.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(accumulationPeriods);

        dest.writeList(customLists);

        dest.writeInt(typeCode);

        dest.writeInt(decimals);

        dest.writeStringList(graphTypes);

        dest.writeString(id);

        dest.writeString(instructions);

        dest.writeDouble(maxValue);

        dest.writeDouble(minValue);

        dest.writeString(name);

        dest.writeString(unit);

        dest.writeInt(valueType.getValue());

        dest.writeDouble(warningMaxValue);

        dest.writeDouble(warningMinValue);

        dest.writeString(rowLabel);

        dest.writeString(title);

    }

    public static final Parcelable.Creator<FlowsheetRow> CREATOR = new Parcelable.Creator<FlowsheetRow>() {
        @Override
        public FlowsheetRow createFromParcel(Parcel in) {
            return new FlowsheetRow(in);
        }

        @Override
        public FlowsheetRow[] newArray(int size) {
            return new FlowsheetRow[size];
        }
    };

    public String getName() {
        return name;
    }
}
