/*
 * Holds the result of a server call that answers with only a status code and an optional error,
 * filled either by parse from an XML response or from a Parcel. parse walks the elements inside
 * the start tag, turning "status" text into a Status and handing "error" elements to the
 * VideoError to parse itself. writeToParcel and the Parcel constructor carry the same two fields
 * in the same order.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OkResponse implements IParcelable
{
  public enum Status 
  {
    Undefined(-1),
    OK(1); 

    private int value;

    Status(int value)
    {
      this.value = value;
    }

    /**
     * Integer.valueOf throws NumberFormatException for null or non-numeric text such as "ok", so
     * both become Undefined; numeric text goes through getEnum(int).
     */
    public static Status getEnum(String value)
    {
      Status status;
      try 
      {
        status = getEnum(Integer.valueOf(value));
      } 
      catch (NumberFormatException e) 
      {
        status = Undefined;
      }
      return status;
    }

    public static Status getEnum(int value)
    {
      // Only 1 maps to OK; any other number, including 0 and -1, gives Undefined.
      return (value == 1) ? OK : Undefined;
    }

    public int getValue()
    {
      return value;
    }
  }

  private Status status;
  private final VideoError error;
  
  public static final Parcelable.Creator<OkResponse> CREATOR = new Parcelable.Creator<OkResponse>() 
  {
    @Override
    public OkResponse createFromParcel(Parcel in) 
    {
      return new OkResponse(in);
    }

    @Override
    public OkResponse[] newArray(int size) 
    {
      return new OkResponse[size];
    }
  };
  
  /**
   * Constructor used to create empty OkResponse object.
   */
  public OkResponse()
  {
    status = Status.Undefined;
    error = new VideoError();
  }

  /**
   * Constructor used to create a OkResponse object from a parcel.
   * @param in Parcel
   */
  public OkResponse(Parcel in)
  {
    // Reads fields in the exact order writeToParcel writes them (status int, then error); changing
    // one side without the other misreads the parcel. Undefined is written as -1 and read back as
    // Undefined.
    status = Status.getEnum(in.readInt());
    error = in.readParcelable(VideoError.class.getClassLoader());
  }

  @Override 
  public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException
  {
    int eventType = parser.next();
    while (ResponseParser.isWithinElement(parser, eventType, startTag))
    {
      if (eventType == XmlPullParser.START_TAG)
      {
        String nodeName = ResponseParser.getElementName(parser);
        // Tag names match case-insensitively; any other element is skipped.
        if (nodeName.equalsIgnoreCase("status")) 
        {
          setStatus(OkResponse.Status.getEnum(parser.nextText()));
        }
        else if (nodeName.equalsIgnoreCase("error")) 
        {
          error.parse(parser, nodeName);
        }
      }
      eventType = parser.next();
    }
  }  
  
  @Override
  public int describeContents() 
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) 
  {
    dest.writeInt(status.getValue());
    dest.writeParcelable(error, flags);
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
   * @return the error
   */
  public VideoError getError()
  {
    return error;
  }
}
