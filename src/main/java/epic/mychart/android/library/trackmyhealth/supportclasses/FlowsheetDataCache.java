package epic.mychart.android.library.trackmyhealth.supportclasses;

import epic.mychart.android.library.trackmyhealth.models.DummyRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetInsulinRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetTwoRowsWithReadings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded data of each flowsheet, by episode id, kept while the app runs: its readings (oldest
 * first, as the pages are loaded), its rows with readings in display order, and the instant of
 * each row's latest reading.
 */
public final class FlowsheetDataCache {
    private static final Map<String, List<FlowsheetReading>> readings = new HashMap<>();
    private static final Map<String, ArrayList<FlowsheetRowWithReadings>> rowsWithReadings = new HashMap<>();
    private static final Map<String, Map<String, Date>> lastReadingDates = new HashMap<>();

    private FlowsheetDataCache() {}

    /**
     * Null until the flowsheet's readings are loaded.
     */
    public static synchronized List<FlowsheetReading> getReadings(String episodeId) {
        return readings.get(episodeId);
    }

    /**
     * Stores the readings and fills from them each row's readings (newest first, an insulin row
     * taking every bolus and basal reading) and the latest reading instant of each row.
     */
    public static synchronized void setReadings(String episodeId, List<FlowsheetReading> episodeReadings) {
        readings.put(episodeId, episodeReadings);
        List<FlowsheetRowWithReadings> rows = getRowsWithReadings(episodeId);
        for (FlowsheetRowWithReadings row : rows) {
            if (row instanceof FlowsheetTwoRowsWithReadings) {
                ((FlowsheetTwoRowsWithReadings) row).clearSecondReadings();
            }
            if (!(row instanceof DummyRowWithReadings)) {
                row.clearReadings();
            }
        }
        Map<String, Date> dates = getLastReadingDates(episodeId);
        dates.clear();
        for (int i = episodeReadings.size() - 1; i >= 0; i--) {
            FlowsheetReading reading = episodeReadings.get(i);
            for (FlowsheetRowWithReadings row : rows) {
                if (row instanceof DummyRowWithReadings) {
                    continue;
                }
                if (reading.getRowId().equals(row.getRowId())
                        || (row instanceof FlowsheetInsulinRowWithReadings && reading.isInsulin())) {
                    row.addReading(reading);
                } else if (row instanceof FlowsheetTwoRowsWithReadings
                        && reading.getRowId().equals(((FlowsheetTwoRowsWithReadings) row).getSecondaryRowId())) {
                    ((FlowsheetTwoRowsWithReadings) row).addSecondReading(reading);
                }
            }
            if (!dates.containsKey(reading.getRowId())) {
                dates.put(reading.getRowId(), reading.getInstantTaken());
            }
        }
    }

    /**
     * Never null; the list is the cached one, so callers' changes stay.
     */
    public static synchronized ArrayList<FlowsheetRowWithReadings> getRowsWithReadings(String episodeId) {
        ArrayList<FlowsheetRowWithReadings> rows = rowsWithReadings.get(episodeId);
        if (rows == null) {
            rows = new ArrayList<>();
            rowsWithReadings.put(episodeId, rows);
        }
        return rows;
    }

    public static synchronized void addRowWithReadings(String episodeId, FlowsheetRowWithReadings rowWithReadings) {
        getRowsWithReadings(episodeId).add(rowWithReadings);
    }

    /**
     * The rows with readings by the id of their (first) row; group headers are left out.
     */
    public static synchronized Map<String, FlowsheetRowWithReadings> getRowsById(String episodeId) {
        Map<String, FlowsheetRowWithReadings> rows = new HashMap<>();
        for (FlowsheetRowWithReadings row : getRowsWithReadings(episodeId)) {
            if (!(row instanceof DummyRowWithReadings)) {
                rows.put(row.getRowId(), row);
            }
        }
        return rows;
    }

    /**
     * The instant of each row's latest reading, by row id. Never null.
     */
    public static synchronized Map<String, Date> getLastReadingDates(String episodeId) {
        Map<String, Date> dates = lastReadingDates.get(episodeId);
        if (dates == null) {
            dates = new HashMap<>();
            lastReadingDates.put(episodeId, dates);
        }
        return dates;
    }
}
