/*
 * Shared helpers for the track-my-health screens: number parsing with fallbacks, value colors, the
 * saved chart range, linked-account text and sync keys for external sources, error-code trimming,
 * and the lookups behind opening the add-readings screen. startAddReadingsActivity ties the date
 * helpers together: isDateMissing packs the tapped instant and checks it against getRecordedDays,
 * and getReadingMapForDate collects the readings at that instant through isSameBucket. Both read
 * the reading list cached in FlowsheetDataCache under the flowsheet's episode id. They compare by
 * day for by-day flowsheets and by date and time otherwise. getSavedRangePosition and
 * saveRangePosition share one preference key.
 */
package epic.mychart.android.library.trackmyhealth.supportclasses;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitSyncHelper;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;
import epic.mychart.android.library.externalaccounts.healthconnect.SyncStateStore;
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLookup;
import epic.mychart.android.library.general.ThemeProvider;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.trackmyhealth.activities.AddFlowsheetReadingsActivity;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRow;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FlowsheetUtils {

    /**
     * Returns -1 when the text is not a number, so a real -1 cannot be told apart from a failure.
     * Double.parseDouble throws NullPointerException, not NumberFormatException, for null, so a
     * null value is not caught here.
     */
    public static double parseDoubleOrDefault(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Uses the current server's theme when one is loaded and otherwise the ThemeProvider theme;
     * either way it returns the branded negative text color.
     */
    static int getNegativeColor(Context context) {
        if (WebServer.currentServer != null && WebServer.currentServer.getThemeSettings() != null) {
            return WebServer.currentServer.getThemeSettings().getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR);
        }

        return ThemeProvider.getInstance().getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR);
    }

    /**
     * Without a saved value the default is the MONTH position, which depends on compact mode. The
     * key is the one saveRangePosition writes.
     */
    public static int getSavedRangePosition(boolean isCompactMode) {
        return PreferenceStore.getInt("epic.mychart.android.library.trackmyhealth.fragments.FlowsheetDetailFragment#KEY_RANGE_POSITION", DayWeekMonthYear.MONTH.getPosition(isCompactMode));
    }

    /**
     * Each value is rounded to a whole number under Locale.US, so the output uses Western digits
     * whatever the device locale. For example, 120.6 and 80.4 give "121/80".
     */
    public static String formatRange(double rangeTopValue, double rangeBottomValue) {
        return String.format(Locale.US, "%.0f/%.0f",rangeTopValue, rangeBottomValue);
    }

    /**
     * The text depends on three facts: whether the source account is known, whether it has linked
     * devices, and whether the server offers MO_TRACK_MY_HEALTH. A null context gives "" and an
     * unknown account gives the connected text. List items and accounts with devices get the
     * manage text, or the connected text without the feature. A disconnected account outside a
     * list gets the link text, or the disconnected text without the feature.
     */
    public static String getLinkedAccountText(Context context, boolean isListItem) {
        if (context == null) {
            return "";
        }
        ExternalAccountInfo accountInfo = ExternalAccountLookup.getAccountInfo(HealthConnectUtils.getSource(context, null));
        if (accountInfo == null) {
            return context.getString(R.string.wp_launch_health_links_button_connected);
        }

        // An account with no linked devices counts as disconnected.
        boolean isDisconnected = accountInfo.getLinkedDevices().isEmpty();
        boolean isTrackMyHealthWebToUI = WebServer.currentServer != null && WebServer.currentServer.isFeatureAvailable(SupportedFeature.MO_TRACK_MY_HEALTH);
        String sourceDisplayName = HealthConnectUtils.getSourceName(context, accountInfo.getSource());

        if (isListItem || !isDisconnected) {
            if (isTrackMyHealthWebToUI) {
                return context.getString(R.string.wp_track_my_health_web_manage_framework, sourceDisplayName);
            } else {
                return context.getString(R.string.wp_launch_health_links_button_connected);
            }
        }

        if (isTrackMyHealthWebToUI) {
            return context.getString(R.string.wp_track_my_health_web_link_framework, sourceDisplayName);
        } else {
            return context.getString(R.string.wp_launch_health_links_button_disconnected, sourceDisplayName);
        }
    }

    /**
     * Any source other than HEALTH_CONNECT, null included, maps to the Google Fit key.
     */
    public static String getLinkedUserKey(FlowsheetReadingExternalSource source) {
        return source == FlowsheetReadingExternalSource.HEALTH_CONNECT ?
                "epic.mychart.android.library.trackmyhealth#KEY_HEALTH_CONNECT_LINKED_USER" :
                "epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER";
    }

    /**
     * The row types to read from the source. A blood pressure is read once: reading the systolic row (32007) brings
     * its diastolic value (32008) too, so 32008 is not read itself when 32007 is synced.
     */
    public static int[] getSyncValueTypes(int[] valueTypes) {
        // Example: {32007, 32008, 5} becomes {32007, 5}. {32008, 5} contains no 32007, so the same
        // array is returned unchanged.
        if (java.util.Arrays.stream(valueTypes).noneMatch(valueType -> valueType == 32007)) {
            return valueTypes;
        }
        return java.util.Arrays.stream(valueTypes).filter(valueType -> valueType != 32008).toArray();
    }

    /**
     * Flag set once the user has confirmed syncing from this source in the source prompt.
     */
    public static String getSourcePromptKey(FlowsheetReadingExternalSource source) {
        // The source value is appended to the key, so each source keeps its own flag.
        return "epic.mychart.android.library.trackmyhealth#KEY_SOURCE_PROMPT_CONFIRMED" + source.getValue();
    }

    /**
     * The instant of the latest reading of the row with the given id. An unknown key returns null.
     */
    public static Date getDateForKey(Flowsheet currentFlowsheet, String selectedXValue) {
        Map<String, Date> dateMap = FlowsheetDataCache.getLastReadingDates(currentFlowsheet.getEpisodeId());
        return dateMap.get(selectedXValue);
    }

    // Finds a HashMap of FlowsheetReadings, keyed by row ID, taken at a given instant based on the display mode of the flowsheet
    public static HashMap<String, FlowsheetReading> getReadingMapForDate(Flowsheet currentFlowsheet, Date readingDate) {
        // By-day flowsheets match readings on the same day; others match on the same date and
        // time, through isSameBucket.
        boolean isDailyFlowsheet = currentFlowsheet.isByDay();
        HashMap<String, FlowsheetReading> readingMap = new HashMap<>();
        // Now find the readings added at the selected date
        List<FlowsheetReading> readingList = FlowsheetDataCache.getReadings(currentFlowsheet.getEpisodeId());
        if (readingList == null || readingList.isEmpty()) {
            return readingMap;
        }

        // Go through the list of readings backwards
        // This way, we can break out of the list once no more readings match the date range
        boolean hasStartedMatching = false;
        // When two matching readings share a row id, the one nearer index 0 is put last and is the
        // one kept in the map.
        for (int j = readingList.size() - 1; j >= 0; j--) {
            FlowsheetReading reading = readingList.get(j);
            if (isSameBucket(readingDate, reading.getInstantTaken(), isDailyFlowsheet)) {
                readingMap.put(reading.getRowId(), reading);
                if (!hasStartedMatching) {
                    hasStartedMatching = true;
                }

            } else if (hasStartedMatching) {
                return readingMap;
            }
        }

        return readingMap;
    }

    // Gets the set of packed dates (or date-times for non-daily flowsheets) of the flowsheet's non-editable readings
    private static Set getRecordedDays(Flowsheet currentFlowsheet) {
        // A missing cache entry returns null, which isDateMissing reads as not missing. An empty
        // list gives an empty set.
        List<FlowsheetReading> readingList = FlowsheetDataCache.getReadings(currentFlowsheet.getEpisodeId());
        if (readingList == null) {
            return null;
        }

        boolean isDailyFlowsheet = currentFlowsheet.isByDay();

        Set daySet = new HashSet<>();
        for (FlowsheetReading reading : readingList) {
            // Editable readings are skipped, so only readings that cannot be edited mark a day or
            // time as recorded.
            if (reading.isEditable()) {
                continue;
            }

            Date instantTaken = reading.getInstantTaken();
            Calendar calendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
            calendar.setTime(instantTaken);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            if (isDailyFlowsheet) {
                // Daily entries are packed dates cast to long, so they box as Long and match the
                // long that isDateMissing looks up.
                daySet.add((long) DateUtil.packDate(year, month, day));
            } else {
                // Non-daily entries also pack the hour and minute, so seconds are ignored:
                // readings at 09:15:10 and 09:15:50 give the same entry.
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                daySet.add(DateUtil.packDateTime(year, month, day, hour, minute));
            }
        }

        return daySet;

    }

    /**
     * Shows a relink prompt that names the source; the positive and negative choices go to the
     * given listener.
     */
    public static void showRelinkDialog(final Context context, final FlowsheetReadingExternalSource source, AlertDialogHelper.DialogActionListener listener) {
        AlertDialogHelper.showAlertDialog(context, null,
                    context.getString(R.string.wp_health_links_upgrade_app_relink,
                            HealthConnectUtils.getSourceName(context, source)),
                    context.getString(R.string.wp_health_links_upgrade_app_relink_positive),
                    context.getString(R.string.wp_health_links_upgrade_app_relink_negative),
                    listener);
    }

    /**
     * Opens the add-readings screen for the tapped date, passing the readings already at that
     * date. The last intent argument is true when the date already has a non-editable reading. The
     * fragment's onActivityResult receives request code 12345. Nothing starts when the fragment
     * has no context.
     */
    public static void startAddReadingsActivity(Fragment fragment, Flowsheet currentFlowsheet, Date clickedDate) {
        final boolean isDateMissing = isDateMissing(currentFlowsheet, clickedDate);
        final HashMap<String, FlowsheetReading> readingMap = getReadingMapForDate(currentFlowsheet, clickedDate);

        if (fragment.getContext() != null) {
            fragment.startActivityForResult(AddFlowsheetReadingsActivity.makeIntent(fragment.getContext(), currentFlowsheet, clickedDate, readingMap, !isDateMissing), 12345);

        }
    }

    public static void connectExternalSource(String linkId, int rowType, String pageToken, FlowsheetReadingExternalSource source) {
        // Health Connect link data goes to SyncStateStore; every other source goes to
        // GoogleFitSyncHelper.
        if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
            SyncStateStore.save(linkId, rowType, pageToken);
        } else {
            GoogleFitSyncHelper.saveLinkData(linkId, rowType, pageToken);
        }
    }

    public static boolean isOutOfRange(double value, FlowsheetRow flowsheetRow) {
        // Each bound is checked only when it is set, and the comparisons are strict: with a
        // warning max of 140, 140 is in range and 140.1 is not. && binds tighter than ||, so each
        // bound is paired with its own has check.
        return flowsheetRow.hasWarningMaxValue() && value > flowsheetRow.getWarningMaxValue()
                || flowsheetRow.hasWarningMinValue() && value < flowsheetRow.getWarningMinValue();
    }

    public static boolean isBloodPressureRowType(int rowType) {
        return rowType == 32008 ||
                rowType == 32007 ||
                rowType == 32105;
    }



    private static boolean isSameBucket(Date date1, Date date2, boolean isDailyFlowsheet) {
        if (isDailyFlowsheet) {
            return DateUtil.isSameDayOfYear(date1, date2);
        } else {
            return DateUtil.isSameDateTime(date1, date2);
        }
    }

    /**
     * Packs the tapped instant the same way getRecordedDays packs readings, so matching days
     * compare equal, or matching minutes for non-daily flowsheets. Returns false when the cache
     * has no reading list. Returns true when no non-editable reading falls on that day or minute.
     */
    public static boolean isDateMissing(Flowsheet currentFlowsheet, Date dateClicked) {
        Calendar calendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        calendar.setTime(dateClicked);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        long date;

        Set recordedDays = getRecordedDays(currentFlowsheet);
        if (recordedDays == null) {
            return false;
        }

        if (currentFlowsheet.isByDay()) {
            date = DateUtil.packDate(year, month, day);
            return !recordedDays.contains(date);
        } else {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            date = DateUtil.packDateTime(year, month, day, hour, minute);
            return !recordedDays.contains(date);
        }
    }

    /**
     * Duplicates collapse in the set before trimming. Examples: {32007, 32008, 32105} gives
     * {32007}, and {32007, 32105} gives {32105}. The output order follows HashSet iteration, not
     * input order.
     */
    public static int[] removeDuplicateCodes(int[] errorCodes) {
        int[] returnedErrorCodes;
        final Integer ERROR_CODE_SYNC_ISSUE = 32008;
        final Integer ERROR_CODE_WRITE_SYNC_CONFLICT = 32007;

        Set<Integer> errorsSet = new HashSet<>();
        for (int errorCode : errorCodes) {
            errorsSet.add(errorCode);
        }

        // With a WRITE_SYNC_CONFLICT present, drop 32105 if SYNC_ISSUE is also present, else drop WRITE_SYNC_CONFLICT itself
        if (errorsSet.contains(ERROR_CODE_WRITE_SYNC_CONFLICT)) {
            if (errorsSet.contains(ERROR_CODE_SYNC_ISSUE)) {
                errorsSet.remove(32105);
            } else {
                errorsSet.remove(ERROR_CODE_WRITE_SYNC_CONFLICT);
            }
        }

        // This removal comes after the check above, because the presence of 32008 decides whether
        // 32105 or 32007 is dropped.
        errorsSet.remove(ERROR_CODE_SYNC_ISSUE);

        returnedErrorCodes = new int[errorsSet.size()];
        int i = 0;
        for (Integer errorCode : errorsSet) {
            returnedErrorCodes[i] = errorCode;
            i++;
        }

        return returnedErrorCodes;
    }

    /**
     * Out-of-range values use the themed negative color; all other values use black.
     */
    public static int getValueColor(Context context, boolean isOutOfRange) {
        return isOutOfRange ? getNegativeColor(context) : getBlackColor(context);
    }

    public static int getNormalColor(Context context) {
        return ColorUtil.getColorSafe(context, R.color.wp_tmh_normal);
    }

    public static int getBlackColor(Context context) {
        return ColorUtil.getColorSafe(context, R.color.wp_Black);
    }

    /**
     * Surrounding whitespace is accepted because Double.parseDouble trims it, and "NaN" and
     * "Infinity" also count as numeric.
     */
    public static boolean isNumeric(String text) {
        if (StringUtils.isNullOrEmpty(text)) {
            return false;
        }

        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the parsed value instead of a sentinel. Null, empty or unparsable text gives null,
     * so no fallback value can clash with a real reading.
     */
    public static Double parseDoubleOrNull(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return null;
        } else {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so null and non-integer text
     * such as "3.5" both give -1.
     */
    public static int parseIntOrDefault(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Writes the key that getSavedRangePosition reads.
     */
    public static void saveRangePosition(int range) {
        PreferenceStore.putInt("epic.mychart.android.library.trackmyhealth.fragments.FlowsheetDetailFragment#KEY_RANGE_POSITION", range);
    }
}
