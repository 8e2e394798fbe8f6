/*
 * Keeps one completion flag for a questionnaire. The flag is set either by pulling an IsCompleted
 * element out of server XML or by reading back a Parcel that writeToParcel wrote as the int 1 or
 * 0.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A questionnaire attached to an appointment, and whether the patient has completed it.
 */
public class Questionnaire implements IParcelable {

    public static final Parcelable.Creator<Questionnaire> CREATOR = new Parcelable.Creator<Questionnaire>() {
        @Override
        public Questionnaire createFromParcel(Parcel in) {
            return new Questionnaire(in);
        }

        @Override
        public Questionnaire[] newArray(int size) {
            return new Questionnaire[size];
        }
    };

    private boolean completed;

    public Questionnaire() {
    }

    public Questionnaire(Parcel in) {
        // Reads the single int that writeToParcel stores, and any value other than 1 gives false,
        // so both methods must keep this one-field layout.
        completed = in.readInt() == 1;
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG && XmlUtils.getLocalName(parser).equalsIgnoreCase("IsCompleted")) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, and any
                // other text leaves the flag false. A later IsCompleted element overwrites an
                // earlier one.
                completed = Boolean.parseBoolean(parser.nextText());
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
        dest.writeInt(completed ? 1 : 0);
    }
}
