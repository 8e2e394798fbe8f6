/*
 * Describes the video room a visit connects to: whether it is occupied, its identifier and pin,
 * the portal address, and the service endpoint and namespace used to reach the portal. Values
 * arrive from an XML response through parse or from a Parcel, and leave through writeToParcel.
 * isValid treats a room as usable as soon as a portal address is present.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoRoom implements IParcelable
{
	private boolean isOccupied;
	/**
	 * Is the room Occupied.
	 */
	public boolean getIsOccupied()
	{
		return isOccupied;
	}
	public void setIsOccupied(boolean isOccupied)
	{
		this.isOccupied = isOccupied;
	}

	private String roomID;
	/**
	 * Room Identifier string.
	 */
	public String getRoomID()
	{
		return roomID;
	}
	public void setRoomID(String roomID)
	{
		this.roomID = roomID;
	}

	private String portalAddress;
	/**
	 * Get the address of the vendor portal.
	 */
	public String getPortalAddress()
	{
		return portalAddress;
	}
	public void setPortalAddress(String portalAddress)
	{
		// Stored lowercase; also derives the default service endpoint if none is set
		this.portalAddress = portalAddress.toLowerCase(Locale.US);

		// The default applies only while the endpoint is empty, so a non-empty explicit endpoint
		// wins in either order. If PortalAddress is parsed first, its default is later overwritten
		// by ServiceEndpoint; if ServiceEndpoint comes first, it is kept. For example, a portal of
		// "ABC" with no endpoint is stored as "abc", and the endpoint becomes "abc" followed by
		// the fixed services path. Locale.US keeps the lowercasing the same whatever the device
		// language.
		if(StringUtil.isNullOrEmpty(serviceEndpoint))
		{
			this.serviceEndpoint = this.portalAddress + "/services/VidyoPortalUserService?wsdl";
		}
	}

	private String roomPin;
	/**
	 * Get the pin for the room.
	 */
	public String getRoomPin()
	{
		return roomPin;
	}
	public void setRoomPin(String roomPin)
	{
		this.roomPin = roomPin;
	}

	/**
	 * Indicates if the room is valid or not.
	 */
	public boolean isValid()
	{
		// Only the portal address is checked; roomID, pin and endpoint may still be empty.
		return !StringUtil.isNullOrEmpty(portalAddress);
	}

	private String serviceEndpoint;
	public String getServiceEndpoint()
	{
		return serviceEndpoint;
	}
	public void setServiceEndpoint(String serviceEndpoint)
	{
		this.serviceEndpoint = serviceEndpoint;
	}

	private String serviceNamespace;
	public String getServiceNamespace()
	{
		return serviceNamespace;
	}
	public void setServiceNamespace(String serviceNamespace)
	{
		this.serviceNamespace = serviceNamespace;
	}

	public VideoRoom()
	{
		isOccupied = false;
		portalAddress = "";
		roomID = "";
		roomPin = "";

		serviceEndpoint = "";
		serviceNamespace = "http://portal.vidyo.com/user";
	}

	public VideoRoom(Parcel in)
	{
		// Reads fields in exactly the order writeToParcel writes them. The boolean travels as a
		// byte, where any non-zero value means true.
		isOccupied = in.readByte() != 0;
		portalAddress = in.readString();
		roomID = in.readString();
		roomPin = in.readString();

		serviceEndpoint = in.readString();
		serviceNamespace = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeByte((byte) (isOccupied ? 1 : 0));
		dest.writeString(portalAddress);
		dest.writeString(roomID);
		dest.writeString(roomPin);

		dest.writeString(serviceEndpoint);
		dest.writeString(serviceNamespace);
	}

	@Override
	public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException
	{
		// Walks the events inside startTag, matching element names regardless of case. Elements
		// not listed are passed over without reading their text.
		int eventType = parser.next();
		while(ResponseParser.isWithinElement(parser, eventType, startTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String element = ResponseParser.getElementName(parser);

				if (element.equalsIgnoreCase("RoomPin"))
				{
					setRoomPin(parser.nextText());
				}
				else if (element.equalsIgnoreCase("IsOccupied"))
				{
					// Boolean.valueOf yields true only for the text "true" in any letter case, so
					// any other text, including "1", sets false.
					setIsOccupied(Boolean.valueOf(parser.nextText()));
				}
				else if (element.equalsIgnoreCase("RoomID"))
				{
					setRoomID(parser.nextText());
				}
				else if (element.equalsIgnoreCase("PortalAddress"))
				{
					// Goes through setPortalAddress, so the stored address is lowercased and may
					// seed the service endpoint.
					setPortalAddress(parser.nextText());
				}
				else if (element.equalsIgnoreCase("ServiceEndpoint"))
				{
					setServiceEndpoint(parser.nextText());
				}
				else if (element.equalsIgnoreCase("ServiceNamespace"))
				{
					setServiceNamespace(parser.nextText());
				}
			}

			eventType = parser.next();
		}
	}

	//Interface Properties
	@Override
	public int describeContents()
	{
		return 0;
	}
	public static final Parcelable.Creator<VideoRoom> CREATOR = new Parcelable.Creator<VideoRoom>() {
		@Override
		public VideoRoom createFromParcel(Parcel in)
		{
			return new VideoRoom(in);
		}

		@Override
		public VideoRoom[] newArray(int size)
		{
			return new VideoRoom[size];
		}
	};
}
