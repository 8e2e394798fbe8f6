/*
 * Extends Appointment with the visit's after visit summary documents. It overrides
 * parseOtherElement to fill them from an AvsPdfs element and appends them to the base class's
 * parcel data. AfterVisitSummaryFragment reads the list to show one row per document.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A visit that has already happened, with the after visit summary documents that belong to it.
 */
public class PastAppointment extends Appointment {

    /**
     * Android finds this creator by its field name to rebuild a past visit.
     */
    public static final Parcelable.Creator<PastAppointment> CREATOR = new Parcelable.Creator<PastAppointment>() {
        @Override
        public PastAppointment createFromParcel(Parcel parcel) {
            return new PastAppointment(parcel);
        }

        @Override
        public PastAppointment[] newArray(int size) {
            return new PastAppointment[size];
        }
    };

    /**
     * The reference never changes and is never null, and getAvsPdfs returns this live list, so a
     * caller's edits change the appointment itself.
     */
    private final List<AvsPdf> avsPdfs = new ArrayList<>();

    public PastAppointment() {
        super();
    }

    public PastAppointment(Parcel parcel) {
        super(parcel);
        // Must come after super(parcel), because writeToParcel writes the base fields first and
        // the list second.
        parcel.readTypedList(avsPdfs, AvsPdf.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeTypedList(avsPdfs);
    }

    @Override
    protected void parseOtherElement(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
        // The name is compared case-sensitively with lowercase "avspdfs", and every other element
        // is ignored here.
        if (elementName.equals("avspdfs")) {
            // Clearing first means a repeated AvsPdfs element replaces the list instead of adding
            // to it.
            avsPdfs.clear();
            avsPdfs.addAll(XmlUtils.readObject(parser, "AvsPdf", "AvsPdfs", AvsPdf.class).getItems());
        }
    }

    public List<AvsPdf> getAvsPdfs() {
        return avsPdfs;
    }
}
