/*
 * Models one health advisory parsed from XML. parse walks the child elements of the start tag and
 * fills the fields through the setters, then forces a non-null status. writeToParcel and the
 * Parcel constructor carry the same fields in the same order (name, last done date, due date,
 * status name, status text, override), with -1 for a missing date, so the two must change
 * together. compareTo orders advisories by the sorting value of their status, highest first, which
 * is the order Collections.sort gives the list in the activity.
 */
package epic.mychart.healthadvisories;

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
	private Date dueDate, lastDoneDate;
	/**
	 * Not null once parse has run, because parse falls back to NotDefined; compareTo and
	 * writeToParcel both dereference it.
	 */
	private AdvisoryStatus status;
	
////////////////////////////////////////////////////////////////////////////////
// Enumerators
////////////////////////////////////////////////////////////////////////////////

	public enum AdvisoryStatus
	{
		/**
		 * compareTo puts larger sorting values first, so the list order is Overdue, DueOn,
		 * DueSoon, NotDefined, Satisfied. The constant names must match the server's status
		 * strings exactly, since valueOf is case sensitive.
		 */
		Overdue(20), DueOn(15), DueSoon(10), NotDefined(5), Satisfied(0);
		private int sortingValue;
		AdvisoryStatus(int sortingValue)
		{
			this.sortingValue = sortingValue;
		}
		public int getValue()
		{
			return sortingValue;
		}
	}
	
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
		
		// Each date travels as epoch milliseconds, with -1 meaning null; the reads must follow the
		// write order: last done date, then due date.
		long time = source.readLong();
		if (time != -1)
		{
			lastDoneDate = new Date(time);
		}
		time = source.readLong();
		if (time != -1)
		{
			dueDate = new Date(time);
		}
		
		// Reads back the constant name written by status.toString(); a name valueOf doesn't know
		// throws IllegalArgumentException here, unlike setStatus(String).
		status = AdvisoryStatus.valueOf(source.readString());
		
		statusText = source.readString();
		dueDateOverride = source.readString();
	}

	// Set name
	public void setName(String name)
	{
		this.name = name;
	}
	
	// Get name
	public String getName()
	{
		return name;
	}
	
	// Set last done date
	public void setLastDoneDate(Date lastDoneDate)
	{
		this.lastDoneDate = lastDoneDate;
	}
	
	// Get last done date
	public Date getLastDoneDate()
	{
		return lastDoneDate;
	}
	
	// Set due date
	public void setDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
	}
	
	// Get due date
	public Date getDueDate()
	{
		return dueDate;
	}
	
	// Set the status
	public void setStatus(String status)
	{
		// Null, empty and any name valueOf rejects (for example "overdue" in lower case) all map
		// to NotDefined, so this setter never leaves status null.
		if ((status == null) || (status.length() == 0))
		{
			this.status = AdvisoryStatus.NotDefined;
		}
		else
		{
			try
			{
				this.status = AdvisoryStatus.valueOf(status);
			}
			catch (Exception ex)
			{
				this.status = AdvisoryStatus.NotDefined;
			}
		}
	}
	
	// Set the status
	public void setStatus(AdvisoryStatus status)
	{
		this.status = status;
	}
	
	// Get the status
	public AdvisoryStatus getStatus()
	{
		return status;
	}
	
	// Set status text
	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}
	
	// Get status text
	public String getStatusText()
	{
		return statusText;
	}
	
	// Set due date override
	public void setDueDateOverride(String dueDateOverride)
	{
		this.dueDateOverride = dueDateOverride;
	}
	
	// Get due date override
	public String getDueDateOverride()
	{
		return dueDateOverride;
	}
	
////////////////////////////////////////////////////////////////////////////////
// Parcelable
////////////////////////////////////////////////////////////////////////////////	
	
	@Override
	public void parse(XmlPullParser parser, String startTag)
	throws XmlPullParserException, IOException
	{
		// Advances past the opening tag and reads events until WPXML.checkParseLoop ends the loop;
		// only START_TAG events whose local name matches one of the names below, ignoring case,
		// set a field.
		int type = parser.next();
		String tag;
		
		while (WPXML.checkParseLoop(parser, type, startTag))
		{
			if (type == XmlPullParser.START_TAG)
			{
				tag = WPXML.getElementNameWithoutNamespace(parser);
				if (tag.equalsIgnoreCase("DueDate"))
				{
					// nextText consumes the element's text and leaves the parser on its end tag,
					// so the parser.next() at the bottom moves on to the following element.
					setDueDate(WPDate.StringToDate(parser.nextText()));
				}
				else if (tag.equalsIgnoreCase("DueDateOverride"))
				{
					setDueDateOverride(parser.nextText());
				}
				else if (tag.equalsIgnoreCase("LastDoneDate"))
				{
					setLastDoneDate(WPDate.StringToDate(parser.nextText()));
				}
				else if (tag.equalsIgnoreCase("Name"))
				{
					setName(parser.nextText());
				}
				else if (tag.equalsIgnoreCase("Status"))
				{
					// Goes through the String overload so an unknown or empty code becomes
					// NotDefined instead of throwing.
					setStatus(parser.nextText());
				}
				else if (tag.equalsIgnoreCase("StatusText"))
				{
					setStatusText(parser.nextText());
				}
			}
			
			type = parser.next();
		}
		
		// Always ensure status is not null
		if (status == null)
		{
			// Covers a response with no Status element at all; empty or unknown values were
			// already handled by setStatus(String).
			setStatus(AdvisoryStatus.NotDefined);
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
		
		// -1 stands for a null date; the Parcel constructor reads these two longs in this same
		// order.
		dest.writeLong(lastDoneDate == null ? -1 : lastDoneDate.getTime());
		dest.writeLong(dueDate == null ? -1 : dueDate.getTime());
		
		// The enum doesn't override toString, so this writes the constant name that valueOf in the
		// constructor turns back into the status.
		dest.writeString(status.toString());
		
		dest.writeString(statusText);
		dest.writeString(dueDateOverride);
	}	
	
	@Override
	public int compareTo(HealthAdvisory another)
	{
		// Reversed comparison: the higher sorting value sorts first. Example: this Overdue (20)
		// against another Satisfied (0) gives 0 < 20, returning -1, so Overdue comes first; equal
		// statuses return 0, and Collections.sort is stable, so those keep their server order.
		if (another.getStatus().getValue() < getStatus().getValue())
		{
			return -1;
		}
		else if (another.getStatus().getValue() > getStatus().getValue())
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
}
