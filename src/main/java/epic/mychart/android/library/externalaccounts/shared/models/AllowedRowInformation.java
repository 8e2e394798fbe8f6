package epic.mychart.android.library.externalaccounts.shared.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A row allowed for a MyChart flowsheet
 */
public class AllowedRowInformation implements IParcelable
{
    // region Members

    private int type = -1;
    /**
     * Gson fills _typeString directly and never calls setType, so type stays -1 until getType
     * parses this string.
     */
    @SerializedName("Type")
    private String _typeString = "";
    @SerializedName("Unit")
    private String _unit = "";

    // endregion

    // region Constructor

    public AllowedRowInformation()
    {
    }

    public AllowedRowInformation(int type, String unit)
    {
        setType(type);
        _unit = unit;
    }

    /**
     * Reads the int type and then the unit, the same order writeToParcel writes them; setType
     * rebuilds _typeString from the int.
     */
    public AllowedRowInformation(Parcel in)
    {
        setType(in.readInt());
        _unit = in.readString();
    }

    // endregion

    //region Private functions

    /**
     * Sets the flowsheet row type and type string of the AllowedRowInformation object
     * @param value The new type
     */
    private void setType(int value)
    {
        type = value;
        // Keeping the string in step with the int lets getType skip its lazy parse once type is
        // set.
        _typeString = String.valueOf(value);
    }

    /**
     * Set the type string and converts the _typeString into an int
     * @param typeStr The type string to set the _typeString equal to
     */
    private void setTypeString(String typeStr)
    {
        try
        {
            type = Integer.parseInt(typeStr);
            _typeString = typeStr;
        }
        catch (NumberFormatException e)
        {
            // A non-numeric type resets both fields, so getType later returns -1 and does not try
            // to parse again.
            Log.e("MyChartError", "Invalid AllowedRowInformation type string: " + typeStr);
            type = -1;
            _typeString = "";
        }
    }

    //endregion

    // region Public functions

    /**
     * Parses the xml and populates the flowsheet row allowed information
     * @param parser xml parser
     * @param tagName tag name
     * @throws IOException
     * @throws XmlPullParserException
     */
    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
    {
        int eventType;
        do
        {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)
            {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser)))
                {
                    // Tag names are lowercased first, so "Type" and "TYPE" both match; unknown
                    // tags are skipped.
                    case "type":
                        setTypeString(parser.nextText());
                        break;
                    case "unit":
                        _unit = parser.nextText();
                        break;
                }
            }
        } while (XmlUtils.isInsideElement(parser, eventType, tagName));
    }

    /**
     * Gets the flowsheet row integer type
     * @return Integer type
     */
    public int getType()
    {
        // Parses the Gson-filled string on first use and caches the int. If parsing fails, type
        // stays -1 and every later call parses and logs again.
        if (type == -1 && !StringUtils.isNullOrEmpty(_typeString))
        {
            try
            {
                type = Integer.parseInt(_typeString);
            }
            catch (NumberFormatException e)
            {
                Log.e("MyChartError", "Invalid AllowedRowInformation type string: " + _typeString);
            }
        }

        return type;
    }

    /**
     * Gets the flowsheet row unit
     * @return unit
     */
    public String getUnit()
    {
        return _unit;
    }

    // endregion

    // region Parcelable Methods

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // _typeString is not written; the Parcel constructor rebuilds it from this int.
        parcel.writeInt(getType());
        parcel.writeString(_unit);
    }

    //endregion

    /**
     * Parcelable Creator
     */
    public static final Parcelable.Creator<AllowedRowInformation> CREATOR = new Parcelable.Creator<AllowedRowInformation>()
    {
        @Override
        public AllowedRowInformation createFromParcel(Parcel parcel)
        {
            return new AllowedRowInformation(parcel);
        }

        @Override
        public AllowedRowInformation[] newArray(int size)
        {
            return new AllowedRowInformation[size];
        }
    };
}
