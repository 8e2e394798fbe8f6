/*
 * Reads a success flag from the XML response and carries it through a Parcel as a one-element
 * boolean array.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A model object for the response of an Auto Wait List request (turn on, turn off).
 */

public class AutoWaitListResponse implements IParcelable {
    private boolean success;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public AutoWaitListResponse() {}

    public AutoWaitListResponse(Parcel parcel) {
        // The array must have length 1 to match the single value writeToParcel writes, because
        // readBooleanArray requires the lengths to agree.
        boolean[] boolArray = new boolean[1];
        parcel.readBooleanArray(boolArray);
        success = boolArray[0];
    }

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, tagName)){
            if (eventType == XmlPullParser.START_TAG){
                String tag = XmlUtils.getLocalName(parser);
                // Matched case-insensitively. Boolean.valueOf gives true only for the text true,
                // in any case, so empty or other text gives false. If Success appears more than
                // once, the last value wins.
                if (tag.equalsIgnoreCase("Success")){
                    setSuccess(Boolean.valueOf(parser.nextText()));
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

    public static final Parcelable.Creator<AutoWaitListResponse> CREATOR = new Parcelable.Creator<AutoWaitListResponse>() {
        public AutoWaitListResponse createFromParcel(Parcel in) {
            return new AutoWaitListResponse(in);
        }

        public AutoWaitListResponse[] newArray(int size) {
            return new AutoWaitListResponse[size];
        }
    };
}
