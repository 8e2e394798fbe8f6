/*
 * Holds the name of the user who responded to a wait list offer. parse fills it from XML, and the
 * Parcel constructor and writeToParcel carry it as one string. Both Parcel methods must read and
 * write the same fields in the same order.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The MyChart user who responded to a wait list offer.
 */
public class RespondingMyChartUser implements IParcelable {

    /**
     * Android finds this creator by its field name when it rebuilds the object from a Parcel.
     */
    public static final Parcelable.Creator<RespondingMyChartUser> CREATOR = new Parcelable.Creator<RespondingMyChartUser>() {
        @Override
        public RespondingMyChartUser createFromParcel(Parcel in) {
            return new RespondingMyChartUser(in);
        }

        @Override
        public RespondingMyChartUser[] newArray(int size) {
            return new RespondingMyChartUser[size];
        }
    };

    private String name;

    /**
     * Leaves name null until parse reads a Name element.
     */
    public RespondingMyChartUser() {
    }

    public RespondingMyChartUser(Parcel in) {
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // The first next() skips the start tag the caller is on, and the loop stops at endTag.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            // Any Name tag inside the element matches, in any letter case and at any depth, and
            // the last one read wins.
            if (eventType == XmlPullParser.START_TAG && XmlUtils.getLocalName(parser).equalsIgnoreCase("Name")) {
                name = parser.nextText();
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the single field that the Parcel constructor reads back.
        dest.writeString(name);
    }
}
