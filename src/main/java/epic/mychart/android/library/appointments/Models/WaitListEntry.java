/*
 * Holds one wait list entry from an XML response or a Parcel: its identifiers, the current and
 * linked appointments, its offers and its organization. Both parse and the Parcel constructor
 * point each Offer back at this entry and then call initOrgInfo, so orgInfo is non-null once
 * either finishes. getActiveOffer sorts the offer list in place and returns the first offer that
 * AppointmentDisplayManager reports as displayable. equals and compareTo both work only through
 * that active offer. The order in writeToParcel must match the read order in the Parcel
 * constructor.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A model object that represents a Wait List Entry (Auto Wait List).
 */

public class WaitListEntry implements IParcelable, Comparable<WaitListEntry> {

    private String csn;
    private String appointmentRequestId;

    /**
     * A raw list of Offer objects, created empty with capacity 3 and never replaced. parse appends
     * to it, readTypedList fills it in place, getOffers hands out this same list, and
     * getActiveOffer reorders it.
     */
    private final ArrayList offers = new ArrayList<>(3);
    private OrganizationInfo orgInfo;

    private AutoWaitListAppointment currentAppointment;
    private AutoWaitListAppointment linkedAppointment;

    /**
     * Reads the fields in the exact order writeToParcel writes them: csn, request id, current
     * appointment, linked appointment, offers, orgInfo. Changing one order without the other
     * misreads every later field.
     */
    public WaitListEntry(Parcel parcel) {
        csn = parcel.readString();
        appointmentRequestId = parcel.readString();
        currentAppointment = parcel.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        linkedAppointment = parcel.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        parcel.readTypedList(offers, Offer.CREATOR);
        orgInfo = parcel.readParcelable(OrganizationInfo.class.getClassLoader());
        // The Parcel does not carry each Offer's back-reference to its entry, so it is restored
        // here. Null elements from the typed list are skipped.
        for (Object offerObj : offers) {
            Offer offer = (Offer) offerObj;
            if (offer != null) {
                offer.setWaitListEntry(this);
            }
        }
        initOrgInfo();
    }

    public WaitListEntry() {
    }

    /**
     * Replaces a missing orgInfo with a non-external organization that has a blank id. Callers of
     * getOrgInfo and writeToParcel therefore never get null.
     */
    private void initOrgInfo() {
        if (orgInfo == null) {
            orgInfo = new OrganizationInfo();
            orgInfo.setOrganizationId("");
            orgInfo.setIsExternal(false);
        }
    }

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        // Starts at the event after the opening tag and stops when isInsideElement reports the end
        // of tagName. Tags are matched case-insensitively after lowercasing with Locale.US, and
        // unknown tags are skipped.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, tagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                switch (tag) {
                    case "offers":
                        // Offers are appended rather than replacing earlier ones, so a second
                        // Offers element adds to the list.
                        ArrayList<Offer> offerList = XmlUtils.readObject(parser, "Offer", "Offers", Offer.class).getItems();
                        for(Offer offer : offerList) {
                            offer.setWaitListEntry(this);
                            offers.add(offer);
                        }
                        break;
                    case "appointmentrequestid":
                        appointmentRequestId = parser.nextText();
                        break;
                    case "csn":
                        csn = parser.nextText();
                        break;
                    case "currentappointment":
                        // A nil element leaves the appointment null. For LinkedAppointment, that
                        // null is what isLinkedAppointmentMissing reports.
                        if(!XmlUtils.isNilElement(parser)) {
                            currentAppointment = new AutoWaitListAppointment();
                            currentAppointment.parse(parser, "CurrentAppointment");
                        }
                        break;
                    case "linkedappointment":
                        if(!XmlUtils.isNilElement(parser)) {
                            linkedAppointment = new AutoWaitListAppointment();
                            linkedAppointment.parse(parser, "LinkedAppointment");
                        }
                        break;
                    case "orginfo":
                        if (!XmlUtils.isNilElement(parser)) {
                            orgInfo = new OrganizationInfo();
                            orgInfo.parse(parser, "orgInfo");
                        }
                        break;
                    default:
                        break;
                }
            }

            eventType = parser.next();
        }
        // Runs after the loop, so a response with no orgInfo element, or a nil one, still ends
        // with a default organization.
        initOrgInfo();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries are equal only if both have an active offer and it is the same Offer
        // instance. An entry with no displayable offer is equal to no entry.
        if (!(obj instanceof WaitListEntry)) {
            return false;
        }
        Offer otherOffer = ((WaitListEntry)obj).getActiveOffer();
        Offer offer = getActiveOffer();
        return otherOffer != null && offer != null && otherOffer == offer;
    }

    @Override
    public int compareTo(WaitListEntry otherWaitListEntry) {
        Offer otherOffer = otherWaitListEntry.getActiveOffer();
        Offer offer = getActiveOffer();
        // Entries without an active offer sort first. Null against an offer gives -1, and two
        // nulls give 0. Otherwise the order of the two active offers decides.
        if (offer == null) {
            return otherOffer == null ? 0 : -1;
        }
        if (otherOffer == null) {
            return +1;
        }
        return offer.compareTo(otherOffer);
    }

    public String getAppointmentRequestId() {
        return appointmentRequestId;
    }

    public String getCsn() {
        return csn;
    }

    public AutoWaitListAppointment getCurrentAppointment() {
        return currentAppointment;
    }

    public AutoWaitListAppointment getLinkedAppointment() {
        return linkedAppointment;
    }

    /**
     * Sorts the shared offers list in place, which also changes the order that getOffers callers
     * see. Returns the first displayable offer, or null if the list is empty or none qualifies.
     */
    public Offer getActiveOffer() {
        ArrayList<Offer> offers = getOffers();
        Collections.sort(offers);
        for(Offer offer : offers) {
            if(AppointmentDisplayManager.isOfferDisplayable(offer))
                return offer;
        }
        return null;
    }

    public ArrayList getOffers() {
        return offers;
    }

    public OrganizationInfo getOrgInfo() {
        // Also called here so that an entry built with the no-argument constructor and never
        // parsed still returns a default organization.
        initOrgInfo();
        return orgInfo;
    }

    /**
     * Returns whether the linked appointment is missing.
     * @return True if there is no linked appointment, otherwise false.
     */
    public boolean isLinkedAppointmentMissing(){
        return getLinkedAppointment() == null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(csn);
        parcel.writeString(appointmentRequestId);
        parcel.writeParcelable(currentAppointment, i);
        parcel.writeParcelable(linkedAppointment, i);
        parcel.writeTypedList(offers);
        // getOrgInfo is used instead of the field so that the Parcel never carries a null
        // organization.
        parcel.writeParcelable(getOrgInfo(), i);
    }

    public static final Parcelable.Creator<WaitListEntry> CREATOR = new Parcelable.Creator<WaitListEntry>() {
        public WaitListEntry createFromParcel(Parcel in) {
            return new WaitListEntry(in);
        }

        public WaitListEntry[] newArray(int size) {
            return new WaitListEntry[size];
        }
    };
}
