/*
 * Holds the streaming status the server returns, plus any error, read either from an XML response
 * or from a Parcel. parse walks the elements inside the start tag, converting "StreamingStatus"
 * text with VideoStreamStatus.getEnum and passing "error" elements to the VideoError to parse
 * itself; other elements are skipped. writeToParcel and the Parcel constructor carry the same two
 * fields in the same order.
 */
package epic.mychart.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPXML;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StreamingStatusResponse implements WPParcelable
{
  private VideoStreamStatus streamingStatus;
  private final VideoError error;

  public static final Parcelable.Creator<StreamingStatusResponse> CREATOR = new Parcelable.Creator<StreamingStatusResponse>() 
  {
    @Override
    public StreamingStatusResponse createFromParcel(Parcel in) 
    {
      return new StreamingStatusResponse(in);
    }

    @Override
    public StreamingStatusResponse[] newArray(int size) 
    {
      return new StreamingStatusResponse[size];
    }
  };
  
  /**
   * Constructor used to create empty StreamingStatusResponse object.
   */
  public StreamingStatusResponse()
  {
    // Starts as Undefined so a response with no StreamingStatus element still has a status.
    streamingStatus = VideoStreamStatus.Undefined;
    error = new VideoError();
  }

  /**
   * Constructor used to create a StreamingStatusResponse object from a parcel.
   * @param in Parcel
   */
  public StreamingStatusResponse(Parcel in)
  {
    // Must mirror writeToParcel: the status int first, then the error parcelable; reordering
    // either side misreads the parcel.
    streamingStatus = VideoStreamStatus.getEnum(in.readInt());
    error = in.readParcelable(VideoError.class.getClassLoader());
  }

  @Override 
  public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException
  {
    int eventType = parser.next();
    while (WPXML.checkParseLoop(parser, eventType, startTag))
    {
      // Only start tags are examined; text and end tags inside the element just advance the loop.
      if (eventType == XmlPullParser.START_TAG)
      {
        String nodeName = WPXML.getElementNameWithoutNamespace(parser);
        // Element names match case-insensitively.
        if (nodeName.equalsIgnoreCase("StreamingStatus")) 
        {
          String statusValueString = parser.nextText();
          setStreamingStatus(VideoStreamStatus.getEnum(statusValueString));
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
    dest.writeInt(streamingStatus.getValue());
    dest.writeParcelable(error, flags);
  }

  /**
   * @return VideoStreamStatus
   */
  public VideoStreamStatus getStreamingStatus()
  {
    return streamingStatus;
  }

  /**
   * @param status VideoStreamStatus
   */
  public void setStreamingStatus(VideoStreamStatus status)
  {
    this.streamingStatus = status;
  }

  /**
   * @return VideoError
   */
  public VideoError getError()
  {
    return error;
  }
}
