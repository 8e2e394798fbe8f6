/*
 * Holds two link flags for an external account: whether the device is linked and whether the
 * patient is linked. They are filled by Gson through the serialized names, by parse from XML, or
 * from a Parcel. ExternalAccountInfo reads both flags, and its updateLinkState clears both through
 * the setters when no rows are allowed. writeToParcel and the Parcel constructor share one
 * two-element boolean array, so its order (device, then patient) must stay the same on both sides.
 */
package epic.mychart.android.library.externalaccounts.shared.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The Link Information related to external accounts linking status.
 */
public class LinkInformation implements IParcelable
{
    // region Members

    @SerializedName("IsDeviceLinked")
    private boolean _deviceLinked;
    @SerializedName("IsPatientLinked")
    private boolean _patientLinked;

    // endregion

    // region Constructor

    public LinkInformation() {
    }

    public LinkInformation(Parcel in){
            // The length must equal the two values writeToParcel writes, or readBooleanArray
            // fails. Index 0 is the device flag and index 1 is the patient flag.
            boolean[] linkInformation = new boolean[2];
            in.readBooleanArray(linkInformation);
        this._deviceLinked = linkInformation[0];
        this._patientLinked = linkInformation[1];
    }

    // endregion

    // region override methods

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{(this._deviceLinked), (this._patientLinked)});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
    {
        int eventType;
        // Reads events until XmlUtils.isInsideElement reports that the parser has left tagName.
        // Tags other than the two flags are skipped, and local names are lowercased, so
        // "IsDeviceLinked" and "isdevicelinked" both match.
        do
        {
            eventType = parser.next();
            if(eventType == XmlPullParser.START_TAG){
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser)))
                {
                    case "isdevicelinked":
                        // Boolean.parseBoolean yields true only for "true" in any letter case, so
                        // empty or other text sets the flag to false.
                        this._deviceLinked = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "ispatientlinked":
                        this._patientLinked = Boolean.parseBoolean(parser.nextText());
                        break;
                }
            }
        } while (XmlUtils.isInsideElement(parser, eventType, tagName));
    }

    // endregion

    // region Getters / Setters

    public void setDeviceLinked(boolean deviceLinked) {
        _deviceLinked = deviceLinked;
    }

    public boolean isDeviceLinked() {
        return _deviceLinked;
    }

    public void setPatientLinked(boolean patientLinked) {
        _patientLinked = patientLinked;
    }

    public boolean isPatientLinked() {
        return _patientLinked;
    }

    // endregion

    public static final Parcelable.Creator<LinkInformation> CREATOR = new Parcelable.Creator()
    {
        @Override
        public LinkInformation createFromParcel(Parcel parcel)
        {
            return new LinkInformation(parcel);
        }

        @Override
        public LinkInformation[] newArray(int i)
        {
            return new LinkInformation[i];
        }
    };
}
