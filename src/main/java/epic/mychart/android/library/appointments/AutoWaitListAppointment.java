/*
 * Holds a lighter appointment record, with a CSN, a date, a visit type and providers, that is
 * parsed from XML and passed between components as a Parcelable. parse matches child tags after
 * lowercasing them and takes both the date and a time zone from the same DateTime text.
 * getTimeZone prefers the primary provider's department zone and falls back to the zone parsed
 * from that text. The parcel form writes the zone's ID, or "" when there is none, and the reader
 * restores a zone only from a non-empty ID.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.sharedmodel.WPProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AutoWaitListAppointment implements IParcelable{
    private String csn;
    /**
     * Zone parsed from the DateTime text. It is used only when the primary provider supplies no
     * zone.
     */
    private TimeZone timeZone;
    private Date date;
    /**
     * Stays null until a VisitType tag is parsed, and getVisitTypeName reads it directly.
     */
    private WPCategory visitType;
    private final ArrayList<WPProvider> providers = new ArrayList<>();

    public AutoWaitListAppointment() {
    }

    public AutoWaitListAppointment(Parcel parcel) {
        csn = parcel.readString();
        // writeToParcel writes -1 for a null date. Only positive values produce a Date, so -1
        // comes back as null.
        long date = parcel.readLong();
        if (date > 0) {
            this.date = new Date(date);
        }
        visitType = parcel.readParcelable(WPCategory.class.getClassLoader());
        parcel.readTypedList(providers, WPProvider.CREATOR);
        // "" stands for no zone and leaves timeZone null. Any other ID is looked up through
        // TimeZone.getTimeZone.
        String timeZoneString = parcel.readString();
        if (!StringUtil.isNullOrEmpty(timeZoneString)) {
            this.timeZone = TimeZone.getTimeZone(timeZoneString);
        }
    }

    public static final Parcelable.Creator<AutoWaitListAppointment> CREATOR = new Parcelable.Creator<AutoWaitListAppointment>() {
        @Override
        public AutoWaitListAppointment createFromParcel(Parcel source) {
            return new AutoWaitListAppointment(source);
        }

        @Override
        public AutoWaitListAppointment[] newArray(int size) {
            return new AutoWaitListAppointment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(csn);
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeParcelable(visitType, flags);
        dest.writeTypedList(providers);
        // getID stores the zone by its identifier, and the parcel constructor reads it back in
        // this same final position.
        dest.writeString(timeZone == null ? "" : timeZone.getID());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (ResponseParser.shouldContinueParsing(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = ResponseParser.getTagName(parser);

                // Lowercasing the tag makes the cases match regardless of letter case. Tags that
                // match no case are ignored.
                switch (StringUtil.toLowerCase(tagName)) {
                    case "csn":
                        setCsn(parser.nextText());
                        break;
                    case "datetime":
                        // The text is kept in a variable because nextText consumes it, and both
                        // the date and the time zone are parsed from it.
                        String dateTime = parser.nextText();
                        setDate(DateFormatter.parseFormattedDate(dateTime, DateFormatter.DateStyle.ISO_8601));
                        timeZone = DateFormatter.parseTimeZone(dateTime);
                        break;
                    case "visittype":
                        visitType = new WPCategory();
                        visitType.parse(parser, "VisitType");
                        break;
                    case "providers":
                        // Unlike Appointment.parse, this appends without clearing, so several
                        // Providers elements add up into one list.
                        providers.addAll(ResponseParser.parseList(parser, "Provider", "Providers", WPProvider.class).getItems());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    String getCsn() {
        return csn;
    }

    private void setCsn(String csn) {
        this.csn = csn;
    }

    Date getDate() {
        return date;
    }

    private void setDate(Date date) {
        this.date = date;
    }


    public String getVisitTypeName() {
        return visitType.getName();
    }

    /**
     * Returns the first provider, or null when none were parsed.
     */
    public WPProvider getPrimaryProvider() {
        if (!providers.isEmpty()) {
            return providers.get(0);
        }
        return null;
    }

    /**
     * For example, if the first provider's department reports a zone, that zone wins even when
     * DateTime carried a different one. The parsed zone is used only when there is no provider or
     * the department's zone is null.
     */
    public TimeZone getTimeZone() {
        WPProvider provider = getPrimaryProvider();
        TimeZone timeZone = provider != null ? provider.getDepartment().getTimeZone() : null;
        return timeZone != null ? timeZone : this.timeZone;
    }
}
