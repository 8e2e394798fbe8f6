/*
 * Builds a wait-list entry from an XML response and carries it between Android components as a
 * Parcel. parse walks the element's children until ResponseParser says to stop, filling the
 * identifier, two optional appointments and a list of offers, and it gives each parsed offer a
 * reference back to this entry. writeToParcel and the Parcel constructor write and read the same
 * four values in the same order.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WaitListEntry implements IParcelable {

    private String csn;
    private AutoWaitListAppointment currentAppointment;
    private AutoWaitListAppointment linkedAppointment;
    /**
     * Offers accumulate: each Offers element parsed appends to this list and nothing clears it,
     * and the Parcel constructor also appends into it; the 3 is only an initial capacity, not a
     * limit.
     */
    private final ArrayList<Offer> offers = new ArrayList<>(3);

    public WaitListEntry() {
        super();
    }

    @Override
    public void parse(XmlPullParser xmlParser, String endTag) throws XmlPullParserException, IOException {
        String name;

        int event = xmlParser.next();
        while (ResponseParser.shouldContinueParsing(xmlParser, event, endTag)) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    // Names are lowercased with Locale.US so matching ignores case, while the
                    // nested parse calls are given their end tags in exact mixed case.
                    name = ResponseParser.getTagName(xmlParser).toLowerCase(Locale.US);
                    if (name.equals("linkedappointment")) {
                        // When ResponseParser reports the element empty, no appointment object is
                        // made and the field stays null, so the getter returns null.
                        if (!ResponseParser.isEmptyElement(xmlParser)) {
                            linkedAppointment = new AutoWaitListAppointment();
                            linkedAppointment.parse(xmlParser, "LinkedAppointment");
                        }
                    } else if (name.equals("currentappointment")) {
                        if (!ResponseParser.isEmptyElement(xmlParser)) {
                            currentAppointment = new AutoWaitListAppointment();
                            currentAppointment.parse(xmlParser, "CurrentAppointment");
                        }
                    } else if (name.equals("csn")) {
                        csn = xmlParser.nextText();
                    } else if (name.equals("offers")) {
                        for (final Offer offer : ResponseParser.parseList(xmlParser, "Offer", "Offers", Offer.class).getItems()) {
                            // Each offer is handed this entry before it is stored, so an offer can
                            // reach its parent.
                            offer.setWaitListEntry(this);
                            offers.add(offer);
                        }
                    }
                    break;
            }
            event = xmlParser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(csn);
        out.writeParcelable(currentAppointment, flags);
        out.writeParcelable(linkedAppointment, flags);
        // The order csn, current, linked, offers must stay the same as the reads in the Parcel
        // constructor below.
        out.writeTypedList(offers);
    }

    public WaitListEntry(Parcel in) {
        csn = in.readString();
        currentAppointment = in.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        linkedAppointment = in.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        in.readTypedList(offers, Offer.CREATOR);
    }

    public static final Parcelable.Creator<WaitListEntry> CREATOR = new Parcelable.Creator<WaitListEntry>() {
        @Override
        public WaitListEntry createFromParcel(Parcel in) {
            return new WaitListEntry(in);
        }

        @Override
        public WaitListEntry[] newArray(int size) {
            return new WaitListEntry[size];
        }
    };

    public AutoWaitListAppointment getCurrentAppointment() {
        return currentAppointment;
    }

    public AutoWaitListAppointment getLinkedAppointment() {
        return linkedAppointment;
    }

    public ArrayList<Offer> getOffers() {
        return offers;
    }

    public String getCsn() {
        return csn;
    }
}
