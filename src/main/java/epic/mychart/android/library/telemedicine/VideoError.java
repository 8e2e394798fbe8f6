/*
 * Holds an error code and message for a video visit. It is filled from an XML response by parse,
 * or from a Parcel by the Parcel constructor, and written back out by writeToParcel. The code is
 * kept as the nested VideoErrorID enum, whose getEnum methods turn raw integers or strings into
 * constants and fall back to Undefined for anything unmapped.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoError implements IParcelable
{
	private String errorDescription;
	public String getErrorDescription()
	{
		return errorDescription;
	}
	public void setErrorDescription(String errorDescription)
	{
		this.errorDescription = errorDescription;
	}

	private VideoErrorID errorID;
	public VideoErrorID getErrorID()
	{
		return errorID;
	}
	public void setErrorID(int errorID)
	{
		setErrorID(VideoErrorID.getEnum(errorID));
	}
	public void setErrorID(VideoErrorID errorID)
	{
		this.errorID = errorID;
	}

	public VideoError()
	{
		errorDescription = "";
		errorID = VideoErrorID.Undefined;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them: string, then int. Changing either
	 * side alone misaligns the data.
	 */
	public VideoError(Parcel in)
	{
		errorDescription = in.readString();
		errorID = VideoErrorID.getEnum(in.readInt());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(errorDescription);
		// Stores the numeric code. An Undefined error is written as -1 and read back as Undefined
		// through the default branch of getEnum(int).
		dest.writeInt(errorID.getValue());
	}

	@Override
	public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException
	{
		// Steps past startTag and visits each event until ResponseParser.isWithinElement reports
		// leaving that element. Element names match regardless of case, and elements not listed
		// here are passed over without reading their text.
		int eventType = parser.next();
		while(ResponseParser.isWithinElement(parser, eventType, startTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String element = ResponseParser.getElementName(parser);

				if (element.equalsIgnoreCase("errordescription"))
				{
					setErrorDescription(parser.nextText());
				}
				else if (element.equalsIgnoreCase("errorid"))
				{
					// Integer.valueOf unboxes into the int overload of setErrorID. Text that is
					// not a whole number throws NumberFormatException out of parse instead of
					// mapping to Undefined.
					setErrorID(Integer.valueOf(parser.nextText()));
				}
			}

			eventType = parser.next();
		}
	}

	//Helper Classes
	public enum VideoErrorID
	{
		Undefined(-1),
		UnknownError(0),
		TelemedError(1),
		DeviceNotFound(2),
		SetConnectionStatusError(3),
		RoomError(4),
		MemberError(5),
		StreamStatusError(6),
		PatientAlreadyConnected(7),
		AppointmentNotAvailableToJoin(8),
		VideoHangupError(9);

		private int value;

		VideoErrorID(int value) {
			this.value = value;
		}

		public static VideoErrorID getEnum(String value)
		{
			VideoErrorID result;
			try
			{
				// A non-numeric string, or null, makes Integer.valueOf throw
				// NumberFormatException, which is caught so the result is Undefined. For example
				// "abc" gives Undefined, while "4" gives RoomError.
				result = getEnum(Integer.valueOf(value));
			}
			catch (NumberFormatException ex)
			{
				result = Undefined;
			}

			return result;
		}

		public static VideoErrorID getEnum(int value)
		{
			VideoErrorID result;

			// Maps each known code 0 to 9 to its constant. Any other value, including -1 and 10,
			// falls to Undefined.
			switch (value)
			{
				case 0:
					result = UnknownError;
					break;
				case 1:
					result = TelemedError;
					break;
				case 2:
					result = DeviceNotFound;
					break;
				case 3:
					result = SetConnectionStatusError;
					break;
				case 4:
					result = RoomError;
					break;
				case 5:
					result = MemberError;
					break;
				case 6:
					result = StreamStatusError;
					break;
				case 7:
					result = PatientAlreadyConnected;
					break;
				case 8:
					result = AppointmentNotAvailableToJoin;
					break;
				case 9:
					result = VideoHangupError;
					break;
				default:
					result = Undefined;
			}

			return result;
		}

		public int getValue()
		{
			return value;
		}
	}

	//Interface Properties
	@Override
	public int describeContents()
	{
		return 0;
	}
	/**
	 * Parcelable uses this to rebuild instances; createFromParcel delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<VideoError> CREATOR = new Parcelable.Creator<VideoError>() {
		@Override
		public VideoError createFromParcel(Parcel in)
		{
			return new VideoError(in);
		}

		@Override
		public VideoError[] newArray(int size)
		{
			return new VideoError[size];
		}
	};
}
