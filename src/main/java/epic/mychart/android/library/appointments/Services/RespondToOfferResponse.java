/*
 * Holds the reply to responding to an offer: the resulting appointment, a redirect flag, the
 * offer's new status and the overall response status. parse fills these from child elements,
 * starting at the parser's current event. The Parcel constructor restores them in the order
 * writeToParcel writes them, with a missing status written as -1 and read back through each enum's
 * int lookup.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RespondToOfferResponse implements IParcelable {
    /**
     * Created in the no-argument constructor and filled in place by parse. The Parcel constructor
     * instead takes whatever readParcelable returns.
     */
    private final Appointment appointment;

    private Boolean canRedirect;
    private Offer.OfferStatus offerStatus;
    private OfferResponseStatus status;

    public RespondToOfferResponse() {
        appointment = new Appointment();
    }

    public RespondToOfferResponse(Parcel parcel) {
        appointment = parcel.readParcelable(Appointment.class.getClassLoader());

        boolean[] boolArray = new boolean[1];
        parcel.readBooleanArray(boolArray);
        // writeToParcel turns a null canRedirect into false, so after a round trip canRedirect is
        // never null.
        canRedirect = boolArray[0];

        offerStatus = Offer.OfferStatus.valueOf(parcel.readInt());
        // A -1 written for a null status comes back as Unknown here, as does any other code that
        // is not in the enum.
        status = OfferResponseStatus.valueOf(parcel.readInt());
    }

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        // Starts at the current event, so isInsideElement sees the parser's position at call time
        // before anything is read.
        int event = parser.getEventType();
        while(XmlUtils.isInsideElement(parser, event, tagName)) {
            if(event == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                if(name.equals("appointment")) {
                    // The nested Appointment parses its own children up to its closing tag before
                    // this loop advances.
                    appointment.parse(parser, "Appointment");
                }
                else if(name.equals("canredirect")) {
                    canRedirect = Boolean.valueOf(parser.nextText());
                }
                else if(name.equals("offerstatus")) {
                    try {
                        // Non-numeric text gives OfferStatus.Error. A numeric code is resolved by
                        // OfferStatus.valueOf(int).
                        offerStatus = Offer.OfferStatus.valueOf(Integer.parseInt(parser.nextText()));
                    }
                    catch(NumberFormatException nfe) {
                        offerStatus = Offer.OfferStatus.Error;
                    }
                }
                else if(name.equals("status")) {
                    try {
                        // Non-numeric text gives Unknown. A numeric code not in the enum, such as
                        // 5, also gives Unknown through valueOf(int).
                        status = OfferResponseStatus.valueOf(Integer.parseInt(parser.nextText()));
                    }
                    catch(NumberFormatException nfe) {
                        status = OfferResponseStatus.Unknown;
                    }
                }
            }

            event = parser.next();
        }
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public Offer.OfferStatus getOfferStatus() {
        return offerStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public OfferResponseStatus getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(appointment, i);
        // canRedirect stays null when the response had no CanRedirect element
        parcel.writeBooleanArray(new boolean[]{canRedirect != null && canRedirect});
        // A null status is written as -1, so the reader always has an int to consume at this
        // position.
        parcel.writeInt(offerStatus == null ? -1 : offerStatus.getValue());
        parcel.writeInt(status != null ? status.getValue() : -1);
    }

    /**
     * An enum that includes all of the offer response status.
     */
    public enum OfferResponseStatus {
        Unknown(-1),
        Failure(0),
        Success(1),
        Pending (2);

        /**
         * An int lookup separate from the built-in valueOf(String). It scans values() and returns
         * Unknown when no constant matches.
         */
        static OfferResponseStatus valueOf(int value) {
            for(OfferResponseStatus offerStatus : OfferResponseStatus.values()) {
                if(offerStatus.getValue() == value) {
                    return offerStatus;
                }
            }
            return Unknown;
        }

        private final int value;
        OfferResponseStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static final Parcelable.Creator<RespondToOfferResponse> CREATOR = new Parcelable.Creator<RespondToOfferResponse>() {
        public RespondToOfferResponse createFromParcel(Parcel in) {
            return new RespondToOfferResponse(in);
        }

        public RespondToOfferResponse[] newArray(int size) {
            return new RespondToOfferResponse[size];
        }
    };
}
