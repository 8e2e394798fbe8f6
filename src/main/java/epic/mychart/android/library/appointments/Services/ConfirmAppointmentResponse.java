/*
 * Reads a success flag from a Success child element and carries it through a Parcel as a
 * one-element boolean array.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that represents the response from a confirm appointment request.
 *
 */

public class ConfirmAppointmentResponse implements IParcelable {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public ConfirmAppointmentResponse() {
    }

    public ConfirmAppointmentResponse(Parcel parcel) {
        // Length 1 matches the single-element array that writeToParcel writes.
        boolean[] boolArray = new boolean[1];
        parcel.readBooleanArray(boolArray);
        success = boolArray[0];
    }

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        // The loop starts from the current event instead of advancing first. The parser's position
        // at call time is checked by isInsideElement before any child is read.
        int eventType = parser.getEventType();

        while(XmlUtils.isInsideElement(parser, eventType, tagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

                switch (tag) {
                    case "success":
                        // Boolean.valueOf returns true only for the text true, ignoring case. A
                        // later Success element overrides an earlier one.
                        success = Boolean.valueOf(parser.nextText());
                        break;
                    default:
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeBooleanArray(new boolean[]{success});
    }

    public static final Parcelable.Creator<ConfirmAppointmentResponse> CREATOR = new Parcelable.Creator<ConfirmAppointmentResponse>() {
        public ConfirmAppointmentResponse createFromParcel(Parcel in) {
            return new ConfirmAppointmentResponse(in);
        }

        public ConfirmAppointmentResponse[] newArray(int size) {
            return new ConfirmAppointmentResponse[size];
        }
    };
}
