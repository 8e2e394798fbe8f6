/*
 * Holds one eCheck-In step's id, read from XML by parse and carried between Android components as
 * a Parcelable. The Parcel constructor and writeToParcel must handle the same single string in the
 * same order, or a step comes back with the wrong id.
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
 * One step of an appointment's eCheck-In, identified by its step id.
 */
public class ECheckInStep implements IParcelable {

    /**
     * Android finds this creator by its field name when it rebuilds a step from a Parcel.
     */
    public static final Parcelable.Creator<ECheckInStep> CREATOR = new Parcelable.Creator<ECheckInStep>() {
        @Override
        public ECheckInStep createFromParcel(Parcel in) {
            return new ECheckInStep(in);
        }

        @Override
        public ECheckInStep[] newArray(int size) {
            return new ECheckInStep[size];
        }
    };

    private String id;

    /**
     * Leaves id null until parse reads an ID element.
     */
    public ECheckInStep() {
    }

    public ECheckInStep(Parcel in) {
        id = in.readString();
    }

    public String getId() {
        return id;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // The first next() moves past the start tag the caller is on. Any start tag named ID
        // inside the element matches, in any letter case and at any depth, and the last one read
        // wins.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG && XmlUtils.getLocalName(parser).equalsIgnoreCase("ID")) {
                id = parser.nextText();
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
        // This must stay the only value written, matching what the Parcel constructor reads.
        dest.writeString(id);
    }
}
