/*
 * Holds one flowsheet reading, filled from a server XML element by parse or rebuilt from an
 * Android Parcel. It gives the rows that group readings their type-code checks and value
 * formatting. When formatValue builds the text, valueType decides whether the numeric value, the
 * string value or the custom list option is used. Strict and loose metadata live in two enum-keyed
 * maps: parse fills the strict map from its element, and the loose map gains an entry only through
 * setExternalSource. writeToParcel and the Parcel constructor must keep the same field order for a
 * round trip to work.
 */
package epic.mychart.android.library.trackmyhealth.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetRowValueType;
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.NumberUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FlowsheetReading implements IParcelable, java.io.Serializable {
    private final int baseCode = 2;
    private final int altCode = 5;

    private boolean abnormal;
    private CustomListOption customList;
    private boolean editable;
    private Date instantTaken;
    private int line;
    private double numericValue;
    private int typeCode;
    private FlowsheetReadingExternalSource externalSource = FlowsheetReadingExternalSource.UNKNOWN;
    private Date originalInstantTaken;
    private String rowId;
    private String stringValue;
    private FlowsheetRowValueType valueType;
    private FlowsheetReadingUnit unit;
    /**
     * Keyed by StrictMetadataKey with string values, but declared as a raw Map, so readers cast
     * keys and values on the way out, as getFirstMetadataString does.
     */
    private Map strictMetadata = new HashMap<MetadataValues.StrictMetadataKey, String>();
    /**
     * Keyed by LooseMetadataKey. Among the setters, only setExternalSource adds to it, storing the
     * external source name.
     */
    private Map looseMetadata = new HashMap<MetadataValues.LooseMetadataKey, String>();

    /**
     * Starts with an empty CustomListOption, so getCustomListName and getCustomListDisplay have an
     * object to call even when the XML has no custom list value.
     */
    public FlowsheetReading() {
        customList = new CustomListOption();
    }

    /**
     * A field-by-field copy that shares the custom list option, both Date objects and both
     * metadata maps with the source instead of duplicating them. A later put into either map
     * therefore shows up in both readings.
     */
    public FlowsheetReading(FlowsheetReading reading) {
        customList = reading.getCustomList();
        typeCode = reading.getTypeCode();
        externalSource = reading.getExternalSource();
        instantTaken = reading.getInstantTaken();
        abnormal = reading.isAbnormal();
        editable = reading.isEditable();
        line = reading.getLine();
        numericValue = reading.getNumericValue();
        unit = reading.getUnit();
        originalInstantTaken = reading.getOriginalInstantTaken();
        rowId = reading.getRowId();
        stringValue = reading.getStringValue();
        valueType = reading.getValueType();
        strictMetadata = reading.getStrictMetadata();
        looseMetadata = reading.getLooseMetadata();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    public FlowsheetReading(Parcel data) {
        customList = data.readParcelable(CustomListOption.class.getClassLoader());
        typeCode = data.readInt();

        externalSource = FlowsheetReadingExternalSource.getExternalSource(data.readInt());

        instantTaken = DateUtil.getDateFromMillis(data.readLong());

        // The two flags travel as one boolean array, with abnormal at index 0 and editable at
        // index 1, matching the array built in writeToParcel.
        boolean[] bools = new boolean[2];
        data.readBooleanArray(bools);
        abnormal = bools[0];
        editable = bools[1];

        line = data.readInt();

        numericValue = data.readDouble();

        originalInstantTaken = DateUtil.getDateFromMillis(data.readLong());

        rowId = data.readString();

        stringValue = data.readString();

        valueType = FlowsheetRowValueType.toRowValueType(data.readInt());

        // readMap adds into the map it is given, so each field gets a new HashMap before the
        // entries are read into it.
        strictMetadata = new HashMap<MetadataValues.StrictMetadataKey, String>();
        data.readMap(strictMetadata, HashMap.class.getClassLoader());

        looseMetadata = new HashMap<MetadataValues.LooseMetadataKey, String>();
        data.readMap(looseMetadata, HashMap.class.getClassLoader());
    }

    /**
     * Besides storing the source, records its name under the ExternalSourceName loose key, but
     * only for GOOGLE_FIT and HEALTH_CONNECT. For any other source nothing is written, and a name
     * already in the map stays.
     */
    public void setExternalSource(FlowsheetReadingExternalSource externalSource) {
        this.externalSource = externalSource;
        String source = null;
        switch (externalSource) {
            case GOOGLE_FIT:
                source = MetadataValues.ExternalSourceName.GoogleFit.toString();
                break;
            case HEALTH_CONNECT:
                source = MetadataValues.ExternalSourceName.HealthConnect.toString();
                break;
        }

        if (source != null) {
            looseMetadata.put(MetadataValues.LooseMetadataKey.ExternalSourceName, source);
        }
    }

    public void setValueType(FlowsheetRowValueType valueType) {
        this.valueType = valueType;
    }

    /**
     * Converts string keys to StrictMetadataKey and drops any key that getEnum maps to null, so
     * unknown server keys never reach the map. Entries already present stay unless the same key
     * overwrites them.
     */
    private void setStrictMetadata(Map<String, String> map) {
        for (String key : map.keySet()) {
            MetadataValues.StrictMetadataKey metadataKey = MetadataValues.StrictMetadataKey.getEnum(key);
            if (metadataKey != null) {
                strictMetadata.put(metadataKey, map.get(key));
            }
        }
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public void setInstantTaken(Date instantTaken) {
        this.instantTaken = instantTaken;
    }

    public void setNumericValue(double value) {
        numericValue = value;
    }

    public void setStringValue(String value) {
        stringValue = value;
    }

    public void setCustomList(CustomListOption customList) {
        this.customList = customList;
    }

    public void setOriginalInstantTaken(Date originalInstantTaken) {
        this.originalInstantTaken = originalInstantTaken;
    }

    public void setRowId(String rId) {
        rowId = rId;
    }

    private void setAbnormal(boolean abnormal) {
        this.abnormal = abnormal;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    private void setLine(int line) {
        this.line = line;
    }

    public FlowsheetReadingExternalSource getExternalSource() {
        return externalSource;
    }

    /**
     * @return Instant that this {@link FlowsheetReading} was taken
     */
    public Date getInstantTaken() {
        return instantTaken;
    }

    public int getLine() {
        return line;
    }

    public Map getLooseMetadata() {
        return looseMetadata;
    }

    /**
     * Steps through parser events until XmlUtils.isInsideElement reports that tagName has closed.
     * Child tag names are lowercased before matching, so case does not matter, and tags without a
     * case are skipped. A field whose tag is absent keeps its earlier value.
     */
    @Override
    public void parse(XmlPullParser parser, String tagName)
            throws IOException, XmlPullParserException {
        int level;
        do {
            level = parser.next();
            if (level == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "customlistvalue":
                        CustomListOption option = new CustomListOption();
                        option.parse(parser, "CustomListValue");
                        setCustomList(option);
                        break;
                    case "datatype":
                        setTypeCode(FlowsheetUtils.parseIntOrDefault(parser.nextText()));
                        break;
                    case "externalsource":
                        String externalSourceCode = parser.nextText();
                        if (!StringUtils.isNullOrEmpty(externalSourceCode)) {
                            // Text that is not an integer lands in the empty catch, leaving the
                            // previous source, UNKNOWN on a new reading, and writing no loose
                            // metadata.
                            try {
                                setExternalSource(FlowsheetReadingExternalSource.getExternalSource(Integer.parseInt(externalSourceCode)));
                            } catch (NumberFormatException e) {
                            }
                        }
                        break;
                    case "instanttaken":
                        final String dateString = parser.nextText();
                        // An empty or missing date skips the server date parser and leaves
                        // instantTaken as it was, which is null on a new reading.
                        if (!StringUtils.isNullOrEmpty(dateString)) {
                            setInstantTaken(DateUtil.parseServerDate(dateString));
                        }
                        break;
                    case "isabnormal":
                        setAbnormal(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "iseditable":
                        setEditable(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "line":
                        setLine(FlowsheetUtils.parseIntOrDefault(parser.nextText()));
                        break;
                    case "numericvalue":
                        setNumericValue(FlowsheetUtils.parseDoubleOrDefault(parser.nextText()));
                        break;
                    case "originalinstanttaken":
                        String originalDateString = parser.nextText();
                        if (!StringUtils.isNullOrEmpty(originalDateString)) {
                            setOriginalInstantTaken(DateUtil.parseServerDate(originalDateString));
                        }
                        break;
                    case "rowid":
                        setRowId(parser.nextText());
                        break;
                    case "stringvalue":
                        // The stored string is the element text after XmlUtils entity conversion,
                        // not the raw text.
                        setStringValue(XmlUtils.convertXmlEntities(parser.nextText(), true));
                        break;
                    case "strictmetadata":
                        // Reads the nested key-value pairs as strings; setStrictMetadata then
                        // keeps only the keys it recognises.
                        setStrictMetadata(XmlUtils.readKeyValuePairs(parser, "strictmetadata"));
                        break;
                    case "valuetype":
                        setValueType(FlowsheetRowValueType.toRowValueType(FlowsheetUtils.parseIntOrDefault(parser.nextText())));
                        break;
                }
            }
        } while (XmlUtils.isInsideElement(parser, level, tagName));
    }

    public double getNumericValue() {
        return numericValue;
    }

    public Date getOriginalInstantTaken() {
        return originalInstantTaken;
    }

    public String getRowId() {
        return rowId;
    }

    public FlowsheetRowValueType getValueType() {
        return valueType;
    }

    public Map getStrictMetadata() {
        return strictMetadata;
    }

    public String getStringValue() {
        return stringValue;
    }

    public FlowsheetReadingUnit getUnit() {
        return unit;
    }

    public boolean isAbnormal() {
        return abnormal;
    }

    /**
     * Uses the same code as FlowsheetRow.isBasalRow; FlowsheetInsulinRowWithReadings.addReading
     * relies on it to send the reading to its second row.
     */
    public boolean isBasal() {
        return getTypeCode() == 32064;
    }

    public boolean isBloodPressure() {
        return isSystolic() || isDiastolic();
    }

    /**
     * Uses the same code as FlowsheetRow.isBolusRow; the insulin row sends readings that pass this
     * check to its first row.
     */
    public boolean isBolus() {
        return getTypeCode() == 32065;
    }

    /**
     * Returns the first non-empty display string that MetadataValues builds for a strict entry. It
     * returns null when the map is empty or every entry yields null or empty text. HashMap
     * iteration order, not insertion order, decides which entry counts as first.
     */
    public String getFirstMetadataString(Context context) {
        for (Object obj : strictMetadata.keySet()) {
            String metadataString = MetadataValues.getDisplayString(context, (MetadataValues.StrictMetadataKey) obj, (String) strictMetadata.get(obj));
            if (metadataString != null && !metadataString.isEmpty()) {
                return metadataString;
            }
        }
        return null;
    }

    CustomListOption getCustomList() {
        return customList;
    }

    public String formatDisplayValue(Context context, int decimals) {
        return formatValue(true, decimals);
    }

    public boolean isCustomList() {
        return getValueType() == FlowsheetRowValueType.CUSTOM_LIST;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * NUMERIC values are formatted to the given decimals, in display style when useDisplayName is
     * true and plain otherwise. STRING returns the stored string unchanged. Every other value type
     * reads the custom list option, returning its name for display and its value otherwise.
     */
    public String formatValue(boolean useDisplayName, int decimals) {
        Locale locale;
        String result = null;
        switch (getValueType()) {
            case NUMERIC:
                // The default locale is swapped for LocaleUtil's formatter locale only while the
                // number is formatted, then the previous default is put back.
                locale = Locale.getDefault();
                Locale.setDefault(LocaleUtil.getAndroidFormatterLocale());
                if (useDisplayName) {
                    result = NumberUtil.formatForDisplay(getNumericValue(), decimals);
                } else {
                    result = NumberUtil.formatPlain(getNumericValue(), decimals);
                }
                Locale.setDefault(locale);
                break;
            case STRING:
                result = getStringValue();
                break;
            default:
                result = useDisplayName ? getCustomListName() : getCustomListDisplay();
                break;
        }
        return result;
    }

    public boolean isDiastolic() {
        return getTypeCode() == 32008;
    }

    /**
     * Tests the same two codes as FlowsheetRow.isBasalRow and isBolusRow, which are
     * also the codes the insulin row routes on.
     */
    public boolean isInsulin() {
        return isBolus() || isBasal();
    }

    public boolean isNumeric() {
        return getValueType() == FlowsheetRowValueType.NUMERIC;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public boolean isSystolic() {
        return getTypeCode() == 32007;
    }

    /**
     * Lets Android rebuild readings from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<FlowsheetReading> CREATOR = new Parcelable.Creator<FlowsheetReading>() {
        @Override
        public FlowsheetReading createFromParcel(Parcel in) {
            return new FlowsheetReading(in);
        }

        @Override
        public FlowsheetReading[] newArray(int size) {
            return new FlowsheetReading[size];
        }
    };

    String getCustomListName() {
        return getCustomList().getName();
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * The write order here is the read order of the Parcel constructor: custom list, type code,
     * source value, instantTaken millis, flag array, line, number, originalInstantTaken millis,
     * row id, string, value type code, strict map, loose map.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(customList, flags);

        dest.writeInt(typeCode);

        // Sources are stored as their int value and mapped back with getExternalSource when read.
        dest.writeInt(externalSource.getValue());

        dest.writeLong(DateUtil.toMillis(instantTaken));

        dest.writeBooleanArray(new boolean[]{abnormal, editable});

        dest.writeInt(line);

        dest.writeDouble(numericValue);

        dest.writeLong(DateUtil.toMillis(originalInstantTaken));

        dest.writeString(rowId);

        dest.writeString(stringValue);

        dest.writeInt(valueType.getValue());

        dest.writeMap(strictMetadata);

        dest.writeMap(looseMetadata);
    }

    public String getCustomListDisplay() {
        return getCustomList().getValue();
    }
}
