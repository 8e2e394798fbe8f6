package epic.mychart.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import epic.mychart.android.R;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class to handle parsing and formatting of dates.
 */
public abstract class WPDate {	
	/**
	 * All the different styles of date formatting.
	 */
	public static enum DateFormatType {
		/** The date in the user's locale format. **/
		DATE,
		/** The time in 12h or 24h depending on user's locale. **/
		TIME,
		/** Date and time combined into a friendly format. **/
		DATETIME,
		/** Either "Today", "Tomorrow", or date in user's locale format. **/
		RELATIVE,
		/** The day of the week, the date, and the time in the user's locale format. **/
		FULL,
		/** The iso format used to exchange data with the server. **/
		SERVER,
		/** The iso date format used to exchange data with the server. **/
		SERVER_DATE,
		/** The iso time format used to exchange data with the server. **/
		SERVER_TIME
	}
	
	/**
	 * These formatters are shared and SimpleDateFormat is not thread-safe, so they must not be
	 * used concurrently. Locale.US keeps the digits ASCII whatever the user's locale, and the
	 * device's default time zone applies. Formatters are lenient by default: "2014-02-30" parses
	 * as March 2.
	 */
	private static DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	private static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static DateFormat isoTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
	
	/**
	 * Parse a MyChart web service date string into a date object.
	 * @see StringToDate(String, DateFormatType)
	 * 
	 * @param date String representation of a date in the server format.
	 * @return Date object or null.
	 */
	public static Date StringToDate(String date){
		return StringToDate(date, DateFormatType.SERVER);
	}

	/** Parse a MyChart web service date string into a date object.
	 * Only the server formats are parsed; other types and unparseable strings give {@code null}.
	 
	 * @param date String representation of a date.
	 * @param format The server format the string is in.
	 * @return Date object or {@code null}.
	 */
	public static Date StringToDate(String date, DateFormatType format) {
		Date result = null;
		if(!WPString.isNullOrEmpty(date)){
			// Control characters such as a trailing newline or carriage return are stripped before
			// parsing.
			date = date.replaceAll("\\p{Cntrl}", "");
			try{
				switch(format){
					case SERVER:
						// parse(String) ignores trailing text, so "2014-03-05T10:20:30Z" parses
						// and the "Z" is dropped.
						result =  isoFormat.parse(date);
						break;
					case SERVER_DATE:
						result = isoDateFormat.parse(date);
						break;
					case SERVER_TIME:
						result = isoTimeFormat.parse(date);
						break;
					default:
						break;
				}
			}catch(ParseException pe){}
		}
		return result;
	}
	
	/**
	 * Prepare a date object for display to the user.
	 * @see DateToString(Context, Date, DateFormatType)
	 * 
	 * @param context Interaction with local resources requires a reference to the current context.
	 * @param date A date to format for the user.
	 * @return Empty if {@code date} is {@code null}, otherwise a {@link String} representation of {@code date} in the user's locale.
	 */
	public static String DateToString(Context context, Date date){
		return DateToString(context, date, DateFormatType.DATE);
	}
	
	/**
	 * Format a date with a custom pattern in the user's locale.
	 * 
	 * @param date A date to format for the user.
	 * @param format The {@link SimpleDateFormat} pattern.
	 * @return Empty if {@code date} is {@code null}, otherwise the formatted date.
	 */
	public static String DateToString(Date date, String format){
		String result;
		if(date == null){
			result = "";
		}else{
			// A new formatter is built per call with the user's locale, so custom patterns show
			// localized names.
			DateFormat formatter = new SimpleDateFormat(format, WPLocale.getLocale());
			result = formatter.format(date);
		}
		return result;
	}
	
	/**
	 * Prepare a date object for display to the user.
	 * 
	 * @param context Interaction with local resources requires a reference to the current context when type = RELATIVE.
	 * @param date date A date to format for the user.
	 * @param type Formatting options.
	 * @return {@code null} when {@code context} is {@code null} and type = RELATIVE, empty if {@code date} is {@code null}, otherwise a {@link String} representation of {@code date} in the user's locale.
	 */
	public static String DateToString(Context context, Date date, DateFormatType type){
		String result;
		if(date == null){
			result = "";
		}else{
			DateFormat format;
			switch(type){
				case SERVER:
					format = isoFormat;
					break;
				case SERVER_DATE:
					format = isoDateFormat;
					break;
				case SERVER_TIME:
					format = isoTimeFormat;
					break;
				case TIME:
					format = WPLocale.getTimeFormat();
					break;
				case DATETIME:
					format = WPLocale.getDateTimeFormat();
					break;
				case RELATIVE:
					// RELATIVE needs a context for its strings.
					if(context == null) return null;
		            // Dates before today's midnight fall through to the plain date format.
		            if(date.getTime() >= getToday()){
		                if(isToday(date)) {
		                	return context.getString(R.string.wpdate_today);
		                } else if(date.getTime() < getToday() + 2*24*60*60*1000){ // 2 days                    
		                	return context.getString(R.string.wpdate_tomorrow);
		                } 
		            } 
		            format = WPLocale.getDateFormat();
					break;
				case FULL:
					format = WPLocale.getFullFormat();
					break;
				default:
					format = WPLocale.getDateFormat();
			}
			result = format.format(date);
		}
		return result;
	}

	/**
	 * Simple check to determine if {@code date} falls on "today".
	 * 
	 * @param date The date to check.
	 * @return {@code true} if today, {@code false} otherwise.
	 */
	public static boolean isToday(Date date) { return DateUtils.isToday(date.getTime()); }

	/**
	 * Format a date in the user's locale into an array of segments.
	 * The array consists of [0] hour, [1] minute, and [2] AM/PM.
	 * The hour is as long as it needs to be. So for "1:45 PM" the hour is "1". 
	 * For "11:23 AM", the hour is "11". For "05:34 AM", the hour is "05".
	 * 
	 * @param date The date to format and break out into segments.
	 * @return A three-element array of [0] hour, [1] minute, and [2] AM/PM, or {@code null} if {@code date} is {@code null}.
	 */
	public static String[] DateToStringParts(Date date){
		if(date == null) return null;
		String[] parts = new String[3];
		DateFormat format = WPLocale.getTimeFormat();
		parts[0] = getFieldFromDate(date, DateFormat.Field.HOUR1, format);
		// Hour fields are tried in this order: HOUR1 (1-12), HOUR_OF_DAY1 (1-24), HOUR0 (0-11),
		// HOUR_OF_DAY0 (0-23). A field absent from the pattern yields "".
		if(WPString.isNullOrWhiteSpace(parts[0])) parts[0] = getFieldFromDate(date, DateFormat.Field.HOUR_OF_DAY1, format);
		if(WPString.isNullOrWhiteSpace(parts[0])) {
			parts[0] = getFieldFromDate(date, DateFormat.Field.HOUR0, format); //Locales with a 0-based hour
		}
		if(WPString.isNullOrWhiteSpace(parts[0])) {
			parts[0] = getFieldFromDate(date, DateFormat.Field.HOUR_OF_DAY0, format); //Locales with a 0-based hour of day
		}
		parts[1] = getFieldFromDate(date, DateFormat.Field.MINUTE, format);
		// Empty for 24-hour patterns. For example, "HH:mm" at 13:45 gives "13", "45", "".
		parts[2] = getFieldFromDate(date, DateFormat.Field.AM_PM, format);
		return parts;
	}
	
	//Returns the text of the given field within the formatted date.
	private static String getFieldFromDate(Date date, DateFormat.Field field, DateFormat format){
		FieldPosition position = new FieldPosition(field);
		StringBuffer time = new StringBuffer();
		time = format.format(date, time, position);
		// An absent field leaves both indices at 0, so the result is an empty string.
		return time.substring(position.getBeginIndex(), position.getEndIndex());
	}
	
	/**
	 * Helper to calculate what the current time is in a consistent format.
	 * @return Milliseconds of midnight correspond to today's date.
	 */
	private static long getToday(){
		// Midnight is taken in the device's default time zone; the locale does not change it.
		Calendar now = Calendar.getInstance(Locale.US);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTimeInMillis();
	}
	
	/**
	 * Add the specified number of days to a date.
	 * 
	 * @param date The base date.
	 * @param numDays The number of days to add.
	 * @return The resulting date.
	 */
	public static Date addDays(Date date, int numDays) {
		Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        // Adding calendar days keeps the wall-clock time across daylight-saving changes. A
        // negative numDays subtracts.
        cal.add(Calendar.DAY_OF_MONTH, numDays);
        
        return new Date(cal.getTimeInMillis());
	}
	
	public static boolean isWeekend(Date date) {
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		int day = cal.get(Calendar.DAY_OF_WEEK);
		// Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7.
		return (day == 1 || day == 7);
	}

	public static long secondsUntilDate(Date theDate, TimeZone patientTime) {
		Calendar rightNowInPatientTime = Calendar.getInstance(Locale.US);
		rightNowInPatientTime.setTimeZone(patientTime);
		// getTimeInMillis is the current instant whatever the zone set above. Integer division
		// truncates toward zero, so 1,500 ms gives 1, and past dates give negative values.
		return (theDate.getTime() - rightNowInPatientTime.getTimeInMillis())/1000;
	}
}
