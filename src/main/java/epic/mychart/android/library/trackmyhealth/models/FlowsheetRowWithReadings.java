package epic.mychart.android.library.trackmyhealth.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.graphics.GraphView;

import java.util.ArrayList;
import java.util.List;

/**
 * A flowsheet row together with its readings, newest first. Row data comes from the wrapped
 * FlowsheetRow; id and name start as the row's and can be set for combined rows.
 */
public class FlowsheetRowWithReadings {
    private FlowsheetRow row;
    private String id;
    private String name;
    private String type;
    private List<FlowsheetReading> readings = new ArrayList<>();

    public FlowsheetRowWithReadings() {
    }

    public FlowsheetRowWithReadings(FlowsheetRow row) {
        this.row = row;
        this.id = row.getId();
        this.name = row.getName();
    }

    public FlowsheetRow getRow() {
        return row;
    }

    public void setRow(FlowsheetRow row) {
        this.row = row;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isInsulin() {
        return "insulin".equals(type);
    }

    /**
     * The id of the wrapped row, which readings name in their row id.
     */
    public String getRowId() {
        return row.getId();
    }

    public String getUnits() {
        return row.getUnit();
    }

    public int getDecimals() {
        return row.getDecimals();
    }

    /**
     * A missing decimals element is parsed as -1.
     */
    public boolean hasDecimals() {
        return getDecimals() >= 0;
    }

    public String getInstructions() {
        return row.getInstructions();
    }

    public boolean hasDescription() {
        return !StringUtils.isNullOrEmpty(getDescription());
    }

    public String getDescription() {
        return getInstructions();
    }

    public int getTypeCode() {
        return row.getTypeCode();
    }

    public boolean isNumeric() {
        return row.isNumeric();
    }

    public boolean isCustomList() {
        return row.isCustomList();
    }

    public boolean isSystolic() {
        return row.isSystolicRow();
    }

    public boolean isDiastolic() {
        return row.isDiastolicRow();
    }

    public boolean isBolus() {
        return row.isBolusRow();
    }

    public boolean isBasal() {
        return row.isBasalRow();
    }

    /**
     * Numeric rows and rows with a configured graph type are drawn.
     */
    public boolean isGraphable() {
        return isNumeric() || !row.getGraphTypes().isEmpty();
    }

    public GraphView.GraphType getGraphType() {
        return row.getGraphType();
    }

    /**
     * Details (description and decimals) are shown on the graph for numeric rows.
     */
    public boolean isShowDetails() {
        return isNumeric();
    }

    /**
     * Rows accumulated per day have their readings summed on the graph.
     */
    public boolean isAccumulated() {
        return row.hasThreeAccumulationPeriod();
    }

    /**
     * The colour resource the row is drawn with.
     */
    public int getColor() {
        return R.color.wp_tmh_normal;
    }

    public List<FlowsheetReading> getReadings() {
        return readings;
    }

    public void setReadings(List<FlowsheetReading> readings) {
        this.readings = readings;
    }

    public void addReading(FlowsheetReading reading) {
        readings.add(reading);
    }

    public void clearReadings() {
        readings.clear();
    }

    public boolean hasReadings() {
        return !readings.isEmpty();
    }

    /**
     * The copy shares the row and the readings but has its own list.
     */
    public FlowsheetRowWithReadings copy() {
        FlowsheetRowWithReadings copy = new FlowsheetRowWithReadings();
        copy.row = row;
        copy.id = id;
        copy.name = name;
        copy.type = type;
        copy.readings = new ArrayList<>(readings);
        return copy;
    }
}
