/*
 * Reads a cancel result given as bare boolean text and carries it through a Parcel as a
 * one-element boolean array.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that represents the response from a cancel appointment request.
 *
 */

public class CancelAppointmentResponse implements IParcelable {
    private boolean success;

    private void setSuccess(boolean success) {
        this.success = success;
    }

    public CancelAppointmentResponse() {
    }

    public CancelAppointmentResponse(Parcel parcel) {
        // Length 1 matches the single-element array that writeToParcel writes.
        boolean[] boolArray = new boolean[1];
        parcel.readBooleanArray(boolArray);
        success = boolArray[0];
    }

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        // Only the one event after the start tag is examined. If it is text, parseBoolean sets
        // success; otherwise success stays false. The parser is left on that event, not on the
        // closing tag.
        int eventType = parser.next();
        //It should be a text event.
        if (eventType == XmlPullParser.TEXT)
            setSuccess(Boolean.parseBoolean(parser.getText()));
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeBooleanArray(new boolean[]{success});
    }

    public static final Parcelable.Creator<CancelAppointmentResponse> CREATOR = new Parcelable.Creator<CancelAppointmentResponse>() {
        public CancelAppointmentResponse createFromParcel(Parcel in) {
            return new CancelAppointmentResponse(in);
        }

        public CancelAppointmentResponse[] newArray(int size) {
            return new CancelAppointmentResponse[size];
        }
    };
}
