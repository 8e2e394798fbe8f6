package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An offer to get an appointment from an Auto WaitList
 */
public class Offer implements IParcelable, Comparable
{
    private String offerId;
    private AutoWaitListAppointment offeredAppointment;
    /**
     * An offer whose status is never parsed or parcelled stays Error.
     */
    private OfferStatus status = OfferStatus.Error;
    private Date sentDate;
    private Date expirationDate;
    private RespondingMyChartUser respondingUser;
    private String waitListEntryId;
    private WaitListEntry waitListEntry;
    private boolean pending, visible;

    public AutoWaitListAppointment getOfferedAppointment()
    {
        return offeredAppointment;
    }
    public WaitListEntry getWaitListEntry()
    {
        return waitListEntry;
    }
    public void setWaitListEntry(WaitListEntry waitListEntry)
    {
        // waitListEntry must not be null. Its CSN also replaces the stored id, which matters
        // because only that id is parcelled, not the entry.
        this.waitListEntry = waitListEntry;
        waitListEntryId = waitListEntry.getCsn();
    }
    public String getWaitListEntryId()
    {
        // Without an assigned WaitListEntry, the stored id is returned; otherwise the id of the
        // assigned WaitListEntry.
        return waitListEntry != null ? waitListEntry.getCsn() : waitListEntryId;
    }
    public OfferStatus getStatus()
    {
        return status;
    }
    public RespondingMyChartUser getRespondingUser()
    {
        return respondingUser;
    }
    public String getOfferId()
    {
        return offerId;
    }
    public Date getExpirationDate()
    {
        return expirationDate;
    }
    public Date getSentDate()
    {
        return sentDate;
    }

    //region General Constructors

    /**
     * Default constructor
     */
    public Offer()
    {

    }

    /**
     * Constructs an Offer object from a parcel
     */
    public Offer(Parcel in)
    {
        // Every field must be read in the same order writeToParcel writes it. The WaitListEntry
        // object is not in the parcel, only waitListEntryId.
        offerId = in.readString();
        offeredAppointment = in.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        // Dates are written as epoch milliseconds, with -1 for null. Only positive values are
        // restored, so any other value leaves the date null.
        long sentDateL = in.readLong();
        if (sentDateL > 0)
            sentDate = new Date(sentDateL);
        long expDateL = in.readLong();
        if (expDateL > 0)
            expirationDate = new Date(expDateL);
        // -1 marks a null status. Any negative value keeps the default Error, the same constant
        // that -1 would map to.
        int statusI = in.readInt();
        if (statusI >= 0)
            status = OfferStatus.valueOf(statusI);
        respondingUser = in.readParcelable(RespondingMyChartUser.class.getClassLoader());
        waitListEntryId = in.readString();
        boolean[] boolArray = new boolean[2];
        in.readBooleanArray(boolArray);
        pending = boolArray[0];
        visible = boolArray[1];

    }

    //endregion General Constructors

    //region IParcelable


    public static final Parcelable.Creator<Offer> CREATOR
            = new Parcelable.Creator<Offer>() {
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(offerId);
        out.writeParcelable(offeredAppointment, flags);
        out.writeLong(sentDate == null ? -1 : sentDate.getTime());
        out.writeLong(expirationDate == null ? -1 : expirationDate.getTime());
        out.writeInt(status == null ? -1 : status.getValue());
        out.writeParcelable(respondingUser, flags);
        out.writeString(waitListEntryId);
        out.writeBooleanArray(new boolean[]{pending, visible});
    }
    //endregion IParcelable

    //region IResultParser

    @Override
    public void parse(XmlPullParser parser, String expectedEndTag) throws XmlPullParserException,
            IOException
    {
        int event = parser.next();
        while (ResponseParser.isNotEndTag(parser, event, expectedEndTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                String tag = ResponseParser.getTagName(parser).toLowerCase(Locale.US);
                // Tags are lowercased with Locale.US so matching ignores case. Tags not listed are
                // skipped.
                switch (tag)
                {
                    case "id":
                        offerId = parser.nextText();
                        break;
                    case "offeredappointment":
                        // The nested parse reads through the OfferedAppointment end tag, so the
                        // outer loop resumes after that element.
                        offeredAppointment = new AutoWaitListAppointment();
                        offeredAppointment.parse(parser, "OfferedAppointment");
                        break;
                    case "sentinstantutc":
                        String dateStr = parser.nextText();
                        sentDate = DateUtil.parseDate(dateStr, DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "expirationinstantutc":
                        expirationDate = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "status":
                        // Non-numeric text sets Error. An unknown number also ends as Error
                        // through fromValue.
                        try
                        {
                            int statusInt = Integer.valueOf(parser.nextText());
                            status = OfferStatus.valueOf(statusInt);
                        }
                        catch (Exception ignored)
                        {
                            status = OfferStatus.Error;
                        }
                        break;
                    case "respondingmychartuser":
                        // A nil element leaves respondingUser null.
                        if (!ResponseParser.isNil(parser))
                        {
                            respondingUser = new RespondingMyChartUser();
                            respondingUser.parse(parser, "RespondingMyChartUser");
                        }
                        break;
                }

            }

            event = parser.next();
        }
    }

    //endregion IResultParser

    public int compareTo(Object otherOffer)
    {
        // Throws ClassCastException when the argument is not an Offer.
        return compareOffer((Offer)otherOffer);
    }

    /**
     * An object's hash code.
     *
     * @return a int value which is unique to this object.
     */
    @Override
    public int hashCode()
    {
        // Uses the same two ids as equals, so equal offers hash alike. Both ids must be non-null
        // here.
        int hash = 17;
        hash = (hash * 31) + getOfferId().hashCode();
        hash = (hash * 31) + getWaitListEntryId().hashCode();
        return hash;
    }

    /**
     * Determines if this object is equals to another object.
     *
     * @param  o {@link Object}        Another object which will be compared against this one for overall equality.
     *
     * @return {@link boolean}        A boolean indicating whether or not the two objects are equal.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean isEqual = true;

        if (o == this)
        {
            return true;
        }

        if (!(o instanceof Offer))
        {
            isEqual = false;
        }
        else
        {
            Offer appointment = (Offer)o;

            // Offers are equal when both the offer id and the wait list entry id match; status and
            // dates are ignored.
            if (!this.getOfferId().equals(appointment.getOfferId())
                    || !this.getWaitListEntryId().equals(appointment.getWaitListEntryId()))
            {
                isEqual = false;
            }
        }

        return isEqual;
    }

    /**
     * Compares this offer to another offer.
     * @param otherOffer
     * @return
     *      -1 if this offer sorts before otherOffer
     *      0 if the two offers are equal
     *      1 if this offer sorts after otherOffer
     */
    public int compareOffer(Offer otherOffer)
    {
        // equals(null) is false, so a null other falls through to the next check and this offer
        // sorts first.
        if (equals(otherOffer))
        {
            return 0;
        }
        if (otherOffer == null)
        {
            return -1;
        }
        // The resulting order is: Active offers first, then earliest expiration, then most
        // recently sent, then earliest offered appointment date. A missing date sorts last at
        // every step.
        OfferStatus thisStatus = getStatus();
        OfferStatus otherStatus = otherOffer.getStatus();

        // OfferStatus.Active should precede any other status, so if one status is Active but the
        // other is not, prefer the offer with Active status.
        if (thisStatus == OfferStatus.Active)
        {
            if (otherStatus != OfferStatus.Active)
            {
                return -1;
            }
        }
        else if (otherStatus == OfferStatus.Active)
        {
            // In this scenario, just thisStatus != OfferStatus.Active
            return 1;
        }
        // If here, either both offers have OfferStatus.Active, or neither have Active status.

        // Now compare expiration dates.
        final int result = compareDates(getExpirationDate(), otherOffer.getExpirationDate(), true);
        if (result != 0)
        {
            return result;
        }

        // Now compare the sent dates.
        final int result2 = compareDates(getSentDate(), otherOffer.getSentDate(), false);
        if (result2 != 0)
        {
            return result2;
        }

        // Finally, compare the scheduled date
        final int result3 = compareDates(getOfferedAppointment().getDateTime(),
                otherOffer.getOfferedAppointment().getDateTime(), true);
        if (result3 != 0)
        {
            return result3;
        }

        return 0;
    }

    /**
     * Returns -1 when date1 should come first. Null dates sort last whichever direction is chosen.
     * For example, with sortAscending false, a date1 one day before date2 gives 1, placing the
     * later date first.
     */
    private int compareDates(Date date1, Date date2, boolean sortAscending)
    {
        int earlyDate = sortAscending ? -1 : 1;
        int laterDate = sortAscending ? 1 : -1;

        if (date1 == null)
        {
            // A missing date always sorts last: return 1 if date1 is null and date2 isn't.
            return date2 == null ? 0 : 1;
        }
        else if (date2 == null)
        {
            // Return -1 if date2 is null and date1 isn't.
            return -1;
        }
        else
        {
            // Return earlyDate if date1 is before date2, laterDate if after, and 0 if they're the same.
            return date1.before(date2) ? earlyDate : date1.after(date2) ? laterDate : 0;
        }
    }

    public enum OfferStatus
    {
        /**
         * These numbers are the values parsed from XML and written to parcels. Renumbering one
         * changes how existing data carrying the old number is read.
         */
        Error(-1),
        Active(0),
        Accepted(1),
        Declined(2),
        Expired(3),
        Unavailable(4),
        Deleted(5);

        private final int value;
        OfferStatus(final int offeredStatus) { this.value = offeredStatus; }

        public int getValue() { return value; };

        /**
         * Linear search over the constants. Any unmatched number, such as 7, maps to Error.
         */
        public static OfferStatus valueOf(int type)
        {
            for (final OfferStatus offeredStatus : OfferStatus.values())
            {
                if (offeredStatus.getValue() == type)
                {
                    return offeredStatus;
                }
            }
            return Error;
        }
    }

    public void setStatus(OfferStatus newStatus)
    {
        status = newStatus;
    }
    public void setPending(boolean pend)
    {
        pending = pend;
    }
    public boolean isPending()
    {
        return pending;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
};
