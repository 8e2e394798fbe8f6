/*
 * Holds the result of a check-in: an arrival status code, optional instructions text and a flag
 * for prompting eCheck-In. parse fills these from child elements. The Parcel constructor reads
 * them back in the order writeToParcel writes them: status code, then instructions, then a
 * one-element boolean array.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Model object to represent a check in appointment response
 */
public class CheckInAppointmentResponse implements IParcelable {
    private String patientNextStepInstructions;

    /**
     * Starts as FRONT_DESK, which is the value kept when the response has no PatientNextStep
     * element.
     */
    private ArrivalStatus arrivalStatus = ArrivalStatus.FRONT_DESK;

    private boolean promptForECheckIn = false;

    public enum ArrivalStatus {
        ERROR(-1),
        FRONT_DESK(0),
        SIT_DOWN(1),
        OTHER(2);

        private final int _value;

        ArrivalStatus(int value) {
            _value = value;
        }

        /**
         * Maps a numeric code back to its constant. Any code not listed, such as 5, falls back to
         * FRONT_DESK rather than ERROR.
         */
        public static ArrivalStatus getEnum(int value) {
            for(ArrivalStatus as : values()) {
                if(as.getValue() == value)
                    return as;
            }

            return FRONT_DESK;
        }

        public int getValue() {
            return _value;
        }
    };

    public CheckInAppointmentResponse () {

    }

    public CheckInAppointmentResponse(Parcel parcel) {
        // This order must match writeToParcel.
        arrivalStatus = ArrivalStatus.getEnum(parcel.readInt());
        patientNextStepInstructions = parcel.readString();
        boolean[] boolArray = new boolean[1];
        parcel.readBooleanArray(boolArray);
        promptForECheckIn = boolArray[0];
    }

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, tagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                // The tag is lowercased with TextUtil.toLowerCase before the switch, which is why
                // the case labels are lowercase. Unknown tags match no case and are ignored.
                String tag = TextUtil.toLowerCase(XmlUtils.getLocalName(parser));
                switch (tag) {
                    case "patientnextstep":
                        // Non-numeric text, such as an empty value, makes parseInt throw and is
                        // mapped to FRONT_DESK. A numeric but unknown code reaches the same
                        // default through getEnum, while -1 gives ERROR.
                        try {
                            arrivalStatus = ArrivalStatus.getEnum(Integer.parseInt(parser.nextText()));
                        }
                        catch(Exception ex) {
                            arrivalStatus = ArrivalStatus.FRONT_DESK;
                        }
                        break;
                    case "patientnextstepinstructions":
                        patientNextStepInstructions = parser.nextText();
                        break;
                    case "promptforecheckin":
                        // parseBoolean gives false for any text other than true, in any case.
                        promptForECheckIn = Boolean.parseBoolean(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public String getPatientNextStepInstructions() {
        return patientNextStepInstructions;
    }

    public ArrivalStatus getArrivalStatus() {
        return arrivalStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isPromptForECheckIn() {
        return promptForECheckIn;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(arrivalStatus.getValue());
        parcel.writeString(patientNextStepInstructions);
        parcel.writeBooleanArray(new boolean[]{promptForECheckIn});
    }

    public static final Parcelable.Creator<CheckInAppointmentResponse> CREATOR = new Parcelable.Creator<CheckInAppointmentResponse>() {
        public CheckInAppointmentResponse createFromParcel(Parcel in) {
            return new CheckInAppointmentResponse(in);
        }

        public CheckInAppointmentResponse[] newArray(int size) {
            return new CheckInAppointmentResponse[size];
        }
    };
}
