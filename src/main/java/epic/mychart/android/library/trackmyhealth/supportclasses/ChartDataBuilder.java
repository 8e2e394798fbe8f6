/*
 * Turns flowsheet rows of readings into chart models: a per-day sum array for GraphData, point
 * series for GraphSeries, and two bucketed series for InsulinGraphData. Every path expects each
 * reading list ordered newest first, so index 0 is the latest reading and the end of the list is
 * the oldest. findStartIndex finds the oldest reading still inside the window, and the point
 * builders walk from there down to index 0, adding points oldest to newest. Bucketing pairs
 * getCalendarFields, which picks the truncation for a period code, with getIntervalSeconds, which
 * moves a bucket's point to the middle of its period.
 */
package epic.mychart.android.library.trackmyhealth.supportclasses;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.graphics.GraphData;
import epic.mychart.android.library.graphics.GraphPoint;
import epic.mychart.android.library.graphics.GraphSeries;
import epic.mychart.android.library.graphics.InsulinGraphData;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetInsulinRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetTwoRowsWithReadings;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class ChartDataBuilder {

    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private ChartDataBuilder() {}

    // Scans from the end of the list for the last reading that is not before startDate.
    // Returns -1 if all readings are before startDate.
    private static int findStartIndex(List<FlowsheetReading> readings, Date startDate) {
        // With no start date the whole list is in range, so the oldest index is returned. An empty
        // list gives -1 here too, which both point builders treat as nothing to plot.
        if (startDate == null) {
            return readings.size() - 1;
        }

        for (int i = readings.size() - 1; i >= 0; i--) {
            if (!readings.get(i).getInstantTaken().before(startDate)) {
                return i;
            }
        }

        return -1;
    }

    // Offset in seconds from the start of a bucket to its middle
    public static long getIntervalSeconds(String periodCode, Date firstReadingDate) {
        // Codes "3" and "2" give half a day and half an hour, the middles of the day and hour
        // buckets from getCalendarFields. Any other code gives 0, which leaves the point at the
        // bucket start.
        switch (periodCode) {
            case "3":
                return 43200;
            case "2":
                return 1800;
            case "5":
                // Half the number of days in the month that starts at the bucket date
                Calendar startFiftenDayWindow = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
                startFiftenDayWindow.setTime(firstReadingDate);
                startFiftenDayWindow.add(Calendar.MONTH, 1);
                // Worked example: when the next month spans 30 days this gives 30 / 2 * 86400 =
                // 1,296,000 seconds. A 31-day span gives 15.5 days, or 1,339,200 seconds, because
                // the division is done in float.
                float numDaysInMonth = DateUtil.getDaysBetween(firstReadingDate, startFiftenDayWindow.getTime());
                return (long) (numDaysInMonth / 2 * 86400L);
            default:
                return 0;
        }
    }

    /**
     * Sums readings per calendar day into an array indexed from the window start (slot 0) to today
     * (last slot). Readings on the same day add together. startDay counts the days to now from the
     * start date, or from the oldest reading (the last in the list) when there is no start date,
     * so the array has startDay + 1 slots.
     */
    public static GraphData buildGraphData(FlowsheetRowWithReadings row, Date startDate) {
        String rowName = row.getName();
        String unit = row.getUnits();

        Date now = new Date();
        int startDay = startDate == null
                ? DateUtil.getDaysBetween(row.getReadings().get(row.getReadings().size() - 1).getInstantTaken(), now)
                : DateUtil.getDaysBetween(startDate, now);
        double[] rawData = new double[startDay + 1];

        for (FlowsheetReading reading : row.getReadings()) {
            Date readingDate = reading.getInstantTaken();
            if (startDate != null && readingDate.before(startDate)) {
                // Because the list is newest first, every later reading is older still, so the
                // loop stops at the first one before the start date.
                break;
            }
            // Example: a start date 7 days ago gives 8 slots. A reading from 2 days ago lands in
            // slot 7 - 2 = 5, and one from today lands in slot 7.
            int index = startDay - DateUtil.getDaysBetween(reading.getInstantTaken(), now);
            rawData[index] = rawData[index] + reading.getNumericValue();
        }

        GraphData.Builder builder = new GraphData.Builder(rowName, rawData, row.getColor());
        // Unit, description and decimals are set only when present; otherwise the builder keeps
        // its defaults.
        if (!StringUtils.isNullOrEmpty(unit)) {
            builder.setUnit(unit);
        }

        if (row.hasDescription()) {
            builder.setDescription(row.getDescription());
        }

        if (row.hasDecimals()) {
            builder.setDecimals(row.getDecimals());
        }

        return builder.build();
    }

    /**
     * Both series share the row color and period code. The flag true shifts each bucket's point to
     * the middle of its period through getIntervalSeconds. Points are added after build(), so
     * addBucketPoints fills each built GraphSeries through addPoint.
     */
    public static InsulinGraphData buildInsulinGraph(FlowsheetInsulinRowWithReadings row, Date startDate) {
        // Build first graph series
        GraphSeries.Builder preMealBuilder = new GraphSeries.Builder(row.getFirstRow().getName(), row.getColor());
        GraphSeries firstGraphSeries = preMealBuilder.build();
        addBucketPoints(firstGraphSeries, row.getFirstRow().getReadings(), startDate, row.getPeriodCode(), true);
        GraphSeries.Builder postMealBuilder = new GraphSeries.Builder(row.getSecondRow().getName(), row.getColor());
        GraphSeries secondGraphSeries = postMealBuilder.build();
        addBucketPoints(secondGraphSeries, row.getSecondRow().getReadings(), startDate, row.getPeriodCode(), true);

        return new InsulinGraphData(row.getName(), firstGraphSeries, secondGraphSeries, row.getColor());
    }

    /**
     * Adds one point per reading, from the oldest in range to the newest. Numeric readings carry
     * their value. Other readings become value-less points that still keep their time, abnormal
     * flag and metadata.
     */
    private static void addReadingPoints(GraphSeries series, List<FlowsheetReading> readings, Date startDate) {
        int start = findStartIndex(readings, startDate);

        for (int i = start; i >= 0; i--) {
            FlowsheetReading reading = readings.get(i);
            double date = reading.getInstantTaken().getTime();
            if (reading.isNumeric()) {
                double value = reading.getNumericValue();
                boolean isOutOfRange = reading.isAbnormal();
                GraphPoint point = new GraphPoint(date, value, isOutOfRange, reading.getStrictMetadata());
                series.addPoint(point);
            } else {
                GraphPoint point = new GraphPoint(date, reading.isAbnormal(), reading.getStrictMetadata());
                series.addPoint(point);
            }
        }
    }

    private static void addAggregatedPoints(GraphSeries series, List<FlowsheetReading> readings, Date startDate, String recordType) {
        addBucketPoints(series, readings, startDate, recordType, false);
    }

    /**
     * Merges runs of neighbouring readings that truncate to the same bucket into one summed point.
     * A new point starts each time the truncated date changes, so this relies on the list being
     * sorted by time. Example with "3": readings at 08:00 and 20:00 on one day sum into one point
     * at midnight, moved to noon (43,200,000 ms later) when addInterval is true.
     */
    private static void addBucketPoints(GraphSeries series, List<FlowsheetReading> readings, Date startDate, String bucketType, boolean addInterval) {
        int start = findStartIndex(readings, startDate);
        if (start == -1) {
            return;
        }

        // Set up the first reading to accumulate within
        FlowsheetReading readingToAccumulate = readings.get(start);
        int[] fields = getCalendarFields(bucketType);

        Date bucket = DateUtil.truncateToFields(readingToAccumulate.getInstantTaken(), fields);
        double value = readingToAccumulate.getNumericValue();

        // Add all readings to bucket to graph them as accumulated values in bucket
        long numSecondsInterval = 0;
        for (int i = start - 1; i >= 0; i--) {
            FlowsheetReading reading = readings.get(i);
            Date nextBucket = DateUtil.truncateToFields(reading.getInstantTaken(), fields);
            if (bucket.compareTo(nextBucket) == 0) {
                value += reading.getNumericValue();
            } else {
                // getIntervalSeconds returns seconds, so the result is scaled by 1000 before it is
                // added to the bucket's epoch milliseconds.
                numSecondsInterval = addInterval ? getIntervalSeconds(bucketType, bucket) * 1000 : 0;
                GraphPoint point = new GraphPoint(bucket.getTime() + numSecondsInterval, value, reading.isAbnormal(), null);
                series.addPoint(point);

                // Update bucket
                value = reading.getNumericValue();
                bucket = nextBucket;
            }
        }

        // Add last bucket
        numSecondsInterval = addInterval ? getIntervalSeconds(bucketType, bucket) * 1000 : 0;
        GraphPoint point = new GraphPoint(bucket.getTime() + numSecondsInterval, value, false, null);
        series.addPoint(point);
    }

    // Calendar fields that are cleared when truncating a reading's date to its bucket
    public static int[] getCalendarFields(String bucketType) {
        // The codes line up with getIntervalSeconds: "5" gives month buckets, "3" gives day
        // buckets and "2" gives hour buckets. Any other code drops only milliseconds, so readings
        // merge only when they fall in the same second.
        switch (bucketType) {
            case "5":
                return new int[] {Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
            case "3":
                return new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
            case "2":
                // truncate to the hour
                return new int[] {Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
            default:
                return new int[] {Calendar.MILLISECOND};
        }
    }

    /**
     * Builds the primary series and, for a FlowsheetTwoRowsWithReadings, a second one, returning
     * an array of one or two series. Accumulated rows are summed into day buckets ("3"), with each
     * point at the bucket start. Other rows get one point per reading.
     */
    public static GraphSeries[] buildGraphs(FlowsheetRowWithReadings row, Date startDate) {
        String primaryName = row.getName();
        String primaryUnit = row.getUnits();
        boolean showDetails = row.isShowDetails();

        GraphSeries.Builder firstBuilder = new GraphSeries.Builder(primaryName, row.getColor());
        if (!StringUtils.isNullOrEmpty(primaryUnit)) {
            firstBuilder.setUnit(primaryUnit);
        }

        // Description and decimals are applied only when the row shows details; the unit is set
        // either way.
        if (showDetails) {
            if (row.hasDescription()) {
                firstBuilder.setDescription(row.getDescription());
            }

            if (row.hasDecimals()) {
                firstBuilder.setDecimals(row.getDecimals());
            }
        }

        GraphSeries primarySeries = firstBuilder.build();
        if (row.isAccumulated()) {
            addAggregatedPoints(primarySeries, row.getReadings(), startDate, "3");
        } else {
            addReadingPoints(primarySeries, row.getReadings(), startDate);
        }

        if (row instanceof FlowsheetTwoRowsWithReadings) {
            FlowsheetTwoRowsWithReadings twoRowsRow = (FlowsheetTwoRowsWithReadings)row;
            String secondName = twoRowsRow.getSecondaryName();
            String secondUnit = twoRowsRow.getSecondaryUnits();
            // The second series reads the same isShowDetails flag as the primary, so both series
            // show or hide details together.
            boolean secondShowDetails = row.isShowDetails();

            GraphSeries.Builder secondBuilder = new GraphSeries.Builder(secondName, row.getColor());
            if (!StringUtils.isNullOrEmpty(secondUnit)) {
                secondBuilder.setUnit(secondUnit);
            }

            if (secondShowDetails) {
                if (twoRowsRow.hasSecondaryDescription()) {
                    secondBuilder.setDescription(twoRowsRow.getSecondaryDescription());
                }
                if (twoRowsRow.hasSecondaryDecimals()) {
                    secondBuilder.setDecimals(twoRowsRow.getSecondaryDecimals());
                }
            }

            GraphSeries secondSeries = secondBuilder.build();
            if (twoRowsRow.isSecondaryAccumulated()) {
                addAggregatedPoints(secondSeries, twoRowsRow.getSecondReadings(), startDate, "3");
            } else {
                addReadingPoints(secondSeries, twoRowsRow.getSecondReadings(), startDate);
            }

            return new GraphSeries[]{primarySeries, secondSeries};
        }
        return new GraphSeries[]{primarySeries};
    }

}
