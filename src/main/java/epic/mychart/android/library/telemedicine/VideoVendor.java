/*
 * Groups a vendor identifier with one VideoRoom and one VideoUser, and isValid requires both to be
 * valid. parse fills the identifier itself and hands the room and member elements to the nested
 * objects' own parse methods. Parceling writes the identifier, then both nested objects as
 * parcelables.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoVendor implements IParcelable
{
	private String ID;
	public String getID()
	{
		return ID;
	}
	public void setID(String iD)
	{
		ID = iD;
	}

	/**
	 * Assigned once per constructor; parse fills this existing instance rather than replacing it.
	 */
	private final VideoRoom room;
	public VideoRoom getRoom()
	{
		return room;
	}

	private final VideoUser user;
	public VideoUser getUser()
	{
		return user;
	}

	public VideoVendor()
	{
		ID = "";

		room = new VideoRoom();
		user = new VideoUser();
	}

	public VideoVendor(Parcel in)
	{
		ID = in.readString();
		// readParcelable needs a class loader that can find VideoRoom. The reads must follow
		// writeToParcel's order: ID, room, user.
		room = in.readParcelable(VideoRoom.class.getClassLoader());
		user = in.readParcelable(VideoUser.class.getClassLoader());
	}

	@Override
	public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		while(ResponseParser.isWithinElement(parser, eventType, startTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String element = ResponseParser.getElementName(parser);
				if (element.equalsIgnoreCase("id"))
				{
					setID(parser.nextText());
				}
				else if (element.equalsIgnoreCase("member"))
				{
					// The nested parse consumes events while ResponseParser.isWithinElement still
					// reports the member element. This loop's next call then continues from where
					// it stopped.
					user.parse(parser, element);
				}
				else if (element.equalsIgnoreCase("room"))
				{
					room.parse(parser, element);
				}
			}

			eventType = parser.next();
		}
	}

	public boolean isValid()
	{
		return room.isValid() && user.isValid();
	}

	//Interface Properties
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(ID);
		out.writeParcelable(room, flags);
		out.writeParcelable(user, flags);
	}

	public static final Parcelable.Creator<VideoVendor> CREATOR = new Parcelable.Creator<VideoVendor>(){
		@Override
		public VideoVendor[] newArray(int size)
		{
			return new VideoVendor[size];
		}

		@Override
		public VideoVendor createFromParcel(Parcel source)
		{
			return new VideoVendor(source);
		}
	};
}
