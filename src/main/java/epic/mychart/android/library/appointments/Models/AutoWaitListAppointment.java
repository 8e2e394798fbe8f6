/*
 * Holds one automatic wait-list appointment: parse reads it from an XML element, a Parcel carries
 * it between components, and the getters derive the time zone to show it in. parse fills the
 * fields from child tags, and writeToParcel and the Parcel constructor must handle the same values
 * in the same order. Both time-zone getters prefer the first provider's department time zone over
 * the offset taken from the XML date.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AutoWaitListAppointment implements IParcelable {
    /**
     * Only the first entry is used, by getProvider and, through it, by both time-zone getters.
     */
    private final ArrayList<WPProvider> providers = new ArrayList<>();
    private String csn;
    private Date dateTime;
    private String arrivalTime;
    /**
     * Derived from the offset in the raw DateTime text, and used only as the fallback in
     * getEffectiveTimeZone.
     */
    private TimeZone timeZone;
    private Category visitType;
    private boolean inHomeVisit;
    private boolean surgery;
    private boolean arrivalTimeHidden;

    private void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    private void setCsn(String csn) {
        this.csn = csn;
    }

    /**
     * Reads data for this object from the XML Parser
     *
     * @param xpp XML parser object
     * @param tag The xml tag name for this object
     * @throws IOException Cannot read from this XML Parser
     * @throws XmlPullParserException Cannot continue parsing
     */
    @Override
    public void parse(XmlPullParser xpp, String tag) throws IOException, XmlPullParserException {
        String eventTypeTag = "VisitType";
        String providersTag = "Providers";
        String providerTag = "Provider";
        // Walks events until the closing tag named by tag. Child names are lowercased so matching
        // ignores case, and unknown tags are skipped.
        int eventType = xpp.next();
        while (XmlUtils.isInsideElement(xpp, eventType, tag)){
            if ((eventType == XmlPullParser.START_TAG)){
                String xppName = TextUtil.toLowerCase(XmlUtils.getLocalName(xpp));
                switch (xppName) {
                    case "datetime":
                        String utcDate = xpp.nextText();
                        // The same text is read twice, once for the instant and once for its
                        // offset, so the date and the fallback time zone come from one value.
                        setDateTime(DateUtil.parseDate(utcDate, DateUtil.DateFormatType.ISO_8601));
                        timeZone = DateUtil.getTimeZoneFromOffset(utcDate);
                        break;
                    case "csn":
                        setCsn(xpp.nextText());
                        break;
                    case "arrivaltime":
                        setArrivalTime(xpp.nextText());
                        break;
                    case "providers":
                        // Appends rather than replaces, so a second Providers element adds to the
                        // list.
                        providers.addAll(XmlUtils.readObject(xpp, providerTag, providersTag, WPProvider.class).getItems());
                        break;
                    case "visittype":
                        visitType = new Category();
                        visitType.parse(xpp, eventTypeTag);
                        break;
                    case "isinhomevisit":
                        // Boolean.valueOf gives true only for "true" in any case; any other text,
                        // including empty, gives false.
                        inHomeVisit = Boolean.valueOf(xpp.nextText());
                        break;
                    case "issurgery":
                        surgery = Boolean.valueOf(xpp.nextText());
                        break;
                    case "isarrivaltimehidden":
                        arrivalTimeHidden = Boolean.valueOf(xpp.nextText());
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    public String getArrivalTime() { return arrivalTime; }

    public void setArrivalTime(String arrivalTime) { this.arrivalTime = arrivalTime; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(csn);
        // A null date is written as -1. The constructor restores a date only for values above
        // zero, so -1, an epoch value of 0 and earlier dates all come back null.
        dest.writeLong(dateTime == null ? -1 : dateTime.getTime());
        dest.writeParcelable(visitType, flags);
        dest.writeTypedList(providers);
        // A null time zone is written as an empty string, which the constructor treats as blank,
        // leaving timeZone null.
        dest.writeString(timeZone == null ? "" : timeZone.getID());
        // Written as a fixed three-element array, which the constructor unpacks in the same order.
        dest.writeBooleanArray(new boolean[] {inHomeVisit, surgery, arrivalTimeHidden});
        dest.writeString(this.arrivalTime);
    }

    public static final Creator<AutoWaitListAppointment> CREATOR = new Creator<AutoWaitListAppointment>() {
        @Override
        public AutoWaitListAppointment createFromParcel(Parcel source) {
            return new AutoWaitListAppointment(source);
        }

        @Override
        public AutoWaitListAppointment[] newArray(int size) {
            return new AutoWaitListAppointment[size];
        }
    };

    public AutoWaitListAppointment() {}

    public AutoWaitListAppointment(Parcel source) {
        final long dateTimeLong;

        csn = source.readString();
        if ((dateTimeLong = source.readLong()) > 0) {
            this.dateTime = new Date(dateTimeLong);
        }
        visitType = source.readParcelable(Category.class.getClassLoader());
        source.readTypedList(providers, WPProvider.CREATOR);

        final String tzid;
        if (!TextUtil.isBlank(tzid = source.readString()))
            this.timeZone = TimeZone.getTimeZone(tzid);

        // readBooleanArray needs an array of the same length as the one written, so this size must
        // match the write side.
        boolean[] flags = new boolean[3];
        source.readBooleanArray(flags);
        inHomeVisit = flags[0];
        surgery = flags[1];
        arrivalTimeHidden = flags[2];
        this.arrivalTime = source.readString();
    }

    public String getCsn() {
        return csn;
    }

    public Date getDateTime() {
        return dateTime;
    }

    /**
     * Gets the time zone to display the date in:
     * - if no provider time zone can be found, returns null.
     * - if in-home visit, returns the device's time zone.
     * - otherwise, the provider's department time zone is used.
     */
    public TimeZone getTimeZone() {
        // For example, an in-home visit whose provider's department has a time zone returns
        // TimeZone.getDefault(). The same visit with no providers returns null, because the
        // in-home check is reached only after a department time zone is found.
        WPProvider provider = getProvider();
        TimeZone timeZoneFromOrg = (provider != null) ? provider.getDepartment().getTimeZone() : null;

        if (timeZoneFromOrg == null)
            return null;
        else if (isInHomeVisit())
            return TimeZone.getDefault();
        else
            return timeZoneFromOrg;
    }

    /**
     * Gets the time zone to use:
     * - if a provider time zone is available, that one is used.
     * - otherwise, the time zone parsed from the XML date is used.
     */
    public TimeZone getEffectiveTimeZone() {
        // Unlike getTimeZone, this ignores the in-home flag and falls back to the time zone taken
        // from the XML offset, which may itself be null.
        WPProvider provider = getProvider();
        TimeZone timeZoneFromOrg = (provider != null) ? provider.getDepartment().getTimeZone() : null;

        if (timeZoneFromOrg == null)
            return this.timeZone;
        else
            return timeZoneFromOrg;
    }
    /**
     * visitType is set only by a VisitType tag or by the Parcel, so this call needs one of those
     * to have supplied it.
     */
    public String getVisitTypeName() {
        return visitType.getName();
    }

    public boolean isArrivalTimeHidden() {
        return arrivalTimeHidden;
    }

    public WPProvider getProvider() {
        // Returns the first provider, or null when no Providers element was parsed or it held no
        // entries.
        return (!providers.isEmpty()) ? providers.get(0) : null;
    }

    public boolean isInHomeVisit() {
        return inHomeVisit;
    }

    public boolean isSurgery() {
        return surgery;
    }
}
