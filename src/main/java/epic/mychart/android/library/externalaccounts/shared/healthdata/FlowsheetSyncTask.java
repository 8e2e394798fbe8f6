/*
 * Pulls health readings for a set of flowsheet value types from either Health Connect or the
 * Google Fit REST API on a background thread, and hands them to a FlowsheetSyncCallback on the
 * main thread. One of the two static starters builds the task for its source and calls execute;
 * doInBackground runs fetchAllReadings, and its map flows through onPostExecute into
 * deliverResults. Page or change tokens gathered during the fetch collect in nextPageTokens and go
 * to the callback along with the readings. Static helpers keep per-account sync and last-reading
 * times in PreferenceStore; fetches write a temporary last-reading time that finalizeLastReading
 * later merges into the permanent one.
 */
package epic.mychart.android.library.externalaccounts.shared.healthdata;

import android.content.Context;
import android.net.Network;
import android.os.AsyncTask;
import android.util.Log;

import androidx.health.connect.client.HealthConnectClient;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitApi;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitErrorReporter;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitLinkResult;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitSyncHelper;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitValueType;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;
import epic.mychart.android.library.externalaccounts.healthconnect.SyncStateStore;
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit;
import epic.mychart.android.library.externalaccounts.shared.interfaces.FlowsheetSyncCallback;
import epic.mychart.android.library.externalaccounts.shared.models.NewFlowsheetReading;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetMetricMapper;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ThisDevice;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to query Google Fit or Health Connect for Flowsheet readings.
 */

public class FlowsheetSyncTask extends AsyncTask<Void, Void, Map<Integer, List<NewFlowsheetReading>>> {

    /**
     * Copied from the caller in the constructor, so later changes to the caller's map do not reach
     * this task; Google Fit parsing looks up a type's entry here to resolve its unit.
     */
    private final Map<Integer, String> dataSourceIds = new HashMap<>();
    private final int[] valueTypes;
    /**
     * Held weakly so the running task does not keep an Activity alive; each contextRef.get() may
     * return null once the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    private final String accountId;
    private final String storageKey;
    private final String accountName;
    /**
     * Set only for the Health Connect source; it stays null for Google Fit.
     */
    private HealthConnectClient healthConnectClient;
    /**
     * Shared between the background fetch and deliverResults: it is filled during doInBackground
     * and passed to onReadingsCollected on the main thread.
     */
    private final HashMap<Integer, String> nextPageTokens = new HashMap<>();
    private final FlowsheetSyncCallback callback;
    private final String serverClientId;
    private final String scopes;
    /**
     * Both static starters pass null here, so only a direct constructor call supplies a Network
     * for the Google Fit requests.
     */
    private final Network network;
    private final int daysBack;
    private final FlowsheetReadingExternalSource source;
    private final boolean isManualEntry;

    // This method is not synchronous!
    // It will start an async task that will call the callback when completed.
    public static void startHealthConnectSync(Context context, String accountId, String storageKey, int daysBack, final int[] valueTypes, Map<Integer, String> dataSourceIds, boolean isManualEntry, FlowsheetSyncCallback callback) {
        // Google Fit credentials and account name are null for this source, and fetchAllReadings
        // never reads them on the Health Connect path.
        FlowsheetSyncTask syncTask = new FlowsheetSyncTask(context, accountId, storageKey, null, null, null, daysBack, valueTypes, dataSourceIds, isManualEntry, null, FlowsheetReadingExternalSource.HEALTH_CONNECT, callback);
        syncTask.execute();
    }

    // This method is not synchronous!
    // It will start an async task that will call the callback when completed.
    public static void startGoogleFitSync(Context context, String accountId, String storageKey, String accountName, String serverClientId, String scopes, int daysBack, final int[] valueTypes, Map<Integer, String> dataSourceIds, boolean isManualEntry, FlowsheetSyncCallback callback) {
        FlowsheetSyncTask syncTask = new FlowsheetSyncTask(context, accountId, storageKey, accountName, serverClientId, scopes, daysBack, valueTypes, dataSourceIds, isManualEntry, null, FlowsheetReadingExternalSource.GOOGLE_FIT, callback);
        syncTask.execute();
    }

    /**
     * Package-private so a caller in this package can supply a Network, which the public starters
     * leave null.
     */
    FlowsheetSyncTask(Context context, String accountId, String storageKey, String accountName, String serverClientId, String scopes, int daysBack, final int[] valueTypes, Map<Integer, String> dataSourceIds, boolean isManualEntry, Network network, FlowsheetReadingExternalSource source, FlowsheetSyncCallback callback) {
        contextRef = new WeakReference<>(context);
        this.accountId = accountId;
        this.storageKey = storageKey;
        this.accountName = accountName;
        this.serverClientId = serverClientId;
        this.scopes = scopes;
        this.daysBack = daysBack;
        this.valueTypes = valueTypes;
        this.dataSourceIds.clear();
        this.dataSourceIds.putAll(dataSourceIds);
        this.isManualEntry = isManualEntry;
        this.network = network;
        this.source = source;
        if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
            // The client is only built for Health Connect; fetchAllReadings returns null for that
            // source when the client is null.
            this.healthConnectClient = HealthConnectClient.getOrCreate(context);
        }
        nextPageTokens.clear();
        this.callback = callback;
        // Runs before any PreferenceStore read or write in the background fetch or the static
        // helpers that the fetch calls.
        PreferenceStore.initialize(context);
    }

    @Override
    protected Map<Integer, List<NewFlowsheetReading>> doInBackground(Void... voids) {
        // Delegates to fetchAllReadings so the fetch can be called without AsyncTask's threading.
        return fetchAllReadings(voids);
    }

    // Fetch readings for all requested value types. Returns null if an error occurred.
    protected Map<Integer, List<NewFlowsheetReading>> fetchAllReadings(Void... voids) {
        // A null return makes deliverResults report onNothingToSync(false), meaning a failure
        // rather than an empty result.
        if (StringUtils.isNullOrEmpty(storageKey) || valueTypes == null || valueTypes.length == 0) return null;
        Set<Integer> intTypes = Arrays.stream(valueTypes).boxed().collect(Collectors.toSet());
        // Blood pressure (32105) is built from systolic (32007) and diastolic (32008) readings
        // only when all three types are requested; asking for just one of them skips the
        // combining.
        boolean doBloodPressureNext = intTypes.contains(32105) && intTypes.contains(32007) && intTypes.contains(32008);
        // The types actually queried come from FlowsheetUtils.getSyncValueTypes, not straight from
        // valueTypes.
        int[] fitValueTypes = FlowsheetUtils.getSyncValueTypes(valueTypes);

        if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
            if (healthConnectClient != null) {
                // Changes tokens saved after the last successful post; types without one are read
                // over daysBack.
                nextPageTokens.putAll(SyncStateStore.getEnabledRowValues(storageKey, fitValueTypes));
                Map<Integer, List<NewFlowsheetReading>> dataMap = HealthConnectUtils.fetchReadings(contextRef.get(), accountId, storageKey,
                        daysBack, isManualEntry, fitValueTypes, dataSourceIds, healthConnectClient, nextPageTokens);
                // An empty map, unlike null, reaches deliverResults as onNothingToSync(true), a
                // sync that succeeded with no data.
                if (dataMap.isEmpty()) {
                    HealthDataLogger.logSuccessNoData(contextRef.get(), accountId, source);
                    return dataMap;
                }
                if (doBloodPressureNext) {
                    List<NewFlowsheetReading> systolicReadings = dataMap.get(32007);
                    List<NewFlowsheetReading> diastolicReadings = dataMap.get(32008);
                    List<NewFlowsheetReading> bloodPressures = new ArrayList<>();
                    if (systolicReadings != null && diastolicReadings != null) {
                        // Systolic and diastolic readings are paired by list index, so the i-th
                        // systolic reading is combined with the i-th diastolic reading and the
                        // pair takes the systolic reading's date.
                        for (int i = 0; i < systolicReadings.size(); i++) {
                            bloodPressures.add(combineBloodPressure(systolicReadings.get(i), diastolicReadings.get(i)));
                        }
                    }
                    if (!bloodPressures.isEmpty()) {
                        dataMap.put(32105, bloodPressures);
                    }
                }
                return dataMap;
            } else {
                return null;
            }
        } else if (StringUtils.isNullOrEmpty(accountName)) {
            return null;
        }

        // Google Fit path; Health Connect has returned above, and a missing accountName has
        // returned null.
        Map<Integer, List<NewFlowsheetReading>> dataMap = new HashMap<>();
        Date endDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        // The window ends now and starts daysBack days earlier; with daysBack 7 the query covers
        // the past seven days up to this moment.
        cal.add(Calendar.DATE, -daysBack);
        Date startDate = cal.getTime();
        // Types with no stored token get a null entry here, which fetchReadings treats as a first
        // page.
        Map<Integer, String> existingNextPageTokens = GoogleFitSyncHelper.getNextPageTokens(storageKey, fitValueTypes);
        Set<String> syncedMetrics = new HashSet<>();
        Boolean noReadingsFound = true;
        for (int valueType : fitValueTypes) {
            String baseType = FlowsheetMetricMapper.getDataSourceId(valueType);
            // Make sure only one data point per base type (i.e., bp) is included
            if (!syncedMetrics.contains(baseType)) {
                syncedMetrics.add(baseType);
                List<NewFlowsheetReading> readings = null;
                try {
                    // fetch the readings for this valueType, starting at startDate
                    readings = fetchReadings(startDate, endDate, valueType, existingNextPageTokens.get(valueType));
                    // An empty result skips the noReadingsFound update below, so this type does
                    // not count as data found.
                    if (readings.isEmpty()) continue;
                    if (valueType == 32007 && doBloodPressureNext) {
                        List<NewFlowsheetReading> bloodPressures = new ArrayList<>();
                        // The systolic fetch adds readings in systolic/diastolic pairs, so
                        // stepping by two combines each pair; a trailing unpaired entry is left
                        // out.
                        for (int i = 0; i < readings.size() - 1; i += 2) {
                            bloodPressures.add(combineBloodPressure(readings.get(i), readings.get(i + 1)));
                        }
                        if (!bloodPressures.isEmpty()) {
                            dataMap.put(32105, bloodPressures);
                        }
                    }
                    // For systolic the stored list still holds both halves of each pair under the
                    // 32007 key.
                    dataMap.put(valueType, readings);
                } catch (IOException e) {
                    // A connection failure stops the whole sync and turns the result into null,
                    // discarding readings already gathered for earlier types.
                    HealthDataLogger.logConnectionFailed(contextRef.get(), e, accountId, source);
                    return null;
                } catch (IllegalStateException | JSONException e) {
                    // State and JSON errors are logged for this type only, and the loop goes on
                    // with the next one.
                    HealthDataLogger.logSyncError(contextRef.get(), valueType, e, accountId, source);
                }
                // Reached after any attempt that was not skipped as empty, including ones that
                // were logged as errors.
                noReadingsFound = false;
            }
        }

        if (noReadingsFound) {
            HealthDataLogger.logSuccessNoData(contextRef.get(), accountId, source);
        }

        return dataMap;
    }

    // Use the systolic and diastolic readings to create a Blood Pressure NewFlowsheetReading.
    private NewFlowsheetReading combineBloodPressure(NewFlowsheetReading reading1, NewFlowsheetReading reading2) {
        // Both casts expect the readings to hold Double values.
        Double systolicValue = (Double) reading1.getValue();
        Double diastolicValue = (Double) reading2.getValue();
        // The combined reading's text comes from FlowsheetUtils.formatRange on the systolic and
        // diastolic values, and it takes its date and original source from reading1.
        return NewFlowsheetReading.buildStringReading(FlowsheetUtils.formatRange(systolicValue, diastolicValue), FlowsheetReadingExternalSource.GOOGLE_FIT, 32105,
                FlowsheetReadingUnit.MillimetersOfMercury, reading1.getDateTaken(), reading1.getOriginalSource(),
                isManualEntry);
    }

    private boolean isSameDay(NewFlowsheetReading reading1, NewFlowsheetReading reading2) {
        // Compares only the day of the year via DateUtil; it decides whether aggregate readings
        // are summed into one daily entry.
        return (DateUtil.isSameDayOfYear(reading1.getDateTaken(), reading2.getDateTaken()));
    }

    // Fetch and convert data from a Google Fit query into NewFlowsheetReadings.
    private List<NewFlowsheetReading> fetchReadings(Date startDate, Date endDate, int valueType,
                                                    String nextPageToken)
            throws IOException, JSONException {

        List<NewFlowsheetReading> readings = new ArrayList<>();
        String jsonString;
        // These bounds track the span of points seen while only timestamps are gathered;
        // latestTimeMillis staying 0 means no such point was seen.
        long latestTimeMillis = 0L;
        long earliestTimeMillis = Long.MAX_VALUE;

        GoogleFitValueType valueObjectType = FlowsheetMetricMapper.getGoogleFitValueType(valueType);
        if (valueObjectType == null) {
            throw new IllegalStateException("Google Fit Value type is null");
        }

        // A null return means the token request failed and was already reported; null and empty
        // both fall to the IllegalStateException below.
        String accessToken = getAccessToken();

        if (StringUtils.isNullOrEmpty(accessToken)) {
            throw new IllegalStateException("Access token null or empty");
        }

        if (StringUtils.isNullOrEmpty(nextPageToken)) {
            // With no incoming token, the helper's initial token is recorded for this type; a
            // token in the response replaces it further down.
            nextPageTokens.put(valueType, GoogleFitSyncHelper.getInitialPageToken());
        }

        // Per account and type flag that alternates auth-failure reports: the first
        // GoogleAuthException is reported as retryable and sets it, and the next one is reported
        // as an error and clears it.
        String randomError = storageKey + valueType + "RandomFail";
        try {
            jsonString = GoogleFitApi.getDataPoints(accessToken, startDate, endDate, valueType, nextPageToken, network);
        } catch (com.google.android.gms.auth.GoogleAuthException e) {
            if (PreferenceStore.getBoolean(randomError, false)) {
                PreferenceStore.putBoolean(randomError, false);
                GoogleFitErrorReporter.reportError(contextRef.get(), e, accountId);
            } else {
                PreferenceStore.putBoolean(randomError, true);
                GoogleFitErrorReporter.reportRetryableError(contextRef.get(), e, accountId);
            }
            // The empty body then raises the IllegalStateException below, which fetchAllReadings
            // logs for this type only.
            jsonString = "";
        }

        if (StringUtils.isNullOrEmpty(jsonString)) {
            throw new IllegalStateException("jsonString response is null");
        }

        // Reaching here means the request returned a body, so the flag is reset and the next auth
        // failure counts as a first one again.
        PreferenceStore.putBoolean(randomError, false);

        // Aggregate types, such as those summed per day, are handled in two passes: a paged call
        // only gathers timestamps, and a second call with an empty token reads the values for
        // whole days.
        boolean combineData = FlowsheetMetricMapper.hasAggregateMetric(valueType);
        GoogleFitValueType typeOfValue = FlowsheetMetricMapper.getGoogleFitValueType(valueType);
        boolean doingBloodPressureSystolic = valueType == 32007;
        boolean doingBloodPressureCombined = valueType == 32105;
        NewFlowsheetReading prevReading = null;
        int numPoints = 0;
        // Initialize to last timestamp to check, update in the loop
        long lastTimeSeen = getLastReadingTime(storageKey, valueType);
        JSONObject jsonObject = new JSONObject(jsonString);
        JSONArray points = null;

        if (jsonObject.has("nextPageToken")) {
            String returnedNextPageToken = jsonObject.getString("nextPageToken");
            if (!StringUtils.isNullOrEmpty(returnedNextPageToken)) {
                // A blank token in the response leaves any earlier entry for this type in place.
                nextPageTokens.put(valueType, returnedNextPageToken);
            }
        }

        if (jsonObject.has("point")) {
            points = jsonObject.getJSONArray("point");
            numPoints = points.length();
        } else if (jsonObject.has("insertedDataPoint")) {
            points = jsonObject.getJSONArray("insertedDataPoint");
            numPoints = points.length();
        }

        // The returned json contains neither "point" nor "insertedDataPoint".
        if (points == null) {
            throw new IllegalStateException("expected Json keys not found");
        }

        for (int i = 0; i < numPoints; ++i) {
            JSONObject point = points.getJSONObject(i);
            // GoogleFit returns time in nanoseconds, convert to milliseconds
            String endTimeNanos = point.getString("endTimeNanos");
            // The last six digits are cut to turn nanoseconds into milliseconds, so "5000000"
            // becomes 5 ms; values of six digits or fewer are skipped.
            if (endTimeNanos.length() <= 6) continue;
            long timeMillis = Long.parseLong(endTimeNanos.substring(0, endTimeNanos.length() - 6));
            // Only consider data newer than the oldest desired date
            if (timeMillis >= startDate.getTime()) {
                lastTimeSeen = Math.max(lastTimeSeen, timeMillis);
            } else {
                continue;
            }

            // On a paged call for an aggregate type, no readings are built; only the earliest and
            // latest timestamps are kept for the whole-day re-fetch below.
            if (combineData && !StringUtils.isNullOrEmpty(nextPageToken)) {
                earliestTimeMillis = Math.min(earliestTimeMillis, timeMillis);
                latestTimeMillis = Math.max(latestTimeMillis, timeMillis);
                continue;
            }

            JSONArray val = point.getJSONArray("value");
            // Points whose value array is empty are skipped.
            if (val.length() <= 0) continue;
            JSONObject value = val.getJSONObject(0);
            String originDataSourceId = point.getString("originDataSourceId");
            String dataSourceId = dataSourceIds.get(valueType);
            FlowsheetReadingExternalSource readingSource = FlowsheetReadingExternalSource.GOOGLE_FIT;
            FlowsheetReadingUnit unit = FlowsheetMetricMapper.resolveUnit(valueType, dataSourceId, readingSource);
            NewFlowsheetReading newReading;


            if (typeOfValue == GoogleFitValueType.INTEGER_VALUE) {
                // The converted value is truncated by the int cast, so a converted 72.9 becomes
                // 72.
                int readingValue = (int) FlowsheetMetricMapper.convertToStandardUnit(valueType, value.getInt(GoogleFitValueType.INTEGER_VALUE.getValueTypeString()), unit);
                newReading = NewFlowsheetReading.buildNumericReading(readingValue, readingSource, valueType, unit, timeMillis, combineData, originDataSourceId,
                        isManualEntry);
                // Consecutive same-day points add into the first reading of that day; for points
                // of 100, 200 and 50 on one day, a single reading of 350 is kept.
                if (combineData && prevReading != null && isSameDay(prevReading, newReading)) {
                    prevReading.setValue((double) prevReading.getValue() + readingValue);
                } else {
                    readings.add(newReading);
                    prevReading = newReading;
                }
            } else if (typeOfValue == GoogleFitValueType.FLOAT_POINT_VALUE) {
                double readingValue = FlowsheetMetricMapper.convertToStandardUnit(valueType, value.getDouble(GoogleFitValueType.FLOAT_POINT_VALUE.getValueTypeString()), unit);
                newReading = NewFlowsheetReading.buildNumericReading(readingValue, readingSource, valueType, unit, timeMillis,
                        combineData, originDataSourceId, isManualEntry);
                newReading.setUnit(unit);
                if (combineData && prevReading != null && isSameDay(prevReading, newReading)) {
                    prevReading.setValue((double) prevReading.getValue() + readingValue);
                } else {
                    if (doingBloodPressureSystolic || doingBloodPressureCombined) {
                        // Blood pressure points carry the diastolic value at index 1 of the value
                        // array and systolic at index 0, and both use the same unit.
                        double diastolic = FlowsheetMetricMapper.convertToStandardUnit(32008, val.getJSONObject(1).getDouble(GoogleFitValueType.FLOAT_POINT_VALUE.getValueTypeString()), unit);
                        if (doingBloodPressureSystolic) {
                            NewFlowsheetReading diastolicReading = NewFlowsheetReading.buildNumericReading(diastolic, readingSource, 32008, unit, timeMillis,
                                    combineData, originDataSourceId, isManualEntry);
                            // Systolic and diastolic are added back to back, which gives the
                            // paired order that fetchAllReadings combines two at a time.
                            readings.add(newReading);
                            readings.add(diastolicReading);
                        } else {
                            // For the combined type, one text reading such as the formatRange of
                            // both values takes the place of the two numbers.
                            readings.add(NewFlowsheetReading.buildStringReading(FlowsheetUtils.formatRange(readingValue, diastolic), readingSource, 32105, unit, newReading.getDateTaken(), originDataSourceId, isManualEntry));
                        }
                    } else {
                        readings.add(newReading);
                    }
                    prevReading = newReading;
                }
            }
        }

        // The re-fetch spans from the start of the earliest day to the end of the latest day; its
        // empty token stops it from recursing again.
        if (combineData && latestTimeMillis > 0L) {
            Date earliestDate = DateUtil.getStartOfDay(new Date(earliestTimeMillis));
            Date latestDate = DateUtil.getEndOfDay(new Date(latestTimeMillis));
            List<NewFlowsheetReading> nextPageReadings = fetchReadings(earliestDate, latestDate, valueType,
                    "");
            readings.addAll(nextPageReadings);
        }

        // The re-fetch saves its own time first, then this outer call overwrites it with its
        // lastTimeSeen.
        saveTemporaryLastReading(storageKey, valueType, lastTimeSeen);
        return readings;
    }

    @Override
    protected void onPostExecute(Map<Integer, List<NewFlowsheetReading>> retrievedReadings) {
        // Runs on the main thread, so the callback is called there.
        deliverResults(retrievedReadings);
    }


    protected void deliverResults(Map<Integer, List<NewFlowsheetReading>> retrievedReadings) {
        // If the retrievedReadings are returned as null, that means an error occurred.
        // Otherwise, it was an empty list with no errors.
        if (retrievedReadings == null) {
            callback.onNothingToSync(false);
        } else if (retrievedReadings.isEmpty()) {
            callback.onNothingToSync(true);
        } else {
            // The tokens go along with the readings so the receiver can keep them for the next
            // sync.
            callback.onReadingsCollected(retrievedReadings, nextPageTokens);
        }
    }

    private String getAccessToken() throws IOException {
        String accessToken = "";

        String tokenAndExpirationTime = ThisDevice.getAccessToken(storageKey);
        if (!StringUtils.isNullOrEmpty(tokenAndExpirationTime)) {
            // The stored value is expected as the token and its expiry in milliseconds joined by
            // "&&&"; for "abc&&&100" read at time 50, "abc" is used, and at time 150 a new token
            // is requested.
            String[] parts = tokenAndExpirationTime.split("&&&");
            if (parts.length == 2) {
                try {
                    long expirationTime = Long.parseLong(parts[1]);
                    Calendar now = Calendar.getInstance();
                    if (now.getTimeInMillis() <= expirationTime) {
                        accessToken = parts[0];
                    }
                } catch (NumberFormatException e) {
                    // A malformed expiry is only logged, and the code falls through to request a
                    // new token.
                    Log.e("MyChartError", e.toString());
                }
            }
        }

        if (StringUtils.isNullOrEmpty(accessToken)) {
            GoogleFitLinkResult linkResult;
            try {
                // An IOException from this call is not caught here; it propagates to
                // fetchAllReadings and stops the whole sync.
                linkResult = GoogleFitApi.requestAccessToken(serverClientId, scopes, accountName, network);
            } catch (com.google.android.gms.auth.GoogleAuthException | JSONException e) {
                GoogleFitErrorReporter.reportError(contextRef.get(), e, accountId);
                return null;
            }
            accessToken = linkResult.getAccessToken();
            // The token is cached only when it is non-empty and has a positive expiry; a failed
            // save is reported, but the token is still returned and used.
            if (!StringUtils.isNullOrEmpty(accessToken) && linkResult.getExpirationTime() > 0) {
                try {
                    GoogleFitErrorReporter.saveAccessToken(storageKey, accessToken, linkResult.getExpirationTime());
                } catch (Exception e) {
                    GoogleFitErrorReporter.reportTokenSaveFailure(contextRef.get());
                }
            } else {
                GoogleFitErrorReporter.reportError(contextRef.get(), new IllegalStateException("Received blank access token"), accountId);
            }
        }

        return accessToken;
    }

    private static String getLastSyncKey(String accountId) {
        // Keys are plain concatenation, so storage key "abc" gives "Last Syncabc".
        return "Last Sync" + accountId;
    }

    public static void saveLastSyncTime(String storageKey, long lastSyncTime) {
        PreferenceStore.putLong(getLastSyncKey(storageKey), lastSyncTime);
    }

    public static long getLastSyncTime(String storageKey) {
        return PreferenceStore.getLong(getLastSyncKey(storageKey), 0L);
    }

    private static String getLastReadingKey(String accountId, int valueType) {
        // The value type is appended after the key, so storage key "abc" with type 7 gives "Last
        // Readingabc7".
        return "Last Reading" + accountId + valueType;
    }

    public static void saveLastReadingTime(String storageKey, int valueType, long lastReadingTime) {
        PreferenceStore.putLong(getLastReadingKey(storageKey, valueType), lastReadingTime);
    }

    public static long getLastReadingTime(String storageKey, int valueType) {
        return PreferenceStore.getLong(getLastReadingKey(storageKey, valueType), 0L);
    }

    public static void clearTemporaryLastReading(String storageKey, int valueType) {
        // Drops the pending time, so a later finalizeLastReading keeps the permanent value as it
        // is.
        PreferenceStore.remove(getTemporaryLastReadingKey(storageKey, valueType));
    }

    private static String getTemporaryLastReadingKey(String accountId, int valueType) {
        return "Temporary Last Reading" + accountId + valueType;
    }

    public static void saveTemporaryLastReading(String storageKey, int valueType, long lastReadingTime) {
        // Written at the end of each Google Fit fetch; it stays separate from the permanent time
        // until finalizeLastReading promotes it.
        PreferenceStore.putLong(getTemporaryLastReadingKey(storageKey, valueType), lastReadingTime);
    }

    public static long getTemporaryLastReadingTime(String storageKey, int valueType) {
        return PreferenceStore.getLong(getTemporaryLastReadingKey(storageKey, valueType), 0L);
    }

    public static void finalizeLastReading(String storageKey, int valueType) {
        // Takes the larger of the two times so the saved value never moves backward; stored 500
        // with temporary 300 keeps 500, and temporary 800 moves it to 800.
        saveLastReadingTime(storageKey, valueType,
                Math.max(getLastReadingTime(storageKey, valueType),
                        getTemporaryLastReadingTime(storageKey, valueType)));

    }
}
