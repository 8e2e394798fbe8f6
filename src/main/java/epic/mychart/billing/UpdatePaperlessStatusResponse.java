package epic.mychart.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains the result of a paperless status update.
 */
public class UpdatePaperlessStatusResponse implements WPParcelable
{
    /**
     * Contains the now current paperless status.
     */
    private PaperlessStatus newStatus;

    /**
     * The result code of the status update.
     */
    private int resultCode;

    /** Constructor. */
    public UpdatePaperlessStatusResponse() {}

    //region Parcelable

    /** Constructor for Parcelable. */
    public UpdatePaperlessStatusResponse(Parcel parcel)
    {
        try
        {
            // Relies on name() and valueOf() agreeing, so renaming a constant changes what the
            // parcel holds. The string must be read before the int, in write order.
            newStatus = PaperlessStatus.valueOf(parcel.readString());
        }
        catch (IllegalArgumentException ignore)
        {
            // Map invalid to null
            newStatus = null;
        }

        resultCode = parcel.readInt();
    }

    /** Required for Parcelable. */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Null is written as "" because the reader maps any text that is not a PaperlessStatus
        // constant name back to null, and "" matches none.
        dest.writeString(newStatus == null ? "" : newStatus.name());
        dest.writeInt(resultCode);
    }

    public static final Parcelable.Creator<UpdatePaperlessStatusResponse> CREATOR = new Parcelable.Creator<UpdatePaperlessStatusResponse>()
    {
        @Override
        public UpdatePaperlessStatusResponse createFromParcel(Parcel in)
        {
            return new UpdatePaperlessStatusResponse(in);
        }

        @Override
        public UpdatePaperlessStatusResponse[] newArray(int size)
        {
            return new UpdatePaperlessStatusResponse[size];
        }
    };

    /** Required for Parcelable. */
    @Override
    public int describeContents() { return 0; }

    //endregion

    //region Parsing

    @Override
    public void parse(XmlPullParser parser, String parentElement) throws XmlPullParserException, IOException
    {
        int xmlEventType = parser.next();
        while (WPXML.checkParseLoop(parser, xmlEventType, parentElement))
        {
            if (xmlEventType == XmlPullParser.START_TAG)
            {
                String elementName = WPXML.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);

                if (elementName.equals("newstatus"))
                {
                    // Server text is mapped through PaperlessStatus.getEnum, while the parcel path
                    // uses valueOf on the constant name.
                    setNewStatus(PaperlessStatus.getEnum(parser.nextText()));
                }
                else if (elementName.equals("resultcode"))
                {
                    try
                    {
                        // A non-numeric result code is dropped, leaving 0 for a new object.
                        setResultCode(Integer.parseInt(parser.nextText()));
                    }
                    catch (NumberFormatException ignore)
                    {
                    }
                }
            }

            xmlEventType = parser.next();
        }
    }

    //endregion

    //region Getters/Setters

    /**
     * Gets the result code of the update paperless status request.
     *
     * @return An integer representing the result code of the
     * update paperless status request.
     */
    public int getResultCode()
    {
        return resultCode;
    }

    public void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }

    /**
     * Gets the now current paperless status.
     * @return A PaperlessStatus object containing value indicating the current
     * paperless status.
     */
    public PaperlessStatus getNewStatus()
    {
        return newStatus;
    }

    public void setNewStatus(PaperlessStatus newStatus)
    {
        this.newStatus = newStatus;
    }

    //endregion
}
