package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InitVideoResponse implements IParcelable
{
  public enum Status
  {
    Undefined(-1),
    Unsuccessful(0),
    Successful(1); 

    private int value;
    
    Status(int value)
    {
      this.value = value;
    }

    /**
     * Text that is null, non-numeric or padded with whitespace gives Undefined, because nextText
     * is not trimmed before this call.
     */
    public static Status getEnum(String value)
    {
      Status status;
      try 
      {
        int valueInt = Integer.valueOf(value);
        status = getEnum(valueInt);
      } 
      catch (NumberFormatException e) 
      {
        status = Undefined;
      }
      return status;
    }
    
    /**
     * Only 0 and 1 are mapped. Every other number, including -1, maps to Undefined.
     */
    public static Status getEnum(int value)
    {
      Status status;
      switch (value)
      {
        case 0:
          status = Unsuccessful;
          break;
        case 1:
          status = Successful;
          break;
        default:
          status = Undefined;
      }
      return status;
    }

    public int getValue()
    {
      return value;
    }
  }

  private final VideoVendor vendor;
  private VideoStreamStatus streamingStatus;
  private String videoVisitKey;
  private Status status;
  private final VideoError error;
  private Appointment.TelemedicineCannotJoinReason checkInStatus = Appointment.TelemedicineCannotJoinReason.UNDEFINED;

  public static final Parcelable.Creator<InitVideoResponse> CREATOR = new Parcelable.Creator<InitVideoResponse>() 
  {
    @Override
    public InitVideoResponse createFromParcel(Parcel in) 
    {
      return new InitVideoResponse(in);
    }

    @Override
    public InitVideoResponse[] newArray(int size) 
    {
      return new InitVideoResponse[size];
    }
  };
  
  /**
   * Constructor used to create empty InitVideoResponse object.
   */
  public InitVideoResponse()
  {
    // status starts as Undefined until parse or setStatus assigns it.
    status = Status.Undefined;
    streamingStatus = VideoStreamStatus.Undefined;
    videoVisitKey = "";
    vendor = new VideoVendor();
    error = new VideoError();
  }

  /**
   * Constructor used to create a InitVideoResponse object from a parcel.
   * @param in Parcel
   */
  public InitVideoResponse(Parcel in)
  {
    // The read order must exactly match writeToParcel: vendor, key, status, streaming status,
    // error.
    vendor = in.readParcelable(VideoVendor.class.getClassLoader());
    videoVisitKey = in.readString();
    status = Status.getEnum(in.readInt());
    streamingStatus = VideoStreamStatus.getEnum(in.readInt());
    error = in.readParcelable(VideoError.class.getClassLoader());
    checkInStatus = Appointment.TelemedicineCannotJoinReason.getEnum(in.readInt());
  }
  
  @Override
  public int describeContents() 
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) 
  {
    // Changing this order requires the same change in the Parcel constructor.
    dest.writeParcelable(vendor, flags);
    dest.writeString(videoVisitKey);
    dest.writeInt(status.getValue());
    dest.writeInt(streamingStatus.getValue());
    dest.writeParcelable(error, flags);
    dest.writeInt(checkInStatus.getValue());
  }

  @Override 
  public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException
  {
    int eventType = parser.next();
    while (ResponseParser.isWithinElement(parser, eventType, startTag))
    {
      // Only start tags are handled. vendor and error consume their own nested elements, given
      // their tag name as the end marker.
      if (eventType == XmlPullParser.START_TAG)
      {
        String nodeName = ResponseParser.getElementName(parser);
        if (nodeName.equalsIgnoreCase("StreamingStatus")) 
        {
          String statusValueString = parser.nextText();
          setStreamingStatus(VideoStreamStatus.getEnum(statusValueString));
        }
        else if (nodeName.equalsIgnoreCase("vendor")) 
        {
          vendor.parse(parser, nodeName);
        }
        else if (nodeName.equalsIgnoreCase("VideoVisitKey")) 
        {
          // The key is stored untrimmed, so surrounding whitespace in the XML is kept.
          setVideoVisitKey(parser.nextText());          
        }
        else if (nodeName.equalsIgnoreCase("Status")) 
        {
          String statusValueString = parser.nextText();
          setStatus(Status.getEnum(statusValueString));
        }
        else if (nodeName.equalsIgnoreCase("error")) 
        {
          error.parse(parser, nodeName);
        }
        else if (nodeName.equalsIgnoreCase("CannotJoinReason"))
        {
          checkInStatus = Appointment.TelemedicineCannotJoinReason.getEnum(parser.nextText());
        }
      }
      eventType = parser.next();
    }
  }
      
  /**
   * Sets the video visit key
   * @param videoVisitKey Video visit key
   */
  public void setVideoVisitKey(String videoVisitKey)
  {
    this.videoVisitKey = videoVisitKey;
  }

  /**
   * @return the video visit key
   */
  public String getVideoVisitKey()
  {
    return videoVisitKey;
  }

  /**
   * @return the status
   */
  public Status getStatus()
  {
    return status;
  }

  /**
   * @param status the status to set
   */
  public void setStatus(Status status)
  {
    this.status = status;
  }

  /**
   * Determines if initVideoResponse has a status of Successful, a vendor that is valid, and the video visit key has been assigned.
   * @return Returns true iff initVideoResponse has a status of Successful, a vendor that is valid, and the video visit key has been assigned.
   */
  public boolean isValid()
  {
   // All three must hold. A whitespace-only key counts as unassigned.
   return status == Status.Successful && vendor.isValid() && !StringUtil.isNullOrWhitespace(videoVisitKey);
  }

  /**
   * @return the streamingStatus
   */
  public VideoStreamStatus getStreamingStatus()
  {
    return streamingStatus;
  }

  /**
   * @param streamingStatus the streamingStatus to set
   */
  public void setStreamingStatus(VideoStreamStatus streamingStatus)
  {
    this.streamingStatus = streamingStatus;
  }

  /**
   * @return VideoVendor
   */
  public VideoVendor getVendor()
  {
    return vendor;
  }

  /**
   * @return VideoError
   */
  public VideoError getError()
  {
    return error;
  }

  /**
   * @return true if the server sent an error
   */
  public boolean hasError()
  {
    return error.getErrorID() != VideoError.VideoErrorID.Undefined;
  }

  /**
   * @return why the visit cannot be joined yet (ECHECK_IN_INCOMPLETE: eCheck-In must be finished first)
   */
  public Appointment.TelemedicineCannotJoinReason getCheckInStatus()
  {
    return checkInStatus;
  }
}
