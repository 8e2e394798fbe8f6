/*
 * Models a health advisory for the 2013 service. parse copies the child elements of the start tag
 * into raw fields, keeping the server's status code as a string that getStatus maps to Status on
 * first use. writeToParcel and the Parcel constructor carry name, last done, postponed and due
 * dates, status code, status text, override and priority key in one fixed order, with -1 for a
 * missing date, so the two must change together. compareTo orders advisories by ascending priority
 * key.
 */
package epic.mychart.healthadvisories2013;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HealthAdvisory implements WPParcelable, Comparable<HealthAdvisory>
{
	private String name, dueDateOverride, statusText;
	private Date dueDate, lastDoneDate, postponedDate;
	private int priorityKey;
	/**
	 * Cache filled by getStatus; it isn't parceled, so a rebuilt object derives it again from
	 * statusCode.
	 */
	private Status status;
	/**
	 * Raw code from the Status element, matched against the STATUS_ constants ignoring case.
	 */
	private String statusCode;
	
////////////////////////////////////////////////////////////////////////////////
// Enumerators
////////////////////////////////////////////////////////////////////////////////

	public static enum Status
	{
		/**
		 * Unknown covers every code not listed below, including STATUS_UNKNOWN itself;
		 * STATUS_SATISFIED maps to Completed.
		 */
		Unknown,
		Overdue,
		Due,
		DueSoon,
		Postponed,
		NotDue,
		Addressed,
		Completed
	}
	
	public static final String STATUS_OVERDUE = "100_OVERDUE";
	public static final String STATUS_DUE = "200_DUE";
	public static final String STATUS_DUESOON = "300_DUESOON";
	public static final String STATUS_POSTPONED = "400_POSTPONED";
	public static final String STATUS_NOTDUE = "500_NOTDUE";
	public static final String STATUS_ADDRESSED = "600_ADDRESSED";
	public static final String STATUS_SATISFIED = "700_SATISFIED";
	public static final String STATUS_UNKNOWN = "900_UNKNOWN";
	
	/**
	 * Assigned by parse when the key is 0, giving such items the largest int key.
	 */
	public static final int NO_PRIORITY = Integer.MAX_VALUE;
	
////////////////////////////////////////////////////////////////////////////////
// Functions
////////////////////////////////////////////////////////////////////////////////
	
	// Empty constructor
	public HealthAdvisory()
	{
		
	}
	
	// Object to use after passing through a Bundle
	public HealthAdvisory(Parcel source)
	{
		// Read the strings first
		name = source.readString();
		
		// Read the dates next
		lastDoneDate = dateFromParcel(source);
		// Read order must match writeToParcel: last done, postponed, then due date.
		postponedDate = dateFromParcel(source);
		dueDate = dateFromParcel(source);
		
		// Read the remaining pieces
		statusCode = source.readString();		
		statusText = source.readString();
		dueDateOverride = source.readString();
		
		// Restored exactly as written, so a NO_PRIORITY key survives the round trip instead of
		// returning to 0.
		priorityKey = source.readInt();
	}
	
	// Name of the health advisory
	public String getName()
	{
		return name;
	}
	
	// Last date the health advisory item was done
	public Date getLastDoneDate()
	{
		return lastDoneDate;
	}
	
	// Last date the health advisory item was postponed
	public Date getPostponedDate()
	{
		return postponedDate;
	}
	
	// Due date for the health advisory item
	public Date getDueDate()
	{
		return dueDate;
	}
	
	// Status code as returned by the server
	public String getStatusCode()
	{
		return statusCode;
	}

	// Status derived from the status code, computed once
	public Status getStatus()
	{
		// Computed on the first call and cached; statusCode must be set, because equalsIgnoreCase
		// is called on it. Example: "200_due" matches STATUS_DUE and gives Due, while
		// "900_UNKNOWN" or any unlisted code gives Unknown.
		if (status == null)
		{
			if (statusCode.equalsIgnoreCase(STATUS_OVERDUE))
			{
				status = Status.Overdue;
			}
			else if (statusCode.equalsIgnoreCase(STATUS_DUE))
			{
				status = Status.Due;
			}
			else if (statusCode.equalsIgnoreCase(STATUS_DUESOON))
			{
				status = Status.DueSoon;
			}
			else if (statusCode.equalsIgnoreCase(STATUS_POSTPONED))
			{
				status = Status.Postponed;
			}
			else if (statusCode.equalsIgnoreCase(STATUS_NOTDUE))
			{
				status = Status.NotDue;
			}
			else if (statusCode.equalsIgnoreCase(STATUS_ADDRESSED))
			{
				status = Status.Addressed;
			}
			else if (statusCode.equalsIgnoreCase(STATUS_SATISFIED))
			{
				status = Status.Completed;
			}
			else
			{
				status = Status.Unknown;
			}
		}
		return status;
	}
	
	// Status text
	public String getStatusText()
	{
		return statusText;
	}
	
	// Overridden due date
	public String getDueDateOverride()
	{
		return dueDateOverride;
	}
	
	// Priority Key
	public int getPriorityKey()
	{
		return priorityKey;
	}

////////////////////////////////////////////////////////////////////////////////
// Parcelable
////////////////////////////////////////////////////////////////////////////////	
	
	@Override
	public void parse(XmlPullParser parser, String startTag)
	throws XmlPullParserException, IOException
	{
		int type = parser.next();
		String tag = WPXML.getElementNameWithoutNamespace(parser);
		// Loops until the END_TAG whose local name equals startTag, ignoring case; only START_TAG
		// events with one of the names below store anything.
		while (type != XmlPullParser.END_TAG || !tag.equalsIgnoreCase(startTag))
		{
			if (type == XmlPullParser.START_TAG)
			{
				if (tag.equalsIgnoreCase("Name"))
				{
					name = parser.nextText();
				}
				else if (tag.equalsIgnoreCase("LastDoneDate"))
				{
					lastDoneDate = WPDate.StringToDate(parser.nextText());
				}
				else if (tag.equalsIgnoreCase("PostponedDate"))
				{
					postponedDate = WPDate.StringToDate(parser.nextText());
				}
				else if (tag.equalsIgnoreCase("DueDate"))
				{
					dueDate = WPDate.StringToDate(parser.nextText());
				}
				else if (tag.equalsIgnoreCase("Status"))
				{
					// Stored raw; mapping to Status happens later in getStatus.
					statusCode = parser.nextText();
				}
				else if (tag.equalsIgnoreCase("StatusText"))
				{
					statusText = parser.nextText();
				}
				else if (tag.equalsIgnoreCase("DueDateOverride"))
				{
					dueDateOverride = parser.nextText();
				}
				else if (tag.equalsIgnoreCase("PriorityKey"))
				{
					try
					{
						// A non-numeric key leaves priorityKey at its earlier value, 0 on a fresh
						// object, which the check after the loop turns into NO_PRIORITY.
						priorityKey = Integer.parseInt(parser.nextText());
					}
					catch(NumberFormatException nfe)
					{
						
					}
				}
			}
			
			type = parser.next();
			tag = WPXML.getElementNameWithoutNamespace(parser);
		}
		
		// If no priority key was sent, set it to the highest number
		if (priorityKey == 0)
		{
			// Example: a missing or non-numeric PriorityKey leaves 0 and becomes
			// Integer.MAX_VALUE; an explicit "0" from the server is treated the same way.
			priorityKey = NO_PRIORITY;
		}		
	}
	
	/**
	 * Used by Android to rebuild advisories from a Parcel; it delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<HealthAdvisory> CREATOR = new Parcelable.Creator<HealthAdvisory>()
	{
		public HealthAdvisory createFromParcel(Parcel source)
		{
			return new HealthAdvisory(source);
		}

		public HealthAdvisory[] newArray(int size)
		{
			return new HealthAdvisory[size];
		}
	};
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);

		// Write the dates
		dest.writeLong(lastDoneDate == null ? -1 : lastDoneDate.getTime());
		// -1 marks a null date, which dateFromParcel turns back into null.
		dest.writeLong(postponedDate == null ? -1 : postponedDate.getTime());
		dest.writeLong(dueDate == null ? -1 : dueDate.getTime());
	
		// Write everything else
		dest.writeString(statusCode);
		dest.writeString(statusText);
		dest.writeString(dueDateOverride);
		
		// Written last, matching the readInt that ends the Parcel constructor.
		dest.writeInt(priorityKey);
	}	
	
	@Override
	public int compareTo(HealthAdvisory another)
	{
		// Ascending by key: keys 2 and 5 give 2 - 5 = -3, so the item with key 2 sorts first.
		return priorityKey - another.priorityKey;
	}
	
	/**
	 * Reads one long; -1 becomes null and any other value is taken as epoch milliseconds.
	 */
	private Date dateFromParcel(Parcel source)
	{
		long time = source.readLong();
		return time != -1 ? new Date(time) : null;
	}
}
