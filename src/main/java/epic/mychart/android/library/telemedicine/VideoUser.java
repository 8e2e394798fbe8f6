/*
 * Holds a video-visit member's member ID, online flag, username and password. They are read from
 * an XML response by parse or from a Parcel, and written back by writeToParcel. isValid decides
 * usability from the username and password alone.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoUser implements IParcelable
{
	private boolean isOnline;
	public boolean getIsOnline()
	{
		return isOnline;
	}
	public void setIsOnline(boolean isOnline)
	{
		this.isOnline = isOnline;
	}

	private String memberID;
	public String getMemberID()
	{
		return memberID;
	}
	public void setMemberID(String memberID)
	{
		this.memberID = memberID;
	}

	private String password;
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}

	private String username;
	public String getUsername()
	{
		return username;
	}
	public void setUsername(String username)
	{
		this.username = username;
	}

	public boolean isValid()
	{
		boolean result = false;
		// Both username and password must be non-empty. memberID and the online flag play no part,
		// so a user with only a member ID is invalid.
		if(!StringUtil.isNullOrEmpty(username) && !StringUtil.isNullOrEmpty(password))
		{
			result = true;
		}

		return result;
	}

	public VideoUser()
	{
		isOnline = false;
		memberID = "";
		password = "";
		username = "";
	}

	public VideoUser(Parcel in)
	{
		// Field order must mirror writeToParcel: byte flag, then memberID, password, username.
		isOnline = in.readByte() != 0;
		memberID = in.readString();
		password = in.readString();
		username = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeByte((byte) (isOnline ? 1 : 0));
		dest.writeString(memberID);
		dest.writeString(password);
		dest.writeString(username);
	}

	@Override
	public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException
	{
		// Reads events until ResponseParser.isWithinElement reports the end of startTag.
		// VideoVendor calls this with the member element's name.
		int eventType = parser.next();
		while(ResponseParser.isWithinElement(parser, eventType, startTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String element = ResponseParser.getElementName(parser);

				if (element.equalsIgnoreCase("MemberID"))
				{
					setMemberID(parser.nextText());
				}
				else if (element.equalsIgnoreCase("IsOnline"))
				{
					// Only the text "true", in any case, sets the flag; other text sets false.
					setIsOnline(Boolean.valueOf(parser.nextText()));
				}
				else if (element.equalsIgnoreCase("Password"))
				{
					setPassword(parser.nextText());
				}
				else if (element.equalsIgnoreCase("Username"))
				{
					setUsername(parser.nextText());
				}
			}

			eventType = parser.next();
		}
	}

	//Interface Constants
	@Override
	public int describeContents()
	{
		return 0;
	}
	public static final Parcelable.Creator<VideoUser> CREATOR = new Parcelable.Creator<VideoUser>() {
		@Override
		public VideoUser createFromParcel(Parcel in)
		{
			return new VideoUser(in);
		}

		@Override
		public VideoUser[] newArray(int size)
		{
			return new VideoUser[size];
		}
	};
}
